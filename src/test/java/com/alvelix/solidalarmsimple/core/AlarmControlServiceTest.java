/*
 * Drives AlarmControlService with start commands that carry a message code, after marking rows as
 * ringing through the provider. The checks read back the foreground notification, the AlarmManager
 * entry for the ringing id, the tones the sound thread plays, the mode chosen in AlarmPreferences,
 * and whether the service stopped itself.
 */
package com.alvelix.solidalarmsimple.core;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.media.ToneGenerator;

import com.alvelix.solidalarmsimple.model.AlarmContract;
import com.alvelix.solidalarmsimple.model.AlarmPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;

import static com.alvelix.solidalarmsimple.AlarmTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmControlServiceTest {

	@Before
	public void registerSounds() {
		// Every media source reports 200 ms and no preparation delay, so the sound thread can
		// prepare and play the app's sounds under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	/**
	 * Inserts an enabled 07:30 alarm, then sets its isringing flag to 1 through the provider.
	 */
	private static long ringing(String mask, int prefId) {
		long id = insertAlarm(7, 30, mask, 1, prefId);
		ContentValues values = new ContentValues();
		values.put("isringing", 1);
		app().getContentResolver().update(AlarmContract.Alarms.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(id) });
		return id;
	}

	private static ServiceController<AlarmControlService> send(ServiceController<AlarmControlService> service, int msg) {
		return service.withIntent(new Intent().putExtra(AlarmControlService.EXTRA_MSG, msg)).startCommand(0, msg);
	}

	private static ServiceController<AlarmControlService> start() {
		return send(Robolectric.buildService(AlarmControlService.class).create(), AlarmMessagesHandler.MSG_START_ALARM);
	}

	@Test
	public void startPlaysAndArmsBackupThenStopEndsTheRinging() {
		// With no ringing rows the start command has nothing to play, so the service stops itself.
		AlarmControlService empty = start().get();
		assertTrue(shadowOf(empty).isStoppedBySelf());

		long id = ringing("0000000", 0);
		long now = System.currentTimeMillis();
		ServiceController<AlarmControlService> service = start();
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Alarm ringing", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		// The entry armed for this id fires 30 s after the start, within 2 s.
		assertEquals(now + 30000, scheduledFor(id).getTriggerAtMs(), 2000);
		// the sound thread starts the mode's sequence with its warning tone
		idleUntil(() -> ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == ToneGenerator.TONE_CDMA_PIP));
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		send(service, AlarmMessagesHandler.MSG_STOP_ALARM);
		// Stopping clears isringing, disables this one-time alarm (mask 0000000) and leaves
		// nothing armed for the id; the service stops itself later, hence the wait.
		assertEquals("0", column(id, "isringing"));
		assertEquals("0", column(id, "enabled"));
		assertNull(scheduledFor(id));
		idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void soundFollowsTheHighestPriorityRingingMode() {
		ringing("1111111", 2);
		ServiceController<AlarmControlService> service = start();
		assertEquals(2, AlarmPreferences.getAlarmMode());
		// Earlier rows stay ringing as more are added, so each start chooses among all of them.
		// The sequence fixes the order: 3 beats 2, 0 beats 3, 1 beats 0, and a further 0 leaves 1,
		// so priority runs 1, 0, 3, 2.
		for (int mode : new int[] { 3, 0, 1 }) {
			ringing("1111111", mode);
			send(service, AlarmMessagesHandler.MSG_START_ALARM);
			assertEquals(mode, AlarmPreferences.getAlarmMode());
		}
		ringing("1111111", 0);
		send(service, AlarmMessagesHandler.MSG_START_ALARM);
		assertEquals(1, AlarmPreferences.getAlarmMode());
		send(service, AlarmMessagesHandler.MSG_STOP_ALARM);
		idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void snoozeOnAServiceWithNoSoundKeepsTheSnoozeTone() {
		// as after a sticky restart: the snooze is the first command
		ringing("1111111", 0);
		ServiceController<AlarmControlService> service = send(Robolectric.buildService(AlarmControlService.class).create(), AlarmMessagesHandler.MSG_START_SNOOZE);
		// Waits for a second tone before reading the last one, which must be the snooze tone.
		idleUntil(() -> ShadowToneGenerator.getPlayedTones().size() >= 2);
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		assertEquals(ToneGenerator.TONE_CDMA_HIGH_SSL, tones.get(tones.size() - 1).type());
		send(service, AlarmMessagesHandler.MSG_STOP_ALARM);
		idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
	}
}
