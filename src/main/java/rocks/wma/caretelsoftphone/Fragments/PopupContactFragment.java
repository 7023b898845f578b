/*
 * Shows a dialog for the contact at the KEY_POSITION index of ContactsList, with its name, its
 * picture or a coloured placeholder, and a list of its numbers. onCreate looks up the contact,
 * builds one number/type pair per number and registers a handler with PhoneEngine, so that a
 * MSG_CLOSE_FRAGMENT message closes the dialog. onCreateView then fills the views from that state.
 * Tapping a number sends it to the main handler as a call request and closes the dialog. The
 * dialog also closes whenever it is paused.
 */
package rocks.wma.caretelsoftphone.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import rocks.wma.caretelsoftphone.ContactsList;
import rocks.wma.caretelsoftphone.MainActivity;
import rocks.wma.caretelsoftphone.PhoneEngine;
import rocks.wma.caretelsoftphone.R;
import rocks.wma.caretelsoftphone.Stuff.Contact;

public class PopupContactFragment extends DialogFragment
{
    private PhoneEngine pe;
    private LayoutInflater mInflater;
    private View rootview;
    private Contact contact;
    private int pos;

    private ListView lv;
    private ArrayList<NumberTypePair> ntp;

    public static final String KEY_ID = "kid";
    public static final String KEY_DISPLAY_NAME = "dn";
    public static final String KEY_DISPLAY_PIC = "dp";

    private String _ID;

    private static final int POPUP_CONTACT_LOADER_ID = 2;

    // CONTACT IDENTIFICATION KEYS
    public static final String KEY_HAS_PHONE_NUMBER = "gotnumber?";

    public static final String KEY_POSITION = "position";

    public static final String FRAGMENT_NAME = "asdfcontact";

    Handler handler;

    public static final int MSG_CLOSE_FRAGMENT = 1;

    /**
     * Returns a fragment with no arguments. The caller must set a Bundle with KEY_POSITION before
     * the fragment is created, because onCreate reads getArguments() directly.
     */
    public static PopupContactFragment getInstance()
    {
        PopupContactFragment frag = new PopupContactFragment();
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pe = PhoneEngine.getInstance();

        // A missing key gives -1, and get(-1) throws, which the catch below handles.
        pos = getArguments().getInt(KEY_POSITION, -1);

        try {
            contact = ContactsList.getInstance().getList().get(pos);
        }
        catch (Exception e)
        {
            // After a failed lookup contact stays null, so no pairs are built and onCreateView
            // disables the list.
            dismiss();
        }


        ntp = new ArrayList<>();
        if (contact != null)
        {
            ArrayList<String> nums = contact.getNumbers();
            ArrayList<String> types = contact.getTypes();
            // Types are read by the same index. SIP addresses follow the phone numbers and have no
            // type, so they show as SIP.
            int max = contact.getNumbers().size();

            for(int i = 0; i < max; i++)
            {
                // For example, three numbers with two types give a third row labelled SIP.
                NumberTypePair new_pair = new NumberTypePair(nums.get(i), i < types.size() ? types.get(i) : "SIP");
                ntp.add(new_pair);
            }
        }

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                // Messages can arrive after the fragment has been removed. This check keeps
                // dismiss from running on a detached fragment.
                if(!isAdded())
                    return;
                // The message kind travels in arg1, as in the call request sent below, not in
                // what.
                switch(msg.arg1)
                {
                    case MSG_CLOSE_FRAGMENT:
                        dismiss();
                        break;
                }
            }
        };

        pe.registerHandler(handler, PhoneEngine.POPUP_CONTACT_HANDLER);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing always closes the popup, so it is not shown again when the screen returns.
        dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootview = inflater.inflate(R.layout.popup_contact_fragment, container);
        mInflater = inflater;

        TextView tv_display_name = (TextView) rootview.findViewById(R.id.popup_contact_name);
        ImageView iv_display_pic = (ImageView)rootview.findViewById(R.id.popup_contact_img);
        lv = (ListView) rootview.findViewById(R.id.popup_contact_listview);
        ImageView placeholder = (ImageView) rootview.findViewById(R.id.popup_contact_placeholder);

        // IF INVALID POSITION, DISABLE LISTVIEW
        if(pos == -1 || contact == null) {

            // The inflated layout is returned with its default contents and no adapter.
            lv.setEnabled(false);
            return rootview;
        }
        // ELSE POSITION IS VALID
        else
        {
            tv_display_name.setText(contact.getName());

            if(contact.getPhoto() != null)
            {
                placeholder.setVisibility(View.GONE);
                iv_display_pic.setImageBitmap(contact.getPhoto());
            }
            else if(contact.getPhotoUri() != null)
            {
                placeholder.setVisibility(View.GONE);
                iv_display_pic.setImageURI(contact.getPhotoUri());
            }
            else
            {
                iv_display_pic.setVisibility(View.GONE);
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setBackgroundColor(ContactFragment.getColor(contact.getName()));
                placeholder.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile));
            }

            // GROW LISTVIEW HEIGHT FOR THREE OR MORE NUMBERS
            if (contact.getNumbers().size() == 3)
            {
                // Exactly three numbers add 65dp to the list height, and four or more add 130dp.
                // applyDimension converts dp to pixels by screen density, so 65dp at density 2.0
                // adds 130 pixels.
                float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                ViewGroup.LayoutParams lp = lv.getLayoutParams();
                lp.height += (int)pixels;
                lv.setLayoutParams(lp);
            }
            else if (contact.getNumbers().size() > 3)
            {
                float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics());
                ViewGroup.LayoutParams lp = lv.getLayoutParams();
                lp.height += (int)pixels;
                lv.setLayoutParams(lp);
            }

            // ON ITEM CLICK, CALL THE NUMBER AND KILL THIS FRAGMENT
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // position indexes ntp, the same list the adapter shows, so it picks the
                    // tapped row's number.
                    String number = ntp.get(position).num;

                    Message msg = new Message();
                    // MainActivity dials the number, which travels in obj.
                    msg.arg1 = MainActivity.MSG_MAKE_CALL;
                    msg.obj = number;
                    PhoneEngine.getInstance().sendMessage(msg, PhoneEngine.MAIN_HANDLER);

                    dismiss();
                }
            });

            // A resource id of 0 is enough because getView inflates its own row layout.
            lv.setAdapter(new ContactsListAdapter(getActivity(), 0, ntp));

            return rootview;
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to come before the dialog's content is set. DialogFragment sets that
        // content after this method returns, so calling it here works.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Holds one row of the list: num is the number to dial and t the label shown beside it.
     */
    private class NumberTypePair
    {
        public String num,t;

        public NumberTypePair(String number, String type)
        {
            num = number;
            t = type;
        }
    }

    class ContactsListAdapter extends ArrayAdapter<NumberTypePair>
    {
        ArrayList<NumberTypePair> list;
        public ContactsListAdapter(Context context, int resource, ArrayList<NumberTypePair> objects)
        {
            super(context, resource, objects);
            list = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            NumberTypePair pair = getItem(position);
            // A recycled row is reused and only filled with new text; a new row is inflated only
            // when none is given.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.popup_contact_list_item,parent, false);

            TextView number = (TextView)convertView.findViewById(R.id.popup_contact_number);
            TextView type = (TextView)convertView.findViewById(R.id.popup_contact_type);

            number.setText(pair.num);
            type.setText(pair.t);

            return convertView;
        }
    }
}
