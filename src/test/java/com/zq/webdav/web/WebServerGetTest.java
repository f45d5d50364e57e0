/*
 * Checks that a file requested by its absolute path comes back whole with 200, and comes back in
 * part with 206 when a Range header is sent.
 */
package com.zq.webdav.web;

import static org.junit.Assert.assertEquals;

import com.zq.webdav.ServerTestBase;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class WebServerGetTest extends ServerTestBase {

	@Test
	public void getFileWholeAndRange() throws Exception {
		// the web pages link a file by its real path
		String strUri = writeFile("docs/a.txt", "0123456789".getBytes(StandardCharsets.UTF_8)).getAbsolutePath();
		startServer();

		Reply reply = request("GET", strUri, null, null);
		assertEquals(200, reply.iStatus);
		assertEquals("0123456789", reply.text());

		// bytes=2-5 is inclusive: offsets 2 to 5 of "0123456789" give the four characters "2345",
		// and Content-Range reports them against the total of 10.
		reply = request("GET", strUri, "Range: bytes=2-5\r\n", null);
		assertEquals(206, reply.iStatus);
		assertEquals("2345", reply.text());
		assertEquals("bytes 2-5/10", reply.headers.get("content-range"));
	}
}
