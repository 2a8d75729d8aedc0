/*
 * Drives MainActivity through its list, menu and editor, and checks the results in the provider's
 * rows, AlarmManager and the status notification. rows() waits for the loader to show a given
 * number of rows and keys fresh row views by their time text. The @After hook waits out background
 * loads, so no query outlives its test.
 */
package com.alvelix.solidalarmsimple.view.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.model.AlarmPreferences;
import com.alvelix.solidalarmsimple.model.CommonAlarmPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import static com.alvelix.solidalarmsimple.AlarmTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The Monday to Friday buttons; clicking all five gives mask 1111100.
	 */
	private static final int[] WEEKDAYS = { R.id.btnDay1, R.id.btnDay2, R.id.btnDay3, R.id.btnDay4, R.id.btnDay5 };

	@After
	public void endLoads() throws ReflectiveOperationException {
		finishLoads();
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The list's rows by their time text, once the loader shows this many rows. */
	private Map<String, View> rows(MainActivity activity, int count) {
		// The list may not exist yet and the loader delivers later, so this polls until both hold;
		// getView with a null view builds a fresh row each time.
		idleUntil(() -> list(activity) != null && list(activity).getAdapter().getCount() == count);
		ListView list = list(activity);
		Map<String, View> rows = new HashMap<>();
		for (int i = 0; i < count; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.put(text(row, R.id.txtTime), row);
		}
		return rows;
	}

	private Map<String, View> rows(MainActivity activity) {
		// Takes the count the adapter has now, without waiting, so callers wait for their row
		// first.
		return rows(activity, list(activity).getAdapter().getCount());
	}

	private ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		// The drawable resource that the status icon was made from.
		return shadowOf(((ImageView) row.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId();
	}

	private static boolean reported(String screen) {
		// A screen report is a log line under AnalyticsApplication's tag that names the screen.
		return ShadowLog.getLogsForTag("AnalyticsApplication").stream().anyMatch(l -> l.msg.contains(screen));
	}

	private static long trigger() {
		// Exactly one alarm must be armed.
		assertEquals(1, scheduled().size());
		return scheduled().get(0).getTriggerAtMs();
	}

	@Test
	public void listShowsOneRowPerStoredAlarm() {
		insertAlarm(6, 45, "1111100", 1, 0);
		insertAlarm(21, 10, "0000000", 0, 1);
		Map<String, View> rows = rows(start(), 2);

		View weekdays = rows.get("06:45");
		// A weekday alarm lists its days, each followed by a space; the enabled prefId 0 row shows
		// soft_alarm, and the disabled prefId 1 one-time row shows hard_alarm_off.
		assertEquals("Mon Tue Wed Thu Fri ", text(weekdays, R.id.txtStatus));
		assertTrue(((ToggleButton) weekdays.findViewById(R.id.btnEnable)).isChecked());
		assertEquals(R.drawable.soft_alarm, icon(weekdays));

		View oneTime = rows.get("21:10");
		assertEquals("One time", text(oneTime, R.id.txtStatus));
		assertFalse(((ToggleButton) oneTime.findViewById(R.id.btnEnable)).isChecked());
		assertEquals(R.drawable.hard_alarm_off, icon(oneTime));
	}

	@Test
	public void toggleCancelsAndRearmsTheAlarm() {
		long id = insertAlarm(6, 45, "1111100", 1, 0);
		ToggleButton toggle = (ToggleButton) rows(start(), 1).get("06:45").findViewById(R.id.btnEnable);

		// Turning the alarm off writes enabled 0, cancels the alarm and removes the notification.
		toggle.performClick();
		idle();
		assertEquals("0", column(id, "enabled"));
		assertTrue(scheduled().isEmpty());
		assertNull(notificationText());

		// Turning it back on re-arms it at the next weekday 06:45.
		toggle.performClick();
		idle();
		assertEquals("1", column(id, "enabled"));
		assertEquals(nextFire(6, 45, "1111100"), trigger(), 999);
		assertNotNull(notificationText());
	}

	@Test
	public void newAlarmIsScheduledAndListed() {
		MainActivity activity = start();
		clickMenu(activity, "New alarm");
		assertTrue(reported("FRAGMENT_NEW_ALARM"));
		TimePicker picker = (TimePicker) activity.findViewById(R.id.timeSelector);
		picker.setCurrentHour(7);
		picker.setCurrentMinute(30);
		for (int day : WEEKDAYS) {
			activity.findViewById(day).performClick();
		}
		clickMenu(activity, "OK");

		assertEquals("Mon Tue Wed Thu Fri ", text(rows(activity, 1).get("07:30"), R.id.txtStatus));
		long expected = nextFire(7, 30, "1111100");
		assertEquals(expected, trigger(), 999);
		// The notification counts the active alarms and gives the next trigger as kk:mm
		// dd/MM/yyyy.
		assertEquals("You have 1 active alarms | Next alarm at " + DateFormat.format("kk:mm dd/MM/yyyy", trigger()),
				notificationText());

		// a one-time alarm takes the next 07:30 of any day
		clearAlarms();
		clickMenu(activity, "New alarm");
		picker = (TimePicker) activity.findViewById(R.id.timeSelector);
		picker.setCurrentHour(7);
		picker.setCurrentMinute(30);
		activity.findViewById(R.id.btnOneTime).performClick();
		// as on a device that has no vibrator service
		((SALTimeChooserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.time_fragment)).vibrator = null;
		clickMenu(activity, "OK");
		rows(activity, 2);
		// A one-time alarm fires at the next 07:30 on any day, the same as an every-day mask.
		assertTrue(scheduled().stream().anyMatch(a -> Math.abs(a.getTriggerAtMs() - nextFire(7, 30, "1111111")) < 1000));
	}

	@Test
	public void editSavesAndDeleteRemovesTheAlarm() {
		long id = insertAlarm(6, 45, "1111100", 1, 0);
		MainActivity activity = start();
		// Clicking the row with its id opens the editor filled from that row: 06:45, with Friday
		// set and Saturday not.
		list(activity).performItemClick(rows(activity, 1).get("06:45"), 0, id);
		idle();
		assertTrue(reported("FRAGMENT_EDIT_ALARM"));
		TimePicker picker = (TimePicker) activity.findViewById(R.id.timeSelector);
		assertEquals(6, (int) picker.getCurrentHour());
		assertEquals(45, (int) picker.getCurrentMinute());
		assertTrue(((ToggleButton) activity.findViewById(R.id.btnDay5)).isChecked());
		assertFalse(((ToggleButton) activity.findViewById(R.id.btnDay6)).isChecked());

		picker.setCurrentHour(8);
		picker.setCurrentMinute(15);
		// Adding Saturday makes the mask 1111110.
		activity.findViewById(R.id.btnDay6).performClick();
		clickMenu(activity, "OK");
		// The loader reloads after the save, so this waits for the new time to appear.
		idleUntil(() -> rows(activity).containsKey("08:15"));
		assertEquals("Mon Tue Wed Thu Fri Sat ", text(rows(activity).get("08:15"), R.id.txtStatus));
		assertEquals(nextFire(8, 15, "1111110"), trigger(), 999);

		list(activity).performItemClick(rows(activity).get("08:15"), 0, id);
		idle();
		clickMenu(activity, "Delete");
		// Waits for an empty list; column gives null once the row is gone.
		rows(activity, 0);
		assertNull(column(id, "_id"));
		assertTrue(scheduled().isEmpty());
	}

	@Test
	public void settingsShowVersionAndReachAlarmPreferences() {
		MainActivity activity = start();
		clickMenu(activity, "Settings");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		// Preference edits made in SettingsActivity must be seen by AlarmPreferences for prefId 0
		// and by CommonAlarmPreferences.
		assertEquals("1.0", settings.getPreferenceScreen().findPreference("pref_app_ver").getSummary());
		((EditTextPreference) settings.getPreferenceScreen().findPreference("pref_sl_limit0")).setText("2");
		((CheckBoxPreference) settings.getPreferenceScreen().findPreference("pref_dev_vibro_enabled0")).setChecked(false);
		assertEquals(2, new AlarmPreferences(app(), 0).getSnoozesLimit());
		assertFalse(new CommonAlarmPreferences(app()).isVibroEnabled());
	}

	@Test
	public void bootAndResumeRearmEnabledAlarms() {
		long enabled = insertAlarm(6, 45, "1111100", 1, 0);
		insertAlarm(21, 10, "0000000", 0, 0);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

		clearAlarms();
		notifications.cancelAll();
		// The boot broadcast reaches BootReceiver, which arms only the enabled row and shows a
		// one-alarm notification.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(nextFire(6, 45, "1111100"), trigger(), 999);
		assertEquals(enabled, shadowOf(scheduled().get(0).operation).getSavedIntent().getLongExtra("_id", 0));
		assertTrue(notificationText().startsWith("You have 1 active alarms"));

		clearAlarms();
		notifications.cancelAll();
		// Starting MainActivity alone re-arms the alarm and restores the notification.
		start();
		assertEquals(nextFire(6, 45, "1111100"), trigger(), 999);
		assertNotNull(notificationText());
	}
}
