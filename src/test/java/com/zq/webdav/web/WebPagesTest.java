/*
 * Drives the web pages through a server started over the test storage folder: the home page,
 * folder listings, the upload form and its posts, web messages shown as phone notifications, and
 * the daily request limit with its buy screen. Every test but homePage creates its files first,
 * then starts the server through startServer(Editor), which commits the root and a single resource
 * rule before starting. Pages are fetched with get(), and links and form fields are pulled out of
 * the HTML with find(). Those pulled values feed the next request, so each test follows the path a
 * browser would.
 */
package com.zq.webdav.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zq.webdav.ServerTestBase;
import com.zq.webdav.app.MyConstants;
import com.zq.webdav.app.MySettings;
import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.app_free.R;
import com.zq.webdav.core.WebServerCore;
import com.zq.webdav.ui.Activity_Buy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web pages through the running server, with the storage folder as the root (not "/") and
 * everyone allowed to read and write it.
 */
public class WebPagesTest extends ServerTestBase {

	/**
	 * Each call returns a fresh editor over the app's shared preferences, and nothing is stored
	 * until commit() runs, either in startServer(Editor) or in the caller.
	 */
	private SharedPreferences.Editor edit() {
		return ((MyApp)m_app).GetSettings().getSharedPreferences().edit();
	}

	/** Stores the settings as already in force when the server starts (no restart notice). */
	private void startServer(SharedPreferences.Editor editor) {
		MySettings settings = ((MyApp)m_app).GetSettings();
		// The listener is off while the root and the one resource rule ("/" for everyone:RW) are
		// committed. It is turned back on so that edits made later while the server runs, as in
		// messageShownOnPhoneUnlessTurnedOff, are still picked up.
		settings.unregisterSettingChangedListener();
		editor.putString("prefServerRoot", m_storage.getAbsolutePath()).putInt("ResourceList_N", 1)
				.putString("ResourceList_U0", "/").putString("ResourceList_P0", "everyone:RW").commit();
		settings.registerSettingChangedListener();
		// Runs only after the commit, so the server starts with these settings.
		startServer();
	}

	/**
	 * If the pattern is not found, the test fails with the pattern and the whole text; otherwise
	 * it returns capture group 1 of the first match, so every pattern passed in needs one group.
	 */
	private static String find(String strRegex, String strText) {
		Matcher matcher = Pattern.compile(strRegex).matcher(strText);
		assertTrue(strRegex + " in " + strText, matcher.find());
		return matcher.group(1);
	}

