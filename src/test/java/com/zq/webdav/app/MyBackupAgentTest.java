/*
 * Checks the cloud backup path. Tapping the cloud button in Activity_BackupRestore must show the
 * scheduled toast and mark the backup data as changed. An agent that records which preferences
 * files it reads must then back up exactly one file holding a port value written just before.
 */
package com.zq.webdav.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupManager;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.zq.webdav.app_free.R;
import com.zq.webdav.ui.Activity_BackupRestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyBackupAgentTest {

	/** Notes which preferences files the backup reads. */
	public static class RecordingAgent extends MyBackupAgent {
		/**
		 * Every file returned by getSharedPrefsFile, in call order.
		 */
		final List<File> m_files = new ArrayList<File>();

		@Override
		public File getSharedPrefsFile(String strName) {
			File file = super.getSharedPrefsFile(strName);
			m_files.add(file);
			return file;
		}
	}

	@Test
	public void cloudBackupTellsBackupManagerAndTheAgentBacksUpTheSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A distinctive value, so the backed-up file can be recognised by its content.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefServerPort", "8123").commit();
		Activity_BackupRestore activity = Robolectric.buildActivity(Activity_BackupRestore.class).setup().get();
		activity.findViewById(R.id.btnBackupCloud).performClick();
		assertEquals(activity.getString(R.string.toast_br_scheduled_backup), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

		RecordingAgent agent = BackupAgentController.of(new RecordingAgent()).create().get();
		File state = File.createTempFile("state", null);
		// Null old state means a first backup; the state file only gives the agent somewhere to
		// write.
		agent.onBackup(null, BackupDataOutputFactory.newInstance(), ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
		// Exactly one preferences file must be read; it must be the default one holding "8123".
		assertEquals(1, agent.m_files.size());
		assertTrue(new String(Files.readAllBytes(agent.m_files.get(0).toPath()), "UTF-8").contains("8123"));
	}
}
