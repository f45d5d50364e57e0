/*
 * Runs a small HTTP/1.1 server. start binds a plain or TLS listening socket, and a daemon thread
 * accepts connections, giving each one its own thread running handleConnection. For each request,
 * that loop builds an HTTPSession, reads the request line and headers, and hands the session to
 * serve. It then deletes upload temp files, writes the Response with sendResponse, and drains any
 * unread body so keep-alive can carry the next request. Bodies are read lazily through
 * BodyInputStream, which handles Content-Length, chunked coding and Expect: 100-continue.
 * parseBody splits form and multipart bodies with copyUntil. stop shares m_openSockets with the
 * connection threads, closing the listener and every live connection.
 */
package com.zq.webdav.core;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTP/1.1 server core: one listening socket (plain or TLS), a thread per connection with
 * keep-alive, and the parsing of each request into an IHTTPSession. A subclass answers in serve().
 */
public class WebServerCore
{
	public enum Method
	{
		GET, PUT, POST, DELETE, HEAD, OPTIONS, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK;

		/**
		 * Matches the request-line token exactly and case-sensitively; an unknown token gives
		 * null, which readRequest answers with 405.
		 */
		static Method lookup(String strMethod)
		{
			for (Method method : values())
			{
				if (method.name().equals(strMethod)) return method;
			}
			return null;
		}
	}

	public static class Response
	{
		public enum Status
		{
			OK(200, "OK"), CREATED(201, "Created"), NO_CONTENT(204, "No Content"),
			PARTIAL_CONTENT(206, "Partial Content"), MULTI_STATUS(207, "Multi-Status"),
			REDIRECT(301, "Moved Permanently"), NOT_MODIFIED(304, "Not Modified"),
			BAD_REQUEST(400, "Bad Request"), UNAUTHORIZED(401, "Unauthorized"), FORBIDDEN(403, "Forbidden"),
			NOT_FOUND(404, "Not Found"), METHOD_NOT_ALLOWED(405, "Method Not Allowed"), CONFLICT(409, "Conflict"),
			PRECONDITION_FAILED(412, "Precondition Failed"), RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
			LOCKED(423, "Locked"),
			// The daily request limit and the allowed-IP filter refuse with 403; above 400, so
			// WebServer.ResTemplate shows the error page
			FORBIDDEN_LIMIT(403, "Forbidden"),
			INTERNAL_ERROR(500, "Internal Server Error"),
			// The handler has written the whole response itself: nothing is sent, the connection closes
			NO_FURTHER_PROCESS(0, ""),
			// Answers of /boot.cgi
			BOOL_OK(200, "True"), BOOL_FAIL(500, "False");

			private final int m_iStatus;
			private final String m_strText;

			Status(int iStatus, String strText)
			{
				m_iStatus = iStatus;
				m_strText = strText;
			}

			public int getRequestStatus()
			{
				return m_iStatus;
			}

			public String getDescription()
			{
				// Gives the status-line text, e.g. "404 Not Found", which sendResponse writes
				// after "HTTP/1.1".
				return m_iStatus + " " + m_strText;
			}
		}

		private final Status m_status;
		private final String m_strMimeType;
		private final InputStream m_data;
		private long m_lLength = -1;			// length of a text body; -1 for a stream
		private final Map<String, String> m_headers = new LinkedHashMap<String, String>();
		/**
		 * Whether this response allows keep-alive; sendResponse also checks the client's wishes
		 * and whether the whole body was sent.
		 */
		private boolean m_bContinue = true;

		/**
		 * Sends the Content-Length a handler adds as header, otherwise data.available() bytes
		 */
		public Response(Status status, String strMimeType, InputStream data)
		{
			m_status = status;
			m_strMimeType = strMimeType;
			m_data = data;
		}

		public Response(Status status, String strMimeType, String strText)
		{
			this(status, strMimeType, strText, true);
		}

		public Response(Status status, String strMimeType, String strText, boolean bKeepAlive)
		{
			// A null text becomes an empty body of length 0.
			byte[] bytes = (strText == null ? "" : strText).getBytes(StandardCharsets.UTF_8);
			m_status = status;
			// the text goes out in UTF-8, so say so
			m_strMimeType = (strMimeType != null && strMimeType.startsWith("text/") && !strMimeType.contains("charset"))
					? strMimeType + "; charset=utf-8" : strMimeType;
			m_data = new ByteArrayInputStream(bytes);
			m_lLength = bytes.length;
			m_bContinue = bKeepAlive;
		}

