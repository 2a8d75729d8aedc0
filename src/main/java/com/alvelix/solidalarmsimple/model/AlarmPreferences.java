/*
 * Loads the settings of one alarm mode from the default SharedPreferences into fields that callers
 * read through getters. Each key gets the mode number appended, so mode 1 reads pref_wb_time1 and
 * every mode keeps its own values. Numbers are stored as strings and parsed with Long.valueOf or
 * Integer.valueOf, so a stored non-numeric string makes the constructor throw
 * NumberFormatException. Separately, a static current mode is shared across the process through
 * synchronized accessors.
 */
package com.alvelix.solidalarmsimple.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preferences loader for current alarm.
 * 
 */
public class AlarmPreferences {
	// Preference names //
	private static final String PREF_WB_ENABLED = "pref_wb_enabled";
	private static final String PREF_WB_TIME = "pref_wb_time";
	private static final String PREF_SL_DELAY = "pref_sl_delay";
	private static final String PREF_SL_LIMIT = "pref_sl_limit";
	private static final String PREF_SWU_ENABLED = "pref_swu_enabled";
	private static final String PREF_WE_LIMIT = "pref_we_limit";
	private static final String PREF_WE_COMPLEXITY = "pref_we_complexity";
	private static final String PREF_EWU_ENABLED = "pref_ewu_enabled";
	private static final String PREF_EWU_CUSTOM_ENABLED = "pref_ewu_usecustomsound";
	private static final String PREF_EWU_SOUND = "pref_ewu_sound";
	private static final String PREF_DEV_VIBRO_ENABLED = "pref_dev_vibro_enabled";

	// Alarm modes //
	/** This alarm works as an average alarm */
	public static final int ALARM_MODE_CALM = 0;
	/** This alarm wakes up you to death */
	public static final int ALARM_MODE_EXTREME = 1;
	/** This alarm does nothing but provides info */
	public static final int ALARM_MODE_INFO = 2;
	/** This alarm is customizable */
	public static final int ALARM_MODE_CUSTOM = 3;

	// Disabler types
	public static final int TURNOFF_MODE_MATH = 0;

	// Current alarm mode
	private static int ALARM_MODE = 0;

	/**
	 * Field initialisers match the defaults passed to the preference getters. They stay in place
	 * for any mode number the switch does not handle.
	 */
	private boolean wrongBoxEnabled = true;

	private long wrongBoxTime = 10000;

	private int snoozesLimit = 3;

	private long snoozeDelay = 60000;

	private int disablersCount = 3;
	private int disablersComplexity = 0;

	private boolean vibroEnabled = true;

	private String easyWakeSound = "";
	private boolean easyWakeCustomSoundEnabled = false;

	private boolean easyWakeUpEnabled = true;
	private boolean hardWakeUpEnabled = true;

	private boolean disablerEnabled = true;

	/**
	 * Loads preferences into fields
	 * 
	 * @param alarmMode
	 *            mode whose preferences are loaded
	 */
	public AlarmPreferences(Context context, int alarmMode) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Mode 0 gives suffix 0, so the keys read are pref_wb_enabled0, pref_wb_time0 and so on.
		String suf = String.valueOf(alarmMode);

