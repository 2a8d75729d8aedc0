/*
 * Creates a new alarm. The picker starts at the current hour and minute, and the one-time toggle
 * hides or shows seven day toggles. The single save item inserts a row through the content
 * resolver with the picked time and a seven-character day mask built from the toggles. It also
 * writes fixed enabled, alarmTimeSet and prefId values, then notifies the host activity through
 * onAlarmSaved. onCreate must run before the save path, because it sets up prefs, vibrator and
 * resolver.
 */
package com.alvelix.solidalarmsimple.view.main;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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

public class SALTimeChooserFragment extends SherlockFragment implements
		TimePicker.OnTimeChangedListener, MenuItem.OnMenuItemClickListener {

	Vibrator vibrator;

	private MenuItem itemSave;
	private InterfaceMainActivity activityInterface;
	private CommonAlarmPreferences prefs;
	TimePicker picker;
	ContentResolver resolver;
	private ToggleButton btnOneTimeAlarm;
	private ToggleButton btnDay1;
	private ToggleButton btnDay2;
	private ToggleButton btnDay3;
	private ToggleButton btnDay4;
	private ToggleButton btnDay5;
	private ToggleButton btnDay6;
	private ToggleButton btnDay7;
	private LinearLayout panel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_time_chooser, container,
				false);

		// The picker starts at the current local hour and minute.
		Time time = new Time(System.currentTimeMillis());

		picker = (TimePicker) view.findViewById(R.id.timeSelector);
		picker.setOnTimeChangedListener(this);
		picker.setIs24HourView(true);
		picker.setCurrentHour(time.getHours());
		picker.setCurrentMinute(time.getMinutes());
		// Keeps the picker's inner fields from taking focus.
		picker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		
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


		// INVISIBLE rather than GONE keeps the panel's space, so the picker does not move when the
		// toggle changes.
		btnOneTimeAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				panel.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
			}
		});
		return view;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Needed for onCreateOptionsMenu to be called.
		setHasOptionsMenu(true);

		
		prefs = new CommonAlarmPreferences(getActivity());
		
		
		vibrator = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);

		resolver = getActivity().getContentResolver();
		
		super.onCreate(savedInstanceState);

	}
	

	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute) {
		// Gives a 50 ms pulse per picker change, only when prefs report vibration enabled.
		if (vibrator != null && prefs.isVibroEnabled()) {
			vibrator.vibrate(50);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement InterfaceMainActivity, or this cast throws.
		activityInterface = (InterfaceMainActivity) getActivity();
		super.onAttach(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Falls back to a fixed label when the fragment is not added and resources cannot be read.
		itemSave = menu.add(0, 0, 1,
				isAdded() ? getString(R.string.ok) : "Save");
		itemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemSave.setOnMenuItemClickListener(this);

	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (vibrator != null) {
			// Off and on times in ms, starting with an off time of 0: on 2, off 4, on 6, and so on
			// up to 38, 380 ms in all. Repeat -1 plays it once.
			long[] pattern = new long[20];
			pattern[0] = 0;
			for (int i = 1; i < pattern.length; i++) {
				pattern[i] = i * 2;
			}
			if (prefs.isVibroEnabled()) {
				vibrator.vibrate(pattern, -1);
			}
		}
			
    		// Uses today's date with the picked hour and minute; seconds and millis stay from now.
    		// At 09:12:45, picking 06:30 gives today 06:30:45.
    		Time time = new Time(System.currentTimeMillis());
    		time.setHours(picker.getCurrentHour());
    		time.setMinutes(picker.getCurrentMinute());
            long timeMs = time.getTime();
           
            ContentValues values = new ContentValues();
            values.put("description", "");
            values.put("time", timeMs);
            values.put("dayOfWeek", getWeekMask());
            values.put("alarmTimeSet", 1);
            values.put("enabled", 1);
            values.put("prefId", AlarmPreferences.ALARM_MODE_CALM);
            
            // Inserts a new row; the provider assigns its id, which is not read here.
            resolver.insert(AlarmContract.Alarms.CONTENT_URI, values);

			activityInterface.onAlarmSaved();
		return true;
	}

	/**
	 * Returns "0000000" when one-time is checked, otherwise one '1' or '0' per day toggle in order
	 * 1 to 7. For example, days 1 to 5 on gives "1111100".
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
