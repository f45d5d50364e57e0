/*
 * Serves an HTML listing of a directory under the server root. serve checks the browsing setting
 * and the user's right, then normalises the dir parameter to end with "/". It stores that path,
 * the user and a scheme-and-host URL base in fields, and listDirectory reads those fields to build
 * the page. listDirectory collects sorted subdirectories and files, writes one row per entry
 * through listAppendFile, builds a breadcrumb of path links, and fills both into the dir_list
 * template. Subdirectory links come back to this handler, while file links point straight at the
 * file's URL.
 */
package com.zq.webdav.web;

import android.text.TextUtils;

import com.zq.webdav.app.UserAccess;
import com.zq.webdav.app_free.R;
import com.zq.webdav.core.WebServerCore;
import com.zq.webdav.utility.StorageUtility;
import com.zq.webdav.utility.Utility;
import com.zq.webdav.utility.encodeUri;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

public class WebHandler_Dir implements WebHandler_Interface
{
	private WebServer m_svr = null;
	private String m_strRootDir;		// with "/" at end
	/**
	 * Scheme plus local host and a trailing "/"; every generated link starts with it.
	 */
	private String m_strUrlBase;
	/**
	 * Requested directory as the client sees it; it ends in "/" once serve has run, and
	 * listDirectory derives links and the parent from it.
	 */
	private String m_strDirCurrent;
	private String m_strUser;
	public final static String PATTERN_DIR = "_dir.cgi";
	
	public WebHandler_Dir(WebServer svr, String strRootDir)
	{
		m_svr = svr;
		m_strRootDir = strRootDir;
	}
	
