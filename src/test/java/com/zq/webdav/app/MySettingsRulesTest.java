/*
 * Checks two rules of the app's settings object: the filter on client addresses, and the right a
 * user has on a path. The settings come from the application object Robolectric builds. Each test
 * first sets the list it reads, through setAllowedIPs or setResourceList, so its assertions depend
 * only on that list.
 */
package com.zq.webdav.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zq.webdav.app.UserAccess.ACCESS;
import com.zq.webdav.app_free.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MySettingsRulesTest {
	private final MySettings m_settings = ((MyApp)RuntimeEnvironment.getApplication()).GetSettings();

	@Test
	public void allowedIPsMatchV4Wildcards() {
		m_settings.setAllowedIPs(new ArrayList<String>());
		assertTrue(m_settings.IsAllowedIP("10.1.2.3"));
		m_settings.setAllowedIPs(new ArrayList<String>(Arrays.asList("192.168.1.*", "10.*", "fe80::1")));
		assertTrue(m_settings.IsAllowedIP("192.168.1.77"));
		assertTrue(m_settings.IsAllowedIP("10.200.3.4"));
		assertFalse(m_settings.IsAllowedIP("192.168.2.77"));
		assertFalse(m_settings.IsAllowedIP("11.10.3.4"));
		assertFalse(m_settings.IsAllowedIP("fe80::2"));
	}

	@Test
	public void theMostSpecificResourceListingTheUserDecides() {
		// The resources are added in no particular order, with "/" last, yet "/" still serves as
		// the final fallback. The assertions show that the lookup picks the longest matching path
		// that names the user or everyone, not the first one in the list.
		ArrayList<ResourceAccess> resources = new ArrayList<ResourceAccess>();
		resources.add(new ResourceAccess("/data/", "everyone:R"));
		resources.add(new ResourceAccess("/data/pub/", "everyone:RW"));
		// %user% in both the path and the rights stands for the asking user. bob gets readwrite in
		// /data/bob/, while alice falls back to everyone:R of /data/.
		resources.add(new ResourceAccess("/data/%user%/", "%user%:RW"));
		resources.add(new ResourceAccess("/data/team/", "bob:RW,carol:R"));
		resources.add(new ResourceAccess("/", "admin:RW"));
		m_settings.setResourceList(resources);
		// An empty user name is still covered by the everyone entries.
		assertEquals(ACCESS.readonly, m_settings.getUserResourceRight("/data/a.txt", ""));
		assertEquals(ACCESS.readwrite, m_settings.getUserResourceRight("/data/pub/a.txt", ""));
		assertEquals(ACCESS.readwrite, m_settings.getUserResourceRight("/data/bob/a.txt", "bob"));
		assertEquals(ACCESS.readonly, m_settings.getUserResourceRight("/data/bob/a.txt", "alice"));
		assertEquals(ACCESS.readwrite, m_settings.getUserResourceRight("/data/team/a.txt", "bob"));
		assertEquals(ACCESS.readonly, m_settings.getUserResourceRight("/data/team/a.txt", "carol"));
		// not listed in /data/team/: the next most specific resource counts
		assertEquals(ACCESS.readonly, m_settings.getUserResourceRight("/data/team/a.txt", "dave"));
		// everyone of /data/ counts before admin of the wider /
		assertEquals(ACCESS.readonly, m_settings.getUserResourceRight("/data/a.txt", "admin"));
		assertEquals(ACCESS.readwrite, m_settings.getUserResourceRight("/other/a.txt", "admin"));
		// No resource over /other/ names bob or everyone, so the result is none rather than an
		// exception.
		assertEquals(ACCESS.none, m_settings.getUserResourceRight("/other/a.txt", "bob"));
	}
}
