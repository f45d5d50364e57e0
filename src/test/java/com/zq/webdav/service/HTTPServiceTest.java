/*
 * Drives the HTTP service from the main screen's start/stop button under Robolectric. After each
 * click, ServerTestBase's startServer() or stopServer() is called, and the test then checks the
 * button caption, the log text, the shown link, the saved host preference, the foreground
 * notification and whether the server answers. The second test takes the port first, so the start
 * must fail, and then checks the text left on the screen.
 */
package com.zq.webdav.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.zq.webdav.ServerTestBase;
import com.zq.webdav.app.MySettings;
import com.zq.webdav.app_free.R;
import com.zq.webdav.ui.Activity_Main;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.ServerSocket;

public class HTTPServiceTest extends ServerTestBase {

	@Test
	public void startAndStopFromMainScreen() throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// they are looked up.
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		Button button = main.findViewById(R.id.btnStartStop);
		TextView log = main.findViewById(R.id.txtLog);
		TextView link = main.findViewById(R.id.txtLink);

		button.performClick();
		startServer();
		assertEquals(main.getString(R.string.stop_caption), button.getText().toString());
		assertEquals(main.getString(R.string.service_running_access), log.getText().toString());
		assertTrue(link.getText().toString(), link.getText().toString().contains(":" + m_iPort));
		// In this environment the host part of the saved preference is the string "null", followed
		// by the port.
		assertEquals("null:" + m_iPort, PreferenceManager.getDefaultSharedPreferences(m_app).getString("prefServerHost", ""));
		// The running service is in the foreground under the NOTIFICATION_FOREGROUND id.
		assertEquals(MySettings.NOTIFICATION_FOREGROUND, shadowOf(m_service.get()).getLastForegroundNotificationId());
		assertEquals(200, request("OPTIONS", "/", null, null).iStatus);

		button.performClick();
		// The second click asks Android to stop the service, which Robolectric records as a
		// stopped service.
		assertNotNull(shadowOf(m_app).getNextStoppedService());
		stopServer();
		assertEquals(main.getString(R.string.start_caption), button.getText().toString());
		assertEquals(main.getString(R.string.service_stopped), log.getText().toString());
		// After the stop, a request must throw IOException. fail() runs only if a reply came back.
		try {
			request("OPTIONS", "/", null, null);
			fail("the server still answers after Stop");
		} catch (IOException expected) {
		}
	}

	@Test
	public void aStartOnATakenPortLeavesTheReasonAfterTheServiceIsGone() throws Exception {
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		TextView log = main.findViewById(R.id.txtLog);
		// The ServerSocket holds m_iPort, so the service cannot bind it and stops itself. The
		// reason must still show in the log after the service is destroyed.
		try (ServerSocket taken = new ServerSocket(m_iPort)) {
			main.findViewById(R.id.btnStartStop).performClick();
			startServer();
			assertTrue(shadowOf(m_service.get()).isStoppedBySelf());
			stopServer();	// Android destroys the service
		}
		assertEquals(main.getString(R.string.service_stopped) + ". (Address already in use)", log.getText().toString());
	}
}
