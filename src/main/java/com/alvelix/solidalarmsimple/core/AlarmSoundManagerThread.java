/*
 * Plays the alarm sounds of one mode and, as a thread, once a second forces the ringer to normal
 * and restores the music stream to soundVolume until stopWorking ends the loop. Sounds are
 * chained: an easy sound (optionally after a pip and a delay), a hard sound (tone, vibration and a
 * random clip), a snooze tone that restarts the sequence after a delay, and a snoozes-finished
 * clip. Completion listeners choose the next sound from the preferences, so playback loops until
 * stopped. player and the postSoundHandler queue are shared by these paths, and each start first
 * calls stopSound.
 */
package com.alvelix.solidalarmsimple.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.DateUtils;

import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.model.AlarmPreferences;

import java.util.Random;

public class AlarmSoundManagerThread extends Thread {

    /**
     * Poll interval of the volume-enforcing loop in run.
     */
    private static final long DELAY = 1 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Clips are picked by nextInt(length), so the index always stays in range.
     */
    private static int[] snoozesFinishedSounds = {R.raw.snoozes_finished1,
            R.raw.snoozes_finished2, R.raw.snoozes_finished3, R.raw.snoozes_finished4,
            R.raw.snoozes_finished5, R.raw.snoozes_finished6, R.raw.snoozes_finished8};
    private static int[] hardSounds = {R.raw.irritating1, R.raw.irritating2, R.raw.irritating3,
            R.raw.irritating4, R.raw.irritating5,
            R.raw.irritating6, R.raw.irritating7, R.raw.irritating8,
            R.raw.irritating9};

