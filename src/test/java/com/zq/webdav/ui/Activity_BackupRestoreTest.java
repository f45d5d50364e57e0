/*
 * Backs up the settings to the SD card, changes the users, restores, and checks that the old users
 * come back both in memory and in the shared preferences. Old backup files are deleted first, so
 * the restore button starts disabled and is enabled only once a backup exists. The settings
 * listener is unregistered so the restore leaves nothing running into later tests.
 */
package com.zq.webdav.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zq.webdav.app.MySettings;
import com.zq.webdav.app.ResourceAccess;
import com.zq.webdav.app.UserPass;
import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.app_free.R;
import com.zq.webdav.utility.StorageUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Activity_BackupRestoreTest {

	/**
	 * Two users: the named one with the password name + "-pw", and everyone with an empty
	 * password.
	 */
	private static void setUsers(MySettings settings, String strUser) {
		ArrayList<UserPass> users = new ArrayList<UserPass>();
		users.add(new UserPass(strUser, strUser + "-pw"));
		users.add(new UserPass("everyone", ""));
		settings.setUserList(users);
	}

	@Test
	public void sdCardBackupThenRestoreGivesTheOldUsersBack() {
		// Marks external storage as mounted, then rebuilds the storage list with that state before
		// any SDCARD_GET path is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StorageUtility.getStorageListInner(true);
		// Deletes both backup files, setting.ini and setting_a.ini, so the next assertion can
		// expect the restore button to be disabled.
		new File(MySettings.SDCARD_GET + "/BestDAV/setting.ini").delete();
		new File(MySettings.SDCARD_GET + "/BestDAV/setting_a.ini").delete();
		MySettings settings = ((MyApp)RuntimeEnvironment.getApplication()).GetSettings();
		// no restart notice 3 s after the restore, when the next test may be serving
		settings.unregisterSettingChangedListener();
		Activity_BackupRestore activity = Robolectric.buildActivity(Activity_BackupRestore.class).setup().get();
		assertFalse(activity.findViewById(R.id.btnRestoreSDCard).isEnabled());

		setUsers(settings, "bob");
		// no resources under a root of its own: the restore must not share the storage instead
		settings.m_prefServerRoot = "[SDCARD]/share";
		// An empty resource list is part of the backup. The restore must bring it back empty.
		settings.setResourceList(new ArrayList<ResourceAccess>());
		activity.findViewById(R.id.btnBackupSDCard).performClick();
		assertEquals(activity.getString(R.string.toast_br_backup_ok), ShadowToast.getTextOfLatestToast());
		// Switches to carol after the backup, so the restore has something to undo.
		setUsers(settings, "carol");

		// A new activity reads the state again and finds the backup written just before.
		activity = Robolectric.buildActivity(Activity_BackupRestore.class).setup().get();
		assertTrue(activity.findViewById(R.id.btnRestoreSDCard).isEnabled());
		activity.findViewById(R.id.btnRestoreSDCard).performClick();
		assertEquals(activity.getString(R.string.toast_br_restore_ok), ShadowToast.getTextOfLatestToast());
		// findUser returns -1 for a name that is not in the list.
		assertEquals(-1, settings.findUser("carol"));
		assertEquals("bob-pw", settings.getUserPassword("bob"));
		assertEquals(0, settings.getResourceList().size());
		// loadUserList reads the stored preferences, so this checks that the restore was persisted
		// and not only applied in memory.
		assertEquals("bob", MySettings.loadUserList(settings.getSharedPreferences()).get(0).getUser());
	}
}
