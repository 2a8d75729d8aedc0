/*
 * Callbacks that the activity hosting an alarm-disabling screen implements; the math disabler
 * calls onDisableAlarm once all its questions are solved.
 */
package com.alvelix.solidalarmsimple.view.disablers;

public interface InterfaceDisableAlarm {
	public void onDisableAlarm();
	public void snooze(boolean freeSnoozesLeft);
	public void showDisableFragment();
	public void popFragment();
}
