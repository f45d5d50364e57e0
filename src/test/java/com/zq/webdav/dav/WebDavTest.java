/*
 * Sends each WebDAV method to the server started through ServerTestBase and checks the status,
 * headers, XML body and files under m_storage, which the server shows as /_SDCARD_/. xml() parses
 * each reply with a namespace-aware DOM parser, so a body that is not well-formed fails the test.
 * The tests create their files before startServer(). The last three tests work on DAV_DB_Lock
 * directly, without HTTP.
 */
package com.zq.webdav.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zq.webdav.ServerTestBase;
import com.zq.webdav.app_free.MyApp;

import org.junit.Test;
import org.w3c.dom.Document;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

/** Each WebDAV method through the running server, as a client sends it (bodies pretty-printed). */
public class WebDavTest extends ServerTestBase {
	/**
	 * The URI the server gives to m_storage/dav. content() reads the same folder straight from
	 * disk.
	 */
	private static final String DAV = "/_SDCARD_/dav/";

	private Reply send(String strMethod, String strUri, String strHeaders, String strBody) throws Exception {
		// A null body stays null rather than becoming an empty array.
		return request(strMethod, strUri, strHeaders, strBody == null ? null : strBody.getBytes(StandardCharsets.UTF_8));
	}

	/** The body as a namespace-aware client reads it: fails unless well-formed. */
	private static Document xml(Reply reply) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply.body));
	}

	/** Text of the first DAV: element named strName. */
	private static String dav(Document doc, String strName) {
		// If no such element exists, item(0) returns null and getTextContent throws, which fails
		// the test.
		return doc.getElementsByTagNameNS("DAV:", strName).item(0).getTextContent();
	}

	private String content(String strName) throws Exception {
		return new String(Files.readAllBytes(new File(m_storage, "dav/" + strName).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void propfindListsFolderAndProppatchSetsLastModified() throws Exception {
		writeFile("dav/a.txt", "0123456789".getBytes(StandardCharsets.UTF_8));
		new File(m_storage, "dav/sub").mkdir();
		startServer();

		Reply reply = send("PROPFIND", DAV, "Depth: 1\r\n", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<D:propfind xmlns:D=\"DAV:\">\n  <D:prop>\n    <D:getcontentlength/>\n    <D:resourcetype/>\n  </D:prop>\n</D:propfind>\n");
		assertEquals(207, reply.iStatus);
		Document doc = xml(reply);
		// With Depth 1 the reply lists the folder and its two children, so there are 3 responses.
		// dav/ and sub are the 2 collections.
		assertEquals(3, doc.getElementsByTagNameNS("DAV:", "response").getLength());
		assertEquals(2, doc.getElementsByTagNameNS("DAV:", "collection").getLength());
		// The reply has no whitespace between elements. This check fixes the order href, propstat,
		// prop, getcontentlength and the size 10 of the 10-byte file.
		assertTrue(reply.text(), reply.text().contains("/_SDCARD_/dav/a.txt</D:href><D:propstat><D:prop><D:getcontentlength>10<"));
		// the root, which lists the storages, is readable for everyone who may reach one
		reply = send("PROPFIND", "/", "Depth: 1\r\n", "");
		assertEquals(207, reply.iStatus);
		assertTrue(reply.text().contains("/_SDCARD_/</D:href>"));

		// Sets a property in a foreign namespace. The PROPFIND that follows returns the same date
		// as DAV:getlastmodified.
		reply = send("PROPPATCH", DAV + "a.txt", null, "<?xml version=\"1.0\"?>\n<D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:x-test:\">\n"
				+ "  <D:set>\n    <D:prop>\n      <Z:lastmodified>Thu, 14 Jun 2007 07:33:12 GMT</Z:lastmodified>\n    </D:prop>\n  </D:set>\n</D:propertyupdate>");
		assertEquals(200, reply.iStatus);
		assertEquals("HTTP/1.1 200 OK", dav(xml(reply), "status"));
		reply = send("PROPFIND", DAV + "a.txt", "Depth: 0\r\n", "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getlastmodified/></D:prop></D:propfind>");
		assertEquals("Thu, 14 Jun 2007 07:33:12 GMT", dav(xml(reply), "getlastmodified"));
	}

	@Test
	public void mkcolPutHeadCopyMoveDelete() throws Exception {
		startServer();
		// MKCOL on a dav/ that does not yet exist answers 201 and creates a real directory.
		assertEquals(201, send("MKCOL", DAV, null, null).iStatus);
		assertTrue(new File(m_storage, "dav").isDirectory());

		assertEquals(200, send("PUT", DAV + "w.txt", null, "hello world").iStatus);
		assertEquals("hello world", content("w.txt"));
		// in two ranges, the second half first
		assertEquals(206, send("PUT", DAV + "r.txt", "Content-Range: bytes 5-9/10\r\n", "56789").iStatus);
		assertTrue(send("PUT", DAV + "r.txt", "Content-Range: bytes 0-4/10\r\n", "01234").iStatus < 300);
		assertEquals("0123456789", content("r.txt"));

		Reply reply = send("HEAD", DAV + "w.txt", null, null);
		assertEquals(2, reply.iStatus / 100);
		assertEquals("11", reply.headers.get("content-length"));
		assertNotNull(reply.headers.get("etag"));

		String strHost = "Destination: http://127.0.0.1:" + m_iPort;
		// Destination must be a full URL with host and port. Without the header, both COPY and
		// MOVE answer 400.
		assertEquals(204, send("COPY", DAV + "w.txt", strHost + DAV + "c.txt\r\n", null).iStatus);
		assertEquals("hello world", content("c.txt"));
		assertEquals(400, send("COPY", DAV + "w.txt", null, null).iStatus);
		assertEquals(400, send("MOVE", DAV + "w.txt", null, null).iStatus);
		reply = send("COPY", DAV, strHost + "/_SDCARD_/dav2/\r\n", null);
		// A folder copy answers 207 Multi-Status, and its body must parse as XML with three
		// response elements.
		assertEquals(207, reply.iStatus);
		assertEquals(3, xml(reply).getElementsByTagNameNS("DAV:", "response").getLength());
		assertTrue(new File(m_storage, "dav2/r.txt").exists());

		assertEquals(200, send("MOVE", DAV + "c.txt", strHost + DAV + "m.txt\r\n", null).iStatus);
		assertFalse(new File(m_storage, "dav/c.txt").exists());
		assertEquals("hello world", content("m.txt"));

		// DELETE on a folder removes it together with its contents.
		assertEquals(200, send("DELETE", "/_SDCARD_/dav2/", null, null).iStatus);
		assertFalse(new File(m_storage, "dav2").exists());
		assertEquals(200, send("DELETE", DAV + "m.txt", null, null).iStatus);
		assertFalse(new File(m_storage, "dav/m.txt").exists());
	}

	@Test
	public void lockKeepsOthersOutUntilUnlockAndSurvivesRestart() throws Exception {
		File file = writeFile("dav/l.txt", "old".getBytes(StandardCharsets.UTF_8));
		new File(m_storage, "dav/dir").mkdir();
		startServer();

		// Asks for a shared write lock with an owner href, and for a timeout of 3600 seconds
		// through the Timeout header.
		Reply reply = send("LOCK", DAV + "l.txt", "Timeout: Second-3600\r\n", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:lockinfo xmlns:D=\"DAV:\">\n"
				+ "  <D:lockscope><D:shared/></D:lockscope>\n  <D:locktype><D:write/></D:locktype>\n"
				+ "  <D:owner>\n    <D:href>mailto:me@example.org</D:href>\n  </D:owner>\n</D:lockinfo>\n");
		assertEquals(200, reply.iStatus);
		Document doc = xml(reply);
		assertEquals("mailto:me@example.org", dav(doc, "owner"));
		// The token read from the body's locktoken must equal the Lock-Token header without its
		// angle brackets. strIf puts it in an untagged If list for the requests that follow.
		String strToken = dav(doc, "locktoken");
		assertEquals("<" + strToken + ">", reply.headers.get("lock-token"));
		assertTrue(reply.headers.get("content-type").startsWith("text/xml"));
		String strIf = "If: (<" + strToken + ">)\r\n";

		// Without the token a PUT gets 423 Locked; with it the same PUT succeeds.
		assertEquals(423, send("PUT", DAV + "l.txt", null, "other").iStatus);
		assertEquals(200, send("PUT", DAV + "l.txt", strIf, "mine").iStatus);
		assertEquals("mine", content("l.txt"));
		doc = xml(send("PROPFIND", DAV + "l.txt", "Depth: 0\r\n", "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:lockdiscovery/></D:prop></D:propfind>"));
		assertEquals(1, doc.getElementsByTagNameNS("DAV:", "shared").getLength());
		// The timeout is reported as the seconds left, "Second-N". The range 3500 to 3600 allows
		// for time passed since the LOCK.
		long lSeconds = Long.parseLong(dav(doc, "timeout").substring("Second-".length()));
		assertTrue("" + lSeconds, lSeconds > 3500 && lSeconds <= 3600);

		// a PUT or MKCOL inside a locked folder leaves the folder's lock in place
		String strDirToken = dav(xml(send("LOCK", DAV + "dir/", null, "<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
				+ "<D:locktype><D:write/></D:locktype></D:lockinfo>")), "locktoken");
		// A MKCOL inside the locked folder succeeds with the folder's token. The PUT after it,
		// sent without the token, still gets 423, so the folder lock stays in place.
		assertEquals(201, send("MKCOL", DAV + "dir/sub/", "If: (<" + strDirToken + ">)\r\n", null).iStatus);
		assertEquals(423, send("PUT", DAV + "dir/x.txt", null, "x").iStatus);

		// Properties.db keeps the lock, its token and its timeout in milliseconds over a stop and start
		stopServer();
		// With the server stopped, the lock is read through DAV_Properties by absolute path. The
		// stored token lacks the "opaquelocktoken:" prefix, and the timeout is an absolute time in
		// milliseconds.
		DAV_LockInfoOwner owner = new DAV_Properties().getLockInfo(file.getAbsolutePath()).Owners.get(0);
		assertEquals(strToken, "opaquelocktoken:" + owner.COL_LOCK_TOKEN);
		assertTrue(owner.COL_LOCK_TIMEOUT > System.currentTimeMillis() + 3500 * 1000L);
		startServer();
		assertEquals(423, send("PUT", DAV + "l.txt", null, "other").iStatus);

		// A LOCK with no body but the If header refreshes the existing lock, and the reply reports
		// the new 600-second timeout.
		reply = send("LOCK", DAV + "l.txt", strIf + "Timeout: Second-600\r\n", null);
		assertEquals(200, reply.iStatus);
		assertEquals("Second-600", dav(xml(reply), "timeout"));

		// UNLOCK answers 204 No Content, and after it a PUT without any token succeeds.
		assertEquals(204, send("UNLOCK", DAV + "l.txt", "Lock-Token: <" + strToken + ">\r\n", null).iStatus);
		assertEquals(200, send("PUT", DAV + "l.txt", null, "other").iStatus);
		assertEquals("other", content("l.txt"));
	}

	@Test
	public void propfindWithoutLockingMarksFoldersAndListsALinkLoopOnce() throws Exception {
		writeFile("dav/a.txt", "a".getBytes(StandardCharsets.UTF_8));
		File sub = new File(m_storage, "dav/sub");
		sub.mkdir();
		// The link points back to its own folder. The Depth infinity listing must list it once, as
		// a collection, without descending into it.
		Files.createSymbolicLink(new File(sub, "loop").toPath(), sub.toPath());	// a link to its own folder
		startServer();
		((MyApp)m_app).GetSettings().m_bAllowDAVLock = false;

		// an empty body asks for all properties: dav/, a.txt, sub/ and sub/loop/, the link not followed
		Document doc = xml(send("PROPFIND", DAV, "Depth: infinity\r\n", ""));
		assertEquals(4, doc.getElementsByTagNameNS("DAV:", "response").getLength());
		assertEquals(3, doc.getElementsByTagNameNS("DAV:", "collection").getLength());
		// With Depth 0 and allprop, only dav/ itself is listed.
		doc = xml(send("PROPFIND", DAV, "Depth: 0\r\n", "<D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>"));
		assertEquals(1, doc.getElementsByTagNameNS("DAV:", "collection").getLength());
	}

	@Test
	public void putOf3GBAsksForItsBody() throws Exception {
		new File(m_storage, "dav").mkdir();
		startServer();
		try (Socket socket = new Socket("127.0.0.1", m_iPort)) {
			socket.setSoTimeout(20000);
			// The declared length of 3000000000 is larger than Integer.MAX_VALUE (2147483647). The
			// test passes only if the server answers the Expect header with 100 Continue.
			socket.getOutputStream().write(("PUT " + DAV + "big.bin HTTP/1.1\r\nHost: 127.0.0.1\r\n"
					+ "Content-Length: 3000000000\r\nExpect: 100-continue\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			assertEquals(100, readReply(new BufferedInputStream(socket.getInputStream()), true).iStatus);
		}
	}

	@Test
	public void lockRecordKeepsADayLongTimeoutAndItsCopyHasItsOwnOwners() {
		// The timeout is a day ahead: 24 * 3600 * 1000 = 86,400,000 ms. It must be stored exactly
		// as given.
		long lTimeout = System.currentTimeMillis() + 24 * 3600 * 1000L;
		DAV_DB_Lock.LockInfo li = new DAV_DB_Lock.LockInfo();
		assertTrue(li.setLock("me", "user", "token", "write", 2, lTimeout, 0));
		assertEquals(lTimeout, li.Owners.get(0).COL_LOCK_TIMEOUT);
		// unlocking the copy leaves the source locked
		assertTrue(((DAV_DB_Lock.LockInfo)li.clone()).setUnlock("token"));
		assertEquals(1, li.Owners.size());
	}

	@Test
	public void lockRecordsMovedOrUnlockedLeaveTheCachedFolder() {
		// The paths used here need not exist on disk; only the lock records and their cache are
		// involved.
		DAV_DB_Lock db = new DAV_DB_Lock(m_app);
		long lTimeout = System.currentTimeMillis() + 3600 * 1000L;
		assertTrue(db.setLock("/d/sub/x.txt", "write", 2, "me", "user", "t1", lTimeout, 0));
		assertTrue(db.setLock("/d/sub", "write", 2, "me", "user", "t2", lTimeout, -1));
		assertTrue(db.setLock("/d/a.txt", "write", 2, "me", "user", "t3", lTimeout, 0));	// caches the folder /d
		// After the move, the cache holds the record under b.txt and no longer under a.txt.
		assertTrue(db.moveLockInfo("/d/a.txt", new File("/d/b.txt")));
		assertNull(db.getLockInfoFromCache("/d/a.txt"));
		assertNotNull(db.getLockInfoFromCache("/d/b.txt"));
		// unlocking the folder /d/sub drops the entries under it
		assertEquals(2, db.setUnlock("/d/sub", "t2", true));
		assertNull(db.getLockInfoFromCache("/d/sub/x.txt"));
	}

	@Test
	public void folderLockMoveLeavesASiblingThatStartsTheSame() {
		DAV_DB_Lock db = new DAV_DB_Lock(m_app);
		long lTimeout = System.currentTimeMillis() + 3600 * 1000L;
		assertTrue(db.setLock("/s/d/x.txt", "write", 2, "me", "user", "t1", lTimeout, 0));
		assertTrue(db.setLock("/s/dd/y.txt", "write", 2, "me", "user", "t2", lTimeout, 0));
		// /s/dd starts with the same characters as /s/d. It stays where it is, so the move matches
		// whole path segments, not a string prefix.
		assertTrue(db.moveDirLockInfo("/s/d", "/s/m"));
		assertNotNull(db.getLockInfo("/s/m/x.txt"));
		assertNotNull(db.getLockInfo("/s/dd/y.txt"));
		assertNull(db.getLockInfo("/s/md/y.txt"));
	}
}
