/*
 * Runs the server from ServerTestBase against real sockets and checks who may read and write which
 * paths. configure writes users, resources with their access strings and allowed IP patterns the
 * way the setup screens save them, with the settings listener unregistered while writing and
 * registered again after commit. The digest helper first sends a bare Digest header to draw a 401
 * challenge, then answers with a response computed from the realm and nonce it returned; basic
 * builds a Basic header instead. Tests assert status codes, response texts and files on storage,
 * and one binds a second loopback source address to test the IP filter.
 */
package com.zq.webdav.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.zq.webdav.ServerTestBase;
import com.zq.webdav.app.MySettings;
import com.zq.webdav.app.ResourceAccess;
import com.zq.webdav.app.UserPass;
import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.app_free.R;
import com.zq.webdav.core.WebServerCore;

import org.junit.Test;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccessTest extends ServerTestBase {
	private static final byte[] DATA = "data".getBytes(StandardCharsets.UTF_8);

	/** Stores users ("name:password"), resources ({resource, access}, ...) and allowed IPs as the setup screens do. */
	private void configure(String[] users, String[] resources, String... ips) {
		MySettings settings = ((MyApp)m_app).GetSettings();
		ArrayList<UserPass> listUsers = new ArrayList<UserPass>();
		for (String strUser : users) {
			// Takes the parts before and after the first colon; a further colon cuts the password
			// short and a missing one throws.
			listUsers.add(new UserPass(strUser.split(":")[0], strUser.split(":")[1]));
		}
		ArrayList<ResourceAccess> listResources = new ArrayList<ResourceAccess>();
		// Resources come in pairs, path then access string, so the loop steps by two and an odd
		// length throws.
		for (int i = 0; i < resources.length; i += 2) {
			listResources.add(new ResourceAccess(resources[i], resources[i + 1]));
		}
		settings.unregisterSettingChangedListener();
		SharedPreferences.Editor edit = settings.getSharedPreferences().edit();
		MySettings.saveUserList(edit, listUsers);
		MySettings.saveResourceList(edit, listResources);
		MySettings.saveIPList(edit, new ArrayList<String>(Arrays.asList(ips)));
		edit.commit();
		settings.registerSettingChangedListener();
	}

	private static String md5(String str) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		// Signum 1 keeps the number positive and %032x pads with leading zeros, so every result is
		// 32 hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** Gets a Digest challenge (credentials sent are always checked) and answers it as RFC 2617 qop=auth asks. */
	private Reply digest(String strMethod, String strUri, String strUser, String strPassword, byte[] body) throws Exception {
		// The first request names the user with no response, which must draw a 401 carrying realm
		// and nonce.
		Reply challenge = request(strMethod, strUri, "Authorization: Digest username=\"" + strUser + "\"\r\n", body);
		assertEquals(401, challenge.iStatus);
		// Realm and nonce are taken in that order from the challenge, each non-greedily up to its
		// closing quote.
		Matcher m = Pattern.compile("Digest realm=\"(.*?)\",\\s*nonce=\"(.*?)\"").matcher(challenge.headers.get("www-authenticate"));
		assertTrue(m.find());
		String strHA1 = md5(strUser + ":" + m.group(1) + ":" + strPassword);
		// response = MD5(HA1:nonce:nc:cnonce:qop:HA2) with HA2 = MD5(method:uri), using nc
		// 00000001 and cnonce 0a4f113b, which the header below repeats.
		String strResponse = md5(strHA1 + ":" + m.group(2) + ":00000001:0a4f113b:auth:" + md5(strMethod + ":" + strUri));
		return request(strMethod, strUri, "Authorization: Digest username=\"" + strUser + "\", realm=\"" + m.group(1)
				+ "\", nonce=\"" + m.group(2) + "\", uri=\"" + strUri + "\", algorithm=MD5, response=\"" + strResponse
				+ "\", qop=auth, nc=00000001, cnonce=\"0a4f113b\"\r\n", body);
	}

	private static String basic(String strUserPass) {
		// Base64 of name:password, ending in CRLF so it joins the other header lines.
		return "Authorization: Basic " + Base64.getEncoder().encodeToString(strUserPass.getBytes(StandardCharsets.UTF_8)) + "\r\n";
	}

	private String text(int iResource) {
		return m_app.getString(iResource);
	}

	@Test
	public void firstRunLetsEveryoneReadAndAdminWrite() throws Exception {
		writeFile("a.txt", DATA);
		startServer();
		// With no stored lists, an anonymous GET succeeds and admin with password admin may PUT.
		assertEquals("data", request("GET", "/_SDCARD_/a.txt", null, null).text());
		assertEquals(200, digest("PUT", "/_SDCARD_/b.txt", "admin", "admin", DATA).iStatus);
		assertTrue(new File(m_storage, "b.txt").exists());
	}

	@Test
	public void digestLoginNeedsTheRightPassword() throws Exception {
		configure(new String[] {"admin:admin"}, new String[] {"/_SDCARD_/", "admin:RW,everyone:R"});
		startServer();
		assertEquals(200, digest("PUT", "/_SDCARD_/a.txt", "admin", "admin", DATA).iStatus);
		// a user with the right but a wrong password, also right after a good login from the same address
		assertEquals(401, digest("PUT", "/_SDCARD_/b.txt", "admin", "wrong", DATA).iStatus);
	}

	@Test
	public void basicLoginWhenDigestIsOff() throws Exception {
		configure(new String[] {"admin:admin"}, new String[] {"/_SDCARD_/", "admin:RW,everyone:R"});
		((MyApp)m_app).GetSettings().getSharedPreferences().edit().putBoolean("prefUseDigestAuth", false).commit();
		startServer();
		// Without credentials the PUT gets a Basic challenge, since digest is turned off.
		Reply reply = request("PUT", "/_SDCARD_/a.txt", null, DATA);
		assertEquals(401, reply.iStatus);
		assertTrue(reply.headers.get("www-authenticate").startsWith("Basic realm="));
		assertEquals(200, request("PUT", "/_SDCARD_/a.txt", basic("admin:admin"), DATA).iStatus);
		assertEquals(401, request("PUT", "/_SDCARD_/b.txt", basic("admin:wrong"), DATA).iStatus);
	}

	@Test
	public void readOnlyUserIsRefusedPut() throws Exception {
		configure(new String[] {"bob:pw"}, new String[] {"/_SDCARD_/", "bob:R"});
		writeFile("a.txt", DATA);
		startServer();
		Reply reply = digest("PUT", "/_SDCARD_/a.txt", "bob", "pw", DATA);
		// bob has R only: his PUT is refused with 403 and the no-right text, while a GET with the
		// same login still returns the file.
		assertEquals(403, reply.iStatus);
		assertTrue(reply.text().contains(text(R.string.response_no_right)));
		assertEquals("data", digest("GET", "/_SDCARD_/a.txt", "bob", "pw", null).text());
	}

	@Test
	public void userResourceIsTheUsersOwnFolder() throws Exception {
		configure(new String[] {"bob:pw", "alice:pw"}, new String[] {"/_SDCARD_/%user%/", "%user%:RW", "/_SDCARD_/", "everyone:R"});
		writeFile("bob/x", DATA);
		writeFile("alice/x", DATA);
		startServer();
		assertEquals(200, digest("PUT", "/_SDCARD_/bob/a.txt", "bob", "pw", DATA).iStatus);
		// PROPFIND on his own folder answers 207 Multi-Status.
		assertEquals(207, digest("PROPFIND", "/_SDCARD_/bob", "bob", "pw", null).iStatus);
		// alice's folder, next to bob's, is only everyone's to read
		assertEquals(403, digest("DELETE", "/_SDCARD_/alice", "bob", "pw", null).iStatus);
		assertEquals(403, digest("PUT", "/_SDCARD_/alice/a.txt", "bob", "pw", DATA).iStatus);
	}

	@Test
	public void noncesOfServersMadeInOneMillisecondDiffer() {
		Auth_NoncePool pool1, pool2;
		long lTime;
		// Repeats until both pools were made within one reading of the millisecond clock, so
		// nonces seeded only by that time would be equal.
		do {
			lTime = System.currentTimeMillis();
			pool1 = new Auth_NoncePool();
			pool2 = new Auth_NoncePool();
		} while (System.currentTimeMillis() != lTime);
		assertNotEquals(pool1.generateNonce(), pool2.generateNonce());
	}

	/** GETs /_SDCARD_/a.txt from strFrom, another loopback address of this machine, at the server on 127.0.0.1. */
	private Reply getFrom(String strFrom) throws IOException {
		try (Socket socket = new Socket()) {
			// Binding the local side to strFrom sets the client address the server sees; port 0
			// lets the system choose.
			socket.bind(new InetSocketAddress(strFrom, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", m_iPort));
			// A 20 s read timeout stops a silent server from hanging the test.
			socket.setSoTimeout(20000);
			socket.getOutputStream().write("GET /_SDCARD_/a.txt HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			return readReply(new BufferedInputStream(socket.getInputStream()), false);
		}
	}

	@Test
	public void addressOutsideTheAllowedListIsRefused() throws Exception {
		// No users or resources, and only 127.0.1.* allowed.
		configure(new String[0], new String[0], "127.0.1.*");
		writeFile("a.txt", DATA);
		startServer();
		Reply reply = getFrom("127.0.0.2");
		assertEquals(WebServerCore.Response.Status.FORBIDDEN_LIMIT.getRequestStatus(), reply.iStatus);
		assertTrue(reply.text().contains(text(R.string.response_no_ip)));
		assertEquals("data", getFrom("127.0.1.2").text());
	}
}