		public void addHeader(String strName, String strValue)
		{
			// A later put with the same name in the same case replaces the earlier one. Names that
			// differ only in case are both sent, and getHeader returns the first.
			m_headers.put(strName, strValue);
		}

		/**
		 * false closes the connection after this response
		 */
		public void setContinue(boolean bContinue)
		{
			m_bContinue = bContinue;
		}

		private String getHeader(String strName)
		{
			// Matching ignores case, so a handler's "content-length" still overrides the computed
			// length in sendResponse.
			for (Map.Entry<String, String> entry : m_headers.entrySet())
			{
				if (entry.getKey().equalsIgnoreCase(strName)) return entry.getValue();
			}
			return null;
		}
	}

	public static final class ResponseException extends Exception
	{
		private static final long serialVersionUID = 1L;
		private final Response.Status m_status;

		public ResponseException(Response.Status status, String strMessage)
		{
			super(strMessage);
			m_status = status;
		}

		public Response.Status getStatus()
		{
			return m_status;
		}
	}

	public interface IHTTPSession
	{
		Method getMethod();
		/** The path, percent-decoded, without the query */
		String getUri();
		void setUri(String strUri);
		/** The query parameters, and the form fields after parseBody (a file field gives the client's file name) */
		Map<String, String> getParms();
		/** Field name to the temporary file parseBody wrote */
		Map<String, String> getFiles();
		/** The request headers, names in lower case */
		Map<String, String> getHeaders();
		/** The Authorization header: Digest's fields, or Basic's username and password; null without one */
		Map<String, String> getAuthParams();
		String getUser();
		void setUser(String strUser);
		/** "host[:port]" as the client addressed the server */
		String getLocalHost();
		String getLocalIP();
		String getRemoteIP();
		int getHttpVerMajor();
		/** The request body only */
		InputStream getInputStream();
		/** The whole request body */
		ByteArrayOutputStream receiveBody();
		/** The connection itself */
		OutputStream getOutputStream();
		void skipalldata();
		void SetUploadFolder(String strRoot, String strDir);
		void parseBody() throws IOException, ResponseException;
	}

	/**
	 * Assigned only after bind succeeds, so stop never sees a socket that failed to bind.
	 */
	protected ServerSocket myServerSocket;
	private final Context m_context;
	private String m_strHost;
	private int m_iPort;
	private boolean m_bSSLEnable;
	private boolean m_bHttps;
	private String m_strKeyStoreFile;
	private String m_strKeyStoreType;
	private String m_strKeyStorePassword;
	private String m_strKeyMngrPassword;
	/**
	 * Every accepted socket still open. It is guarded by its own monitor because the accept
	 * thread, the connection threads and stop all change it.
	 */
	private final Set<Socket> m_openSockets = new HashSet<Socket>();

	public WebServerCore(Context context)
	{
		m_context = context;
	}

	/**
	 * Applied at the next start(); a null host listens on every address
	 */
	public void SetHostPort(String strHost, int iPort)
	{
		m_strHost = strHost;
		m_iPort = iPort;
	}

	/**
	 * Applied at the next start(). bUseOurCert is kept for the callers: no certificate ships with
	 * the app, so TLS always uses the key store file.
	 */
	public void SetSSLParams(boolean bEnable, boolean bUseOurCert, String strKeyStoreFile, String strKeyStoreType,
			String strKeyStorePassword, String strKeyMngrPassword)
	{
		m_bSSLEnable = bEnable;
		m_strKeyStoreFile = strKeyStoreFile;
		m_strKeyStoreType = strKeyStoreType;
		m_strKeyStorePassword = strKeyStorePassword;
		m_strKeyMngrPassword = strKeyMngrPassword;
	}

	public boolean IsHttps()
	{
		return m_bHttps;
	}

