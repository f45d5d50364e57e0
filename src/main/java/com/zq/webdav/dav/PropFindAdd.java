/*
 * Builds a WebDAV PROPFIND multistatus XML reply for local files and folders. Each piece goes
 * straight to the output stream, or into a string buffer read back with toString when the stream
 * is null. The caller sets the public property flags, namespace map and lock settings, then calls
 * AddBegin, then AddItem, AddOneItem or AddResponse for each target, and finally AddEnd. AddItem
 * walks directories according to the depth and hands each entry to AddOneItem, which writes one
 * response element. Dates and lock data come from the file itself or from an optional property
 * database set by SetDB.
 */
package com.zq.webdav.dav;

import android.content.Context;

import com.zq.webdav.core.HttpFunc;
import com.zq.webdav.utility.StorageUtility;
import com.zq.webdav.utility.encodeUri;
import com.zq.webdav.web.CalcETag;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * One instance serves one reply: lTimeReq is fixed at construction and used for every lock timeout
 * in it, and AddBegin may rewrite DAV and the xmlns map.
 */
public class PropFindAdd
{
	// Reference
	private DAV_Properties dbProp;
	// XML Nodes
	public boolean bPropname;
	/**
	 * Each flag enables one DAV property in prop mode; when bPropname is set they are all ignored
	 * and every property name is listed as an empty element.
	 */
	public boolean bProp_displayname;
	public boolean bProp_creationdate;
	public boolean bProp_getlastmodified;
	public boolean bProp_getcontentlength;
	public boolean bProp_getcontenttype;
	public boolean bProp_getetag;
	public boolean bProp_resourcetype;
	public boolean bProp_supportedlock;
	public boolean bProp_lockdiscovery;
	/**
	 * Full names such as prefix:name, written as raw element names; when this is non-null, xmlns
	 * must be non-null too, because AddOneItem iterates it.
	 */
	public List<String> CustomizedProps;
	/**
	 * Maps each prefix to its namespace URI; AddBegin removes the entry bound to DAV:.
	 */
	public Map<String,String> xmlns;
	// Headers
	public String strRootDir;
	public String strUriParent;
	public boolean bIsRoot;
	/**
	 * When false, propname mode omits the two lock properties, supportedlock is written empty, and
	 * lockdiscovery never consults the database.
	 */
	public boolean bSupportLock;
	// private
	private StringBuilder sb;
	/**
	 * When null, all output is collected in sb instead.
	 */
	private OutputStream os;
	private String strUser;
	private SimpleDateFormat DF_CREATE_DATE;
	private SimpleDateFormat DF_LAST_MODIFIED;
	/**
	 * Request time in milliseconds, taken once so every remaining-timeout value in the reply is
	 * measured from the same instant.
	 */
	private long lTimeReq;
	/**
	 * Counts response elements written since the last AddBegin.
	 */
	private int iItemNum;
	// Constructor
	private Context context;
	
	/**
	 * AddBegin replaces this with the client's own prefix for DAV: plus a colon.
	 */
	private String DAV = "D:";// prefix of the "DAV:" namespace
	
	public PropFindAdd(Context context, String strRootDir, String strUser, OutputStream os)
	{
		this.context= context;
		this.strRootDir = strRootDir;
		bPropname = false;
		bProp_displayname = false;
		bProp_creationdate = false;
		bProp_getlastmodified = false;
		bProp_getcontentlength = false;
		bProp_getcontenttype = false;
		bProp_getetag = false;
		bProp_resourcetype = false;
		bProp_supportedlock = false;
		bProp_lockdiscovery = false;
		CustomizedProps = null;
		xmlns = null;
		sb = null;
		this.os = os;
		this.strUser = strUser;
		// Epoch 0 formats here as "1970-01-01T00:00:00-00:00", and with the format below as "Thu,
		// 1 Jan 1970 00:00:00 GMT".
		DF_CREATE_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss-'00:00'",Locale.US);
		DF_LAST_MODIFIED = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'",Locale.US);
		// Both formatters use GMT so that the literal GMT and -00:00 suffixes match the printed
		// values.
		DF_CREATE_DATE.setTimeZone(TimeZone.getTimeZone("GMT"));
		DF_LAST_MODIFIED.setTimeZone(TimeZone.getTimeZone("GMT"));
		lTimeReq = new Date().getTime();
		dbProp = null;
		iItemNum = 0;
		bIsRoot = false;
		bSupportLock = true;
	}
	
