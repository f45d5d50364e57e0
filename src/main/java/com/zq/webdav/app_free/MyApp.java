/*
 * Application subclass that owns one MySettings and one MsgLogger for the process and hands them
 * out through getters. onCreate builds the settings, loads them and registers a change listener;
 * onTerminate unregisters it and wakes any threads waiting on the logger's monitor.
 */
package com.zq.webdav.app_free;

import android.app.Application;
import android.content.res.Configuration;

import com.zq.webdav.app.MsgLogger;
import com.zq.webdav.app.MySettings;

public class MyApp extends Application {
	private MySettings m_settings = null;
	
	private MsgLogger m_msgLog = new MsgLogger();
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate() {
		m_settings = new MySettings(this);
		m_settings.LoadSettings(-1);
		m_settings.registerSettingChangedListener();
		
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		m_settings.unregisterSettingChangedListener();
		synchronized (m_msgLog) {
			m_msgLog.notifyAll();
		}
		
		super.onTerminate();
	}
	
	public MsgLogger GetMsgLogger() {
		return m_msgLog;
	}
	
	public MySettings GetSettings() {
		return m_settings;
	}

	/**
	 * Formats before logging, so a bad format string throws IllegalFormatException here rather
	 * than in the logger.
	 */
	public void Log(String format, Object... args) {
		LogS(String.format(format, args));
	}

	public void LogS(String strData) {
		if (m_msgLog != null) {
			m_msgLog.LogContent(strData);
		}
	}
}
