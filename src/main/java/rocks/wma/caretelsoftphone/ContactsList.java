package rocks.wma.caretelsoftphone;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

import rocks.wma.caretelsoftphone.Stuff.Contact;

/**
 * The device's contacts with their numbers, in the order of getContactsCursor, so that the
 * contacts tab's alphabet index lines up with the list.
 */
public class ContactsList {

    private static ContactsList instance;
    private List<Contact> list = new ArrayList<>();

    public static synchronized ContactsList getInstance() {
        if (instance == null) {
            instance = new ContactsList();
        }
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Reads the device's contacts again. Every call reads them all, so force changes nothing.
     */
    public synchronized void populateList(boolean force) {
        ContentResolver cr = PhoneEngine.getInstance().getMainActivity().getContentResolver();
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = getContactsCursor(cr, null);
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                contacts.add(getContact(cr, cursor, i));
            }
            cursor.close();
        }
        list = contacts;
    }

    public List<Contact> getList() {
        return list;
    }

    /**
     * The contacts that have a display name, sorted by it, narrowed to the names that contain
     * search when it is not null.
     */
    public static Cursor getContactsCursor(ContentResolver cr, String search) {
        String selection = Contacts.DISPLAY_NAME + " IS NOT NULL";
        String[] args = null;
        if (search != null) {
            selection += " AND " + Contacts.DISPLAY_NAME + " LIKE ?";
            args = new String[]{"%" + search + "%"};
        }
        return cr.query(Contacts.CONTENT_URI, new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI},
                selection, args, Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
    }

    /**
     * The contact at the cursor's row, with its numbers and SIP addresses.
     */
    public static Contact getContact(ContentResolver cr, Cursor cursor, int position) {
        cursor.moveToPosition(position);
        String photo = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI));
        Contact contact = new Contact(cursor.getString(cursor.getColumnIndex(Contacts._ID)),
                cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)), photo == null ? null : Uri.parse(photo));
        contact.refresh(cr);
        return contact;
    }

    /**
     * The contact holding the number, compared without separators, a sip: prefix or a domain.
     */
    public Contact findContactWithNumber(String number) {
        String wanted = normalize(number);
        for (Contact contact : list) {
            for (String candidate : contact.getNumbers()) {
                if (normalize(candidate).equals(wanted)) {
                    return contact;
                }
            }
        }
        return null;
    }

    private static String normalize(String number) {
        return number.replaceFirst("^sips?:", "").replaceFirst("@.*$", "").replaceAll("[\\s().-]", "");
    }
}
