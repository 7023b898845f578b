/*
 * Shows a phone keypad that edits a number field at its cursor, recolors the call button to show
 * SIP registration state, and starts outgoing calls through the PhoneEngine singleton. onCreate
 * builds a Handler and registers it with PhoneEngine, which pushes registration states in
 * msg.arg1. onCreateView wires the keys and sizes three keypad columns to the screen width.
 * onResume restores the button color from the current registration state and loads a number from
 * the arguments bundle. The call button checks the number, the network and registration in that
 * order, then opens CallActivity, hands the number to the engine and clears the field.
 */
package rocks.wma.caretelsoftphone.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import rocks.wma.caretelsoftphone.CallActivity;
import rocks.wma.caretelsoftphone.PhoneEngine;
import rocks.wma.caretelsoftphone.R;

/*
 * The dialer page, with buttons and a number to display
 */
public class DialerFragment extends Fragment {
    /**
     * Arguments key read on every onResume; a non-empty string stored under it replaces the
     * display text, with the cursor placed at its end.
     */
    public static final String KEY_LOAD_NUMBER = "num";
    /**
     * These codes are compared with msg.arg1, not msg.what, in the handler built in onCreate;
     * values it does not match are ignored.
     */
    public static final int MSG_REGISTERED = 1;
    public static final int MSG_UNREGISTERED = 2;
    public static final int MSG_REGISTERING = 3;
    public static final int MSG_LOAD_NUMBER = 4;

    /**
     * Upper bound in pixels for each of the three keypad columns, since Display.getSize reports
     * pixels.
     */
    private static final int MAX_COL_WIDTH = 500;

    /**
     * The call button, whose background is blue, grey or orange by registration state.
     */
    View caller;
    /**
     * Created in onCreate and registered with PhoneEngine as DIALER_HANDLER so the engine can push
     * state changes here.
     */
    Handler handler;
    EditText display;

    ImageButton backspace;
    View rootView;
    PhoneEngine pe;
    /**
     * One shared instance per listener type serves every key; each tells keys apart by view id.
     */
    dialPadClickListener dpcl = new dialPadClickListener();
    dialPadLongClickListener dplcl = new dialPadLongClickListener();
    private String load_number;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        rootView = inflater.inflate(R.layout.dialer_fragment, container, false);
        display = (EditText) rootView.findViewById(R.id.dialer_number_display);
        backspace = (ImageButton) rootView.findViewById(R.id.dialer_backspace);
        caller = rootView.findViewById(R.id.dialer_call_button);

        rootView.findViewById(R.id.dialer_0).setOnClickListener(dpcl);
        rootView.findViewById(R.id.dialer_1).setOnClickListener(dpcl);
        rootView.findViewById(R.id.dialer_2).setOnClickListener(dpcl);
        rootView.findViewById(R.id.dialer_3).setOnClickListener(dpcl);
        rootView.findViewById(R.id.dialer_4).setOnClickListener(dpcl);
        rootView.findViewById(R.id.dialer_5).setOnClickListener(dpcl);
        rootView.findViewById(R.id.dialer_6).setOnClickListener(dpcl);
        rootView.findViewById(R.id.dialer_7).setOnClickListener(dpcl);
        rootView.findViewById(R.id.dialer_8).setOnClickListener(dpcl);
        rootView.findViewById(R.id.dialer_9).setOnClickListener(dpcl);
        rootView.findViewById(R.id.dialer_star).setOnClickListener(dpcl);
        rootView.findViewById(R.id.dialer_hash).setOnClickListener(dpcl);
        // Only the 0 key has a long-press action, which enters '+'.
        rootView.findViewById(R.id.dialer_0).setOnLongClickListener(dplcl);

