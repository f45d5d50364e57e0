/*
 * Registers the app's default shared-preferences file with Android's backup framework under one
 * key, so BackupAgentHelper backs up and restores its values.
 */
package com.zq.webdav.app;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper {
	// A key to uniquely identify the set of backup data
	///////memo keys for DB and Files///////
	static final String DB_BACKUP_KEY = "BestDAV_DBs";
	static final String FILES_BACKUP_KEY = "BestDAV_Files";
	static final String PREFS_BACKUP_KEY = "BestDAV_Prefernces";

	// Allocate a helper and add it to the backup agent
	@Override
	  public void onCreate() {
		  // DEFAULT_PREFS names the preferences file whose contents the helper copies.
		  SharedPreferencesBackupHelper settings = new SharedPreferencesBackupHelper(this, DEFAULT_PREFS);
		  addHelper(PREFS_BACKUP_KEY, settings);
	  }

	//any preferences in DEFAULT PREFS will be backuped.
	static final String DEFAULT_PREFS = "com.zq.webdav.app_free_preferences";
}
