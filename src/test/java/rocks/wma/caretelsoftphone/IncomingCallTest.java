/*
 * Plays out incoming calls against the Linphone core after signing in. ring makes the core receive
 * a call and iterates once, which brings up CallActivity with the answer fragment. The tests then
 * accept, reject, or let the peer hang up, and check the screens, call reasons and call logs. Each
 * test starts from a launched, signed-in app and quits the host afterwards.
 */
package rocks.wma.caretelsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.Reason;
import org.robolectric.RobolectricTestRunner;

import rocks.wma.caretelsoftphone.Fragments.AnswerCallFragment;
import rocks.wma.caretelsoftphone.Fragments.CallMainFragment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final AppHost host = new AppHost();

    @Before
    public void start() throws Exception {
        host.launch();
        host.signIn("alice", "example.org");
    }

    @After
    public void quit() {
        host.quit();
    }

    /** The peer calls; PhoneService opens the answer screen. */
    private LinphoneCall ring(String from) throws Exception {
        LinphoneCall call = PhoneEngine.getLc().receiveCall(from);
        host.iterate(1);
        return call;
    }

    private Object callScreenFragment() {
        return host.top().getFragmentManager().findFragmentById(R.id.call_replace);
    }

    @Test
    public void acceptedCallConnectsShowsTheControlsAndIsLoggedWithItsDuration() throws Exception {
        LinphoneCall call = ring("sip:555@example.org");
        assertTrue(host.top() instanceof CallActivity);
        // The caller shown is the user part of the SIP address, 555.
        assertEquals("555", ((TextView) host.top().findViewById(R.id.incallui_main)).getText().toString());
        assertTrue(callScreenFragment() instanceof AnswerCallFragment);

        host.click(R.id.answercall_accept);
        assertTrue(callScreenFragment() instanceof CallMainFragment);
        // Two iterations let the accepted call reach StreamsRunning before any time passes.
        host.iterate(2);
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        // Five seconds of simulated time become the logged duration of 5.
        host.passTime(Duration.ofSeconds(5));
        host.click(R.id.incallui_hangup);
        assertTrue(host.top() instanceof MainActivity);

        // The newest peer group comes first, and its newest log comes first, so get(0).get(0) is
        // this call.
        LinphoneCallLog log = CallLogList.getAllList().get(0).getLogList().get(0);
        assertEquals(CallDirection.Incoming, log.getDirection());
        assertEquals(LinphoneCallLog.CallStatus.Success, log.getStatus());
        assertEquals(5, log.getCallDuration());
        assertTrue(CallLogList.getMissedList().isEmpty());
    }

    @Test
    public void rejectedCallEndsDeclinedAndShowsAsMissed() throws Exception {
        LinphoneCall call = ring("sip:555@example.org");
        host.click(R.id.answercall_reject);
        assertTrue(host.top() instanceof MainActivity);
        // Rejecting must tear the call activity down entirely, not just leave MainActivity on top.
        assertFalse(CallActivity.isInstanciated());
        assertEquals(Reason.Declined, call.getReason());
        // The core logs the call as Declined, yet the app's missed list still includes it.
        assertEquals(LinphoneCallLog.CallStatus.Declined, PhoneEngine.getLc().getCallLogs()[0].getStatus());
        assertEquals("555", CallLogList.getMissedList().get(0).getNumber());
        // The lock is free again: the next call rings.
        ring("sip:556@example.org");
        assertTrue(host.top() instanceof CallActivity);
    }

    @Test
    public void secondCallDuringACallIsDeclinedAsBusy() throws Exception {
        ring("sip:555@example.org");
        host.click(R.id.answercall_accept);
        LinphoneCall second = ring("sip:777@example.org");
        // While the first call is up, a second caller is refused with Busy, and the screen keeps
        // showing the first caller.
        assertEquals(Reason.Busy, second.getReason());
        assertEquals("555", ((TextView) host.top().findViewById(R.id.incallui_main)).getText().toString());
    }

    @Test
    public void callAbandonedBeforeAnswerClosesTheScreenAndShowsAsMissed() throws Exception {
        LinphoneCall call = ring("sip:555@example.org");
        // The peer hanging up before an answer is logged as Missed and returns the app to
        // MainActivity.
        call.remoteHangUp();
        host.iterate(1);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(LinphoneCallLog.CallStatus.Missed, PhoneEngine.getLc().getCallLogs()[0].getStatus());
        assertEquals("555", CallLogList.getMissedList().get(0).getNumber());
    }
}
