/*
 * Drives the preference screen under Robolectric on top of ServerTestBase, which supplies m_app,
 * m_storage, m_iPort, startServer, choosePort and request. Values are written to the shared
 * preferences before the activity is built. Rows are then clicked through the list view, so each
 * preference's dialog opens the way a tap opens it. The checks cover summaries built from stored
 * values, editors whose filled-in values are dropped on Cancel, and a port change that must reach
 * the running server and take it off the old port. After each button click the main looper is
 * idled, so posted callbacks run before the assertions.
 */
package com.zq.webdav.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceBrowseFolder;
import android.preference.PreferenceSetWifiSSID;
import android.widget.ListView;
import android.widget.TextView;

import com.zq.webdav.ServerTestBase;
import com.zq.webdav.app.MySettings;
import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.app_free.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class Activity_PreferenceTest extends ServerTestBase {

	/**
	 * The "" prefix turns a null summary into the string "null" instead of throwing, and compares
	 * any CharSequence summary as a String.
	 */
	private static String summary(Activity_Preference activity, String strKey) {
		return "" + activity.findPreference(strKey).getSummary();
	}

	/** Opens the preference's dialog as a tap on its row does. */
	private static AlertDialog open(Activity_Preference activity, String strKey) {
		// Scans every adapter position and clicks the one holding the same Preference object; if
		// the key is not in the list nothing is clicked and whatever dialog was opened last,
		// possibly null, is returned.
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == activity.findPreference(strKey)) {
				list.performItemClick(null, i, i);
			}
		}
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	@Test
	public void aFolderOrSsidFilledInAndCancelledIsNotTaken() {
		// The subfolder gives the folder browser an entry to pick below the stored root.
		assertTrue(new File(m_storage, "a").mkdirs());
		// Root, auto start by Wi-Fi and SSID are committed before the activity is built, so the
		// screen opens with them as its values.
		MySettings.getSharedPreferences(m_app).edit().putString("prefServerRoot", m_storage.getPath())
				.putBoolean("prefKeyAutoStartByWifi", true).putString("prefKeyWifiSSID", "Home").commit();
		Activity_Preference activity = Robolectric.buildActivity(Activity_Preference.class).setup().get();
		AlertDialog dialog = open(activity, "prefServerRoot");
		PreferenceBrowseFolder folder = (PreferenceBrowseFolder)activity.findPreference("prefServerRoot");
		// Child 1 of the folder preference's layout opens the folder browser; child 0 is the text
		// view read back below.
		folder.getLayout().getChildAt(1).performClick();
		ShadowAlertDialog browse = shadowOf((AlertDialog)ShadowAlertDialog.getLatestDialog());
		// The entry is found by its label in the browser's items rather than by an assumed
		// position.
		browse.clickOnItem(Arrays.asList(browse.getItems()).indexOf("a"));
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Before Cancel the field already shows the picked folder, so the check after Cancel
		// proves a value that was really filled in is dropped.
		assertTrue(((TextView)folder.getLayout().getChildAt(0)).getText().toString().endsWith("/a"));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the negative button the preference still holds the stored root, not the picked
		// subfolder.
		assertEquals(m_storage.getPath(), folder.getText());

		dialog = open(activity, "prefKeyWifiSSID");
		PreferenceSetWifiSSID ssid = (PreferenceSetWifiSSID)activity.findPreference("prefKeyWifiSSID");
		ssid.getLayout().getChildAt(1).performClick();	// no Wi-Fi here: fills in "[any]"
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Home", ssid.getText());
	}

	@Test
	public void opensWithTheStoredValuesAsSummaries() {
		// no restart notice 3 s later, when the next test may be serving
		((MyApp)m_app).GetSettings().unregisterSettingChangedListener();
		// A root with a placeholder, an address choice and a password, to see each summary as
		// stored and the password hidden.
		MySettings.getSharedPreferences(m_app).edit().putString("prefServerRoot", "[SDCARD]/share")
				.putString("prefServerIP", "any(ipv4)").putString("prefSSLKeystorePassword", "secret").commit();
		Activity_Preference activity = Robolectric.buildActivity(Activity_Preference.class).setup().get();
		// m_iPort, set up by ServerTestBase, is the expected port summary.
		assertEquals("" + m_iPort, summary(activity, "prefServerPort"));
		assertEquals("[SDCARD]/share", summary(activity, "prefServerRoot"));
		assertEquals("any(ipv4)", summary(activity, "prefServerIP"));
		// The password's summary is a fixed mask, not the stored text.
		assertEquals("XXXXXXXXXX", summary(activity, "prefSSLKeystorePassword"));
		// Log folder and log days were not stored here, so these summaries show the screen's
		// defaults.
		assertEquals("[SDCARD]/weblog/", summary(activity, "prefLogDir"));
		assertEquals("7", summary(activity, "prefLogDays"));
	}

	@Test
	public void aPortChangedOnTheScreenRestartsTheServerOnIt() throws Exception {
		startServer();
		// The preference screen is reached from the main screen's setup tool button, and the
		// intent it started builds the activity; main stays alive so its link can be checked
		// later.
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		main.findViewById(R.id.barToolSetup).performClick();
		Activity_Preference activity = Robolectric.buildActivity(Activity_Preference.class, shadowOf(main).getNextStartedActivity()).setup().get();
		EditTextPreference pref = (EditTextPreference)activity.findPreference("prefServerPort");
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == pref) {
				list.performItemClick(null, i, i);
			}
		}
		// The old port is kept to probe once the server has moved; m_iPort follows the new choice
		// so request() targets the new port.
		int iOldPort = m_iPort;
		m_iPort = choosePort();
		// Fills the edit text of the port dialog opened above, as typing would, before OK is
		// pressed.
		pref.getEditText().setText("" + m_iPort);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("" + m_iPort, summary(activity, "prefServerPort"));

		// MySettings reloads 3 s later and tells HTTPService to restart, which updates the main screen
		TextView link = main.findViewById(R.id.txtLink);
		// Polls up to 200 times at 100 ms, about 20 seconds, idling the looper each time so
		// main-thread updates to the link run; it stops as soon as the link shows the new port.
		for (int i = 0; i < 200 && !link.getText().toString().contains(":" + m_iPort); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(link.getText().toString().contains(":" + m_iPort));
		assertEquals(m_iPort, ((MyApp)m_app).GetSettings().m_iPortServer);
		// prefServerHost is rewritten with the new port after a literal "null" host part.
		assertEquals("null:" + m_iPort, MySettings.getSharedPreferences(m_app).getString("prefServerHost", ""));
		assertEquals(200, request("OPTIONS", "/", null, null).iStatus);
		// Pointing m_iPort back makes request() try the old port, which must now fail to connect
		// with an IOException.
		m_iPort = iOldPort;
		try {
			request("OPTIONS", "/", null, null);
			fail("the old port still answers");
		} catch (IOException expected) {
		}
	}
}