	// ******************************************************************************************************************
	// Interface
	// ******************************************************************************************************************
	
	// 设置数据库
	public void SetDB(DAV_Properties db)
	{
		dbProp = db;
	}
	
	// Reply Header
	public void AddBegin()
	{
		// Resets the response count, so a reused instance starts counting from zero for each new
		// reply.
		iItemNum = 0;
		String strStartHead = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
		if (xmlns != null)
		{
			Map.Entry<String,String> entry;
			String strKey;
			Set<Map.Entry<String, String>> nsEntry = xmlns.entrySet();
			Iterator<Map.Entry<String, String>> iterator = nsEntry.iterator();
			
			// Finds the prefix bound to DAV:, for example {"a":"DAV:"} sets DAV to "a:". The entry
			// is removed so AddOneItem will not redeclare it, and the loop breaks right after the
			// removal because continuing with the iterator would throw
			// ConcurrentModificationException.
			while (iterator.hasNext())
			{
				entry = iterator.next();
				strKey = entry.getKey();
				if (entry.getValue().equalsIgnoreCase("DAV:"))
				{
					DAV = strKey +":";
					xmlns.remove(strKey);
					break;
				}
			}
		}
		out(strStartHead);
		// The root element always declares the D prefix, which every tag written in this class
		// uses.
		out("<D:multistatus xmlns:D=\"DAV:\">");
	}
	
	// Ending
	public void AddEnd(String strDescri)
	{
		// The description is written as given, so the caller must pass text that is already
		// XML-safe.
		if (strDescri != null)
		{
			out("<D:responsedescription>");
			out(strDescri);
			out("</D:responsedescription>");
		}
		
		out("</D:multistatus>");
	}

	// The whole reply will be added with this one;
	public void AddResponse(String strBuf)
	{
		// Writes the string verbatim, with no wrapping elements.
		out(strBuf);
	}
	
