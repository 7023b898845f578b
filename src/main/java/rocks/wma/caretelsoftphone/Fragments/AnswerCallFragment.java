/*
 * Shows the accept/reject screen for an incoming call and turns each button tap into a Message
 * whose arg1 names the choice, which is passed to the shared PhoneEngine and addressed to its
 * CALLUI_HANDLER. The listener and engine reference are set in onCreate, which the fragment
 * lifecycle runs before onCreateView attaches that listener to both buttons.
 */
package rocks.wma.caretelsoftphone.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rocks.wma.caretelsoftphone.CallActivity;
import rocks.wma.caretelsoftphone.PhoneEngine;
import rocks.wma.caretelsoftphone.R;

public class AnswerCallFragment extends Fragment {

    /**
     * Engine singleton fetched in onCreate; the click listener uses it to deliver the accept or
     * reject message.
     */
    PhoneEngine pe;
    private MyClickListener cl;

    /**
     * Builds the fragment with no argument Bundle, since nothing in this class reads arguments.
     */
    public static AnswerCallFragment newInstance() {

        AnswerCallFragment frag = new AnswerCallFragment();
        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.answer_reject_fragment, container, false);
        rootView.findViewById(R.id.answercall_accept).setOnClickListener(cl);
        rootView.findViewById(R.id.answercall_reject).setOnClickListener(cl);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener must exist before onCreateView hands cl to both buttons, and the lifecycle
        // calls onCreate first, so the buttons never get a null listener.
        cl = new MyClickListener();
        pe = PhoneEngine.getInstance();
    }

    private class MyClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            // A new Message is built for each click, so a message from an earlier tap is never
            // reused.
            Message msg = new Message();

            // Accept and reject differ only in arg1, and both go to the call UI. A click on any
            // other view sends nothing.
            switch (v.getId()) {
                case R.id.answercall_accept:
                    msg.arg1 = CallActivity.MSG_ACCEPT;
                    pe.sendMessage(msg, PhoneEngine.CALLUI_HANDLER);
                    break;
                case R.id.answercall_reject:
                    msg.arg1 = CallActivity.MSG_REJECT;
                    pe.sendMessage(msg, PhoneEngine.CALLUI_HANDLER);
                    break;
            }

        }
    }
}