        backspace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handle_backspace_click();
            }
        });
        backspace.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handle_backspace_long();
                // Returning true consumes the long press, so the backspace click handler does not
                // also run.
                return true;
            }
        });
        caller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handle_caller_click();
            }
        });
        LinearLayout col1 = (LinearLayout) rootView.findViewById(R.id.dialer_col1);
        LinearLayout col2 = (LinearLayout) rootView.findViewById(R.id.dialer_col2);
        LinearLayout col3 = (LinearLayout) rootView.findViewById(R.id.dialer_col3);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // From here to the end of the method, display means this local Display, shadowing the
        // EditText field.
        Display display = wm.getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        // Example: a 1080 px wide screen gives 360 px per column, under the cap; an 1800 px screen
        // gives 600 px, which is capped to 500 below.
        int col_width = p.x / 3;
        if (col_width > MAX_COL_WIDTH) {
            col_width = MAX_COL_WIDTH;
            FrameLayout pad1 = (FrameLayout) rootView.findViewById(R.id.dialer_padding1);
            FrameLayout pad2 = (FrameLayout) rootView.findViewById(R.id.dialer_padding2);
            ViewGroup.LayoutParams lp1 = pad1.getLayoutParams();
            ViewGroup.LayoutParams lp2 = pad2.getLayoutParams();
            // The space the capped columns leave free, shifted right by 2 (divided by 4), goes to
            // each of the two padding frames; for 1800 px that is (1800 - 1500) >> 2 = 75 px each.
            int pad_width = (p.x - MAX_COL_WIDTH - MAX_COL_WIDTH - MAX_COL_WIDTH) >> 2;
            lp1.width = pad_width;
            lp2.width = pad_width;
            pad1.setLayoutParams(lp1);
            pad2.setLayoutParams(lp2);
        }
        // All three columns get the same width: a third of the screen or MAX_COL_WIDTH, whichever
        // is smaller.
        ViewGroup.LayoutParams lp1 = col1.getLayoutParams();
        ViewGroup.LayoutParams lp2 = col2.getLayoutParams();
        ViewGroup.LayoutParams lp3 = col3.getLayoutParams();
        lp1.width = col_width;
        lp2.width = col_width;
        lp3.width = col_width;
        col1.setLayoutParams(lp1);
        col2.setLayoutParams(lp2);
        col3.setLayoutParams(lp3);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs on the main thread, so this handler runs its messages
        // there and may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive while the fragment is not attached are dropped, because
                // getResources needs an attached activity.
                if (isAdded()) {
                    // Blue means registered, grey unregistered and orange registering; any other
                    // arg1, MSG_LOAD_NUMBER included, changes nothing.
                    switch (msg.arg1) {
                        case MSG_REGISTERED:
                            caller.setBackground(getResources().getDrawable(R.drawable.backgroundchange_dialer_blue));
                            break;
                        case MSG_UNREGISTERED:
                            caller.setBackground(getResources().getDrawable(R.drawable.backgroundchange_dialer_grey));
                            break;
                        case MSG_REGISTERING:
                            caller.setBackground(getResources().getDrawable(R.drawable.backgroundchange_dialer_orange));
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        pe = PhoneEngine.getInstance();
        pe.registerHandler(handler, PhoneEngine.DIALER_HANDLER);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the state on resume because messages that arrived while detached were dropped;
        // this path shows only blue or grey, never orange.
        if (pe.isRegistered()) {
            caller.setBackground(getResources().getDrawable(R.drawable.backgroundchange_dialer_blue));
        } else {
            caller.setBackground(getResources().getDrawable(R.drawable.backgroundchange_dialer_grey));
        }
        // The fragment must be created with an arguments bundle or this line throws. The value
        // stays in the arguments, so each resume puts it back in the display.
        load_number = getArguments().getString(KEY_LOAD_NUMBER);
        if (load_number != null && load_number.length() > 0 && display != null) {
            display.setText(load_number);
            // Cursor goes to the end so further key presses append.
            display.setSelection(load_number.length());
        }
    }

    /**
     * The first failed check shows a toast and stops. A missing registration also asks the core to
     * refresh registrations so that a later tap can succeed.
     */
    private void handle_caller_click() {
        String callNumber;
        callNumber = display.getText().toString();
        Log.v("DialerFragment.handle_caller_click()", "Call to " + callNumber);
        if (callNumber.length() == 0) {
            pe.makeToast("Call Failed: No number", pe.getMainActivity(), Toast.LENGTH_SHORT);
        } else if (!PhoneEngine.getLc().isNetworkReachable()) {
            pe.makeToast("Call Failed: No network", pe.getMainActivity(), Toast.LENGTH_SHORT);
        } else if (!pe.isRegistered()) {
            pe.makeToast("Call Failed: Not registered", pe.getMainActivity(), Toast.LENGTH_SHORT);
            PhoneEngine.getLc().refreshRegisters();
        } else {
            // If a CallActivity already exists, a background thread pauses 1.5 s so the old one
            // can close before the new one starts, without blocking the UI thread.
            if (CallActivity.isInstanciated()) {
                final String s = callNumber;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // wait needs the monitor of the thread object itself; nothing notifies
                            // it, so this is a plain 1.5 s pause, and an interrupt only ends it
                            // early.
                            synchronized (this) {
                                Log.v("DialerFragment", "Closing previous CallActivity...");
                                wait(1500);
                            }
                        } catch (InterruptedException ex) {
                        }

                        Intent i = new Intent(pe.getMainActivity(), CallActivity.class);
                        // The extras tell CallActivity that this is an outgoing call.
                        i.putExtra("id", 1234);
                        i.putExtra("type", CallActivity.TYPE_OUTGOING);
                        pe.getMainActivity().startActivity(i);
                        // The dialed number is passed as both arguments.
                        pe.newOutgoingCall(s, s);
                        // the number display may only be changed on the UI thread
                        display.post(new Runnable() {
                            @Override
                            public void run() {
                                handle_backspace_long();
                            }
                        });
                    }
                };
                thread.start();
            } else {
                // No existing CallActivity: the same steps run at once on the UI thread, so the
                // field can be cleared directly.
                Intent i = new Intent(this.pe.getMainActivity(), CallActivity.class);
                i.putExtra("id", 1234);
                i.putExtra("type", CallActivity.TYPE_OUTGOING);
                this.pe.getMainActivity().startActivity(i);
                this.pe.newOutgoingCall(callNumber, callNumber);
                handle_backspace_long();
            }

        }

    }

    /**
     * Deletes the character before the cursor, or the selected range if there is one.
     */
    private void handle_backspace_click() {
        String s = display.getText().toString();
        // When the cursor is hidden, it is moved to the end so backspace removes the last
        // character.
        if (!display.isCursorVisible()) {
            display.setSelection(s.length());
        }
        int cursorStart, cursorEnd;
        cursorStart = display.getSelectionStart();
        cursorEnd = display.getSelectionEnd();
        if (s.isEmpty()) {

        } else if (s.length() <= 1) {
            display.setText("");
        } else if (cursorStart == cursorEnd) {
            //no selection at the moment
            if (cursorStart != 0) {
                StringBuilder sb = new StringBuilder(s);
                sb.deleteCharAt(cursorStart - 1);
                display.setText(sb.toString());
                display.setSelection(cursorStart - 1);
            }
        } else {
            //delete the selection
            if (cursorStart == 0) {
                // The selection starts at the beginning, so only the text after it is kept.
                s = s.substring(cursorEnd);
                display.setText(s);
            } else {
                StringBuilder sb = new StringBuilder(s);
                // Example: "12345" with 1..3 selected becomes "145", with the cursor at 1.
                sb.delete(cursorStart, cursorEnd);
                display.setText(sb.toString());
                display.setSelection(cursorStart);
            }
        }
    }

    /**
     * Clears the whole number; it also runs after a call has been started.
     */
    private void handle_backspace_long() {
        display.setText("");
    }

    /**
     * Maps the key's view id to a character and puts it at the cursor; '!' marks an unknown id and
     * leaves the text unchanged.
     */
    private class dialPadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String s = display.getText().toString();
            char ch;
            switch (v.getId()) {
                case R.id.dialer_0:
                    ch = '0';
                    break;
                case R.id.dialer_1:
                    ch = '1';
                    break;
                case R.id.dialer_2:
                    ch = '2';
                    break;
                case R.id.dialer_3:
                    ch = '3';
                    break;
                case R.id.dialer_4:
                    ch = '4';
                    break;
                case R.id.dialer_5:
                    ch = '5';
                    break;
                case R.id.dialer_6:
                    ch = '6';
                    break;
                case R.id.dialer_7:
                    ch = '7';
                    break;
                case R.id.dialer_8:
                    ch = '8';
                    break;
                case R.id.dialer_9:
                    ch = '9';
                    break;
                case R.id.dialer_star:
                    ch = '*';
                    break;
                case R.id.dialer_hash:
                    ch = '#';
                    break;
                default:
                    ch = '!';
            }
            if (ch != '!') {
                StringBuilder sb = new StringBuilder(s);
                int cursorStart, cursorEnd;
                cursorStart = display.getSelectionStart();
                cursorEnd = display.getSelectionEnd();
                // Empty field: the character becomes the whole text, with the cursor after it.
                if (s.isEmpty()) {
                    display.setText(String.valueOf(ch));
                    display.setSelection(1);
                } else if (s.length() <= 31) {
                    if (cursorStart == cursorEnd) {
                        sb.insert(cursorStart, ch);
                        display.setText(sb.toString());
                        display.setSelection(cursorStart + 1);
                    } else {
                        // A selection is replaced by the character, and the cursor lands just
                        // after it.
                        sb.replace(cursorStart, cursorEnd, String.valueOf(ch));
                        display.setText(sb.toString());
                        display.setSelection(cursorStart + 1);
                    }
                }
            }

        }
    }

    /**
     * Same insertion rules as dialPadClickListener, for long presses; only the 0 key is
     * registered, and it yields '+'.
     */
    private class dialPadLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            String s = display.getText().toString();
            char ch;
            switch (v.getId()) {
                case R.id.dialer_0:
                    //long press on 0 enters '+'
                    ch = '+';
                    break;
                default:
                    ch = '!';
            }
            if (ch != '!') {
                StringBuilder sb = new StringBuilder(s);
                int cursorStart, cursorEnd;
                cursorStart = display.getSelectionStart();
                cursorEnd = display.getSelectionEnd();
                if (s.isEmpty()) {
                    display.setText(String.valueOf(ch));
                    display.setSelection(1);
                } else if (s.length() <= 31) {
                    if (cursorStart == cursorEnd) {
                        sb.insert(cursorStart, ch);
                        display.setText(sb.toString());
                        display.setSelection(cursorStart + 1);
                    } else {
                        sb.replace(cursorStart, cursorEnd, String.valueOf(ch));
                        display.setText(sb.toString());
                        display.setSelection(cursorStart + 1);
                    }
                }
            }
            // Always consumes the long press, so a long press on 0 adds only '+' and not also '0'.
            return true;
        }

    }

}
