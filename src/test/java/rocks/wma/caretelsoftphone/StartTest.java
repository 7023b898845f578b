/*
 * Drives the app's start-up and main screen under Robolectric through an AppHost that launches
 * activities, clicks views, chooses menu items, rotates and idles. Each test launches the app and
 * acts on it. It then asserts on the fragment in R.id.container, the tab icons, the exit dialog
 * and the static state of PhoneService and PhoneEngine. Because that state is static, quit() runs
 * after each test to shut down what the host started.
 */
package rocks.wma.caretelsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rocks.wma.caretelsoftphone.Fragments.ContactFragment;
import rocks.wma.caretelsoftphone.Fragments.DialerFragment;
import rocks.wma.caretelsoftphone.Fragments.HistoryFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHost host = new AppHost();

    @After
    public void quit() {
        host.quit();
    }

    /**
     * Most tests begin here: the launch must leave the service ready and a core in the engine
     * before any screen is checked.
     */
    private MainActivity start() {
        MainActivity main = (MainActivity) host.launch();
        assertTrue(PhoneService.isReady());
        assertNotNull(PhoneEngine.getLc());
        return main;
    }

    @Test
    public void launcherStartsTheServiceAndOpensTheDialer() {
        MainActivity main = start();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof DialerFragment);
        assertEquals(R.drawable.ic_dialer_active, AppHost.drawableOf(main.findViewById(R.id.main_dialer)));
        assertEquals(R.drawable.ic_contacts_inactive, AppHost.drawableOf(main.findViewById(R.id.main_contacts)));
    }

    @Test
    public void mainActivityOpenedWithNoEngineGoesThroughTheLauncherToTheDialer() {
        // Opening MainActivity directly, before any engine exists, must still bring up the
        // service, the core and the dialer.
        Activity main = host.launch(MainActivity.class);
        assertTrue(PhoneService.isReady());
        assertNotNull(PhoneEngine.getLc());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof DialerFragment);
    }

    @Test
    public void engineTimerRunsTheCoreSoTheAccountRegisters() throws Exception {
        // With stepCoreByHand off, the loop below only sleeps and idles the host, so the engine's
        // timer must advance the registration.
        host.stepCoreByHand = false;
        MainActivity main = start();
        // A non-empty password with a matching user and domain is what the core needs to accept
        // the registration.
        new LinphonePreferences.AccountBuilder(PhoneEngine.getLc()).setUsername("alice").setPassword("secret")
                .setDomain("example.org").saveNewAccount();
        // At most 100 polls 20 ms apart, about 2 s in all; if registration never comes, the loop
        // just ends and the assertion below fails.
        for (int i = 0; i < 100 && !PhoneEngine.getInstance().isRegistered(); i++) {
            Thread.sleep(20);
            host.idle();
        }
        assertEquals(R.drawable.backgroundchange_dialer_blue, AppHost.drawableOf(main.findViewById(R.id.dialer_call_button)));
    }

    @Test
    public void tabButtonsSwitchTheFragmentAndTheIcons() {
        MainActivity main = start();
        // Each click must swap the fragment, mark the chosen tab's icon active and set the
        // previous tab's icon inactive.
        host.click(R.id.main_contacts);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof ContactFragment);
        assertEquals(R.drawable.ic_contacts_active, AppHost.drawableOf(main.findViewById(R.id.main_contacts)));
        assertEquals(R.drawable.ic_dialer_inactive, AppHost.drawableOf(main.findViewById(R.id.main_dialer)));
        host.click(R.id.main_history);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof HistoryFragment);
        assertEquals(R.drawable.ic_history_active, AppHost.drawableOf(main.findViewById(R.id.main_history)));
        assertEquals(R.drawable.ic_contacts_inactive, AppHost.drawableOf(main.findViewById(R.id.main_contacts)));
        host.click(R.id.main_dialer);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof DialerFragment);
    }

    private void answerExitDialog(int button) {
        // Reads the latest dialog, so this must follow the exit menu item; the message check
        // proves it is the exit prompt.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to exit?", shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        // Runs what the click posted, such as stopping the service, before the caller asserts.
        host.idle();
    }

    @Test
    public void settingsMenuItemOpensSettings() {
        start();
        host.chooseMenuItem(R.id.main_menu_settings);
        assertTrue(host.top() instanceof SettingsActivity);
    }

    @Test
    public void exitYesStopsTheServiceAndFinishes() {
        start();
        host.chooseMenuItem(R.id.main_menu_exit);
        answerExitDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(PhoneService.isReady());
        assertNull(PhoneEngine.getInstance());
        assertNull(host.top());
    }

    @Test
    public void exitDialogSurvivesARotation() {
        start();
        host.chooseMenuItem(R.id.main_menu_exit);
        // Rotation recreates the activity; the exit dialog must still be the latest one, and its
        // Yes must still stop the service.
        host.rotate();
        answerExitDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(PhoneService.isReady());
        assertNull(host.top());
    }

    @Test
    public void exitCancelKeepsEverything() {
        MainActivity main = start();
        host.chooseMenuItem(R.id.main_menu_exit);
        answerExitDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(PhoneService.isReady());
        assertNotNull(PhoneEngine.getLc());
        assertEquals(main, host.top());
    }

    @Test
    public void backSendsTheUserHome() {
        MainActivity main = start();
        // Back must not finish the activity; instead it must send a home intent, read as the last
        // one the host passed to other apps.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.idle();
        Intent home = host.otherApps.get(host.otherApps.size() - 1);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }
}
