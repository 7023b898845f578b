/*
 * Shows a dialog for one call-log entry: the name, the contact's picture or a coloured
 * placeholder, and a list of the single calls grouped under that entry with their direction, start
 * date and duration. The caller passes the entry's index and which list it belongs to, and
 * onCreate looks it up in CallLogList, dismissing on any bad argument. When the entry has no
 * contact, tapping the placeholder opens the system screen for inserting a contact, filled with
 * the shown name as the phone number. The dialog closes whenever it is paused.
 */
package rocks.wma.caretelsoftphone.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;

import rocks.wma.caretelsoftphone.CallLogList;
import rocks.wma.caretelsoftphone.PhoneEngine;
import rocks.wma.caretelsoftphone.R;
import rocks.wma.caretelsoftphone.Stuff.Contact;
import rocks.wma.caretelsoftphone.Stuff.LoggedCall;

public class PopupHistoryFragment extends DialogFragment
{
    // PHONE ENGINE
    private PhoneEngine pe;
    private LayoutInflater mInflater;

    // FRAGMENT INFO
    private View rootview;
    private ListView lv;


    // STORED INFORMATION
    private LoggedCall loggedCall;
    private Contact contact;
    private int type;

    // KEYS
    public static final String FRAGMENT_NAME = "asdfhistorypopup";
    public static final String KEY_LOGGED_CALL_INDEX = "i";
    public static final String KEY_WHICH_LIST = "which";

    /**
     * These values are the reverse of HistoryFragment's ALL_CALLS and MISSED_CALLS, so
     * KEY_WHICH_LIST must be filled with these constants.
     */
    public static final int MISSED_CALLS = 1;
    public static final int ALL_CALLS = 2;

