/*
 * Reads the device vibration setting from the default SharedPreferences. Its key is
 * AlarmPreferences' vibration key with suffix 0, so it returns the calm mode's value, or true when
 * unset.
 */
package com.alvelix.solidalarmsimple.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CommonAlarmPreferences {
	public static final String PREF_DEV_VIBRO_ENABLED = "pref_dev_vibro_enabled0";
	public static final String PREF_APP_VERSION = "pref_app_ver";

	private boolean vibroEnabled = true;
	
	public CommonAlarmPreferences(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);  
		vibroEnabled = prefs.getBoolean(PREF_DEV_VIBRO_ENABLED, true);
		
	}
	
	public boolean isVibroEnabled() {
		return vibroEnabled;
	}
}
