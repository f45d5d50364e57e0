package com.zq.webdav;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.zq.webdav.app_free.R;
import com.zq.webdav.ui.Activity_Main;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README "Run it"): mvn -q test -Dtest=ServeApp [-Dserve.port=8080] [-Dserve.seconds=N]
 * runs the app, taps Start and serves until Ctrl-C or N seconds. Its name keeps it out of the plain test run.
 */
public class ServeApp extends ServerTestBase {

	@Override
	protected int choosePort() {
		return Integer.getInteger("serve.port", 8080);
	}

	@Test
	public void serve() throws Exception {
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		main.findViewById(R.id.btnStartStop).performClick();
		startServer();
		System.out.println("Serving the storage folder " + m_storage.getAbsolutePath() + " as /_SDCARD_/"
				+ "\nA file put in it: curl -i http://127.0.0.1:" + m_iPort + "/_SDCARD_/<file>");
		System.out.println(((TextView)main.findViewById(R.id.txtLog)).getText() + "\n" + ((TextView)main.findViewById(R.id.txtLink)).getText());
		long lEnd = System.currentTimeMillis() + 1000L * Long.getLong("serve.seconds", Long.MAX_VALUE / 2000);
		while (System.currentTimeMillis() < lEnd && !shadowOf(m_service.get()).isStoppedBySelf()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
	}
}
