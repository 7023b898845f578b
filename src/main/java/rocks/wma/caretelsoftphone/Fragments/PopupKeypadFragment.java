/*
 * Shows a floating twelve-key pad as a dialog and sends each pressed key as a DTMF tone through
 * the phone engine's core. onCreateView reads the width passed in the arguments, wires every key
 * to one shared listener and sizes the three key columns, adding side padding on wide screens. It
 * then makes the dialog window transparent and full-width. onCreateDialog removes the title bar
 * before any content exists, and onPause dismisses the dialog so it never outlives a paused host.
 */
package rocks.wma.caretelsoftphone.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import rocks.wma.caretelsoftphone.PhoneEngine;
import rocks.wma.caretelsoftphone.R;

public class PopupKeypadFragment extends DialogFragment {
	private static final int MIN_COL_WIDTH = 100;
	private static final int MAX_COL_WIDTH = 425;
	public static final String FRAGMENT_NAME = "asdf";
	private MyKeypadListener mkl = new MyKeypadListener();
	public static final String KEY_SESSION_ID = "key_id";
	public static final String KEY_X = "x";
	public static final String KEY_Y = "y";
	private int x, y;

	/**
	 * Sets no arguments, so the caller must attach a Bundle with KEY_X before the dialog is shown,
	 * because onCreateView reads it without a null check.
	 */
	public static PopupKeypadFragment getInstance() {
	    PopupKeypadFragment frag = new PopupKeypadFragment();
	    return frag;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismissing on every pause means the keypad is not restored when the host comes back; it
		// has to be shown again.
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// retrieve display dimensions
	    Bundle args = getArguments();
	    // x is used below as the available width in pixels for sizing the columns.
	    x = args.getInt(KEY_X);
	    y = args.getInt(KEY_Y);

		View rootview = inflater.inflate(R.layout.popup_keypad_fragment, container);

		rootview.findViewById(R.id.minidialer0).setOnClickListener(mkl);
		rootview.findViewById(R.id.minidialer1).setOnClickListener(mkl);
        rootview.findViewById(R.id.minidialer2).setOnClickListener(mkl);
        rootview.findViewById(R.id.minidialer3).setOnClickListener(mkl);
        rootview.findViewById(R.id.minidialer4).setOnClickListener(mkl);
        rootview.findViewById(R.id.minidialer5).setOnClickListener(mkl);
        rootview.findViewById(R.id.minidialer6).setOnClickListener(mkl);
        rootview.findViewById(R.id.minidialer7).setOnClickListener(mkl);
        rootview.findViewById(R.id.minidialer8).setOnClickListener(mkl);
        rootview.findViewById(R.id.minidialer9).setOnClickListener(mkl);
        rootview.findViewById(R.id.minidialerstar).setOnClickListener(mkl);
        rootview.findViewById(R.id.minidialerhash).setOnClickListener(mkl);
        
        LinearLayout col1 = (LinearLayout) rootview.findViewById(R.id.minidialer_col1);
		LinearLayout col2 = (LinearLayout) rootview.findViewById(R.id.minidialer_col2);
		LinearLayout col3 = (LinearLayout) rootview.findViewById(R.id.minidialer_col3);

		// The three columns share 90% of the width, clamped to 100..425 px. Example: x = 1000
		// gives 900 / 3 = 300, which is kept; x = 300 gives 90, which is raised to 100.
		int effective_width = (int) (x * 0.9);
		int col_width = effective_width / 3;
		
		if (col_width > MAX_COL_WIDTH) {
			col_width = MAX_COL_WIDTH;
			// it means that padding are needed
			FrameLayout pad1 = (FrameLayout) rootview.findViewById(R.id.minidialer_padding1);
			FrameLayout pad2 = (FrameLayout) rootview.findViewById(R.id.minidialer_padding2);
			
			LayoutParams lp1 = pad1.getLayoutParams();
			LayoutParams lp2 = pad2.getLayoutParams();
			
			// Splits the width left over by three maximum-width columns into quarters (shift by
			// 2). Example: x = 1600 gives a column of 480, clamped to 425, and padding of (1600 -
			// 1275) >> 2 = 81.
			int pad_width = (x - MAX_COL_WIDTH - MAX_COL_WIDTH - MAX_COL_WIDTH) >> 2;

			lp1.width = pad_width;
			lp2.width = pad_width;
			
			pad1.setLayoutParams(lp1);
			pad2.setLayoutParams(lp2);
		} else if (col_width < MIN_COL_WIDTH) {
			col_width = MIN_COL_WIDTH;
		}
		
		LayoutParams lp1 = col1.getLayoutParams();
		LayoutParams lp2 = col2.getLayoutParams();
		LayoutParams lp3 = col3.getLayoutParams();

		lp1.width = col_width;
		lp2.width = col_width;
		lp3.width = col_width;
		
		col1.setLayoutParams(lp1);
		col2.setLayoutParams(lp2);
		col3.setLayoutParams(lp3);

	    // The transparent background leaves only the key layout visible. MATCH_PARENT makes the
	    // window span the full width the column and padding sizes were computed from. The vertical
	    // offset moves the window 150 pixels from where its gravity places it.
	    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
	    params.width = LayoutParams.MATCH_PARENT;
	    params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
	    params.y -= 150;

	    getDialog().getWindow().setAttributes(params);
	    return rootview;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // hide the title, otherwise we'll see the default Fragment label
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}

	private class MyKeypadListener implements View.OnClickListener {
		public MyKeypadListener() {}

		@Override
		public void onClick(View v) {
			// A view id outside the twelve keys leaves digit as the zero character, and that value
			// is still passed to sendDtmf.
			char digit = 0;
			switch (v.getId()) {
				case R.id.minidialer0: digit = '0'; break;
				case R.id.minidialer1: digit = '1'; break;
				case R.id.minidialer2: digit = '2'; break;
				case R.id.minidialer3: digit = '3'; break;
				case R.id.minidialer4: digit = '4'; break;
				case R.id.minidialer5: digit = '5'; break;
				case R.id.minidialer6: digit = '6'; break;
				case R.id.minidialer7: digit = '7'; break;
				case R.id.minidialer8: digit = '8'; break;
				case R.id.minidialer9: digit = '9'; break;
				case R.id.minidialerstar: digit = '*'; break;
				case R.id.minidialerhash: digit = '#'; break;
			}
			PhoneEngine.getLc().sendDtmf(digit);
		}
	}
}
