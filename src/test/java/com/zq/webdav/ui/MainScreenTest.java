/*
 * Exercises the main screen and the permission helper it uses by building activities under
 * Robolectric and reading what they started through the application's shadow. Auto start is
 * checked by launching with different stored flags and looking for a started HTTPService.
 * Permissions are checked through the started request activity, its extras, the notifications and
 * the callback passed to enqueue. Rating is checked through the menu dialog, the stored answer and
 * the store intent. The default shared preferences are the state these tests write and read.
 */
package com.zq.webdav.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.raldalio.PermissionActivity;
import com.raldalio.PermissionResponse;
import com.raldalio.RaldaLio;
import com.raldalio.Util;
import com.zq.webdav.app_free.R;
import com.zq.webdav.service.HTTPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final SharedPreferences m_prefs = PreferenceManager.getDefaultSharedPreferences(m_app);

	@Test
	public void launchStartsTheServerWhenAutoStartIsOnAndStartWasTappedLast() {
		// A first launch with nothing stored; the flags are set only afterwards, so the second
		// launch sees start tapped last but auto start off.
		Robolectric.buildActivity(Activity_Main.class).setup();
		m_prefs.edit().putBoolean("prefStart", true).putBoolean("prefKeyAutoStart", false).commit();
		Robolectric.buildActivity(Activity_Main.class).setup();
		// With auto start off, that launch starts no service even though start was tapped last.
		assertNull(shadowOf(m_app).getNextStartedService());

		m_prefs.edit().putBoolean("prefKeyAutoStart", true).commit();
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		// With both flags true the launch starts HTTPService and the start/stop button shows the
		// starting caption.
		assertEquals(HTTPService.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());
		assertEquals(main.getString(R.string.starting_caption), ((Button)main.findViewById(R.id.btnStartStop)).getText().toString());
	}

	@Test
	public void lackingPermissionsAreAskedForAndTheAnswerReachesTheCallback() {
		// as installed: the normal permissions are granted, the dangerous ones wait for the user
		shadowOf(m_app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
		// The two permissions left ungranted, in the order the main screen is expected to request
		// them.
		String[] lacking = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		// Launching the main screen started the permission activity with exactly the lacking
		// permissions in its permissions_array extra.
		assertArrayEquals(lacking, shadowOf(m_app).getNextStartedActivity().getStringArrayExtra("permissions_array"));

		final PermissionResponse[] answer = new PermissionResponse[1];
		// Request code 7 comes back in onRequestPermissionsResult below; the response goes into a
		// one-element array because a lambda can only capture effectively final locals.
		RaldaLio.getPermission(main, lacking, 7, "", "", R.drawable.icon).enqueue(response -> answer[0] = response);
		// The started intent builds the PermissionActivity, which must ask the system for the same
		// permissions.
		PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, shadowOf(m_app).getNextStartedActivity()).setup().get();
		assertArrayEquals(lacking, shadowOf(asking).getLastRequestedPermission().requestedPermissions);
		// Simulates both being granted; the looper idle lets the response reach the callback
		// before the checks.
		asking.onRequestPermissionsResult(7, lacking, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answer[0].isAllGranted());
		assertTrue(asking.isFinishing());

		// all held: answered at once, nothing asked
		answer[0] = null;
		// Once every permission is held, enqueue answers at once and starts no activity; clearing
		// started activities first makes the null check meaningful.
		shadowOf(m_app).grantPermissions(lacking);
		shadowOf(m_app).clearNextStartedActivities();
		RaldaLio.getPermission(main, lacking, 7, "", "", R.drawable.icon).enqueue(response -> answer[0] = response);
		assertTrue(answer[0].isAllGranted());
		assertNull(shadowOf(m_app).getNextStartedActivity());
	}

	@Test
	public void rateFromTheMenuStoresTheAnswerAndOpensTheStorePage() {
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menuRate);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The rate dialog hides its negative button, leaving only the positive choice to tap.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// Activities started so far are cleared, so the next one read is the one the positive
		// button starts.
		shadowOf(m_app).clearNextStartedActivities();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// prefRateA records the answer as 1 and prefRateT a time above zero.
		assertEquals(1, m_prefs.getInt("prefRateA", 0));
		assertTrue(m_prefs.getLong("prefRateT", 0) > 0);
		assertEquals("market://details?id=com.zq.webdav.app_free", shadowOf(m_app).getNextStartedActivity().getDataString());
	}

	@Test
	public void eachPermissionNotificationOpensItsOwnRequest() {
		// Two requests from the application context with codes 5 and 6; the lookups below find
		// each notification by its request code.
		RaldaLio.getPermission(m_app, new String[] { Manifest.permission.READ_PHONE_STATE }, 5, "", "", R.drawable.icon).enqueue(response -> {});
		RaldaLio.getPermission(m_app, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 6, "", "", R.drawable.icon).enqueue(response -> {});
		NotificationManager nm = (NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each notification's pending intent carries its own code and permissions, so tapping one
		// does not open the other's request.
		Intent first = shadowOf(shadowOf(nm).getNotification(5).contentIntent).getSavedIntent();
		Intent second = shadowOf(shadowOf(nm).getNotification(6).contentIntent).getSavedIntent();
		assertEquals(5, first.getIntExtra("request_code", 0));
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE }, first.getStringArrayExtra("permissions_array"));
		assertEquals(6, second.getIntExtra("request_code", 0));
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, second.getStringArrayExtra("permissions_array"));
	}

	@Test
	public void belowAndroidMPermissionsGrantedAtInstallCount() {
		// SDK_INT is a static field, so the old value is restored in finally to keep the change
		// from outliving this test.
		int iSdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		try {
			// Below API 23 permissions are granted at install, so INTERNET counts as held with no
			// grantPermissions call.
			assertTrue(Util.hasAnyPermission(m_app, Manifest.permission.INTERNET));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", iSdk);
		}
	}
}
