/*
 * Holds build flags, notification ids, preference keys, database names and numeric defaults shared
 * across the app. Several values are derived from IS_DEBUG_VERSION and IS_FREE_VERSION when the
 * class initializes. Changing one flag therefore changes intent action names and store ids
 * together.
 */
package com.zq.webdav.app;

public class MyConstants {
	public static final boolean IS_DEBUG_VERSION = false;

	/**
	 * Because of the literal false operand, FEATURE_CHECK_LICENSE below is always false whatever
	 * the debug flag is.
	 */
	public static final boolean IS_FREE_VERSION = true;
	/* feature licence check is disabled. */
	public static final boolean FEATURE_CHECK_LICENSE = false && !IS_DEBUG_VERSION;

	public static final boolean bSupportRingTone = true;
	public static final boolean bSupportIPV6 = false;
	/**
	 * Not final and not assigned here, so it reads 0 until other code sets it.
	 */
	public static int MAX_REQUEST_FREE;

	/**
	 * Each build variant gets its own action name for status broadcasts.
	 */
	public static final String RECEIVE_RUN_STATUS = IS_DEBUG_VERSION ? "com.zq.webdav_debug.ui.receive_status" : "com.zq.webdav.ui.receive_status";

	public static final String WEB_MESSAGE = "WEB_MESSAGE";//web message intent prefix
	/**
	 * A path containing this token is meant to be resolved per user, so one configured path can
	 * map to each user's own location.
	 */
	public static final String CURRENT_USER = "%user%";//placeholder for current user in path
	public static final String EVERY_ONE = "everyone";

	/**
	 * Notification id when running app.
	 */
	public static final int NOTIFICATION_APP = 1;
	/**
	 * Notification id when user has not bought free app and web application wants to show notification.
	 */
	public static final int NOTIFICATION_BUY_APP = 2;
	/**
	 * Distinct from 1 and 2, so posting a web message notification does not replace the
	 * running-app or buy-app notification.
	 */
	public static final int NOTIFICATION_WEB_MESSAGE = 3;

	/**
	 * Chooses the store id by flag: the debug id first, otherwise the free or paid id; ORDER_URL
	 * gets an empty id in debug builds.
	 */
	public static final String RATING_URL = "market://details?id="+(IS_DEBUG_VERSION?"com.zq.webdav.app_debug":(IS_FREE_VERSION ? "com.zq.webdav.app_free" : "com.zq.webdav.app"));
	public static final String ORDER_URL = "market://details?id="+(IS_DEBUG_VERSION?"":"com.zq.webdav.app_pro");

	//memo used for simple encryption of storage
	public static final String AES_SEED = "AES_SEED_PLACEHOLDER";

	//////memo config keys in settings and default values///////
	//last user settings for start directory, is either shared folder path or virtual path which accessable to any user.
	public static final String PREF_DIRECTORY = "prefDirectory";
	//start options: auto start server when app shows up or not.
	public static final String PREF_START = "prefStart";
	//server options: host name and ip address and port
	public static final String PREF_SERVER_HOST = "prefServerHost";
	public static final String PREF_SERVER_IP = "prefServerIP";
	public static final String PREF_SERVER_PORT = "prefServerPort";
	/**
	 * memo server root path, relative to sdcard path
	 */
	public static final String PREF_SERVER_ROOT = "prefServerRoot";
	//private preferences for configurations
	/**
	 * memo if play sound
	 */
	public static final String PREF_PLAYSOUND = "prefPlaysound";
	/**
	 * memo if vibrate
	 */
	public static final String PREF_VIBRATE = "prefVibrate";
	/**
	 * memo max limit file number
	 */
	public static final String PREF_LIMIT_FILE_NUM = "prefL_FN";
	/**
	 * memo file-time-limit to clear
	 */
	public static final String PREF_LIMIT_TIME_CLEAR = "prefL_TM";

	/**
	 * file&path name for dav property database file, without extension, ie "BestDAV_properties"
	 */
	public static final String DATABASE_NAME_DAV_PROP = "BestDAV_properties";
	/**
	 * file&path name for dav lock database file, without extension, ie "BestDAV_lock"
	 */
	public static final String DATABASE_NAME_DAV_LOCK = "BestDAV_lock";

	/**
	 * memo ring tone intent
	 */
	public static final String PREF_RINGTONE = "prefMessageringtone";

	/**
	 * max lock timeout if user does not set. 604800 = 7*24*3600(1week)
	 */
	public static final int DAV_MAX_LOCK_TIMEOUT = 604800;

	/** default max connections */
	public static final int DEFAULT_MAX_CONNECTIONS = 8;
	/** default port number if app set */
	public static final int DEFAULT_SERVER_PORT = 8080;

	/**
	 * max time to cache flush(unauthorized -> authorized)
	 */
	public static final int SESSION_AUTH_CACHE_TIME = 15;

}