    /**
     * Returns a fragment with no arguments. KEY_LOGGED_CALL_INDEX and KEY_WHICH_LIST must be set
     * before it is created, because onCreate reads getArguments() directly.
     */
    public static PopupHistoryFragment getInstance()
    {
        PopupHistoryFragment frag = new PopupHistoryFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pe = PhoneEngine.getInstance();

        int pos= getArguments().getInt(KEY_LOGGED_CALL_INDEX, -1);
        type = getArguments().getInt(KEY_WHICH_LIST, -1);

        // Without an index loggedCall stays null, and onCreateView then returns no view.
        if (pos == -1)
        {
            dismiss();
        }
        else if(type < 1 || type > 2 ){
            // Only 1 and 2 are accepted, and the default of -1 is rejected here.
            dismiss();
        }
        else
        {
            try
            {
                // ALL_CALLS (2) reads the full list, and the only other accepted value (1) reads
                // the missed list.
                if(type == ALL_CALLS)
                    loggedCall = CallLogList.getAllList().get(pos);

                else
                    loggedCall = CallLogList.getMissedList().get(pos);

                contact = loggedCall.getContact();
            }
            catch (Exception e)
            {
                // An index out of range for the chosen list throws and ends up here, which
                // dismisses the dialog.
                dismiss();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreate has dismissed the dialog when its arguments name no entry: it shows nothing.
        if (loggedCall == null)
            return null;

        rootview = inflater.inflate(R.layout.popup_history_fragment, container);
        mInflater = inflater;

        TextView tv_display_name = (TextView) rootview.findViewById(R.id.popup_history_name);
        ImageView iv_display_pic = (ImageView) rootview.findViewById(R.id.popup_history_img);
        lv = (ListView) rootview.findViewById(R.id.popup_history_listview);
        ImageView placeholder = (ImageView) rootview.findViewById(R.id.popup_history_placeholder);
        ImageView placeholder2 = (ImageView) rootview.findViewById(R.id.popup_history_placeholder2);

        tv_display_name.setText(loggedCall.getDisplayName());

        // SET CONTACT IMAGE
        if (contact != null) {
            if (contact.getPhoto() != null) {
                placeholder.setVisibility(View.GONE);
                iv_display_pic.setImageBitmap(contact.getPhoto());
            } else if (contact.getPhotoUri() != null) {
                placeholder.setVisibility(View.GONE);
                iv_display_pic.setImageURI(contact.getPhotoUri());
            } else {
                iv_display_pic.setVisibility(View.GONE);
                placeholder.setVisibility(View.VISIBLE);

                // placeholder2 draws the icon on top of the coloured background held by
                // placeholder.
                placeholder2.setVisibility(View.VISIBLE);

                placeholder.setBackgroundColor(ContactFragment.getColor(contact.getName()));

                placeholder2.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile));
            }
        } else {
            iv_display_pic.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);

            placeholder2.setVisibility(View.VISIBLE);

            // With no contact, the colour is taken from the display name instead of a contact
            // name.
            placeholder.setBackgroundColor(ContactFragment.getColor(loggedCall.getDisplayName()));

            placeholder2.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_contact));
            placeholder.setClickable(true);
            placeholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    // The display name is passed as the new contact's phone number.
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, loggedCall.getDisplayName());
                    // Keeps the insert screen out of the recent-tasks list.
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    startActivity(intent);
                    dismiss();
                }
            });
        }

        // GROW LISTVIEW HEIGHT FOR THREE OR MORE ITEMS IN LIST
        if (loggedCall.getLogList().size() == 3)
        {
            // Exactly three calls add 75dp to the list height, and four or more add 125dp,
            // converted to pixels by screen density.
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
            ViewGroup.LayoutParams lp = lv.getLayoutParams();
            lp.height += (int) pixels;
            lv.setLayoutParams(lp);
        } else if (loggedCall.getLogList().size() > 3)
        {
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());
            ViewGroup.LayoutParams lp = lv.getLayoutParams();
            lp.height += (int) pixels;
            lv.setLayoutParams(lp);
        }

        // getView inflates its rows with the mInflater saved above, so onCreateView must run
        // before the list draws.
        lv.setAdapter(new HistoryListAdapter(loggedCall.getLogList()));

        return rootview;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    //
    // ADAPTER CLASS
    //
    private class HistoryListAdapter extends BaseAdapter
    {
        private List<LinphoneCallLog> log_list;

        public HistoryListAdapter(List<LinphoneCallLog> list)
        {
            log_list = list;
        }

        @Override
        public int getCount()
        {
            return log_list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return log_list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LinphoneCallLog log;
            while((log = (LinphoneCallLog)getItem(position)) == null);

            if(convertView == null)
                convertView = mInflater.inflate(R.layout.popup_history_list_fragment, parent, false);
            // Decides below whether the duration line is shown.
            boolean missedCall = false;

            // SET TYPE IMAGE AND DESCRIPTION
            ImageView iv = (ImageView) convertView.findViewById(R.id.popup_history_item_img);
            TextView tv = (TextView) convertView.findViewById(R.id.popup_history_item_type);
            // Only incoming calls that did not succeed count as missed; every outgoing call shows
            // as outgoing, whatever its status.
            if(log.getDirection() == CallDirection.Incoming)
            {
                if(log.getStatus() == LinphoneCallLog.CallStatus.Success)
                {
                    iv.setImageResource(R.drawable.ic_incoming);
                    tv.setText("Incoming call");
                }
                else
                {
                    iv.setImageResource(R.drawable.ic_missed);
                    tv.setText("Missed call");
                    missedCall = true;
                }
            }
            else
            {
                iv.setImageResource(R.drawable.ic_outgoing);
                tv.setText("Outgoing call");
            }

            // SET DATE
            tv = (TextView) convertView.findViewById(R.id.popup_history_date);
            tv.setText(log.getStartDate());

            tv = (TextView) convertView.findViewById(R.id.popup_history_duration);

            if(missedCall)
                tv.setVisibility(View.INVISIBLE);
            else
            {
                // A recycled row may have been hidden for a missed call, so it is made visible
                // again here.
                tv.setVisibility(View.VISIBLE);
                tv.setText(formatDurationString(log.getCallDuration()));
            }

            return convertView;
        }

        private String formatDurationString(int seconds)
        {
            // Hours show only from one hour on, so 3725 seconds gives "1 hrs 2 mins 5 secs".
            int sec = seconds % 60;
            // Minutes are the leftover after whole hours and always appear, so 59 seconds gives "0
            // mins 59 secs".
            int min = (seconds / 60) % 60;
            int hrs = seconds / 3600;

            return (hrs > 0 ? Integer.toString(hrs) + " hrs " : "") + Integer.toString(min) + " mins " + Integer.toString(sec) + " secs";
        }
    }
}
