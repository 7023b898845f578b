/*
 * Shows a settings screen built from preference resources and keeps the account summaries in step
 * with the stored values. The username, password and domain summaries are first filled from a
 * background read of the default preferences, then updated by a change listener. Edits to those
 * three keys set a flag. When the activity is destroyed, that flag makes it rebuild the core's
 * account from the stored values. Toggling wifi_only goes straight to LinphonePreferences and
 * triggers a reachability update.
 */
package rocks.wma.caretelsoftphone;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import org.linphone.core.LinphoneCore;

public class SettingsActivity extends Activity {

	PhoneEngine pe;
	private MyPreferenceFragment pf;
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new MyPreferenceChangeListener();
	LinphonePreferences mPrefs = LinphonePreferences.instance();
	/**
	 * Built at construction with the core from PhoneEngine, so that core must already exist when
	 * this activity is created.
	 */
	private LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(PhoneEngine.getLc());
	/**
	 * Set by the listener and read only in onDestroy, so any number of account edits cause at most
	 * one rebuild per visit.
	 */
	private boolean account_changed = false;
	private boolean network_changed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pe = PhoneEngine.getInstance();
		pf = new MyPreferenceFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, pf).commit();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		new AsyncTask<Void,Void,SharedPreferences>() {
			@Override
			protected SharedPreferences doInBackground(Void... params) {
				/* 	Pulling strings from SharedPreferences to set default values and summaries */
				return PreferenceManager.getDefaultSharedPreferences(PhoneEngine.getInstance().getMainActivity());
			}

			// The summaries change on the UI thread, as the preference list's views require.
			@Override
			protected void onPostExecute(SharedPreferences sp) {
				String showValue, value;
				/* Username */
				value = sp.getString("username", "");
				// An empty stored value shows as "<unset>" rather than a blank summary.
				showValue = value.isEmpty()?"<unset>":value;
				Preference p = pf.findPreference("username");
				p.setSummary(showValue);
				// Records the current stored value as the preference's default.
				p.setDefaultValue(value);
				/* Password */
				value = sp.getString("password", "");
				// Masks every character, so "abc" shows as "***".
				showValue = value.isEmpty()?"<unset>":value.replaceAll("(.)", "*");
				p = pf.findPreference("password");
				p.setSummary(showValue);
				p.setDefaultValue(value);
				/* Domain */
				value = sp.getString("domain", "");
				showValue = value.isEmpty()?"<unset>":value;
				p = pf.findPreference("domain");
				p.setSummary(showValue);
				p.setDefaultValue(value);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {null});
		
		// Only changes made after this registration reach the listener. Initial summaries come
		// from the task above when it finishes.
		pf.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering first means no change event can arrive while the account is being rebuilt.
		pf.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
		if (account_changed) {
			LinphoneCore lc = PhoneEngine.getLc();
			// Clearing both lists before saving means the rebuilt account replaces earlier proxy
			// configs and auth infos instead of sitting beside them.
			lc.clearProxyConfigs();
			lc.clearAuthInfos();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			try {
				builder.setUsername(sp.getString("username", ""));
				builder.setPassword(sp.getString("password", ""));
				builder.setDomain(sp.getString("domain", ""));

				// If this throws, the clears above have already run, so the core is left with no
				// account until the settings are saved again.
				builder.saveNewAccount();
			} catch (Exception e) {
				Log.e("SettingsActivity","Could not build account");
				// The main activity supplies the context because this activity is being torn down.
				Toast t = Toast.makeText(PhoneEngine.getInstance().getMainActivity(), "Error: Invalid/missing credentials", Toast.LENGTH_SHORT);
				t.setGravity(Gravity.BOTTOM, 0, 125);
				t.show();
			}
		}	
	}
	   
	public static class MyPreferenceFragment extends PreferenceFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			/* Settings (xml layout) Added */
			addPreferencesFromResource(R.xml.pref_general);
			addPreferencesFromResource(R.xml.pref_account);
			addPreferencesFromResource(R.xml.pref_about);
		}
	}
	
	/***
	 * PreferenceChangeListener
	 */
	
	private class MyPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		/**
		 * Listener for detecting changes to SharedPreferences and updating Summaries
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// The value is read from the default preferences, not from the sharedPreferences
			// argument.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this.getApplicationContext());
			switch (key) {
			case "username":
				String s = sp.getString(key, "");
				Log.d("PreferenceListener", "username, " + s);

				Preference p = pf.findPreference(key);
				// Unlike the initial fill, an empty value gives a blank summary here rather than
				// "<unset>".
				p.setSummary(s);
				p.setDefaultValue(s);
				
				account_changed = true;
				break;
			case "password":
				s = sp.getString(key, "");
				// The log gets the masked form, so the password text itself is never logged.
				Log.d("PreferenceListener", "password, " + s.replaceAll("(.)", "*"));
				p = pf.findPreference(key);
				p.setSummary(s.replaceAll("(.)", "*"));
				p.setDefaultValue(s);
				
				account_changed = true;
				break;
			case "domain":
				s = sp.getString(key, "");
				
				Log.d("PreferenceListener","domain, " + s);
				p = pf.findPreference(key);
				p.setSummary(s);
				p.setDefaultValue(s);
				
				account_changed = true;
				break;
			case "wifi_only":
				boolean b = sp.getBoolean("wifi_only", false);
				
				// Stores the new flag before the reachability update, so that update sees the new
				// wifi-only setting.
				LinphonePreferences.instance().setWifiOnlyEnabled(b);
				
				network_changed = true;
				PhoneEngine.getInstance().updateNetworkReachability();
				break;
			// No action is taken for this key, and keys matching no case are ignored.
			case "receive_incoming":
				break;
			}
		}
	}
}
