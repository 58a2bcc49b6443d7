/*
 * Shows the settings screen built from the prefs XML and keeps it in step with the "SDTPrefs"
 * store. onCreate looks up every widget by key and sets the first enabled states. onResume
 * registers the change listener and copies stored values into the widgets. Edits then reach
 * onSharedPreferenceChanged, which enables or disables dependent items and switches the SMS
 * receiver, the Bluetooth receiver and the KeywordSpot service on or off. onPause clears
 * "SDTPrefs" and rewrites it from the widgets, keeping only three non-screen values, so the widget
 * fields must be filled by onCreate before any later callback runs.
 */
package com.fendeno.speaktexttrial;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.widget.Toast;

import java.util.Locale;

/**
 * Registers itself as the change listener while visible, so every stored edit on the screen is
 * routed back into onSharedPreferenceChanged.
 */
public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Widget references filled once in onCreate by preference key and read by every later
	 * callback; each cast must match the element type declared in the prefs XML.
	 */
	SwitchPreference cbPrefActive, cbAppReadWhenLocked, cbAudioThruBT, cbKeepOpen, cbMobileOnly, cbGeneralEnable, cbBluetoothEnable, cbHeadphoneEnable;
	SwitchPreference cbAutoOnOff, cbDriveMode, cbKeywordActive, cbUseOldBT;
	ListPreference lpListReply, lpGeneralPref, lpBluetoothPref, lpHeadphonePref, lpHotwordSens, lpNormalOrLongResponse;
	EditTextPreference etPrefReadkey, etPrefDelay, etHotwordKey, etAutoMessage;
	/**
	 * Same file name as the "SDTPrefs" literal used in onResume, onPause and the hotword branch.
	 */
	public static final String PREFS_NAME = "SDTPrefs";
	Preference About, WhatsNew;
	String currentDate;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findPreference calls, because they search the hierarchy this call
		// inflates.
		addPreferencesFromResource(R.xml.prefs);
		cbPrefActive = (SwitchPreference) findPreference("appActive");
		etPrefReadkey = (EditTextPreference) findPreference("readkey");
		etPrefDelay = (EditTextPreference) findPreference("secondDelay");
		cbAppReadWhenLocked = (SwitchPreference) findPreference("appReadWhenLocked");
		cbAutoOnOff = (SwitchPreference) findPreference("autoOnOff");
		lpListReply = (ListPreference) findPreference("listReply");
		etAutoMessage = (EditTextPreference) findPreference("autoMessage");
		cbAudioThruBT = (SwitchPreference) findPreference("audioThruBT");
		cbDriveMode = (SwitchPreference) findPreference("driveModeKey");
		cbKeepOpen = (SwitchPreference) findPreference("keepOpenKey");
		cbMobileOnly = (SwitchPreference) findPreference("mobNumsOnly");
		cbKeywordActive = (SwitchPreference) findPreference("keywordActive");
		etHotwordKey = (EditTextPreference) findPreference("hotwordKey");
		lpHotwordSens = (ListPreference) findPreference("hotwordSensitivity");
		cbUseOldBT = (SwitchPreference) findPreference("appUseOldBT");
		cbGeneralEnable = (SwitchPreference) findPreference("generalEnable");
		cbBluetoothEnable = (SwitchPreference) findPreference("bluetoothEnable");
		cbHeadphoneEnable = (SwitchPreference) findPreference("headphoneEnable");
		lpGeneralPref = (ListPreference) findPreference("generalPref");
		lpBluetoothPref = (ListPreference) findPreference("bluetoothPref");
		lpHeadphonePref = (ListPreference) findPreference("headphonePref");
		lpNormalOrLongResponse = (ListPreference) findPreference("normalOrLongResponse");
		
		// Initial enabled state follows the stored appActive switch; the listener is not
		// registered yet, so nothing here starts or stops receivers.
		if (cbPrefActive.isChecked() == true) {
			etPrefReadkey.setEnabled(true);
			etPrefDelay.setEnabled(true);
			cbAppReadWhenLocked.setEnabled(true);
			cbAutoOnOff.setEnabled(true);
			lpListReply.setEnabled(true);
			etAutoMessage.setEnabled(true);
			cbAudioThruBT.setEnabled(true);
			cbDriveMode.setEnabled(true);
		} else {
			etPrefReadkey.setEnabled(false);
			etPrefDelay.setEnabled(false);
			cbAppReadWhenLocked.setEnabled(false);
			cbAutoOnOff.setEnabled(false);
			lpListReply.setEnabled(false);
			etAutoMessage.setEnabled(false);
			cbAudioThruBT.setEnabled(false);
			cbDriveMode.setEnabled(false);
		}
		
		// Runs after the appActive block, so the reply list and custom message end up enabled
		// exactly when autoOnOff is checked, overriding what the block above set for those two.
		if (cbAutoOnOff.isChecked() == true) {
			lpListReply.setEnabled(true);
			etAutoMessage.setEnabled(true);
		} else {
			lpListReply.setEnabled(false);
			etAutoMessage.setEnabled(false);
		}
		
		// The button opens the system text-to-speech settings by action string rather than by
		// class; FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
		final Preference speechButton = findPreference("speechButton");
		speechButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				 intent.setAction("com.android.settings.TTS_SETTINGS");
				 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 startActivity(intent);
				 return true;
			}
			 
		 });
		
		// Hotword text and sensitivity are enabled on every create, whatever the keyword switch
		// shows.
		etHotwordKey.setEnabled(true);
		lpHotwordSens.setEnabled(true);
	}



	/**
	 * Checks the changed key against each handled key in turn, at most one branch running; the
	 * API-level check at the end runs for every key, handled or not.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// handle enable/disable of certain preferences based on changes to others
		if (key.equals("appActive")) {
			// Turning the app on re-enables the SMS receiver before the dependent items are
			// enabled again.
			if (cbPrefActive.isChecked() == true) {
				//check for appActive changes, and enableBroadCastReceiver or disableBroadCastReceiver
				enableBroadcastReceiver();
				etPrefReadkey.setEnabled(true);
				etPrefDelay.setEnabled(true);
				cbAppReadWhenLocked.setEnabled(true);
				cbAutoOnOff.setEnabled(true);
				cbAudioThruBT.setEnabled(true);
				//only enable the dropdown with default responses, and text entry to set custom response, if AutoReply is enabled
				if (cbAutoOnOff.isChecked() == true) {
					lpListReply.setEnabled(true);
					etAutoMessage.setEnabled(true);
				} else {
					lpListReply.setEnabled(false);
					etAutoMessage.setEnabled(false);
				}
				cbDriveMode.setEnabled(true);
			} else {
				disableBroadcastReceiver();
				etPrefReadkey.setEnabled(false);
				etPrefDelay.setEnabled(false);
				cbAppReadWhenLocked.setEnabled(false);
				cbAutoOnOff.setEnabled(false);
				// Switching the app off also unchecks auto reply, so when the app is re-enabled
				// the branch above finds autoOnOff off and keeps the reply list and message
				// disabled.
				cbAutoOnOff.setChecked(false);
				lpListReply.setEnabled(false);
				etAutoMessage.setEnabled(false);
				cbAudioThruBT.setEnabled(false);
				cbDriveMode.setEnabled(false);
			}
		} else if (key.equals("autoOnOff")) {
			if (cbAutoOnOff.isChecked() == true) {
				lpListReply.setEnabled(true);
				etAutoMessage.setEnabled(true);
				// getEntry is null when no stored value matches an entry, so the first reply is
				// selected to keep the list from being empty once it is usable.
				if (lpListReply.getEntry() == null) {
					lpListReply.setValueIndex(0);
				}
			} else {
				lpListReply.setEnabled(false);
				etAutoMessage.setEnabled(false);
			}
		} else if (key.equals("listReply")) {
			// The custom choice is detected by comparing the displayed entry text with the
			// main_custom_message string; the null check comes first so an unset list just
			// disables the text field.
			if (lpListReply.getEntry() != null && lpListReply.getEntry().equals(this.getResources().getString(R.string.main_custom_message)) == true) {
				etAutoMessage.setEnabled(true);
			} else {
				etAutoMessage.setEnabled(false);
			}
		} else if (key.equals("driveModeKey")) {
			// Drive mode maps directly to enabling or disabling the BluetoothConnectionReceiver
			// component.
			if (cbDriveMode.isChecked() == true) {
				enableBluetoothBroadcastReceiver();
			} else {
				disableBluetoothBroadcastReceiver();
			}
		} else if (key.equals("keywordActive")) {
			if (cbKeywordActive.isChecked() == true) {
				enableKeywordSpot();
			} else {
				disableKeywordSpot();
			}
		} else if (key.equals("hotwordKey") || key.equals("hotwordSensitivity")) {
			//store the new hotword settings and restart the keyword spotter service
			SharedPreferences sharedprefs = getSharedPreferences("SDTPrefs", Context.MODE_PRIVATE);
			// Both hotword values are written straight to "SDTPrefs" here instead of waiting for
			// onPause, so they are already stored when the service restarts below.
			SharedPreferences.Editor editor = sharedprefs.edit();
			
			editor.putString("hotwordKey", etHotwordKey.getText().toLowerCase(Locale.getDefault()));
			editor.putString("hotwordSensitivity", lpHotwordSens.getValue());
			// commit is synchronous, so the write has finished before stopService and startService
			// are called.
			editor.commit();
			
			// The service is restarted only while keyword spotting is on; stop then start makes a
			// running instance begin again.
			if (cbKeywordActive.isChecked() == true) {
				this.stopService(new Intent(this, KeywordSpot.class));
				this.startService(new Intent(this, KeywordSpot.class));
			}
		}
		//audio through bluetooth is not offered below API 14
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			cbAudioThruBT.setChecked(false);
			cbAudioThruBT.setEnabled(false);
		}
 	}
	
	/*====================================================================*/
	/* Set the app locale to the given language and rebuild the screen
	/* @param String lang		shorthand (two-digit) language code
	/*
	/*====================================================================*/
	
	public void setLocale(String lang) {
		// Example: "de" gives Locale("de"), which also becomes the JVM default used by the
		// lower-casing of the hotword.
		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		// The same configuration is pushed to the base context, application and activity resources
		// so later string lookups in each use the new language.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		// Calls onCreate directly instead of restarting the activity, so the preferences are
		// inflated and looked up again with the new strings.
		onCreate(null);
	}
		
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Registration comes before the writes below, so any of them that changes a stored value
		// can pass through onSharedPreferenceChanged and start or stop receivers.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// update screen to reflect prefs
		SharedPreferences sharedprefs = getSharedPreferences("SDTPrefs", Context.MODE_PRIVATE);
		// Defaults used when a key is absent: appActive, read-when-locked, Bluetooth audio and
		// mobile-only start on; auto reply, drive mode, keep open and keyword spotting start off.
		cbPrefActive.setChecked(sharedprefs.getBoolean("appActive", true));
		etPrefReadkey.setText(sharedprefs.getString("readkey", getResources().getString(R.string.main_text)));
		cbAppReadWhenLocked.setChecked(sharedprefs.getBoolean("appReadWhenLocked", true));
		cbAudioThruBT.setChecked(sharedprefs.getBoolean("audioThruBT", true));
		cbAutoOnOff.setChecked(sharedprefs.getBoolean("autoOnOff", false));
		cbDriveMode.setChecked(sharedprefs.getBoolean("driveModeKey", false));
		cbKeepOpen.setChecked(sharedprefs.getBoolean("keepOpenKey", false));
		cbMobileOnly.setChecked(sharedprefs.getBoolean("mobNumsOnly", true));
		cbKeywordActive.setChecked(sharedprefs.getBoolean("keywordActive", false));
		//lower-case and add string resource to the hotword editText to match default keyword
		etHotwordKey.setText(sharedprefs.getString("hotwordKey", getResources().getString(R.string.pref_hotword_defaultValue)).toLowerCase(Locale.getDefault()));
		
		// A null entry means the current value matches no entry, so sensitivity falls back to
		// "10"; otherwise the stored value is loaded, again defaulting to "10".
		if (lpHotwordSens.getEntry() == null) {
			lpHotwordSens.setValue("10");
		} else {
			lpHotwordSens.setValue(sharedprefs.getString("hotwordSensitivity", "10"));
		}
		
		// With no matching entry the first reply is chosen; otherwise the stored listReply is
		// loaded, with "" when absent.
		if (lpListReply.getEntry() == null) {
			lpListReply.setValueIndex(0);
		} else {
			lpListReply.getEntry();
			lpListReply.setValue(sharedprefs.getString("listReply", ""));
		}
		
		etAutoMessage.setText(sharedprefs.getString("autoMessage", ""));
		
		// The delay is kept as a string, defaulting to "3".
		etPrefDelay.setText(sharedprefs.getString("secondDelay", "3"));
		cbUseOldBT.setChecked(sharedprefs.getBoolean("appUseOldBT", false));
		cbGeneralEnable.setChecked(sharedprefs.getBoolean("generalEnable", true));
		cbBluetoothEnable.setChecked(sharedprefs.getBoolean("bluetoothEnable", true));
		cbHeadphoneEnable.setChecked(sharedprefs.getBoolean("headphoneEnable", true));
		
		// Same pattern for the three routing lists and the response length: lp_option1 for
		// general, lp_option3 for Bluetooth and headphones, normalTime for response length.
		if (lpGeneralPref.getEntry() == null) {
			lpGeneralPref.setValue(getResources().getString(R.string.lp_option1));
		} else {
			lpGeneralPref.setValue(sharedprefs.getString("generalPref", getResources().getString(R.string.lp_option1)));
		}
		
		if (lpBluetoothPref.getEntry() == null) {
			lpBluetoothPref.setValue(getResources().getString(R.string.lp_option3));
		} else {
			lpBluetoothPref.setValue(sharedprefs.getString("bluetoothPref", getResources().getString(R.string.lp_option3)));
		}
		
		if (lpHeadphonePref.getEntry() == null) {
			lpHeadphonePref.setValue(getResources().getString(R.string.lp_option3));
		} else {
			lpHeadphonePref.setValue(sharedprefs.getString("headphonePref", getResources().getString(R.string.lp_option3)));
		}
		
		if (lpNormalOrLongResponse.getEntry() == null) {
			lpNormalOrLongResponse.setValue(getResources().getString(R.string.normalTime));
		} else {
			lpNormalOrLongResponse.setValue(sharedprefs.getString("normalOrLongResponse", getResources().getString(R.string.normalTime)));
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		//reset listReply to the default if custom message is selected but left empty
		if (lpListReply.getEntry() != null && lpListReply.getEntry().equals(this.getResources().getString(R.string.main_custom_message)) == true && "".equals(etAutoMessage.getText()) && cbAutoOnOff.isChecked() == true) {
			lpListReply.setValueIndex(0);
		}
		// unregister prefs change listener when not in use, as required
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		//clear and rewrite the stored prefs, keeping the saved version, volume and install date values
		SharedPreferences sharedprefs = this.getSharedPreferences("SDTPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedprefs.edit();
		
		// Read before clear because clear drops them; when absent, 75 and 6 are written back as
		// fallbacks.
		int oldVersion = sharedprefs.getInt("MatchVersion", 75);
		int oldVolControl = sharedprefs.getInt("MyVolControl", 6);
		String installDate = sharedprefs.getString("InstallDate", null);
		
		// clear is applied at commit before all the puts below, so any key not put again here is
		// removed from "SDTPrefs".
		editor.clear();
		editor.putBoolean("appActive", cbPrefActive.isChecked());
		editor.putString("readkey", etPrefReadkey.getText());
		editor.putBoolean("appReadWhenLocked", cbAppReadWhenLocked.isChecked());
		editor.putBoolean("audioThruBT", cbAudioThruBT.isChecked());
		editor.putBoolean("autoOnOff", cbAutoOnOff.isChecked());
		editor.putString("listReply", lpListReply.getValue());
		editor.putString("autoMessage", etAutoMessage.getText());
		editor.putString("secondDelay", etPrefDelay.getText());
		editor.putBoolean("driveModeKey", cbDriveMode.isChecked());
		editor.putBoolean("keepOpenKey", cbKeepOpen.isChecked());
		editor.putBoolean("mobNumsOnly", cbMobileOnly.isChecked());
		editor.putBoolean("keywordActive", cbKeywordActive.isChecked());
		// Leaving the screen always marks first run as done, and ReadingText is reset to 0 below.
		editor.putBoolean("isFirstRun", false);
		editor.putInt("MatchVersion", oldVersion);
		editor.putInt("MyVolControl", oldVolControl);
		// If no install date was stored, installDate is null, and putString with null removes the
		// key instead of storing a value.
		editor.putString("InstallDate", installDate);
		
		// Stored lower-case, matching what onResume shows and the hotword branch writes.
		editor.putString("hotwordKey", etHotwordKey.getText().toLowerCase(Locale.getDefault()));
		editor.putString("hotwordSensitivity", lpHotwordSens.getValue());
		editor.putInt("ReadingText", 0);
		editor.putBoolean("appUseOldBT", cbUseOldBT.isChecked());

		editor.putBoolean("generalEnable", cbGeneralEnable.isChecked());
		editor.putBoolean("bluetoothEnable", cbBluetoothEnable.isChecked());
		editor.putBoolean("headphoneEnable", cbHeadphoneEnable.isChecked());
		editor.putString("generalPref", lpGeneralPref.getValue());
		editor.putString("bluetoothPref", lpBluetoothPref.getValue());
		editor.putString("headphonePref", lpHeadphonePref.getValue());
		editor.putString("normalOrLongResponse", lpNormalOrLongResponse.getValue());
		
		// Synchronous write on the UI thread, done before the activity leaves the foreground.
		editor.commit();
	}
	
	/**
	 * Enables the IncomingSms component through PackageManager; DONT_KILL_APP keeps the running
	 * process alive while the setting changes.
	 */
	public void enableBroadcastReceiver() {
		  ComponentName receiver = new ComponentName(getApplicationContext(),
		    IncomingSms.class);
		  PackageManager pm = getPackageManager();
		  pm.setComponentEnabledSetting(receiver,
		    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		    PackageManager.DONT_KILL_APP);
		  Toast.makeText(this, getResources().getString(R.string.app_name) + " Enabled", Toast.LENGTH_SHORT).show();
	}
	
	 /**
	  * Same as enableBroadcastReceiver but for BluetoothConnectionReceiver, with a fixed
	  * drive-mode toast.
	  */
	 public void enableBluetoothBroadcastReceiver() {
		  ComponentName receiver = new ComponentName(getApplicationContext(),
		    BluetoothConnectionReceiver.class);
		  PackageManager pm = getPackageManager();
		  pm.setComponentEnabledSetting(receiver,
		    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		    PackageManager.DONT_KILL_APP);
		  Toast.makeText(this, "Driving Mode Enabled", Toast.LENGTH_SHORT).show();
	}
	 
	/**
	 * Disables IncomingSms, so the system stops delivering its broadcasts until it is enabled
	 * again.
	 */
	public void disableBroadcastReceiver() {
		  ComponentName receiver = new ComponentName(getApplicationContext(),
		    IncomingSms.class);
		  PackageManager pm = getPackageManager();
		  pm.setComponentEnabledSetting(receiver,
		    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		    PackageManager.DONT_KILL_APP);
		  Toast.makeText(this, getResources().getString(R.string.app_name) + " Disabled", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Disables BluetoothConnectionReceiver for drive mode, leaving the SMS receiver as it is.
	 */
	public void disableBluetoothBroadcastReceiver() {
		  ComponentName receiver = new ComponentName(getApplicationContext(),
		    BluetoothConnectionReceiver.class);
		  PackageManager pm = getPackageManager();
		  pm.setComponentEnabledSetting(receiver,
		    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		    PackageManager.DONT_KILL_APP);
		  Toast.makeText(this, "Driving Mode Disabled", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Starting an already running service does not create a second instance; it delivers another
	 * start to the existing one.
	 */
	public void enableKeywordSpot() {
		startService(new Intent(this, KeywordSpot.class));
	}
	
	/**
	 * Stops KeywordSpot.
	 */
	public void disableKeywordSpot() {
		stopService(new Intent(this, KeywordSpot.class));
	}
	
	/**
	 * Short toast with the given text.
	 */
	public void showToastMessage(String msgs) {
		Toast.makeText(this, msgs, Toast.LENGTH_SHORT).show();
	}
	
}
