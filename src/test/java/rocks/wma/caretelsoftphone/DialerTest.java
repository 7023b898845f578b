/*
 * Exercises the dialer keypad on MainActivity. Each test launches the app, keeps the number
 * display and presses keys through host.click, then checks the typed text, the length limit, and
 * the toasts the call button shows when it refuses to call. The last test also saves an account on
 * the Linphone core and records the registration states it reports.
 */
package rocks.wma.caretelsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    private final AppHost host = new AppHost();
    private EditText display;

    @Before
    public void start() {
        host.launch();
        display = (EditText) host.top().findViewById(R.id.dialer_number_display);
    }

    @After
    public void quit() {
        host.quit();
    }

    /**
     * Presses each key id in order, as a user tapping the keypad would.
     */
    private void type(int... keys) {
        for (int key : keys) {
            host.click(key);
        }
    }

    @Test
    public void keysTypeDigitsStarHashAndLongPressZeroGivesPlus() {
        type(R.id.dialer_1, R.id.dialer_2, R.id.dialer_star, R.id.dialer_hash);
        // A long press on 0 enters + instead of 0, so typing 0 and 9 afterwards gives 12*#+09.
        host.top().findViewById(R.id.dialer_0).performLongClick();
        type(R.id.dialer_0, R.id.dialer_9);
        assertEquals("12*#+09", display.getText().toString());
    }

    @Test
    public void backspaceDeletesACharacterOrTheSelectionAndLongPressClears() {
        type(R.id.dialer_1, R.id.dialer_2, R.id.dialer_3, R.id.dialer_4, R.id.dialer_5);
        host.click(R.id.dialer_backspace);
        assertEquals("1234", display.getText().toString());
        // Selecting positions 1 to 3 of 1234 covers 23, so backspace removes the whole selection
        // and leaves 14.
        display.setSelection(1, 3);
        host.click(R.id.dialer_backspace);
        assertEquals("14", display.getText().toString());
        host.top().findViewById(R.id.dialer_backspace).performLongClick();
        assertEquals("", display.getText().toString());
    }

    @Test
    public void numberStopsAt32Characters() {
        // Forty presses of 7 must leave only 32 characters; the last eight presses are dropped.
        for (int i = 0; i < 40; i++) {
            type(R.id.dialer_7);
        }
        assertEquals(32, display.getText().length());
    }

    @Test
    public void callButtonRefusesAnEmptyNumberAndAnUnregisteredPhone() throws Exception {
        host.click(R.id.dialer_call_button);
        assertEquals("Call Failed: No number", ShadowToast.getTextOfLatestToast());

        // An account with an empty password is saved, and three core iterations let its
        // registration attempt fail.
        new LinphonePreferences.AccountBuilder(PhoneEngine.getLc()).setUsername("alice").setPassword("")
                .setDomain("example.org").saveNewAccount();
        host.iterate(3);
        final List<LinphoneCore.RegistrationState> states = new ArrayList<>();
        // The listener is added after that failed attempt, so every state it records comes after
        // the refused call.
        PhoneEngine.getLc().addListener(new LinphoneCoreListenerBase() {
            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
                states.add(state);
            }
        });
        type(R.id.dialer_1);
        host.click(R.id.dialer_call_button);
        assertEquals("Call Failed: Not registered", ShadowToast.getTextOfLatestToast());
        host.iterate(1);
        // After the Not registered toast, the core reports a new RegistrationProgress. No call
        // screen opens, and MainActivity stays on top.
        assertTrue(states.contains(LinphoneCore.RegistrationState.RegistrationProgress));
        assertEquals(MainActivity.class, host.top().getClass());
    }
}
