/*
 * Fills alarm list rows from a cursor. Each row shows the time in 24-hour form, the description, a
 * summary of weekdays, an icon chosen by alarm mode and enabled state, and an enable toggle.
 * swapCursor caches column indexes from each new cursor, and bindView reads every row through
 * them. When the toggle is flipped, the new enabled value is written back through the
 * ContentResolver to the alarms URI. The alarm id travels in the button's tag.
 */
package com.alvelix.solidalarmsimple.view.main;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.model.AlarmContract;
import com.alvelix.solidalarmsimple.model.AlarmPreferences;

import java.util.Date;

public class AlarmsListCursorAdapter extends ResourceCursorAdapter implements
        CompoundButton.OnCheckedChangeListener {
    /**
     * Column indexes are valid only after swapCursor has received a non-null cursor;
     * getColumnIndex returns -1 for a missing column.
     */
    private int descriptionColumn;
    private int timeColumn;
    private int daysColumn;
    private int idColumn;
    private int enabledColumn;
    private int prefIdColumn;
    ContentResolver resolver;

    /**
     * Localized labels are read once here so that bindView does no resource lookups for each row.
     */
    String strOneDay;
    String strDay1;
    String strDay2;
    String strDay3;
    String strDay4;
    String strDay5;
    String strDay6;
    String strDay7;

    private Typeface robotoTypeface;

    public AlarmsListCursorAdapter(Context context) {
        // Starts with no cursor and flags 0; rows appear only after swapCursor supplies data.
        super(context, R.layout.alarm_row, null, 0);
        // The font is loaded from assets once and reused for every row.
        robotoTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        resolver = context.getContentResolver();
        strOneDay = context.getString(R.string.one_time_alarm);
        strDay1 = context.getString(R.string.day1);
        strDay2 = context.getString(R.string.day2);
        strDay3 = context.getString(R.string.day3);
        strDay4 = context.getString(R.string.day4);
        strDay5 = context.getString(R.string.day5);
        strDay6 = context.getString(R.string.day6);
        strDay7 = context.getString(R.string.day7);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {

        final TextView txtTime = (TextView) view.findViewById(R.id.txtTime);
        final TextView txtDescription = (TextView) view
                .findViewById(R.id.txtDescription);
        final TextView txtDays = (TextView) view.findViewById(R.id.txtStatus);
        final ToggleButton btn = (ToggleButton) view
                .findViewById(R.id.btnEnable);
        final ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);

        txtDays.setTypeface(robotoTypeface);
        txtTime.setTypeface(robotoTypeface);
        txtDescription.setTypeface(robotoTypeface);

        // The time column holds epoch milliseconds; only hour and minute are shown.
        Date time = new Date(cursor.getLong(timeColumn));
        final String strDays = getDaysStr(cursor.getString(daysColumn));
        txtDays.setText(strDays);
        final String strTime = DateFormat.format("kk:mm", time).toString();
        final String strDescription = cursor.getString(descriptionColumn);
        final int alarmId = cursor.getInt(idColumn);
        // Only the stored value 1 counts as enabled; any other value means disabled.
        final boolean isEnabled = cursor.getInt(enabledColumn) == 1;
        final int prefId = cursor.getInt(prefIdColumn);

        txtTime.setText(strTime);
        txtDescription.setText(strDescription);

        btn.setOnCheckedChangeListener(null); // detach so setChecked doesn't
        // trigger a database update
        btn.setChecked(isEnabled);
        // The tag gives onCheckedChanged the alarm id. The listener is reattached only after
        // setChecked, so only later user taps write to the database.
        btn.setTag(alarmId);
        btn.setOnCheckedChangeListener(this);

        // Unknown modes return 0 instead of a drawable id.
        imgStatus.setImageResource(getAlarmModeBackground(prefId, isEnabled));

        view.setTag(alarmId);
        view.invalidate();
    }

    /**
     * Expects a mask of at least seven '0'/'1' characters, where position i selects the label
     * strDay(i+1). "0000000" means a one-time alarm. For example, "1000001" gives strDay1 + " " +
     * strDay7 + " ", with a trailing space.
     */
    private String getDaysStr(String mask) {
        String ret;
        if (mask.equals("0000000")) {
            ret = strOneDay;
        } else {
            ret = "";
            if (mask.charAt(0) == '1') {
                ret += strDay1 + " ";
            }
            if (mask.charAt(1) == '1')
                ret += strDay2 + " ";
            if (mask.charAt(2) == '1')
                ret += strDay3 + " ";
            if (mask.charAt(3) == '1')
                ret += strDay4 + " ";
            if (mask.charAt(4) == '1')
                ret += strDay5 + " ";
            if (mask.charAt(5) == '1')
                ret += strDay6 + " ";
            if (mask.charAt(6) == '1')
                ret += strDay7 + " ";
        }
        return ret;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates the same alarm_row layout passed to the constructor, without attaching it to
        // the parent.
        return LayoutInflater.from(context).inflate(
                R.layout.alarm_row, parent, false);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A null cursor leaves the old indexes in place, but it is still passed to super.
        if (newCursor != null) {
            descriptionColumn = newCursor
                    .getColumnIndex("description");
            timeColumn = newCursor.getColumnIndex("time");
            daysColumn = newCursor
                    .getColumnIndex("dayOfWeek");
            idColumn = newCursor.getColumnIndex("_id");
            prefIdColumn = newCursor.getColumnIndex("prefId");
            enabledColumn = newCursor
                    .getColumnIndex("enabled");
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {

        // Only buttons tagged in bindView carry an alarm id; other calls do nothing.
        if (resolver != null && button != null && button.getTag() != null) {
            int alarmId = (Integer) button.getTag();

            // Update the alarm's checked state within the database.
            String selection = "_id" + "= ?";

            String[] selectionArgs = {String.valueOf(alarmId)};
            ContentValues cv = new ContentValues();
            // Stored as 1 or 0, matching the enabled == 1 test in bindView.
            cv.put("enabled", checked ? 1 : 0);

            resolver.update(AlarmContract.Alarms.CONTENT_URI, cv, selection, selectionArgs);
            return;
        }
    }

    /**
     * Maps each of the four alarm modes to an on or off icon based on the enabled flag.
     */
    private int getAlarmModeBackground(int mode, boolean enabled) {
        switch (mode) {
            case AlarmPreferences.ALARM_MODE_CALM:
                return enabled ? R.drawable.soft_alarm : R.drawable.soft_alarm_off;
            case AlarmPreferences.ALARM_MODE_EXTREME:
                return enabled ? R.drawable.hard_alarm : R.drawable.hard_alarm_off;
            case AlarmPreferences.ALARM_MODE_INFO:
                return enabled ? R.drawable.notification_alarm : R.drawable.notification_alarm_off;
            case AlarmPreferences.ALARM_MODE_CUSTOM:
                return enabled ? R.drawable.custom_alarm : R.drawable.custom_alarm_off;
            default:
                return 0;
        }
    }


}