    /**
     * Vibration pattern in ms: a 0 delay, then alternating on and off, with pulses of 100 up to
     * 500 and 100 ms gaps; about 2100 ms on and 600 off, about 2.7 s in all.
     */
    private static long[] vibroTemplate = {0, 100, 100, 200, 100, 250, 100, 300, 100, 350, 100, 400, 100, 500};
    private Context context;
    private AudioManager audioManager;
    private MediaPlayer player;
    private ToneGenerator toneGenerator;
    private Vibrator vibrator;
    /**
     * Level that run restores every second; setVolume keeps it in step with the stream.
     */
    private int soundVolume;
    /**
     * Read by run on each pass; once false, the loop ends within about one DELAY and then stops
     * the sound.
     */
    private boolean working;
    private Handler postSoundHandler;
    private AlarmPreferences prefs;
    private int alarmMode;
    /**
     * Start of a mode's sequence, also posted by startSnoozeSound after the snooze delay; it sets
     * maximum volume, then plays the easy or the hard sound.
     */
    private Runnable startAlarmSoundRunnable = new Runnable() {
        @Override
        public void run() {
            AlarmSoundManagerThread.this.stopSound();

            setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            if (AlarmSoundManagerThread.this.prefs.isEasyWakeUpEnabled()) {
                startEasySound();
            } else {
                startHardSound();
            }
        }
    };
    private Runnable startEasySoundRunnable = new Runnable() {
        @Override
        public void run() {
            AlarmSoundManagerThread.this.stopSound();

            player = getEasyWakeUpPlayer();
            player.start();
        }
    };
    /**
     * After the easy sound: hard sound if enabled, otherwise the easy sound again, so easy-only
     * mode loops.
     */
    private MediaPlayer.OnCompletionListener onEasySoundCompletedListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (AlarmSoundManagerThread.this.prefs.isHardWakeUpEnabled()) {
                startHardSound();
            } else {
                startEasySound();
            }
        }
    };
    /**
     * The hard sound repeats endlessly, each time with a new random clip.
     */
    private MediaPlayer.OnCompletionListener onHardSoundCompletedListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            startHardSound();
        }
    };
    private MediaPlayer.OnCompletionListener onSnoozesFinSndCompletedListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (AlarmSoundManagerThread.this.prefs.isHardWakeUpEnabled()) {
                startHardSound();
            } else {
                startEasySound();
            }
        }
    };

    public AlarmSoundManagerThread(Context context, int alarmMode) {
        this.context = context;
        this.prefs = new AlarmPreferences(context, alarmMode);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        // A plain Handler() binds to the constructing thread's Looper, so delayed sounds run
        // there, and the constructor needs a thread with a Looper.
        postSoundHandler = new Handler();
        soundVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        working = true;

        this.alarmMode = alarmMode;
        // Started here rather than in run, so a snooze or snoozes-finished command that follows at
        // once replaces this sound instead of being overtaken by it.
        startAlarmSoundRunnable.run();
    }

    @Override
    public void run() {
        while (working) {
            // Example: if the user turns music down to 3 while soundVolume is 15, it is set back
            // to 15 within about a second.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

            int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (vol != soundVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, soundVolume, 0);
            }

            doDelay();
        }

        stopSound();
    }

    private void doDelay() {
        try {
            sleep(DELAY);
        } catch (InterruptedException e) {
            // An interrupt is only logged; the loop keeps running while working is true.
            e.printStackTrace();
        }
    }

    public void stopWorking() {
        this.working = false;
    }

    public void startEasySound() {
        stopSound();

        // Plays a 2-second pip and schedules the easy sound after the wrong-box time; clearing the
        // queue first keeps only one pending start.
        if (prefs.isWrongBoxEnabled()) {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 2000);

            postSoundHandler.removeCallbacksAndMessages(null);
            postSoundHandler.postDelayed(startEasySoundRunnable, prefs.getWrongBoxTime());
        } else
            startEasySoundRunnable.run();
    }

    protected MediaPlayer getEasyWakeUpPlayer() {
        stopSound();

        MediaPlayer player = null;

        // Falls back to the bundled sound when the custom sound is disabled or MediaPlayer.create
        // returns null for its URI.
        if (prefs.isEasyWakeCustomSoundEnabled()) {
            player = MediaPlayer.create(context, Uri.parse(prefs.getEasyWakeSound()));
        }

        if (player == null) {
            player = MediaPlayer.create(context, R.raw.alarm_sound);
        }

        player.setOnCompletionListener(onEasySoundCompletedListener);

        return player;
    }

    public void startHardSound() {
        stopSound();

        setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        if (prefs.isVibroEnabled()) {
            // Repeat index -1 plays the pattern once.
            vibrator.vibrate(vibroTemplate, -1);
        }

        toneGenerator.startTone(ToneGenerator.TONE_CDMA_HIGH_SSL, 1000);

        player = getHardWakeUpPlayer();
        player.start();
    }

    private MediaPlayer getHardWakeUpPlayer() {
        stopSound();

        // Seeded from the current time, so each call draws a new clip.
        Random rnd = new Random(System.currentTimeMillis());
        MediaPlayer player = MediaPlayer.create(context, hardSounds[rnd.nextInt(hardSounds.length)]);
        player.setOnCompletionListener(onHardSoundCompletedListener);

        return player;
    }

    public void startSnoozesFinishedSound() {
        stopSound();

        // Sets the stream directly and leaves soundVolume as it was, so the next loop pass
        // restores soundVolume.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        if (prefs.isVibroEnabled()) {
            vibrator.vibrate(vibroTemplate, -1);
        }

        player = getSnoozesFinishedPlayer();
        player.start();
    }

    private MediaPlayer getSnoozesFinishedPlayer() {

        stopSound();

        Random rnd = new Random(System.currentTimeMillis());
        player = MediaPlayer.create(context,
                snoozesFinishedSounds[rnd.nextInt(snoozesFinishedSounds.length)]);
        player.setOnCompletionListener(onSnoozesFinSndCompletedListener);
        return player;
    }

    /**
     * Clears posted sounds, stops the tone and releases the current player.
     */
    public void stopSound() {
        postSoundHandler.removeCallbacksAndMessages(null);

        toneGenerator.stopTone();

        if (player != null) {
            player.release();
        }
    }

    /**
     * Sounds a 1-second tone, then restarts the full sequence after the snooze delay; with a delay
     * of 300000 ms, the alarm returns five minutes later.
     */
    public void startSnoozeSound() {
        stopSound();

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        toneGenerator.startTone(ToneGenerator.TONE_CDMA_HIGH_SSL, 1000);

        postSoundHandler.removeCallbacksAndMessages(null);
        postSoundHandler.postDelayed(startAlarmSoundRunnable, prefs.getSnoozeDelay());
    }

    /**
     * Updating soundVolume here stops the run loop from undoing this level.
     */
    private void setVolume(int soundLevel) {
        this.soundVolume = soundLevel;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, soundLevel, 0);
    }

    public int getAlarmMode() {
        return this.alarmMode;
    }

    public boolean isWorking() {
        return this.working;
    }
}
