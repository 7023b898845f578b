/*
 * Runs the in-call controls: keypad, mute, speaker and hang up. Keypad and hang-up taps become
 * Messages sent through PhoneEngine to its CALLUI_HANDLER. Mute and speaker taps toggle the
 * LinphoneCore directly and swap the matching icon and label. onCreate fetches the listener,
 * engine and core that onCreateView later uses. Each time the view is built, the microphone is
 * unmuted and the speaker is switched off.
 */
package rocks.wma.caretelsoftphone.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.linphone.core.LinphoneCore;

import rocks.wma.caretelsoftphone.CallActivity;
import rocks.wma.caretelsoftphone.PhoneEngine;
import rocks.wma.caretelsoftphone.R;

public class CallMainFragment extends Fragment {


    private MyClickListener cl;
    private PhoneEngine pe;
    /**
     * Core obtained from PhoneEngine.getLc(); the mute and speaker toggles read their current
     * state from it and change it.
     */
    private LinphoneCore lc;
    private ImageView btn_keypad, btn_audio, btn_speaker, btn_hangup;
    private TextView tv_audio, tv_speaker;

    /**
     * Stores the long 1234 under "id". onCreate calls getArguments().getLong("id"), so instances
     * should be created through this method, which always sets the Bundle.
     */
    public static CallMainFragment newInstance() {
        CallMainFragment frag = new CallMainFragment();
        Bundle b = new Bundle();
        b.putLong("id", 1234L);
        frag.setArguments(b);
        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.incall_fragment, container, false);
        btn_keypad = (ImageView) rootView.findViewById(R.id.incallui_keypad);
        btn_audio = (ImageView) rootView.findViewById(R.id.incallui_mute);
        btn_speaker = (ImageView) rootView.findViewById(R.id.incallui_speaker);
        btn_hangup = (ImageView) rootView.findViewById(R.id.incallui_hangup);
        tv_audio = (TextView) rootView.findViewById(R.id.incallui_mute_text);
        tv_speaker = (TextView) rootView.findViewById(R.id.incallui_speaker_text);
        btn_keypad.setOnClickListener(cl);
        btn_audio.setOnClickListener(cl);
        btn_speaker.setOnClickListener(cl);
        btn_hangup.setOnClickListener(cl);
        // Resets the core to unmuted mic and speaker off whenever the view is rebuilt, so the
        // first mute or speaker tap always goes from that known state to muted or speaker on.
        lc.muteMic(false);
        lc.enableSpeaker(false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cl = new MyClickListener();
        pe = PhoneEngine.getInstance();
        lc = PhoneEngine.getLc();

        getArguments().getLong("id");

    }

    private class MyClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.incallui_keypad:
                    // klick auf keypad
                    Message msg2 = new Message();
                    msg2.arg1 = CallActivity.MSG_SHOW_KEYPAD;
                    pe.sendMessage(msg2, PhoneEngine.CALLUI_HANDLER);
                    break;
                case R.id.incallui_mute:
                    // klick auf mute
                    if (!lc.isMicMuted()) {
                        btn_audio.setImageResource(R.drawable.ic_record_off);
                        tv_audio.setText("Audio: OFF");
                        lc.muteMic(true);
                    } else {
                        tv_audio.setText("Audio: ON");
                        btn_audio.setImageResource(R.drawable.ic_record);
                        lc.muteMic(false);
                    }
                    // Reads the state back from the core after the change, so the log shows what
                    // the core reports and not what was requested.
                    if (lc.isMicMuted())
                        Log.v("CallMainFragment", "Mic Muted");
                    else
                        Log.v("CallMainFragment", "Mic not Muted");
                    break;
                case R.id.incallui_speaker:
                    // klick auf speaker
                    if (lc.isSpeakerEnabled()) {
                        btn_speaker.setImageResource(R.drawable.ic_speaker_off);
                        tv_speaker.setText("Speaker: OFF");
                        lc.enableSpeaker(false);
                    } else {
                        btn_speaker.setImageResource(R.drawable.ic_speaker);
                        tv_speaker.setText("Speaker: ON");
                        lc.enableSpeaker(true);
                    }
                    break;
                case R.id.incallui_hangup:
                    Message msg1 = new Message();
                    msg1.arg1 = CallActivity.MSG_HANG_UP;
                    // Only the send is guarded. If it throws, the error is logged and the buttons
                    // below are still disabled.
                    try {
                        pe.sendMessage(msg1, PhoneEngine.CALLUI_HANDLER);
                    } catch (Exception e) {
                        Log.e("CallMainFragment", "Could not send message to callui");
                    }

                    // Disables all four controls once hang-up is requested, so later taps can
                    // neither send further messages nor change mic or speaker state.
                    btn_hangup.setEnabled(false);
                    btn_audio.setEnabled(false);
                    btn_speaker.setEnabled(false);
                    btn_keypad.setEnabled(false);

                    break;
            }

        }
    }
}
