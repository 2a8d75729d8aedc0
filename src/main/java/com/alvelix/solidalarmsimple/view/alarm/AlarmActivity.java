/*
 * Runs the full-screen ringing alarm: it wakes the device, shows the ringing fragment and plays
 * sounds until the alarm is snoozed or dismissed. onCreate reads the alarm id and preference mode
 * from the intent and publishes the mode statically before the fragment is created. onResume
 * builds the preferences, sets the static active flag, takes a wake lock and starts either the
 * easy wake-up sequence or the irritation loop, and onPause undoes all three. The sound methods
 * chain into each other through MediaPlayer completion listeners and delayed Handler runnables,
 * all sharing the player field, the cancel flags and the active flag.
 */
package com.alvelix.solidalarmsimple.view.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.InterstitialAd;
import com.alvelix.solidalarmcore.util.AdsUtils;
import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.core.AlarmBroadcastReceiver;
import com.alvelix.solidalarmsimple.model.AlarmContract;
import com.alvelix.solidalarmsimple.model.AlarmPreferences;
import com.alvelix.solidalarmsimple.view.disablers.InterfaceDisableAlarm;
import com.alvelix.solidalarmsimple.view.disablers.SALMathDisablerFragment;

import java.util.Random;

public class AlarmActivity extends SherlockFragmentActivity implements InterfaceDisableAlarm {
	/**
	 * Read under the class lock by delayed runnables and sound starters, so playback scheduled
	 * before onPause does not start once the activity is no longer in front.
	 */
	public static boolean active = false;
	public static boolean needIrritated = false;
	private static final String DISABLE_FRAGMENT = "DISABLE_FRAGMENT";
	private static final String ALARM_FRAGMENT = "ALARM_FRAGMENT";
	private static int[] irritating = new int[] { R.raw.irritating1, R.raw.irritating2, R.raw.irritating3, R.raw.irritating4, R.raw.irritating5, R.raw.irritating6, R.raw.irritating7, R.raw.irritating8, R.raw.irritating9 };
	private static int[] snoozes_finished = new int[] { R.raw.snoozes_finished1, R.raw.snoozes_finished2, R.raw.snoozes_finished3, R.raw.snoozes_finished4, R.raw.snoozes_finished5, R.raw.snoozes_finished6, R.raw.snoozes_finished7, R.raw.snoozes_finished8 };
	/**
	 * Vibrator pattern in milliseconds, alternating wait and buzz and starting with a 0 ms wait:
	 * buzzes grow from 100 to 500 ms with 100 ms gaps, about 2.7 s in all, played once because the
	 * repeat index is -1.
	 */
	private static long[] vibro = new long[] { 0, 100, 100, 200, 100, 250, 100, 300, 100, 350, 100, 400, 100, 500 };
	AlarmManager alarm;
	FragmentManager fragmentManager;
	int mode;
	private AlarmPreferences prefs;
	private PowerManager.WakeLock wl;
	Vibrator vibrator;
	long id;
	long prevId = 0;
	MediaPlayer player = null;
	/**
	 * Shared by all sound methods for short beeps on the music stream, and released in onDestroy.
	 */
	ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
	private ContentResolver resolver;
	public boolean normalMusicPlayed = false;
	public boolean cancelAlarmDelay = false;
	public boolean cancelSnoozeDelay = false;
	private InterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		fragmentManager = getSupportFragmentManager();
		resolver = getContentResolver();
		setContentView(R.layout.activity_alarm);
		// Missing extras fall back to 0 for both the id and the mode.
		id = getIntent().getLongExtra("_id", 0);
		mode = getIntent().getIntExtra("prefId", 0);
		// Must run before the fragment is added, because SALAlarmFragment.onCreate reads this
		// static mode to build its preferences.
		AlarmPreferences.setAlarmMode(mode);
		if (id != prevId) {
			normalMusicPlayed = false;
		}
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			SALAlarmFragment fragment = new SALAlarmFragment();
			ft.add(R.id.alarm_fragment, fragment);
			ft.addToBackStack(ALARM_FRAGMENT);
			ft.commit();
		}
		// Lets the activity appear over the lock screen, dismiss the keyguard and switch the
		// screen on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
		        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Raises the music stream to its maximum, the stream that the tone generator uses.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		interstitial = new InterstitialAd(this);
		AdsUtils adsUtils = new AdsUtils();
		adsUtils.loadInterstitial(interstitial, "ca-app-pub-0000000000000000/0000000000");
	}

	@Override
	protected void onResume() {
		prefs = new AlarmPreferences(this, mode);
		synchronized (AlarmActivity.class) {
			active = true;
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A new lock is created on every resume and released in onPause, so acquire and release
		// stay paired per visible period.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wl.acquire();

		if (prefs.isEasyWakeUpEnabled()) {
			startNormalSoundSequence();
		} else {
			startRepeatingIrritationSound();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		stopSound();
		wl.release();
		synchronized (AlarmActivity.class) {
			active = false;
		}
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		tg.release();
		super.onDestroy();
	}

	@Override
	public void onDisableAlarm() {
		// Cancels the pending broadcast for this id before updating the stored row.
		cancelAlarm(id);
		try {
			// Default used when no row matches, so a missing row counts as repeating and stays
			// enabled.
			String dayOfWeek = "1111111";
			String where = BaseColumns._ID+"=?";
			String[] args = new String[] { String.valueOf(id) };
			Cursor cur = resolver.query(AlarmContract.Alarms.CONTENT_URI, null, where, args, null);
			if (cur.moveToFirst()) {
				dayOfWeek = cur.getString(cur.getColumnIndex("dayOfWeek"));
			}
			cur.close();
			// one-time alarms (no week days set) get disabled, repeating ones stay enabled
			boolean enabled = !dayOfWeek.equals("0000000");
			ContentValues values = new ContentValues();
			values.put("enabled", enabled ? 1 : 0);
			resolver.update(AlarmContract.Alarms.CONTENT_URI, values, where,
			        args);
		} catch (Exception e) {
		}
		// Finishes whether or not the query and update succeeded, because any exception they throw
		// is ignored.
		finish();
	}

	private void cancelAlarm(long id) {
		Intent i = new Intent(this, AlarmBroadcastReceiver.class);
		i.putExtra(BaseColumns._ID, id);
		// Cancel only matches a registration with the same receiver class and the same request
		// code, here the id cast to int; extras play no part in the match.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
		        (int) id, i, PendingIntent.FLAG_UPDATE_CURRENT);
		alarm.cancel(pendingIntent);
	}

	@Override
	public void popFragment() {
		fragmentManager.popBackStack();
	}

	@Override
	public void showDisableFragment() {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.alarm_fragment, new SALMathDisablerFragment());
		ft.addToBackStack(DISABLE_FRAGMENT);
		ft.commit();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			int bsCount = fragmentManager.getBackStackEntryCount();
			// Back opens the disabler unless the top back stack entry is already the disabler or
			// the disabler is turned off; in those cases the key falls through to the default
			// handling.
			if ((bsCount == 0 || !fragmentManager.getBackStackEntryAt(bsCount - 1).getName().equals(DISABLE_FRAGMENT)) && prefs.isDisablerEnabled()) {
				showDisableFragment();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void snooze(boolean freeSnoozesLeft) {
		if (freeSnoozesLeft) {
			startSnoozeSound();
		} else {
			startSnoozesFinishedSound();
		}
		// Shows the ad only if it has finished loading.
		displayInterstitial();
	}

	public void startNormalSoundSequence() {
		// After the easy wake-up sound has played once, hard wake-up switches to the irritation
		// loop.
		if(normalMusicPlayed && prefs.isHardWakeUpEnabled()) {
			startRepeatingIrritationSound();
		} else {
			stopSound();
			tg.stopTone();
			//wrong box part
			if(prefs.isWrongBoxEnabled()) {
				// Wrong box mode: a 2000 ms pip now, then the wake-up sound after getWrongBoxTime
				// milliseconds.
				tg.startTone(ToneGenerator.TONE_CDMA_PIP, 2000);
				// Cleared after stopSound set it, so only a later stopSound call cancels the
				// pending start.
				cancelAlarmDelay = false;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						boolean stillActive;
						synchronized (AlarmActivity.class) {
							stillActive = active;
						}
						if (!cancelAlarmDelay && stillActive) {
							normalMusicPlayed = true;
							stopSound();
							player = getEasyWakeUpPlayer();
							player.start();
						}
					}
				}, prefs.getWrongBoxTime());
			} else { //the same piece of code
				boolean stillActive;
				synchronized (AlarmActivity.class) {
					stillActive = active;
				}
				if (stillActive) {
					normalMusicPlayed = true;
					stopSound();
					player = getEasyWakeUpPlayer();
					player.start();
				}
			}
		}
	}

	/**
	 * If MediaPlayer.create returns null for the custom sound URI, the bundled alarm sound is
	 * used. On completion, hard wake-up moves to the irritation loop; otherwise the easy sequence
	 * repeats.
	 */
	protected MediaPlayer getEasyWakeUpPlayer() {
		MediaPlayer player;
		if(prefs.isEasyWakeCustomSoundEnabled()) {
			player = MediaPlayer.create(this, Uri.parse(prefs.getEasyWakeSound()));
			if(player == null) {
				player = MediaPlayer.create(this, R.raw.alarm_sound);
			}
		} else {
			player = MediaPlayer.create(this, R.raw.alarm_sound);
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(prefs.isHardWakeUpEnabled()) {
					startRepeatingIrritationSound();
				} else {
					startNormalSoundSequence();
				}
			}
		});
		return player;
	}

	public void startRepeatingIrritationSound() {
		stopSound();
		if (prefs.isVibroEnabled()) {
			// Vibrates on every pass through the loop, even when the activity is no longer active.
			vibrator.vibrate(vibro, -1);
		}
		boolean stillActive;
		synchronized (AlarmActivity.class) {
			stillActive = active;
		}
		if (stillActive) { //sounds
			// Seeded from the clock; nextInt(9) picks one of the nine clips, index 0 to 8.
			Random rnd = new Random(System.currentTimeMillis());
			tg.startTone(ToneGenerator.TONE_CDMA_HIGH_SSL, 1000);
			stopSound();
			player = MediaPlayer.create(this,
					irritating[rnd.nextInt(irritating.length)]);
			// Restarts itself on completion, so the loop runs until stopSound releases the player
			// or the activity stops being active.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					startRepeatingIrritationSound();
				}
			});
			player.start();
		}
	}

	public void startSnoozesFinishedSound() {
		stopSound();
		tg.stopTone();
		if (prefs.isVibroEnabled()) {
			vibrator.vibrate(vibro, -1);
		}
		boolean stillActive;
		synchronized (AlarmActivity.class) {
			stillActive = active;
		}
		if (stillActive) {
			Random rnd = new Random(System.currentTimeMillis());
			stopSound();
			player = MediaPlayer.create(this,
					snoozes_finished[rnd.nextInt(snoozes_finished.length)]);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (prefs.isHardWakeUpEnabled()) {
						startRepeatingIrritationSound();
					} else {
						startNormalSoundSequence();
					}
				}
			});
			player.start();
		}
	}

	public void stopSound() {

		// Setting both flags makes any runnable already posted by startNormalSoundSequence or
		// startSnoozeSound do nothing when it fires.
		cancelAlarmDelay = true;
		cancelSnoozeDelay = true;
		if (player != null) {
			synchronized (player) {
				try {
					// Released whether it plays or has ended, since the caller replaces it next.
					player.release();
				} catch (Exception e) {
				}
			}
		}
	}

	public void startSnoozeSound() {
		stopSound();
		tg.startTone(ToneGenerator.TONE_CDMA_HIGH_SSL, 1000);
		// Reset after stopSound so that only a later stopSound, or leaving the activity, cancels
		// the restart after getSnoozeDelay milliseconds.
		cancelSnoozeDelay = false;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				boolean stillActive;
				synchronized (AlarmActivity.class) {
					stillActive = active;
				}
				if (!cancelSnoozeDelay && stillActive) {
					startNormalSoundSequence();
				}
			}
		}, prefs.getSnoozeDelay());
	}

	public void displayInterstitial() {
		if (interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	
}
