/*
 * Serves the upload form page for a directory. The dir parameter is passed through
 * StorageUtility.getRealPath, given a trailing "/", HTML-escaped and substituted for %UPLOAD_DIR%
 * in the upload template, which is returned as an OK HTML response.
 */
package com.zq.webdav.web;

import android.text.TextUtils;

import com.zq.webdav.app_free.R;
import com.zq.webdav.core.WebServerCore;
import com.zq.webdav.utility.StorageUtility;
import com.zq.webdav.utility.Utility;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

public class WebHandler_Upload_Dir implements WebHandler_Interface
{
	private WebServer m_svr = null;
	private String m_strRootDir; //with "/" ending.
	
	public WebHandler_Upload_Dir(WebServer svr, String strRootDir)
	{
		m_svr = svr;
		m_strRootDir = strRootDir;
	}
	
	static String convertStreamToString(InputStream stream)
	{
		// The "\\A" delimiter makes next return the whole stream as one token; an empty stream
		// yields "".
		Scanner s = new Scanner(stream).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
	
	private String getResourceString(int iResID)
	{
		return m_svr.getContext().getResources().getString(iResID);
	}
	
	@Override
	public WebServerCore.Response serve(WebServerCore.IHTTPSession session)
	{
		Map<String, String> parms = session.getParms();//should be dir
		
		String strDir = parms.get("dir");
		strDir = StorageUtility.getRealPath(strDir);
		// The trailing "/" gives the directory the same shape the listing handler uses, e.g.
		// "/Music" becomes "/Music/".
		if(!strDir.endsWith("/"))
		{
			strDir += "/";
		}
		String strTempl = Utility.openHTMLString(m_svr.getContext(), R.raw.upload);
		// HTML-escaping keeps a directory name containing quotes or angle brackets from breaking
		// the form markup.
		strTempl = strTempl.replace("%UPLOAD_DIR%", TextUtils.htmlEncode(strDir));
		return new WebServerCore.Response(WebServerCore.Response.Status.OK, "text/html", strTempl);
	}

    public String ToFullPath(String strCheckPath)
    {
    	// Null, empty and "/" map to the root; otherwise a leading "/" is dropped since the root
    	// already ends with one, e.g. "/a" gives root plus "a".
    	if( (strCheckPath == null) || (strCheckPath.equalsIgnoreCase("/")) || (strCheckPath.isEmpty()) )
    	{
    		return m_strRootDir;
    	}
    	if (strCheckPath.startsWith("/"))
    	{
    		return m_strRootDir + strCheckPath.substring(1);
    	}
    	else
    	{
    		return m_strRootDir + strCheckPath;
    	}
    }
    
    private void AppLog(String strLog)
    {
    	WebServer.AppLog(strLog);
    }
}