	// one item under folder without the potential child item
	public void AddOneItem(File file, String strRelPath)
	{
		// The href is written unchanged, so callers pass an already URL-encoded path.
		out("<D:response>");
		out("<D:href>");
		out(strRelPath);
		out("</D:href>");
		out("<D:propstat>");
		// declare the namespaces of the customized props
		if (CustomizedProps != null)
		{
			Map.Entry<String,String> entry;
			String strKey, strValue;
			Set<Map.Entry<String, String>> nsEntry = xmlns.entrySet();
			Iterator<Map.Entry<String, String>> iterator = nsEntry.iterator();
			
			out("<D:prop");
			while(iterator.hasNext())
			{
				entry = iterator.next();
				strKey = entry.getKey();
				strValue = entry.getValue();
				// DAV: is already bound to D on the root element.
				if (strValue.equalsIgnoreCase("DAV:")) { continue; }
				out(" xmlns:" + strKey +"=\""+ escapeXml(strValue) +"\"");
			}
			out(">");
		}
		else
		{
			out("<D:prop>");
		}

		// ********************************************************************************************
		// The following will only correspond 1 state, either PROPNAME or PROP (ALLPROP not supported)
		// ********************************************************************************************
		// DAV:propname, list the properties
		if (bPropname)
		{
			// In propname mode each property appears only as an empty element, whatever the
			// individual flags say.
			out("<D:displayname/>");
		}
		else
		{
			if (bProp_displayname)
			{
				out("<D:displayname>");
				// The display name is URL-encoded with encodeUri rather than XML-escaped.
				out(encodeUri.encodeString(file.getName()));
				out("</D:displayname>");
			}
		}
		

		if (bPropname)
		{
			out("<D:creationdate/>");
		}
		else
		{
			if (bProp_creationdate)
			{
				out("<D:creationdate>");
				// Creation date reports a modification time: the file's own when the platform can
				// set modification times or no database is set, otherwise the time stored in the
				// database.
				if (WebHandler_DAV.m_bSupportSetLastModified || dbProp == null)
				{
					out(DF_CREATE_DATE.format(new Date(file.lastModified())));
				}
				else
				{
					long lLastModifiedDB = dbProp.getLastModified(file);
					out(DF_CREATE_DATE.format(new Date(lLastModifiedDB)));
				}
				out("</D:creationdate>");
			}
		}
	
		if (bPropname)
		{
			out("<D:getlastmodified/>");
		}
		else
		{
			if (bProp_getlastmodified)
			{
				out("<D:getlastmodified>");
				// Same source choice as for the creation date, but in the HTTP date format.
				if(WebHandler_DAV.m_bSupportSetLastModified || dbProp == null)
				{
					out(DF_LAST_MODIFIED.format(new Date(file.lastModified())));
				}
				else
				{
					long				lLastModifiedDB;
				
					lLastModifiedDB = dbProp.getLastModified(file);
					out(DF_LAST_MODIFIED.format(new Date(lLastModifiedDB)));
				}
				out("</D:getlastmodified>");
			}
		}

		if (bPropname)
		{
			out("<D:getcontentlength/>");
		}
		else
		{
			if (bProp_getcontentlength)
			{
				out("<D:getcontentlength>");
				out(file.length()+"");
				out("</D:getcontentlength>");
			}
		}
		

		if (bPropname)
		{
			out("<D:getcontenttype/>");
		}
		else
		{
			if (bProp_getcontenttype)
			{
				out("<D:getcontenttype>");
				// Directories get an empty content type; files get a MIME type looked up from the
				// file name.
				if (file.isDirectory()) { out(""); }
				else
				{
					String strMimeType = HttpFunc.getMimeTypeForFile(file.getName());
					out(strMimeType);	
				}
				out("</D:getcontenttype>");
			}
		}

		if (bPropname)
		{
			out("<D:resourcetype/>");
		}
		else
		{
			if (bProp_resourcetype)
			{
				// Only directories carry the collection marker; files get an empty resourcetype.
				if (file.isDirectory())
				{
					out("<D:resourcetype>");
					out("<D:collection/>");
					out("</D:resourcetype>");
				}
				else
				{
					out("<D:resourcetype/>");
				}
			}
		}
		
		if (bPropname)
		{
			out("<D:getetag/>");
		}
		else
		{
			if (bProp_getetag)
			{
				// Directories get an empty etag; files get one from CalcETag.
				if (file.isDirectory()) { out("<D:getetag></D:getetag>"); }
				else
				{
					String strEtag;
	
					strEtag = CalcETag.getEtag(file);
					out("<D:getetag>");
					out(strEtag);
					out("</D:getetag>");
				}
			}
		}
		if (bPropname)
		{
			// Lock property names are listed only when locking is supported.
			if (bSupportLock)
			{
				out("<D:supportedlock/>");
			}
		}
		else
		{
			if (bProp_supportedlock)
			{
				String xmlLockInfo = "<D:supportedlock>";
				if (bSupportLock)
				{
					// Advertises exclusive and shared write locks; without lock support the
					// element is left empty.
					xmlLockInfo += 
					"<D:lockentry>"
					+"<D:lockscope><D:exclusive/></D:lockscope>"
					+"<D:locktype><D:write/></D:locktype>"
					+"</D:lockentry>"
					+"<D:lockentry>"
					+"<D:lockscope><D:shared/></D:lockscope>"
					+"<D:locktype><D:write/></D:locktype>"
					+"</D:lockentry>";
				}
				xmlLockInfo += "</D:supportedlock>";
				out(xmlLockInfo);
			}
		}
		
		if (bPropname)
		{
			if (bSupportLock)
			{
				out("<D:lockdiscovery />");
			}
		}
		else
		{
			if (bProp_lockdiscovery)
			{
				DAV_LockInfo lockInfo = null;
				// The lock is looked up by absolute path, and only when a database is set and
				// locking is on.
				if (dbProp != null && bSupportLock)
				{
					lockInfo = dbProp.getLockInfo(file.getAbsolutePath());
				}
				
				// an expired lock is ignored
				if (lockInfo != null)
				{
					// An expired lock is treated as no lock, so an empty lockdiscovery is written.
					if (lockInfo.IsLockExpired())
					{
						lockInfo = null;
					}
				}
				
				if (lockInfo != null)
				{
					String xmlLockInfo = "<D:lockdiscovery>";
					DAV_LockInfoOwner lockOwner = null;
					DAV_LockInfoOwner lockOther = null;
					// Prefers the current user's own owner entry; otherwise it takes any owner not
					// yet expired at lTimeReq. Only the current user's entry reveals the lock
					// token.
					lockOwner = lockInfo.getOwnerInfoByUser(strUser);
					if (lockOwner == null)
					{
						lockOther = lockInfo.getOneNoExpiredOwner(lTimeReq);
					}
					xmlLockInfo += "<D:activelock>";
					// The stored lock type becomes the element name, for example write gives
					// <D:write/>.
					xmlLockInfo += "<D:locktype><D:"+ lockInfo.COL_LOCK_TYPE +"/></D:locktype>";
					// Scope 2 is exclusive and 1 is shared; any other value writes no lockscope.
					if (lockInfo.COL_LOCK_SCOPE == 2)
					{
						xmlLockInfo += "<D:lockscope><D:exclusive/></D:lockscope>";
					}
					else if (lockInfo.COL_LOCK_SCOPE == 1)
					{
						xmlLockInfo += "<D:lockscope><D:shared/></D:lockscope>";
					}
					
					// Depth -1 means Infinity and 1 means 1; every other value is reported as 0.
					if (lockInfo.COL_LOCK_DEPTH == -1)
					{
						xmlLockInfo += "<D:depth>Infinity</D:depth>";
					}
					else if (lockInfo.COL_LOCK_DEPTH == 1)
					{
						xmlLockInfo += "<D:depth>1</D:depth>";
					}
					else
					{
						xmlLockInfo += "<D:depth>0</D:depth>";
					}
					
					// 如果是该用户持有锁
					if (lockOwner != null)
					{
						xmlLockInfo += "<D:owner><D:href>"+ escapeXml(lockOwner.COL_LOCK_OWNER) +"</D:href></D:owner>";
						xmlLockInfo += "<D:timeout>Second-";
						// A timeout already behind the request time is clamped to 0 instead of
						// printing a negative value. For example, a timeout 5000 ms above lTimeReq
						// prints "Second-5".
						if (lockOwner.COL_LOCK_TIMEOUT < lTimeReq) // timeout
						{
							xmlLockInfo += "0";
						}
						else
						{
							xmlLockInfo += (lockOwner.COL_LOCK_TIMEOUT - lTimeReq) / 1000+"";
						}
						xmlLockInfo += "</D:timeout>";
						xmlLockInfo += "<D:locktoken><D:href>";
						// The token is disclosed only to the user who holds the lock.
						xmlLockInfo += "opaquelocktoken:"+ lockOwner.COL_LOCK_TOKEN;
						xmlLockInfo += "</D:href></D:locktoken>";
					}
					else if (lockOther != null)
					{
						// Another user's lock shows its owner and remaining time but no token.
						xmlLockInfo += "<D:owner><D:href>"+ escapeXml(lockOther.COL_LOCK_OWNER) +"</D:href></D:owner>";
						xmlLockInfo += "<D:timeout>Second-";
						if (lockOther.COL_LOCK_TIMEOUT < lTimeReq) // timeout
						{
							xmlLockInfo += "0";
						}
						else
						{
							xmlLockInfo += (lockOther.COL_LOCK_TIMEOUT - lTimeReq) / 1000+"";
						}
						xmlLockInfo += "</D:timeout>";
					}
					xmlLockInfo += "</D:activelock>";
					xmlLockInfo += "</D:lockdiscovery>";
					out(xmlLockInfo);
				}
				else
				{
					out("<D:lockdiscovery/>");
				}
			}
		}

		// ********************************************************************************************
		
		// if customize prop, such as "appx:lastModified/>
		if (CustomizedProps != null)
		{
			// Custom properties are written as empty elements, except names ending in
			// :lastModified (for example appx:lastModified), which get the file's own modification
			// time even when a database is set.
			int iSize = CustomizedProps.size();
			String strFull; 
			for (int i=0; i<iSize; i++)
			{
				strFull = CustomizedProps.get(i);
				out("<"+ strFull +">");
				if (strFull.endsWith(":lastModified"))
				{
					out(DF_LAST_MODIFIED.format(new Date(file.lastModified())));
				}
				
				out("</"+ strFull +">");
			}
		}
		
		out("</D:prop>");
		out("</D:propstat>");
		out("</D:response>");
		iItemNum ++;
	}
	
