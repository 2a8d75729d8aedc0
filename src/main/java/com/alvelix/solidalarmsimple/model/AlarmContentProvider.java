/*
 * Serves the alarms and profiles tables through a content provider and keeps system alarms and a
 * status-bar summary in step with the alarm rows. Each insert, update and delete runs on the
 * SQLite database from AlarmSqlHelper. For the alarms URI it then schedules or cancels an
 * AlarmManager broadcast to AlarmBroadcastReceiver, using the row id as the request code.
 * Scheduling computes the next matching weekday, writes that instant back into the row's time
 * column and refreshes the notification, which reads the enabled rows back through the content
 * resolver. onCreate must run before any other call, since it sets the shared context, resolver,
 * alarm manager and helper.
 */
package com.alvelix.solidalarmsimple.model;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.core.AlarmBroadcastReceiver;
import com.alvelix.solidalarmsimple.view.main.MainActivity;

import java.sql.Date;
import java.util.Calendar;

/**
 * Handling CRUD operations for table "Alarms" in the database
 * 
 */
public class AlarmContentProvider extends ContentProvider {

	private static final int ALARMS = 0;
	private static final int PROFILES = 1;
	/**
	 * Single id for the summary notification, so each refresh replaces the previous one and cancel
	 * removes it.
	 */
	private static final int NOTIFICATION_ID = 9832;

	/**
	 * Only the bare alarms and profiles paths match. Any other URI, including one with an id
	 * appended, gives NO_MATCH, so getTableName and getType return null for it.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AlarmContract.AUTHORITY, "alarms", ALARMS);
		sUriMatcher.addURI(AlarmContract.AUTHORITY, "profiles", PROFILES);
	}

	/**
	 * Set in onCreate; the helper opens the database only on the first getWritableDatabase call.
	 */
	private AlarmSqlHelper sql;
	private ContentResolver resolver;
	private AlarmManager alarm;
	private Context context;

	@Override
	public boolean onCreate() {

		context = getContext();
		resolver = context.getContentResolver();
		alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		sql = new AlarmSqlHelper(context);
		return true;
	}

	/**
	 * Removes alarm from database and cancels its pending alarm. The first
	 * selection argument is taken as the alarm id.
	 * 
	 * @return number of removed rows
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		String table = getTableName(uri);
		SQLiteDatabase db = sql.getWritableDatabase();

		int deletedCount = db.delete(table, selection, selectionArgs);

		if (deletedCount > 0) {
			// Only an alarm row has a pending alarm to cancel.
			if (sUriMatcher.match(uri) == ALARMS) {
				// Cancelling relies on selectionArgs holding the id at index 0, as with a
				// selection like "_id=?", and runs after the row has already been removed.
				long id = Long.valueOf(selectionArgs[0]);
				alarmDeleted(id);
			}
			// Cursors that query registered on this URI are told to reload.
			resolver.notifyChange(uri, null);
		}

		return deletedCount;
	}

	@Override
	public String getType(Uri uri) {

		String mimetype = null;

		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			mimetype = AlarmContract.Alarms.MIMETYPE;
			break;

		case PROFILES:
			mimetype = AlarmContract.Profiles.MIMETYPE;
			break;

		}

		return mimetype;
	}

	/**
	 * Maps a matched URI to its SQLite table name. delete, insert, query and update all route
	 * through it, and so does setAlarm when it writes back the computed time.
	 */
	public String getTableName(Uri uri) {

		String tablename = null;
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			tablename = AlarmSqlHelper.TABLE_ALARMS;
			break;

		case PROFILES:
			tablename = AlarmSqlHelper.TABLE_PROFILES;
			break;
		}

