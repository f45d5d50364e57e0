/*
 * Simulates Wi-Fi joining and dropping networks. HTTPService must start only when
 * prefKeyAutoStartByWifi is on and the SSID matches the saved prefKeyWifiSSID, and must stop when
 * Wi-Fi drops. The SSID is saved through the settings screen's own dialog, not written directly.
 * wifi() updates the shadowed ConnectivityManager and WifiManager, broadcasts the change, then
 * drains the main looper so the receiver has run before any assertion.
 */
package com.zq.webdav.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceSetWifiSSID;
import android.widget.ListView;

import com.zq.webdav.ServerTestBase;
import com.zq.webdav.app.MySettings;
import com.zq.webdav.ui.Activity_Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class ReceiverWifiStateTest extends ServerTestBase {

	/** Wi-Fi joins strSsid (or drops with null) and the system tells the app so. */
	private void wifi(String strSsid) {
		// A null SSID means disconnected. The network info is set to DISCONNECTED, and the
		// WifiManager connection info is left as it was.
		boolean bConnected = strSsid != null;
		NetworkInfo info = ShadowNetworkInfo.newInstance(bConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, bConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager)m_app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		if (bConnected) {
			WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
			shadowOf(wifiInfo).setSSID(strSsid);
			shadowOf((WifiManager)m_app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		}
		// The broadcast carries the same NetworkInfo under EXTRA_NETWORK_INFO.
		m_app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		// Running the main looper until it is idle delivers the broadcast before wifi() returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsOnTheChosenNetworkAndStopsWhenWifiDrops() {
		// commit() writes synchronously, so the receiver already sees the flag on the first wifi()
		// call.
		MySettings.getSharedPreferences(m_app).edit().putBoolean("prefKeyAutoStartByWifi", true).commit();
		wifi("HomeNet");
		// on the settings screen, the SSID button takes the current network's
		Activity_Preference settings = Robolectric.buildActivity(Activity_Preference.class).setup().get();
		PreferenceSetWifiSSID pref = (PreferenceSetWifiSSID)settings.findPreference("prefKeyWifiSSID");
		ListView list = settings.getListView();
		// The preference is found in the list by identity and clicked there, so its layout is
		// built before getLayout() is used.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == pref) {
				list.performItemClick(null, i, i);
			}
		}
		// The view at child index 1 is clicked, then the dialog's positive button saves. The
		// looper is drained before the saved SSID is read.
		pref.getLayout().getChildAt(1).performClick();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("HomeNet", MySettings.getSharedPreferences(m_app).getString("prefKeyWifiSSID", ""));
		// Clears the record of started services, so the next assertions see only starts caused by
		// the Wi-Fi events.
		shadowOf(m_app).clearStartedServices();

		wifi("CoffeeShop");
		// A network with another SSID must not start the service.
		assertNull(shadowOf(m_app).getNextStartedService());
		wifi("HomeNet");
		// peek leaves the start in the queue; only its component class is checked.
		assertEquals(HTTPService.class.getName(), shadowOf(m_app).peekNextStartedService().getComponent().getClassName());
		// The server is started so that the drop has a running service to stop.
		startServer();
		wifi(null);
		assertNotNull(shadowOf(m_app).getNextStoppedService());
	}
}
