/*
 * Drives the contacts screen through Robolectric. Contacts are written into the device's contacts
 * provider with addContact, the app is launched on the contacts tab, and the list rows, the
 * contact popup and the dialer are read back and checked. ContactsList is also queried directly
 * once the screen has been opened. host.quit runs after every test.
 */
package rocks.wma.caretelsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rocks.wma.caretelsoftphone.Fragments.ContactFragment;
import rocks.wma.caretelsoftphone.Fragments.DialerFragment;
import rocks.wma.caretelsoftphone.Fragments.PopupContactFragment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private final AppHost host = new AppHost();

    @After
    public void quit() {
        host.quit();
    }

    /** Adds a contact to the device, with data rows of mimetype, value and phone type. */
    static void addContact(String name, Object... rows) {
        ContentValues contact = new ContentValues();
        contact.put(Contacts.DISPLAY_NAME, name);
        // The contact row is inserted first because each data row needs its id, which is parsed
        // from the URI the insert returns.
        long id = ContentUris.parseId(AppHost.app().getContentResolver().insert(Contacts.CONTENT_URI, contact));
        // rows is read in triples: mimetype (String), value (String) and type (Integer). A length
        // that is not a multiple of three throws ArrayIndexOutOfBoundsException, and a wrong type
        // throws ClassCastException. For example, Carl's SIP row passes 0 as its type.
        for (int i = 0; i < rows.length; i += 3) {
            ContentValues row = new ContentValues();
            row.put(Data.CONTACT_ID, id);
            row.put(Data.MIMETYPE, (String) rows[i]);
            row.put(Data.DATA1, (String) rows[i + 1]);
            row.put(Data.DATA2, (Integer) rows[i + 2]);
            AppHost.app().getContentResolver().insert(Data.CONTENT_URI, row);
        }
    }

    private void addContacts() {
        // Names are added out of order, with bob in lowercase, so the sorted list shows that order
        // ignores case. Carl has two phone numbers and a SIP address for the popup test. bob's
        // number contains a space for the lookup test.
        addContact("bob", Phone.CONTENT_ITEM_TYPE, "0171 234", Phone.TYPE_MOBILE);
        addContact("Carl", Phone.CONTENT_ITEM_TYPE, "555", Phone.TYPE_HOME, Phone.CONTENT_ITEM_TYPE, "556", Phone.TYPE_WORK,
                SipAddress.CONTENT_ITEM_TYPE, "carl@example.org", 0);
        addContact("Anna", Phone.CONTENT_ITEM_TYPE, "444", Phone.TYPE_WORK_MOBILE);
        addContact("Alice", Phone.CONTENT_ITEM_TYPE, "333", Phone.TYPE_OTHER);
    }

    /**
     * Launches the app, switches to the contacts tab and takes the list from the new top screen.
     */
    private ListView openContacts() {
        host.launch();
        host.click(R.id.main_contacts);
        return (ListView) host.top().findViewById(R.id.contacts_listview);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void contactsAreSortedWithSectionLettersAndColouredInitials() {
        addContacts();
        ListView list = openContacts();
        // The expected order ignores case: Alice, Anna, bob, Carl. A section header appears only
        // where the first letter changes. Anna shares A with Alice, so its entry is null and its
        // header is GONE. bob's header is an uppercase B while its initial stays a lowercase b.
        String[] names = {"Alice", "Anna", "bob", "Carl"};
        String[] sections = {"A", null, "B", "C"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], text(row, R.id.contacts_text));
            assertEquals(names[i].substring(0, 1), text(row, R.id.contacts_placeholder_text));
            // The placeholder's ColorDrawable background must equal ContactFragment.getColor for
            // the same name.
            assertEquals(ContactFragment.getColor(names[i]),
                    ((android.graphics.drawable.ColorDrawable) row.findViewById(R.id.contacts_placeholder).getBackground()).getColor());
            View section = row.findViewById(R.id.contacts_indexer_layout);
            assertEquals(sections[i] == null ? View.GONE : View.VISIBLE, section.getVisibility());
            if (sections[i] != null) {
                assertEquals(sections[i], text(row, R.id.contacts_indexer));
            }
        }
    }

    @Test
    public void noContactsShowsNothingHere() {
        ListView list = openContacts();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.contacts_nothing_here).getVisibility());
        // An empty list is hidden as INVISIBLE, not GONE, while the nothing-here view is shown.
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void addButtonOpensTheSystemsInsertScreen() {
        openContacts();
        host.click(R.id.contacs_add);
        // The last intent in host.otherApps is the one the add button sent. It must be the
        // system's contact insert action on the contacts URI.
        Intent insert = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals(Contacts.CONTENT_URI, insert.getData());
    }

    @Test
    public void contactPopupListsNumbersWithTypesAndANumberFillsTheDialer() {
        addContacts();
        ListView list = openContacts();
        // Position 3 is Carl in the sorted list (Alice, Anna, bob, Carl).
        list.performItemClick(null, 3, 3);
        host.idle();
        DialogFragment popup = (DialogFragment) host.top().getFragmentManager().findFragmentByTag(PopupContactFragment.FRAGMENT_NAME);
        assertEquals("Carl", text(popup.getView(), R.id.popup_contact_name));
        ListView numbers = (ListView) popup.getView().findViewById(R.id.popup_contact_listview);
        // Phone rows show the number with its type name. The SIP row shows the address with a sip:
        // prefix and the type SIP.
        String[][] expected = {{"555", "HOME"}, {"556", "WORK"}, {"sip:carl@example.org", "SIP"}};
        assertEquals(expected.length, numbers.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = numbers.getAdapter().getView(i, null, numbers);
            assertEquals(expected[i][0], text(row, R.id.popup_contact_number));
            assertEquals(expected[i][1], text(row, R.id.popup_contact_type));
        }

        // Position 1 is 556. Clicking it must put DialerFragment in the main container with that
        // number typed in.
        numbers.performItemClick(null, 1, 1);
        host.idle();
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.container) instanceof DialerFragment);
        assertEquals("556", ((EditText) host.top().findViewById(R.id.dialer_number_display)).getText().toString());
    }

    @Test
    public void findContactWithNumberMatchesNumbersAndSipUsers() {
        addContacts();
        openContacts();
        // 0171234 finds bob's 0171 234, so the stored space does not stop the match. carl finds
        // Carl through the user part of his SIP address. An unknown number gives null.
        assertEquals("bob", ContactsList.getInstance().findContactWithNumber("0171234").getName());
        assertEquals("Carl", ContactsList.getInstance().findContactWithNumber("carl").getName());
        assertNull(ContactsList.getInstance().findContactWithNumber("999"));
    }
}
