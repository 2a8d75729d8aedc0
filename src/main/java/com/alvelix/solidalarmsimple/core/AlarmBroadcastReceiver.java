/*
 * Turns the armed alarm's broadcast into the ringing screen: the alarm id and prefId extras are
 * copied onto a new AlarmActivity intent, which AlarmScreenTest reads back as the activity's id
 * and mode.
 */
package com.alvelix.solidalarmsimple.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvelix.solidalarmsimple.model.AlarmContract;
import com.alvelix.solidalarmsimple.view.alarm.AlarmActivity;

/**
 * Receives the due alarm's broadcast and opens AlarmActivity with its id and mode.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent alarm = new Intent(context, AlarmActivity.class);
        // A missing extra is passed on as 0 rather than dropped.
        alarm.putExtra(AlarmContract.CommonDatatypes.AlarmItem.KEY_ID,
                intent.getLongExtra(AlarmContract.CommonDatatypes.AlarmItem.KEY_ID, 0));
        alarm.putExtra(AlarmContract.CommonDatatypes.AlarmItem.KEY_PREFID,
                intent.getIntExtra(AlarmContract.CommonDatatypes.AlarmItem.KEY_PREFID, 0));
        // A receiver has no task of its own to start an activity in.
        alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alarm);
    }
}
