/*
 * Runs whole call flows under Robolectric through AppHost, with the core's loop stepped by hand so
 * each state can be checked. Before each test the app is launched and signed in, and after it the
 * host quits. Tests press dialer keys, read the call screen's views, and act for the peer through
 * the call's remoteAnswer, remoteHangUp and getReceivedDtmfs.
 */
package rocks.wma.caretelsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Chronometer;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;

import rocks.wma.caretelsoftphone.Fragments.PopupKeypadFragment;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Each test gets a new host, whose constructor sets up the contacts provider before launch.
     */
    private final AppHost host = new AppHost();

    @Before
    public void start() throws Exception {
        host.launch();
        // signIn also steps the core three times, so the account is added before any test dials.
        host.signIn("alice", "example.org");
    }

    @After
    public void quit() {
        host.quit();
    }

    /** Dials the number on the dialer and returns the call that the core placed. */
    private LinphoneCall dial(int... keys) {
        for (int key : keys) {
            host.click(key);
        }
        host.click(R.id.dialer_call_button);
        // Dialing must open the call screen; the newest call is last in getCalls, the same call
        // that CallActivity picks for an outgoing call.
        assertTrue(host.top() instanceof CallActivity);
        LinphoneCall[] calls = PhoneEngine.getLc().getCalls();
        return calls[calls.length - 1];
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void callConnectsShowsItsTimeHangsUpAndCanBePlacedAgain() {
        LinphoneCall call = dial(R.id.dialer_1, R.id.dialer_2, R.id.dialer_3);
        // The dialed digits become the user part and the signed-in domain becomes the host.
        assertEquals("sip:123@example.org", call.getRemoteAddress().asStringUriOnly());
        assertEquals("123", text(R.id.incallui_main));
        // Three steps of the core bring an outgoing call to OutgoingRinging.
        host.iterate(3);
        assertEquals(LinphoneCall.State.OutgoingRinging, call.getState());

        call.remoteAnswer();
        host.iterate(2);
        // The state label shows the state's enum name; StreamsRunning comes after Connected, so by
        // this point the clock has been started.
        assertEquals("StreamsRunning", text(R.id.incallui_secondary));
        host.passTime(Duration.ofSeconds(3));
        // Robolectric leaves windows unshown, so the chronometer does not tick: its base tells.
        Chronometer time = (Chronometer) host.top().findViewById(R.id.incallui_time);
        // The base was set at Connected, and 3 s have passed since; integer division drops the
        // leftover milliseconds and gives 3.
        assertEquals(3, (SystemClock.elapsedRealtime() - time.getBase()) / 1000);

        host.click(R.id.incallui_hangup);
        // Closing the screen runs onDestroy, which clears the static instance.
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(CallActivity.isInstanciated());
        // Call logs come newest first, and the 3 s duration matches the time that passed while
        // connected.
        LinphoneCallLog log = PhoneEngine.getLc().getCallLogs()[0];
        assertEquals(CallDirection.Outgoing, log.getDirection());
        assertEquals(3, log.getCallDuration());

        // The call lock was freed: the next call goes out.
        LinphoneCall second = dial(R.id.dialer_4);
        assertEquals("sip:4@example.org", second.getRemoteAddress().asStringUriOnly());
        // Here the peer ends the call, so the screen closes through the listener's final state
        // rather than the hang-up button.
        second.remoteHangUp();
        host.iterate(2);
        assertTrue(host.top() instanceof MainActivity);

        host.click(R.id.main_history);
        // Each peer makes one group, with the newest group first: "4" comes before "123".
        assertEquals(2, CallLogList.getAllList().size());
        assertEquals("4", CallLogList.getAllList().get(0).getDisplayName());
        assertEquals("123", CallLogList.getAllList().get(1).getDisplayName());
    }

    @Test
    public void muteAndSpeakerToggleTheCoreAndTheirLabels() {
        dial(R.id.dialer_5);
        LinphoneCore lc = PhoneEngine.getLc();
        // Each click toggles the setting, and the test checks the core, the label and the icon
        // each time.
        host.click(R.id.incallui_mute);
        assertTrue(lc.isMicMuted());
        assertEquals("Audio: OFF", text(R.id.incallui_mute_text));
        assertEquals(R.drawable.ic_record_off, AppHost.drawableOf(host.top().findViewById(R.id.incallui_mute)));
        host.click(R.id.incallui_mute);
        assertFalse(lc.isMicMuted());
        assertEquals("Audio: ON", text(R.id.incallui_mute_text));
        assertEquals(R.drawable.ic_record, AppHost.drawableOf(host.top().findViewById(R.id.incallui_mute)));

        host.click(R.id.incallui_speaker);
        assertTrue(lc.isSpeakerEnabled());
        assertEquals("Speaker: ON", text(R.id.incallui_speaker_text));
        assertEquals(R.drawable.ic_speaker, AppHost.drawableOf(host.top().findViewById(R.id.incallui_speaker)));
        host.click(R.id.incallui_speaker);
        assertFalse(lc.isSpeakerEnabled());
        assertEquals("Speaker: OFF", text(R.id.incallui_speaker_text));
    }

    @Test
    public void volumeKeysRaiseAndLowerTheCallsVolume() {
        // The call is answered first, so the volume keys act on a running call.
        dial(R.id.dialer_5).remoteAnswer();
        host.iterate(2);
        AudioManager audio = (AudioManager) host.service.get().getSystemService(Context.AUDIO_SERVICE);
        // Robolectric starts the stream at 0, from which it raises nothing.
        int volume = 3;
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
        // dispatchKeyEvent returns true because CallActivity consumes volume keys; up and then
        // down moves the voice-call stream 3, 4, 3.
        assertTrue(host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void keypadDigitsReachThePeer() {
        LinphoneCall call = dial(R.id.dialer_5);
        call.remoteAnswer();
        host.iterate(2);
        host.click(R.id.incallui_keypad);
        // The keypad is found by the tag that showKeypad gives it.
        DialogFragment keypad = (DialogFragment) host.top().getFragmentManager().findFragmentByTag(PopupKeypadFragment.FRAGMENT_NAME);
        keypad.getView().findViewById(R.id.minidialer1).performClick();
        keypad.getView().findViewById(R.id.minidialerhash).performClick();
        // The peer receives the pressed digits in order, "1" and then "#".
        assertEquals("1#", call.getReceivedDtmfs());
    }
}