	private Reply get(String strUri) throws Exception {
		return request("GET", strUri, null, null);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void homePage() throws Exception {
		startServer(); // the default folder list
		Reply reply = get("/");
		assertEquals(200, reply.iStatus);
		// The folder link carries the root as the encoded dir parameter, %2F standing for "/".
		assertTrue(reply.text().contains("href=\"_dir.cgi?dir=%2F\""));
		assertTrue(reply.text().contains("href=\"_upload.html\""));
		assertTrue(reply.text().contains("href=\"_msg_send.html\""));
	}

	@Test
	public void listingOfFolderWithFileAndSubfolder() throws Exception {
		writeFile("docs/a.txt", "0123456789".getBytes(StandardCharsets.UTF_8));
		new File(m_storage, "docs/sub").mkdirs();
		startServer(edit());

		// %2Fdocs%2F decodes to /docs/, the folder under the root.
		String strPage = get("/_dir.cgi?dir=%2Fdocs%2F").text();
		assertTrue(strPage, strPage.contains("_dir.cgi?dir=%2Fdocs%2Fsub'><img src=\"_folder_.png\"/>sub</a>"));
		// The file link is an absolute URL, and the group keeps only the path after the host so
		// get() can request it from this server; "10 bytes" is the length of the ten characters
		// written above.
		String strFileLink = find("<tr><td><a href='http://[^/]+(/[^']+)'><img src=\"_file_.png\"/>a.txt</a><br></td><td>[^<]+</td><td>10 bytes</td></tr>", strPage);
		assertEquals("0123456789", get(strFileLink).text());
	}

	@Test
	public void uploadByFormIntoFolder() throws Exception {
		new File(m_storage, "docs").mkdirs();
		startServer(edit());

		// the listing's upload link gives the form for that folder
		String strLink = find("href=\"(_upload_dir.cgi[^\"]+)\"", get("/_dir.cgi?dir=%2Fdocs%2F").text());
		// The captured link is relative, so a leading slash is added.
		String strForm = get("/" + strLink).text();
		String strAction = find("action=\"([^\"]+)\"", strForm);
		// Posts back the target value the form itself carries, so the upload lands where the form
		// points; postForm names the file up.txt with the content "uploaded", which is why
		// docs/up.txt is read.
		Reply reply = postForm(strAction, find("name=\"target\" value=\"([^\"]*)\"", strForm));
		assertEquals(reply.text(), 200, reply.iStatus);
		assertEquals("uploaded", new String(Files.readAllBytes(new File(m_storage, "docs/up.txt").toPath()), StandardCharsets.UTF_8));

		// An empty target is refused with 403 and the localized need-target message.
		reply = postForm("_upload.cgi?target=", "");
		assertEquals(403, reply.iStatus);
		assertTrue(reply.text(), reply.text().contains(m_app.getString(R.string.response_upload_need_target)));
	}

	@Test
	public void uploadFormKeepsAFolderNameWithQuotes() throws Exception {
		File folder = new File(m_storage, "\"hi\"");
		folder.mkdirs();
		startServer(edit());
		// The folder name holds double quotes, which the form's value attribute has to escape; the
		// query is the URL-encoded absolute path with a trailing slash.
		String strForm = get("/_upload_dir.cgi?dir=" + URLEncoder.encode(folder.getAbsolutePath() + "/", "UTF-8")).text();
		// the form's folder as a browser reads it
		assertEquals(folder.getAbsolutePath() + "/", find("name=\"target\" value=\"([^\"]*)\"", strForm).replace("&quot;", "\""));
	}

	private Reply postForm(String strAction, String strTarget) throws Exception {
		// Two multipart parts separated by boundary B0, matching the Content-Type header below:
		// the target field, then a file field; the closing --B0-- ends the body.
		String strBody = "--B0\r\nContent-Disposition: form-data; name=\"target\"\r\n\r\n" + strTarget + "\r\n"
				+ "--B0\r\nContent-Disposition: form-data; name=\"myfile\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nuploaded\r\n--B0--\r\n";
		return request("POST", "/" + strAction, "Content-Type: multipart/form-data; boundary=B0\r\n", strBody.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void messageShownOnPhoneUnlessTurnedOff() throws Exception {
		startServer(edit());
		// The message should show up as the notification under NOTIFICATION_WEB_MESSAGE, with the
		// message as its text.
		assertEquals(200, get("/_message.cgi?msg=hello").iStatus);
		Notification notification = notifications().getNotification(MyConstants.NOTIFICATION_WEB_MESSAGE);
		assertEquals("hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// turned off in the settings while the server runs: in force once the settings reload
		edit().putBoolean("prefAllowMsg", false).commit();
		int iStatus = 0;
		// Polls every 500 ms for up to 15 seconds and stops at the first 403, since the server
		// sees the new setting only after a reload; if time runs out, the last status fails the
		// assert below.
		for (long lEnd = System.currentTimeMillis() + 15000; iStatus != 403 && System.currentTimeMillis() < lEnd; Thread.sleep(500)) {
			iStatus = get("/_message.cgi?msg=again").iStatus;
		}
		assertEquals(403, iStatus);
	}

	@Test
	public void request1001OfTheDayRefusedAndBuyScreenRemindsLater() throws Exception {
		// what the app stores on stop after 1000 counted requests today
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// prefL_TM is set to the coming midnight, today's 00:00 plus 86,400,000 ms (one day); with
		// 1000 requests already counted, the first request is the 1001st.
		startServer(edit().putInt("prefL_FN", 1000).putLong("prefL_TM", calendar.getTimeInMillis() + 86400000));

		Reply reply = get("/");
		// Refused with the status of FORBIDDEN_LIMIT, and the page names the limit of 1000 through
		// the formatted response_max_request string.
		assertEquals(WebServerCore.Response.Status.FORBIDDEN_LIMIT.getRequestStatus(), reply.iStatus);
		assertTrue(reply.text(), reply.text().contains(String.format(m_app.getString(R.string.response_max_request), 1000)));

		Notification notification = notifications().getNotification(2);
		// The notification must point at a channel that exists, and its content intent must open
		// Activity_Buy.
		assertNotNull(((NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId()));
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Activity_Buy.class.getName(), intent.getComponent().getClassName());

		// setup() takes the activity through its lifecycle, and opening it clears notification 2.
		Activity_Buy buy = Robolectric.buildActivity(Activity_Buy.class, intent).setup().get();
		assertEquals(null, notifications().getNotification(2));
		long lBefore = System.currentTimeMillis();
		// Remind stores prefBuyT as the click time, so the stored value must lie between the times
		// read before and after, and it finishes the screen.
		buy.findViewById(R.id.btnRemind).performClick();
		long lBuyT = ((MyApp)m_app).GetSettings().getSharedPreferences().getLong("prefBuyT", 0);
		assertTrue(lBuyT >= lBefore && lBuyT <= System.currentTimeMillis());
		assertTrue(buy.isFinishing());
	}
}