		return tablename;
	}

	/**
	 * Inserts alarm to the database
	 * 
	 * @return Uri + id of inserted alarm
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri res = null;
		String table = getTableName(uri);
		SQLiteDatabase db = sql.getWritableDatabase();

		// The new row is scheduled only when its enabled column holds 1.
		long alarmId = db.insert(table, null, values);

		// SQLiteDatabase.insert returns -1 on failure; in that case nothing is notified or
		// scheduled and null is returned.
		if (alarmId != -1) {
			resolver.notifyChange(uri, null);
			// For row id 5 this yields the given URI with /5 appended.
			res = Uri.withAppendedPath(uri, Uri.encode(String.valueOf(alarmId)));

			// Only an alarm row is scheduled. Its values must carry time, prefId and dayOfWeek. A
			// missing one makes the unboxing throw.
			if (sUriMatcher.match(uri) == ALARMS && Integer.valueOf(1).equals(values.getAsInteger(AlarmContract.CommonDatatypes.AlarmItem.KEY_ENABLED))) {
				long timeMs = values.getAsLong(AlarmContract.CommonDatatypes.AlarmItem.KEY_TIMEOFDAY);
				int mode = values.getAsInteger(AlarmContract.CommonDatatypes.AlarmItem.KEY_PREFID);
				String weekMask = values.getAsString(AlarmContract.CommonDatatypes.AlarmItem.KEY_DAYOFWEEK);

				alarmInserted(alarmId, mode, timeMs, weekMask);
			}
		}
		return res;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		String table = getTableName(uri);
		SQLiteDatabase db = sql.getWritableDatabase();

		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);

		// Ties the cursor to the URI so the notifyChange calls in insert, update and delete reach
		// its observers.
		cursor.setNotificationUri(resolver, uri);
		return cursor;
	}

	/**
	 * Updates alarm in database and reschedules pending alarms of the updated
	 * rows
	 * 
	 * @return number of updated rows
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		String table = getTableName(uri);
		SQLiteDatabase db = sql.getWritableDatabase();

		int updatedCount = db.update(table, values, selection, selectionArgs);

		if (updatedCount > 0) {

			// Rows are read again with the same selection, so each updated alarm is rescheduled or
			// cancelled from its stored state. Profile rows have no alarm to reschedule.
			Cursor cur = db.query(table, null, selection, selectionArgs, null, null, null);
			while (sUriMatcher.match(uri) == ALARMS && cur.moveToNext()) {

				long id = cur.getLong(cur.getColumnIndex(AlarmContract.CommonDatatypes.AlarmItem.KEY_ID));
				int mode = cur.getInt(cur.getColumnIndex(AlarmContract.CommonDatatypes.AlarmItem.KEY_PREFID));

				// alarmUpdated reads the row again by id and chooses between setAlarm and
				// cancelAlarm from its enabled column.
				alarmUpdated(id, mode);
			}
			cur.close();
			resolver.notifyChange(uri, null);
		}

		return updatedCount;
	}

	private void alarmInserted(long id, int mode, long timeMs, String weekmask) {
		setAlarm(id, mode, timeMs, weekmask);
	}

	private void alarmDeleted(long id) {
		cancelAlarm(id);
	}

	private void alarmUpdated(long id, int mode) {

		String select = AlarmContract.CommonDatatypes.AlarmItem.KEY_ID + "=?";
		String[] args = { String.valueOf(id) };

		// Goes through this provider's own query, so the row is read after the update has been
		// written.
		Cursor cur = query(AlarmContract.Alarms.CONTENT_URI, null, select, args, null);

		if (cur.moveToFirst()) {

			// if alarm is enabled
			if (cur.getInt(cur.getColumnIndex(AlarmContract.CommonDatatypes.AlarmItem.KEY_ENABLED)) == 1) {
				long timeMs = cur.getLong(cur.getColumnIndex(AlarmContract.CommonDatatypes.AlarmItem.KEY_TIMEOFDAY));
				String weekMask = cur.getString(cur.getColumnIndex(AlarmContract.CommonDatatypes.AlarmItem.KEY_DAYOFWEEK));
				setAlarm(id, mode, timeMs, weekMask);
			} else {
				cancelAlarm(id);
			}
			cur.close();
		}
	}

	private void setAlarm(long alarmId, int mode, long timeMs, String weekmask) {

		// The intent carries the row id and mode for the receiver. Request code (int) alarmId with
		// FLAG_UPDATE_CURRENT gives one PendingIntent per alarm; cancelAlarm reuses it, and this
		// call refreshes its extras.
		Intent broadcast = new Intent(context, AlarmBroadcastReceiver.class);
		broadcast.putExtra(AlarmContract.CommonDatatypes.AlarmItem.KEY_ID, alarmId);
		broadcast.putExtra(AlarmContract.CommonDatatypes.AlarmItem.KEY_PREFID, mode);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) alarmId, broadcast, PendingIntent.FLAG_UPDATE_CURRENT);

		// Any earlier schedule for this alarm is dropped before the new time is set.
		alarm.cancel(pendingIntent);

		// Get current week day and get time of alarm day
		Calendar calNow = Calendar.getInstance();
		Calendar alarmTime = Calendar.getInstance();
		Calendar storedTime = Calendar.getInstance();

		// Only the hour and minute of the stored time are used and the date comes from today, so a
		// time written back by an earlier call still yields the right hour and minute.
		storedTime.setTimeInMillis(timeMs);
		alarmTime.set(Calendar.HOUR_OF_DAY, storedTime.get(Calendar.HOUR_OF_DAY));
		alarmTime.set(Calendar.MINUTE, storedTime.get(Calendar.MINUTE));
		alarmTime.set(Calendar.SECOND, 0);

		long alarmMillis = alarmTime.getTimeInMillis();
		// An all-zero mask means every day. Without this the weekday search below would never find
		// a '1' and would loop forever.
		if (weekmask.equals("0000000")) {
			weekmask = "1111111";
		}
		// Week day index starting from Monday = 0
		int day = calNow.get(Calendar.DAY_OF_WEEK);
		// Maps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) to a Monday-based index: Sunday 1
		// gives 6, Monday 2 gives 0, Wednesday 4 gives 2. The mask's first character is therefore
		// Monday.
		day = day == 1 ? 6 : day - 2;

		int dayflag = 0;
		// If today's alarm time has passed, the search starts from tomorrow and dayflag counts
		// that one day.
		if (calNow.after(alarmTime)) {
			day = (day == 6 ? 0 : day + 1);
			dayflag++;
		}
		// Example: Wednesday 10:00, alarm 07:00, mask 1000000. The time has passed, so day becomes
		// 3 with dayflag 1. The loop then steps through 4, 5 and 6 and wraps to 0, ending with
		// dayflag 5, so the alarm lands on next Monday at 07:00.
		while (weekmask.charAt(day) != '1') {
			dayflag++;
			day++;
			day = (day == 7) ? 0 : day;
		}
		// Whole days are added in milliseconds to today's alarm time. The broadcast set next
		// starts at this instant and repeats every five seconds until the PendingIntent is
		// cancelled.
		alarmMillis += DateUtils.DAY_IN_MILLIS * dayflag;
		// Create a call
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, alarmMillis, DateUtils.SECOND_IN_MILLIS * 5, pendingIntent);
		// The computed instant is written straight to the database rather than through update. No
		// change notification fires and update's rescheduling is not re-entered, and the
		// notification below then shows this value.
		String table = getTableName(AlarmContract.Alarms.CONTENT_URI);
		SQLiteDatabase db = sql.getWritableDatabase();

		String selection = AlarmContract.CommonDatatypes.AlarmItem.KEY_ID + "=?";
		String[] args = { String.valueOf(alarmId) };
		ContentValues values = new ContentValues();
		values.put(AlarmContract.CommonDatatypes.AlarmItem.KEY_TIMEOFDAY, alarmMillis);
		db.update(table, values, selection, args);

		createNotification(context, resolver);
	}

	/**
	 * Builds an intent with the same component and request code as setAlarm. PendingIntent
	 * matching ignores extras, so this finds the alarm set there even without the mode extra.
	 */
	private void cancelAlarm(long alarmId) {

		Intent broadcast = new Intent(context, AlarmBroadcastReceiver.class);
		broadcast.putExtra(AlarmContract.CommonDatatypes.AlarmItem.KEY_ID, alarmId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) alarmId, broadcast, PendingIntent.FLAG_UPDATE_CURRENT);

		alarm.cancel(pendingIntent);
		createNotification(context, resolver);

	}

	/**
	 * Shows a persistent summary of enabled alarms, or removes it when none are enabled. Rows are
	 * ordered by the time column, so the first row holds the smallest stored time, which setAlarm
	 * sets to each enabled alarm's next firing; the count is the number of enabled rows. Being
	 * static, it can be called from outside the provider with any context and resolver.
	 */
	public static void createNotification(Context context, ContentResolver resolver) {

		String select = AlarmContract.CommonDatatypes.AlarmItem.KEY_ENABLED + "=?";
		String[] args = { String.valueOf(1) };
		String order = AlarmContract.CommonDatatypes.AlarmItem.KEY_TIMEOFDAY;
		Cursor cur = resolver.query(AlarmContract.Alarms.CONTENT_URI, null, select, args, order);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (cur.moveToFirst()) {
			int len = cur.getCount();

			long timeMs = cur.getLong(cur.getColumnIndex(AlarmContract.CommonDatatypes.AlarmItem.KEY_TIMEOFDAY));

			Date time = new Date(timeMs);
			String sYouHave = context.getString(R.string.sYouHave);
			String sActiveAlarms = context.getString(R.string.sActiveAlarms);
			String sNextAlarm = context.getString(R.string.sNextAlarm);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_alarm)
					.setContentTitle(sYouHave + " " + len + " " + sActiveAlarms).setContentText(sNextAlarm + " " + DateFormat.format("kk:mm dd/MM/yyyy", time));

			// Create Notification about alarm's been set
			Intent resultIntent = new Intent(context, MainActivity.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			// Tapping the notification opens MainActivity with its declared parent stack behind
			// it.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			Notification notif = mBuilder.build();
			// FLAG_NO_CLEAR keeps the summary from being removed when the user clears all
			// notifications.
			notif.flags |= Notification.FLAG_NO_CLEAR;
			// Issues the notification.
			mNotificationManager.notify(NOTIFICATION_ID, notif);
		} else {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
		cur.close();
	}
}
