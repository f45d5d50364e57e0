/*
 * Serves WebDAV requests against a local directory tree, turning each request URI into a file path
 * under m_strRootDir and acting on the files directly through java.io. serve authenticates the
 * caller by method (read-write for changes, read-only for HEAD and PROPFIND, and read-write on
 * both ends for COPY and MOVE), then dispatches to one WebDAV_* handler per method. Locks and
 * extra properties, such as a fallback last-modified time, live in the DAV_Properties store in
 * m_dbProp; when locking is enabled in settings, each changing handler asks IsLockAllowed before
 * touching disk. stop() saves that store and clears the field, so no handler may run after it.
 * Replies are plain text or hand-built DAV XML, and infinite-depth PROPFIND streams its body
 * straight to the client socket.
 */
package com.zq.webdav.dav;

import android.content.Context;
import android.os.PowerManager;
import android.util.Base64;

import com.zq.webdav.app.MyConstants;
import com.zq.webdav.app.MySettings;
import com.zq.webdav.app.UserAccess;
import com.zq.webdav.core.HttpFunc;
import com.zq.webdav.core.HttpRange;
import com.zq.webdav.core.WebServerCore.IHTTPSession;
import com.zq.webdav.core.WebServerCore.Method;
import com.zq.webdav.core.WebServerCore.Response;
import com.zq.webdav.core.WebServerCore.Response.Status;
import com.zq.webdav.core.WebServerCore.ResponseException;
import com.zq.webdav.utility.StorageUtility;
import com.zq.webdav.utility.encodeUri;
import com.zq.webdav.web.CalcETag;
import com.zq.webdav.web.WebHandler_Interface;
import com.zq.webdav.web.WebServer;
import com.zq.xml.XMLInternalNode;
import com.zq.xml.XMLLeafNode;
import com.zq.xml.XMLNode;
import com.zq.xml.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * One instance serves every request for its root; the per-request state it keeps is
 * m_strLocalHost, which serve overwrites on each call before any handler builds a URL.
 */
public class WebHandler_DAV  implements WebHandler_Interface {

	private static final String MIME_PLAINTEXT = "text/plain";
	private static final String MIME_XML = "text/xml";	// every DAV reply body here is XML

	/**
	 * Static, so the probe run by the most recently constructed handler decides for all of them;
	 * PUT and PROPPATCH also write a time into the property store when this is false or when
	 * File.setLastModified fails.
	 */
	public static boolean m_bSupportSetLastModified;
	private final WebServer m_svr;
	/**
	 * Used as a plain string prefix by ToFullPath, which drops the URI's leading slash and
	 * concatenates, so this must end with a path separator for paths like root + "a/b.txt" to come
	 * out right.
	 */
	private String m_strRootDir;
	/**
	 * Host part of the URLs built by getUrl; serve copies it from the session on every request,
	 * before dispatching.
	 */
	private String m_strLocalHost = "";
	/**
	 * Holds locks and stored properties; created in the constructor, saved and set to null by
	 * stop.
	 */
	private DAV_Properties m_dbProp = null;
	/**
	 * Static and taken from the server in the constructor; only m_bAllowDAVLock is read here, and
	 * it switches lock checking, the LOCK/UNLOCK methods and the OPTIONS reply together.
	 */
	private static MySettings m_settings;
	
	/**
	 * Probes the root directory by writing and deleting a temporary file, so the root must exist
	 * and be writable when this runs for the probe to succeed.
	 */
	public WebHandler_DAV(WebServer svr, String strRootPath) {
		m_svr = svr;
		m_strRootDir = strRootPath;
		m_dbProp = new DAV_Properties();
		m_bSupportSetLastModified = IsSupportSetLastModified(strRootPath);
		
		m_settings = m_svr.getSettings();
		
	}
	
	/**
	 * Persists the lock and property store once; the null check makes a second call do nothing.
	 */
	public void stop() {
		if (m_dbProp != null) {
			m_dbProp.saveToFile();
			m_dbProp = null;
		}
		
	
	}
	
	private String getResourceString(int id) {
		return m_svr.getContext().getResources().getString(id);
	}
	
	/**
	 * Authenticates first, then dispatches; every early return is either a reply from
	 * authenticateResourceLogin or a method refusal, so a handler only runs for a caller who
	 * passed the check for that URI.
	 */
	@Override
	public Response serve( IHTTPSession session ){
		Method method = session.getMethod();
		// OPTIONS is answered before any authentication, so clients can discover capabilities
		// without logging in.
		if (method == Method.OPTIONS) {
			return WebDAV_Options();
		} else if (!m_settings.m_bAllowDAVLock && 
				(method == Method.LOCK || method == Method.UNLOCK)) {
			// With locking switched off, LOCK and UNLOCK are refused with 405 here, matching the
			// Allow list that WebDAV_Options then sends.
			return new Response(Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT,
					Status.METHOD_NOT_ALLOWED.getDescription());
		} else {
			
			Response resp = null;
			String uri;
			Map<String, String> headers = session.getHeaders();
			// The normalised path is what authentication checks and what most handlers see,
			// through setUri below.
			uri=StorageUtility.getRealPath(session.getUri());
			
			// A GET of this exact path needs read-write access to the root (empty path) and then
			// asks the platform to reboot.
			if (method == Method.GET && uri.equals("/boot.cgi")) {
				resp = m_svr.authenticateResourceLogin(session, "", 
						UserAccess.ACCESS.readwrite);
				if (resp != null)
					return resp;
				return WebDAV_BootDevice(session);
			}
			
			// PROPFIND keeps the raw URI in the session, so WebDAV_PropFind normalises its full
			// path itself with getRealPath; all other methods see the normalised form.
			if (method != Method.PROPFIND) {
				session.setUri(uri);
			}
		
			// Must happen before dispatch because every handler that builds an href calls getUrl,
			// which reads this field.
			m_strLocalHost = session.getLocalHost();
			
			if (Method.OPTIONS == method) {
				
			} else if (method == Method.PUT || method == Method.DELETE 
					|| method == Method.MKCOL|| method == Method.PROPPATCH) {
				
				// Anything that writes to the tree needs read-write access on the target.
				resp = m_svr.authenticateResourceLogin(session, uri,
						UserAccess.ACCESS.readwrite);
				if (resp != null)
					return resp;
				
			} else if (method == Method.COPY|| method == Method.MOVE) {
				
				// The source is checked here; the destination is checked again after it has been
				// decoded to a local path.
				resp = m_svr.authenticateResourceLogin(session, uri,
						UserAccess.ACCESS.readwrite);
				if (resp != null)
					return resp;
				
				// check the destination
				String dest = headers.get("destination");
				if (dest == null)	// the handler answers 400 for a missing destination
					return method == Method.COPY ? WebDAV_Copy(session) : WebDAV_Move(session);
				// if source is folder, target should be folder too
				if (uri.endsWith("/") && !dest.endsWith("/"))
					dest = dest + "/";
				// strip scheme and host from the destination URL
				int nIdx = -1;
				if (dest.startsWith("http://")) {
					nIdx = dest.indexOf('/', 7);
					if (nIdx == -1)
						nIdx = 7;
				} else if (dest.startsWith("https:")) {
					nIdx = dest.indexOf('/', 8);
					if (nIdx == -1)
						nIdx = 8;
				}

				String destinat;
				// A destination without a scheme is taken as a path as it stands.
				if (nIdx != -1) {
					destinat = dest.substring(nIdx);
				} else 
					destinat = dest;
				// Percent escapes are decoded so the path matches local file names; if decoding
				// throws, the encoded text is kept.
				try {
					destinat = URLDecoder.decode(destinat, "UTF8");
				} catch (UnsupportedEncodingException e) {
				}

				String decodedDest = StorageUtility.getRealPath(destinat);
				// The decoded, normalised path replaces the header, so WebDAV_Copy and WebDAV_Move
				// read a local URI rather than the client's absolute URL.
				headers.put("destination", decodedDest);

				// Writing at the destination needs its own read-write permission, independent of
				// the source.
				resp = m_svr.authenticateResourceLogin(session, decodedDest,
						UserAccess.ACCESS.readwrite);
				if (resp != null)
					return resp;
			} else if (method == Method.HEAD || method == Method.PROPFIND) {
				// Reading metadata needs only read-only access.
				resp = m_svr.authenticateResourceLogin(session, uri,
						UserAccess.ACCESS.readonly);
				if (resp != null)
					return resp;
			}
			
			// GET, POST and any other method not listed fall to default, leave resp null and serve
			// returns null for them.
			switch (method) {
			
			case PUT:
				resp = WebDAV_Put(session);
				break;
			case PROPPATCH:
			case LOCK:
			// These three methods carry an XML body, which is read in full into memory and decoded
			// with the charset taken from the Content-Type header.
			case PROPFIND: {
				String strMime = headers.get("content-type");
				String strCharSet = HttpFunc.GetCharSetFromContentType(strMime);
				String strBody = "";
				ByteArrayOutputStream outBody = session.receiveBody();
				try {
					// An unsupported charset name leaves an empty body; PROPFIND then behaves as
					// allprop, PROPPATCH answers 400 and LOCK treats the request as a refresh.
					strBody = new String(outBody.toByteArray(), strCharSet);
				} catch (UnsupportedEncodingException e) {
					strBody = "";
				}
				if (method == Method.PROPFIND) {
					resp = WebDAV_PropFind(session, strBody);

				} else if (method == Method.PROPPATCH) {
					resp = WebDAV_PropPatch(session, strBody);
				} else if (method == Method.LOCK) {
					resp = WebDAV_Lock(session, strBody);
				}
			}
				break;
			case MKCOL:
				resp = WebDAV_MKCOL(session);
				break;
			case HEAD:
				resp = WebDAV_PropHead(session);
				break;
			case COPY:
				resp = WebDAV_Copy(session);
				break;
			case MOVE:
				resp = WebDAV_Move(session);
				break;
			case DELETE:
				resp = WebDAV_Delete(session);
				break;
			case UNLOCK:
				resp = WebDAV_Unlock(session);
				break;
			default:
				break;
			}
			return resp;
		}
	}
	
	/**
	 * The Allow list and DAV compliance class follow the lock setting: class 2 and LOCK/UNLOCK are
	 * advertised only when locking is enabled, matching the 405 refusal in serve.
	 */
	private Response WebDAV_Options() {
		Response resp = new Response(Status.OK, MIME_PLAINTEXT, 
				Status.OK.getDescription());
		if (m_settings.m_bAllowDAVLock) {
			resp.addHeader("Allow", "GET,HEAD,POST,PUT,OPTIONS,PROPFIND,DELETE,MKCOL,PROPPATCH,MOVE,COPY,LOCK,UNLOCK");
			resp.addHeader("DAV", "1,2");
		} else {
			resp.addHeader("Allow", "GET,HEAD,POST,PUT,OPTIONS,PROPFIND,DELETE,MKCOL,PROPPATCH,MOVE,COPY");
			resp.addHeader("DAV", "1");
		}
		
		resp.addHeader("X-Dav-Powered-By", "BestDAV");
		// Pairs with WebDAV_Put, which reads a last-modified request header and applies it to the
		// uploaded file.
		resp.addHeader("X-Allow-Put-Last-Modified", "t");
		return resp;
	}
	
