/*
 * Inflates a fixed placeholder layout that HistoryFragment puts in its container when the chosen
 * call list is empty or has just been cleared.
 */
package rocks.wma.caretelsoftphone.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rocks.wma.caretelsoftphone.PhoneEngine;
import rocks.wma.caretelsoftphone.R;

public class HistoryNothingHere extends Fragment
{
    LayoutInflater mInflater;
    View rootview;
    PhoneEngine pe;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pe = PhoneEngine.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mInflater = inflater;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootview = inflater.inflate(R.layout.nothingherefragment, container, false);

        return rootview;
    }
}
