/*
 * Shows the preference screen from R.xml.preferences and puts the app's versionName as the summary
 * of the pref_app_ver entry.
 */
package com.alvelix.solidalarmsimple.view.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.alvelix.solidalarmsimple.R;

public class SettingsActivity extends SherlockPreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		// The key must match one in the preference XML, or findPreference returns null.
		EditTextPreference mEditPrefs = (EditTextPreference)getPreferenceScreen().findPreference("pref_app_ver");
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			mEditPrefs.setSummary(version);

		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup leaves the summary unset; the trace is only printed.
			e.printStackTrace();
		}
    }
}
