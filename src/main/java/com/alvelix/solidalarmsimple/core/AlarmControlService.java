/*
 * Runs as a foreground service for as long as at least one alarm row is flagged isringing=1, and
 * hands the integer command in each start intent to an AlarmMessagesHandler built on its own
 * HandlerThread. A content observer on the alarms URI re-checks the ringing rows after every
 * change, and the service tears itself down once none are left. onCreate sets up the handler,
 * observer and resolver before onStartCommand uses them, and doDestroyStuff undoes that setup in
 * reverse.
 */
package com.alvelix.solidalarmsimple.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.model.AlarmContract;
import com.alvelix.solidalarmsimple.view.alarm.AlarmActivity;

/**
 * Service class responsible for starting/stopping alarm sounds
 *
 */
public class AlarmControlService extends Service {
    /**
     * Key for the command int; its value is compared with AlarmMessagesHandler's MSG_ constants,
     * and a missing extra reads as 0, which is MSG_START_ALARM.
     */
    public static final String EXTRA_MSG = "EXTRA_MSG";

    /**
     * Notification id passed to startForeground, which needs a non-zero id.
     */
    private static final int NOTIFICATION = 9228432;

    private HandlerThread thread;
    private AlarmMessagesHandler handler;

    private ContentObserver observer;

    private ContentResolver resolver;

    /**
     * onChange runs on the HandlerThread's looper because the observer is built with the handler,
     * so the ringing check there runs off the main thread.
     */
    private class AlarmContentObserver extends ContentObserver {
        public AlarmContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            cancelServiceIfNotRinging();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        startForeground(NOTIFICATION, getNotification());

        thread = new HandlerThread("AlarmMessagesHandlerThread");
        thread.start();
        // The handler's looper is the HandlerThread, but commands from onStartCommand bypass that
        // queue (see below).
        handler = new AlarmMessagesHandler(this, thread.getLooper());
        observer = new AlarmContentObserver(handler);

        resolver = getContentResolver();
        // Passing true also reports changes to descendant URIs, such as single alarm rows.
        resolver.registerContentObserver(AlarmContract.Alarms.CONTENT_URI, true, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Bundle extras = null;
        if (intent != null)
            extras = intent.getExtras();

        // A sticky restart delivers a null intent, so msg stays 0 and the handler starts the alarm
        // again if a row is still ringing.
        int msg = 0;
        if (extras != null)
            msg = extras.getInt(EXTRA_MSG);

        Log.i("AlarmControlService", "Received message  " + msg);

        cancelServiceIfNotRinging();

        // Calling handleMessage directly runs the command synchronously on the thread that called
        // onStartCommand, not on the HandlerThread.
        handler.handleMessage(Message.obtain(handler, msg));

        // START_STICKY asks the system to recreate the service after the process is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        doDestroyStuff();
    }

    @SuppressWarnings("deprecation")
    private void doDestroyStuff() {
        stopForeground(true);
        resolver.unregisterContentObserver(observer);
        thread.quit();
    }

    @SuppressWarnings("deprecation")
    private Notification getNotification() {
        CharSequence text = getText(R.string.alarm_ringing);
        Intent act = new Intent(this, AlarmActivity.class);
        // Tapping the notification opens AlarmActivity; request code 0 with flags 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, act, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.alarm_ringing)
                        .setContentTitle(text);
        mBuilder.setContentIntent(contentIntent);
        return mBuilder.build();
    }

    /**
     * An empty cursor means no alarm is ringing, and that is the only case that stops the service.
     */
    private void cancelServiceIfNotRinging() {
        String selection = "isringing=?";

        String[] selectionArgs = {"1"};
        Cursor cur = resolver
                .query(AlarmContract.Alarms.CONTENT_URI, null, selection, selectionArgs, null);

        if (!cur.moveToFirst()) {
            doDestroyStuff();
            this.stopSelf();
        }

        cur.close();
    }
}
