/*
 * Exercises the alarm provider through the content resolver: the MIME type of each table, the four
 * operations on both tables, and the arming that follows alarm writes. trigger() ties each
 * AlarmManager entry to the row's time column, and today() builds the whole-hour instants that the
 * next-fire cases are compared with.
 */
package com.alvelix.solidalarmsimple.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static com.alvelix.solidalarmsimple.AlarmTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AlarmContentProviderTest {

	private static final String BASE = "content://com.alvelix.solidalarmsimple.alarmprovider/";

	private static int count(Uri uri) {
		Cursor cur = app().getContentResolver().query(uri, null, null, null, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}

	@Test
	public void answersQueryInsertUpdateDeleteAndTypeOnBothTables() {
		ContentResolver resolver = app().getContentResolver();
		Uri alarms = Uri.parse(BASE + "alarms");
		Uri profiles = AlarmContract.Profiles.CONTENT_URI;
		// Each table has its own type, and an unknown path gives null.
		assertEquals("com.alvelix.solidalarmsimple/alarmitem", resolver.getType(alarms));
		assertEquals("com.alvelix.solidalarmsimple/profileitem", resolver.getType(profiles));
		assertNull(resolver.getType(Uri.parse(BASE + "other")));

		long alarm = insertAlarm(7, 30, "1111100", 1, 0);
		assertEquals(1, count(alarms));
		// Inserting an enabled alarm arms it at once.
		assertNotNull(scheduledFor(alarm));
		String[] alarmArgs = { String.valueOf(alarm) };

		// a profile row shares the alarm's id but none of its scheduling
		ContentValues profile = new ContentValues();
		profile.put("name", "Work");
		// Both tables start empty, so the first profile gets the same id as the first alarm.
		assertEquals(alarm, Long.parseLong(resolver.insert(profiles, profile).getLastPathSegment()));
		profile.put("name", "Home");
		assertEquals(1, resolver.update(profiles, profile, "_id=?", alarmArgs));
		Cursor cur = resolver.query(profiles, null, null, null, null);
		assertTrue(cur.moveToFirst());
		assertEquals("Home", cur.getString(cur.getColumnIndex("name")));
		cur.close();
		assertEquals(1, resolver.delete(profiles, "_id=?", alarmArgs));
		assertEquals(0, count(profiles));
		// Profile writes leave the alarm's AlarmManager entry alone.
		assertNotNull(scheduledFor(alarm));

		ContentValues off = new ContentValues();
		off.put("enabled", 0);
		assertEquals(1, resolver.update(alarms, off, "_id=?", alarmArgs));
		// Turning enabled off through update cancels the armed alarm.
		assertNull(scheduledFor(alarm));
		assertEquals(1, resolver.delete(alarms, "_id=?", alarmArgs));
		assertEquals(0, count(alarms));
		// a row stored as off is not armed
		assertNull(scheduledFor(insertAlarm(7, 30, "1111100", 0, 0)));
	}

	private static long trigger(long id) {
		long trigger = scheduledFor(id).getTriggerAtMs();
		// The armed trigger must equal the row's stored time, so arming writes the computed fire
		// time back into the row.
		assertEquals(String.valueOf(trigger), column(id, "time"));
		return trigger;
	}

	/**
	 * The whole hour on today's date plus plusDays days, with seconds and milliseconds zeroed.
	 */
	private static long today(int hour, int plusDays) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, plusDays);
		return c.getTimeInMillis();
	}

	@Test
	public void nextFireSkipsPassedTimesAndMaskedDays() {
		// 00:00 has passed today, so every-day and all-zero (any day) masks both give tomorrow
		assertEquals(today(0, 1), trigger(insertAlarm(0, 0, "1111111", 1, 0)), 999);
		assertEquals(today(0, 1), trigger(insertAlarm(0, 0, "0000000", 1, 0)), 999);

		// only the day after tomorrow is set (Monday first)
		char[] mask = "0000000".toCharArray();
		// For today's DAY_OF_WEEK d, index (d + 7) % 7 is the Monday-first index of day d + 2: on
		// a Monday (2) it sets index 2, Wednesday, so noon two days ahead is the only allowed
		// fire.
		mask[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7] = '1';
		assertEquals(today(12, 2), trigger(insertAlarm(12, 0, new String(mask), 1, 0)), 999);
	}
}
