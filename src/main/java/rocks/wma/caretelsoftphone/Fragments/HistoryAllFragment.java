/*
 * Shows logged calls in a ListView, taken either from CallLogList's missed list or its full list,
 * chosen by the TYPE integer in the arguments. Each row shows the display name, a photo or a
 * colored placeholder, a relative time and, for grouped entries, their count. The row's callback
 * icon sends a make-call message to the main handler through PhoneEngine. Tapping the row opens
 * PopupHistoryFragment with the row index and which list it came from. getFirstChar and getColor
 * are static helpers that turn a name into a placeholder letter and a stable color.
 */
package rocks.wma.caretelsoftphone.Fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import rocks.wma.caretelsoftphone.CallLogList;
import rocks.wma.caretelsoftphone.MainActivity;
import rocks.wma.caretelsoftphone.PhoneEngine;
import rocks.wma.caretelsoftphone.R;
import rocks.wma.caretelsoftphone.Stuff.LoggedCall;
import rocks.wma.caretelsoftphone.Stuff.ThreadSafeSimpleDateFormat;

/*
 * Lists logged calls, either all of them or only the missed ones
 */
public class HistoryAllFragment extends Fragment {
    /**
     * Values stored under TYPE; any value other than MISSED_CALLS shows the full list.
     */
    public static final int ALL_CALLS = 1;
    public static final int MISSED_CALLS = 2;

    public static final String TYPE = "type";
    public static final String _ID = "id";

