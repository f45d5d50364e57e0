/*
 * Checks the log screen against today's file web-log-yyyyMMdd.log in the weblog folder. The screen
 * shows strNoLogData when the file is missing, shows a served GET after the logger's cache is
 * written to the file and Refresh is pressed, and shows no data again after the day before is
 * picked in the date dialog.
 */
package com.zq.webdav.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.zq.webdav.ServerTestBase;
import com.zq.webdav.app.MySettings;
import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.app_free.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Activity_LogTest extends ServerTestBase {

	@Test
	public void showsTheChosenDaysRequestsOrNoData() throws Exception {
		Calendar day = Calendar.getInstance();
		// the default log folder [SDCARD]/weblog/
		File file = new File(MySettings.SDCARD_GET + "/weblog/web-log-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()) + ".log");
		// Deleting today's file means the screen must start with strNoLogData.
		file.delete();
		Activity_Log activity = Robolectric.buildActivity(Activity_Log.class).setup().get();
		TextView txtLog = activity.findViewById(R.id.txtLog);
		String strNoData = activity.getString(R.string.strNoLogData);
		assertEquals(strNoData, txtLog.getText().toString());

		startServer();
		// A one-byte a.txt in the storage root, so that the GET of /_SDCARD_/a.txt answers 200.
		writeFile("a.txt", new byte[1]);
		assertEquals(200, request("GET", "/_SDCARD_/a.txt", null, null).iStatus);
		((MyApp)m_app).GetMsgLogger().SaveCacheToFile();
		// The file exists only after SaveCacheToFile has written the logger's cache.
		assertTrue(file.exists());
		activity.findViewById(R.id.btnRefresh).performClick();
		String strLog = txtLog.getText().toString();
		// After Refresh, the text must hold a line with " GET /" and end with the requested path
		// and a newline.
		assertTrue(strLog, strLog.contains(" GET /") && strLog.endsWith("/a.txt\n"));

		activity.findViewById(R.id.btnSelectDate).performClick();
		DatePickerDialog dialog = (DatePickerDialog)ShadowDialog.getLatestDialog();
		// Moves the calendar back one day and sets it in the dialog before confirming.
		day.add(Calendar.DAY_OF_MONTH, -1);
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Draining the looper lets the dialog's callback update the text before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(strNoData, txtLog.getText().toString());
	}
}
