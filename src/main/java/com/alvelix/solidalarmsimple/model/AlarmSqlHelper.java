/*
 * Creates and versions the SQLite database behind AlarmContentProvider, with one table for alarms
 * and one for profiles. onCreate builds both tables on first open. onUpgrade runs when
 * DATABASE_VERSION rises above the stored version; it drops and recreates both tables, so all
 * alarm and profile rows are lost.
 */
package com.alvelix.solidalarmsimple.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AlarmSqlHelper extends SQLiteOpenHelper {

  private static final String TAG = "AlarmSqlHelper";

  public static final String DATABASE_NAME = "db_alarms_simple";
  public static final int DATABASE_VERSION = 1;

  private static final String INFO_DATABASE_UPDATED = "Database is upgraded. ";

  /**
   * Column names match AlarmContract.CommonDatatypes.AlarmItem, plus isringing, which has no key
   * there.
   */
  public static final String TABLE_ALARMS = "tb_alarms";
  public static final String AL_KEY_ID = "_id";
  public static final String AL_KEY_DESCRIPTION = "description";
  public static final String AL_KEY_DAYOFWEEK = "dayOfWeek";
  public static final String AL_KEY_TURNOFFID = "turnoffId";
  public static final String AL_KEY_TIME = "time";
  public static final String AL_KEY_ALARMTIMESET = "alarmTimeSet";
  public static final String AL_KEY_PREFID = "prefId";
  public static final String AL_KEY_ENABLED = "enabled";
  public static final String AL_KEY_ISRINGING = "isringing";

  public static final String TABLE_PROFILES = "tb_profiles";
  public static final String PR_KEY_ID = "_id";
  public static final String PR_KEY_NAME = "name";
  public static final String PR_KEY_ENABLENOTIFIER = "enableNotifier";
  public static final String PR_KEY_ENABLEDISABLER = "enableDisabler";
  public static final String PR_KEY_DISABLERID = "disablerId";

	/**
	 * AUTOINCREMENT keeps deleted ids from being reused, and the provider uses each id as the
	 * request code of its scheduled alarm.
	 */
	public static final String CREATE_TABLE_ALARMS = "create table "
      + TABLE_ALARMS + " ("
			+ AL_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ AL_KEY_DESCRIPTION + " TEXT, "
			+ AL_KEY_TIME + " INTEGER, "
      + AL_KEY_DAYOFWEEK + " TEXT, "
      + AL_KEY_ALARMTIMESET + " INTEGER, "
      + AL_KEY_ENABLED + " INTEGER, "
			+ AL_KEY_PREFID + " INTEGER, "
      + AL_KEY_ISRINGING + " INTEGER, "
      + AL_KEY_TURNOFFID + " INTEGER );";

	public static final String CREATE_TABLE_PROFILES = "create table "
      + TABLE_PROFILES + " ("
      + PR_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ PR_KEY_NAME + " TEXT, "
      + PR_KEY_ENABLENOTIFIER + " INTEGER, "
			+ PR_KEY_ENABLEDISABLER + " INTEGER, "
      + PR_KEY_DISABLERID + " TEXT );";

	public static final String DROP_TABLE_ALARMS = "drop table "
      + TABLE_ALARMS;

	public static final String DROP_TABLE_PROFILES = "drop table "
      + TABLE_PROFILES;

	public AlarmSqlHelper(Context context) {

		// A null cursor factory means the default cursors are used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

  @Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(CREATE_TABLE_ALARMS);
		db.execSQL(CREATE_TABLE_PROFILES);
	}

  @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.i(TAG, INFO_DATABASE_UPDATED);
		db.execSQL(DROP_TABLE_ALARMS);
		db.execSQL(DROP_TABLE_PROFILES);
		db.execSQL(CREATE_TABLE_ALARMS);
		db.execSQL(CREATE_TABLE_PROFILES);
	}
}