    public static final String FRAGMENT_NAME = "historyallframgnet";
    /**
     * Thresholds in seconds used by getTimeString to pick minutes, hours, days or a full date.
     */
    private static final int SECONDS_IN_MINUTE = 60;
    private static final int SECONDS_IN_HOUR = SECONDS_IN_MINUTE * 60;
    private static final int SECONDS_IN_DAY = SECONDS_IN_HOUR * 24;
    private static final int SECONDS_IN_THREE_DAYS = SECONDS_IN_DAY * 3;
    /**
     * Dismissed in onResume if it is set.
     */
    DialogFragment current_fragment;
    private View rootview;
    /**
     * Kept from onCreateView so the adapter can inflate row views.
     */
    private LayoutInflater mInflater;
    private ListView lv;
    private PhoneEngine pe;
    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pe = PhoneEngine.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        rootview = inflater.inflate(R.layout.history_all_fragment, container, false);
        lv = (ListView) rootview.findViewById(R.id.history_all_listview);
        // The fragment must be created with an arguments bundle; a missing TYPE reads as 0 and
        // shows all calls.
        type = getArguments().getInt(TYPE);
        if (type == MISSED_CALLS) {
            // Resource 0 is passed because getView inflates its own row layout.
            lv.setAdapter(new LoggedCallListAdapter(getActivity(), 0, CallLogList.getMissedList()));
        } else {
            lv.setAdapter(new LoggedCallListAdapter(getActivity(), 0, CallLogList.getAllList()));
        }
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (current_fragment != null)
            current_fragment.dismiss();
    }

    /**
     * Returns a one-character string: a space for an empty name, the first character if it is an
     * ASCII letter, digit or space (case kept), otherwise "#". Example: "Anna" gives "A", "+4912"
     * gives "#".
     */
    public static String getFirstChar(String s) {
        int len = s.length();
        if (len == 0) {
            s = " ";
        } else {
            s = s.substring(0, 1);
            if (!s.matches("^[a-zA-Z0-9 ]$")) {
                s = "#";
            }
        }
        return s;
    }

    /**
     * hashCode & 7 is always 0..7, even for negative hashes, so one of the eight colors is always
     * chosen and the same name always gets the same color. Example: "a" hashes to 97, and 97 & 7 =
     * 1 gives rgb(192, 64, 64).
     */
    public static int getColor(String s) {
        int result;
        switch (s.hashCode() & 7) {
            case 0:
                result = Color.rgb(64, 192, 64);
                break;
            case 1:
                result = Color.rgb(192, 64, 64);
                break;
            case 2:
                result = Color.rgb(64, 64, 192);
                break;
            case 3:
                result = Color.rgb(64, 144, 255);
                break;
            case 4:
                result = Color.rgb(255, 64, 144);
                break;
            case 5:
                result = Color.rgb(255, 144, 64);
                break;
            case 6:
                result = Color.rgb(128, 192, 64);
                break;
            case 7:
                result = Color.rgb(192, 32, 255);
                break;
            default:
                result = Color.BLACK;
        }
        return result;
    }

    /**
     * Times are compared in whole seconds. Example: 90 s ago gives "1 minute ago", 7200 s ago "2
     * hours ago", and three days or more a formatted date. A time in the future gives a negative
     * difference and reads "< 1 minute ago".
     */
    private String getTimeString(LoggedCall log) {
        long dif_sec;
        long cur_time = System.currentTimeMillis() / 1000;
        dif_sec = cur_time - log.getLatestTime() / 1000;
        String s;
        if (dif_sec < SECONDS_IN_MINUTE) {
            s = "< 1 minute ago";
        } else if (dif_sec < SECONDS_IN_HOUR) {
            dif_sec /= SECONDS_IN_MINUTE;
            if (dif_sec > 1) {
                s = Long.toString(dif_sec) + " minutes ago";
            } else {
                s = Long.toString(dif_sec) + " minute ago";
            }
        } else if (dif_sec < SECONDS_IN_DAY) {
            dif_sec /= SECONDS_IN_HOUR;
            if (dif_sec > 1) {
                s = Long.toString(dif_sec) + " hours ago";
            } else {
                s = Long.toString(dif_sec) + " hour ago";
            }
        } else if (dif_sec < SECONDS_IN_THREE_DAYS) {
            dif_sec /= SECONDS_IN_DAY;
            if (dif_sec > 1) {
                s = Long.toString(dif_sec) + " days ago";
            } else {
                s = Long.toString(dif_sec) + " day ago";
            }
        } else {
            ThreadSafeSimpleDateFormat sdf = new ThreadSafeSimpleDateFormat();
            Date df = new Date(log.getLatestTime());
            s = sdf.format(df);
        }
        return s;
    }

    private class LoggedCallListAdapter extends ArrayAdapter<LoggedCall> {
        private SimpleDateFormat sdf = new SimpleDateFormat("F MMM");
        private List<LoggedCall> loggedCalls;
        private Cursor cursor;
        private int margin;

        public LoggedCallListAdapter(Context context, int resource, List<LoggedCall> objects) {
            // ArrayAdapter keeps the list, and getItem reads rows from it by position.
            super(context, resource, objects);
            loggedCalls = objects;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // position indexes the list this adapter was given, missed or all.
            final LoggedCall call_log_group = this.getItem(position);

            View v;
            // Rows are recycled, so each branch below sets every visibility it relies on; the
            // first two hide the whole placeholder, which also hides its inner image and text.
            if (convertView != null)
                v = convertView;
            else
                v = mInflater.inflate(R.layout.history_all_item, parent, false);

            TextView name = (TextView) v.findViewById(R.id.history_main_text);
            name.setText(call_log_group.getDisplayName());

            RelativeLayout placeholder = (RelativeLayout) v.findViewById(R.id.history_placeholder);

            TextView placeholder_text = (TextView) v.findViewById(R.id.history_placeholder_text);
            ImageView placeholder_img = (ImageView) v.findViewById(R.id.history_placeholder_img);

            ImageView icon = (ImageView) v.findViewById(R.id.history_img);
            // Order of preference: a loaded bitmap, then a photo URI, then a generic image for
            // numbers with no contact, else the name's first character.
            if (call_log_group.getPhoto() != null) {
                placeholder.setVisibility(View.GONE);
                icon.setImageBitmap(call_log_group.getPhoto());
                icon.setVisibility(View.VISIBLE);
            } else if (call_log_group.getPhotoUri() != null) {
                placeholder.setVisibility(View.GONE);
                icon.setImageURI(call_log_group.getPhotoUri());
                icon.setVisibility(View.VISIBLE);
            } else if (call_log_group.getContact() == null) {
                icon.setVisibility(View.GONE);
                placeholder_img.setVisibility(View.VISIBLE);
                placeholder.setVisibility(View.VISIBLE);
                placeholder_text.setVisibility(View.GONE);
                // The background comes from the display name, so a caller keeps the same color
                // across rows and refreshes.
                placeholder.setBackgroundColor(getColor(call_log_group.getDisplayName()));
            } else {
                icon.setVisibility(View.GONE);
                placeholder.setVisibility(View.VISIBLE);
                placeholder_img.setVisibility(View.GONE);
                placeholder_text.setVisibility(View.VISIBLE);
                placeholder_text.setText(getFirstChar(call_log_group.getDisplayName()));
                placeholder.setBackgroundColor(getColor(call_log_group.getDisplayName()));
            }

            TextView history_time = (TextView) v.findViewById(R.id.history_time);
            // Groups with more than one entry append their count, e.g. "2 hours ago (3)".
            if (call_log_group.getLogList().size() <= 1) {
                history_time.setText(getTimeString(call_log_group));
            } else {
                history_time.setText(getTimeString(call_log_group) + " (" + call_log_group.getLogList().size() + ")");
            }

            final String num = call_log_group.getNumber();
            // Copies the list type so the click listener below can read it.
            final int t = type;
            ImageView history_callback = (ImageView) v.findViewById(R.id.history_callback);
            history_callback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number goes in obj and the action in arg1, and PhoneEngine delivers the
                    // message to the main handler.
                    Message msg = new Message();
                    msg.arg1 = MainActivity.MSG_MAKE_CALL;
                    msg.obj = num;
                    PhoneEngine.getInstance().sendMessage(msg, PhoneEngine.MAIN_HANDLER);
                }
            });

            View r = v.findViewById(R.id.history_item_relative);
            r.setOnClickListener(new View.OnClickListener() {
                //pop-up dialog
                @Override
                public void onClick(View v) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // Adding to the back stack lets the back key close the dialog.
                    ft.addToBackStack(null);

                    DialogFragment f = PopupHistoryFragment.getInstance();
                    Bundle b = new Bundle();
                    // The row's index in the list this adapter shows, and which list that is.
                    b.putInt(PopupHistoryFragment.KEY_LOGGED_CALL_INDEX, position);
                    // Translates this fragment's list type into PopupHistoryFragment's own
                    // constants, so the popup reads the same list that the index refers to.
                    if (t == MISSED_CALLS) {
                        b.putInt(PopupHistoryFragment.KEY_WHICH_LIST, PopupHistoryFragment.MISSED_CALLS);
                    } else {
                        b.putInt(PopupHistoryFragment.KEY_WHICH_LIST, PopupHistoryFragment.ALL_CALLS);
                    }
                    f.setArguments(b);
                    f.show(ft, PopupHistoryFragment.FRAGMENT_NAME);
                }


            });
            return v;
        }


    }
}
