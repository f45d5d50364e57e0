package com.zq.webdav.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zq.webdav.ServerTestBase;

import org.junit.Test;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The core's request parsing, through the app's server on a real socket.
 */
public class WebServerCoreTest extends ServerTestBase {

	/** A chunked PUT, then HEAD and GET of the file, on one kept-alive connection. */
	@Test
	public void chunkedBodyThenHeadAndGetOnOneConnection() throws Exception {
		new File(m_storage, "docs").mkdirs();
		startServer();
		try (Socket socket = new Socket("127.0.0.1", m_iPort)) {
			socket.setSoTimeout(20000);
			OutputStream out = socket.getOutputStream();
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String strHost = "Host: 127.0.0.1:" + m_iPort + "\r\n";

			out.write(("PUT /_SDCARD_/docs/c.txt HTTP/1.1\r\n" + strHost + "Transfer-Encoding: chunked\r\n\r\n"
					+ "7;x=y\r\nHello, \r\n6\r\nchunks\r\n0\r\nX-Trailer: 1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			assertEquals(200, readReply(in, false).iStatus);
			assertEquals("Hello, chunks", new String(Files.readAllBytes(new File(m_storage, "docs/c.txt").toPath()), StandardCharsets.UTF_8));

			out.write(("HEAD /_SDCARD_/docs/c.txt HTTP/1.1\r\n" + strHost + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			Reply reply = readReply(in, true);
			assertEquals("13", reply.headers.get("content-length"));

			// a body after the HEAD reply would show up in front of this reply's status line
			out.write(("GET /_SDCARD_/docs/c.txt HTTP/1.1\r\n" + strHost + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			reply = readReply(in, false);
			assertEquals(200, reply.iStatus);
			assertEquals("Hello, chunks", reply.text());
		}
	}

	/** The web page's upload: a multipart POST whose file part lands in the target folder. */
	@Test
	public void multipartUploadIntoTargetFolder() throws Exception {
		File folder = new File(m_storage, "up");
		folder.mkdirs();
		startServer();
		byte[] data = "line 1\r\n--not the boundary\r\n\r\n".getBytes(StandardCharsets.UTF_8);
		String strBoundary = "----b0undary";
		byte[] head = ("--" + strBoundary + "\r\nContent-Disposition: form-data; name=\"myfile\"; filename=\"u.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + strBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[head.length + data.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(data, 0, body, head.length, data.length);
		System.arraycopy(tail, 0, body, head.length + data.length, tail.length);

		Reply reply = request("POST", "/_upload.cgi?target=" + folder.getAbsolutePath() + "/",
				"Content-Type: multipart/form-data; boundary=" + strBoundary + "\r\n", body);
		assertEquals(reply.text(), 200, reply.iStatus);
		assertArrayEquals(data, Files.readAllBytes(new File(folder, "u.txt").toPath()));
		// the temporary file was renamed, nothing else is left in the folder
		assertEquals(1, folder.list().length);
		assertFalse(new File(folder, "u.txt").isDirectory());
	}
}
