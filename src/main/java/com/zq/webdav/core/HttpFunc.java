/*
 * Maps file extensions to MIME types through a static table that callers can extend, and pulls the
 * charset parameter out of a Content-Type header value.
 */
package com.zq.webdav.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file extension, and the charset of a Content-Type
 */
public class HttpFunc
{
	private static final Map<String, String> m_mimeTypes = new HashMap<String, String>();
	static
	{
		// The array holds pairs of extension then type, read two at a time by the loop below, so
		// its length must stay even.
		String[] types = {
			"html", "text/html", "htm", "text/html", "txt", "text/plain", "css", "text/css", "xml", "text/xml",
			"js", "application/javascript", "json", "application/json", "pdf", "application/pdf", "zip", "application/zip",
			"apk", "application/vnd.android.package-archive", "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
			"gif", "image/gif", "bmp", "image/bmp", "webp", "image/webp", "svg", "image/svg+xml", "ico", "image/x-icon",
			"mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "mp4", "video/mp4", "3gp", "video/3gpp",
			"avi", "video/x-msvideo", "mkv", "video/x-matroska" };
		for (int i = 0; i < types.length; i += 2)
		{
			m_mimeTypes.put(types[i], types[i + 1]);
		}
	}

	/**
	 * The MIME type for the file's extension, application/octet-stream when unknown
	 */
	public static String getMimeTypeForFile(String strFile)
	{
		String strMime = null;
		int iDot = strFile.lastIndexOf('.');
		if (iDot >= 0)
		{
			// The text after the last dot is lowercased before lookup, so "Photo.JPG" gives
			// image/jpeg. For "a.tar.gz" only "gz" is looked up; it is not in the table, so the
			// result is octet-stream.
			strMime = m_mimeTypes.get(strFile.substring(iDot + 1).toLowerCase(Locale.US));
		}
		return (strMime == null) ? "application/octet-stream" : strMime;
	}

	public static void RegisterMime(String strExtension, String strMimeType)
	{
		// Lookups lowercase the extension, so an extension registered with capitals is never
		// matched.
		m_mimeTypes.put(strExtension, strMimeType);
	}

	/**
	 * The charset parameter of a Content-Type without quotes, UTF-8 when there is none
	 */
	public static String GetCharSetFromContentType(String strContentType)
	{
		if (strContentType != null)
		{
			for (String strPart : strContentType.split(";"))
			{
				strPart = strPart.trim();
				if (strPart.toLowerCase(Locale.US).startsWith("charset="))
				{
					// The 8 skips "charset=". For example, 'text/html; Charset="ISO-8859-1"' gives
					// ISO-8859-1.
					return strPart.substring(8).trim().replace("\"", "");
				}
			}
		}
		return "UTF-8";
	}
}
