/*
 * Turns integer commands into alarm sound actions; every command first reads the alarm rows whose
 * isringing flag is 1. Start merges the ringing rows' modes by priority, resets the snooze counter
 * and creates or swaps the single AlarmSoundManagerThread held in soundManager, then schedules a
 * 30-second backup broadcast. Snooze and snoozes-finished reuse a working sound manager, or start
 * the alarm first and use the new one. Stop cancels each ringing alarm's pending broadcast,
 * updates its row and ends the sound manager.
 */
package com.alvelix.solidalarmsimple.core;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import com.alvelix.solidalarmsimple.model.AlarmContract;
import com.alvelix.solidalarmsimple.model.AlarmPreferences;

import java.util.Calendar;

public class AlarmMessagesHandler extends Handler {
    private static final String TAG = "AlarmMessagesHandler";
    /**
     * The four values sent as EXTRA_MSG; any other what falls through the switch and does nothing.
     */
    public static final int MSG_START_ALARM = 0;
    public static final int MSG_STOP_ALARM = 1;
    public static final int MSG_START_SNOOZE = 2;
    public static final int MSG_SNOOZES_FINISHED = 3;
    /**
     * Null until a ringing alarm starts sound, and set back to null when stopped;
     * startAlarmIfRinging replaces it only when the merged mode changes.
     */
    private AlarmSoundManagerThread soundManager;

    private Context context;

    private AlarmManager alarmManager;

    private ContentResolver resolver;

