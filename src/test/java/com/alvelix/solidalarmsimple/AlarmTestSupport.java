/*
 * Alarms go in and out through the app's content resolver, so the provider's own arming runs, and
 * AlarmManager and NotificationManager are read through Robolectric shadows. Posted work is
 * flushed by idling the main looper, or by polling with idleUntil when results come from a
 * background thread.
 */
package com.alvelix.solidalarmsimple;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;

import com.alvelix.solidalarmsimple.model.AlarmContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: alarms through the provider, the action bar, AlarmManager, the notification. */
public final class AlarmTestSupport {

	private AlarmTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Inserts an alarm for today's hour:minute through the provider, as the time chooser does. */
	public static long insertAlarm(int hour, int minute, String mask, int enabled, int prefId) {
		// Only hour and minute are set, so the row keeps today's date and the current seconds; at
		// 10:12:45, insertAlarm(7, 30, ...) stores today 07:30:45, which has already passed, and
		// the provider picks the next fire.
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		ContentValues values = new ContentValues();
		values.put("description", "");
		values.put("time", time.getTimeInMillis());
		values.put("dayOfWeek", mask);
		values.put("alarmTimeSet", 1);
		values.put("enabled", enabled);
		values.put("prefId", prefId);
		Uri uri = app().getContentResolver().insert(AlarmContract.Alarms.CONTENT_URI, values);
		// A null Uri from a failed insert throws here instead of giving a wrong id.
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** Reads one column of an alarm row. */
	public static String column(long id, String name) {
		Cursor cur = app().getContentResolver().query(AlarmContract.Alarms.CONTENT_URI, null, "_id=?",
				new String[] { String.valueOf(id) }, null);
		// Null when no row has the id, as after a delete; flags come back as text, "0" or "1".
		String value = cur.moveToFirst() ? cur.getString(cur.getColumnIndex(name)) : null;
		cur.close();
		return value;
	}

	/** Next hour:minute on a day the Monday-first mask allows, at or after now. */
	public static long nextFire(int hour, int minute, String mask) {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The mask index is (DAY_OF_WEEK + 5) % 7, mapping Monday (2) to 0 and Sunday (1) to 6. On
		// a Saturday at 10:00, nextFire(7, 30, "1111100") finds today's 07:30 past, finds Sunday's
		// index 6 is '0', and returns Monday 07:30. The mask needs at least one '1' or the loop
		// never ends, so one-time alarms are checked with "1111111".
		while (c.getTimeInMillis() < now || mask.charAt((c.get(Calendar.DAY_OF_WEEK) + 5) % 7) != '1') {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return c.getTimeInMillis();
	}

	public static ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Empties AlarmManager, as a new boot does. */
	public static void clearAlarms() {
		AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled()) {
			// Cancelling through each entry's PendingIntent empties AlarmManager, so a later check
			// sees only what re-arming adds.
			manager.cancel(alarm.operation);
		}
	}

	public static List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
		return alarmManager().getScheduledAlarms();
	}

	/** The AlarmManager alarm that broadcasts this alarm id, or null. */
	public static ShadowAlarmManager.ScheduledAlarm scheduledFor(long id) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled()) {
			// Matches the long "_id" extra of the wrapped intent; the first match wins.
			if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", 0) == id) {
				return alarm;
			}
		}
		return null;
	}

	/** Title and text of the status notification, or null when none is shown. */
	public static String notificationText() {
		List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		if (all.isEmpty()) {
			return null;
		}
		Notification n = all.get(0);
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** Clicks the action bar item with this title, through the menu the activity builds. */
	public static void clickMenu(android.app.Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		// The activity builds the menu itself through onCreatePanelMenu, as the framework does for
		// the options panel, so the titles come from the app.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		menu.findMenuItem(title).click();
		idle();
	}

	/**
	 * Lets the list's background loads end: Robolectric makes a provider on demand, so a query that
	 * outlives its test would bind the next test to this one's database.
	 */
	public static void finishLoads() throws ReflectiveOperationException {
		// A missing class or field throws here and fails the test's teardown.
		Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
		field.setAccessible(true);
		ThreadPoolExecutor loads = (ThreadPoolExecutor) field.get(null);
		idleUntil(() -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds: loaders work on a background thread. */
	public static void idleUntil(BooleanSupplier condition) {
		// A 10 s wall-clock limit: once it passes, the assert fails with "timed out", so a
		// condition that never holds ends the test.
		long deadline = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				// The sleep lets the background thread progress; idling again delivers what it
				// posted to the main thread.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}
}
