/*
 * Models one address-book contact: its id, display name, optional photo and photo URI, an optional
 * linked LinphoneFriend, and the phone numbers and SIP addresses found for it. refresh reloads the
 * numbers and the name from the Android contacts provider through a ContentResolver, replacing
 * both lists and the name. The numbers list and the types list run in parallel only for phone
 * numbers, because SIP addresses are appended with no matching type entry. The getters create the
 * lists empty on first use, so callers can read them before any refresh.
 */
package rocks.wma.caretelsoftphone.Stuff;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.linphone.core.LinphoneFriend;

public class Contact {
    private String id, name;
    private transient Uri photoUri;
    private transient Bitmap photo;
    /**
     * numerosOrAddresses holds phone numbers first, then SIP entries prefixed with "sip:".
     * correspondingType has one label per phone number only, so index i refers to the same entry
     * in both lists only while i is below the phone-number count.
     */
    private ArrayList<String> numerosOrAddresses, correspondingType;
    private LinphoneFriend friend;

    public Contact(String id, String name) {
        this.id = id;
        this.name = name;
        photoUri = null;
    }

    public Contact(String id, String name, Uri photoUri) {
        this.id = id;
        this.name = name;
        this.photoUri = photoUri;
        photo = null;
    }

    public Contact(String id, String name, Uri photoUri, Bitmap photo) {
        this.id = id;
        this.name = name;
        this.photoUri = photoUri;
        this.photo = photo;
    }

    public void setFriend(LinphoneFriend f) {
        friend = f;
    }

    public LinphoneFriend getFriend() {
        return friend;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    /**
     * Returns the same list as getNumerosOrAddresses. It is created empty on first access so
     * callers never get null, and refresh replaces it with a new list.
     */
    public ArrayList<String> getNumbers() {
        if (numerosOrAddresses == null)
            numerosOrAddresses = new ArrayList<String>();
        return numerosOrAddresses;
    }

    public ArrayList<String> getTypes() {
        if (correspondingType == null)
            correspondingType = new ArrayList<String>();
        return correspondingType;
    }

    //this function retrieves possible phone numbers or sip address for a specific contact ID
    public void refresh(final ContentResolver cr) {
        extractContactNumbersAndAddresses(id, cr);
        name = refreshContactName(cr, id);
    }

    private String refreshContactName(ContentResolver contentResolver, String numero) {
        String contactName = null;
        // Query phone table
        Cursor cursor = getGeneralContactCursor(contentResolver, CommonDataKinds.Phone.CONTACT_ID + " = '" + numero + "'", false);
        if (cursor != null) {
            // The loop body always breaks, so this reads at most the first row, like an if.
            while (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
                break;
            }
            cursor.close();
        }
        return contactName;
    }

    /**
     * Runs three queries and collects the results in order: phone numbers with their type labels,
     * IM rows whose custom protocol is "sip" in any letter case, and rows of the SIP address kind.
     * An address found by both SIP queries appears twice. The lists are stored in the fields and
     * the combined list is returned, although refresh ignores the return value.
     */
    private List<String> extractContactNumbersAndAddresses(String contactID, ContentResolver contentResolver){
        // To store and return the found numerosOrAddresses
        List<String> list = new ArrayList<String>();
        List<String> list_type = new ArrayList<String>();
        // To query the ContentProvider
        Uri uri = ContactsContract.Data.CONTENT_URI;

        // To extract number informations
        String[] numberProjection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

        // Query the phone numbers for the current contact
        Cursor pCur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE }, Phone.CONTACT_ID + " = " + contactID, null, null);

        if (pCur != null) {
            while (pCur.moveToNext()) {
                String number = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
                list.add(number);
                int type = pCur.getInt(pCur.getColumnIndex(Phone.TYPE));
                // Types map to fixed labels. Any type other than home, mobile, work mobile or
                // work, custom ones included, becomes OTHER, so list_type grows in step with list
                // throughout this loop.
                switch (type) {
                    case Phone.TYPE_HOME:
                    	list_type.add("HOME");
                        break;
                    case Phone.TYPE_MOBILE:
                    	list_type.add("MOBILE");
                        break;
                    case Phone.TYPE_WORK_MOBILE:
                    	list_type.add("WORK MOBILE");
                        break;
                    case Phone.TYPE_WORK:
                    	list_type.add("WORK");
                        break;
                    default :
                    	list_type.add("OTHER");
                    	break;
                }
            }
            pCur.close();
        }

        // To extract Sip informations
        String sipSelection = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' AND lower(" + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + ") = 'sip'";
        String[] sipProjection = {ContactsContract.CommonDataKinds.SipAddress.DATA1};
        String[] sipSelectionArgs = {contactID};
        pCur = contentResolver.query(uri, sipProjection, sipSelection, sipSelectionArgs, null);
        if(pCur != null) {
            int indexOfData = pCur.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.DATA1);
            while (pCur.moveToNext())
            {
                String sip = pCur.getString(indexOfData);
                list.add("sip:" + sip);
            }
            pCur.close();
        }

        String freeSipSelection = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'";
        String[] freeSipProjection = {ContactsContract.CommonDataKinds.SipAddress.DATA1};
        String[] freeSipSelectionArgs = {contactID};
        pCur = contentResolver.query(uri, freeSipProjection, freeSipSelection, freeSipSelectionArgs, null);
        if(pCur != null) {
            int indexOfData = pCur.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.DATA1);
            while (pCur.moveToNext())
            {
                String sip = pCur.getString(indexOfData);
                list.add("sip:" + sip);
            }
            pCur.close();
        }
        // These casts succeed because both lists were created as ArrayList above.
        numerosOrAddresses = (ArrayList<String>) list;
        correspondingType = (ArrayList<String>) list_type;
        return list;
    }

    private Cursor getGeneralContactCursor(ContentResolver contentResolver, String constraints,
                                                  boolean group) {
        String[] projection = new String[] {CommonDataKinds.Phone.CONTACT_ID,
                    CommonDataKinds.Phone.DISPLAY_NAME};

        // The caller's constraint is wrapped in parentheses so that an OR inside it cannot bypass
        // the non-null display name check.
        constraints = Contacts.DISPLAY_NAME + " IS NOT NULL AND (" + constraints + ")";

        Cursor cursor = contentResolver.query(Data.CONTENT_URI, projection, constraints, null,
                " lower(" + Contacts.DISPLAY_NAME + ") COLLATE UNICODE ASC");
        // Grouping keeps only the first row for each display name, in the query's case-insensitive
        // sort order. It copies just the id and name columns into an in-memory cursor and closes
        // the provider cursor. refreshContactName passes false, so there the provider cursor is
        // returned as it is.
        if (group && cursor != null) {
            MatrixCursor result = new MatrixCursor(cursor.getColumnNames());
            Set<String> set = new HashSet<String>();

            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                if (set.contains(name)) continue;
                set.add(name);

                Object[] array = new Object[cursor.getColumnCount()];
                int cid = cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
                int nid = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
                array[cid] = cursor.getString(cid);
                array[nid] = cursor.getString(nid);
                result.addRow(array);
            }
            cursor.close();
            cursor = result;
        }
        return cursor;
    }



    public List<String> getNumerosOrAddresses() {
        if (numerosOrAddresses == null)
            numerosOrAddresses = new ArrayList<String>();
        return numerosOrAddresses;
    }
}