	/**
	 * Reads and discards the stream until read returns -1; any exception ends the drain silently.
	 */
	private void SkipRemainData(InputStream in) {
		try {
			int nRead;
			byte[] byBuf = new byte[1024];
			for (;;) {
				nRead = in.read(byBuf, 0, 1024);
				if (nRead < 0)
					break;
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Result of IsLockAllowed; the defaults mean allowed with no lock involved, and li is set only
	 * when a matching lock token was found.
	 */
	class LOCK_RESULT {
		public boolean bAllowed = true;
		public boolean bLockedByParent = false;
		public DAV_LockInfo li = null;
	}
	
	/**
	 * Decides whether a write may proceed under existing locks. It looks for a live lock on the
	 * resource, then on its immediate parent collection only; with neither, the write is allowed.
	 * With one, the If header must carry the opaquelocktoken of the matching owner record, and the
	 * lock found is returned in li so the caller can extend it to newly created children.
	 */
	private LOCK_RESULT IsLockAllowed(String strUri,
			String strFullPath, final String strIfHeader, 
			final String strUser, boolean bPropResponse) {
		
		LOCK_RESULT res = new LOCK_RESULT();
		
		// COPY and MOVE pass null for the destination, so the full path is derived from the URI
		// here.
		String strPath = strFullPath;
		if (strPath == null)
			strPath = ToFullPath(strUri);
		DAV_LockInfo li = m_dbProp.getLockInfo(strPath);
		
		// A live lock on the resource itself falls through to the token check below.
		if (li != null && !li.IsLockExpired()) {
			
		} else {
			String strParentPath = strUri;
			
			// check parent folder if it's locked
			if (strParentPath != null && strParentPath.length() > 1) {
				// Finds the parent collection by dropping the last character and cutting after the
				// last slash: "/a/b/c.txt" becomes "/a/b/", and "/a/b/" becomes "/a/". A URI of
				// "/" or a single character has no parent and the request is allowed.
				strParentPath = strParentPath.substring(0, strParentPath.length()-1);
				
				int nLastSlash = strParentPath.lastIndexOf('/');
				if (nLastSlash >= 0 && nLastSlash < strParentPath.length())
					strParentPath = strParentPath.substring(0, nLastSlash+1);
				else
					strParentPath = null;
			} else
				strParentPath = null;
			
			if (strParentPath == null)
				return res;
			
			li = m_dbProp.getLockInfo(ToFullPath(strParentPath));
			if (li != null && !li.IsLockExpired()) {
				res.bLockedByParent = true;
				// the lock belongs to the parent collection
				strUri = strParentPath;
			} else {
				return res;
			}
		}
		
		// A live lock with no If header at all always denies the request.
		if (strIfHeader == null || strIfHeader.isEmpty()) {
			res.bAllowed = false;
			return res;
		}

		DavIfHeader ih = new DavIfHeader(strIfHeader);
			
		String strUrl = "";
		// Every call in this class passes false, so matching runs with an empty URL.
		if (bPropResponse)
			strUrl = getUrl(strUri);
		// If the caller has an owner record on the lock, only that record's token counts; the
		// other owners' tokens are tried only for a caller with no record of its own.
		DAV_LockInfoOwner lio = li.getOwnerInfoByUser(strUser);
		// priority
		// 1. by user,
		if (lio != null) {
			if (ih.matches(strUrl, "opaquelocktoken:" + lio.COL_LOCK_TOKEN, "")) {
				res.bAllowed = true;
				// The lock is handed back only on a match, so callers can rely on li being
				// non-null whenever bLockedByParent and bAllowed are both true.
				res.li = (DAV_LockInfo) li.clone();
				return res;
			}
		} else {
			// by token
			// check if application provide valid lock-token
			// eg:
			// li-->(lockinfo_owner 1: user=a, token=xxx)
			// --> (lockinfo_owner 2: user=b, token=yyy)
			// --> (lockinfo_owner 3: user=c, token=zzz)
			// request: wwww1, dddd, opaquelocktoken:yyy, rrrr15
			// then it is allowed
			int nLockOwnerCount = li.Owners.size();
			for (int x = 0; x < nLockOwnerCount; x++) {
				lio = li.Owners.get(x);
				if (ih.matches(strUrl, "opaquelocktoken:" + lio.COL_LOCK_TOKEN, "")) {
					res.bAllowed = true;
					res.li = (DAV_LockInfo) li.clone();
					return res;
				}
			}
		}
		
		res.bAllowed = false;
		return res;
	}
	
	/**
	 * Writes the request body into the target file, either whole or as byte ranges given by
	 * Content-Range or Range. Optionally checks an MD5 sent by the client, and applies a
	 * last-modified time when the upload completes. Returns 206 while a ranged upload is still
	 * incomplete, and 200 once every byte has arrived.
	 */
	private Response WebDAV_Put(IHTTPSession session) {
		Map<String, String> headers = session.getHeaders();
		// A dummy upload drains the body and reports 200 without touching the disk or checking
		// locks.
		String strIsDummy = headers.get("x-is-dummy");
		if (strIsDummy != null && strIsDummy.equals("1")) {
			// bypass all data
			SkipRemainData(session.getInputStream());
			return new Response(Status.OK, MIME_PLAINTEXT, 
					Status.OK.getDescription());
		}
		
		String strUri = session.getUri();
		String strFullPath = ToFullPath(session.getUri());
		
		LOCK_RESULT lr;
		if (m_settings.m_bAllowDAVLock) {
			// Only the target path is checked, with the caller's If header and user name.
			lr = IsLockAllowed(strUri, strFullPath, headers.get("if"), session.getUser(), false);
			if (!lr.bAllowed) {
				return new Response(Status.LOCKED, MIME_PLAINTEXT, Status.LOCKED.getDescription());
			}
		} else {
			lr = new LOCK_RESULT();
		}
		
		// Client digest, compared after writing with the server's Base64 MD5 of the bytes
		// received.
		String strContentMD5 = headers.get("content-md5");
		HttpRange hr = new HttpRange();
		String strRange = headers.get("content-range");
		HttpRange.RangePair[] lvRanges;
		long lContentSize;
		// Content-Range supplies both the ranges and the total file length; otherwise the Range
		// header is parsed and the total stays unknown as -1.
		if (strRange != null) {
			hr.parseContentRange(strRange);
			lvRanges = hr.GetRanges();
			lContentSize = hr.lLength;
		} else {
			strRange = headers.get("range");
			hr.parseRange(strRange);
			lvRanges = hr.GetRanges();
			lContentSize = -1;
		}
		
		// Initial guess at whether this request completes the file: the first range must start at
		// 0 and the last range's end must equal the total. Without Content-Range this needs an
		// open end (-1). It is set again at the end from the bytes actually read.
		boolean bAllDataWrite =
				lvRanges[0].lBegin == 0 &&
				lvRanges[lvRanges.length-1].lEnd == lContentSize;
		
		MessageDigest mdServer = null;
		// The digest is kept when the client sent one or the write looks complete; if MD5 is
		// unavailable, no checksum is compared.
		if (strContentMD5 != null || bAllDataWrite) {
			try {
				mdServer = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				mdServer = null;
			}
		}
		
		boolean bOK = true;
		InputStream in = session.getInputStream();
		long lInputSize = -1;
		// Bounds an open-ended range so the read loop knows how many bytes belong to it.
		if (headers.containsKey("content-length")) 
			lInputSize = Long.parseLong(headers.get("content-length"));
		
		
		// modified since?
		String strModifiedSince = headers.get("last-modified");
		Date dt = null;
		if (strModifiedSince != null) {
			// Thu, 14 Jun 2007 07:33:12 GMT
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			try{ dt = dateFormat.parse(strModifiedSince);}catch(Exception e){
			}
		}
		
		try {
			RandomAccessFile fostream = null;
			boolean bLastModifiedUpdated = false;
			try {
				File f = new File(strFullPath);
				boolean bFileExists = f.exists();
				// Mode "rw" creates a missing file and keeps existing content, so each range
				// overwrites only its own bytes in place.
				fostream = new RandomAccessFile(f, "rw");
				try {
					
					byte []bytes = new byte[2048];
					long lTotal = 0;
					int nRead = 0;
					long lTotalRead = 0;
					long lContentEnd = 0;
					int nRealRead;
					long lPartSize;
					
					// Ranges with a negative start or a bounded end before the start are skipped;
					// each valid one seeks to its start offset before copying.
					for (int x = 0; x < lvRanges.length; x++) {
						if ((lvRanges[x].lBegin > lvRanges[x].lEnd && lvRanges[x].lEnd != -1) ||
							lvRanges[x].lBegin < 0)
							continue;
						
						fostream.getChannel().position(lvRanges[x].lBegin);
						// A bounded range is inclusive, so 100-199 reads 100 bytes; an open range
						// reads what is left of Content-Length after earlier ranges, or until end
						// of stream when the length is unknown.
						if (lvRanges[x].lEnd >= 0)
							lPartSize = lvRanges[x].lEnd - lvRanges[x].lBegin + 1;
						else if (lInputSize != -1)
							lPartSize = lInputSize - lTotalRead;
						else
							lPartSize = -1;
						lTotal = 0;
						nRead = 0;
						// Reads in chunks of at most 2048 bytes: for a 5000-byte part that is
						// 2048, 2048, then 904, after which the remaining count is 0 and the loop
						// ends; a read of -1 also ends it.
						while (nRead >= 0) {
							nRealRead = 2048;
							if (lPartSize != -1 && lPartSize - lTotal <= 2048) {
								nRealRead = (int) (lPartSize - lTotal);
							}
							if (nRealRead == 0)
								break;
							
							nRead = in.read(bytes, 0, nRealRead);
							if (nRead > 0) {
								if (mdServer != null)
									mdServer.update(bytes, 0, nRead);
								
								fostream.write(bytes, 0, nRead);
								lTotal += nRead;
								lTotalRead += nRead;
							}
						}
						// lContentEnd is the furthest offset written by any range, which becomes
						// the file's length when it exceeds the stated total.
						if (lContentEnd < lvRanges[x].lBegin + lTotal)
							lContentEnd = lvRanges[x].lBegin + lTotal;
						// An open-ended range is treated as the last one: the total grows to cover
						// what was written and later ranges are ignored.
						if (lvRanges[x].lEnd == -1) {
							// final
							if (lContentSize < lContentEnd)
								lContentSize = lContentEnd;
							break;
						}
					}
					
					// With a known total, the upload counts as complete once the bytes read in
					// this request reach it, e.g. 100 of 100.
					if (lContentSize != -1) {
						
						if (lContentSize < lContentEnd)
							lContentSize = lContentEnd;
						
						if (lTotalRead >= lContentSize)
							bAllDataWrite = true;
					}
					
					// The digest covers every byte read across all ranges, in order; a mismatch
					// marks the request failed but the written data stays on disk.
					if (mdServer != null) {
						String strServerMD5 = 
								Base64.encodeToString(mdServer.digest(), Base64.NO_WRAP);
						if (strContentMD5 != null && !strContentMD5.equals(strServerMD5))
							bOK = false;
					}
					
					
					if (WebServer.CanDoAppLog()) {
						String strLog = "PUT " + strFullPath;
						if (strRange != null)
							strLog += "(" + strRange + ")";
						AppLog(strLog);
					}
					
					// A complete upload truncates an existing file to the final length, so a
					// shorter new version does not keep the old tail; lContentSize is at least the
					// written end by this point.
					if (bAllDataWrite) {
						// all data has been writen.
						
						if (bFileExists)
							fostream.getChannel().truncate(lContentSize);
	
						// The stream is closed and nulled first, so the finally block does not
						// close it again.
						if (dt != null) {
							fostream.close();
							fostream = null;
							f = new File(strFullPath);
							boolean bUpdated = f.setLastModified(dt.getTime());
							// When the file system rejects the time, or the startup probe found it
							// does not keep times exactly, the time goes into the property store
							// instead.
							if (!bUpdated || !m_bSupportSetLastModified) {
								// fall back to the property database
								bUpdated  = m_dbProp.setLastModified(f, dt.getTime());
							}
							bLastModifiedUpdated = bUpdated;
							// Runs only inside the dt branch: a file written under a locked parent
							// then takes that parent's lock at depth 0.
							if (lr.bLockedByParent) {
								m_dbProp.setLock(f, lr.li, 0);
							}
						}
					} else {
						// An incomplete upload answers 206 if the checksum held, otherwise 403
						// with a checksum message.
						if (bOK)
							return new Response(Status.PARTIAL_CONTENT, MIME_PLAINTEXT, 
									Status.PARTIAL_CONTENT.getDescription());
						else
							return new Response(Status.FORBIDDEN, MIME_PLAINTEXT, "Bad check sum.");
					}
				} finally {
					if (fostream != null)
						fostream.close();
				}
			} catch (Exception e) {
				// Rethrown so the outer handler turns any failure into a 500 carrying the
				// exception message.
				throw e;
			}
			
			if (bOK) {
				String strMsg = Status.OK.getDescription() + " Put file successfully.";
				// The extra text tells the client that the last-modified header was applied.
				if (bLastModifiedUpdated)
					strMsg += "Set Last-Modified.";
				return new Response(Status.OK, MIME_PLAINTEXT, strMsg);
			} else {
				return new Response(Status.FORBIDDEN, MIME_PLAINTEXT, "Bad check sum.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, 
					Status.INTERNAL_ERROR.getDescription() + ex.getMessage(), false);
		}
	}
	
	/**
	 * Handles PROPPATCH. Only setting lastmodified or setlastmodified does anything, and any other
	 * property or a remove gets a 403 "Not support" entry. The reply is built as one D:response
	 * per set/remove block, with a propstat per property inside the PropFindAdd envelope.
	 */
	private Response WebDAV_PropPatch(IHTTPSession session, String strBody) {
		Map<String, String> headers = session.getHeaders();
		String strUri = session.getUri();
		// "/./" is treated as the root.
		if (strUri.equals("/./"))
			strUri = "/";
		String strFullPath = ToFullPath(strUri);
		
		String strUser = session.getUser();
		
		if (m_settings.m_bAllowDAVLock) {
			LOCK_RESULT lr = IsLockAllowed(strUri, strFullPath, headers.get("if"), session.getUser(), false);
			if (!lr.bAllowed) {
				return new Response(Status.LOCKED, MIME_PLAINTEXT, Status.LOCKED.getDescription());
			}
		} else {
			new LOCK_RESULT();
		}
		
		File f = new File(strFullPath);
		if (!f.exists())
			return new Response(Status.NOT_FOUND, MIME_PLAINTEXT, Status.NOT_FOUND.getDescription());
		
		XMLParser parser = new XMLParser();
		StringBuilder sbProp = new StringBuilder();
		// A null output stream makes the builder buffer in memory; the text is read back with
		// toString when the reply is built.
		PropFindAdd pfAdd = new PropFindAdd(m_svr.getContext(), m_strRootDir, strUser, null);
		pfAdd.strUriParent = getUrl(strUri);
		pfAdd.SetDB(m_dbProp);
		pfAdd.bSupportLock = m_settings.m_bAllowDAVLock;
		
		Response resp = null;
		try {
			XMLNode root = null;
			
			// An empty body, or one that parses to nothing, is a 400.
			if (strBody.length() > 0) {
				root = parser.parse(strBody);
			}
			if (root == null)
				throw new ResponseException(Status.BAD_REQUEST, null);

			// Gives the builder the namespace declarations found by the parser.
			pfAdd.xmlns = parser.m_xmlns;
			
			XMLNode propertyupdate = root.queryNode("propertyupdate");
			if (propertyupdate == null)
				throw new ResponseException(Status.BAD_REQUEST, null);
			
			String strStatusMsg = null;
			String strAppLogMsg = null;
			
			// Build response package which is included status
			pfAdd.AddBegin();
			// Only element children are processed; any element other than set or remove makes the
			// whole request a 400.
			for (XMLNode set : propertyupdate.children) {
				if (set instanceof XMLInternalNode) {
					
					String strKey = ((XMLInternalNode) set).key;
					
					int nPropCmd = 0;	// 1 = set, 2 = remove
					if (strKey.equalsIgnoreCase("set"))
						nPropCmd = 1;
					else if (strKey.equalsIgnoreCase("remove"))
						nPropCmd = 2;
					
					if (nPropCmd == 0)
						throw new ResponseException(Status.BAD_REQUEST, null);
					
					XMLNode prop = set.queryNode("prop");
					if (prop == null)
						throw new ResponseException(Status.BAD_REQUEST, null);
					
					// Each set or remove block gets its own response element, all with the
					// resource's URL as href.
					sbProp.append("<D:response>");
					sbProp.append("<D:href>");
					sbProp.append(pfAdd.strUriParent);
					sbProp.append("</D:href>");

					for (XMLNode propx : prop.children) {
						if (propx instanceof XMLInternalNode) {
							String strPropName = ((XMLInternalNode) propx).key;
							
							// For an element with children, the text of the last leaf child
							// becomes the value.
							String strPropValue = "";
							if (propx instanceof XMLLeafNode) {
								strPropValue = ((XMLLeafNode) propx).value.toString();
							} else {
								for (XMLNode v : propx.children) {
									if (v instanceof XMLLeafNode) {
										strPropValue = ((XMLLeafNode) v).value.toString();
									}
								}
							}
							
							int nResult = 0;	// 1 = done, 0 = not supported, -1 = failed
							// Splits a prefixed name, e.g. "Z:lastmodified" into namespace "Z" and
							// local name "lastmodified"; an unprefixed name keeps an empty
							// namespace.
							int nIdx = strPropName.indexOf(":");
							String strPropLocalName = strPropName;
							String strPropNameSpace = "";
							if (nIdx != -1) {
								strPropNameSpace = strPropName.substring(0, nIdx);
								strPropLocalName = strPropName.substring(nIdx + 1);
							}
							
							if (nPropCmd == 1) {
								// The value is tried as an RFC 1123 GMT date, then as an ISO-style
								// timestamp with four fraction digits, and the latter is parsed in
								// the device's default time zone.
								if (strPropLocalName.equalsIgnoreCase("lastmodified") ||
									strPropLocalName.equalsIgnoreCase("setlastmodified")) {
									
									// RFC 1123 date first, then ISO 8601
									SimpleDateFormat df = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
									df.setTimeZone(TimeZone.getTimeZone("GMT"));
									Date d = null;
									try {
										d = df.parse(strPropValue);
										nResult = 1;
									} catch (Exception e) {
										SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS");
										
										try {
											d = df2.parse(strPropValue);
											nResult = 1;
										} catch (Exception e2) {
										}
									}
									
									// A parsed time goes to the file, and to the property store
									// when the file system refused it or was found not to keep
									// exact times; failing both turns the result into 403
									// Forbidden.
									if (nResult != 0) {
										boolean bUpdated = f.setLastModified(d.getTime());
										if (!bUpdated || !m_bSupportSetLastModified) {
											bUpdated = m_dbProp.setLastModified(f, d.getTime());
										}
										if (!bUpdated) {
											nResult = -1;
										} else if (WebServer.CanDoAppLog()) {
											strAppLogMsg = "Set last-modified";
										}
									}
								}
							}
							
							// strStatusMsg ends up holding the last failure seen and is passed to
							// AddEnd; with no failure it stays null.
							sbProp.append("<D:propstat><D:prop>");
							sbProp.append(strPropName);
							sbProp.append("</D:prop><D:status>");
							if (nResult == -1) {
								strStatusMsg = "HTTP/1.1 403 Forbidden";
								sbProp.append("HTTP/1.1 403 Forbidden");
							} else if (nResult == 0) {
								strStatusMsg = "HTTP/1.1 403 Not support";
								sbProp.append("HTTP/1.1 403 Not support");
							} else {
								sbProp.append("HTTP/1.1 200 OK");
							}
							sbProp.append("</D:status></D:propstat>");
						}
					}
					sbProp.append("</D:response>");
				}
			}

			pfAdd.AddResponse(sbProp.toString());
			pfAdd.AddEnd(strStatusMsg);
			
			if (strAppLogMsg != null) {
				AppLog("PROPPATCH " + strUri + " (" + strAppLogMsg + ")");
			}

			resp = new Response(Status.OK, MIME_XML, pfAdd.toString());
		} catch (ResponseException e) {
			resp = new Response(e.getStatus(), MIME_PLAINTEXT, e.getMessage());
		} catch (SAXException e) {
			resp = new Response(Status.BAD_REQUEST, MIME_PLAINTEXT, 
					"BAD REQUEST: XML: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			resp = new Response(Status.BAD_REQUEST, MIME_PLAINTEXT, 
					"BAD REQUEST: PARSE: " + e.getMessage());
		} catch (Exception e) {
			resp = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, 
					Status.INTERNAL_ERROR.getDescription() + e.getMessage());
		}
			
		return resp;
	}
	
	/**
	 * MKCOL on the root reports success without doing anything.
	 */
	private Response WebDAV_MKCOL(IHTTPSession session) {
		
		Map<String, String> headers = session.getHeaders();
		String strUri = session.getUri();
		if (strUri.equals("/")) {
			return new Response(Status.OK, MIME_PLAINTEXT, 
					Status.OK.getDescription());
		}
		
		String strFullPath = ToFullPath(strUri);
		
		LOCK_RESULT lr;
		if (m_settings.m_bAllowDAVLock) {
			lr = IsLockAllowed(strUri, strFullPath, headers.get("if"), session.getUser(), false);
			if (!lr.bAllowed) {
				return new Response(Status.LOCKED, MIME_PLAINTEXT, Status.LOCKED.getDescription());
			}
		} else {
			lr = new LOCK_RESULT();
		}
		
		
		File f = new File(strFullPath);
		// The parent must already exist, since only one level is created; a missing parent answers
		// 409.
		File dp = new File(f.getParent());
		
		if (!dp.exists()) {
			return new Response(Status.CONFLICT, MIME_PLAINTEXT, 
					Status.CONFLICT.getDescription() + ",Parent not exit");
		}
		// An existing target, file or folder, is answered 200 rather than as an error.
		if (f.exists()) {
			// object exists
			return new Response(Status.OK, MIME_PLAINTEXT, 
					Status.OK.getDescription());
		}

		if (f.mkdir()) {
			
			
			if (WebServer.CanDoAppLog()) {
				AppLog("MKCOL " + strUri);
			}
			// A folder made inside a locked collection takes that collection's lock, with the
			// lock's own depth.
			if (lr.bLockedByParent) {
				m_dbProp.setLock(f, lr.li, lr.li.COL_LOCK_DEPTH);
			}
			
			return new Response(Status.CREATED, MIME_PLAINTEXT, 
					Status.CREATED.getDescription());
		} else {
			return new Response(Status.FORBIDDEN, MIME_PLAINTEXT, 
					Status.FORBIDDEN.getDescription());
		}
		
	}

	/**
	 * Serves HEAD with metadata only: ETag, Last-Modified in RFC 1123 GMT and the file length,
	 * with a status of 206 and an empty body, or 404 when the path is missing.
	 */
	private Response WebDAV_PropHead(IHTTPSession session) {
		String strUri = session.getUri();
		String strMime =  HttpFunc.getMimeTypeForFile(strUri);
		
		String strFullFileName = ToFullPath(strUri);
		File f = new File(strFullFileName);
		Response r;
		
		if (f.exists()) {
			r = new Response(Status.PARTIAL_CONTENT, strMime, "");
			r.addHeader("ETag", CalcETag.getEtag(f));
			SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            r.addHeader("Last-Modified", dateFormat.format(new Date(f.lastModified())));
            r.addHeader("content-length", "" + f.length());
		} else {
			r = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, Status.NOT_FOUND.getDescription());
		}
		
		return r;
	}
	
	/**
	 * Reads the Depth header: "0" and "1" map to themselves, and a missing header or any other
	 * text, such as "infinity", maps to -1, meaning infinite. Only the text before the first comma
	 * is used, so "1,noroot" gives 1.
	 */
	private int parseDepth(String strDepth) {
		int nDepth = -1;
		if (strDepth != null) {
			
			int comma = strDepth.indexOf(',');
			if (comma != -1) {
				strDepth.substring(comma + 1);
				strDepth = strDepth.substring(0, comma);
			}
			
			if (strDepth.equals("1"))
				nDepth = 1;
			else if (strDepth.equals("0"))
				nDepth = 0;
			else
				nDepth = -1;
		} else {
			nDepth = -1;
		}
		return nDepth;
	}
	
	/**
	 * Answers PROPFIND by choosing which properties to report from the body, then letting
	 * PropFindAdd describe the resource and, by depth, its members. Infinite depth streams the
	 * multistatus straight to the socket; depth 0 or 1 buffers it and returns it as a 207 body.
	 */
	private Response WebDAV_PropFind(IHTTPSession session, String strBody) {

		Map<String, String> headers = session.getHeaders();
		String strUri = session.getUri();

		XMLParser parser = new XMLParser();

		Response resp = null;
		int nDepth = parseDepth(headers.get("depth"));
		if (strUri.equals("/./"))
			strUri = "/";
		
		// Infinite depth gives the builder the session's output stream so large trees are written
		// as they are walked; other depths pass null and buffer.
		PropFindAdd pfAdd = new PropFindAdd(m_svr.getContext(), m_strRootDir, 
				session.getUser(), nDepth == -1 ? session.getOutputStream() : null);
		pfAdd.strUriParent = getUrl(strUri);
		pfAdd.SetDB(m_dbProp);
		pfAdd.bIsRoot = strUri.equals("/");
		pfAdd.bSupportLock = m_settings.m_bAllowDAVLock;
		try {
			XMLNode root = null;
			if (strBody.length() > 0) {
				root = parser.parse(strBody);
				pfAdd.xmlns = parser.m_xmlns;
			}
			
			// A body without a propfind element selects no properties at all, while an empty body
			// selects the full default set below.
			if (root != null) {
				XMLNode propfind = root.queryNode("propfind");
				if (propfind != null) {
					for (int x = propfind.children.size() - 1; x >= 0; x--)	// text between the elements
						if (propfind.children.get(x) instanceof XMLLeafNode) propfind.children.remove(x);
					// Exactly one element must remain once text nodes are removed: allprop,
					// propname or prop; anything else is a 400.
					if (propfind.children.size() == 1) {
						XMLNode node1 = propfind.children.get(0);
						if (node1 instanceof XMLInternalNode) {
							// allprop selects the standard live properties, adding supportedlock
							// only when locking is enabled; lockdiscovery is not part of it.
							if (((XMLInternalNode) node1).key.equalsIgnoreCase("allprop")) {
								pfAdd.bProp_displayname = true;
								pfAdd.bProp_creationdate = true;
								pfAdd.bProp_getlastmodified = true;
								pfAdd.bProp_getcontentlength = true;
								pfAdd.bProp_getcontenttype = true;
								pfAdd.bProp_getetag = true;
								pfAdd.bProp_resourcetype = true;
								if (m_settings.m_bAllowDAVLock) {
									pfAdd.bProp_resourcetype = true;
									pfAdd.bProp_supportedlock = true;
								} else {
									pfAdd.bProp_resourcetype = true;
									pfAdd.bProp_supportedlock = false;
								}
							} else if (((XMLInternalNode) node1).key.equalsIgnoreCase("propname")) {
								pfAdd.bPropname = true;
							} else if (((XMLInternalNode) node1).key.equalsIgnoreCase("prop")) {
								// Known property names are matched case-insensitively; unknown
								// names containing a dot are kept as custom properties and all
								// others are ignored.
								int nProps = node1.children.size();
								for (int x = 0; x < nProps; x++) {
									XMLNode node2 = node1.children.get(x);
									if (!(node2 instanceof XMLInternalNode))
										continue;
									String strKey = ((XMLInternalNode) node2).key;
									if (strKey.equalsIgnoreCase("displayname"))
										pfAdd.bProp_displayname = true;
									else if (strKey.equalsIgnoreCase("creationdate"))
										pfAdd.bProp_creationdate = true;
									else if (strKey.equalsIgnoreCase("resourcetype"))
										pfAdd.bProp_resourcetype = true;
									else if (strKey.equalsIgnoreCase("getlastmodified"))
										pfAdd.bProp_getlastmodified = true;
									else if (strKey.equalsIgnoreCase("getcontentlength"))
										pfAdd.bProp_getcontentlength = true;
									else if (strKey.equalsIgnoreCase("getcontenttype"))
										pfAdd.bProp_getcontenttype = true;
									else if (strKey.equalsIgnoreCase("getetag"))
										pfAdd.bProp_getetag = true;
									else if (strKey.equalsIgnoreCase("supportedlock"))
										pfAdd.bProp_supportedlock = true;
									else if (strKey.equalsIgnoreCase("lockdiscovery"))
										pfAdd.bProp_lockdiscovery = true;
									else if (strKey.indexOf('.') != -1) {
										if (pfAdd.CustomizedProps == null)
											pfAdd.CustomizedProps = new ArrayList<String>();
										pfAdd.CustomizedProps.add(strKey);
									}
								}
							} else {
								throw new ResponseException(Status.BAD_REQUEST, null);
							}
						}
					} else {
						throw new ResponseException(Status.BAD_REQUEST, null);
					}
				}
			} else {
				// No body selects the same set as allprop.
				pfAdd.bProp_displayname = true;
				pfAdd.bProp_creationdate = true;
				pfAdd.bProp_getlastmodified = true;
				pfAdd.bProp_getcontentlength = true;
				pfAdd.bProp_getcontenttype = true;
				pfAdd.bProp_getetag = true;
				if (m_settings.m_bAllowDAVLock) {
					pfAdd.bProp_resourcetype = true;
					pfAdd.bProp_supportedlock = true;
				} else {
					pfAdd.bProp_resourcetype = true;
					pfAdd.bProp_supportedlock = false;
				}
			}
			
			// find out files 
			
			String strFullPath = ToFullPath(strUri);
			// The session URI was left raw for PROPFIND, so the path is normalised here.
			String strFilePath = StorageUtility.getRealPath(strFullPath);
			try {
				File f = new File(strFilePath);
				
				if (!f.exists()) {
					resp = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "NOT_FOUND: Resource not found.");
				} else {
					// Collections get a trailing slash on both the path and the href, so member
					// names can be appended directly.
					if (f.isDirectory()) {
						if (!strFullPath.endsWith("/"))
							strFullPath += "/";
						if (!pfAdd.strUriParent.endsWith("/"))
							pfAdd.strUriParent += "/";
					}
					// At infinite depth the status line and headers are written by hand before the
					// builder streams the body, so the builder's output follows them on the
					// socket.
					if (nDepth == -1) {
						// infinite depth: the response is streamed directly to the client
						PrintWriter prtw = new PrintWriter(session.getOutputStream());
						prtw.print("HTTP/1.1 " + Status.MULTI_STATUS.getDescription() + " \r\n");
						prtw.print("Content-Type: text/xml; charset=\"utf-8\"\r\n");
						prtw.print("Connection: keep-alive\r\n");
						prtw.print("\r\n");
						prtw.flush();
					}
					pfAdd.AddBegin();
					pfAdd.AddItem(f, pfAdd.strUriParent, strFullPath, nDepth);
					pfAdd.AddEnd(null);
					// At infinite depth the reply has already gone out, so a NO_FURTHER_PROCESS
					// response with an empty body is returned in place of content.
					if (nDepth == -1) {
						resp = new Response(Status.NO_FURTHER_PROCESS, MIME_PLAINTEXT, "");
					} else {
						resp = new Response(Status.MULTI_STATUS, MIME_XML, pfAdd.toString());
					}

				}
			} catch (Exception e) {
				// Rethrown so the outer catches map it to 400 or 500.
				throw e;

			}

		} catch (ResponseException e) {
			resp = new Response(e.getStatus(), MIME_PLAINTEXT, e.getMessage());
		} catch (SAXException e) {
			resp = new Response(Status.BAD_REQUEST, MIME_PLAINTEXT,
					"BAD REQUEST: XML: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			resp = new Response(Status.BAD_REQUEST, MIME_PLAINTEXT,
					"BAD REQUEST: PARSE: " + e.getMessage());
		} catch (Exception e) {
			resp = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT,
					Status.INTERNAL_ERROR.getDescription() + e.getMessage());
		}

		return resp;
	}

