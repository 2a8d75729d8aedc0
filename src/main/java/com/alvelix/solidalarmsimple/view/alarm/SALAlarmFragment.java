/*
 * Shows the ringing screen with stop and snooze buttons and forwards clicks to the host activity
 * through the InterfaceDisableAlarm listener captured in onAttach. The snooze allowance is read
 * from the mode's preferences in onCreate and counted down on each free snooze, and the button
 * caption is rebuilt after every click. The inflated view is kept in a static field shared across
 * instances and is detached from its old parent before reuse.
 */
package com.alvelix.solidalarmsimple.view.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alvelix.solidalarmcore.analytics.AlarmScreen;
import com.alvelix.solidalarmcore.analytics.AnalyticsApplication;
import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.model.AlarmPreferences;
import com.alvelix.solidalarmsimple.view.disablers.InterfaceDisableAlarm;

/**
 * Basic Alarm fragment - the main screen to be shown to the user when alarm
 * rings
 *
 */

public class SALAlarmFragment extends Fragment implements View.OnClickListener  {
    /**
     * Static, so a later instance can reuse it; a view can only have one parent, hence the detach
     * in onCreateView.
     */
    private static View view;
    Button btnOff;
    Button btnSnooze;
    public int snoozes_left = 0;
    private InterfaceDisableAlarm listener;
	private AlarmPreferences prefs;

	/**
     * Reuses the fragment view for reducing time needed to show it
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        // If inflation throws InflateException, the previously cached view is kept and returned.
        try {
            view = inflater.inflate(R.layout.fragment_alarm, container, false);
        } catch (InflateException e) {
            /* view is already there, just return it as it is */
        }
        btnOff = (Button) view.findViewById(R.id.btnStopAlarm);
        btnOff.setOnClickListener(this);
        btnSnooze = (Button) view.findViewById(R.id.btnDelayAlarm);
        btnSnooze.setOnClickListener(this);
        setSnoozeCaption();
        return view;
    }

    /**
     * Changing "snooze" button caption according to snoozes left
     */
    private void setSnoozeCaption() {
        // With a count above zero, the caption shows the count in parentheses on a second line at
        // 30sp; at zero it shows the no-snoozes text at 20sp.
        if (snoozes_left > 0) {
            btnSnooze.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            btnSnooze.setText(this.getString(R.string.squeze) + "\n(" + String.valueOf(snoozes_left) + " "
                    + this.getString(R.string.left) + ")");
        } else {
            btnSnooze.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            btnSnooze.setText(this.getString(R.string.no_snoozes_left));
        }
    }

    /**
     * Initializing necessary shared preferences and snoozes count
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AlarmPreferences(getActivity(), AlarmPreferences.getAlarmMode());
        // Read only when the fragment is created, so the count carries over when the view is
        // recreated.
        snoozes_left = prefs.getSnoozesLimit();
    }

    /**
     * Reporting the alarm screen to analytics
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AnalyticsApplication) getActivity().getApplication()).sendScreen(AlarmScreen.FRAGMENT_ALARM_RINGING);
    }

    /**
     * Notifying listener with snooze or dismiss button click
     */
    @Override
    public void onClick(View v) {
        // Compared by identity; any click that is not on the stop button is handled as a snooze.
        if (v == btnOff) {
            if (prefs.isDisablerEnabled()) {
                listener.showDisableFragment();
            } else {
                listener.onDisableAlarm();
            }
        } else {
            // For example, with a limit of 2, two clicks call snooze(true) and leave 1 and then 0;
            // every later click calls snooze(false) and the count stays at 0.
            if (snoozes_left > 0) {
                listener.snooze(true);
                snoozes_left--;
            } else {
                listener.snooze(false);
            }
            setSnoozeCaption();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a message naming the
            // activity.
            listener = (InterfaceDisableAlarm) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement InterfaceDisableAlarm");
        }
    }
}
