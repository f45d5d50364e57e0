/*
 * Tests the settings round trip to external storage and the re-reading of a changed preference.
 * The first test backs up two users, clears them, restores, and checks that the passwords return.
 * It also checks that the ini file does not hold the plain password. The second test waits for a
 * changed maximum-connections value to show up in the settings object.
 */
package com.zq.webdav.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zq.webdav.app_free.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MySettingsBackupTest {

	@Test
	public void backupThenRestoreBringsUsersAndPasswordsBack() throws Exception {
		// Backup and restore use external storage, which must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MySettings settings = ((MyApp) RuntimeEnvironment.getApplication()).GetSettings();
		ArrayList<UserPass> users = new ArrayList<UserPass>();
		users.add(new UserPass("bob", "s3cret"));
		users.add(new UserPass("everyone", ""));
		settings.setUserList(users);
		assertTrue(settings.backupToSDCARD(true));

		File ini = new File(MySettings.SDCARD_GET + "/BestDAV/setting.ini");
		// The plain password must not appear in the ini text, yet the restore below still recovers
		// it.
		assertFalse(new String(Files.readAllBytes(ini.toPath()), "UTF-8").contains("s3cret"));

		// Clears the users first, so the counts checked after restore can only come from the file.
		settings.setUserList(new ArrayList<UserPass>());
		assertTrue(settings.restoreFromSDCARD());
		assertEquals(2, settings.getUserList().size());
		assertEquals("s3cret", settings.getUserPassword("bob"));
		assertEquals("", settings.getUserPassword("everyone"));
		// restore also writes the users back to the preferences
		assertEquals("s3cret", MySettings.loadUserList(settings.getSharedPreferences()).get(0).getPassword());
	}

	@Test
	public void aChangedMaxConnectionsIsReadAgain() throws Exception {
		MySettings settings = ((MyApp) RuntimeEnvironment.getApplication()).GetSettings();
		settings.getSharedPreferences().edit().putString("prefMaxConnections", "3").commit();
		// Polls every 200 ms for up to 10 s, since the change need not show up in the settings
		// object at once.
		for (long lEnd = System.currentTimeMillis() + 10000; settings.m_iMaxConnections != 3 && System.currentTimeMillis() < lEnd; Thread.sleep(200)) {
		}
		assertEquals(3, settings.m_iMaxConnections);
	}
}
