/*
 * Hosts the alarm screens in the time_fragment container. The list fragment is added on first
 * creation. The edit and new-alarm screens replace it and go on the back stack, and onAlarmSaved
 * pops them off again. Settings open as a separate activity. Every resume sends an explicit
 * broadcast to BootReceiver, and screen changes are reported through the analytics application.
 */
package com.alvelix.solidalarmsimple.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alvelix.solidalarmcore.analytics.AlarmScreen;
import com.alvelix.solidalarmcore.analytics.AnalyticsApplication;
import com.alvelix.solidalarmcore.analytics.IAnalyticsClient;
import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.core.BootReceiver;

public class MainActivity extends SherlockFragmentActivity implements InterfaceMainActivity, IAnalyticsClient {

	private static final String SET_ALARM_FRAGMENT = "SET_ALARM_FRAGMENT";

	FragmentManager fragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		fragmentManager = getSupportFragmentManager();

		// After recreation, the fragment manager restores the list itself; adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			SALAlarmListFragment fragment = new SALAlarmListFragment();
			fragmentTransaction.add(R.id.time_fragment, fragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		//fire broadcast to BootReceiver
		Intent i = new Intent(this, BootReceiver.class);
		// This runs on every return to the screen, not only when the activity is first created.
		sendBroadcast(i);
	}

	@Override
	public void onAlarmSelected(int id) {
		final FragmentTransaction tr = fragmentManager.beginTransaction();
		tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// addToBackStack lets the back button or onAlarmSaved return to the list.
		tr.replace(R.id.time_fragment, SALAlarmEditFragment.newInstance(id));
		tr.addToBackStack(SET_ALARM_FRAGMENT);
		tr.commit();
		getAnalyticsApplication().sendScreen(AlarmScreen.FRAGMENT_EDIT_ALARM);
	}

	@Override
	public void onAlarmSaved() {
		// Pops the edit or new-alarm transaction, showing the fragment that was there before it.
		fragmentManager.popBackStack();
	}

	@Override
	public void onNewAlarmClicked() {
		final FragmentTransaction tr = fragmentManager.beginTransaction();
		tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		tr.replace(R.id.time_fragment, new SALTimeChooserFragment());
		tr.addToBackStack(SET_ALARM_FRAGMENT);
		tr.commit();
		getAnalyticsApplication().sendScreen(AlarmScreen.FRAGMENT_NEW_ALARM);
	}

	@Override
	public void onPreferencesClicked() {
		final Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public AnalyticsApplication getAnalyticsApplication() {
		// The cast assumes the application object is an AnalyticsApplication.
		return (AnalyticsApplication) getApplication();
	}
}
