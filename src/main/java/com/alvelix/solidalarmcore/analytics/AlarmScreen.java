/*
 * Names the screens that sendScreen reports, logging each constant's name.
 */
package com.alvelix.solidalarmcore.analytics;

/**
 * Screens reported through AnalyticsApplication.sendScreen.
 */
public enum AlarmScreen {
	FRAGMENT_NEW_ALARM,
	FRAGMENT_EDIT_ALARM,
	FRAGMENT_ALARM_RINGING,
	FRAGMENT_DISABLE_MODE_MATH
}