		switch (alarmMode) {
		case ALARM_MODE_CALM:
			wrongBoxEnabled = prefs.getBoolean(PREF_WB_ENABLED + suf, true);
			wrongBoxTime = Long.valueOf(prefs.getString(PREF_WB_TIME + suf, "10000"));
			snoozeDelay = Long.valueOf(prefs.getString(PREF_SL_DELAY + suf, "60000"));
			snoozesLimit = Integer.valueOf(prefs.getString(PREF_SL_LIMIT + suf, "3"));
			disablersCount = Integer.valueOf(prefs.getString(PREF_WE_LIMIT + suf, "3"));
			disablersComplexity = Integer.valueOf(prefs.getString(PREF_WE_COMPLEXITY + suf, "0"));
			vibroEnabled = prefs.getBoolean(PREF_DEV_VIBRO_ENABLED + suf, true);
			easyWakeSound = prefs.getString(PREF_EWU_SOUND + suf, "");
			easyWakeCustomSoundEnabled = prefs.getBoolean(PREF_EWU_CUSTOM_ENABLED + suf, false);

			easyWakeUpEnabled = true;
			hardWakeUpEnabled = true;
			disablerEnabled = true;
			break;

		// Extreme mode skips the easy-wake sound settings, which keep their initial values, and
		// turns off the easy wake stage.
		case ALARM_MODE_EXTREME:
			wrongBoxEnabled = prefs.getBoolean(PREF_WB_ENABLED + suf, true);
			wrongBoxTime = Long.valueOf(prefs.getString(PREF_WB_TIME + suf, "10000"));

			snoozeDelay = Long.valueOf(prefs.getString(PREF_SL_DELAY + suf, "60000"));
			snoozesLimit = Integer.valueOf(prefs.getString(PREF_SL_LIMIT + suf, "3"));

			disablersCount = Integer.valueOf(prefs.getString(PREF_WE_LIMIT + suf, "3"));
			disablersComplexity = Integer.valueOf(prefs.getString(PREF_WE_COMPLEXITY + suf, "0"));
			vibroEnabled = prefs.getBoolean(PREF_DEV_VIBRO_ENABLED + suf, true);

			easyWakeUpEnabled = false;
			hardWakeUpEnabled = true;
			disablerEnabled = true;
			break;

		// Info mode ignores stored disabler counts and forces zero, with hard wake and the
		// disabler both off.
		case ALARM_MODE_INFO:
			wrongBoxEnabled = prefs.getBoolean(PREF_WB_ENABLED + suf, true);
			wrongBoxTime = Long.valueOf(prefs.getString(PREF_WB_TIME + suf, "10000"));

			snoozeDelay = Long.valueOf(prefs.getString(PREF_SL_DELAY + suf, "60000"));
			snoozesLimit = Integer.valueOf(prefs.getString(PREF_SL_LIMIT + suf, "3"));

			disablersCount = 0;
			disablersComplexity = 0;

			vibroEnabled = prefs.getBoolean(PREF_DEV_VIBRO_ENABLED + suf, true);

			easyWakeSound = prefs.getString(PREF_EWU_SOUND, "");
			easyWakeCustomSoundEnabled = prefs.getBoolean(PREF_EWU_CUSTOM_ENABLED, false);

			easyWakeSound = prefs.getString(PREF_EWU_SOUND + suf, "");
			easyWakeCustomSoundEnabled = prefs.getBoolean(PREF_EWU_CUSTOM_ENABLED + suf, false);

			easyWakeUpEnabled = true;
			hardWakeUpEnabled = false;
			disablerEnabled = false;
			break;

		case ALARM_MODE_CUSTOM:
			wrongBoxEnabled = prefs.getBoolean(PREF_WB_ENABLED + suf, true);
			wrongBoxTime = Long.valueOf(prefs.getString(PREF_WB_TIME + suf, "10000"));
			snoozeDelay = Long.valueOf(prefs.getString(PREF_SL_DELAY + suf, "60000"));
			snoozesLimit = Integer.valueOf(prefs.getString(PREF_SL_LIMIT + suf, "3"));
			disablersCount = Integer.valueOf(prefs.getString(PREF_WE_LIMIT + suf, "3"));
			disablersComplexity = Integer.valueOf(prefs.getString(PREF_WE_COMPLEXITY + suf, "0"));
			vibroEnabled = prefs.getBoolean(PREF_DEV_VIBRO_ENABLED + suf, true);
			easyWakeSound = prefs.getString(PREF_EWU_SOUND + suf, "");
			easyWakeCustomSoundEnabled = prefs.getBoolean(PREF_EWU_CUSTOM_ENABLED + suf, false);

			easyWakeUpEnabled = prefs.getBoolean(PREF_EWU_ENABLED + suf, true);
			hardWakeUpEnabled = prefs.getBoolean(PREF_SWU_ENABLED + suf, true);
			// Turning both stages off is not allowed. If the user turns off both, both are turned
			// back on, so at least one stage always runs.
			if (!(easyWakeUpEnabled || hardWakeUpEnabled)) {
				easyWakeUpEnabled = true;
				hardWakeUpEnabled = true;
			}

			disablerEnabled = true;
			break;
		}

	}

	public boolean isWrongBoxEnabled() {
		return wrongBoxEnabled;
	}

	public long getWrongBoxTime() {
		return wrongBoxTime;
	}

	public int getSnoozesLimit() {
		return snoozesLimit;
	}

	public long getSnoozeDelay() {
		return snoozeDelay;
	}

	public int getDisablersCount() {
		return disablersCount;
	}

	public boolean isVibroEnabled() {
		return vibroEnabled;
	}

	/**
	 * Reads the process-wide mode held in a static field, separate from the mode passed to the
	 * constructor. Both accessors synchronize on the class, so a value set on one thread is seen
	 * by the next reader.
	 */
	public synchronized static int getAlarmMode() {
		return ALARM_MODE;
	}

	public synchronized static void setAlarmMode(int alarmMode) {
		ALARM_MODE = alarmMode;
	}

	public String getEasyWakeSound() {
		return easyWakeSound;
	}

	public boolean isEasyWakeCustomSoundEnabled() {
		return easyWakeCustomSoundEnabled;
	}

	public boolean isEasyWakeUpEnabled() {
		return easyWakeUpEnabled;
	}

	public boolean isHardWakeUpEnabled() {
		return hardWakeUpEnabled;
	}

	public boolean isDisablerEnabled() {
		return disablerEnabled;
	}

	public int getDisablersComplexity() {
		return disablersComplexity;
	}
}
