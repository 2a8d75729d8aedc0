/*
 * Rings alarms end to end: each test inserts a row and fires its AlarmManager entry, so
 * AlarmBroadcastReceiver starts AlarmActivity, then builds that activity from the started intent.
 * pass() moves the main looper's clock to step through the wake-up sound sequence and snooze
 * countdowns, while button presses and Back keys drive the math disabler. Tones, MediaPlayer
 * states, vibration and the stored row show the results.
 */
package com.alvelix.solidalarmsimple.view.alarm;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.view.disablers.SALMathDisablerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.List;

import static com.alvelix.solidalarmsimple.AlarmTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {

	/**
	 * The three answer buttons; each button's Boolean tag must be true only on the right answer.
	 */
	private static final int[] ANSWERS = { R.id.btnAnswer1, R.id.btnAnswer2, R.id.btnAnswer3 };

	@Before
	public void registerSounds() {
		// the host's part: media info for the app's raw sounds, 200 ms each
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	/** Sends the alarm's AlarmManager broadcast as the system does and opens the activity it starts. */
	private AlarmActivity ring(long id) {
		// fireAlarm sends the PendingIntent the provider armed, and idle lets the receiver run and
		// start the activity.
		alarmManager().fireAlarm(scheduledFor(id));
		idle();
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
	}

	private static void pass(long ms) {
		// Moves the looper clock ahead and runs every task that falls due, unlike idle().
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static int lastTone() {
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		return tones.get(tones.size() - 1).type();
	}

	private static boolean playing(MediaPlayer player) {
		return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	private static String text(AlarmActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void press(AlarmActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void back(AlarmActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static boolean disablerShown(AlarmActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.alarm_fragment) instanceof SALMathDisablerFragment;
	}

	private static void setPref(String key, String value) {
		// commit() writes at once, so the next activity built reads the value.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
	}

	@Test
	public void ringingOpensAlarmScreenAndPlaysWakeUpSequence() {
		long id = insertAlarm(7, 30, "1111100", 1, 0);
		AlarmActivity activity = ring(id);

		assertEquals(id, activity.id);
		assertEquals(0, activity.mode);
		assertEquals("Dismiss", text(activity, R.id.btnStopAlarm));
		assertEquals("Snooze\n(3 left)", text(activity, R.id.btnDelayAlarm));
		// Ringing starts with the warning tone alone, and no MediaPlayer exists during the first
		// 10 s.
		assertEquals(ToneGenerator.TONE_CDMA_PIP, lastTone());
		assertNull(activity.player);

		pass(10000);
		MediaPlayer easy = activity.player;
		assertTrue(playing(easy));

		// Each sound lasts 200 ms, so 250 ms later the first player has ended and been released.
		// The next sound plays on a new player, the HIGH_SSL tone sounds, and vibration runs with
		// this pattern.
		pass(250);
		assertNotSame(easy, activity.player);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(easy).getState());
		assertTrue(playing(activity.player));
		assertEquals(ToneGenerator.TONE_CDMA_HIGH_SSL, lastTone());
		Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 0, 100, 100, 200, 100, 250, 100, 300, 100, 350, 100, 400, 100, 500 },
				shadowOf(vibrator).getPattern());
	}

	@Test
	public void snoozeCountsDownAndResumesTheSequence() {
		AlarmActivity activity = ring(insertAlarm(7, 30, "1111100", 1, 0));
		pass(10000);
		MediaPlayer easy = activity.player;

		// A snooze uses one from the count, plays the snooze tone and pauses the same player
		// rather than replacing it; the player is unchanged at 59 s, and sound is playing again at
		// 60 s.
		press(activity, R.id.btnDelayAlarm);
		assertEquals("Snooze\n(2 left)", text(activity, R.id.btnDelayAlarm));
		assertEquals(ToneGenerator.TONE_CDMA_HIGH_SSL, lastTone());
		assertSame(easy, activity.player);
		assertFalse(playing(easy));
		pass(59000);
		assertSame(easy, activity.player);
		pass(1000);
		assertTrue(playing(activity.player));

		// Two more presses use up the rest; a press with none left no longer pauses, and the sound
		// moves on to a new player that keeps playing.
		press(activity, R.id.btnDelayAlarm);
		press(activity, R.id.btnDelayAlarm);
		assertEquals("No snoozes left", text(activity, R.id.btnDelayAlarm));
		MediaPlayer before = activity.player;
		press(activity, R.id.btnDelayAlarm);
		assertNotSame(before, activity.player);
		assertTrue(playing(activity.player));
	}

	@Test
	public void dismissOpensDisablerOrEndsTheAlarm() {
		AlarmActivity activity = ring(insertAlarm(7, 30, "1111100", 1, 0));
		// In mode 0, Back opens the math disabler instead of leaving, and a second Back closes it;
		// Dismiss opens it too.
		back(activity);
		assertTrue(disablerShown(activity));
		back(activity);
		assertFalse(disablerShown(activity));
		press(activity, R.id.btnStopAlarm);
		assertTrue(disablerShown(activity));

		// the info mode (prefId 2) has no disabler: Dismiss ends the alarm at once
		long once = insertAlarm(0, 0, "0000000", 1, 2);
		activity = ring(once);
		// A dismissed one-time alarm is stored as disabled and left unarmed.
		press(activity, R.id.btnStopAlarm);
		assertTrue(activity.isFinishing());
		assertEquals("0", column(once, "enabled"));
		assertNull(scheduledFor(once));

		long daily = insertAlarm(0, 0, "1111111", 1, 2);
		activity = ring(daily);
		// Clearing AlarmManager first shows that dismissing a repeating alarm re-arms it: there is
		// one entry at the next 00:00, and the row stays enabled.
		clearAlarms();
		press(activity, R.id.btnStopAlarm);
		assertTrue(activity.isFinishing());
		assertEquals("1", column(daily, "enabled"));
		assertEquals(1, scheduled().size());
		assertEquals(nextFire(0, 0, "1111111"), scheduled().get(0).getTriggerAtMs(), 999);

		// with no disabler, Back pops the alarm screen and then leaves it
		activity = ring(daily);
		back(activity);
		back(activity);
		assertTrue(activity.isFinishing());
	}

	private static void answer(AlarmActivity activity, boolean right) {
		for (int id : ANSWERS) {
			// The tag is a Boolean, so equals against the boxed argument picks the right button or
			// a wrong one.
			if (activity.findViewById(id).getTag().equals(right)) {
				press(activity, id);
				return;
			}
		}
	}

	@Test
	public void disablerRestartsOnWrongAnswerAndDismissesAfterTheLast() {
		setPref("pref_we_limit0", "2");
		long id = insertAlarm(7, 30, "1111100", 1, 0);
		AlarmActivity activity = ring(id);
		press(activity, R.id.btnStopAlarm);
		assertEquals("You need to solve 2 more exercises", text(activity, R.id.txtQuestionsLeft));

		// A wrong answer plays the error tone and starts the count over, so after one right answer
		// a wrong one sends it back from 1 to 2.
		answer(activity, false);
		assertEquals(ToneGenerator.TONE_CDMA_HIGH_PBX_S_X4, lastTone());
		assertEquals("You need to solve 2 more exercises", text(activity, R.id.txtQuestionsLeft));
		answer(activity, true);
		assertEquals("You need to solve 1 more exercises", text(activity, R.id.txtQuestionsLeft));
		answer(activity, false);
		assertEquals("You need to solve 2 more exercises", text(activity, R.id.txtQuestionsLeft));
		answer(activity, true);
		assertFalse(activity.isFinishing());
		answer(activity, true);
		// The last right answer ends the alarm, and the weekday alarm stays enabled.
		assertTrue(activity.isFinishing());
		assertEquals("1", column(id, "enabled"));
	}

	@Test
	public void eachComplexityAsksItsOwnQuestionWithOneRightAnswer() {
		String[] shapes = { "\\d+ [+-] \\d+ = \\?", "\\d+\\*\\d+ [+-] \\d+ = \\?", "\\d+\\*\\d+ [+-] \\d+\\*\\d+ = \\?" };
		for (int complexity = 0; complexity < 3; complexity++) {
			setPref("pref_we_complexity0", String.valueOf(complexity));
			AlarmActivity activity = ring(insertAlarm(7, 30, "1111100", 1, 0));
			press(activity, R.id.btnStopAlarm);
			String question = text(activity, R.id.txtQuestion);
			assertTrue(question, question.matches(shapes[complexity]));

			String[] parts = question.split(" ");
			// Splitting on spaces gives the left operand, the sign and the right operand: "3*4 -
			// 2*5 = ?" yields 12 - 10 = 2.
			int result = product(parts[0]) + (parts[1].equals("+") ? 1 : -1) * product(parts[2]);
			for (int id : ANSWERS) {
				Button button = (Button) activity.findViewById(id);
				// Each button's tag must be true exactly when its number equals the computed
				// result.
				assertEquals(question, button.getTag(), Integer.parseInt(button.getText().toString()) == result);
			}
		}
	}

	private static int product(String factors) {
		// Multiplies the *-separated factors: "3*4" gives 12, and a lone "7" gives 7.
		int result = 1;
		for (String factor : factors.split("\\*")) {
			result *= Integer.parseInt(factor);
		}
		return result;
	}
}