	/**
	 * Accepts plain files and any directory that is not a symbolic link; AddItem uses it to decide
	 * whether to descend into a folder.
	 */
	public static FileFilter getFileExcludeLink() 
	{
		return new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				if (pathname.isDirectory())
				{
					return !StorageUtility.isSymlink(pathname); // only directories that are not symlinks
				}
				else // return file;
				{
					return true;
				}
			}
		};
	}
	
	// strHrefParent represents the current href (url)
	// strRelPath 实例：
	//		strHrefParent = /sdcard
	//		strRelPath = Portrait (all real local will be gotten rid of)
	public void AddItem(File file, String strHrefParent, String strRelPath, int depth)
	{
		// the current node
		AddOneItem(file, strHrefParent);
		
		// if the thing is a folder、 depth is 1 or infinity
		if ((depth == 1 || depth == -1) && file.isDirectory())
		{
			// Depth 1 becomes 0 so direct children are listed once but never expanded; for
			// example, depth 1 on a folder lists the folder and its entries, while -1 keeps
			// recursing.
			if (depth == 1) { depth = 0; }
			
			// at the file system root, also list the special storage directories
			if (file.getAbsolutePath().equals("/"))
			{
				// At the file system root, the special storage directories are added on top of the
				// entries that listFiles returns.
				List<StorageUtility.SpecialDir> lsSpecDir = StorageUtility.getSpecialDirs();
				if (lsSpecDir != null)
				{
					int iSize = lsSpecDir.size();
					for (int i=0; i<iSize; i++)
					{
						StorageUtility.SpecialDir spDir = lsSpecDir.get(i);
						// Slashes are stripped from the special directory's name before encoding
						// it into the href, so the name forms a single path segment, ended by a
						// slash as a folder's href is. The unstripped name is still passed on as
						// the relative path.
						String strDisplayName = spDir.Name.replace("/", "");
						AddItem(new File(spDir.Path), strHrefParent + encodeUri.encodeString(strDisplayName) + "/", spDir.Name, depth);
					}
				}
			}
			
			// a linked folder is listed but not descended into, to avoid infinite loops when there are
			// deadly symbolic links (such as in Android /mnt/sdcard/obb/emulated)
			File[] files = file.listFiles();
			// listFiles returns null for unreadable folders, which then add no children.
			int iSize = (files != null) ? files.length : 0;
			File fileChild;
			for (int i=0; i<iSize; i++)
			{
				fileChild = files[i];
				if (fileChild.isDirectory())
				{
					String strNewRelPath = strRelPath +fileChild.getName()+"/";
					// Excluded folders are matched by relative path with a trailing slash and are
					// skipped along with everything inside them; files are never checked.
					if(StorageUtility.isExcluded(strRootDir, strNewRelPath))
					{ // 文件夹不处理直接跳过
						continue;
					}
					
					// Only infinite depth recurses, and only into directories that are not
					// symlinks; any other folder is written as a single entry with a trailing
					// slash.
					if (depth == -1 && getFileExcludeLink().accept(fileChild))
					{
						AddItem(fileChild, strHrefParent+ encodeUri.encodeString(fileChild.getName()) + "/", strNewRelPath, depth);
					}
					else
					{
						AddOneItem(fileChild, strHrefParent+ encodeUri.encodeString(fileChild.getName()) + "/");
					}
				}
				else
				{
					// File hrefs have no trailing slash, which distinguishes them from folders.
					AddOneItem(fileChild, strHrefParent+ encodeUri.encodeString(fileChild.getName()));
				}
			}
		}
	}
	
	// ******************************************************************************************************************
	// Private Methods
	// ******************************************************************************************************************
	private static String escapeXml(String s)
	{
		if (s == null) { return s; }
		// Replaces the five XML special characters, for example a&"b becomes a&amp;&quot;b.
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	private void out(String strBuf)
	{
		if (os != null)
		{
			try {
				// getBytes uses the platform default charset, which is UTF-8 on Android and so
				// matches the declared encoding.
				os.write(strBuf.getBytes());
			} catch (IOException e) {
				// A failed write is only printed; later writes are still attempted.
				e.printStackTrace();
			}
		}
		else
		{
			// The buffer is created lazily on the first write when there is no stream.
			if (sb == null) { sb = new StringBuilder(); }
			sb.append(strBuf);
		}
	}
	// ******************************************************************************************************************
	// Inherit Methods
	// ******************************************************************************************************************
	@Override
	public String toString()
	{
		// Returns an empty string when output went to a stream or nothing has been written.
		String strRet = "";
		if (sb != null) { strRet = sb.toString(); }
		return strRet;
	}
}