	public void start() throws IOException
	{
		// TLS uses the key store settings from SetSSLParams; a failure to load the keys comes out
		// of start as an IOException.
		final ServerSocket serverSocket = m_bSSLEnable ? createSSLServerSocket() : new ServerSocket();
		try
		{
			serverSocket.setReuseAddress(true);
			serverSocket.bind(m_strHost == null ? new InetSocketAddress(m_iPort) : new InetSocketAddress(m_strHost, m_iPort));
		}
		catch (IOException e)
		{
			// The socket is closed on a bind failure before the error is rethrown; myServerSocket
			// and m_bHttps keep their earlier values.
			serverSocket.close();
			throw e;
		}
		myServerSocket = serverSocket;
		// Records what is actually running, so a later SetSSLParams call does not change IsHttps
		// until the next start.
		m_bHttps = m_bSSLEnable;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// The loop ends only when accept throws, which happens when stop closes the
					// listener.
					while (true)
					{
						final Socket socket = serverSocket.accept();
						synchronized (m_openSockets)
						{
							// The socket is registered before its thread starts, so stop can close
							// it even if handleConnection has not begun.
							m_openSockets.add(socket);
						}
						Thread threadConnection = new Thread(new Runnable() {
							@Override
							public void run()
							{
								handleConnection(socket);
							}
						});
						threadConnection.setDaemon(true);
						threadConnection.start();
					}
				}
				catch (IOException e)
				{
					// the listener was closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public void stop()
	{
		try
		{
			if (myServerSocket != null) myServerSocket.close();
		}
		catch (IOException e) {}
		synchronized (m_openSockets)
		{
			for (Socket socket : m_openSockets)
			{
				try { socket.close(); } catch (IOException e) {}
			}
			m_openSockets.clear();
		}
	}

	private ServerSocket createSSLServerSocket() throws IOException
	{
		try
		{
			// Both passwords must be non-null: the first opens the store, the second the key
			// inside it.
			KeyStore keyStore = KeyStore.getInstance(m_strKeyStoreType);
			InputStream in = new FileInputStream(m_strKeyStoreFile);
			try
			{
				keyStore.load(in, m_strKeyStorePassword.toCharArray());
			}
			finally
			{
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, m_strKeyMngrPassword.toCharArray());
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null trust managers and random source take the platform defaults.
			sslContext.init(kmf.getKeyManagers(), null, null);
			return sslContext.getServerSocketFactory().createServerSocket();
		}
		catch (GeneralSecurityException e)
		{
			// Wrapped so that callers of start handle a single exception type.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Called once a request's headers are read, before its body. A throw or null answers 500.
	 */
	public Response serve(IHTTPSession session)
	{
		// The default just forwards to serveParsed, which answers 404; a subclass overrides either
		// method.
		return serveParsed(session);
	}

	public Response serveParsed(IHTTPSession session)
	{
		return new Response(Response.Status.NOT_FOUND, "text/plain", Response.Status.NOT_FOUND.getDescription());
	}

	private void handleConnection(Socket socket)
	{
		try
		{
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			boolean bKeepAlive = true;
			while (bKeepAlive)
			{
				// Each request gets a new session, but all sessions share the buffered streams, so
				// bytes the buffer read ahead stay available to the next request.
				HTTPSession session = new HTTPSession(socket, in, out);
				Response res;
				try
				{
					// false means the client closed between requests, which ends the loop with no
					// answer.
					if (!session.readRequest()) break;
					try
					{
						res = serve(session);
					}
					catch (Exception e)
					{
						// Any handler exception, including a ResponseException it wraps or raises,
						// becomes a 500 below and keeps the connection open.
						res = null;
					}
					// the handler has moved what it keeps of an upload
					session.deleteTempFiles();
					if (res == null)
					{
						res = new Response(Response.Status.INTERNAL_ERROR, "text/plain", Response.Status.INTERNAL_ERROR.getDescription());
					}
				}
				catch (ResponseException e)
				{
					// Only readRequest's errors reach here: a bad request line, bad target, bad
					// Content-Length or unknown method. The four-argument constructor turns
					// keep-alive off, so the connection closes after this answer.
					res = new Response(e.getStatus(), "text/plain", e.getMessage(), false);
				}
				// The handler has already written to getOutputStream; flush pushes its buffered
				// bytes out before the socket closes.
				if (res.m_status == Response.Status.NO_FURTHER_PROCESS)
				{
					out.flush();
					break;
				}
				bKeepAlive = sendResponse(res, session, out);
				// Short-circuits: once the response closes the connection, the leftover body is
				// not read.
				bKeepAlive = bKeepAlive && session.finishBody();
			}
		}
		catch (IOException e)
		{
			// the client went away
		}
		finally
		{
			// Runs on every exit, including when stop closes the socket under a blocked read.
			try { socket.close(); } catch (IOException e) {}
			synchronized (m_openSockets)
			{
				m_openSockets.remove(socket);
			}
		}
	}

	/**
	 * Writes the response; returns whether the connection stays open
	 */
	private boolean sendResponse(Response res, HTTPSession session, OutputStream out) throws IOException
	{
		try
		{
			String strLength = res.getHeader("Content-Length");
			String strConnection = res.getHeader("Connection");
			// The length comes from the first of these that applies: the handler's Content-Length
			// header, the text body's length, or available() on a stream. A null body gives 0.
			long lLength = (strLength != null) ? Long.parseLong(strLength.trim())
					: (res.m_lLength >= 0 ? res.m_lLength : (res.m_data == null ? 0 : res.m_data.available()));
			int iStatus = res.m_status.getRequestStatus();
			// 204 and 304 carry no body, so neither a computed Content-Length nor any body bytes
			// are sent.
			boolean bNoBody = (iStatus == 204 || iStatus == 304);
			// The connection stays open only if the response, the client (see isKeepAlive) and any
			// Connection header the handler set all allow it.
			boolean bKeepAlive = res.m_bContinue && session.isKeepAlive()
					&& (strConnection == null || !strConnection.equalsIgnoreCase("close"));

			// A new formatter per call, because SimpleDateFormat is not thread-safe and each
			// connection runs on its own thread.
			SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(res.m_status.getDescription()).append("\r\n");
			sb.append("Date: ").append(dateFormat.format(new Date())).append("\r\n");
			if (res.m_strMimeType != null) sb.append("Content-Type: ").append(res.m_strMimeType).append("\r\n");
			for (Map.Entry<String, String> entry : res.m_headers.entrySet())
			{
				sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
			}
			// A handler's own Content-Length was already written by the header loop; only a
			// computed one is added here.
			if (strLength == null && !bNoBody) sb.append("Content-Length: ").append(lLength).append("\r\n");
			if (strConnection == null) sb.append("Connection: ").append(bKeepAlive ? "keep-alive" : "close").append("\r\n");
			sb.append("\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));

			// HEAD gets the same headers, length included, but no body bytes.
			if (session.m_method != Method.HEAD && !bNoBody && res.m_data != null)
			{
				byte[] buffer = new byte[16384];
				while (lLength > 0)
				{
					// Reads never pass the announced length, so a stream longer than its
					// Content-Length is cut off there.
					int iRead = res.m_data.read(buffer, 0, (int) Math.min(buffer.length, lLength));
					if (iRead < 0) break;
					out.write(buffer, 0, iRead);
					lLength -= iRead;
				}
				// fewer bytes than announced: only closing tells the client the end
				if (lLength > 0) bKeepAlive = false;
			}
			out.flush();
			return bKeepAlive;
		}
		finally
		{
			// The body stream is closed even when writing fails.
			if (res.m_data != null) res.m_data.close();
		}
	}

	/**
	 * Reads bytes up to LF, decodes them as UTF-8 and drops one trailing CR. It returns null only
	 * when the stream ends before any byte, so a last line without LF is still returned.
	 */
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n')
		{
			if (c < 0)
			{
				if (line.size() == 0) return null;
				break;
			}
			line.write(c);
		}
		String strLine = line.toString("UTF-8");
		return strLine.endsWith("\r") ? strLine.substring(0, strLine.length() - 1) : strLine;
	}

	private static void decodeParms(String strQuery, Map<String, String> parms)
	{
		for (String strPair : strQuery.split("&"))
		{
			if (strPair.isEmpty()) continue;
			int iEqual = strPair.indexOf('=');
			try
			{
				// A key without '=' maps to an empty value, a repeated key keeps its last value,
				// and a pair with a malformed percent escape is skipped by the catch below.
				if (iEqual < 0) parms.put(URLDecoder.decode(strPair, "UTF-8"), "");
				else parms.put(URLDecoder.decode(strPair.substring(0, iEqual), "UTF-8"), URLDecoder.decode(strPair.substring(iEqual + 1), "UTF-8"));
			}
			catch (Exception e) {}
		}
	}

	/**
	 * The body of one request: ends at its Content-Length or at the end of its chunks
	 */
	private static class BodyInputStream extends InputStream
	{
		private final InputStream m_in;
		private final OutputStream m_out;
		private final boolean m_bChunked;
		/**
		 * Bytes left in the whole body, or, for chunked coding, in the current chunk.
		 */
		private long m_lRemain;
		/**
		 * Set after the first size line, so the CRLF that closes each chunk is read before the
		 * next size line.
		 */
		private boolean m_bChunkStarted = false;
		private boolean m_bEnd = false;
		/**
		 * Package-visible so finishBody can tell whether the client is still waiting to be told to
		 * send.
		 */
		boolean m_bExpectContinue;

		BodyInputStream(InputStream in, OutputStream out, Map<String, String> headers)
		{
			m_in = in;
			m_out = out;
			String strEncoding = headers.get("transfer-encoding");
			m_bChunked = strEncoding != null && strEncoding.toLowerCase(Locale.US).contains("chunked");
			String strLength = headers.get("content-length");
			// Chunked coding wins over Content-Length, and with neither header the body is empty.
			// A non-numeric Content-Length throws NumberFormatException, which readRequest answers
			// with 400.
			m_lRemain = (m_bChunked || strLength == null) ? 0 : Long.parseLong(strLength.trim());
			m_bEnd = !m_bChunked && m_lRemain == 0;
			String strExpect = headers.get("expect");
			// 100 Continue is owed only when there is a body to wait for.
			m_bExpectContinue = !m_bEnd && strExpect != null && strExpect.equalsIgnoreCase("100-continue");
		}

		@Override
		public int read() throws IOException
		{
			byte[] one = new byte[1];
			// The byte is masked so that 0xFF returns 255 rather than -1.
			return read(one, 0, 1) < 0 ? -1 : (one[0] & 0xff);
		}

		@Override
		public int read(byte[] buffer, int iOffset, int iLength) throws IOException
		{
			if (m_bEnd) return -1;
			// The interim 100 Continue goes out on the first read, so a handler that never reads
			// the body never asks the client for it.
			if (m_bExpectContinue)
			{
				m_bExpectContinue = false;
				m_out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				m_out.flush();
			}
			if (m_bChunked && m_lRemain == 0)
			{
				if (m_bChunkStarted) readLine(m_in);		// the CRLF after a chunk
				m_bChunkStarted = true;
				String strSize = readLine(m_in);
				if (strSize == null) throw new IOException("chunked body ends early");
				int iSemicolon = strSize.indexOf(';');
				// The size line is hex, with any ';' extension dropped: "1a;x=y" gives 26 bytes.
				m_lRemain = Long.parseLong((iSemicolon < 0 ? strSize : strSize.substring(0, iSemicolon)).trim(), 16);
				if (m_lRemain == 0)
				{
					String strTrailer;
					// A zero-size chunk ends the body; trailer lines are read and dropped up to
					// the blank line.
					do
					{
						strTrailer = readLine(m_in);
					} while (strTrailer != null && !strTrailer.isEmpty());
					m_bEnd = true;
					return -1;
				}
			}
			// Never reads past the current chunk or the body's end, so the next request's bytes
			// stay in m_in. For example, with Content-Length 10 and a 16384-byte buffer, at most
			// 10 bytes are read.
			int iRead = m_in.read(buffer, iOffset, (int) Math.min(iLength, m_lRemain));
			// An end of input before the announced length is an error, because returning -1 would
			// look like a complete body.
			if (iRead < 0) throw new IOException("body ends early");
			m_lRemain -= iRead;
			if (!m_bChunked && m_lRemain == 0) m_bEnd = true;
			return iRead;
		}
	}

	/**
	 * Takes the name and filename values from a Content-Disposition line. The \b keeps "filename="
	 * from also matching as "name=", since "e" before "name" is a word character.
	 */
	private static final Pattern PATTERN_DISPOSITION = Pattern.compile("\\b(name|filename)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private class HTTPSession implements IHTTPSession
	{
		private final Socket m_socket;
		private final InputStream m_in;
		private final OutputStream m_out;
		private Method m_method;
		private String m_strUri;
		private String m_strVersion;
		private String m_strUser;
		/**
		 * Query and form values; a repeated name keeps its last value.
		 */
		private final Map<String, String> m_parms = new HashMap<String, String>();
		private final Map<String, String> m_files = new HashMap<String, String>();
		private final Map<String, String> m_headers = new HashMap<String, String>();
		/**
		 * Every temp file parseBody created; handleConnection deletes them once serve returns.
		 */
		private final List<File> m_tempFiles = new ArrayList<File>();
		private BodyInputStream m_body;
		private File m_fUploadFolder;

		HTTPSession(Socket socket, InputStream in, OutputStream out)
		{
			m_socket = socket;
			m_in = in;
			m_out = out;
			// Uploads go to the app's cache folder by default; with no context, createTempFile
			// uses the system temp folder.
			m_fUploadFolder = (m_context != null) ? m_context.getCacheDir() : null;
		}

		/**
		 * Reads the request line and headers; false when the client closed the connection
		 */
		boolean readRequest() throws IOException, ResponseException
		{
			String strLine;
			do
			{
				strLine = readLine(m_in);
				if (strLine == null) return false;
			} while (strLine.isEmpty());
			String[] parts = strLine.split(" ");
			// The line must be exactly method, target and version, separated by single spaces;
			// anything else gets 400.
			if (parts.length != 3) throw new ResponseException(Response.Status.BAD_REQUEST, "BAD REQUEST: " + strLine);
			m_strVersion = parts[2];
			while ((strLine = readLine(m_in)) != null && !strLine.isEmpty())
			{
				int iColon = strLine.indexOf(':');
				// Header names are lowercased and values trimmed. A repeated header keeps only its
				// last value, and a line without a colon is ignored.
				if (iColon > 0) m_headers.put(strLine.substring(0, iColon).trim().toLowerCase(Locale.US), strLine.substring(iColon + 1).trim());
			}
			try
			{
				m_body = new BodyInputStream(m_in, m_out, m_headers);
				int iQuery = parts[1].indexOf('?');
				if (iQuery >= 0) decodeParms(parts[1].substring(iQuery + 1), m_parms);
				// a '+' in a path is itself, not a space
				m_strUri = URLDecoder.decode((iQuery >= 0 ? parts[1].substring(0, iQuery) : parts[1]).replace("+", "%2B"), "UTF-8");
			}
			catch (IllegalArgumentException e)
			{
				throw new ResponseException(Response.Status.BAD_REQUEST, "BAD REQUEST: " + parts[1]);
			}
			// The method is checked last, so a bad target gets 400 before an unknown method can
			// get 405.
			m_method = Method.lookup(parts[0]);
			if (m_method == null) throw new ResponseException(Response.Status.METHOD_NOT_ALLOWED, Response.Status.METHOD_NOT_ALLOWED.getDescription());
			return true;
		}

		boolean isKeepAlive()
		{
			String strConnection = m_headers.get("connection");
			strConnection = (strConnection == null) ? "" : strConnection.toLowerCase(Locale.US);
			// HTTP/1.1 stays open unless the client says close. Any other version, such as
			// HTTP/1.0, closes unless the client asks for keep-alive.
			return m_strVersion.equals("HTTP/1.1") ? !strConnection.contains("close") : strConnection.contains("keep-alive");
		}

		/**
		 * Reads what the handler left of the body, so the next request can follow
		 */
		boolean finishBody()
		{
			// the client still waits for "100 Continue": its body will not come
			if (m_body.m_bExpectContinue) return false;
			// Drains the rest of the body. m_bEnd is true only if the declared end was reached;
			// otherwise a read failed, the stream position is lost and the connection closes.
			skipalldata();
			return m_body.m_bEnd;
		}

		void deleteTempFiles()
		{
			for (File file : m_tempFiles)
			{
				file.delete();
			}
		}

		@Override public Method getMethod() { return m_method; }
		@Override public String getUri() { return m_strUri; }
		@Override public void setUri(String strUri) { m_strUri = strUri; }
		@Override public Map<String, String> getParms() { return m_parms; }
		@Override public Map<String, String> getFiles() { return m_files; }
		@Override public Map<String, String> getHeaders() { return m_headers; }
		@Override public String getUser() { return m_strUser; }
		@Override public void setUser(String strUser) { m_strUser = strUser; }
		@Override public String getLocalIP() { return m_socket.getLocalAddress().getHostAddress(); }
		@Override public String getRemoteIP() { return m_socket.getInetAddress().getHostAddress(); }
		/**
		 * The bounded body stream, so a handler's reads stop at the end of this request.
		 */
		@Override public InputStream getInputStream() { return m_body; }
		@Override public OutputStream getOutputStream() { return m_out; }

		@Override
		public String getLocalHost()
		{
			String strHost = m_headers.get("host");
			// Without a Host header, such as from some HTTP/1.0 clients, the socket's local
			// address and port are used.
			return (strHost != null) ? strHost : getLocalIP() + ":" + m_socket.getLocalPort();
		}

		@Override
		public int getHttpVerMajor()
		{
			// Any HTTP/1.x version gives 1; everything else gives 0.
			return m_strVersion.startsWith("HTTP/1") ? 1 : 0;
		}

		@Override
		public Map<String, String> getAuthParams()
		{
			String strAuth = m_headers.get("authorization");
			if (strAuth == null) return null;
			Map<String, String> parms = new HashMap<String, String>();
			int iSpace = strAuth.indexOf(' ');
			String strRest = (iSpace < 0) ? "" : strAuth.substring(iSpace + 1).trim();
			// The scheme is matched on its first five characters, ignoring case. Basic's decoded
			// "user:pass" splits at the first colon, so the password may contain colons.
			if (strAuth.regionMatches(true, 0, "Basic", 0, 5))
			{
				String strUserPass = new String(Base64.decode(strRest, Base64.DEFAULT), StandardCharsets.UTF_8);
				int iColon = strUserPass.indexOf(':');
				parms.put("username", (iColon < 0) ? strUserPass : strUserPass.substring(0, iColon));
				parms.put("password", (iColon < 0) ? "" : strUserPass.substring(iColon + 1));
				return parms;
			}
			// Digest: key=value or key="value", separated by commas
			int i = 0, iLength = strRest.length();
			while (i < iLength)
			{
				int iEqual = strRest.indexOf('=', i);
				if (iEqual < 0) break;
				String strKey = strRest.substring(i, iEqual).trim();
				int iEnd;
				// A quoted value runs to the next quote, then the parser skips to the comma after
				// it, so commas inside quotes stay in the value. For example, 'realm="a,b",
				// nc=00000001' gives realm a,b and nc 00000001.
				if (strRest.startsWith("\"", iEqual + 1))
				{
					iEnd = strRest.indexOf('"', iEqual + 2);
					if (iEnd < 0) iEnd = iLength;
					parms.put(strKey, strRest.substring(iEqual + 2, iEnd));
					iEnd = strRest.indexOf(',', iEnd);
					if (iEnd < 0) iEnd = iLength;
				}
				else
				{
					iEnd = strRest.indexOf(',', iEqual);
					if (iEnd < 0) iEnd = iLength;
					parms.put(strKey, strRest.substring(iEqual + 1, iEnd).trim());
				}
				i = iEnd + 1;
			}
			return parms;
		}

		@Override
		public ByteArrayOutputStream receiveBody()
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try
			{
				// A read error ends the copy early; the caller gets the bytes that arrived, not an
				// exception.
				copyUntil(m_body, null, 0, body);
			}
			catch (IOException e) {}
			return body;
		}

		@Override
		public void skipalldata()
		{
			try
			{
				copyUntil(m_body, null, 0, null);
			}
			catch (IOException e) {}
		}

		/**
		 * strRoot is the served root; the callers give strDir as a full path
		 */
		@Override
		public void SetUploadFolder(String strRoot, String strDir)
		{
			m_fUploadFolder = new File(strDir);
		}

		@Override
		public void parseBody() throws IOException, ResponseException
		{
			String strContentType = m_headers.get("content-type");
			// Only POST and PUT bodies are parsed; other methods, and bodies without a
			// Content-Type, are left unread for the handler.
			if (strContentType == null || (m_method != Method.POST && m_method != Method.PUT)) return;
			String strType = strContentType.toLowerCase(Locale.US);
			if (strType.startsWith("application/x-www-form-urlencoded"))
			{
				// Decoded with the charset named in the Content-Type, or UTF-8 if none is named.
				decodeParms(receiveBody().toString(HttpFunc.GetCharSetFromContentType(strContentType)), m_parms);
				return;
			}
			if (!strType.startsWith("multipart/form-data")) return;
			int iBoundary = strType.indexOf("boundary=");
			if (iBoundary < 0) throw new ResponseException(Response.Status.BAD_REQUEST, "BAD REQUEST: multipart/form-data without boundary");
			// The boundary is cut from the original header so its case is kept:
			// 'multipart/form-data; boundary="AbC"; x=1' gives AbC.
			String strBoundary = strContentType.substring(iBoundary + 9).split(";")[0].trim().replace("\"", "");
			// Every part ends at CRLF, "--" and the boundary, so the CRLF before a delimiter is
			// never part of a value.
			byte[] delimiter = ("\r\n--" + strBoundary).getBytes(StandardCharsets.UTF_8);
			// Buffered because copyUntil and readLine read one byte at a time.
			InputStream in = new BufferedInputStream(m_body);
			// the first boundary has no CRLF before it
			boolean bFound = copyUntil(in, delimiter, 2, null);
			// The 2 passed above counts the delimiter's leading CRLF as already matched, so a
			// "--boundary" at the very start of the body is found.
			while (bFound)
			{
				// The rest of the delimiter's line: empty before another part, "--" after the last
				// one.
				String strLine = readLine(in);
				if (strLine == null || strLine.startsWith("--")) break;		// the closing boundary
				String strName = null, strFileName = null;
				while ((strLine = readLine(in)) != null && !strLine.isEmpty())
				{
					// Other part headers, such as Content-Type, are skipped.
					if (!strLine.toLowerCase(Locale.US).startsWith("content-disposition:")) continue;
					Matcher matcher = PATTERN_DISPOSITION.matcher(strLine);
					while (matcher.find())
					{
						if (matcher.group(1).equalsIgnoreCase("name")) strName = matcher.group(2);
						else strFileName = matcher.group(2);
					}
				}
				// A filename attribute, even an empty one, makes this a file part. Its bytes go to
				// a temp file, and the form field holds the client's file name.
				if (strFileName != null)
				{
					File file = File.createTempFile("upload-", ".tmp", m_fUploadFolder);
					// The file is listed before anything is written, so it is deleted after serve
					// even if the copy fails.
					m_tempFiles.add(file);
					OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
					try
					{
						bFound = copyUntil(in, delimiter, 0, os);
					}
					finally
					{
						os.close();
					}
					// A part with no name attribute is stored under the null key.
					m_files.put(strName, file.getPath());
					m_parms.put(strName, strFileName);
				}
				else
				{
					ByteArrayOutputStream value = new ByteArrayOutputStream();
					bFound = copyUntil(in, delimiter, 0, value);
					// Text fields are always decoded as UTF-8.
					m_parms.put(strName, value.toString("UTF-8"));
				}
			}
			// Reaching the end of the body before the first or the closing delimiter gets 400.
			if (!bFound) throw new ResponseException(Response.Status.BAD_REQUEST, "BAD REQUEST: multipart body ends early");
			// Drains any bytes after the closing boundary so the body is fully read.
			skipalldata();
		}
	}

	/**
	 * Copies the input to os (null drops it) up to the delimiter; false when the input ends first.
	 * A null delimiter copies to the end. The delimiter starts with its only CR, so a failed match
	 * can only restart at the current byte.
	 */
	private static boolean copyUntil(InputStream in, byte[] delimiter, int iMatched, OutputStream os) throws IOException
	{
		if (delimiter == null)
		{
			byte[] buffer = new byte[16384];
			int iRead;
			while ((iRead = in.read(buffer)) >= 0)
			{
				if (os != null) os.write(buffer, 0, iRead);
			}
			// Running out of input is the expected end when copying everything.
			return false;
		}
		int c;
		while ((c = in.read()) >= 0)
		{
			if (c == (delimiter[iMatched] & 0xff))
			{
				if (++iMatched == delimiter.length) return true;
				continue;
			}
			// On a mismatch, the bytes matched so far were real data, so they are written first.
			// For example, with delimiter CR LF "-" "-" "b" and input CR LF "-" "x", this writes
			// CR LF "-" and then "x".
			if (os != null) os.write(delimiter, 0, iMatched);
			// A mismatching CR is held back as a new one-byte match rather than written.
			iMatched = (c == delimiter[0]) ? 1 : 0;
			if (iMatched == 0 && os != null) os.write(c);
		}
		return false;
	}
}
