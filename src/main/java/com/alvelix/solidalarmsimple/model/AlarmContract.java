/*
 * Gathers the authority, content URIs, MIME types and column names that callers and
 * AlarmContentProvider share. The alarm column names are the same strings AlarmSqlHelper uses to
 * build its tables.
 */
package com.alvelix.solidalarmsimple.model;

import android.net.Uri;

/**
 * Class links main components of model
 * 
 */
public class AlarmContract {
	private static final String PACKAGE = "com.alvelix.solidalarmsimple";

	public static final String AUTHORITY = PACKAGE + ".alarmprovider";

	public static final class Alarms {
		public static final String PATH = "alarms";
		public static final String MIMETYPE = "com.alvelix.solidalarmsimple/alarmitem";
		public static final Uri CONTENT_URI = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(PATH).build();

	}

	public static final class Profiles {
		public static final String PATH = "profiles";
		public static final String MIMETYPE = "com.alvelix.solidalarmsimple/profileitem";
		public static final Uri CONTENT_URI = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(PATH).build();
	}

	public static final class CommonDatatypes {
		public static final class AlarmItem {

			/**
			 * Same string as Alarms.MIMETYPE, which the provider's getType returns.
			 */
			public static final String CONTENT_ITEM_TYPE = "com.alvelix.solidalarmsimple/alarmitem";
			public final static String KEY_ID = "_id";
			public final static String KEY_DESCRIPTION = "description";
			/**
			 * Holds a seven-character mask of '0' and '1' with Monday first, read by the provider
			 * when scheduling.
			 */
			public final static String KEY_DAYOFWEEK = "dayOfWeek";
			public final static String KEY_TURNOFFID = "turnoffId";
			/**
			 * Milliseconds. The provider reads only the hour and minute and overwrites the value
			 * with the next firing time.
			 */
			public final static String KEY_TIMEOFDAY = "time";
			public final static String KEY_ALARMTIMESET = "alarmTimeSet";
			public final static String KEY_PREFID = "prefId";
			public final static String KEY_ENABLED = "enabled";

		}

		public static final class ProfileItem {
			public static final String CONTENT_ITEM_TYPE = "com.alvelix.solidalarmsimple/profileitem";
			public static final String KEY_ID = "_id";
			public static final String KEY_NAME = "name";
			public static final String KEY_ENABLENOTIFIER = "enableNotifier";
			public static final String KEY_ENABLEDISABLER = "enableDisabler";
			public static final String KEY_DISABLERID = "disablerId";
		}
	}
}
