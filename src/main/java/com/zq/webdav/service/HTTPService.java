/*
 * Runs the web server as a started Android service and reports its state to the app through local
 * broadcasts. The first onStartCommand reads the settings, goes foreground, takes the optional
 * Wi-Fi and wake locks, registers for restart notices, then builds and starts the server.
 * StartServer saves "host:port" to the preferences and broadcasts the result, or records the error
 * and stops the service. OnNeedRestart, StartServer and the stop in onDestroy all lock this
 * object, so a restart cannot interleave with teardown. onDestroy undoes each step and broadcasts
 * a last stopped status.
 */
package com.zq.webdav.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zq.webdav.app.MyConstants;
import com.zq.webdav.app.MySettings;
import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.app_free.R;
import com.zq.webdav.ui.Activity_Main;
import com.zq.webdav.web.WebServer;

import java.io.IOException;

/**
 * Runs the WebServer while the service lives and tells the main screen its status.
 */
public class HTTPService extends Service implements MySettings.INeedRestartListener {
	private static final String TAG = "HTTPService";
	private static final String CHANNEL_STATUS = "webdav_status";
	private static final String CHANNEL_MESSAGE = "webdav_message";

	private MySettings m_settings = null;
	private WebServer m_server = null;
	private WifiManager.WifiLock m_wifiLock = null;
	private PowerManager.WakeLock m_wakeLock = null;
	/**
	 * Error text from the last failed start; null until a start fails, so the final broadcast then
	 * carries no message.
	 */
	private String m_strStopMsg = null;

	public MySettings GetSettings() {
		return ((MyApp)getApplication()).GetSettings();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is used only through start
		// commands.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only a start command with no server running sets things up; later commands just return
		// START_STICKY.
		if (m_server == null) {
			// Must be assigned before GoForeground, which reads m_bNotifyStatus from it.
			m_settings = GetSettings();
			GoForeground();
			if (m_settings.m_prefKeyWifiLock) {
				WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
				m_wifiLock.acquire();
			}
			if (m_settings.m_prefKeyKeepAlive) {
				PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
				m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":KeepAlive");
				m_wakeLock.acquire();
			}
			// Registered before m_server is set; a restart notice arriving in between does
			// nothing, because OnNeedRestart checks m_server.
			m_settings.addRestartListener(TAG, this);
			m_server = new WebServer(this);
			StartServer();
		}
		// START_STICKY lets the system recreate the service after killing it; the intent is never
		// read, so a null intent on that restart does no harm.
		return START_STICKY;
	}

	// Starts the server, publishes "host:port" and the status; stops the service when it cannot start
	private synchronized void StartServer() {
		try {
			m_server.start();
		} catch (IOException e) {
			m_strStopMsg = e.getMessage();	// onDestroy sends it again, as the last status
			SendStatus(false, m_strStopMsg);
			// stopSelf leads to onDestroy, which releases the locks and foreground state taken
			// above.
			stopSelf();
			return;
		}
		// For example, hostname "myhost" and port 8080 are stored as "myhost:8080"; commit writes
		// synchronously before the status goes out.
		SharedPreferences.Editor editor = m_settings.getSharedPreferences().edit();
		editor.putString(MyConstants.PREF_SERVER_HOST, m_settings.m_hostname + ":" + m_settings.m_iPortServer);
		editor.commit();
		SendStatus(true, null);
	}

	@Override
	public synchronized void OnNeedRestart(String strReason) {
		if (m_server != null) {
			m_server.stop();
			StartServer();
		}
	}

	@Override
	public void onDestroy() {
		// m_settings stays null if onStartCommand never ran, so there is no listener to remove.
		if (m_settings != null) {
			m_settings.removeRestartListener(TAG);
		}
		synchronized (this) {
			if (m_server != null) {
				m_server.stop();
				m_server = null;
			}
		}
		if (m_wifiLock != null) {
			m_wifiLock.release();
			m_wifiLock = null;
		}
		if (m_wakeLock != null) {
			m_wakeLock.release();
			m_wakeLock = null;
		}
		// Passing true also removes the ongoing status notification.
		stopForeground(true);
		SendStatus(false, m_strStopMsg);
		super.onDestroy();
	}

	/**
	 * Receivers read the extras "RunStatus" and "StopMsg"; LocalBroadcastManager delivers only
	 * within this app's process.
	 */
	private void SendStatus(boolean bRun, String strStopMsg) {
		Intent intent = new Intent(MyConstants.RECEIVE_RUN_STATUS);
		intent.putExtra("RunStatus", bRun);
		intent.putExtra("StopMsg", strStopMsg);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	// Android 8 and later require a foreground notification; earlier ones go foreground only when prefNotifyStatus is on
	private void GoForeground() {
		CreateChannel(CHANNEL_STATUS, NotificationManager.IMPORTANCE_LOW, null, null);
		// Tapping the status notification opens Activity_Main.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Activity_Main.class), PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_STATUS)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_title))
				.setContentText(getString(R.string.service_running_access))
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.setPriority(m_settings.m_bNotifyStatus ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_MIN);
		if (m_settings.m_bNotifyStatus || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(MySettings.NOTIFICATION_FOREGROUND, builder.build());
		}
	}

	/**
	 * Shows a message sent from the web page, with vibration and sound as the settings say
	 */
	public void showMessage(String strMsg) {
		// Reads the settings afresh rather than m_settings, so a message can be shown even when
		// onStartCommand has not run.
		MySettings settings = GetSettings();
		Uri sound = null;
		if (settings.m_prefPlaySound) {
			// An empty ringtone preference falls back to the default notification sound.
			sound = settings.m_prefMessageringtone.isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(settings.m_prefMessageringtone);
		}
		// Pattern in milliseconds: no delay, 500 on, 250 off, 500 on.
		long[] vibrate = settings.m_prefVibrate ? new long[] { 0, 500, 250, 500 } : null;
		CreateChannel(CHANNEL_MESSAGE, NotificationManager.IMPORTANCE_HIGH, sound, vibrate);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MESSAGE)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_title))
				.setContentText(strMsg)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(strMsg))
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setSound(sound)
				.setVibrate(vibrate);
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id, so each new message replaces the previous one instead of stacking.
		notificationManager.notify(MyConstants.NOTIFICATION_WEB_MESSAGE, builder.build());
	}

	// From Android 8 the channel gives the sound and vibration; a channel keeps those of its first creation
	private void CreateChannel(String strId, int iImportance, Uri sound, long[] vibrate) {
		// Below Android 8 nothing is created; the builder's own sound and vibrate settings are
		// used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(strId, getString(R.string.app_title), iImportance);
			channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			channel.enableVibration(vibrate != null);
			channel.setVibrationPattern(vibrate);
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
