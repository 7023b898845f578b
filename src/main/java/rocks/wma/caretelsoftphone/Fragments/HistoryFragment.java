/*
 * Shows the call-history screen. Two tabs swap a child container between the list of all calls and
 * the list of missed calls, and a trash button asks before clearing the log. selectItem picks the
 * child fragment from whether the matching CallLogList list is empty, showing a placeholder
 * fragment when it is, and moves the underline bar under the chosen tab. current_fragment
 * remembers the shown tab, so tapping the same tab again does nothing. The confirmation dialog
 * looks for the HistoryFragment shown in R.id.container and calls its clearHistory, which also
 * swaps the child to the placeholder.
 */
package rocks.wma.caretelsoftphone.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import rocks.wma.caretelsoftphone.CallLogList;
import rocks.wma.caretelsoftphone.PhoneEngine;
import rocks.wma.caretelsoftphone.R;

public class HistoryFragment extends Fragment implements View.OnClickListener
{
    // FRAGMENT STUFF
    private LayoutInflater mInflater;
    View rootview;
    // PHONE ENGINE
    private PhoneEngine pe;
    // ENUM
    public static final int ALL_CALLS = 1;
    /**
     * These are the values kept in current_fragment. Its default of 0 matches neither of them, so
     * the first selectItem call in onCreateView always runs.
     */
    public static final int MISSED_CALLS = 2;
    // FRAGMENT IDENTIFIER
    private int current_fragment;
    // USER INTERFACE ELEMENTS
    RelativeLayout btn_all;
    RelativeLayout btn_missed;
    View all_bar;
    View missed_bar;
    ImageView btn_trash;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pe = PhoneEngine.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept for use by other code; the views here are all found through rootview.
        mInflater = inflater;
        rootview = inflater.inflate(R.layout.history_fragment, container, false);

        btn_all = (RelativeLayout) rootview.findViewById(R.id.history_all);
        btn_missed = (RelativeLayout) rootview.findViewById(R.id.history_missed);

        btn_all.setOnClickListener(this);
        btn_missed.setOnClickListener(this);

        btn_trash = (ImageView)rootview.findViewById(R.id.history_delete);
        btn_trash.setOnClickListener(this);

        all_bar = rootview.findViewById(R.id.history_all_bar);
        missed_bar = rootview.findViewById(R.id.history_missed_bar);

        selectItem(ALL_CALLS);
        // selectItem already sets the bars, but it returns early when current_fragment is already
        // ALL_CALLS, as when this view is built again for the same instance, so they are set here
        // as well.
        missed_bar.setVisibility(View.INVISIBLE);
        all_bar.setVisibility(View.VISIBLE);

        return rootview;
    }

    //
    // PRIVATE METHODS
    //
    private void selectItem(int whichFragment)
    {
        // Skipping a repeated choice keeps the child from being replaced again and avoids pushing
        // another back stack entry.
        if(current_fragment != whichFragment)
        {
            // SAVE FRAGMENT TYPE
            current_fragment = whichFragment;

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Bundle b = new Bundle();

            Fragment f;
            switch (whichFragment)
            {
                // SHOW ALL CALLS
                default:
                case ALL_CALLS:
                    // With an empty list the placeholder is shown and no TYPE is put in the
                    // arguments, although _ID is still set below.
                    if(CallLogList.getAllList().size() == 0)
                    {
                        f = new HistoryNothingHere();
                    }
                    else
                    {
                        f = new HistoryAllFragment();
                        b.putInt(HistoryAllFragment.TYPE, HistoryAllFragment.ALL_CALLS);
                    }

                    missed_bar.setVisibility(View.INVISIBLE);
                    all_bar.setVisibility(View.VISIBLE);
                    break;
                // SHOW MISSED CALLS
                case MISSED_CALLS:
                    if(CallLogList.getMissedList().size() == 0)
                    {
                        f = new HistoryNothingHere();
                    }
                    else
                    {
                        f = new HistoryAllFragment();
                        b.putInt(HistoryAllFragment.TYPE, HistoryAllFragment.MISSED_CALLS);
                    }

                    missed_bar.setVisibility(View.VISIBLE);
                    all_bar.setVisibility(View.INVISIBLE);
                    break;
            }

            // The tab value goes under _ID whichever fragment was chosen, including
            // HistoryNothingHere.
            b.putInt(HistoryAllFragment._ID, whichFragment);
            f.setArguments(b);
            ft.replace(R.id.history_container, f);
            // Each switch adds a back stack entry, so Back returns to the previous child.
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Empties the stored log first, then shows the placeholder. current_fragment is left
     * unchanged, so tapping the same tab again after a clear does nothing until the other tab has
     * been chosen.
     */
    private void clearHistory()
    {
        CallLogList.clearHistory();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = new HistoryNothingHere();
        ft.replace(R.id.history_container, f);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            // SHOW ALL LOGGED CALLS
            case R.id.history_all:
                selectItem(ALL_CALLS);
                break;
            // SHOW ONLY MISSED CALLS
            case R.id.history_missed:
                selectItem(MISSED_CALLS);
                break;
            // ASK FOR CONFIRMATION TO DELETE HISTORY LOGS
            case R.id.history_delete:
                DialogFragment newFragment = new DeleteHistoryDialog();

                // The tag names the dialog in the fragment manager, which lets it be found and
                // restored.
                newFragment.show(getFragmentManager(), "YesNoDeleteHistoryDialog");
                break;
            default:
                break;
        }
    }

    /**
     * Asks before the history is deleted. A public static class, so that Android can make it again
     * after a rotation.
     */
    public static class DeleteHistoryDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setMessage("Delete history?");

            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int which)
                {
                    // Both buttons share this listener, and which tells them apart. Each branch
                    // closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // After a rotation the dialer is shown instead of the history,
                        // which is then cleared without a screen to update.
                        Fragment shown = getFragmentManager().findFragmentById(R.id.container);
                        // A null result also fails instanceof, so in that case only the stored log
                        // is cleared.
                        if (shown instanceof HistoryFragment)
                            ((HistoryFragment) shown).clearHistory();
                        else
                            CallLogList.clearHistory();
                        dialog.dismiss();
                    } else
                    {
                        dialog.dismiss();
                    }
                }
            };

            alertDialogBuilder.setPositiveButton("Yes", l);
            alertDialogBuilder.setNegativeButton("Cancel", l);

            return alertDialogBuilder.create();
        }
    }
}
