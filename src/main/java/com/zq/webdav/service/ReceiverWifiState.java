/*
 * Starts or stops HTTPService as the Wi-Fi connection changes, but only while the
 * "prefKeyAutoStartByWifi" preference is on. onReceive narrows the broadcast to a NetworkInfo and
 * branches on its state. On connect it can require the current SSID to match a stored one before
 * starting the service, and on disconnect it stops the service. IsServiceRunning guards both
 * branches, so the service is not started twice or stopped when it is absent.
 */
package com.zq.webdav.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zq.webdav.utility.WifiUtility;

public class ReceiverWifiState extends BroadcastReceiver {
    
    private static final String TAG = "BestDAV";


	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only network-state broadcasts carry the NetworkInfo extra read below.
        if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) 
        	return;
        
        Bundle extras = intent.getExtras();
        if (extras == null) 
        	return;
        
        NetworkInfo info = extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
        if (info == null) 
        	return;
    
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoStart = pref.getBoolean("prefKeyAutoStartByWifi", false);
    	if(!autoStart)
    		return;
        
    	if(info.isConnected()) {
    		//check SSID
    		String ssid = pref.getString("prefKeyWifiSSID", "[any]");
    		// The stored value "[any]" becomes an empty string, which skips the SSID match below,
    		// so any network triggers the start.
    		if( ssid.equals("[any]") )
    			ssid = "";
    		
    		if( autoStart ) {
	    		if( !ssid.isEmpty() ) {
	    			String strSSID = WifiUtility.getCurrentSsid(context);
	    			// An unknown current SSID counts as a mismatch and blocks the start.
	    			if(strSSID != null) 
	    				autoStart = ssid.equals(strSSID);
	    			else
	    				autoStart = false;
	    		}
    		}
    		
    		if( autoStart && !IsServiceRunning(context)){
    			//start http service
    			Log.d(TAG, "Start WebDAV_Server by WIFI.");
    			Intent intentService = new Intent(context, HTTPService.class);
    			context.startService(intentService);
    		}
    	} else  {
    		if( IsServiceRunning(context) ) {
    			//stop http service
    			Log.d(TAG, "Stop WebDAV_Server by WIFI.");
    			Intent intentService = new Intent(context, HTTPService.class);
    			context.stopService(intentService);
    		}
    	}
	}
	
	public boolean IsServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, and a service matches by the fully
	    // qualified class name of HTTPService.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    { 	    	
	        if (HTTPService.class.getName().equals(service.service.getClassName())) 
	        	return true;
	    }
	    return false;
	}	

}
