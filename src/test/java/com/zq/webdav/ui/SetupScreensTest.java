/*
 * Tests the user, resource and IP list setup screens by tapping list rows, typing into the edit
 * fields a row shows and pressing buttons, then checking rows, toasts, stored lists or result
 * intents. Helpers turn a data index into the visible child of listView1 by counting header views
 * and the first visible position. A screen is closed with back before pause, stop and destroy, so
 * its save path runs. Several tests then reload one list into MySettings with the matching flag
 * and query it, following a change from the screen through shared preferences into what the server
 * checks. Storage is mounted and scanned first wherever a resource path points at the SD card.
 */
package com.zq.webdav.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zq.webdav.app.MySettings;
import com.zq.webdav.app.ResourceAccess;
import com.zq.webdav.app.UserAccess;
import com.zq.webdav.app.UserPass;
import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.app_free.R;
import com.zq.webdav.utility.StorageUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

	/**
	 * The application's settings object; LoadSettings on it reloads the lists named by its flags
	 * from preferences.
	 */
	private static MySettings server() {
		return ((MyApp) RuntimeEnvironment.getApplication()).GetSettings();
	}

	/** The on-screen row of data item iItem, after the list has been laid out. */
	private static View row(Activity activity, int iItem) {
		// Idling first lets pending layout and adapter updates run, so getChildAt sees current
		// rows.
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = activity.findViewById(R.id.listView1);
		// Only visible rows are children: data item 2 with one header and first visible position 0
		// is child 3, and a row scrolled off gives null.
		return listView.getChildAt(iItem + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
	}

	private static void tapRow(Activity activity, int iItem) {
		ListView listView = activity.findViewById(R.id.listView1);
		// Adapter positions count headers, so the position is the data index plus the header
		// count.
		int iPosition = iItem + listView.getHeaderViewsCount();
		listView.performItemClick(row(activity, iItem), iPosition, listView.getItemIdAtPosition(iPosition));
	}

	/** Types text into the row's EditText and presses the IME action labelled imeEnter. */
	private static void type(View row, int iEditText, String strText) {
		EditText et = row.findViewById(iEditText);
		// Fails at once unless the row is in edit mode with this field on screen.
		assertTrue(et.isShown());
		et.setText(strText);
		// 66 is passed as the action code, as every typing step in these tests does, to confirm
		// the edit.
		et.onEditorAction(66);
	}

	private static void close(ActivityController<?> controller) {
		// Back runs while the screen is still resumed, before the lifecycle calls, so its own back
		// handling takes part.
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
	}

	private static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Rescans storage after setting the state to mounted, so StorageUtility knows the SD card
		// root.
		StorageUtility.getStorageListInner(true);	// the scan a phone makes at process start
	}

	/** Taps the entry strItem in the folder browser's latest dialog. */
	private static void pick(String strItem) {
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		// The entry is chosen by its label, not by its position in the dialog.
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(strItem));
	}

	private static String text(View row, int iTextView) {
		return ((TextView) row.findViewById(iTextView)).getText().toString();
	}

	@Test
	public void usersScreenAddsAUserTheServerThenKnows() {
		ActivityController<Setup_Users> controller = Robolectric.buildActivity(Setup_Users.class).setup();
		Setup_Users activity = controller.get();
		activity.findViewById(R.id.btnAdd).performClick();
		// The added row is data item 2, after the two existing users; tapping it selects it for
		// editing.
		tapRow(activity, 2);
		type(row(activity, 2), R.id.etUser, "admin");
		// admin is already taken, so that name only raises the warning toast and the row stays
		// open for the next name.
		assertEquals(activity.getString(R.string.toast_warning), ShadowToast.getTextOfLatestToast());
		type(row(activity, 2), R.id.etUser, "carol");
		type(row(activity, 2), R.id.etPassword, "pw1");
		// Once both fields are confirmed, the row's display text shows the accepted name.
		assertEquals("carol", text(row(activity, 2), R.id.textUser));
		close(controller);

		// Reloading only the user list shows carol saved with her password and admin kept.
		server().LoadSettings(MySettings.FLAG_USERLIST);
		assertTrue(server().authenticateUser("carol", "pw1"));
		assertTrue(server().authenticateUser("admin", "admin"));
	}

	@Test
	public void resourcesScreenAddsAFolderWithItsAccess() {
		mountStorage();
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		assertTrue(music.mkdirs());
		ActivityController<Setup_Resources> controller = Robolectric.buildActivity(Setup_Resources.class).setup();
		Setup_Resources activity = controller.get();
		activity.findViewById(R.id.btnAdd).performClick();
		// The new resource is data item 1; ".." is taken first to reach the folder holding Music.
		row(activity, 1).findViewById(R.id.btnBrowseRsc).performClick();
		pick("..");
		pick("Music");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		row(activity, 1).findViewById(R.id.btnBrowseAccess).performClick();
		// The access screen is started for a result; its intent builds Browse_UserAccess here and
		// later delivers the result.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<Browse_UserAccess> access = Robolectric.buildActivity(Browse_UserAccess.class, intent).setup();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) access.get().findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup list = (ViewGroup) scroll.getChildAt(0);	// a name, then its none/read/read-write choice
		ArrayList<String> listUsers = new ArrayList<>();
		// Children alternate name and choice group, so the loop steps by two and i / 2 indexes the
		// names collected so far.
		for (int i = 0; i < list.getChildCount(); i += 2) {
			listUsers.add(((TextView) list.getChildAt(i)).getText().toString());
			if (listUsers.get(i / 2).equals("admin"))
				((RadioGroup) list.getChildAt(i + 1)).getChildAt(1).performClick();	// Read
			if (listUsers.get(i / 2).equals("everyone"))	// taken from the row above
				((RadioGroup) list.getChildAt(i + 1)).getChildAt(0).performClick();	// None
		}
		// Exactly everyone, admin and %user% are offered, in that order.
		assertEquals(Arrays.asList("everyone", "admin", "%user%"), listUsers);
		close(access);
		// Delivers the access screen's result to the resources screen before it closes, so the
		// saved row includes the chosen access.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(access.get()).getResultIntent());
		close(controller);

		// The saved row keeps the path as /_SDCARD_/Music, and its access string holds only
		// admin:R; the None choice for everyone is not written.
		ResourceAccess ra = MySettings.loadResourceList(MySettings.getSharedPreferences(activity)).get(1);
		assertEquals("/_SDCARD_/Music", ra.getResource());
		assertEquals("admin:R", ra.getAccesses());
		server().LoadSettings(MySettings.FLAG_RESOURCELIST);
		// A file under the folder gets admin's read-only right once the resource list is reloaded.
		assertEquals(UserAccess.ACCESS.readonly, server().getUserResourceRight(music.getPath() + "/a.mp3", "admin"));
	}

	@Test
	public void resourcePathTypedWithEnterStaysFoundAndGetsTheUserSlot() {
		mountStorage();
		ActivityController<Setup_Resources> controller = Robolectric.buildActivity(Setup_Resources.class).setup();
		Setup_Resources activity = controller.get();
		row(activity, 0).findViewById(R.id.textResource).performClick();	// select
		row(activity, 0).findViewById(R.id.textResource).performClick();	// edit
		// stored as its display name, which the row must show to be found again
		type(row(activity, 0), R.id.etResource, Environment.getExternalStorageDirectory() + "/Music");
		// The full path typed in is shown as /_SDCARD_/Music.
		assertEquals("/_SDCARD_/Music", text(row(activity, 0), R.id.textResource));

		// Another tap on the already selected row opens its editor again.
		row(activity, 0).findViewById(R.id.textResource).performClick();
		type(row(activity, 0), R.id.etResource, "/%user%/");
		row(activity, 0).findViewById(R.id.btnBrowseAccess).performClick();
		// Opening access for the /%user%/ path passes everyone:RW plus an empty %user% slot in the
		// UserAccess extra.
		assertEquals("everyone:RW,%user%:", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("UserAccess"));
	}

	@Test
	public void pickingAFolderAnotherRowHasOnlyWarns() {
		mountStorage();
		File storage = Environment.getExternalStorageDirectory();
		// Both folders exist so the browser can list Music and both stored rows point at real
		// folders.
		assertTrue(new File(storage, "Music").mkdirs() && new File(storage, "Books").mkdirs());
		SharedPreferences.Editor editor = MySettings.getSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		MySettings.saveResourceList(editor, new ArrayList<>(Arrays.asList(new ResourceAccess("/_SDCARD_/Music", ""), new ResourceAccess("/_SDCARD_/Books", ""))));
		editor.commit();
		Setup_Resources activity = Robolectric.buildActivity(Setup_Resources.class).setup().get();
		// Row 1, Books, is pointed at Music, which row 0 already holds.
		row(activity, 1).findViewById(R.id.btnBrowseRsc).performClick();
		pick("..");
		pick("Music");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Both rows keep their paths and only the warning toast appears.
		assertEquals("/_SDCARD_/Music", text(row(activity, 0), R.id.textResource));
		assertEquals("/_SDCARD_/Books", text(row(activity, 1), R.id.textResource));
		assertEquals(activity.getString(R.string.toast_warning), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ipsScreenAddsAPatternTheFilterThenUses() {
		SharedPreferences.Editor editor = MySettings.getSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// One stored pattern, from which Add for IPv4 derives the next one.
		MySettings.saveIPList(editor, new ArrayList<>(Arrays.asList("192.168.1.*")));
		editor.commit();
		ActivityController<Setup_IPs> controller = Robolectric.buildActivity(Setup_IPs.class).setup();
		Setup_IPs activity = controller.get();
		activity.findViewById(R.id.btnAddV4).performClick();
		// The added pattern is the stored 192.168.1.* with its third part raised by one.
		assertEquals("192.168.2.*", text(row(activity, 1), R.id.textIP));
		tapRow(activity, 1);
		type(row(activity, 1), R.id.etIP, "10.0.*.*");
		assertEquals("10.0.*.*", text(row(activity, 1), R.id.textIP));
		close(controller);

		server().LoadSettings(MySettings.FLAG_IPLIST);
		assertTrue(server().IsAllowedIP("10.0.3.4"));
		assertTrue(server().IsAllowedIP("192.168.1.9"));
		assertFalse(server().IsAllowedIP("192.168.2.9"));
	}

	private static void saveUsers(String... users) {
		ArrayList<UserPass> list = new ArrayList<>();
		// Every user gets the password pw.
		for (String strUser : users)
			list.add(new UserPass(strUser, "pw"));
		SharedPreferences.Editor editor = MySettings.getSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		MySettings.saveUserList(editor, list);
		editor.commit();
	}

	@Test
	public void aNameOrPasswordNotEnteredIsKeptOnBack() {
		ActivityController<Setup_Users> controller = Robolectric.buildActivity(Setup_Users.class).setup();
		// The first tap selects the row, the second opens its editors.
		tapRow(controller.get(), 0);
		tapRow(controller.get(), 0);
		((EditText) row(controller.get(), 0).findViewById(R.id.etPassword)).setText("pw2");
		close(controller);
		// The first saved user's password is the text that was never confirmed.
		assertEquals("pw2", MySettings.loadUserList(MySettings.getSharedPreferences(controller.get())).get(0).getPassword());
	}

	@Test
	public void enterPressedTwiceKeepsTheSelectionOnTheLastRow() {
		Setup_Users activity = Robolectric.buildActivity(Setup_Users.class).setup().get();
		tapRow(activity, 0);
		tapRow(activity, 0);
		EditText et = row(activity, 0).findViewById(R.id.etPassword);
		// Two editor actions in a row on the same field.
		et.onEditorAction(66);
		et.onEditorAction(66);
		shadowOf(Looper.getMainLooper()).idle();
		// Starting from the two default users, one row left means delete removed exactly one, so
		// the selection still pointed at a real row.
		activity.findViewById(R.id.btnDel).performClick();
		ListView listView = activity.findViewById(R.id.listView1);
		assertEquals(1, listView.getCount() - listView.getHeaderViewsCount());
	}

	@Test
	public void addAfterANameEndingInALongNumber() {
		// The last name ends in an 11-digit number, beyond int range; Add must still produce
		// user123456789012.
		saveUsers("admin", "everyone", "user12345678901");
		Setup_Users activity = Robolectric.buildActivity(Setup_Users.class).setup().get();
		activity.findViewById(R.id.btnAdd).performClick();
		assertEquals("user123456789012", text(row(activity, 3), R.id.textUser));
	}

	@Test
	public void aDuplicateNameInARowScrolledOffOnlyWarns() {
		// Thirty users, so that row 0 can be scrolled off screen.
		String[] users = new String[30];
		for (int i = 0; i < users.length; i++)
			users[i] = "u" + i;
		saveUsers(users);
		Setup_Users activity = Robolectric.buildActivity(Setup_Users.class).setup().get();
		tapRow(activity, 0);
		tapRow(activity, 0);
		EditText et = row(activity, 0).findViewById(R.id.etUser);
		// u5 is another user's name.
		et.setText("u5");
		ListView listView = activity.findViewById(R.id.listView1);
		for (int i = 0; i < 5; i++)
			listView.scrollListBy(400);	// row 0 off screen, its name field still focused
		// Focus leaves only after row 0 has scrolled off, and the duplicate must still raise the
		// warning.
		et.clearFocus();
		assertEquals(activity.getString(R.string.toast_warning), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accessOfAnotherRowIsNotOpenedWhileTheSelectedRowHoldsADuplicate() {
		mountStorage();
		SharedPreferences.Editor editor = MySettings.getSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		MySettings.saveResourceList(editor, new ArrayList<>(Arrays.asList(new ResourceAccess("/_SDCARD_/Music", "everyone:R"), new ResourceAccess("/_SDCARD_/Books", "admin:RW"))));
		editor.commit();
		Setup_Resources activity = Robolectric.buildActivity(Setup_Resources.class).setup().get();
		row(activity, 0).findViewById(R.id.textResource).performClick();	// select
		row(activity, 0).findViewById(R.id.textResource).performClick();	// edit
		((EditText) row(activity, 0).findViewById(R.id.etResource)).setText("/_SDCARD_/Books");
		// Asking for row 1's access while row 0 holds a duplicate only warns and starts no
		// activity.
		row(activity, 1).findViewById(R.id.btnBrowseAccess).performClick();
		assertEquals(activity.getString(R.string.toast_warning), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void ipsScreenReturnsItsListWithTheRowBeingEdited() {
		SharedPreferences.Editor editor = MySettings.getSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		MySettings.saveIPList(editor, new ArrayList<>(Arrays.asList("192.168.1.*")));
		editor.commit();
		Setup_IPs activity = Robolectric.buildActivity(Setup_IPs.class).setup().get();
		tapRow(activity, 0);
		tapRow(activity, 0);
		((EditText) row(activity, 0).findViewById(R.id.etIP)).setText("10.0.*.*");
		// Back returns the list with the edited row's unconfirmed text in the IP_List extra.
		activity.onBackPressed();
		assertEquals(Arrays.asList("10.0.*.*"), shadowOf(activity).getResultIntent().getStringArrayListExtra("IP_List"));
	}
}
