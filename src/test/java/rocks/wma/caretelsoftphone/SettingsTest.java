/*
 * Drives the preference screen and the device state it reacts to. That covers accounts typed into
 * Settings, registration shown by the call button colour, stored preferences shown as summaries,
 * the wifi_only and receive_incoming switches, connectivity and screen broadcasts, and the
 * keep-alive alarm. openSettings opens the preference fragment from the main menu, and
 * enterAccount fills it in and leaves the screen. setNetwork fakes the active network through
 * Robolectric's ConnectivityManager shadow.
 */
package rocks.wma.caretelsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.Reason;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import rocks.wma.caretelsoftphone.Stuff.LinphoneUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppHost host = new AppHost();

    @After
    public void quit() {
        host.quit();
    }

    private PreferenceFragment openSettings() {
        // Settings is reached from the main menu; its PreferenceFragment sits in
        // android.R.id.content of the new top activity.
        host.chooseMenuItem(R.id.main_menu_settings);
        return (PreferenceFragment) host.top().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Types the account into Settings, leaves the screen, and lets the core register. */
    private PreferenceFragment enterAccount(String user, String password, String domain) {
        PreferenceFragment settings = openSettings();
        ((EditTextPreference) settings.findPreference("username")).setText(user);
        ((EditTextPreference) settings.findPreference("password")).setText(password);
        ((EditTextPreference) settings.findPreference("domain")).setText(domain);
        // Finishing the settings activity and idling is what applies the typed account, just as a
        // user leaving the screen would.
        host.top().finish();
        host.idle();
        return settings;
    }

    private int callButton() {
        // Returns the call button's drawable resource id, which reflects registration: orange
        // while registering, blue once registered, grey after a failed or rejected account.
        return AppHost.drawableOf(host.top().findViewById(R.id.dialer_call_button));
    }

    private static void setNetwork(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected network of the given type and subtype as the active one. The app sees
        // it on its next query or after a connectivity broadcast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED));
    }

    @Test
    public void accountFromSettingsRegistersAndTurnsTheCallButtonBlue() {
        host.launch();
        PreferenceFragment settings = enterAccount("alice", "secret", "example.org");
        // The password summary is masked, while the username summary shows the name as typed.
        assertEquals("******", settings.findPreference("password").getSummary());
        assertEquals("alice", settings.findPreference("username").getSummary());
        host.iterate(1);
        // One iteration shows orange during registration; two more complete it and turn the button
        // blue.
        assertEquals(R.drawable.backgroundchange_dialer_orange, callButton());
        host.iterate(2);
        assertEquals(R.drawable.backgroundchange_dialer_blue, callButton());
        // The identity is built from the username and the domain.
        assertEquals("sip:alice@example.org", PhoneEngine.getLc().getDefaultProxyConfig().getIdentity());
        assertTrue(PhoneEngine.getInstance().isRegistered());
    }

    @Test
    public void settingsShowTheStoredAccountInTheirSummaries() {
        host.launch();
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("username", "alice")
                .putString("password", "secret").putString("domain", "example.org").commit();
        // The stored values are read in the background, here once the screen shows.
        PausedExecutorService background = new PausedExecutorService();
        // Background tasks wait on this executor until runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(background);
        PreferenceFragment settings = openSettings();
        background.runAll();
        // idle then delivers the task results to the main thread, where the summaries are set.
        host.idle();
        assertEquals("alice", settings.findPreference("username").getSummary());
        assertEquals("******", settings.findPreference("password").getSummary());
        assertEquals("example.org", settings.findPreference("domain").getSummary());
    }

    @Test
    public void accountWithoutPasswordFailsToRegisterAndStaysGrey() {
        host.launch();
        enterAccount("alice", "", "example.org");
        host.iterate(3);
        // With an empty password, registration fails and the button stays grey.
        assertEquals(R.drawable.backgroundchange_dialer_grey, callButton());
        assertFalse(PhoneEngine.getInstance().isRegistered());
    }

    @Test
    public void accountWithoutUsernameShowsTheToastAndLeavesNoAccount() throws Exception {
        host.launch();
        // A working account is signed in first, so the test shows that an empty username removes
        // it rather than merely adding nothing.
        host.signIn("bob", "example.org");
        enterAccount("", "secret", "example.org");
        host.iterate(3);
        // The empty username raises the credentials toast and leaves no default proxy config.
        assertEquals("Error: Invalid/missing credentials", ShadowToast.getTextOfLatestToast());
        assertNull(PhoneEngine.getLc().getDefaultProxyConfig());
        assertEquals(R.drawable.backgroundchange_dialer_grey, callButton());
    }

    @Test
    public void accountRegistersAgainAfterARestart() throws Exception {
        host.launch();
        host.signIn("alice", "example.org");
        // Quitting and launching again must restore the account and register it without any new
        // input.
        host.quit();
        host.launch();
        host.iterate(3);
        assertEquals(R.drawable.backgroundchange_dialer_blue, callButton());
        assertEquals("sip:alice@example.org", PhoneEngine.getLc().getDefaultProxyConfig().getIdentity());
    }

    @Test
    public void wifiOnlyMakesTheCoreUnreachableOffWifiUntilWifiConnects() {
        host.launch();
        PreferenceFragment settings = openSettings();
        ((CheckBoxPreference) settings.findPreference("wifi_only")).setChecked(true);
        // Checking wifi_only takes effect at once, before the screen is left, while the active
        // network is not Wi-Fi.
        assertFalse(PhoneEngine.getLc().isNetworkReachable());
        host.top().finish();
        host.idle();
        host.click(R.id.dialer_5);
        host.click(R.id.dialer_call_button);
        // With the core unreachable, the call button refuses with the no-network toast.
        assertEquals("Call Failed: No network", ShadowToast.getTextOfLatestToast());

        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // The broadcast makes the app re-read the network, and Wi-Fi makes the core reachable
        // again.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
        assertTrue(PhoneEngine.getLc().isNetworkReachable());

        // The setting is kept by the core: after a restart on a mobile network it still applies.
        setNetwork(ConnectivityManager.TYPE_MOBILE, 0);
        host.quit();
        host.launch();
        assertFalse(PhoneEngine.getLc().isNetworkReachable());
    }

    @Test
    public void connectivityChangeUpdatesReachability() {
        host.launch();
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no network, so the core becomes unreachable.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
        assertFalse(PhoneEngine.getLc().isNetworkReachable());
        setNetwork(ConnectivityManager.TYPE_MOBILE, 0);
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
        assertTrue(PhoneEngine.getLc().isNetworkReachable());
    }

    @Test
    public void keepAliveAlarmRefreshesRegistration() throws Exception {
        host.launch();
        host.signIn("alice", "example.org");
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The keep-alive alarm repeats every 600000 ms, which is ten minutes.
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        // Firing the alarm's PendingIntent by hand runs the refresh without waiting for the
        // interval.
        alarm.operation.send();
        host.idle();
        // KeepAliveHandler refreshes the registration from its own thread.
        for (int i = 0; i < 200 && PhoneEngine.getLc().getDefaultProxyConfig().isRegistered(); i++) {
            Thread.sleep(10);
        }
        // The loop above waits at most 200 × 10 ms, two seconds, for the registration to drop. Two
        // core iterations then register it again.
        assertFalse(PhoneEngine.getLc().getDefaultProxyConfig().isRegistered());
        host.iterate(2);
        assertTrue(PhoneEngine.getLc().getDefaultProxyConfig().isRegistered());
    }

    @Test
    public void screenOnAndOffSwitchTheCoresKeepAlive() {
        host.launch();
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle();
        // Screen on enables the core's keep-alive, and screen off disables it.
        assertTrue(PhoneEngine.getLc().isKeepAliveEnabled());
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.idle();
        assertFalse(PhoneEngine.getLc().isKeepAliveEnabled());
    }

    @Test
    public void incomingCallIsDeclinedWhenReceivingIsOff() throws Exception {
        host.launch();
        host.signIn("alice", "example.org");
        ((CheckBoxPreference) openSettings().findPreference("receive_incoming")).setChecked(false);
        host.top().finish();
        host.idle();
        // With receiving switched off, an incoming call ends as Declined within two iterations,
        // and no call activity is created.
        LinphoneCall call = PhoneEngine.getLc().receiveCall("sip:bob@example.org");
        host.iterate(2);
        assertEquals(LinphoneCall.State.CallEnd, call.getState());
        assertEquals(Reason.Declined, call.getReason());
        assertFalse(CallActivity.isInstanciated());
    }

    @Test
    public void highBandwidthFollowsTheActiveNetwork() {
        Context context = AppHost.app();
        // Wi-Fi and LTE count as high bandwidth and EDGE does not; no active network gives false.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(LinphoneUtils.isHighBandwidthConnection(context));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertFalse(LinphoneUtils.isHighBandwidthConnection(context));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(LinphoneUtils.isHighBandwidthConnection(context));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(LinphoneUtils.isHighBandwidthConnection(context));
    }
}