	static String convertStreamToString(InputStream stream)
	{
		// The "\\A" delimiter matches only at the start of input, so next returns the whole stream
		// as one token; an empty stream yields "".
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
		if( !m_svr.getSettings().m_bAllowDirectoryBrowsing )
		{
            return new WebServerCore.Response(WebServerCore.Response.Status.FORBIDDEN, "text/plain",
            		"FORBIDDEN" + getResourceString(R.string.response_browse_not_allowed));
		}
		Map<String, String> parms = session.getParms();
		m_strUser = session.getUser();
		m_strDirCurrent = parms.get("dir");
		m_strDirCurrent = StorageUtility.getRealPath(m_strDirCurrent);

		// The right is checked on the path before the trailing slash is added.
		if(m_svr.getUserResourceRight(m_strDirCurrent, m_strUser) == UserAccess.ACCESS.none)
		{
            return new WebServerCore.Response(WebServerCore.Response.Status.FORBIDDEN, "text/plain",
            		"FORBIDDEN" + getResourceString(R.string.response_browse_no_right));
		}

		if( ! m_strDirCurrent.endsWith("/") )
		{
			m_strDirCurrent += "/";
		}
		
		// ToFullPath maps the client path onto the root, e.g. root "/sdcard/" and "/a/" give
		// "/sdcard/a/".
		String strFullPath = ToFullPath(m_strDirCurrent);
        if(m_svr.IsHttps())
        {
        	m_strUrlBase = "https://";
        }
        else
        {
        	m_strUrlBase = "http://";
        }
        m_strUrlBase += session.getLocalHost() + "/";

		WebServerCore.Response res = null;
		try
		{
	        File f = new File(strFullPath);
	        if(f.isDirectory())
	        {
		        if(f.canRead())
		        {
				   res = new WebServerCore.Response(WebServerCore.Response.Status.OK, "text/html", listDirectory(f));
		        }
		        else
		        {
		        	res = WebServer.ResTemplate(WebServerCore.Response.Status.FORBIDDEN, "FORBIDDEN" + getResourceString(R.string.response_browse_not_readable));
		        }
	        }
	        else
	        {
	        	res = WebServer.ResTemplate(WebServerCore.Response.Status.NOT_FOUND, "FORBIDDEN" + getResourceString(R.string.response_not_found));
	        }
		}
		catch(Exception ex)
		{
        	// Any exception while listing, including one from building the page, becomes an
        	// INTERNAL_ERROR response carrying the exception message.
        	res = WebServer.ResTemplate(WebServerCore.Response.Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: " + ex.getMessage());
        }
		return res;
	}

    /**
     * Appends one table row with the entry link, its modification time and its size.
     */
    private StringBuilder listAppendFile(StringBuilder sb, String strCurrentDir, File fList, 
    		String strFile, String strDispName, DateFormat dateFormat)
    {
    	// The encoded name is appended to strCurrentDir, which callers prepare either as a
    	// _dir.cgi query prefix or as a direct file URL prefix.
    	String strEncodedFile = encodeUri.encodeString(strFile);
        String strHref = strCurrentDir + strEncodedFile;
        
    	File f = new File(fList, strFile);
        boolean bDir = f.isDirectory();
        sb.append("<tr>");
        sb
        .append("<td><a href='")
        .append(strHref)
        .append("'>");
        if(bDir)
        {
        	sb.append("<img src=\"_folder_.png\"/>");
        }
        else
        {
        	sb.append("<img src=\"_file_.png\"/>");
        }
        // Special folders pass a display name; ordinary entries pass null and show their own name,
        // HTML-escaped.
        if(strDispName == null)
        {
        	sb.append(TextUtils.htmlEncode(strFile));
        }
        else
        {
        	sb.append(TextUtils.htmlEncode(strDispName));
        }
        sb.append("</a><br></td>");
        // Show file last modification time
        sb.append("<td>" + dateFormat.format(new Date(f.lastModified())) + "</td>");
        sb.append("<td>");
	    // Show file size
	    if (!bDir)
	    {
	        // Sizes are truncated to two decimals, not rounded: 1536 bytes shows "1.50 KB", since
	        // 512*100/1024 is 50.
	        long lFileSize = f.length();
	        if(lFileSize < 1024)
	        {
	        	sb.append(lFileSize).append(" bytes");
	        }
	        else if(lFileSize < 1024 * 1024)
	        {
	        	sb.append(lFileSize / 1024).append(".").append(String.format(Locale.US, "%02d", lFileSize % 1024 * 100 / 1024)).append(" KB");
	        }
	        else
	        {
	        	long lFileSizeMB = lFileSize / (1024 * 1024);
	        	// E.g. 3407872 bytes is 3 MB plus 262144 bytes, and 262144*100/1048576 gives 25,
	        	// so the row shows "3.25 MB".
	        	long lFileSizeKB = (lFileSize % (1024 * 1024)) * 100 / (1024 * 1024);
	        	sb.append(lFileSizeMB).append(".").append(String.format(Locale.US, "%02d", lFileSizeKB)).append(" MB");
	        }
	    }
	    sb.append("</td>");
        sb.append("</tr>");
        return sb;
    }
    
    private String listDirectory(File fDir)
    {
    	StringBuilder sb = new StringBuilder();

        // Times use GMT and a fixed US locale, so the listing does not depend on the device's time
        // zone or language.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US);
        dateFormat.setTimeZone( TimeZone.getTimeZone("GMT") );
        
    	String strDirPath = fDir.getAbsolutePath();
    	
    	// Special storage folders are added only when the listed directory's absolute path is "/".
    	boolean bOnRootDir = strDirPath.equals("/");
    	
    	List<StorageUtility.SpecialDir> specialDirs = null;
    	if(bOnRootDir)
    	{
    		 specialDirs = StorageUtility.getSpecialDirs();
    	}
    	
        String strParentDir = null;
        String strCurrentDir = m_strDirCurrent;
        // The trailing "/" is dropped and the path is cut after the last remaining "/": "/a/b/"
        // gives "/a/" and "/a/" gives "/". "/" has length 1 and gets no parent link.
        if(strCurrentDir.length() > 1)
        {
	        strCurrentDir = strCurrentDir.substring(0, strCurrentDir.length() - 1);
	        int idxLastSlash = strCurrentDir.lastIndexOf('/');
	        if((idxLastSlash >= 0) && (idxLastSlash < strCurrentDir.length()))
	        {
	        	 strParentDir = m_strDirCurrent.substring(0, idxLastSlash + 1);
	        }
        }
        
        // Sorted lists of files and of listable directories
        final List<String> files = Arrays.asList(fDir.list(new FilenameFilter() {
        	// Only regular files go into the file list; directories go through the stricter filter
        	// below.
        	public boolean accept(File dir, String f)
        	{
        		File fCurrent = new File(dir, f);
        		return (fCurrent.isFile());
        	}
        }
        ));
        Collections.sort(files);

        final List<String> dirs = Arrays.asList(fDir.list(new FilenameFilter() {
        	public boolean accept(File dir, String f)
        	{
        		File fCurrent = new File(dir, f);
        		// A directory is listed only if it is readable, is not a symlink, and the user has
        		// some right on it. That right is checked on the client path, m_strDirCurrent plus
        		// the name.
        		if(fCurrent.isDirectory())
        		{
        			if( ! fCurrent.canRead() )
        			{
        				return false;
        			}
        			String strFile = m_strDirCurrent + f;
        			//skip directories the user has no right to
					if( m_svr.getUserResourceRight(strFile, m_strUser) == UserAccess.ACCESS.none)
        			{
						return false;
        			}
					if(StorageUtility.isSymlink(fCurrent))
					{
						return false;
					}
					return true;
        		}
        		return false;
        	}
        }
        ));
        Collections.sort(dirs);
        
        // Rows are written only if there is a parent link or at least one entry; otherwise
        // %DIRLIST% is replaced with an empty string.
        if( (strParentDir != null) || (dirs.size() + files.size() > 0) )
        {
        	sb.append("<ul>");

        	if(strParentDir != null)
        	{
        		String strUpper = m_strUrlBase + PATTERN_DIR + "?dir=" + encodeUri.encodeParameter(strParentDir);
        		
                sb.append("<tr>");
                sb
                .append("<td><a href='")
                .append(strUpper)
                .append("'>");
                sb.append("<img src=\"_uparrow_.png\"/>");
                sb.append("</a><br></td>");
                sb.append("<td></td>");
                sb.append("<td></td>");
                sb.append("</tr>");
        	}
        	
        	if( specialDirs != null )
        	{
        		if ( specialDirs.size() > 0)
            	{
        			// Special folders link back into this handler with the current directory.
        			// Their Path is used as the entry name, and their Name with slashes stripped
        			// is used as the label.
        			String strCurDir = m_strUrlBase + PATTERN_DIR + "?dir=" + encodeUri.encodeParameter(m_strDirCurrent);

        			final int sfolderSize = specialDirs.size();
        			for(int i = 0; i < sfolderSize; i++)
        			{
        				String strAbsDirPath = specialDirs.get(i).Name.replace("/", "");
                        listAppendFile(sb, strCurDir, fDir, specialDirs.get(i).Path, strAbsDirPath, dateFormat);
        			}
            	}        		
        	}
        	
            if(dirs.size() > 0)
        	{
            	// Directory links reopen _dir.cgi with the encoded current directory followed by
            	// the encoded entry name.
            	String strCurDir = m_strUrlBase + PATTERN_DIR + "?dir=" + encodeUri.encodeParameter(m_strDirCurrent);

            	final int folderSize = dirs.size();
            	for(int i = 0; i < folderSize; i++)
                {
                    final String entry = dirs.get(i);
                    listAppendFile(sb, strCurDir, fDir, entry, null, dateFormat);
                }
            }

            if(files.size() > 0)
        	{
            	// File links point at the file's own URL; a leading "/" is dropped because
            	// m_strUrlBase already ends with one.
            	String strLinkPath = encodeUri.encodeUri(m_strDirCurrent);
            	String strEncodedDir = null;
            	if(strLinkPath.startsWith("/"))
            	{
                    strEncodedDir = m_strUrlBase + strLinkPath.substring(1);
            	}
        		else
        		{
                    strEncodedDir = m_strUrlBase + strLinkPath;
        		}
                	
            	final int filesSize = files.size();
            	for(int i = 0; i < filesSize; i++)
                {
                    final String entry = files.get(i);
                    
                    listAppendFile(sb, strEncodedDir, fDir, entry, null, dateFormat);
                }
            }
        }
        String strDirTemplate = Utility.openHTMLString(m_svr.getContext(), R.raw.dir_list);
        String[] filePath = null;
        if( m_strDirCurrent.equals("/"))
        {
        	// "/".split("/") returns an empty array, so the root gets one empty segment to still
        	// produce a root crumb.
        	filePath = new String[1];
        	filePath[0] = "";
        }
        else
        {
        	// E.g. "/a/b/" splits to "", "a" and "b", since split drops trailing empty strings.
        	filePath = m_strDirCurrent.split("/");
        }
        
        StringBuilder sbPath = new StringBuilder();
        String strPath = m_strUrlBase + PATTERN_DIR + "?dir=";
        String strHrefTemp = "%2F";
        int iTotalLength = filePath.length;
        // Each crumb links to the cumulative path: segment "" gives "%2F" labelled "/", then "a"
        // gives "%2Fa%2F" labelled "a/". Empty segments after the first come from doubled slashes
        // and are skipped.
        for(int i = 0; i < iTotalLength; i++)
        {
        	if((i != 0) && (filePath[i].isEmpty()))
        	{
        		continue;
        	}
        	if(!filePath[i].isEmpty())
        	{
        		strHrefTemp += filePath[i] + "%2F";
        	}
        	sbPath.append("<a href=");
        	sbPath.append("\"");
        	sbPath.append(strPath);
        	sbPath.append(TextUtils.htmlEncode(strHrefTemp));
        	sbPath.append("\"");
        	
        	sbPath.append(">");
        	sbPath.append(TextUtils.htmlEncode(filePath[i])).append("/");
        	sbPath.append("</a>").append("<span>&nbsp;&nbsp;</span>");
        }
        
        // The upload link is offered only with readwrite access to the current directory.
        if(m_svr.getUserResourceRight(m_strDirCurrent, m_strUser) == UserAccess.ACCESS.readwrite)
        {
        	sbPath.append("<span style=\"float:right;\">");
        	sbPath.append("<a href=");
        	sbPath.append("\"_upload_dir.cgi?dir=");
        	sbPath.append(encodeUri.encodeParameter(m_strDirCurrent));
        	sbPath.append("\"");
        	sbPath.append(">");
        	sbPath.append(getResourceString(R.string.upload_file));
        	sbPath.append("</a>");
        	sbPath.append("<span>");
        }
        strDirTemplate = strDirTemplate.replace("%DIR%", sbPath.toString());
        strDirTemplate = strDirTemplate.replace("%DIRLIST%", sb.toString());
        return strDirTemplate;
    }

    public String ToFullPath(String strCheckPath)
    {
    	// The root is stored with a trailing "/", so a leading "/" on the client path is dropped
    	// to avoid a double slash. Null, empty and "/" all map to the root itself.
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
