package com.zq.dns;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.zq.webdav.ServerTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;

public class jmDNSTest extends ServerTestBase {

	/** The monitor's log line holding strPart and strMark, waited for up to 20 s. */
	private static String logged(String strPart, String strMark) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BestDAV")) {
				if (item.msg.contains(strPart) && item.msg.contains(strMark)) {
					return item.msg;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void theServerIsAnnouncedWhileItRuns() throws Exception {
		startServer();
		jmDNS monitor = new jmDNS(m_app, InetAddress.getByName("127.0.0.1"));
		monitor.startMonitor();
		try {
			String strResolved = logged("Service resolved", "._webdav._tcp.local.' address: '/127.0.0.1:" + m_iPort + " ");
			assertNotNull(strResolved);
			// Cuts the instance name out from between "name: '" (seven characters) and "'
			// address".
			String strName = strResolved.substring(strResolved.indexOf("name: '") + 7, strResolved.indexOf("' address"));
			stopServer();
			// The removal is matched by instance name, so it must be the same service that was
			// resolved above.
			assertNotNull(logged("Service removed", ", " + strName));
		} finally {
			monitor.stopMonitor();
			monitor.exitJmDNS();
		}
	}

	@Test
	public void withoutAnAddressItBindsToTheNetworkNotTheLoopback() throws Exception {
		jmDNS dns = new jmDNS(m_app, null);
		dns.initJmDNS();
		try {
			assertFalse(dns.m_jmdns.getInetAddress().isLoopbackAddress());
		} finally {
			dns.exitJmDNS();
		}
	}
}
