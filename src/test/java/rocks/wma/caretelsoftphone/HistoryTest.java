/*
 * Checks the call history screen using call logs written straight into the core's config file
 * before the app starts. callLogs builds one [call_log_N] section per call, history adds a contact
 * plus four calls, and openHistory launches the app on the history tab. The tests then read back
 * the rows, popups, delete dialog and CallLogList lists. Ages are given in seconds before now,
 * which is captured once per test instance, so expected labels and dates come from the same
 * instant as the logs.
 */
package rocks.wma.caretelsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rocks.wma.caretelsoftphone.Fragments.DialerFragment;
import rocks.wma.caretelsoftphone.Fragments.HistoryNothingHere;
import rocks.wma.caretelsoftphone.Fragments.PopupHistoryFragment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * These units are seconds; callLogs multiplies by 1000 because start_time is written in
     * milliseconds.
     */
    private static final int MINUTE = 60;
    private static final int HOUR = 60 * MINUTE;
    private static final int DAY = 24 * HOUR;

    private final AppHost host = new AppHost();
    /**
     * Taken once so that every start_time and every expected date derives from the same instant.
     */
    private final long now = System.currentTimeMillis();

    @After
    public void quit() {
        host.quit();
    }

    /**
     * Gives the core call logs, newest first, as it keeps them in its config file: each is a
     * direction, the peer's number, a status, how long ago it started in seconds and its duration.
     */
    private void callLogs(Object... logs) throws Exception {
        StringBuilder config = new StringBuilder();
        for (int i = 0; i < logs.length; i += 5) {
            // Only the exact string Incoming makes the peer the caller. Any other direction puts
            // the local user in from and the peer in to.
            boolean incoming = logs[i].equals("Incoming");
            String peer = "sip:" + logs[i + 1] + "@example.org";
            // Example: i = 5 gives section [call_log_1] for the second call, and a call 90 seconds
            // ago gets start_time now - 90000.
            config.append("[call_log_").append(i / 5).append("]\ndir=").append(logs[i])
                    .append("\nfrom=").append(incoming ? peer : "sip:alice@example.org")
                    .append("\nto=").append(incoming ? "sip:alice@example.org" : peer)
                    .append("\nstatus=").append(logs[i + 2])
                    .append("\nstart_time=").append(now - 1000L * (Integer) logs[i + 3])
                    .append("\nduration=").append(logs[i + 4]).append("\n\n");
        }
        // Writing replaces any .linphonerc already in the app's files dir, so each test writes it
        // before openHistory launches the app.
        Files.write(new File(AppHost.app().getFilesDir(), ".linphonerc").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    private ListView openHistory() {
        host.launch();
        host.click(R.id.main_history);
        return (ListView) host.top().findViewById(R.id.history_all_listview);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private void assertRows(ListView list, String... namesAndTimes) {
        // Arguments come as name and time pairs, so the expected row count is half the argument
        // count.
        assertEquals(namesAndTimes.length / 2, list.getAdapter().getCount());
        for (int i = 0; i < namesAndTimes.length; i += 2) {
            assertEquals(namesAndTimes[i], text(row(list, i / 2), R.id.history_main_text));
            assertEquals(namesAndTimes[i + 1], text(row(list, i / 2), R.id.history_time));
        }
    }

    private boolean showsNothingHere() {
        return host.top().getFragmentManager().findFragmentById(R.id.history_container) instanceof HistoryNothingHere;
    }

    private void history() throws Exception {
        ContactsTest.addContact("Dora", Phone.CONTENT_ITEM_TYPE, "555", Phone.TYPE_MOBILE);
        // Dora's 555 makes one row show a contact name. 777 is the only missed call. 123 appears
        // twice, outgoing 5 minutes ago and incoming 2 hours ago, to check grouping.
        callLogs("Incoming", "555", "Success", 30, 12,
                "Incoming", "777", "Missed", 90, 0,
                "Outgoing", "123", "Success", 5 * MINUTE, 65,
                "Incoming", "123", "Success", 2 * HOUR, 3);
    }

    @Test
    public void allTabListsOnePeerPerRowNewestFirstAndMissedTabOnlyTheMissed() throws Exception {
        history();
        ListView list = openHistory();
        // 30 seconds shows as < 1 minute ago, and 90 seconds rounds down to 1 minute ago. The two
        // 123 calls share one row, which shows the newest time and a count of 2.
        assertRows(list, "Dora", "< 1 minute ago", "777", "1 minute ago", "123", "5 minutes ago (2)");

        host.click(R.id.history_missed);
        // The missed tab uses the same list view id and holds only 777.
        assertRows((ListView) host.top().findViewById(R.id.history_all_listview), "777", "1 minute ago");
    }

    @Test
    public void timesAreHoursDaysOrTheDateInTheirSingularAndPluralForms() throws Exception {
        // Each age tests a boundary. Exactly one hour is singular, and 3 hours 59 minutes rounds
        // down to 3 hours. One day is singular, 2 days 23 hours stays 2 days, and three days
        // switches to a day-and-month date.
        callLogs("Outgoing", "1", "Success", HOUR, 0,
                "Outgoing", "2", "Success", 3 * HOUR + 59 * MINUTE, 0,
                "Outgoing", "3", "Success", DAY, 0,
                "Outgoing", "4", "Success", 2 * DAY + 23 * HOUR, 0,
                "Outgoing", "5", "Success", 3 * DAY, 0);
        // 3000L * DAY is three days in milliseconds, matching the start_time that callLogs wrote
        // for number 5.
        assertRows(openHistory(), "1", "1 hour ago", "2", "3 hours ago", "3", "1 day ago", "4", "2 days ago",
                "5", new SimpleDateFormat("dd MMM").format(new Date(now - 3000L * DAY)));
    }

    @Test
    public void noCallsShowsNothingHereOnBothTabs() {
        openHistory();
        // With no logs, both tabs put HistoryNothingHere in the history container instead of a
        // list.
        assertTrue(showsNothingHere());
        host.click(R.id.history_missed);
        assertTrue(showsNothingHere());
    }

    @Test
    public void callBackFillsTheDialer() throws Exception {
        history();
        ListView list = openHistory();
        // Row 2 is the 123 group; its callback button opens the dialer with that number.
        row(list, 2).findViewById(R.id.history_callback).performClick();
        host.idle();
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.container) instanceof DialerFragment);
        assertEquals("123", ((EditText) host.top().findViewById(R.id.dialer_number_display)).getText().toString());
    }

    @Test
    public void aContactsRowRecycledFromAnUnknownNumbersRowShowsTheInitialAgain() throws Exception {
        history();
        ListView list = openHistory();
        // Row 1 belongs to 777, a number with no contact, and is passed back as the convertView
        // for Dora's row 0. The reused view must switch back to the initial D, made visible, with
        // the placeholder image hidden.
        View recycled = list.getAdapter().getView(0, row(list, 1), list);
        assertEquals("D", text(recycled, R.id.history_placeholder_text));
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.history_placeholder_text).getVisibility());
        assertEquals(View.GONE, recycled.findViewById(R.id.history_placeholder_img).getVisibility());
    }

    private View openPopup(ListView list, int position) {
        row(list, position).findViewById(R.id.history_item_relative).performClick();
        host.idle();
        // The popup is found by its tag only after idle has let the fragment transaction run.
        return ((DialogFragment) host.top().getFragmentManager().findFragmentByTag(PopupHistoryFragment.FRAGMENT_NAME)).getView();
    }

    @Test
    public void popupListsThePeersCallsAndOffersToAddAnUnknownNumber() throws Exception {
        history();
        ListView list = openHistory();
        // Row 2 holds both 123 calls, and the popup lists them newest first.
        View popup = openPopup(list, 2);
        assertEquals("123", text(popup, R.id.popup_history_name));
        ListView calls = (ListView) popup.findViewById(R.id.popup_history_listview);
        View outgoing = calls.getAdapter().getView(0, null, calls);
        assertEquals("Outgoing call", text(outgoing, R.id.popup_history_item_type));
        // 5000L * MINUTE is 300000 ms, the 5 minutes ago when the outgoing call started. Its 65
        // seconds show as 1 mins 5 secs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now - 5000L * MINUTE)), text(outgoing, R.id.popup_history_date));
        assertEquals("1 mins 5 secs", text(outgoing, R.id.popup_history_duration));
        assertEquals("Incoming call", text(calls.getAdapter().getView(1, null, calls), R.id.popup_history_item_type));
        // An unknown number shows the add-contact icon. Tapping the placeholder sends an insert
        // intent that carries the number as the phone extra.
        assertEquals(R.drawable.ic_add_contact, AppHost.drawableOf(popup.findViewById(R.id.popup_history_placeholder2)));
        popup.findViewById(R.id.popup_history_placeholder).performClick();
        host.idle();
        Intent insert = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("123", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        View missed = openPopup(list, 1).findViewById(R.id.popup_history_listview);
        View missedRow = ((ListView) missed).getAdapter().getView(0, null, (ListView) missed);
        assertEquals("Missed call", text(missedRow, R.id.popup_history_item_type));
        // A missed call hides its duration as INVISIBLE.
        assertEquals(View.INVISIBLE, missedRow.findViewById(R.id.popup_history_duration).getVisibility());

        View contact = openPopup(list, 0);
        assertEquals("Dora", text(contact, R.id.popup_history_name));
        // A known contact shows its name and the profile icon instead.
        assertEquals(R.drawable.ic_profile, AppHost.drawableOf(contact.findViewById(R.id.popup_history_placeholder2)));
    }

    @Test
    public void popupShowsTheHoursOfACallOverAnHour() throws Exception {
        callLogs("Outgoing", "123", "Success", 2 * HOUR, 3725);
        ListView calls = (ListView) openPopup(openHistory(), 0).findViewById(R.id.popup_history_listview);
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, so hours appear once a call runs past
        // an hour.
        assertEquals("1 hrs 2 mins 5 secs", text(calls.getAdapter().getView(0, null, calls), R.id.popup_history_duration));
    }

    private void answerDeleteDialog(int button) {
        host.click(R.id.history_delete);
        answerShownDeleteDialog(button);
    }

    private void answerShownDeleteDialog(int button) {
        // The dialog is the most recent one Robolectric recorded, and it must ask the delete
        // question before a button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete history?", shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        host.idle();
    }

    @Test
    public void trashAsksAndYesClearsBothListsWhileCancelKeepsThem() throws Exception {
        history();
        openHistory();
        answerDeleteDialog(DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps all three peer rows: Dora, 777 and 123.
        assertEquals(3, CallLogList.getAllList().size());
        assertTrue(!showsNothingHere());

        // Yes empties both lists, shows the nothing-here fragment and also removes the logs from
        // the core.
        answerDeleteDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(showsNothingHere());
        assertTrue(CallLogList.getAllList().isEmpty());
        assertTrue(CallLogList.getMissedList().isEmpty());
        assertEquals(0, PhoneEngine.getLc().getCallLogs().length);
    }

    @Test
    public void deleteDialogSurvivesARotation() throws Exception {
        history();
        openHistory();
        host.click(R.id.history_delete);
        // The dialog is answered only after the rotation, so it must be recreated with its buttons
        // still acting on the history.
        host.rotate();
        answerShownDeleteDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(CallLogList.getAllList().isEmpty());
        assertEquals(0, PhoneEngine.getLc().getCallLogs().length);
        // The screen saves its state again on the next rotation.
        host.rotate();
    }

    @Test
    public void popupForARowNoLongerInTheListClosesQuietly() throws Exception {
        history();
        openHistory();
        DialogFragment popup = PopupHistoryFragment.getInstance();
        Bundle args = new Bundle();
        // The all list has three rows, indices 0 to 2, so index 3 is past its end. The popup must
        // dismiss itself and leave nothing under its tag.
        args.putInt(PopupHistoryFragment.KEY_LOGGED_CALL_INDEX, 3);
        args.putInt(PopupHistoryFragment.KEY_WHICH_LIST, PopupHistoryFragment.ALL_CALLS);
        popup.setArguments(args);
        FragmentTransaction ft = host.top().getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        popup.show(ft, PopupHistoryFragment.FRAGMENT_NAME);
        host.idle();
        assertNull(host.top().getFragmentManager().findFragmentByTag(PopupHistoryFragment.FRAGMENT_NAME));
    }
}