    public AlarmMessagesHandler(Context _context, Looper looper) {
        super(looper);

        this.context = _context;
        this.soundManager = null;

        resolver = _context.getContentResolver();

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_ALARM:
                startAlarmIfRinging();
                break;
            case MSG_STOP_ALARM:
                stopAlarmIfRinging();
                break;
            // With no working sound manager, the alarm is started first so the snooze sound has a
            // thread to play on; if no row is ringing, nothing plays.
            case MSG_START_SNOOZE:
                if (soundManager != null && soundManager.isWorking()) {
                    soundManager.startSnoozeSound();
                } else {
                    startAlarmIfRinging();

                    if (soundManager != null && soundManager.isWorking()) {
                        soundManager.startSnoozeSound();
                    }
                }
                break;
            case MSG_SNOOZES_FINISHED:
                if (soundManager != null && soundManager.isWorking()) {
                    soundManager.startSnoozesFinishedSound();
                } else {
                    startAlarmIfRinging();

                    if (soundManager != null && soundManager.isWorking()) {
                        soundManager.startSnoozesFinishedSound();
                    }
                }
                break;
        }
    }

    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void planifySecurityAlarmIn30Sec(long alarmId, int alarmMode) {
        Intent broadcast = new Intent(context, AlarmBroadcastReceiver.class);
        broadcast.putExtra("_id", alarmId);
        broadcast.putExtra("prefId", alarmMode);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) alarmId, broadcast,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calNow = Calendar.getInstance();

        alarmManager.cancel(alarmIntent);
        // Below KITKAT, set is already exact; KITKAT to L need setExact; M and later use
        // setExactAndAllowWhileIdle so the broadcast can fire in Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis() + 30
                        * DateUtils.SECOND_IN_MILLIS, alarmIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis() + 30
                        * DateUtils.SECOND_IN_MILLIS, alarmIntent);
        } else
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis() + 30
                    * DateUtils.SECOND_IN_MILLIS, alarmIntent);
    }

    private void startAlarmIfRinging() {
        String selection = "isringing=?";

        String[] selectionArgs = {"1"};
        Cursor cur = resolver
                .query(AlarmContract.Alarms.CONTENT_URI, null, selection, selectionArgs, null);

        if (cur.moveToFirst()) {
            int alarmMode;
            // Running merged mode, starting at -1; getPriorMode folds in each ringing row.
            int mode = -1;
            int id;

            // After the loop, id and alarmMode hold the last row's values, not the winner's.
            // Example: rows (3, CALM) and (5, INFO) give mode CALM, but the backup broadcast is
            // set for id 5 with INFO.
            do {
                alarmMode = cur.getInt(cur.getColumnIndex("prefId"));
                id = cur.getInt(cur.getColumnIndex("_id"));

                mode = getPriorMode(mode, alarmMode);

            } while (cur.moveToNext());

            AlarmPreferences.setAlarmMode(mode);
            AlarmPreferences prefs = new AlarmPreferences(context, mode);

            SharedPreferences alarmPrefs = context.getSharedPreferences("SALAlarmFragment", Context.MODE_PRIVATE);
            // Resets the remaining snoozes to the merged mode's limit; commit writes
            // synchronously.
            alarmPrefs.edit().putInt("SNOOZES_LEFT", prefs.getSnoozesLimit()).commit();

            // An existing thread with the same mode keeps playing untouched, so a repeated start
            // does not restart the sound.
            if (soundManager != null) {
                if (mode != soundManager.getAlarmMode()) {
                    soundManager.stopWorking();
                    soundManager = new AlarmSoundManagerThread(context, mode);
                    soundManager.start();
                }
            } else {
                soundManager = new AlarmSoundManagerThread(context, mode);
                soundManager.start();
            }

            planifySecurityAlarmIn30Sec(id, alarmMode);
        }

        cur.close();
    }

    /**
     * Cancels every ringing alarm; the sound manager is stopped on the first row, and later rows
     * find it null.
     */
    private void stopAlarmIfRinging() {
        String selection = "isringing=?";

        String[] selectionArgs = {"1"};
        Cursor cur = resolver
                .query(AlarmContract.Alarms.CONTENT_URI, null, selection, selectionArgs, null);

        if (cur.moveToFirst()) {
            int id;

            do {
                id = cur.getInt(cur.getColumnIndex("_id"));
                cancelAlarm(id);

                if (this.soundManager != null) {
                    soundManager.stopWorking();
                    soundManager = null;
                }
            } while (cur.moveToNext());
        }

        cur.close();
    }

    // Picks the mode with the higher priority: extreme first, then calm, custom and info.
    private int getPriorMode(int mode, int alarmMode) {
        // The result changes only when alarmMode outranks the current mode; an equal or unknown
        // alarmMode leaves it as is. Example: mode CUSTOM with alarmMode CALM gives CALM, and mode
        // EXTREME with alarmMode CALM stays EXTREME.
        int result = mode;

        if ((alarmMode == AlarmPreferences.ALARM_MODE_EXTREME)
                || (alarmMode == AlarmPreferences.ALARM_MODE_CALM
                        && mode != AlarmPreferences.ALARM_MODE_EXTREME)
                || (alarmMode == AlarmPreferences.ALARM_MODE_CUSTOM
                        && mode != AlarmPreferences.ALARM_MODE_EXTREME
                        && mode != AlarmPreferences.ALARM_MODE_CALM)
                || (alarmMode == AlarmPreferences.ALARM_MODE_INFO
                        && mode != AlarmPreferences.ALARM_MODE_EXTREME
                        && mode != AlarmPreferences.ALARM_MODE_CALM
                        && mode != AlarmPreferences.ALARM_MODE_CUSTOM))
            result = alarmMode;

        return result;
    }

    /**
     * Cancels the pending broadcast of the alarm and clears its ringing flag. Alarms repeated on
     * some days of the week stay enabled, one-time alarms get disabled.
     *
     * @param alarmId Id of the alarm to be cancelled out.
     */
    private void cancelAlarm(long alarmId) {
        Intent broadcast = new Intent(context, AlarmBroadcastReceiver.class);
        broadcast.putExtra("_id", alarmId);
        // Extras do not count toward PendingIntent identity, so the same component and request
        // code match the backup from planifySecurityAlarmIn30Sec and cancel it.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) alarmId, broadcast,
                PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(alarmIntent);

        try {
            // Used when the row is missing; it counts as a repeating alarm, so enabled is set to
            // 1.
            String weekMask = "1111111";
            String where = "_id=?";

            String[] selectionArgs = {String.valueOf(alarmId)};
            Cursor cur = resolver
                    .query(AlarmContract.Alarms.CONTENT_URI, null, where, selectionArgs,
                            null);

            if (cur.moveToFirst()) {
                weekMask = cur.getString(cur.getColumnIndex("dayOfWeek"));
            }

            cur.close();

            // Example: dayOfWeek "0000000" writes enabled 0, while "0100000" keeps it at 1.
            boolean hasWeekMask = !weekMask.equals("0000000");

            ContentValues values = new ContentValues();
            values.put("enabled", hasWeekMask ? 1 : 0);
            values.put("isringing", 0);

            resolver.update(AlarmContract.Alarms.CONTENT_URI, values, where, selectionArgs);
        } catch (Exception ex) {
            // failures while updating the alarm are ignored
        }
    }
}
