/*
 * Main screen of the softphone: it switches the area under R.id.container between the dialer,
 * contacts and history fragments, and marks the matching bottom ImageView button with its active
 * icon. onCreate takes the PhoneEngine singleton, calling PhoneService.restartPE() and asking
 * again when it is null, and builds the navigation items from resource arrays. If the engine still
 * reports it is not instantiated, control passes to LauncherActivity. Otherwise the activity
 * registers itself and its handler with the engine, so a message whose arg1 is MSG_MAKE_CALL opens
 * the dialer with a number. selectItem and selectDialerWithNumber share currentFragment, which
 * decides which icon goes back to inactive.
 */
package rocks.wma.caretelsoftphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

import rocks.wma.caretelsoftphone.Fragments.DialerFragment;
import rocks.wma.caretelsoftphone.NavigationDrawer.NavigationDrawerItem;

public class MainActivity extends Activity {
	
	/**
	 * -1 means no fragment is shown yet, so the first selectItem(0) passes the position check and
	 * no icon-reset case matches.
	 */
	private int currentFragment = -1;
	private Handler handler;
	private TypedArray mFragmentIcons;
	private String[] mFragmentTitles;
	ArrayList<NavigationDrawerItem> mItems;
	
	private PhoneEngine pe;
	public static final int MSG_MAKE_CALL = 1;
	public static final int MSG_FRAGMENT_READY = 2;
	
	private ImageView btn_dialer;
	private ImageView btn_contacts;
	private ImageView btn_history;
	private ImageView btn_settings;
	
	private MyOnClickListener mocl;
	
	private Drawable ic_dialer_active;
	private Drawable ic_dialer_inactive;
	
	private Drawable ic_contacts_active;
	private Drawable ic_contacts_inactive;
	
	private Drawable ic_history_active;
	private Drawable ic_history_inactive;
	
	/**
	 * These defaults are overwritten in onCreate from the length of the title array.
	 */
	private int settings_position = 3;
	private int exit_position = 4;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		pe = PhoneEngine.getInstance();
		
