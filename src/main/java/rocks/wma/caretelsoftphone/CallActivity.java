/*
 * Shows one call and closes when it ends. onCreate picks the LinphoneCall to follow:
 * PhoneEngine.IncomingCall for an incoming call, or else the newest of the core's calls. A core
 * listener then keeps the peer label, state label and chronometer in step. The fragments send
 * commands as messages to the handler registered under PhoneEngine.CALLUI_HANDLER, keyed by arg1.
 * Reject, a final call state, and end_call on a live call all go through callEnded, whose ended
 * flag lets it run only once.
 */
package rocks.wma.caretelsoftphone;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Chronometer;
import android.widget.TextView;

import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.Reason;

import rocks.wma.caretelsoftphone.Fragments.AnswerCallFragment;
import rocks.wma.caretelsoftphone.Fragments.CallMainFragment;
import rocks.wma.caretelsoftphone.Fragments.PopupKeypadFragment;
import rocks.wma.caretelsoftphone.Stuff.LinphoneUtils;

/**
 * The call screen: the peer, the call's state and its running time, above the in-call controls
 * (type 1, outgoing) or the answer buttons (type 2, incoming). It handles the messages sent to
 * PhoneEngine's call UI slot and closes when its call ends.
 */
public class CallActivity extends Activity {

    /**
     * Read from the "type" intent extra in onCreate; a missing extra or any value other than
     * TYPE_INCOMING gives the outgoing layout.
     */
    public static final int TYPE_OUTGOING = 1;
    public static final int TYPE_INCOMING = 2;

    /**
     * These codes travel in Message.arg1, not Message.what, because the handler switches on arg1;
     * any other value is ignored.
     */
    public static final int MSG_HANG_UP = 1;
    public static final int MSG_SHOW_KEYPAD = 2;
    public static final int MSG_REJECT = 3;
    public static final int MSG_ACCEPT = 4;

    /**
     * onDestroy clears this only while it still refers to this activity, so a newer call screen
     * made before the old one is destroyed keeps its reference.
     */
    public static CallActivity instance;

    private PhoneEngine pe;
    private LinphoneCall call;
    /**
     * A call can report Error and then Released, and hanging up also ends the call before its
     * CallEnd event arrives, so without this flag the lock release and log refresh would run more
     * than once.
     */
    private boolean ended;
    private TextView tvPeer;
    private TextView tvState;
    private Chronometer time;
    private Handler handler;
    private LinphoneCoreListenerBase listener;

