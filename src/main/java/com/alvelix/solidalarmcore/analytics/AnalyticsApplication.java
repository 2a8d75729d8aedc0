/*
 * Reports a screen by writing one info-level log line under this class's tag that carries the enum
 * constant's name.
 */
package com.alvelix.solidalarmcore.analytics;

import android.app.Application;
import android.util.Log;

/**
 * The app's Application: screens are reported through it. No analytics service can be had here,
 * so a log line with the screen's name stands in for the analytics tracker.
 */
public class AnalyticsApplication extends Application {

	private static final String TAG = "AnalyticsApplication";

	/**
	 * MainScreenTest finds reports by this tag and by the name in the message, so renaming either
	 * breaks its checks.
	 */
	public void sendScreen(AlarmScreen screen) {
		Log.i(TAG, "Screen: " + screen.name());
	}
}
