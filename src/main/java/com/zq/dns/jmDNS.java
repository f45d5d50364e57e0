/*
 * Advertises and browses WebDAV services over multicast DNS with the JmDNS library. initJmDNS
 * lazily takes a Wi-Fi multicast lock and creates one JmDNS bound to a given or discovered
 * address. registerService and startMonitor both call it first, so either may come first. The
 * server side registers a single service of the plain or SSL WebDAV type, named after the device.
 * The client side adds one listener on both types that logs added, removed and resolved services.
 * exitJmDNS closes the instance and releases the lock, and a later call then creates a new one.
 */
package com.zq.dns;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.zq.webdav.app.MyConstants;
import com.zq.webdav.app_free.R;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.NetworkTopologyDiscovery;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class jmDNS {
	// for both client / server
	public final String LOG_TAG = "BestDAV";
	public Context m_context = null;
	protected JmDNS m_jmdns = null;
	protected InetAddress m_InetAddr = null;	// bind to which IP ?
	protected WifiManager.MulticastLock m_multicastLock;
	
	// for server
	public final String m_DnsType = "_webdav._tcp.local.";
	public final String m_DnsType_S = "_webdavs._tcp.local.";
	/**
	 * Set once in the constructor from the manufacturer, model and serial, and used as the
	 * advertised service instance name.
	 */
	public final String m_DnsName;
	
	protected ServiceInfo m_jmSvcInfo = null;
	/**
	 * Records whether the current registration used the SSL type; it is updated on every
	 * registerService call.
	 */
	protected boolean m_bIsSvcSSL = false;
	
	// for client
	protected ServiceListener m_jmSvcListener = null;
	
	public jmDNS(Context context, InetAddress inetAddr) {
		m_context = context;
		m_InetAddr = inetAddr;
		
		// get device model name
		m_DnsName = getModelName();

		// Lifts every StrictMode check on the constructing thread, so the JmDNS network calls made
		// from it are not flagged.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD )
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}		
	}

	protected void initJmDNS() {
		// Returns early once an instance exists, so repeated calls keep one JmDNS and one lock.
		if (m_jmdns != null)
			return;
		
		try {
			// enable multicast
			enableMulticastOnWifi(m_context, m_context.getString(R.string.app_name));

			// Without a given address this binds to the first non-loopback one JmDNS finds
			// (InetAddress.getLocalHost is the loopback on Android).
			if (m_InetAddr == null)
				m_InetAddr = NetworkTopologyDiscovery.Factory.getInstance().getInetAddresses()[0];

			// create jmdns
			m_jmdns = JmDNS.create(m_InetAddr);
		} catch (Exception ex) {
			// On failure m_jmdns stays null. Later calls that use it throw inside their own try
			// blocks, which log the error and carry on.
			Log.d(LOG_TAG, "jmDNS: Error create jmDNS, " + ex.getMessage());
		}
	}

	
	public synchronized void exitJmDNS() {
		if (m_jmdns == null)
			return;
		
		try {
			// The lock is released, and m_jmdns cleared, only after close succeeds, so a failing
			// close leaves both in place.
			m_jmdns.close();
			disableMulticastOnWifi();
			m_jmdns = null;
		} catch (Exception ex) {
			Log.d(LOG_TAG, "jmDNS: Error create jmDNS, " + ex.getMessage());
		}
	}
		
	public synchronized void registerService(boolean bIsSSL, int iPort) {
		initJmDNS();
		// Any earlier registration is withdrawn first, so this object advertises at most one
		// service at a time.
		if (m_jmSvcInfo != null)
			unregisterService();
				
		String szServiceType;
		
		if (bIsSSL) {
			szServiceType = m_DnsType_S;
		} else {
			szServiceType = m_DnsType;
		}
		
		m_bIsSvcSSL = bIsSSL;
		
		try {
			// Combines the chosen type, the device name, the port and a fixed text. For example,
			// bIsSSL false and port 8080 advertise the device name under _webdav._tcp.local. on
			// 8080.
			m_jmSvcInfo = ServiceInfo.create(szServiceType, m_DnsName, iPort, "_WebDAV provided by Northwind Labs");			
			m_jmdns.registerService(m_jmSvcInfo);
		} catch (Exception ex) {
			Log.d(LOG_TAG, "jmDNS: Error create jmDNS, " + ex.getMessage());
		}		
	}
	
	public void unregisterService() {
		if (m_jmSvcInfo == null)
			return;
		
		try {
			if (m_jmdns != null)
				m_jmdns.unregisterService(m_jmSvcInfo);
			
			// Cleared even when m_jmdns is null, so a registration outlived by exitJmDNS is simply
			// forgotten.
			m_jmSvcInfo = null;			
		} catch (Exception ex) {
			Log.d(LOG_TAG, "jmDNS: Error unregister service, " + ex.getMessage());
		}				
	}
	
	
	// client service
	public void startMonitor() {
		initJmDNS();
		
		try {
			// The listener is built once and kept, so later calls register the same object.
			if (m_jmSvcListener == null) {
		        m_jmSvcListener = new ServiceListener() {
		            @Override
		            public void serviceResolved(ServiceEvent ev) {
		            	Log.d(LOG_TAG, "jmDNS:Service resolved, " + ev.getInfo());    	               
		            }
		 
		            @Override
		            public void serviceRemoved(ServiceEvent ev) {
		            	Log.d(LOG_TAG, "jmDNS:Service removed, " + ev.getName() + "." + ev.getType());               
		            }
		 
		            @Override
		            public void serviceAdded(ServiceEvent event) {
		            	Log.d(LOG_TAG, "jmDNS:Service added, " + event.getName() + "." + event.getType());
		            	
		                // Required to force serviceResolved to be called again (after the first search)
		                m_jmdns.requestServiceInfo(event.getType(), event.getName());
		            }
		        };
			}
			
			// 開始查詢
			m_jmdns.addServiceListener(m_DnsType, m_jmSvcListener);
			// One listener watches both the plain and the SSL type, so its callbacks cover both
			// kinds of server.
			m_jmdns.addServiceListener(m_DnsType_S, m_jmSvcListener);
		} catch (Exception ex) {
			Log.d(LOG_TAG, "jmDNS:Exception, " + ex.getMessage());
		}
	}
	
	public void stopMonitor() {
		if (m_jmSvcListener != null) {
			if (m_jmdns != null) {
				m_jmdns.removeServiceListener(m_DnsType, m_jmSvcListener);
				m_jmdns.removeServiceListener(m_DnsType_S, m_jmSvcListener);
			}
			// Dropping the reference makes the next startMonitor build a fresh listener.
			m_jmSvcListener = null;
		}		
	}
	
	public void enableMulticastOnWifi(Context appContext, String szTag){
        if (m_multicastLock == null) {
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            m_multicastLock = wm.createMulticastLock(szTag);
            m_multicastLock.setReferenceCounted(true);
            m_multicastLock.acquire();
        }
    }
 
    public void disableMulticastOnWifi(){
        if (m_multicastLock != null) {
            m_multicastLock.release();
            m_multicastLock = null;
        }
    }
    
    /**
     * The startsWith test is case-sensitive. For example, manufacturer "Abc" with model "Abc X1"
     * gives "Abc X1(serial)", while model "X1" gives "Abc(X1,serial)".
     */
    public static String getModelName() 
    {	
    	String manufacturer = Build.MANUFACTURER;    	
    	String model = Build.MODEL;    	
    	if (model.startsWith(manufacturer)) {
    		model += "(" + Build.SERIAL + ")";
    		return model;
    	} else {
    		return manufacturer + "(" + model + "," + Build.SERIAL + ")";
    	}    	
    }
	
	/// test jmDNS
	public static void Test(Context context) {
		// With a null address, initJmDNS binds to the first discovered one, and the same instance
		// both monitors and advertises.
		jmDNS jmDns = new jmDNS(context, null);
		jmDns.initJmDNS();
		jmDns.startMonitor();
		jmDns.registerService(false, MyConstants.DEFAULT_SERVER_PORT);
		
	}	
	
}