		if (pe == null) {
			PhoneService.restartPE();
			pe = PhoneEngine.getInstance();
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Dispatch reads msg.arg1, not msg.what, so senders must put the code in arg1; for
				// MSG_MAKE_CALL, msg.obj must be a String or the cast throws.
				switch (msg.arg1) {
					case MSG_MAKE_CALL:
						selectDialerWithNumber((String) msg.obj);
						break;
					default:
						break;
				}
			}
		};
		
		// Populate the list of items in the Navigation Drawer
		mFragmentTitles = getResources().getStringArray(R.array.nav_drawer_items);
		mFragmentIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		
		// The last two titles are settings and exit; with five titles this gives settings_position
		// 3 and exit_position 4.
		settings_position = mFragmentTitles.length - 2;
		exit_position = mFragmentTitles.length - 1;
		
		mItems = new ArrayList<>();
		// The index in the resource arrays sets each item's type, so the arrays must keep the
		// order dialer, contacts, history, settings, exit; any further index becomes OTHER with a
		// null title and icon -1.
		for (int i = 0; i < mFragmentTitles.length; i++) {
			switch (i) {
				case 0:
					mItems.add(new NavigationDrawerItem(Constants.FragmentType.DIALER, mFragmentTitles[i], mFragmentIcons.getResourceId(i, -1)));
					// Only the three fragment screens get an action bar colour; settings and exit
					// keep none.
					mItems.get(0).actionBarColor = getResources().getDrawable(R.color.sky_blue_primary);
					break;
				case 1:
					mItems.add(new NavigationDrawerItem(Constants.FragmentType.CONTACTS, mFragmentTitles[i], mFragmentIcons.getResourceId(i, -1)));
					mItems.get(1).actionBarColor = getResources().getDrawable(R.color.green_contacts_primary);
					break;
				case 2:
					mItems.add(new NavigationDrawerItem(Constants.FragmentType.HISTORY, mFragmentTitles[i], mFragmentIcons.getResourceId(i, -1)));
					mItems.get(2).actionBarColor = getResources().getDrawable(R.color.red_history_primary);
					break;
				case 3:
					mItems.add(new NavigationDrawerItem(Constants.FragmentType.SETTINGS, mFragmentTitles[i], mFragmentIcons.getResourceId(i, -1)));
					break;
				case 4:
					mItems.add(new NavigationDrawerItem(Constants.FragmentType.EXIT, mFragmentTitles[i], mFragmentIcons.getResourceId(i, -1)));
					break;
				default:
					mItems.add(new NavigationDrawerItem(Constants.FragmentType.OTHER, null, -1));
					break;
			}
		}
		
		// Checked after the items are built; the launcher gets this activity's own intent with
		// only its class changed, so extras are carried over.
		if (!PhoneEngine.isInstanciated()) {
			Log.e("MainActivity.onCreate()", "No service running: avoid crash by starting the launcher");
			startActivity(getIntent().setClass(this, LauncherActivity.class));
			finish();
		}
		else {
			pe.setMainActivity(this);
			
			// The call log list is built from the engine's getLc() and refreshed before the
			// handler is registered.
			CallLogList.create(PhoneEngine.getLc());
			CallLogList.refreshLogs();
			
			// From here on, the engine can post MSG_MAKE_CALL messages to this activity.
			pe.registerHandler(handler, PhoneEngine.MAIN_HANDLER);
			
			btn_contacts = (ImageView) findViewById(R.id.main_contacts);
			btn_dialer = (ImageView) findViewById(R.id.main_dialer);
			btn_history = (ImageView) findViewById(R.id.main_history);
			btn_settings = (ImageView) findViewById(R.id.main_settings);
			
			mocl = new MyOnClickListener();
			
			btn_contacts.setOnClickListener(mocl);
			btn_dialer.setOnClickListener(mocl);
			btn_history.setOnClickListener(mocl);
			btn_settings.setOnClickListener(mocl);
			
			ic_dialer_active = getResources().getDrawable(R.drawable.ic_dialer_active);
			ic_dialer_inactive = getResources().getDrawable(R.drawable.ic_dialer_inactive);
			
			ic_contacts_active = getResources().getDrawable(R.drawable.ic_contacts_active);
			ic_contacts_inactive = getResources().getDrawable(R.drawable.ic_contacts_inactive);
			
			ic_history_active = getResources().getDrawable(R.drawable.ic_history_active);
			ic_history_inactive = getResources().getDrawable(R.drawable.ic_history_inactive);
			
			
			// Select the correct item.
			if (savedInstanceState == null) {
				currentFragment = -1;
				selectItem(0);
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume goes back to the dialer; if the dialer is already current, selectItem
		// returns without doing anything.
		selectItem(0);
		ContactsList.getInstance().populateList(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The call UI, if registered, gets MSG_HANG_UP before the service is stopped and this activity
	 * finishes.
	 */
	public void exit() {
		// The call UI is told only when it has registered a handler with the engine.
		if (pe.callui_handler != null) {
			Message msg = new Message();
			msg.arg1 = CallActivity.MSG_HANG_UP;
			pe.callui_handler.sendMessage(msg);
		}
		
		stopService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneService.class));
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
			// MENU leaves handled false, so the system handles the key as usual.
			case KeyEvent.KEYCODE_MENU:
				break;
			case KeyEvent.KEYCODE_BACK:
				// Send the user to the home screen instead of closing the activity
				Intent setIntent = new Intent(Intent.ACTION_MAIN);
				setIntent.addCategory(Intent.CATEGORY_HOME);
				setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(setIntent);
				// Returning true consumes BACK, so the activity stays alive behind the home
				// screen.
				handled = true;
			default:
				break;
		}
		return handled;
	}
	
	private synchronized void selectItem(int position) {
		// Only positions 0 to 2 are fragment screens; settings and exit are reached through the
		// popup menu, never through here. Being synchronized keeps this and selectDialerWithNumber
		// from interleaving their updates to currentFragment and the icons.
		if (position != currentFragment && position >= 0 && position < 3) {
			Fragment fragment = mItems.get(position).getFragment();
			Bundle args = new Bundle();
			// Every fragment gets its position under FRAGMENT_NUMBER, the key PlaceholderFragment
			// reads.
			args.putInt(PlaceholderFragment.FRAGMENT_NUMBER, position);
			fragment.setArguments(args);
			
			
			// The old icon is reset while currentFragment still holds the previous position;
			// moving the assignment above this switch would reset the wrong button.
			switch (currentFragment) {
				case 0:
					btn_dialer.setImageDrawable(ic_dialer_inactive);
					break;
				case 1:
					btn_contacts.setImageDrawable(ic_contacts_inactive);
					break;
				case 2:
					btn_history.setImageDrawable(ic_history_inactive);
					break;
			}
			
			currentFragment = position;
			
			// Insert the fragment by replacing any existing fragment
			FragmentManager fragmentManager = getFragmentManager();
			// commitAllowingStateLoss lets the replace run even after state has been saved, for
			// example when the engine's message arrives while the activity is in the background.
			// If the transaction throws, the exception is dropped and no button shows active,
			// although currentFragment already holds the new position.
			try {
				fragmentManager.beginTransaction()
						.replace(R.id.container, fragment)
						.commitAllowingStateLoss();
				
				switch (currentFragment) {
					case 0:
						btn_dialer.setImageDrawable(ic_dialer_active);
						break;
					case 1:
						btn_contacts.setImageDrawable(ic_contacts_active);
						break;
					case 2:
						btn_history.setImageDrawable(ic_history_active);
						break;
				}
				
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Unlike selectItem, this always replaces the fragment, even when the dialer is already shown,
	 * so the new number reaches it through the KEY_LOAD_NUMBER argument.
	 */
	private synchronized void selectDialerWithNumber(String number) {
		Fragment fragment = mItems.get(0).getFragment();
		Bundle args = new Bundle();
		args.putInt(PlaceholderFragment.FRAGMENT_NUMBER, 0);
		// The dialer reads the number from its arguments under KEY_LOAD_NUMBER; a null number is
		// stored as is.
		args.putString(DialerFragment.KEY_LOAD_NUMBER, number);
		fragment.setArguments(args);
		
		
		switch (currentFragment) {
			case 0:
				btn_dialer.setImageDrawable(ic_dialer_inactive);
				break;
			case 1:
				btn_contacts.setImageDrawable(ic_contacts_inactive);
				break;
			case 2:
				btn_history.setImageDrawable(ic_history_inactive);
				break;
		}
		
		currentFragment = 0;
		
		// Insert the fragment by replacing any existing fragment
		FragmentManager fragmentManager = getFragmentManager();
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, fragment)
					.commitAllowingStateLoss();
			
			// currentFragment was just set to 0, so only the dialer case can match here.
			switch (currentFragment) {
				case 0:
					btn_dialer.setImageDrawable(ic_dialer_active);
					break;
				case 1:
					btn_contacts.setImageDrawable(ic_contacts_active);
					break;
				case 2:
					btn_history.setImageDrawable(ic_history_active);
					break;
			}
			
		} catch (Exception e) {
		}
		
	}
	
	
	private class MyOnClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// The button ids map to positions in the same order as mItems: dialer 0, contacts 1,
			// history 2.
			switch (v.getId()) {
				case R.id.main_contacts:
					selectItem(1);
					break;
				case R.id.main_dialer:
					selectItem(0);
					break;
				case R.id.main_history:
					selectItem(2);
					break;
				case R.id.main_settings:
					PopupMenu popup = new PopupMenu(MainActivity.this, v);
					popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case R.id.main_menu_settings:
									// display the setting activity
									Intent i = new Intent(pe.getMainActivity(), SettingsActivity.class);
									startActivity(i);
									break;
								case R.id.main_menu_exit:
									// exit the application
									DialogFragment dialog = new ExitDialogFragment();
									// Exit goes through a confirmation dialog; the tag names the
									// fragment in the fragment manager.
									dialog.show(getFragmentManager(), "YesNoDialog");
									break;
							}
							return true;
						}
					});
					
					popup.show();
					break;
			}
		}
	}
	
	/**
	 * Asks before exiting. A public static class, so that Android can make it again after a
	 * rotation.
	 */
	public static class ExitDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setMessage("Do you really want to exit?");
			
			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button calls exit() on the host activity, which must be a
					// MainActivity for the cast; Cancel only dismisses.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						((MainActivity) getActivity()).exit();
						dialog.dismiss();
					} else {
						dialog.dismiss();
					}
				}
			};
			
			alertDialogBuilder.setPositiveButton("Yes", dialogListener);
			alertDialogBuilder.setNegativeButton("Cancel", dialogListener);
			return alertDialogBuilder.create();
		}
	}
	
	/**
	 * Shows its FRAGMENT_NUMBER argument as plain text in R.id.dummy_text.
	 */
	public static class PlaceholderFragment extends Fragment {
		
		public final static String FRAGMENT_NUMBER = "fragment_number";
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.placeholder_fragment, container, false);
			// getArguments() must be set before the view is built; a Bundle without the key yields
			// 0.
			int i = getArguments().getInt(FRAGMENT_NUMBER);
			String text = Integer.toString(i);
			((TextView) rootView.findViewById(R.id.dummy_text)).setText(text);
			return rootView;
		}
		
	}
	
}
