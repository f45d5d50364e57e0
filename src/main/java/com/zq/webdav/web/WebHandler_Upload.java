/*
 * Accepts a browser file upload and moves it into the served tree. serve accepts only PUT or POST
 * multipart/form-data requests that carry a target directory and a myfile field. It builds the
 * destination from the root, the target and the client's file name, and refuses paths that do not
 * canonically resolve under the root. It then renames the temporary upload file into place,
 * falling back to copyFile, and reports the result with the upload_ok or response_ng page.
 */
package com.zq.webdav.web;

import com.zq.webdav.app_free.R;
import com.zq.webdav.core.WebServerCore;
import com.zq.webdav.utility.StorageUtility;
import com.zq.webdav.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Scanner;

public class WebHandler_Upload implements WebHandler_Interface
{
	private WebServer m_svr = null;
	private String m_strRootDir; //with "/" ending.
	
	public WebHandler_Upload(WebServer svr, String strRootDir)
	{
		m_svr = svr;
		m_strRootDir = strRootDir;
	}
	
	static String convertStreamToString(InputStream stream)
	{
		// The "\\A" delimiter makes the scanner return the whole stream as one token; an empty
		// stream yields "".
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
		Map<String, String> headers = session.getHeaders();
		final Map<String, String> parms = session.getParms();
		final Map<String, String> files = session.getFiles();

		if ( (session.getMethod() != WebServerCore.Method.PUT ) 
			&& (session.getMethod() != WebServerCore.Method.POST ))
		{
			WebServerCore.Response res = WebServer.ResTemplate(WebServerCore.Response.Status.METHOD_NOT_ALLOWED, null);
			res.setContinue(false);
			return res;
		}
		
		String strTargetFile = null;
		String strTargetDescription = "";
		WebServerCore.Response res = null;
		try
		{
			// Only the media type before the first ";" is compared, exactly and case-sensitively;
			// a missing content-type header throws and ends in the INTERNAL_ERROR response below.
			String[] strContentType = headers.get("content-type").split(";");
	    	
	    	// "target" is the destination directory, parms' myfile holds the client's file name,
	    	// and files' myfile holds the temporary file the server saved.
	    	String strDesc = parms.get("target");
	    	String strFileName = parms.get("myfile");//from_client
	    	
	    	String strTempfile = files.get("myfile");//temp name
	    	
	    	// If any of these parts is missing or the type differs, the request falls through to
	    	// BAD_REQUEST.
	    	if((strContentType.length > 0) && (strContentType[0].equals("multipart/form-data"))
	    		&& (strDesc != null) && (strFileName != null) && (strTempfile != null))
	    	{
	    		if(strDesc.isEmpty())
	    		{
	    			res = WebServer.ResTemplate(WebServerCore.Response.Status.FORBIDDEN, "FORBIDDEN" + getResourceString(R.string.response_upload_need_target));
	    			res.setContinue(false);
	    			return res;
	    		}
	    		
	    		// E.g. root "/sdcard/", target "/Music" and name "a.mp3" give
	    		// "/sdcard/Music/a.mp3"; the slash handling avoids a doubled or missing separator.
	    		if(strDesc.startsWith("/"))
	    		{
	    			strTargetFile = m_strRootDir + strDesc.substring(1);
	    		}
	    		else
	    		{
	    			strTargetFile = m_strRootDir + strDesc;
	    		}
	    		if( strTargetFile.endsWith("/") )
	    		{
	    			strTargetFile += strFileName;
	    		}
	    		else
	    		{
	    			strTargetFile += "/" + strFileName;
	    		}
	    		strTargetFile = StorageUtility.getRealPath(strTargetFile);
	    		
	    		File fRawFile = new File(strTempfile);
	    		File f = new File(strTargetFile);
	    		// Checked on the resolved path, so a target that canonically lands outside the
	    		// root, e.g. through "..", gets FORBIDDEN.
	    		if(!isInsideRoot(f))
	    		{
	    			res = WebServer.ResTemplate(WebServerCore.Response.Status.FORBIDDEN, "FORBIDDEN");
	    			res.setContinue(false);
	    			return res;
	    		}

	    		// Missing destination directories are created; the result of mkdirs is not
	    		// checked, so a failure here shows up as a failed rename and copy.
	    		File rootPath = f.getParentFile();
	    		if ((rootPath != null) && (!rootPath.exists() ) )
	    		{
	    			rootPath.mkdirs();
	    		}
	    		
	    		try
	    		{
	    			// An existing file at the destination is removed first so the rename does not
	    			// collide with it.
	    			f.delete();
	    		}
	    		catch(Exception ex)
	    		{
	    		}
	    		boolean bRename = false;
	    		try
	    		{
	    			bRename = fRawFile.renameTo(f);
	    		}
	    		catch(Exception ex)
	    		{
	    			bRename = false;
	    		}
	    		// renameTo can fail, for example across file systems, so a byte copy is tried
	    		// next.
	    		if(!bRename)
	    		{
	    			bRename = copyFile(fRawFile, f);
	    		}
	    		
	    		WebServerCore.Response.Status statRtn;
	    		if(bRename)
	    		{
	    			statRtn = WebServerCore.Response.Status.OK;
	    			strTargetDescription = String.format("Upload file (%s) successfully", strTargetFile);
	    			AppLog(strTargetDescription);
	    		}
	    		else
	    		{
	    			statRtn = WebServerCore.Response.Status.FORBIDDEN;
	    		}
	    		// On failure the description stays empty, so %DESCRIPTION% is blanked in the
	    		// response_ng page.
	    		String strFile = null;
	    		if(statRtn == WebServerCore.Response.Status.OK)
	    		{
	    			strFile = Utility.openHTMLString(m_svr.getContext(), R.raw.upload_ok);   				
	    		}
	    		else
	    		{
	    			strFile = Utility.openHTMLString(m_svr.getContext(), R.raw.response_ng);
	    		}
	    		strFile = strFile.replace("%DESCRIPTION%", strTargetDescription);
	    		return new WebServerCore.Response(statRtn, "text/html", strFile);
	    	}
	    	else
	    	{
	    		res = WebServer.ResTemplate(WebServerCore.Response.Status.BAD_REQUEST, null);
	    	}
		}
		catch(Exception e)
		{
			res = WebServer.ResTemplate(WebServerCore.Response.Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: " + e.getMessage());
		}

		return res;
	}
	
    /**
     * Walks the canonical parents of f up to the file system root and returns true only if one
     * equals the canonical root. f must therefore lie strictly below the root; f equal to the root
     * itself is rejected.
     */
    private boolean isInsideRoot(File f) throws IOException
    {
    	File root = new File(m_strRootDir).getCanonicalFile();
    	for(File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile())
    	{
    		if(p.equals(root))
    		{
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Copies in 4096-byte chunks, then copies the source modification time. An exception while
     * opening, reading or writing leaves the result false, and both streams are closed in finally
     * either way.
     */
    private boolean copyFile(File fSource, File fDestination)
    {
    	boolean bRtn = false;
    	InputStream is = null;
    	OutputStream os = null;
    	try
    	{
			is = new FileInputStream(fSource);
			os = new FileOutputStream(fDestination);
	        byte[] buffer = new byte[4096];
	        int length;
	        while ((length = is.read(buffer)) > 0) 
	        {
	            os.write(buffer, 0, length);
	        }
	        // Set before setLastModified, whose result is ignored, so a failed time copy does not
	        // fail the upload.
	        bRtn = true;
	        
	        //copy file time
	        long lLastModifiedTime = fSource.lastModified();
	        fDestination.setLastModified(lLastModifiedTime);
		} 
    	catch (FileNotFoundException e) 
		{
		}
    	catch (IOException e) 
		{
		}
    	finally
    	{
    		if(is != null)
    		{
    			try
    			{
    				is.close();
    			}
    			catch(IOException e)
    			{
    				
    			}
    		}
    		
    		if(os != null)
    		{
    			try
    			{
    				os.close();
    			}
    			catch(IOException e)
    			{
    				
    			}
    		}
    	}
    	return bRtn;
    }
	
    public String ToFullPath(String strCheckPath)
    {
    	// Same mapping as the directory handler: null, empty and "/" give the root, and a leading
    	// "/" is dropped because the root already ends with one.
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
