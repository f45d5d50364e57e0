package com.zq.webdav;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zq.webdav.app.MySettings;
import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.service.HTTPService;
import com.zq.webdav.utility.StorageUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's server through HTTPService on a free port, serving the mounted external storage
 * (m_storage, /_SDCARD_/ by the default resources), and talks to it over a socket to 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected Application m_app;
	protected File m_storage;
	protected int m_iPort;
	protected ServiceController<HTTPService> m_service;

	/** Status, headers (lower-case names) and body of one response. */
	protected static class Reply {
		public int iStatus;
		public final Map<String, String> headers = new HashMap<String, String>();
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	protected int choosePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Before
	public void setUpStorageAndPort() throws IOException {
		m_app = RuntimeEnvironment.getApplication();
		// mounted as on a phone; the storage list was read when the app started, so read it again
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StorageUtility.getStorageListInner(true);
		m_storage = Environment.getExternalStorageDirectory();
		m_iPort = choosePort();
		// the port as already configured when the server starts (no restart notice for the change)
		MySettings settings = ((MyApp)m_app).GetSettings();
		settings.unregisterSettingChangedListener();
		settings.getSharedPreferences().edit().putString("prefServerPort", "" + m_iPort).commit();
		settings.registerSettingChangedListener();
	}

	/** Android's part of a start: creates the service from the started intent (or a new one) and runs it. */
	protected void startServer() {
		Intent intent = shadowOf(m_app).getNextStartedService();
		if (intent == null) {
			intent = new Intent(m_app, HTTPService.class);
		}
		m_service = Robolectric.buildService(HTTPService.class, intent).create().startCommand(0, 1);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(m_app, HTTPService.class);
		ArrayList<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		running.add(info);
		shadowOf((ActivityManager)m_app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android's part of a stop: destroys the service. */
	@After
	public void stopServer() {
		if (m_service != null) {
			m_service.destroy();
			m_service = null;
			shadowOf((ActivityManager)m_app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected File writeFile(String strName, byte[] data) throws IOException {
		File file = new File(m_storage, strName);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/**
	 * Sends one request on its own connection; strHeaders are extra header lines, each ending in "\r\n".
	 */
	protected Reply request(String strMethod, String strUri, String strHeaders, byte[] body) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", m_iPort)) {
			socket.setSoTimeout(20000);
			String strHead = strMethod + " " + strUri + " HTTP/1.1\r\nHost: 127.0.0.1:" + m_iPort + "\r\nConnection: close\r\n"
					+ (strHeaders == null ? "" : strHeaders)
					+ (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(strHead.getBytes(StandardCharsets.UTF_8));
			if (body != null) {
				out.write(body);
			}
			out.flush();
			return readReply(new BufferedInputStream(socket.getInputStream()), strMethod.equals("HEAD"));
		}
	}

	protected Reply readReply(InputStream in, boolean bNoBody) throws IOException {
		Reply reply = new Reply();
		String strStatus = readLine(in);
		reply.iStatus = Integer.parseInt(strStatus.split(" ")[1]);
		for (String strLine = readLine(in); !strLine.isEmpty(); strLine = readLine(in)) {
			int iColon = strLine.indexOf(':');
			reply.headers.put(strLine.substring(0, iColon).trim().toLowerCase(), strLine.substring(iColon + 1).trim());
		}
		String strLength = reply.headers.get("content-length");
		long lLength = bNoBody || reply.iStatus == 204 || reply.iStatus == 304 ? 0 : (strLength == null ? Long.MAX_VALUE : Long.parseLong(strLength));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int iByte;
		while (body.size() < lLength && (iByte = in.read()) != -1) {
			body.write(iByte);
		}
		reply.body = body.toByteArray();
		return reply;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int iByte;
		while ((iByte = in.read()) != -1 && iByte != '\n') {
			if (iByte != '\r') {
				line.append((char)iByte);
			}
		}
		return line.toString();
	}
}
