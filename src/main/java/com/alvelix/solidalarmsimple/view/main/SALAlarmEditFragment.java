/*
 * Lets the user change or remove one stored alarm, identified by the id passed to newInstance.
 * onCreate loads that row's day mask, time and prefId through the content resolver into fields.
 * onCreateView then uses those fields to set the time picker and day toggles, so onCreate must run
 * first. The save menu item writes the picker time and toggles back with an update, and any other
 * item deletes the row. Both paths then notify the host activity through onAlarmSaved.
 */
package com.alvelix.solidalarmsimple.view.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.model.AlarmContract;
import com.alvelix.solidalarmsimple.model.AlarmPreferences;
import com.alvelix.solidalarmsimple.model.CommonAlarmPreferences;

import java.sql.Time;
import java.util.Date;

public class SALAlarmEditFragment extends SherlockFragment implements
		TimePicker.OnTimeChangedListener, MenuItem.OnMenuItemClickListener {

	/**
	 * Argument key under which newInstance stores the alarm id and onCreate reads it back.
	 */
	private static final String BUNDLE_ALARM_ID = "BUNDLE_ALARM_ID";
	Vibrator vibrator;

	private MenuItem itemSet;
	private MenuItem itemDelete;
	private InterfaceMainActivity activityInterface;
	private CommonAlarmPreferences prefs;
	TimePicker picker;
	ContentResolver resolver;
	AlarmManager alarm;
	/**
	 * Time of the loaded alarm; only its hour and minute are pushed into the picker.
	 */
	private Date time;
	/**
	 * Seven-character day mask as stored in the dayOfWeek column, one '0' or '1' per day toggle.
	 */
	private String mask;
	private ToggleButton btnOneTimeAlarm;
	private ToggleButton btnDay1;
	private ToggleButton btnDay2;
	private ToggleButton btnDay3;
	private ToggleButton btnDay4;
	private ToggleButton btnDay5;
	private ToggleButton btnDay6;
	private ToggleButton btnDay7;
	private LinearLayout panel;
	/**
	 * Row id of the alarm being edited, used as the only selection argument for the query, the
	 * update and the delete.
	 */
	private int alarmId = 0;

	/**
	 * Stores the id in the argument bundle, which Android keeps with the fragment when it
	 * re-creates it.
	 */
	public static SALAlarmEditFragment newInstance(int id)
	{
		SALAlarmEditFragment f = new SALAlarmEditFragment();

		Bundle args = new Bundle();
		args.putInt(BUNDLE_ALARM_ID, id);

		f.setArguments(args);

		return f;
	}

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_alarm_edit, container,
				false);

		btnOneTimeAlarm = (ToggleButton) view.findViewById(R.id.btnOneTime);
		btnDay1 = (ToggleButton) view.findViewById(R.id.btnDay1);
		btnDay2 = (ToggleButton) view.findViewById(R.id.btnDay2);
		btnDay3 = (ToggleButton) view.findViewById(R.id.btnDay3);
		btnDay4 = (ToggleButton) view.findViewById(R.id.btnDay4);
		btnDay5 = (ToggleButton) view.findViewById(R.id.btnDay5);
		btnDay6 = (ToggleButton) view.findViewById(R.id.btnDay6);
		btnDay7 = (ToggleButton) view.findViewById(R.id.btnDay7);
		panel = (LinearLayout) view.findViewById(R.id.panelDays);

		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");
		btnOneTimeAlarm.setTypeface(tf);
		btnDay1.setTypeface(tf);
		btnDay2.setTypeface(tf);
		btnDay3.setTypeface(tf);
		btnDay4.setTypeface(tf);
		btnDay5.setTypeface(tf);
		btnDay6.setTypeface(tf);
		btnDay7.setTypeface(tf);


		// Hides the day panel while one-time is checked; INVISIBLE rather than GONE keeps its
		// space, so the layout does not shift.
		btnOneTimeAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				panel.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
			}
		});
		picker = (TimePicker) view.findViewById(R.id.timeSelector);
		picker.setOnTimeChangedListener(this);
		picker.setIs24HourView(true);
		// Relies on onCreate having filled time from the database row before the view is built.
		picker.setCurrentHour(time.getHours());
		picker.setCurrentMinute(time.getMinutes());
		// Keeps the picker's inner fields from taking focus.
		picker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		// Sets the toggles and panel from the mask loaded in onCreate.
		decodeMask(mask);
		return view;

	}
	/**
	 * Inverse of getWeekMask. "0000000" checks the one-time toggle and hides the panel, and any
	 * other mask shows the panel. Then char i sets day toggle i+1, so "1010000" checks days 1 and
	 * 3 only. The mask must have at least seven chars, or charAt throws.
	 */
	private void decodeMask(String mask) {
		// An all-zero mask marks a one-time alarm
		if (mask.equals("0000000")) {
			btnOneTimeAlarm.setChecked(true);
			panel.setVisibility(View.INVISIBLE);
		} else {
			btnOneTimeAlarm.setChecked(false);
			panel.setVisibility(View.VISIBLE);
		}
		btnDay1.setChecked(mask.charAt(0) == '1' ? true : false);
		btnDay2.setChecked(mask.charAt(1) == '1' ? true : false);
		btnDay3.setChecked(mask.charAt(2) == '1' ? true : false);
		btnDay4.setChecked(mask.charAt(3) == '1' ? true : false);
		btnDay5.setChecked(mask.charAt(4) == '1' ? true : false);
		btnDay6.setChecked(mask.charAt(5) == '1' ? true : false);
		btnDay7.setChecked(mask.charAt(6) == '1' ? true : false);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Read before anything else because the query below selects on it.
		alarmId = getArguments().getInt(BUNDLE_ALARM_ID);

		setHasOptionsMenu(true);
		
		prefs = new CommonAlarmPreferences(getActivity());
		
		vibrator = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);
		alarm = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);

        resolver = getActivity().getContentResolver();
        
        String selection = "_id= ?";
        String[] selectionArgs = { String.valueOf(alarmId) };
        
        // A null projection returns all columns; the column names read below must match the
        // provider's.
        Cursor cur = resolver.query(AlarmContract.Alarms.CONTENT_URI, null, selection, selectionArgs, null);

        	if(cur.moveToFirst())
        	{
        		mask = cur.getString(cur.getColumnIndex("dayOfWeek"));
        		long timeMS = cur.getLong(cur.getColumnIndex("time"));
        		time = new Date(timeMS);
        		int prefId = cur.getInt(cur.getColumnIndex("prefId"));
        		// Hands the stored prefId to the static AlarmPreferences.setAlarmMode.
        		AlarmPreferences.setAlarmMode(prefId);
        	}
        	
        cur.close();
        
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute) {
		// Gives a 50 ms tick on each picker change, only when vibration is enabled in the shared
		// prefs.
		if (vibrator != null && prefs.isVibroEnabled()) {
			vibrator.vibrate(50);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement InterfaceMainActivity, or this cast throws
		// ClassCastException.
		activityInterface = (InterfaceMainActivity) getActivity();
		super.onAttach(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		String strSave;

		// isAdded guards getString; when the fragment is detached, fixed English labels are used.
		strSave = isAdded() ? getString(R.string.ok) : "Save";
		// Both items share item id 0, so onMenuItemClick tells them apart by object identity.
		itemSet = menu.add(0, 0, 1, strSave);
		itemSet.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemSet.setOnMenuItemClickListener(this);

		itemDelete = menu.add(0, 0, 2, isAdded() ? getString(R.string.delete)
				: "Delete");
		itemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemDelete.setOnMenuItemClickListener(this);

	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (vibrator != null) {
			// The pattern alternates off and on times in ms, starting with an off time of 0. For
			// save it runs 2, 4, …, 38 (rising), and for delete 38, 36, …, 2 (falling). Either
			// pattern sums to 380 ms, and repeat index -1 plays it once.
			long[] pattern = new long[20];
			pattern[0] = 0;
			for (int i = 1; i < pattern.length; i++) {
				pattern[i] = item == itemSet ? (i * 2) : (40 - i * 2);
			}
			if (prefs.isVibroEnabled()) {
				vibrator.vibrate(pattern, -1);
			}

		}
        if(item == itemSet)
        {

    		// Starts from now and replaces only hour and minute in local time, so date, seconds
    		// and millis come from the current moment. At 14:05:30, picking 07:00 stores today
    		// 07:00:30.
    		Time time = new Time(System.currentTimeMillis());
    		time.setHours(picker.getCurrentHour());
    		time.setMinutes(picker.getCurrentMinute());
            long timeMs = time.getTime();
            
            String selection = "_id= ?";
            String[] selectionArgs = { String.valueOf(alarmId) };
            
            ContentValues values = new ContentValues();
            values.put("description", "");
            values.put("time", timeMs);
            values.put("dayOfWeek", getWeekMask());
            values.put("enabled", 1);
            // Every save writes enabled = 1 and the calm mode constant as prefId.
            values.put("prefId", AlarmPreferences.ALARM_MODE_CALM);
            
            resolver.update(AlarmContract.Alarms.CONTENT_URI, values, selection, selectionArgs);
        }
        else
        {
            String selection = "_id= ?";
            String[] selectionArgs = { String.valueOf(alarmId) };
            
        	// Any item other than itemSet lands here and removes the row.
        	resolver.delete(AlarmContract.Alarms.CONTENT_URI, selection, selectionArgs);
        }
			// Called after both update and delete, so the host handles a deletion the same way as
			// a save.
			activityInterface.onAlarmSaved();
			return true;
	}
	/**
	 * Builds the mask that decodeMask reads. It is "0000000" when one-time is checked, else one
	 * char per day toggle in order 1 to 7. For example, days 2 and 7 on gives "0100001".
	 */
	private String getWeekMask() {
		String str = "";

		if (btnOneTimeAlarm.isChecked())
			str += "0000000";
		if (btnOneTimeAlarm.isChecked() == false) {
			str += btnDay1.isChecked() ? "1" : "0";
			str += btnDay2.isChecked() ? "1" : "0";
			str += btnDay3.isChecked() ? "1" : "0";
			str += btnDay4.isChecked() ? "1" : "0";
			str += btnDay5.isChecked() ? "1" : "0";
			str += btnDay6.isChecked() ? "1" : "0";
			str += btnDay7.isChecked() ? "1" : "0";
		}
		return str;
	}
}