	/**
	 * Removes a folder tree depth first, ignoring every failed delete and leaving stored
	 * properties alone; MOVE uses it to clear an existing destination folder.
	 */
	private void WebDAV_DeleteDir(File f) {
		String[] flist = f.list();
		for (String fn : flist) {
			File fx = new File(f, fn);
			if (fx.isDirectory())
				WebDAV_DeleteDir(fx);
			fx.delete();
		}
		f.delete();
	}
	
	/**
	 * Copies bytes in 4 KB blocks, then carries over the modification time and the stored
	 * properties, passing false where the move variant passes true. Any I/O failure returns false,
	 * and a partly written target may remain.
	 */
	private boolean WebDAV_CopyFile(File fileIn, File fileOut, StringBuilder sbErrors) {
		
		boolean bSuccess = true;
		FileInputStream fin = null;
		FileOutputStream fout = null;
		try {
			fin = new FileInputStream(fileIn);
			fout = new FileOutputStream(fileOut);
			
			byte []b = new byte[4096];
			int nBytesRead;
			while ((nBytesRead = fin.read(b)) > 0) {
				fout.write(b, 0, nBytesRead);
			}
			fileOut.setLastModified(fileIn.lastModified());
			m_dbProp.copyProperty(fileIn.getAbsolutePath(), fileOut, false);
		} catch (FileNotFoundException e) {
			bSuccess = false;
		} catch (IOException e) {
			bSuccess = false;
		} finally {
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e) {
				}
			if (fout != null)
				try {
					fout.close();
				} catch (IOException e) {
				}
		}
		return bSuccess;
	}
	
	/**
	 * Copies a folder's members recursively into an existing destination folder, adding a 200 or
	 * 500 D:response entry for each file but none for folders. Returns true if any file anywhere
	 * below was copied. When li is given and depth allows, successful subfolders at the
	 * destination take that lock at depth 0.
	 */
	private boolean WebDAV_CopyDir(File sourceFolder, 
			File destingFolder, String strUrlSrc, StringBuilder sbErrors, 
			DAV_LockInfo li, int nDepth) {
		
		boolean bBubble = false;
		DAV_LockInfo liChild = null;
		
		for (String fn : sourceFolder.list()) {
			File childx = new File(sourceFolder, fn);
			File childy = new File(destingFolder, fn);
			if (childx.isDirectory()) {
				if(childy.exists() == false) {
					childy.mkdir();
				}
				// Depth 1 is reduced to 0 after the first subfolder, and nDepth is shared by the
				// rest of the loop, so later subfolders see depth 0.
				if (li != null && nDepth != 0) {
					liChild = (DAV_LockInfo) li.clone();
					if (nDepth == 1)
						nDepth = 0;
				}
				if (WebDAV_CopyDir(childx, childy, strUrlSrc + encodeUri.encodeString(fn) + "/", sbErrors, liChild, nDepth)) {
					// inherite the parent lock
					if (li != null) {
						m_dbProp.setLock(childy, li, 0);
					}
					bBubble = true;
				}
			} else {
				boolean bCopied = WebDAV_CopyFile(childx, childy, sbErrors);
				sbErrors.append("<D:response><D:href>" + strUrlSrc + encodeUri.encodeString(fn) + "</D:href>");
				sbErrors.append("<D:status>HTTP/1.1 ");
				if (bCopied) {
					sbErrors.append("200 OK");
					bBubble = true;				// succeed if any one success
				} else
					sbErrors.append("500 failed");
				
				sbErrors.append("</D:status></D:response>");
			}
		}
		
		return bBubble;
	}
	
	/**
	 * Handles COPY from the session URI to the already decoded destination header. A file is
	 * copied alone with 204 on success or 409 on failure, and a folder tree is copied with a 207
	 * multistatus listing each file. Only the destination is lock-checked, since the source is
	 * just read. An exception leaves the status at its last value, starting from 403.
	 */
	private Response WebDAV_Copy(IHTTPSession session) {
	

		Status status = Status.FORBIDDEN;
			
		Map<String, String> headers = session.getHeaders();
		String strUri = session.getUri();
		if (strUri.equals("/"))
			return new Response(status, MIME_PLAINTEXT, status.getDescription());
		String strFullPath = ToFullPath(strUri);
		
		String strDestings = headers.get("destination");
		
		LOCK_RESULT lr;
		if (m_settings.m_bAllowDAVLock) {
			// A null destination path goes through ToFullPath, which maps null to the root.
			lr = IsLockAllowed(strDestings, null, headers.get("if"), 
					session.getUser(), false);
			if (!lr.bAllowed) {
				return new Response(Status.LOCKED, MIME_PLAINTEXT, Status.LOCKED.getDescription());
			}
		} else {
			lr = new LOCK_RESULT();
		}
		
		File fx = new File(strFullPath);
		
		// No movement if source not found.
		if (!fx.exists()) {
			status = Status.NOT_FOUND;
		} else {
			if (strDestings == null || strDestings.isEmpty()) {
				// If brDestings is empty, return 400 (Bad Request). 
				status = Status.BAD_REQUEST;
			} else {
				String strDestPath = ToFullPath(strDestings);
				
				// Overwrite defaults to true; only an exact "F" refuses to replace an existing
				// destination, with 412.
				boolean bOverwrite = !"F".equals(headers.get("overwrite"));
				File fy = new File(strDestPath);
				if (fy.exists() && !bOverwrite) {
					status = Status.PRECONDITION_FAILED;
				} else {
					if (strDestPath.equals(strFullPath))
						status = Status.FORBIDDEN;
					else {
						if (WebServer.CanDoAppLog()) {
							AppLog("COPY " + strUri + " TO" + strDestings);
						}

						String strUrl = getUrl(strUri);
						StringBuilder sbResponses = new StringBuilder();
						
						try {
							// For a single file, missing parent folders of the destination are
							// created first.
							if (!fx.isDirectory()) {
								if (!fy.exists()) {
									// not exist, create folder
									File dp = new File(fy.getParent());
									if (!dp.exists())
										dp.mkdirs();
								}
								if (WebDAV_CopyFile(fx, fy, sbResponses)) {
									status = Status.NO_CONTENT;
								} else {
									status = Status.CONFLICT;
								}
							} else {
								if (!fy.exists()) {
									fy.mkdirs();
								}
	
								StringBuilder sbMultiStatus = new StringBuilder();
								
								int nDepth = parseDepth(headers.get("depth"));
								sbMultiStatus.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").append("<D:multistatus xmlns:D=\"DAV:\">");
								
								// Either way the status is 207; success of single files shows only
								// in the per-file entries.
								if (WebDAV_CopyDir(fx, fy, strUrl, sbResponses, lr.li, nDepth)) {
									status = Status.MULTI_STATUS;
								} else {
									status = Status.MULTI_STATUS;
								}
								
								sbMultiStatus.append(sbResponses.toString());
								sbMultiStatus.append("</D:multistatus>");
								return new Response(status, MIME_XML, sbMultiStatus.toString());
							}
						} catch(Exception e) {
						}
					}
				}
			}
		}
		return new Response(status, MIME_PLAINTEXT, status.getDescription());
	}
	
	/**
	 * Moves a file by copying its bytes, time and properties (flag true) and then deleting the
	 * source; MOVE falls back to it when a plain rename fails, such as across file systems. The
	 * delete's result is not checked.
	 */
	private boolean WebDAV_MoveFile(File fileIn, File fileOut, StringBuilder sbErrors) {
		
		boolean bSuccess = true;
		FileInputStream fin = null;
		FileOutputStream fout = null;
		try {
			fin = new FileInputStream(fileIn);
			fout = new FileOutputStream(fileOut);
			
			byte []b = new byte[4096];
			int nBytesRead;
			while ((nBytesRead = fin.read(b)) > 0) {
				fout.write(b, 0, nBytesRead);
			}
			fileOut.setLastModified(fileIn.lastModified());
			m_dbProp.copyProperty(fileIn.getAbsolutePath(), fileOut, true);
			fileIn.delete();
		} catch (FileNotFoundException e) {
			bSuccess = false;
		} catch (IOException e) {
			bSuccess = false;
		} finally {
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e) {
				}
			if (fout != null)
				try {
					fout.close();
				} catch (IOException e) {
				}
		}
		return bSuccess;
	}
	
	/**
	 * Moves a folder's members one by one into an existing destination, with per-file 200 or 500
	 * entries. A subfolder's properties follow only if something inside it moved. The emptied
	 * source subfolder is then deleted, which only succeeds when nothing was left behind.
	 */
	private boolean WebDAV_MoveDir(File sourceFolder, File destingFolder, String strUrlSrc, StringBuilder sbErrors, DAV_LockInfo li) {
		
		boolean bBubble = false;
		
		for (String fn : sourceFolder.list()) {
			File childx = new File(sourceFolder, fn);
			File childy = new File(destingFolder, fn);
			if (childx.isDirectory()) {
				if(childy.exists() == false) {
					childy.mkdir();
				}
				if (WebDAV_MoveDir(childx, childy, strUrlSrc + encodeUri.encodeString(fn) + "/", sbErrors, li)) {
					m_dbProp.copyProperty(childx.getAbsolutePath(), childy, true);
					bBubble = true;
				}
				childx.delete();
			} else {
				boolean bMoved = WebDAV_MoveFile(childx, childy, sbErrors);
				sbErrors.append("<D:response><D:href>" + strUrlSrc + encodeUri.encodeString(fn) + "</D:href>");
				sbErrors.append("<D:status>HTTP/1.1 ");
				if (bMoved) {
					sbErrors.append("200 OK");
					bBubble = true;				// succeed if any one success
				} else
					sbErrors.append("500 failed");
				
				sbErrors.append("</D:status></D:response>");
			}
		}
		
		return bBubble;
	}
		
	/**
	 * Handles MOVE. Both source and destination are lock-checked with the same If header. A file
	 * is renamed, or else copied and deleted, giving 200 or 409. A folder is renamed whole (201)
	 * or moved member by member (207). With locking disabled, one default LOCK_RESULT serves as
	 * both results.
	 */
	private Response WebDAV_Move(IHTTPSession session) {
		
		Status status = Status.FORBIDDEN;
		
		Map<String, String> headers = session.getHeaders();
		String strUri = session.getUri();
		if (strUri.equals("/"))
			return new Response(status, MIME_PLAINTEXT, status.getDescription());
		String strFullPath = ToFullPath(strUri);
		
		LOCK_RESULT lrSource, lrDestings;
		String strDestings = headers.get("destination");
		String strUser = session.getUser();
		
		if (m_settings.m_bAllowDAVLock) {
			lrSource = IsLockAllowed(strUri, strFullPath, headers.get("if"), 
					strUser, false);
			lrDestings = IsLockAllowed(strDestings, null, headers.get("if"), 
					strUser, false);
			if (!lrSource.bAllowed || !lrDestings.bAllowed) {
				return new Response(Status.LOCKED, MIME_PLAINTEXT, Status.LOCKED.getDescription());
			}
		} else {
			lrDestings = new LOCK_RESULT();
			lrSource =  lrDestings;
		}

		File fx = new File(strFullPath);
		
		// No movement if source not found.
		if (!fx.exists()) {
			status = Status.NOT_FOUND;
		} else {
			if (strDestings == null || strDestings.isEmpty()) {
				status = Status.BAD_REQUEST;
				// If brDestings is empty, return 400 (Bad Request). 
			} else {
				String strDestPath = ToFullPath(strDestings);
				
				boolean bOverwrite = !"F".equals(headers.get("overwrite"));
				File fy = new File(strDestPath);
				if (fy.exists() && !bOverwrite) {
					// "Overwrite" header was "F", but the destination already exist.
					status = Status.PRECONDITION_FAILED;
				} else {
					if (strDestPath.equals(strFullPath))
						status = Status.FORBIDDEN;
					else {
						if (WebServer.CanDoAppLog()) {
							AppLog("MOVE " + strUri + " TO" + strDestings);
						}
						String strUrl = getUrl(strUri);
						StringBuilder sbResponses = new StringBuilder();
						
						try {
							// An existing destination file is deleted first, since Overwrite was
							// not "F"; otherwise the destination's parent folders are created.
							if (!fx.isDirectory()) {
								// remove old one first
								if (fy.exists())
									fy.delete();
								else {
									// not exist, create folder
									File dp = new File(fy.getParent());
									if (!dp.exists())
										dp.mkdirs();
								}
								// A rename keeps the data in place, and the stored properties are
								// then re-attached to the new path.
								if (fx.renameTo(new File(strDestPath))) {
									// attach properties
									if (m_dbProp != null) {
										m_dbProp.copyProperty(strFullPath, fy, true);
									}
									status = Status.OK;
								} else if (WebDAV_MoveFile(fx, fy, sbResponses)) {
									status = Status.OK;
								} else {
									status = Status.CONFLICT;
								}
							} else {
								// An existing destination folder is emptied and removed together
								// with its stored properties; otherwise it is created so the
								// member-by-member path has somewhere to write.
								if (fy.exists()) {
									WebDAV_DeleteDir(fy);
									if (m_dbProp != null) {
										m_dbProp.deleteProperty(strDestPath);
									}
								} else {
									fy.mkdirs();
								}
	
								StringBuilder sbMultiStatus = new StringBuilder();
								sbMultiStatus.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").append("<D:multistatus xmlns:D=\"DAV:\">");
								
								if (fx.renameTo(fy)) {
									// move the entire folder
									// attach properties
									m_dbProp.copyProperty(strFullPath, fy, true);
									sbResponses.append("<D:href>" + strUrl + "</D:href>").append("<D:status>HTTP/1.1 200 OK</D:status>");
									status = Status.CREATED;
								} else {
									// move the files/folders inside of source folder to the destination folder
									if (WebDAV_MoveDir(fx, fy, strUrl, sbResponses, lrDestings.li)) {
										status = Status.MULTI_STATUS;
									} else {
										status = Status.MULTI_STATUS;
									}
									sbMultiStatus.append(sbResponses.toString());
								}
								sbMultiStatus.append("</D:multistatus>");
								return new Response(status, MIME_XML, sbMultiStatus.toString());
							}
						} catch(Exception e) {
						}
					}
					
				}
			}
		}
		return new Response(status, MIME_PLAINTEXT, status.getDescription());
	}
	
	/**
	 * Deletes a folder tree and reports each file that could not be deleted as a 423 Locked entry
	 * under its URL. Each deleted file's stored properties are removed. Folders are deleted last,
	 * and a failed folder delete is not reported.
	 */
	private void WebDAV_DeleteDir(File f, String strUrl, StringBuilder sbErrors, boolean bHasLock) {
		String []flist = f.list();
		for (String fn : flist) {
			File fx = new File(f, fn);
			if (fx.isDirectory()) {
				WebDAV_DeleteDir(fx, strUrl + encodeUri.encodeString(fn) + "/", sbErrors, bHasLock);
			} else {
				if (!fx.delete()) {
					// Failed, may be locked
					sbErrors.append("<D:response><D:href>" + strUrl + encodeUri.encodeString(fn) + "</D:href>");
					sbErrors.append("<D:status>HTTP/1.1 423 Locked</D:status>").append("</D:response>");
				} else {
					m_dbProp.deleteProperty(fx.getAbsolutePath());
				}
			}
		}
		f.delete();
		
		// With a lock involved, the folder's own property record, which holds that lock, is
		// removed as well.
		if (bHasLock && m_dbProp != null) {
			// delete lock
			m_dbProp.deleteProperty(f.getAbsolutePath());
		}
	}
	
	/**
	 * Handles DELETE. The root is refused with 403, and a missing target answers 200. A file
	 * answers 200 when removed and 403 when not. A folder is removed recursively, and if any file
	 * survives, the reply is a multistatus listing those files.
	 */
	private Response WebDAV_Delete(IHTTPSession session) {
		
		Status status = Status.FORBIDDEN;
		
		Map<String, String> headers = session.getHeaders();
		String strUri = session.getUri();
		
		// the root can not be deleted
		if (!strUri.equals("/")) {
			
			String strFullPath = ToFullPath(strUri);
			
			LOCK_RESULT lr;
			if (m_settings.m_bAllowDAVLock) {
				lr = IsLockAllowed(strUri, strFullPath, headers.get("if"), 
						session.getUser(), false);
				if (!lr.bAllowed) {
					return new Response(Status.LOCKED, MIME_PLAINTEXT, Status.LOCKED.getDescription());
				}
			} else {
				lr = new LOCK_RESULT();
			}
			
			File fx = new File(strFullPath);
			if (!fx.exists()) {
				status = Status.OK;
			} else {
				
				if (fx.isDirectory()) {
					
					if (WebServer.CanDoAppLog()) {
						AppLog("DELETE " + strUri);
					}
					
					String strUrl = getUrl(strUri);
					{
						StringBuilder sbErrors = new StringBuilder();
						try {
							// bHasLock is true only when IsLockAllowed matched a token against a
							// lock on the target or its parent.
							WebDAV_DeleteDir(fx, strUrl, sbErrors, lr.li != null);
							if (sbErrors.length() > 0) {
								// some members could not be deleted
								String strError = sbErrors.toString();
								m_dbProp.deleteProperty(strFullPath);
								// status is still 403 here, so a partly deleted folder answers 403
								// with the multistatus body, and the folder's property record is
								// dropped anyway.
								return  new Response(status, MIME_XML, 
										"<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
												"<D:multistatus xmlns:D=\"DAV:\">" +
											strError +
												"</D:multistatus>");
								
							}
							status = Status.OK;
						} catch(Exception e) {
						}
					}
				} else {
					if (fx.delete()) {
						if (WebServer.CanDoAppLog()) {
							AppLog("DELETE " + strUri);
						}
						m_dbProp.deleteProperty(strFullPath);
						status = Status.OK;
					}
				}
			}
		}
		return new Response(status, MIME_PLAINTEXT, status.getDescription());
	}
	
	/**
	 * A resource with no lock record always passes; with one, the record's tryLock decides whether
	 * this owner, type and scope may take it, and a refusal adds a 403 entry.
	 */
	private boolean WebDAV_TryLockFile(File f, String strUrl, StringBuilder sbErrors, 
			DAV_Properties db, String strUserName, String strType, int nScope) {
		// check if file is locked?
		DAV_LockInfo li = db.getLockInfo(f.getAbsolutePath());
		if (li != null) {
			if (!li.tryLock(strUserName, strType, nScope)) {
				sbErrors.append("<D:response><D:href>" + strUrl + encodeUri.encodeString(f.getName()) + "</D:href>");
				sbErrors.append("<D:status>HTTP/1.1 403 Forbidden</D:status>").append("</D:response>");
				return false;
			}
		}
		return true;
	}// WebDAV_TryLockFile
	
	/**
	 * Counts the resources under f whose existing lock refuses this request, appending a 403 entry
	 * for each. Depth 0 checks only f itself, and any other depth walks the whole tree. The walk
	 * stops once the count exceeds 10, so at most 11 failures are gathered.
	 */
	private int WebDAV_TryLockDir(File f, String strUrl, StringBuilder sbErrors, DAV_Properties db, String strUserName, String strType, int nScope, int nDepth, int nFailedCount) {
		// check if folder is locked?
		DAV_LockInfo li = db.getLockInfo(f.getAbsolutePath());
		if (li != null) {
			if (!li.tryLock(strUserName, strType, nScope)) {
				sbErrors.append("<D:response><D:href>" + strUrl + "</D:href>");
				sbErrors.append("<D:status>HTTP/1.1 403 Forbidden</D:status>").append("</D:response>");
				return ++nFailedCount;
			}
		}

		// if depth = 0, do not need to check deeper nodes
		if (nDepth == 0)
			return nFailedCount;
		
		String []flist = f.list();
		for (String fn : flist) {
			File fx = new File(f, fn);
			if (fx.isDirectory()) {
				nFailedCount = WebDAV_TryLockDir(fx, strUrl + encodeUri.encodeString(fn) + "/", sbErrors, db, strUserName, strType, nScope, nDepth, nFailedCount);
				if (nFailedCount > 10) 
					return nFailedCount;
			} else {
				if (!WebDAV_TryLockFile(fx, strUrl + encodeUri.encodeString(fn), sbErrors, db, strUserName, strType, nScope)) {
					++nFailedCount;
				}
				if (nFailedCount > 10) 
					return nFailedCount;
			}
		}

		return nFailedCount;
	}// WebDAV_TryLockDir
	
	/**
	 * Files are always locked at depth 0; strUrl is not used.
	 */
	private boolean WebDAV_LockFile(File f, String strUrl, DAV_Properties db, String strOwner, 
			String strPrincipal, String strToken, String strType, int nScope, long lTimeOut) {
		return db.setLock(f, strToken, nScope, strOwner, strPrincipal, strType, lTimeOut, 0/*DEPTH=0*/);
	}
	
	private boolean WebDAV_LockDir(File f, String strUrl, DAV_Properties db, String strOwner, 
			String strPrincipal, String strToken, String strType, int nScope, long lTimeOut, int nDepth) {
		return db.setLock(f, strToken, nScope, strOwner, strPrincipal, strType, lTimeOut, nDepth);
	}
	
	/**
	 * The UUID becomes the lock token, sent to clients with the "opaquelocktoken:" prefix.
	 */
	String GenerateUUID() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Handles LOCK. With a body it creates a new lock, described by lockinfo, on a file or a
	 * folder tree after checking that no existing lock refuses it. Without a body it refreshes the
	 * lock whose token appears in the If header. A new lock returns its token both in the XML and
	 * in a Lock-Token header; a refresh returns only the XML.
	 */
	private Response WebDAV_Lock(IHTTPSession session, String strBody) {
		Response resp = null;

		int nDepth;
		Map<String, String> headers = session.getHeaders();
		String strUri = session.getUri();
		String strUser = session.getUser();
		String strFullPath = ToFullPath(strUri);

		nDepth = parseDepth(headers.get("depth"));
		String strTimeOut = headers.get("timeout");
		
		String owner = null;
		String strType = "write";
		String strIfHeader = null;
		// Depth 1 is treated as infinity, so lock_depth is either 0 or -1 and the reply reports 0
		// or Infinity.
		int lock_depth = nDepth;
		if (lock_depth == 1)
			lock_depth = -1;		// Infinity

		// Exclusive is used when the body names no scope.
		int nLockScope = 2;			// 2 = exclusive, 1 = shared
		
		XMLParser parser = new XMLParser();
		try {

			if (strBody.length() > 0) {
				XMLNode root = parser.parse(strBody);
				if (root == null)
					throw new ResponseException(Status.BAD_REQUEST, null);
				
				XMLNode lockinfo = root.queryNode("lockinfo");
				if (lockinfo == null)
					throw new ResponseException(Status.BAD_REQUEST, null);
				
				// get lock info
				int nLoop = lockinfo.children.size();
				if (nLoop < 1)
					throw new ResponseException(Status.BAD_REQUEST, null);
				
				for (int x = 0; x < nLoop; x++) {
					XMLNode node2 = lockinfo.children.get(x);
					if (!(node2 instanceof XMLInternalNode))
						continue;
					String strKey = ((XMLInternalNode) node2).key;
					
					// The last scope element named wins.
					if (strKey.equalsIgnoreCase("lockscope")) {
						for (XMLNode scopex : node2.children) {
							if (!(scopex instanceof XMLInternalNode))
								continue;
							String strScope = ((XMLInternalNode) scopex).key;
							if (strScope.equalsIgnoreCase("exclusive"))
								nLockScope = 2;
							else if (strScope.equalsIgnoreCase("shared"))
								nLockScope = 1;
						}
					} else if (strKey.equalsIgnoreCase("locktype")) {
						// only "write" locks are handled
						for (XMLNode typex : node2.children) {
							if (typex instanceof XMLInternalNode)
								((XMLInternalNode) typex).key.equalsIgnoreCase("write");
						}
					} else if (strKey.equalsIgnoreCase("owner")) {
						// The owner comes from the text of an href child or from non-blank text
						// directly inside owner; otherwise it defaults to the user name later.
						for (XMLNode userx : node2.children) {
							if (userx instanceof XMLInternalNode) {
								if (((XMLInternalNode) userx).key.equalsIgnoreCase("href") && userx.children != null) {
									XMLNode hrefx = userx.children.get(0);
									if (hrefx instanceof XMLLeafNode)
										owner = ((XMLLeafNode) hrefx).value.toString();
								}
							} else if (userx instanceof XMLLeafNode && !((XMLLeafNode) userx).value.toString().trim().isEmpty()) {
								owner = ((XMLLeafNode) userx).value.toString();
							}
						}
					}
				}
			} else {
				// no body: refresh of an existing lock given in the "if" header
				strIfHeader = headers.get("if");
				if (strIfHeader != null) {
					int nBegin = strIfHeader.indexOf("<opaquelocktoken:");
					int nEnd = strIfHeader.indexOf(">", nBegin);
					if (nBegin != -1 && nEnd != -1) {
						strIfHeader = strIfHeader.substring(nBegin + "<opaquelocktoken:".length(), nEnd);
						strIfHeader.trim();
					}
				}
			}
			
		} catch (ResponseException e) {
			resp = new Response(e.getStatus(), MIME_PLAINTEXT, e.getMessage());
		} catch (SAXException e) {
			resp = new Response(Status.BAD_REQUEST, MIME_PLAINTEXT,
					"BAD REQUEST: XML: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			resp = new Response(Status.BAD_REQUEST, MIME_PLAINTEXT,
					"BAD REQUEST: PARSE: " + e.getMessage());
		} catch (Exception e) {
			resp = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT,
					Status.INTERNAL_ERROR.getDescription() + e.getMessage());
		}
		
		// A malformed body ends the request here, before any lock is read or written.
		if (resp != null)
			return resp;

		File f = new File(strFullPath);
		if (!f.exists())
			return new Response(Status.NOT_FOUND, MIME_PLAINTEXT, Status.NOT_FOUND.getDescription());
		
		String strFullURI = getUrl(strUri);

		DAV_Properties db = m_dbProp;

		try {
			// find Timeout property
			long lTimeOutSeconds = MyConstants.DAV_MAX_LOCK_TIMEOUT; // One week
			// Each comma-separated Timeout entry becomes seconds, with "Second-N" capped at the
			// maximum and anything else taken as the maximum; the smallest wins, so
			// "Second-600,Second-99999999" gives 600. A non-numeric N throws and ends in a 500.
			if (strTimeOut != null) {
				String []lvTimeOuts = strTimeOut.split(",");
				if (lvTimeOuts.length == 0)
					lTimeOutSeconds = MyConstants.DAV_MAX_LOCK_TIMEOUT; // One week
				else {
					int []lvTimeOutValues = new int[lvTimeOuts.length];
					for (int x = 0; x < lvTimeOuts.length; x++) {
						if (lvTimeOuts[x].equalsIgnoreCase("Infinite"))
							lvTimeOutValues[x] = MyConstants.DAV_MAX_LOCK_TIMEOUT; // One week
						else if (lvTimeOuts[x].startsWith("Second-")) {
							lvTimeOutValues[x] = Integer.parseInt(lvTimeOuts[x].substring(7));
							if (lvTimeOutValues[x] > MyConstants.DAV_MAX_LOCK_TIMEOUT)
								lvTimeOutValues[x] = MyConstants.DAV_MAX_LOCK_TIMEOUT;
						} else {
							lvTimeOutValues[x] = MyConstants.DAV_MAX_LOCK_TIMEOUT; // One week
						}
					}
					for (int x = 0; x < lvTimeOuts.length; x++) {
						if (lvTimeOutValues[x] < lTimeOutSeconds)
							lTimeOutSeconds = lvTimeOutValues[x];
					}
				}
			}

			// A fresh token is made on every call but is used only when a new lock is created.
			String strToken = GenerateUUID();
			if (strUser == null)
				strUser = "";
			
			if (owner == null || owner.isEmpty())
				owner = strUser;
			// Absolute expiry in milliseconds: 600 seconds gives now plus 600000.
			long lDt = new Date().getTime();
			lDt += lTimeOutSeconds * 1000;
			StringBuilder sbReply = new StringBuilder();
			StringBuilder sbErrors = new StringBuilder();
			
			// A refresh succeeds only if the token belongs to an owner of the lock on this
			// resource. The lock is rewritten with its original owner, token, type and scope and
			// the new expiry; an unknown token or no lock answers 412.
			if (strIfHeader != null) {
				// take the "if" header as high priority, find old token
				DAV_LockInfo li = db.getLockInfo(f.getAbsolutePath());
				DAV_LockInfoOwner lio;
				if (li != null) {
					// check if token is valid, then refresh the lock
					lio = li.getOwnerInfoByToken(strIfHeader);
					if (lio != null) {
						lio.COL_LOCK_TIMEOUT = lDt;
						if (f.isDirectory()) {
							WebDAV_LockDir(f, strFullURI, db, lio.COL_LOCK_OWNER, strUser, lio.COL_LOCK_TOKEN, li.COL_LOCK_TYPE, li.COL_LOCK_SCOPE, lDt, lock_depth);
						} else
							WebDAV_LockFile(f, strFullURI, db, lio.COL_LOCK_OWNER, strUser, lio.COL_LOCK_TOKEN, li.COL_LOCK_TYPE, li.COL_LOCK_SCOPE, lDt);
						
						sbReply.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
						sbReply.append("<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery><D:activelock>");
						sbReply.append("<D:locktype><D:" + li.COL_LOCK_TYPE +"/></D:locktype>");
						if (li.COL_LOCK_SCOPE == 2) {
							sbReply.append("<D:lockscope><D:exclusive/></D:lockscope>");
						} else if (li.COL_LOCK_SCOPE == 1) {
							sbReply.append("<D:lockscope><D:shared/></D:lockscope>");
						}
						
						if (lock_depth == -1) {
							sbReply.append("<D:depth>Infinity</D:depth>");
						} else {
							sbReply.append("<D:depth>0</D:depth>");
						}
						
						sbReply.append("<D:owner><D:href>" + lio.COL_LOCK_OWNER + "</D:href></D:owner>")
							.append("<D:timeout>Second-" + lTimeOutSeconds + "</D:timeout>")
							.append("<D:locktoken><D:href>")
							.append("opaquelocktoken:" + lio.COL_LOCK_TOKEN)
							.append("</D:href></D:locktoken>")
							.append("</D:activelock></D:lockdiscovery></D:prop>");
						resp = new Response(Status.OK, MIME_XML, sbReply.toString());
					}
				}
				if (resp == null)
					resp = new Response(Status.PRECONDITION_FAILED, MIME_PLAINTEXT, 
							Status.PRECONDITION_FAILED.getDescription());
			} else {
				// A folder is locked only if no resource under it, to the requested depth,
				// refuses; otherwise the reply lists each refusal and marks the target 424 Failed
				// Dependency.
				if (f.isDirectory()) {
					// Check if object has been locked
					int nFailedCount = 0;
					nFailedCount = WebDAV_TryLockDir(f, strFullURI, sbErrors, db, owner, strType, nLockScope, lock_depth, nFailedCount);
					if (nFailedCount > 0) {
						// lock failed in folder
						StringBuilder sbErrorReply = new StringBuilder();

						sbErrorReply.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").append("<D:multistatus xmlns:D=\"DAV:\">");
						sbErrorReply.append(sbErrors.toString());
						sbErrorReply.append("<D:response><D:href>" + strFullURI + "</D:href>").append("<D:propstat>")
								.append("<D:prop><D:lockdiscovery/></D:prop>").append("<D:status>HTTP/1.1 424 Failed Dependency</D:status>")
								.append("</D:propstat>").append("</D:response>").append("</D:multistatus>");
						resp = new Response(Status.MULTI_STATUS, MIME_XML, sbErrorReply.toString());
					} else {
						WebDAV_LockDir(f, strFullURI, db, owner, strUser, strToken, strType, nLockScope, lDt, lock_depth);
						sbReply.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
						sbReply.append("<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery><D:activelock>");
						sbReply.append("<D:locktype><D:" + strType +"/></D:locktype>");
						if (nLockScope == 2) {
							sbReply.append("<D:lockscope><D:exclusive/></D:lockscope>");
						} else if (nLockScope == 1) {
							sbReply.append("<D:lockscope><D:shared/></D:lockscope>");
						}
						
						if (lock_depth == -1) {
							sbReply.append("<D:depth>Infinity</D:depth>");
						} else {
							sbReply.append("<D:depth>0</D:depth>");
						}
						sbReply.append("<D:owner><D:href>" + owner + "</D:href></D:owner>")
							.append("<D:timeout>Second-" + lTimeOutSeconds + "</D:timeout>")
							.append("<D:locktoken><D:href>")
							.append("opaquelocktoken:" + strToken)
							.append("</D:href></D:locktoken>")
							.append("</D:activelock></D:lockdiscovery></D:prop>");

						resp = new Response(Status.OK, MIME_XML, sbReply.toString());
						resp.addHeader("Lock-Token", "<opaquelocktoken:" + strToken + ">");
						
					}
				} else {
					
					// A refused file lock answers 409 with an empty body.
					if (!WebDAV_TryLockFile(f, strFullURI, sbErrors, db, owner, strType, nLockScope)) {
						// fail, there were already lock
						resp = new Response(Status.CONFLICT, MIME_PLAINTEXT, sbReply.toString());
					} else {
						WebDAV_LockFile(f, strFullURI, db, owner, strUser, strToken, strType, nLockScope, lDt);

						sbReply.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
						sbReply.append("<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery><D:activelock>");
						sbReply.append("<D:locktype><D:" + strType +"/></D:locktype>");
						if (nLockScope == 2) {
							sbReply.append("<D:lockscope><D:exclusive/></D:lockscope>");
						} else if (nLockScope == 1) {
							sbReply.append("<D:lockscope><D:shared/></D:lockscope>");
						}
						
						if (lock_depth == -1) {
							sbReply.append("<D:depth>Infinity</D:depth>");
						} else {
							sbReply.append("<D:depth>0</D:depth>");
						}
						sbReply.append("<D:owner><D:href>" + owner + "</D:href></D:owner>")
							.append("<D:timeout>Second-" + lTimeOutSeconds + "</D:timeout>")
							.append("<D:locktoken><D:href>")
							.append("opaquelocktoken:" + strToken)
							.append("</D:href></D:locktoken>")
							.append("</D:activelock></D:lockdiscovery></D:prop>");

						resp = new Response(Status.OK, MIME_XML, sbReply.toString());
						resp.addHeader("Lock-Token", "<opaquelocktoken:" + strToken + ">");
						
					}
				}
			}
		} catch (Exception ex) {
			resp = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, ex.getMessage());
		}

		return resp;
	}
	
	/**
	 * The third argument false limits the unlock to this path, while the folder variant passes
	 * true.
	 */
	private boolean WebDAV_UnlockFile(File f, DAV_Properties db, String strToken) {
		return db.setUnlock(f.getAbsolutePath(), strToken, false);
	}
	
	// Dir will unlock all items inside of the folder
	private boolean WebDAV_UnlockDir(File f, DAV_Properties db, String strToken) {
		return db.setUnlock(f.getAbsolutePath(), strToken, true);
	}
	
	/**
	 * Handles UNLOCK. It takes the token from a Lock-Token header such as "<opaquelocktoken:abc>"
	 * and removes that lock from the file, or from the folder and everything in it. A missing or
	 * empty token is a 400, and a missing resource is a 404.
	 */
	private Response WebDAV_Unlock(IHTTPSession session) {
		
		Map<String, String> headers = session.getHeaders();
		String strUri = session.getUri();
		String strFullPath = ToFullPath(strUri);
		
		String strTimeOut = headers.get("timeout");
		String strToken = headers.get("lock-token");
		
		if (strToken != null) {
			int nBegin = strToken.indexOf("<opaquelocktoken:");
			int nEnd = strToken.indexOf(">", nBegin);
			if (nBegin != -1 && nEnd != -1) {
				strToken = strToken.substring(nBegin + "<opaquelocktoken:".length(), nEnd);
				strToken.trim();
			}
		}
		
		if (strToken != null && !strToken.isEmpty()) {
			File f = new File(strFullPath);
			if (!f.exists())
				return new Response(Status.NOT_FOUND, MIME_PLAINTEXT, Status.NOT_FOUND.getDescription());
			
			DAV_Properties db = m_dbProp;
			Response resp;
			try {
				long lTimeOutSeconds = MyConstants.DAV_MAX_LOCK_TIMEOUT; // One week
				if (strTimeOut != null) {
					String []lvTimeOuts = strTimeOut.split(",");
					if (lvTimeOuts.length == 0)
						lTimeOutSeconds = MyConstants.DAV_MAX_LOCK_TIMEOUT; // One week
					else {
						int []lvTimeOutValues = new int[lvTimeOuts.length];
						for (int x = 0; x < lvTimeOuts.length; x++) {
							if (lvTimeOuts[x].equalsIgnoreCase("Infinite"))
								lvTimeOutValues[x] = MyConstants.DAV_MAX_LOCK_TIMEOUT; // One week
							else if (lvTimeOuts[x].startsWith("Second-")) {
								lvTimeOutValues[x] = Integer.parseInt(lvTimeOuts[x].substring(7));
								if (lvTimeOutValues[x] > MyConstants.DAV_MAX_LOCK_TIMEOUT)
									lvTimeOutValues[x] = MyConstants.DAV_MAX_LOCK_TIMEOUT;
							} else {
								lvTimeOutValues[x] = MyConstants.DAV_MAX_LOCK_TIMEOUT; // One week
							}
						}
						for (int x = 0; x < lvTimeOuts.length; x++) {
							if (lvTimeOutValues[x] < lTimeOutSeconds)
								lTimeOutSeconds = lvTimeOutValues[x];
						}
					}
				}

				if (f.isDirectory()) {
					WebDAV_UnlockDir(f, db, strToken);
				} else {
					WebDAV_UnlockFile(f, db, strToken);
				}
				resp = new Response(Status.NO_CONTENT, MIME_XML, 
						Status.NO_CONTENT.getDescription());
				
			} catch (Exception e) {
				resp = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT,
						e.getMessage());
			}
			return resp;
		}
		return new Response(Status.BAD_REQUEST, MIME_PLAINTEXT, 
				Status.BAD_REQUEST.getDescription());
	}
	
	/**
	 * Logs success before the attempt. PowerManager.reboot needs the system REBOOT permission;
	 * without it the call throws, which is caught and answered as failure.
	 */
	private Response WebDAV_BootDevice(IHTTPSession session) {
		
		if (WebServer.CanDoAppLog()) {
			AppLog("Booting device OK.");
		}
		
		try {
			
			Context context = m_svr.getContext();
			PowerManager pm=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
			pm.reboot(null);
			return new Response(Status.BOOL_OK, MIME_PLAINTEXT, Status.BOOL_OK.getDescription());
		} catch (Exception e) {
			AppLog("Booting device failed.");
			return new Response(Status.BOOL_FAIL, MIME_PLAINTEXT, Status.BOOL_FAIL.getDescription());
		}	
	}
	
	
	///////////////////// utilities ///////////////////
	
	public String ToFullPath(String strRelaPath) {
		// Maps a request path onto the root: null, "" or "/" give the root itself; "/a/b" and
		// "a/b" both give root + "a/b".
		if (strRelaPath == null || strRelaPath.equalsIgnoreCase("/") || strRelaPath.isEmpty()) {
			// maybe "/"
			strRelaPath = m_strRootDir;
		} else if (!strRelaPath.startsWith("/")) {
			strRelaPath = m_strRootDir + strRelaPath;
		} else {
			strRelaPath = m_strRootDir + strRelaPath.substring(1);
		}
		return strRelaPath;
	}
	
	/**
	 * Builds an absolute URL from the server's scheme, the host recorded by serve and the
	 * URI-encoded path, adding the slash a relative path lacks.
	 */
	public String getUrl(String strRelaPath) {
		String strProt = "";
		if(m_svr.IsHttps())strProt="https://";else strProt="http://";
		if (strRelaPath.startsWith("/")) {
			return strProt + m_strLocalHost + encodeUri.encodeUri(strRelaPath);
		} else {
			return strProt + m_strLocalHost + "/" + encodeUri.encodeUri(strRelaPath);
		}
	}
	
	/**
	 * Probes whether the file system under strTempPath stores a set modification time exactly. It
	 * writes a one-byte temporary file, sets a fixed time on it and compares the value read back,
	 * so rounding or a refused call gives false. Any exception also gives false, and the temporary
	 * file is deleted afterwards in every case where it was created.
	 */
	public boolean IsSupportSetLastModified(String strTempPath) {
		boolean bValid;
		File f = null;
	    OutputStream fos = null;
	        try {
	            f = File.createTempFile("WebDAV_Server-","", new File(strTempPath));
	            fos = new FileOutputStream(f);
	            fos.write('t');
	            fos.close();
	            SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSSS");
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				bValid = false;
				Date d = dateFormat.parse("2014-02-10T10:31:00.0000");
				// the file system must keep the exact time that was set
				if (f.setLastModified(d.getTime())) {
					if (f.lastModified() == d.getTime()) {
						bValid = true;
					}
				}

	        } catch (IOException _ex) {
	        	bValid = false;
	        	_ex.printStackTrace();
	        } catch (Exception _ex) {
	        	bValid = false;
	        	_ex.printStackTrace();
	        }

		// Covers the case where an exception struck before the stream was closed in the try block.
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (f != null) {
			f.delete();
		}
	        
	    return bValid;
	}

	/**
	 * Forwards to the server-wide application log; callers check WebServer.CanDoAppLog first where
	 * they build log text.
	 */
	private void AppLog(String strText) {
		WebServer.AppLog(strText);
	}
}
