/*
 * Lists the device contacts with letter section headers and photo or coloured-initial avatars. It
 * also offers an add-contact button and a popup for a tapped row. onStart opens a contacts cursor
 * and builds an AlphabetIndexer over its DISPLAY_NAME column, then shows either an adapter over
 * ContactsList's list or an empty-state view. onStop closes that cursor. Row content comes from
 * the list, while section headers come from the cursor through the indexer, so both must be in the
 * same order for headers to land on the right rows.
 */
package rocks.wma.caretelsoftphone.Fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

import rocks.wma.caretelsoftphone.ContactsList;
import rocks.wma.caretelsoftphone.PhoneEngine;
import rocks.wma.caretelsoftphone.R;
import rocks.wma.caretelsoftphone.Stuff.Contact;
import rocks.wma.caretelsoftphone.Stuff.LinphoneUtils;

public class ContactFragment extends Fragment {

    public static final String TAG = "ContactFragment";
    /**
     * Created lazily on the first row tap and reused afterwards. Each tap replaces its arguments
     * with the tapped position before showing it.
     */
    private PopupContactFragment current_fragment;
    ListView lvContacts;
    private PhoneEngine pe;
    private LayoutInflater mInflater;
    private AlphabetIndexer indexer;
    private Cursor cursor;
    View rootview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pe = PhoneEngine.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        rootview = inflater.inflate(R.layout.contacts_fragment, container, false);
        final ImageView iv = (ImageView) rootview.findViewById(R.id.contacs_add);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the platform's insert-contact screen for a new entry.
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                startActivity(intent);
            }
        });
        lvContacts = (ListView) rootview.findViewById(R.id.contacts_listview);
        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Puts the popup transaction on the back stack so that Back removes the dialog.
                ft.addToBackStack(null);
                if (current_fragment == null)
                    current_fragment = PopupContactFragment.getInstance();
                Bundle b = new Bundle();
                b.putInt(PopupContactFragment.KEY_POSITION, position);
                current_fragment.setArguments(b);
                // Create and show the dialog.
                current_fragment.show(ft, PopupContactFragment.FRAGMENT_NAME);
            }
        });


        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes a popup left open when the fragment comes back to the foreground. Any exception
        // from dismiss is ignored.
        try {
            if (current_fragment != null)
                current_fragment.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        cursor = ContactsList.getContactsCursor(PhoneEngine.getInstance().getMainActivity().getContentResolver(), null);
        // The alphabet gives 27 sections, the first being a space. AlphabetIndexer expects the
        // cursor to be sorted by the indexed column.
        indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        // Shows the empty-state view when ContactsList is not instantiated, its list is null, or
        // the list is empty. The cursor is opened either way, and onStop closes it.
        if (!ContactsList.isInstantiated() || ContactsList.getInstance().getList() == null || ContactsList.getInstance().getList().size() == 0) {
            lvContacts.setVisibility(View.INVISIBLE);
            rootview.findViewById(R.id.contacts_nothing_here).setVisibility(View.VISIBLE);
        } else {
            lvContacts.setVisibility(View.VISIBLE);
            lvContacts.setAdapter(new ContactsListAdapter(ContactsList.getInstance().getList(), cursor));
            rootview.findViewById(R.id.contacts_nothing_here).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart opens a new cursor each time the fragment shows.
        cursor.close();
    }


    /**
     * Returns the first character as the placeholder letter, keeping its case. Examples: "" gives
     * " ", "anna" gives "a", "+4912" gives "#", and any letter outside A–Z gives "#".
     */
    public static String getFirstChar(String s) {
        int len = s.length();
        String s1;
        if (len == 0)
            s1 = " ";
        else {
            s1 = s.substring(0, 1);
            if (!s1.matches("^[a-zA-Z0-9 ]$"))
                s1 = "#";
        }
        return s1;
    }

    /**
     * Picks one of eight colours from the low three bits of the name's hash, so the same name
     * always gets the same colour. Masking with 0x07 yields 0–7 even for a negative hash. Example:
     * "a".hashCode() is 97, 97 & 7 = 1, which gives rgb(192, 64, 64).
     */
    public static int getColor(String name) {
        int backgroundColor;
        int n = name.hashCode() & 0x07;
        switch (n) {
            case 0:
                backgroundColor = Color.rgb(64, 192, 64);
                break;
            case 1:
                backgroundColor = Color.rgb(192, 64, 64);
                break;
            case 2:
                backgroundColor = Color.rgb(64, 64, 192);
                break;
            case 3:
                backgroundColor = Color.rgb(64, 144, 255);
                break;
            case 4:
                backgroundColor = Color.rgb(255, 64, 144);
                break;
            case 5:
                backgroundColor = Color.rgb(255, 144, 64);
                break;
            case 6:
                backgroundColor = Color.rgb(128, 192, 64);
                break;
            case 7:
                backgroundColor = Color.rgb(192, 32, 255);
                break;
            default:
                backgroundColor = Color.BLACK;
        }

        return backgroundColor;
    }


    class ContactsListAdapter extends BaseAdapter implements SectionIndexer {

        /**
         * Drives both getCount and getView. The cursor is only read by the getItem fallback.
         */
        private List<Contact> contacts;
        private Cursor cursor;
        private int margin;

        ContactsListAdapter(List<Contact> contactsList, Cursor c) {
            contacts = contactsList;
            cursor = c;
            margin = LinphoneUtils.pixelsToDpi(PhoneEngine.getInstance().getMainActivity().getResources(), 10);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the list entry when the list exists and the position is in range. Otherwise
            // it builds a Contact by reading the cursor at that position.
            return contacts != null && position < contacts.size() ? contacts.get(position) : ContactsList.getContact(getActivity().getContentResolver(), cursor, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Contact contact = contacts.get(position);

            // Reuses a recycled row when one is offered. Every branch below sets the visibility of
            // both the icon and the placeholder, so no state carries over from the row's previous
            // contact.
            View view = (convertView != null) ? convertView : mInflater.inflate(R.layout.contacts_list_item, parent, false);

            TextView name = (TextView) view.findViewById(R.id.contacts_text);
            name.setText(contact.getName());

            RelativeLayout placeholder = (RelativeLayout) view.findViewById(R.id.contacts_placeholder);
            TextView placeholder_text = (TextView) view.findViewById(R.id.contacts_placeholder_text);
            ImageView icon = (ImageView) view.findViewById(R.id.contacts_img);

                // Photo priority is the in-memory bitmap first, then the photo URI, then a
                // coloured placeholder with the name's first character.
                if (contact.getPhoto() != null) {
                    placeholder.setVisibility(View.GONE);
                    icon.setImageBitmap(contact.getPhoto());
                    icon.setVisibility(View.VISIBLE);
                } else if (contact.getPhotoUri() != null) {
                    placeholder.setVisibility(View.GONE);
                    icon.setImageURI(contact.getPhotoUri());
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                    placeholder.setVisibility(View.VISIBLE);
                    placeholder_text.setText(getFirstChar(contact.getName()));
                    placeholder.setBackgroundColor(getColor(contact.getName()));
                }

            /* SEPARATOR */
            RelativeLayout seperator_layout = (RelativeLayout) view.findViewById(R.id.contacts_indexer_layout);
            TextView separator = (TextView) view.findViewById(R.id.contacts_indexer);
            // Shows a header only on the first row of its section: the row is mapped to its
            // section, then back to that section's first row. Example: with rows 0–2 under A and
            // row 3 under B, row 3 maps to B, whose first row is 3, so its header shows. Row 1
            // maps to A, whose first row is 0, so its header is hidden.
            if (getPositionForSection(getSectionForPosition(position)) != position) {
                    seperator_layout.setVisibility(View.GONE);
            } else {
                seperator_layout.setVisibility(View.VISIBLE);
                // The header text is the upper-cased first character of the list entry's name, not
                // of the cursor row.
                separator.setText(String.valueOf(contact.getName().toUpperCase().charAt(0)));
            }
            return view;
        }

        /**
         * All three SectionIndexer methods delegate to the fragment's indexer field, which onStart
         * rebuilds for each new cursor.
         */
        @Override
        public int getPositionForSection(int section) {
            return indexer.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return indexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            return indexer.getSections();
        }
    }
}
