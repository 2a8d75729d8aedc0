/*
 * Re-arming works by writing through the alarm provider: an update over the enabled rows makes the
 * provider arm each one, and then the status notification is rebuilt. MainScreenTest checks both
 * after a boot broadcast and after MainActivity starts.
 */
package com.alvelix.solidalarmsimple.core;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.alvelix.solidalarmsimple.model.AlarmContentProvider;
import com.alvelix.solidalarmsimple.model.AlarmContract;

/**
 * After a boot (and on each MainActivity resume) re-arms every enabled alarm and refreshes the
 * status notification.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ContentResolver resolver = context.getContentResolver();
        // Setting enabled to 1 on rows already at 1 changes no data, and the selection leaves
        // disabled rows untouched and unarmed.
        String selection = AlarmContract.CommonDatatypes.AlarmItem.KEY_ENABLED + "=?";
        String[] selectionArgs = {"1"};
        ContentValues values = new ContentValues();
        values.put(AlarmContract.CommonDatatypes.AlarmItem.KEY_ENABLED, 1);

        // The provider re-arms each row that update() touches.
        resolver.update(AlarmContract.Alarms.CONTENT_URI, values, selection, selectionArgs);
        AlarmContentProvider.createNotification(context, resolver);
    }
}