    public static boolean isInstanciated() {
        return instance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_activity);
        tvPeer = (TextView) findViewById(R.id.incallui_main);
        tvState = (TextView) findViewById(R.id.incallui_secondary);
        time = (Chronometer) findViewById(R.id.incallui_time);
        instance = this;
        pe = PhoneEngine.getInstance();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.arg1) {
                    case MSG_HANG_UP:
                        end_call("hang up");
                        break;
                    case MSG_SHOW_KEYPAD:
                        showKeypad();
                        break;
                    case MSG_REJECT:
                        // If the incoming call is unknown, nothing is declined, but the lock is
                        // still freed and the screen still closes.
                        if (call != null) {
                            PhoneEngine.getLc().declineCall(call, Reason.Declined);
                        }
                        callEnded();
                        break;
                    case MSG_ACCEPT:
                        pe.acceptIncomingCall();
                        // After accepting, the answer buttons are replaced by the in-call controls
                        // in the same container.
                        showFragment(CallMainFragment.newInstance());
                        break;
                    default:
                        break;
                }
            }
        };
        // From here on, messages for the call UI slot reach this activity until onDestroy
        // unregisters it.
        pe.registerHandler(handler, PhoneEngine.CALLUI_HANDLER);

        listener = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall c, LinphoneCall.State state, String message) {
                // The outgoing call may be placed after this screen opened: it is the first one
                // reported.
                if (call == null) {
                    showCall(c);
                } else if (c == call) {
                    // Events for any other call are ignored once a call is being followed.
                    showState(state);
                }
            }
        };
        PhoneEngine.getLc().addListener(listener);

        if (getIntent().getIntExtra("type", TYPE_OUTGOING) == TYPE_INCOMING) {
            showCall(PhoneEngine.IncomingCall);
            showFragment(AnswerCallFragment.newInstance());
        } else {
            // The dialer places the call as it opens this screen: it is the newest one.
            List<LinphoneCall> calls = LinphoneUtils.getLinphoneCalls(PhoneEngine.getLc());
            // With no call yet, call stays null and the listener adopts the first call that
            // reports a state.
            showCall(calls.isEmpty() ? null : calls.get(calls.size() - 1));
            showFragment(CallMainFragment.newInstance());
        }
    }

    private void showCall(LinphoneCall c) {
        call = c;
        if (c != null) {
            tvPeer.setText(c.getRemoteAddress().getUserName());
            // The current state is applied at once: a call that is already Connected starts the
            // clock, and a call that has already ended closes the screen.
            showState(c.getState());
        }
    }

    private void showState(LinphoneCall.State state) {
        tvState.setText(state.toString());
        switch (state) {
            case Connected:
                // The base is reset at Connected, so the clock counts from connection and not from
                // when the screen opened; 3 s later, elapsedRealtime minus base is 3000 ms.
                time.setBase(SystemClock.elapsedRealtime());
                time.start();
                break;
            // All three final states close the screen, and callEnded's guard makes a second one,
            // such as Released after Error, do nothing.
            case CallEnd:
            case Error:
            case Released:
                time.stop();
                callEnded();
                break;
            default:
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // Replacing the fragment in call_replace keeps only one of the two control sets on screen.
        getFragmentManager().beginTransaction().replace(R.id.call_replace, fragment).commit();
    }

    private void showKeypad() {
        Point size = new Point();
        // The screen size in pixels is passed to the keypad as its KEY_X and KEY_Y arguments.
        getWindowManager().getDefaultDisplay().getSize(size);
        Bundle args = new Bundle();
        args.putInt(PopupKeypadFragment.KEY_X, size.x);
        args.putInt(PopupKeypadFragment.KEY_Y, size.y);
        PopupKeypadFragment keypad = PopupKeypadFragment.getInstance();
        keypad.setArguments(args);
        keypad.show(getFragmentManager(), PopupKeypadFragment.FRAGMENT_NAME);
    }

    /**
     * Ends this screen's call, if it still runs, and closes the screen.
     */
    public void end_call(String reason) {
        Log.v("CallActivity", "Ending call: " + reason);
        LinphoneCore lc = PhoneEngine.getLc();
        // With no call, no core, or a call that has already ended, the screen only finishes, and
        // callEnded does not run again.
        if (call != null && lc != null && !ended) {
            // callEnded runs right after terminateCall without waiting for CallEnd; when that
            // event arrives, the flag is already set.
            lc.terminateCall(call);
            callEnded();
        } else {
            finish();
        }
    }

    /**
     * Runs once per call: frees the call lock for the next call, lets the history see the new
     * call log, and closes the screen.
     */
    private void callEnded() {
        if (ended) {
            return;
        }
        ended = true;
        // The call lock is freed before the screen finishes, so the dialer can place the next
        // call.
        PhoneEngine.release_call_lock();
        CallLogList.refreshLogs();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                pe.adjustVolume(1);
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                pe.adjustVolume(-1);
                handled = true;
                break;
            default:
                break;
        }
        // Each volume-key press moves the volume by one step and is consumed; every other key gets
        // the default handling.
        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        LinphoneCore lc = PhoneEngine.getLc();
        if (lc != null) {
            lc.removeListener(listener);
        }
        // The slot is cleared only if it still holds this screen's handler, so a newer call
        // screen's handler is left in place.
        if (pe.callui_handler == handler) {
            pe.registerHandler(null, PhoneEngine.CALLUI_HANDLER);
        }
    }
}
