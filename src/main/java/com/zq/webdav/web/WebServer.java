/*
 * Runs an HTTP and WebDAV file server on Android on top of WebServerCore. serve() screens each
 * request by client IP and a daily request count, parses upload bodies, lets the DAV handler
 * answer non-POST methods and checks the user's rights for the path. serveParsed() then hands the
 * request to a wildcard-matched handler, a built-in page or image, or a file from disk with Range
 * and ETag support. start() reloads settings, rebuilds the handler map and DAV handler and
 * announces the service over jmDNS. stop() saves the request counter and tears these down, so it
 * must follow a start(). Requests over the limit are refused and may raise a throttled
 * notification that opens a buy screen.
 */
package com.zq.webdav.web;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zq.dns.MulticastDNS;
import com.zq.dns.jmDNS;
import com.zq.webdav.app.MsgLogger;
import com.zq.webdav.app.MyConstants;
import com.zq.webdav.app.MySettings;
import com.zq.webdav.app.UserAccess.ACCESS;
import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.app_free.R;
import com.zq.webdav.core.HttpFunc;
import com.zq.webdav.core.HttpRange;
import com.zq.webdav.core.WebServerCore;
import com.zq.webdav.core.WebServerPlugin;
import com.zq.webdav.dav.WebHandler_DAV;
import com.zq.webdav.service.HTTPService;
import com.zq.webdav.ui.Activity_Buy;
import com.zq.webdav.utility.MD5;
import com.zq.webdav.utility.Utility;
import com.zq.webdav.utility.WifiUtility;
import com.zq.webdav.utility.WildcardMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebServer  extends WebServerCore{
 
	public final static String SERVER_NAME = "WebDAV_Server";
    public final static boolean SUPPORT_JMDNS = true;
    public final static boolean SUPPORT_MULTICAST_DNS = false;
    /**
     * Requests counted today against the free limit; static, so it is shared by every WebServer
     * instance, loaded from preferences in the constructor and written back in stop().
     */
    public static int m_Limit_FileCount = 0;
    private final static String PATTERN_UPLOAD = "_upload.cgi";
    private final static String PATTERN_UPLOAD_DIR = "_upload_dir.cgi";
    private final static String PATTERN_DIR = "_dir.cgi";
    private final static String PATTERN_MESSAGE = "_message.cgi";  
    /**
     * Set by the constructor and read by the static helpers AppLog and ResTemplate, so those
     * helpers need a WebServer to have been constructed first; with several instances the last
     * constructed one wins.
     */
    public  static HTTPService m_service;
    private static MySettings  m_settings;
    private static MsgLogger   m_msgLog; 
    public static String m_realm = "Web Authentication";
    
    /**
     * Start of the day after the current counting day, in milliseconds; once the next-midnight
     * value computed from the clock passes it by more than 3000 ms the counter is reset.
     */
    public static long m_Limit_lTimeClearCount = 0;
    /**
     * Order matters: serveParsed picks the page by index, 0 home, 1 upload form, 2 message form, 3
     * up-arrow image, 4 folder image, 5 file image.
     */
    private final List<String> m_DefaultPages = Arrays.asList("_home.html", "_upload.html", "_msg_send.html", "_uparrow_.png", "_folder_.png", "_file_.png");
    /**
     * Mutable list, in search order, of directory index file names; registerPluginForMimeType
     * appends further names after these two.
     */
    public static final List<String> INDEX_FILE_NAMES = new ArrayList<String>() {{add("index.html"); add("index.htm");}};
    /**
     * Sent with the 401 challenges as the Keep-Alive header value "timeout=1800, max=12" when the
     * client asked for keep-alive.
     */
    private final int    m_KeepAlive_iTimeOut     = 1800;              //NOTE格式是否满足unix默认的格式：timeout=120, max=318
    private final int    m_KeepAlive_MaxConnection= 12;                //NOTE格式是否满足unix默认的格式：timeout=120, max=318
     
    private final boolean    m_bSupportMimePlugins = false;  
    /**
     * Static map from wildcard patterns to handlers, cleared and refilled by start(); serveParsed
     * and IsServerPage test a request's path against each key.
     */
    private static Map<String, WebHandler_Interface> WebHandlers = new HashMap<String, WebHandler_Interface>();
    private static Map<String, WebServerPlugin> mimeTypeHandlers  = new HashMap<String, WebServerPlugin>();
   
    private jmDNS m_JmDNS = null;
    private MulticastDNS m_MulticastDNS = null;
    private final Map<String, String>m_Redirects = new HashMap<String, String>();
    private final boolean quiet = true;
     
    private String m_strRootDir;
    private WebHandler_DAV m_DAV = null; // for DAV
    
    /**
     * Time of the last buy notification, used by CheckShowBuyNotification to space notifications
     * more than 15 minutes apart.
     */
    private long m_lLastNotified = 0;
    public Context getContext(){return m_service;}
    public MySettings getSettings(){return m_settings;}
    /**
     * Both logging helpers read the static settings, so they need a constructed WebServer; AppLog
     * also does nothing while no message logger is set.
     */
    static public boolean CanDoAppLog(){ return m_settings.m_bLog;}
    static public void AppLog(String text)
    {
    	if (m_settings.m_bLog && m_msgLog != null)
    	{
    		m_msgLog.LogContent(text);
    	}
    }
    
    
    private void createDirTree(final String strDirPath)
    {
    	// mkdirs creates all missing parents; its result and any exception are ignored, so a root
    	// that cannot be created shows up only later as missing files.
    	try
    	{
            File dir = new File(strDirPath);
	        if(!dir.exists()) //如果文件夹不存在,则建立新文件夹
	        {
	        	dir.mkdirs();
	        }
    	}
    	catch(Exception err){}
    }
    
    /**
     * Binds the static service, settings and logger, fixes the daily request limit, then restores
     * the counter and its reset time from preferences and clears them if a new day began since
     * they were saved.
     */
    public WebServer(HTTPService service)
    {
    	super(service);
    	m_service = service;
    	MyApp myApp = (MyApp)service.getApplication();
    	m_settings = m_service.GetSettings();
    	m_msgLog = myApp.GetMsgLogger();
    	
    	// Customize for the limit
		MyConstants.MAX_REQUEST_FREE = 299;
		// After both steps the limit is 1000 requests per day.
		MyConstants.MAX_REQUEST_FREE += 701;
					 
        //NOTE Load the limit data
        final SharedPreferences settings = m_settings.getSharedPreferences(m_service);
        // Keys prefL_FN and prefL_TM hold the count and its reset time; both default to 0 when
        // never saved, and a reset time of 0 always triggers the reset below.
        m_Limit_FileCount  = settings.getInt("prefL_FN", 0);
        m_Limit_lTimeClearCount = settings.getLong("prefL_TM", 0); 
        
        //Construct the tomorrow's begin time
		final Calendar calendarT = Calendar.getInstance();
        // Truncates the current time to local midnight; adding 86400000 ms, one day, gives the
        // start of tomorrow.
        calendarT.setTime(new Date());
        calendarT.set(Calendar.HOUR_OF_DAY, 0);//当前时间小时数置0
        calendarT.set(Calendar.MINUTE, 0);     //当前时间分钟数置0
        calendarT.set(Calendar.SECOND, 0);     //当前时间秒数置0
        calendarT.set(Calendar.MILLISECOND, 0);//当前时间的毫秒数置0
        long lTomorrow = calendarT.getTime().getTime() + 86400000;
         
        // New day,clear the count
        if (lTomorrow > m_Limit_lTimeClearCount + 3000)
        {
        	// Example: a reset time saved as the coming midnight leaves lTomorrow equal to it on
        	// the same day, so nothing changes; on any later day lTomorrow is at least one day
        	// larger, so the count restarts at 0 and the new midnight is stored.
        	m_Limit_lTimeClearCount = lTomorrow;
        	m_Limit_FileCount = 0;
        }
    }
    
    /**
     * Reloads settings, configures host, port and SSL, rebuilds the handler map and DAV handler
     * over the root directory, starts the core server and then announces it over jmDNS on a
     * background thread. The auth caches are cleared first, so that rights and IP permissions
     * follow the reloaded settings.
     */
    @Override
    public void start() throws IOException
    { 
		m_AuthPool.clear();
		m_AuthCache.clear();
		m_Auth_ResResults.clear();
		m_Auth_IPs.clear();
    	
    	// refresh settings
    	m_settings = m_service.GetSettings();
    	// m_settings must be refreshed before the root, port and SSL values below are read from
    	// it.
    	m_settings.LoadSettings(-1);
	        
    	m_strRootDir = m_settings.m_strRootDir; 
    	this.SetHostPort(m_settings.m_hostname, m_settings.m_iPortServer);
    	this.SetSSLParams(m_settings.m_prefSSLEnable, 
				    	  m_settings.m_prefSSLUseOurCert, 
				    	  m_settings.m_prefSSLKeyStoreFile, 
				    	  m_settings.m_prefSSLKeystoreType, 
				    	  m_settings.m_prefSSLKeystorePassword, 
				    	  m_settings.m_prefSSLKeyMngrPassword);
    	
    	// force to create root-dir
		createDirTree(m_strRootDir);
				
    	// prepare for file-server  
         m_strRootDir = m_settings.m_strRootDir; 	 
         // The handler map is static, so it is cleared before refilling, which drops handlers
         // built with an older root directory.
         WebHandlers.clear();
         WebHandlers.put(PATTERN_UPLOAD,  	 new WebHandler_Upload(this, m_strRootDir));
         WebHandlers.put(PATTERN_UPLOAD_DIR, new WebHandler_Upload_Dir(this, m_strRootDir));
         WebHandlers.put(PATTERN_DIR,        new WebHandler_Dir(this, m_strRootDir));
         WebHandlers.put(PATTERN_MESSAGE,    new WebHandler_Message(m_service));
         
         // prepare for DAV
         m_DAV = new WebHandler_DAV(this, m_strRootDir);
         
         // The core server is started before the announcing thread reads myServerSocket; if that
         // socket is still null the thread skips the announcement.
         super.start();
         // Runs the address lookup and the service registration off the calling thread, since
         // InetAddress.getByName can block on name resolution.
         Thread t = new Thread(new Runnable() {
             @Override
             public void run() {
                 // Requiring m_JmDNS to be null keeps a repeated start from registering a second
                 // time before stop() has cleared it.
                 if(SUPPORT_JMDNS && m_JmDNS == null && myServerSocket != null) {
                     InetAddress ip = myServerSocket.getInetAddress();
                     // Prefer the Wi-Fi address for the service announcement
                     String ipAddress = WifiUtility.GetWifiIpAddress(WifiUtility.IPVER.IP_V4,m_service);
                     try{
                    	 // If the Wi-Fi address cannot be resolved, the exception is printed and
                    	 // the server socket's own address is announced instead.
                    	 ip = InetAddress.getByName(ipAddress);
                     }
                     catch(UnknownHostException e)
                     {
                    	 e.printStackTrace();
                     }
                     catch(Exception e)
                     {
                    	 e.printStackTrace();
                     }
                     m_JmDNS = new jmDNS( m_service, ip);
                     m_JmDNS.registerService(m_settings.m_prefSSLEnable,m_settings.m_iPortServer);
                 } 
             }
         });
         t.start();
    }

    /**
     * Persists the request counter and its reset time, stops the DAV handler, unregisters jmDNS,
     * then stops the core server. It dereferences m_DAV, so it needs an earlier start().
     */
    @Override  
    public void stop()
    {
    	// save the limit count
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_service);
        // commit writes synchronously, so the count is stored before the server goes down.
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("prefL_FN", m_Limit_FileCount);
        editor.putLong("prefL_TM", m_Limit_lTimeClearCount);
        editor.commit();
         
        m_DAV.stop();
        if(m_JmDNS != null && SUPPORT_JMDNS) {
            // closing unregisters the service and releases the multicast lock
            m_JmDNS.exitJmDNS();
            // Cleared so that a later start() announces the service again.
            m_JmDNS = null;
        }
        super.stop(); 
    }
    
    /**
     * Nonces issued in Digest challenges and checked with IsNonceValid when the client replies.
     */
    private Auth_NoncePool m_AuthPool = new Auth_NoncePool();
    /**
     * Records users that passed Digest authentication, together with their remote IP.
     */
    private Auth_UserSessionCache m_AuthCache = new Auth_UserSessionCache();
    /**
     * One cached rights decision per user name: the last resource checked, its access level and
     * when it was looked up.
     */
    private HashMap<String, AuthResourceResult>m_Auth_ResResults = new HashMap<String, AuthResourceResult>();
    /**
     * Result of the settings' allowed-IP test for each remote IP, so each address is checked once
     * per start().
     */
    private HashMap<String, Boolean>m_Auth_IPs = new HashMap<String, Boolean>();
     
	/**
	 * Checks the client IP, the daily request limit, uploads, DAV and the user's rights
	 */
	@Override
	public Response serve(IHTTPSession session) {
		// Requests whose remote address equals the local address are not subject to the IP filter.
		String strRemoteIP = session.getRemoteIP();
		if(!strRemoteIP.equals(session.getLocalIP()))
		{
			Boolean bAllowed = m_Auth_IPs.get(strRemoteIP);
			if(bAllowed == null)
			{
				bAllowed = m_settings.IsAllowedIP(strRemoteIP);
				m_Auth_IPs.put(strRemoteIP, bAllowed);
			}
			
			if(!bAllowed)
			{
				Response res = ResTemplate(Response.Status.FORBIDDEN_LIMIT, R.string.response_no_ip);
				res.setContinue(false);
				return res;
			}
		}
		
		Method method = session.getMethod();
		Map<String, String> parms = session.getParms();
		String uri = session.getUri();
		
		// OPTIONS, HEAD and PROPFIND requests are not limited
		m_Limit_FileCount ++;
		// Every request raises the counter, including OPTIONS, HEAD and PROPFIND, but only other
		// methods are refused once it passes the limit.
		if (method != Method.OPTIONS && method != Method.HEAD 
				 && method != Method.PROPFIND )
		{
			// NOTE True to say that today whether the file count can be clear
			if (m_Limit_FileCount > MyConstants.MAX_REQUEST_FREE)
			{
				//NOTE Construct the tomorrow's begin time
				final Calendar calendarT = Calendar.getInstance();
		        calendarT.setTime(new Date());
		        calendarT.set(Calendar.HOUR_OF_DAY, 0);//当前时间小时数置0
		        calendarT.set(Calendar.MINUTE, 0);     //当前时间分钟数置0
		        calendarT.set(Calendar.SECOND, 0);     //当前时间秒数置0
		        calendarT.set(Calendar.MILLISECOND, 0);//当前时间的毫秒数置0
		        long lTomorrow = calendarT.getTime().getTime() + 86400000;
		         
		        // New day,clear the count
		        if (lTomorrow > m_Limit_lTimeClearCount + 3000)
		        {
		        	// The day rollover is checked only after the limit is exceeded, so a counter
		        	// left from an earlier day is reset by the first request that goes over it,
		        	// and that request is then served normally.
		        	m_Limit_lTimeClearCount = lTomorrow;
		        	m_Limit_FileCount = 0;
		        }	
			}
	        
			if (m_Limit_FileCount > MyConstants.MAX_REQUEST_FREE)
			{
				Response res = null;
				// Write-type DAV methods get a plain text status; other methods get the localized
				// HTML page with MAX_REQUEST_FREE formatted into the resource string.
				if (method == Method.PROPPATCH || method == Method.MKCOL ||
		            method == Method.DELETE    || method == Method.MOVE ||
		            method == Method.COPY      || method == Method.LOCK ||
		            method == Method.UNLOCK)
				{
					res = new Response((Response.Status.FORBIDDEN_LIMIT), "text/plain", Response.Status.FORBIDDEN_LIMIT.getDescription());		     
				}
				else
				{
					String strTemp = m_service.getResources().getString(R.string.response_max_request);
					String text = String.format(strTemp,MyConstants.MAX_REQUEST_FREE);
					res = ResTemplate(Response.Status.FORBIDDEN_LIMIT,text);
				}
				res.setContinue(false);
				
				//  Remind the user to buy our services, at most once every 15 minutes and once a day
				CheckShowBuyNotification();	
				
				return res;
			}
		}
		
		// Support PUT method
		Response res = null;
		// Only PUT or POST to exactly /_upload.cgi, with web upload enabled, takes this path; the
		// body is parsed here and, with res left null, serveParsed then hands the request to the
		// handler registered under the same pattern.
		if( ((Method.PUT == method) || (Method.POST == method)) 
		   && (m_settings.m_bAllowWebUpload) 
		   && uri.equals("/" + PATTERN_UPLOAD))
		{
			/*
			 * PUT method means just to send the file(s) to server
			 * This method should be processed before MyServe function
			 */
			String upstartDir = parms.get("target");	
			// target names the destination below the root and needs read-write right before it is
			// turned into a full path; an absent or empty target sends the body to the app's cache
			// directory.
			if(upstartDir == null || upstartDir.isEmpty())
			{
				upstartDir = m_service.getCacheDir().getAbsolutePath();
			}
			else
			{
				// Make sure the description's authentication
				res = authenticateResourceLogin(session, upstartDir, ACCESS.readwrite);
				if(res != null) return res;
								
				// Translate to the full path
				upstartDir = ToFullPath(upstartDir);
			}
			
			// Parse the uploaded body into the upload folder
			try
			{
				// The upload folder is set on the session before parseBody reads the body; an I/O
				// failure becomes an INTERNAL_ERROR page, and a ResponseException keeps its own
				// status and message.
				session.SetUploadFolder(m_strRootDir, upstartDir);
				session.parseBody();
			}
			catch (IOException ioe) {
				res = ResTemplate(Response.Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: " + ioe.getMessage());
				res.setContinue(false);
			} 
			catch (ResponseException re) {
				res = ResTemplate(re.getStatus(), re.getMessage());
				res.setContinue(false);
			}
		}
		else
		{
			// POST is never offered to the DAV handler; for other methods a non-null DAV response
			// ends processing, while null leaves the request to the file server.
			if(Method.POST != method)
			{		
				//  DAV Serve
				res = m_DAV.serve(session);
				if(res != null) return res;
			}
			
			//  Check user's authentication and which kind of operation(ACCESS.readwrite or ACCESS.readonly); the server's own pages stand at the root
			res = authenticateResourceLogin(session, IsServerPage(uri) ? "/" : session.getUri(), (method == Method.PUT || method == Method.POST) ?ACCESS.readwrite:ACCESS.readonly);
		}
		
		// res is now an upload error, a login challenge, a refusal, or null when the request may
		// continue to serveParsed.
		if(res != null) 
		{
			return res;
		}
		
		return serveParsed(session);
	}
		    
    /*
     * Serve the file/dir request: registered handlers, default pages and files
     */
    @Override
    public Response serveParsed(IHTTPSession session)
    {
    	// Check the immediate match of uri
    	Method method = session.getMethod();//Method.PUT, Method.POST
        // Dispatches in order: pattern handlers, then directory index resolution, then built-in
        // top-level pages and images, and finally a file from disk.
        Map<String, String> header = session.getHeaders();
        // The platform separator is turned into '/' and the leading '/' is dropped, so fileName is
        // relative, e.g. '/_upload.cgi' becomes '_upload.cgi'.
        String uri = session.getUri().trim().replace( File.separatorChar, '/' );
        String fileName = uri.startsWith( "/" ) ? uri.substring(1) : uri;
        // True when no '/' remains, e.g. '/' gives '' and '/a.txt' gives 'a.txt', while '/dir/'
        // gives 'dir/' and is not top level.
        boolean bTopLevelUri = fileName.indexOf("/") == -1;  // top level uri
        Map.Entry<String, WebHandler_Interface> entry = null;
        // The whole relative path is matched against each handler pattern; the first match in the
        // map's iteration order serves the request, and it is not logged.
        for ( Iterator<Map.Entry<String, WebHandler_Interface>> i = WebHandlers.entrySet().iterator(); i.hasNext(); )
        {
        	entry = i.next();
        	if (WildcardMatcher.match(fileName, entry.getKey()))
        	{
        		return entry.getValue().serve(session);
        	}
        }
                  
    	if (CanDoAppLog()) 
    	{
    		AppLog( method+" " + uri );
    	}
    	         
        // Other URIs as file or folder
        String fullPath = ToFullPath(uri);
        // For a directory URI the first existing index file is served; without one, only the root
        // falls back to the built-in home page when that is enabled, and any other directory is
        // refused with FORBIDDEN.
        if( uri.endsWith( "/"))
        {
        	fileName = findIndexFileInDirectory(new File(fullPath));
  	        if (fileName == null)
  	        {
  	        	if(uri.equals("/") && m_settings.m_bAllowDefaultHome && m_DefaultPages != null)
  	        	{
	       		     fileName = "_home.html";
  	        	}
	       		else
	       		{
	       			return ResTemplate(Response.Status.FORBIDDEN, R.string.response_not_found);
	       		}
  	        }
  	        else
  	        {
  	        	// findIndexFileInDirectory returns a bare name, so the path is resolved again with
  	        	// it appended, e.g. '/docs/' becomes the root plus 'docs/index.html'.
  	        	fullPath = ToFullPath(uri + fileName); // Re-resolute the full path
  	        }
  	    }
  	    	
  	    if(bTopLevelUri)
  	    {  	   
  	        // Names not in the list, including an index file found above, fall through to MyServe.
  	        int ret = getListItemIndex(fileName, m_DefaultPages);
  	    	
			if (ret != -1)
			{
		        	String text = null;
		        	// Each page is served only when its setting allows it, and a disabled page
		        	// drops to the NOT_FOUND branch; the three images are served whatever the
		        	// settings.
		        	if (ret == 0 && m_settings.m_bAllowDefaultHome ) // Home
				    {
				        text = Utility.openHTMLString(m_service, R.raw.home); 	            
				    }
		        	else if (ret == 1 && m_settings.m_bAllowWebUpload ) // Upload
				    {
				    	   String uploadDir = m_settings.GetDefaultUploadDir(session.getUser());
				    	   if(uploadDir == null)
				    	   {
					    	   return ResTemplate(Response.Status.NOT_FOUND, R.string.response_no_upload);
				    	   }	
				    	   
				    	   text = Utility.openHTMLString(m_service,R.raw.upload);
				    	   // The user's default upload directory replaces %UPLOAD_DIR% in the
				    	   // form; a user without one gets NOT_FOUND.
				    	   text = text.replace("%UPLOAD_DIR%", uploadDir);
				    }
		        	else if (ret == 2 && m_settings.m_prefAllowMsg) // Message
				    {
			    	   text = Utility.openHTMLString(m_service,R.raw.msg_send);
				    }
		        	else if (ret == 3 || ret == 4 || ret == 5) // Images
				    {
		        		// R.raw.file is the default, so index 5 serves the file image.
		        		int rawId = R.raw.file;
		        		if(ret == 3) rawId = R.raw.uparrow;
		        		else if(ret == 4) rawId = R.raw.folder;
		        		
		        		InputStream bis = m_service.getResources().openRawResource(rawId);
		        		return createResponse(Response.Status.OK, "image/png", bis);	
				    }
		        	else
		        	{
		        		return ResTemplate(Response.Status.NOT_FOUND, R.string.response_not_found);
		        	}
				    
				    return new Response(Response.Status.OK, "text/html", text);
			}
    	}  	
       
	    // Everything else, including a found index file, is served from disk by its full path.
	    return MyServe(header, fullPath);
    }
        
    /**
     * True for the pages and handlers that the server itself serves at the top level
     */
    private boolean IsServerPage(String uri)
    {
    	// Only single-segment paths qualify; such a path counts as a server page when it matches a
    	// handler pattern or a default page, and serve then checks rights for it against '/'.
    	String fileName = uri.startsWith( "/" ) ? uri.substring(1) : uri;
    	if (fileName.indexOf("/") != -1) return false;
    	for (String pattern : WebHandlers.keySet())
    	{
    		if (WildcardMatcher.match(fileName, pattern)) return true;
    	}
    	return getListItemIndex(fileName, m_DefaultPages) != -1;
    }

    /**
     * Translate to the full path
     */
    public String ToFullPath(String uri)
    {
    	// null, empty and '/' all map to the root itself. Other URIs are normalized and appended
    	// to m_strRootDir with no separator inserted, so the result depends on how the root string
    	// ends.
    	if(uri == null || uri.equalsIgnoreCase("/") || uri.isEmpty())
    	{
    		return m_strRootDir; 
    	}
    	else
    	{
    	    return m_strRootDir + normalizeUriPath(uri);
    	}
    }

    /**
     * Resolves "." and ".." segments of the uri so that the result stays below the root
     */
    private static String normalizeUriPath(String uri)
    {
    	// Splitting with limit -1 keeps empty parts; these and '.' are dropped, and '..' removes
    	// the last kept segment but never climbs above the first. Example: '/a/./b/../c/' gives
    	// 'a/c/', and '/../../x' gives 'x'.
    	List<String> segments = new ArrayList<String>();
    	for (String part : uri.split("/", -1))
    	{
    		if (part.equals(".."))
    		{
    			if (!segments.isEmpty()) segments.remove(segments.size() - 1);
    		}
    		else if (!part.isEmpty() && !part.equals("."))
    		{
    			segments.add(part);
    		}
    	}
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < segments.size(); i++)
    	{
    		if (i > 0) sb.append('/');
    		sb.append(segments.get(i));
    	}
    	// The trailing slash is kept only if a segment survives, so '/a/../' yields '' and not
    	// '/'.
    	if (uri.endsWith("/") && sb.length() > 0) sb.append('/');
    	return sb.toString();
    }
    
    private Response MyServe(Map<String, String> header, String fullPath)
    {
        Response res = null;
        // The MIME type comes from the path before the existence check; a missing path gets a 404
        // page.
        String mime = HttpFunc.getMimeTypeForFile(fullPath);
        
        if (!canServeUri(fullPath))
        {
    		return ResTemplate(Response.Status.NOT_FOUND, "Error 404, file not found."); 
        }
        else
        {
        	res = serveFile(fullPath, header, new File(fullPath), mime);
        }
        return res;
    }

    public static int getListItemIndex( String val, List<String> list)
    {
    	// Entries that contain the two characters '?*' are wildcard patterns; every other entry
    	// matches when val equals it or starts with it followed by '/'. Example with '_home.html':
    	// '_home.html' matches, '_home.html/a' matches through the '/' at index 10, and
    	// '_home.htmlx' does not.
    	int i = 0;
	    int n = list.size();
	    for (i = 0; i < n; i++)
	    {
	    	String e = list.get(i);
	        if (e.contains("?*"))
	        {
	        	if (WildcardMatcher.match(val, e))
	        	{
	        		return i;
	        	}
	        }
	        else
	        {
	        	if (val.indexOf(e) == 0)
				{
					int lengthSrc = val.length();
					int e_length = e.length();
					if (e_length == lengthSrc)
					{
						return i;
					}
					// An entry ending in '/' is compared one character earlier, so entry 'dir/'
					// matches 'dir/x' through the slash at index 3.
					if (e.charAt(e_length - 1) == '/')
					{
						--e_length;
					}
					if (val.charAt(e_length) == '/')
					{
						return i;
					}
				}
	        }
	    }
	    return -1;
    }
    
    
    /**
     * Check the existence of the request file
     * @param fullPath
     * @return
     */
    private boolean canServeUri(String fullPath) {
        // Only existence is tested here, not readability or file type.
        boolean canServeUri = true;
        File f = new File(fullPath);
        if (!f.exists())
        {
        	canServeUri = false;
        }
        return canServeUri;
    }

    /**
     * Serves a file, honouring the Range and If-None-Match headers.
     */
    Response serveFile(String uri, Map<String, String> header, File file, String mime)
    {
        Response res;
        try {
        	// The ETag goes on every full, partial and 416 response, but If-None-Match is compared
        	// only on the branch where the start offset stays negative.
        	String etag = CalcETag.getEtag(file);
            HttpRange range = new HttpRange();
            
            String strRange = header.get("range");
        	range.parseRange(strRange);
        	
        	// get the file's length            	
        	long length = file.length();
            long startFrom = range.GetBegin();
            long endAt  = range.GetEnd();
            // A negative end means up to the last byte.
            if( endAt < 0 ) endAt = length-1;
            // For negative starting point 
            if (startFrom < 0) {startFrom = length + startFrom;}
            
            // A negative begin counts from the end: with length 1000 and begin -100, startFrom
            // becomes 900. If it is still negative after adding the length, the last branch serves
            // the whole file.
            if (startFrom >= 0) {
            	// A start at or past the end gets 416 with 'bytes 0-0/length' and an empty body.
            	if (startFrom >= length ) { 
            		res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + length);
                    res.addHeader("ETag", etag);
                } 
                else {
                	if( endAt < 0 ) endAt = length-1;
                    // newLen is clamped to 0 when the end lies before the start.
                    long newLen = endAt - startFrom + 1;
                    if( newLen < 0 ){ newLen = 0;}

                    final long dataLen = newLen;
                    // available() reports the range length, not the bytes left in the file, e.g.
                    // 100 for bytes 900-999 of a 1000-byte file.
                    FileInputStream fis = new FileInputStream( file ) 
                    {
                        public int available() throws IOException { return (int)dataLen; }
                    };
                    // Skip to the starting offset
                    if (startFrom != 0) fis.skip( startFrom );

                    // The whole file is requested
                    if ((startFrom == 0) && (endAt == length -1)) {
            		     res = createResponse(Response.Status.OK, mime, fis);
                    }
                    else {
                    	res = createResponse(Response.Status.PARTIAL_CONTENT, mime, fis);
            	    }
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + length);
                    res.addHeader("ETag", etag);
                }
            } 
            else {
            	// A matching If-None-Match yields NOT_MODIFIED with an empty body; otherwise the
            	// whole file is streamed with its length and ETag.
            	if (etag.equals(header.get("if-none-match"))) 
            	{
                    res = createResponse(Response.Status.NOT_MODIFIED, mime, "");
                }
                else {
                    res = createResponse(Response.Status.OK, mime, new FileInputStream(file));
                    res.addHeader("Content-Length", "" + length);
                    res.addHeader("ETag", etag);
                }
            }
        } catch(IOException ioe) {
            // Any IOException, including a file that cannot be opened, becomes a FORBIDDEN page.
            res = ResTemplate(Response.Status.FORBIDDEN,  "FORBIDDEN: Reading file failed.");
        }

        return res;
    }

    /**
     * create a response object with given status code, content type, and input stream.
     * @param mimeType the MIME type for this response
     * @param data the input stream
     */
    private Response createResponse(Response.Status status, String mimeType, InputStream data) {
    	// Both overloads add Accept-Ranges: bytes, which tells clients that serveFile answers
    	// Range requests.
    	Response res = new Response(status, mimeType, data);
        res.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requestes
        return res;
    }

    /**
     * create a response object with given status code, content type, and string message.
     */
    private Response createResponse(Response.Status status, String mimeType, String txt) {
        Response res = new Response(status, mimeType, txt);
        res.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requestes
        return res;
    }
 
    /**
     * Looks for index file in given list of names
     */
    private String findIndexFileInDirectory(File directory) {
        // Names are tried in INDEX_FILE_NAMES order and the first existing one wins, so index.html
        // is preferred over index.htm; null when none exists.
        for (String fileName : INDEX_FILE_NAMES) {
            File indexFile = new File(directory, fileName);
            if (indexFile.exists()) {
                return fileName;
            }
        }
        return null;
    } 
    
    /**
     * Authenticate Simple (To enter the web page)
     * @param header
     * @param parms
     * @return
     */
    @SuppressWarnings("unused")
	private Response Authentication(Map<String, String> header, Map<String, String> parms, int httpver)
    { 
        // Basic variant: returns null when parms carry a user name and password the settings
        // accept, otherwise a 401 challenge for the realm. Keep-alive headers are added only for
        // HTTP major version 1 or above when the client sent Connection: Keep-Alive, compared
        // case-insensitively.
        Response res = null;

        boolean authenticated = false;
        if (parms != null)
        {
            String username = parms.get("username");
            authenticated = m_settings.authenticateUser(username, parms.get("password"));
            if (!authenticated && CanDoAppLog())
            {
                AppLog("Failed to authenticate user (" + username + ")");
            }
        }
        if (! authenticated)
        {
             String connection = header.get("Connection");
             boolean keepalive = (connection!=null) && (connection.compareToIgnoreCase("Keep-Alive")==0);
             res = new Response(Response.Status.UNAUTHORIZED, "text/html", "<html><body><h1>Authorization Required</h1><p>This server could not verify the account.<p></body></html>");
             res.addHeader("WWW-Authenticate", "Basic realm=\""+m_realm+"\"");
             if (httpver>=1){
                 if(keepalive){
                     res.addHeader("Connection", "Keep-Alive");
                     res.addHeader("Keep-Alive", "timeout="+m_KeepAlive_iTimeOut +", max="+m_KeepAlive_MaxConnection);
                 }
         	}
        }
        return res;
    }
    
    private Response Authentication_Digest(IHTTPSession session, Map<String, String> header, Map<String, String> parms, int httpver)
    { 
        // Digest variant: returns null on success, otherwise a 401 challenge with a fresh nonce.
        Response res = null;
        boolean authenticated = false;
        
        if (parms != null)
        {             
            String val = null;

            String nonce = parms.get("nonce");
            String algorithm = parms.get("algorithm");
            String qop = parms.get("qop");
            
            String username = "";
            boolean notExpired = false;
            // All three fields must be present, the nonce still valid in m_AuthPool, and the reply
            // must use MD5 with qop auth. notExpired is assigned only when nonce, algorithm and
            // qop are all non-null, since the && chain stops earlier otherwise.
            if (nonce != null && algorithm != null && qop != null 
                   && 	(notExpired = m_AuthPool.IsNonceValid(nonce) ) 
            	    && (algorithm.equals("MD5") && qop.equals("auth") )
            	   )
            {
            	
            	username = parms.get("username");
            	
        		// A user with no stored password never authenticates.
        		String hashedPwd = m_settings.getUserPassword(username);
        		if(hashedPwd  != null)
        		{
        			String digest_uri = parms.get("uri");
            		String digest_nc = parms.get("nc");    
            		String digest_cnonce = parms.get("cnonce");
            				
            		// Digest computation for qop=auth: HA1 = MD5(user:realm:stored password), HA2
            		// = MD5(method:uri), and the expected reply is
            		// MD5(HA1:nonce:nc:cnonce:qop:HA2), compared with the client's response field.
            		String digestA1 = (username+":"+m_realm+":"+hashedPwd);
            		digestA1 = MD5.StrMD5(digestA1);
            		String digestA2 = (session.getMethod().name()+":"+digest_uri);
            		digestA2 = MD5.StrMD5(digestA2);
            	    final String digestRes =  ((digestA1+":"+nonce+":"+digest_nc+":"+digest_cnonce+":"+qop+":"+digestA2));
            		val = MD5.StrMD5( digestRes );
            		
            		authenticated = val.equals(parms.get("response"));
            		if(authenticated)
            		{
            		     // A success is recorded with the user name and client IP in the session
            		     // cache.
            		     m_AuthCache.setUserAuthorized(username, session.getRemoteIP());
            		}
        		}
            }
            // Failures are logged only for replies carrying a still-valid nonce, so requests
            // without credentials or with a stale nonce are not logged.
            if (notExpired && !authenticated)
            {
                if (CanDoAppLog() ) 
                {
                	String text = "Failed to authenticate user ("+ username +")";
                	AppLog( text);
                }
            }
        }
        
        if (! authenticated)
        {
            String connection = header.get("Connection");
            boolean keepalive = (connection!=null) && (connection.compareToIgnoreCase("Keep-Alive")==0);
            res = new Response(Response.Status.UNAUTHORIZED, "text/html", "<html><body><h1>Authorization Required</h1><p>This server could not verify the account.<p></body></html>");
            	
            // Every failed attempt issues a new nonce from the pool for the next try.
            String nonce = m_AuthPool.generateNonce();
            	
            String val = "Digest realm=\""+m_realm+"\",";
            val += ("nonce=\""+nonce+"\",");
            val += "algorithm=MD5, qop=\"auth\"";
            res.addHeader("WWW-Authenticate", val );
            if (httpver >= 1) 
            {
                if ( keepalive )
                {
                    res.addHeader("Connection", "Keep-Alive");
                    res.addHeader("Keep-Alive", "timeout="+m_KeepAlive_iTimeOut +", max="+m_KeepAlive_MaxConnection);
                }
            }
        }
        return res;
    }
    
    /**
     * Compares the parent parts of two slash-separated paths: the last '/' must sit at the same
     * index and the text before it must be equal, with index 0 meaning both lie directly under the
     * root. Example: '/a/x' and '/a/y' share '/a'; '/ab/x' and '/a/y' differ at once by slash
     * position.
     */
    boolean IsInSameFolder(String strv1, String strv2)
    {
    	int iLevel1 = strv1.lastIndexOf('/');
    	int iLevel2 = strv2.lastIndexOf('/');
    	if(iLevel1 != iLevel2)
    	{
    		return false;
    	}
        if(iLevel1 == 0)
        {
           return true;
        }
        else
        {
           return strv1.substring(0,iLevel1).equals(strv2.substring(0,iLevel2));
        }
    }
    
    /**
     * Cache entry for authenticateResource: the resource that was checked, the access the settings
     * granted and the lookup time in milliseconds used for expiry.
     */
    class AuthResourceResult{
        public  String m_strResource;
        public ACCESS   m_access;
        public long    m_lTime;
   	    AuthResourceResult(String strResource, ACCESS access, long lTime){
        	this.m_strResource = strResource;
        	this.m_access = access;
        	this.m_lTime = lTime;
         }
    }
    
    /**
     * Authenticate the resource for the session's user
     * @param session
     * @param strResource
     * @param accessRight
     * @return null if allowed, otherwise the response to send
     */
    public Response authenticateResourceLogin(IHTTPSession session, String strResource, ACCESS accessRight)
    {
    	// Returns null when the request may proceed, otherwise a 401 challenge or a FORBIDDEN
    	// page. It checks the cached or looked-up rights for the resource first, then verifies any
    	// credentials the client sent, with Digest or Basic as configured.
    	Map<String, String> parms = session.getAuthParams();
    	
        boolean authenticated = false;
        String userName="";
        
        if (parms != null)
        {
       	    // The user name from the auth parameters is stored on the session for later handlers
       	    // such as the upload page; without parameters the empty name is used for the rights
       	    // lookup.
       	    userName = parms.get("username");
   		    session.setUser(userName);
        }
        
        // check last login date and time, an expired result asks for login again
        boolean bNotExpired = true;
    	AuthResourceResult result =  m_Auth_ResResults.get(userName);
    	if(result != null)
    	{
    		// SESSION_AUTH_CACHE_TIME is in minutes. An older entry is dropped and the request
    		// refused, with a challenge, or with FORBIDDEN if the sent credentials pass; the next
    		// request finds no entry and checks the rights afresh.
    		if(new Date().getTime()-result.m_lTime > MyConstants.SESSION_AUTH_CACHE_TIME * 60 * 1000)
    		{
    			m_Auth_ResResults.remove(userName);
    			bNotExpired = false;
    		}
    	}
        
        // An empty resource skips the rights check and counts as authenticated while the cache has
        // not expired.
        if(bNotExpired && !strResource.isEmpty())
        {
        	authenticated = authenticateResource(strResource, userName, accessRight);
        }
        else
        {
        	authenticated = bNotExpired;
        }
        
        // credentials sent are verified whether or not the named user has the right
        if(!authenticated || parms != null)
        {
            Response res = null;
            if(m_settings.m_bUseHttpDigestAuth){
               res = Authentication_Digest(session, session.getHeaders(), parms, session.getHttpVerMajor());
            }
            else
            {
               res = Authentication(session.getHeaders(), parms, session.getHttpVerMajor());
            }
            
            if (res!=null) {
            	// The session's remaining data is skipped before the challenge is returned.
            	session.skipalldata();
            	return res;
            }
            else if(!authenticated)
            {
            	res = ResTemplate(Response.Status.FORBIDDEN, R.string.response_no_right);
            	res.setContinue(false);
                return res;
            }
        }   
        return null;
    }
    
    /**
     * Synchronized because it reads, and through getUserResourceRight replaces, entries of the
     * shared rights cache. A cached entry counts only for the same resource, and read-write access
     * also satisfies a read-only request, e.g. a cached readwrite right on '/docs' allows a
     * readonly GET there. A cache hit does not refresh the entry's time, so expiry counts from the
     * last settings lookup.
     */
    public synchronized boolean authenticateResource(String strResource, String userName,ACCESS accessRight )
    {        
    	boolean authenticated = false;
    	
    	// Step 1 : Cache Test
    	AuthResourceResult result =  m_Auth_ResResults.get(userName);
    	if(result != null && result.m_strResource.equals(strResource))
    	{
    		if(accessRight == ACCESS.readonly && 
    				(result.m_access == ACCESS.readonly || result.m_access == ACCESS.readwrite)){
    			authenticated = true;
    		}
    		else if(accessRight == ACCESS.readwrite && result.m_access == ACCESS.readwrite){
    			authenticated = true;
    		}
    		else
    		{
    			authenticated = false;
    		}
    	}
    	else
    	{	
    	    ACCESS access = this.getUserResourceRight(strResource, userName);
    	    if(accessRight == ACCESS.readonly && 
		    				(access == ACCESS.readonly || access == ACCESS.readwrite)){
		    			authenticated = true;
		    }
		    else if(accessRight == ACCESS.readwrite && access == ACCESS.readwrite){
		    			authenticated = true;
		    }
		    else
		    {
		    		authenticated = false;
		    }
       }
       
       return authenticated;
    }
    
    /**
     * get the user's right of access the resource
     * @param strResource
     * @param userName
     * @return
     */
    public ACCESS getUserResourceRight(String strResource, String userName)
    {
    	// Asks the settings for the right and stores it with the current time as the user's only
    	// cache entry, replacing any entry for another resource.
    	ACCESS  access = m_settings.getUserResourceRight(strResource, userName);
		long lTime = new Date().getTime();
		AuthResourceResult result = new AuthResourceResult(strResource, access, lTime);
		m_Auth_ResResults.put(userName, result);
        return access;
    }
        
    /**
     * Serve URL redirections
     */
    @SuppressWarnings({"unused" })
	private Response Redirect(String uri) {
        Response res = null;
        
        Map.Entry<String, String> entry = null;
        String value = null;
        for(Iterator<Map.Entry<String, String>> i = m_Redirects.entrySet().iterator(); i.hasNext();)
        { 
        	entry = i.next();
        	String key = entry.getKey();
        	
            if (key.equals(uri))
            {
                value = entry.getValue();
                res = new Response(Response.Status.REDIRECT, "text/html", "<html><body>Redirected: <a href=\"" + value +"\">" +
                		value + "</a></body></html>");
                res.addHeader("Location", value);
                break;
            }
        }
        
        return res;
    }

    /**
     * Loads the text for the resource id from the service's resources and wraps it in the HTML
     * template.
     */
    public static Response ResTemplate(Response.Status status, int rid)
    {
    	String strInput = m_service.getResources().getString(rid);
    	return ResTemplate(status, strInput);
    }
    
    /**
     * Response template
     * @param status
     * @param description
     * @return
     */
    public static Response ResTemplate(Response.Status status, String description)
    {
        String output = null;
        // Codes above 400 use the error template and all others the normal one, e.g. 403 and 404
        // get response_ng while 200 and 400 get response.
        int iStatus = status.getRequestStatus();
        if(iStatus > 400)
        {
            output = Utility.openHTMLString(m_service, R.raw.response_ng);     
        }
        else
        {
        	output = Utility.openHTMLString(m_service, R.raw.response);    
        }
        
        // A null description falls back to the status's own text, which then replaces
        // %DESCRIPTION% in the template.
        if(description == null){
            description = status.getDescription();
        }
        String text = output.replace( "%DESCRIPTION%", description);
        Response res = new Response(status, "text/html", text);
        
        return res;
    }

    /**
     * Registers a plugin for a mime type, together with the mime types of its index files.
     */
    private static void registerPluginForMimeType( String[] indexFiles, String mimeType,
                                                   WebServerPlugin plugin, Map<String, String> args)
    {
        // A null mime type or plugin registers nothing. Each index file's extension, lower-cased
        // after the last dot, is mapped to the mime type, e.g. 'index.PHP' maps 'php'; names
        // without a dot only join the index list. All names are appended after the existing index
        // names, so findIndexFileInDirectory tries them last. The plugin is stored under its mime
        // type and then initialized with args.
        if( (mimeType == null) || (plugin == null) ) { return;}
        if( indexFiles != null)
        {
            for( String filename : indexFiles) {

                int dot = filename.lastIndexOf('.');
                if( dot >= 0) {
                    String extension = filename.substring(dot+1).toLowerCase();
                    HttpFunc.RegisterMime(extension, mimeType);
                }
            }
            INDEX_FILE_NAMES.addAll(Arrays.asList(indexFiles));
        }

        mimeTypeHandlers.put(mimeType, plugin);
        plugin.initialize(args);
    }
    
    /**
     * Shows the notification that leads to the buy screen
     */
    public void ShowBuyNotification()
    {
		// Builds a notification whose tap opens Activity_Buy, with vibration and lights, and posts
		// it under id 2 after cancelling any earlier one with that id. Every exception is
		// swallowed, so a failure here never reaches request handling.
		Context context = m_service;
		NotificationManager notificationManager;
        try{
        	notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        	Notification.Builder builder = new Notification.Builder(context);
        	
        	int icon = R.drawable.warning;
        	String contentText = context.getString(R.string.notify_buy_message);
        	long[] vibrate = new long[] { 1000, 700, 250,700, 250,700, 250 } ;
        	Intent intent = new Intent(context, Activity_Buy.class);
        	int requestCode = 0;
        	// FLAG_UPDATE_CURRENT lets a repeated notification reuse the pending intent with
        	// request code 0.
        	PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        	builder.setSmallIcon(icon);
        	builder.setAutoCancel(false);
        	builder.setContentTitle(context.getString(R.string.notify_buy_title));
        	builder.setContentText(contentText);
        	builder.setContentIntent(pendingIntent);    
            builder.setWhen(System.currentTimeMillis()); 
            builder.setVibrate(vibrate);
            builder.setLights(0xffff0000, 1000, 500);
        	// From Android 8 a notification without a channel is not shown
        	if (Build.VERSION.SDK_INT >= 26)
        	{
        		// On API 26 and above the channel is created before being set on the builder;
        		// creating it again with the same id does not add a second channel.
        		notificationManager.createNotificationChannel(new NotificationChannel("webdav_buy", context.getString(R.string.notify_buy_title), NotificationManager.IMPORTANCE_DEFAULT));
        		builder.setChannelId("webdav_buy");
        	}
            Notification n = builder.getNotification();       
            notificationManager.cancel(2);
            notificationManager.notify( 2, n);
        }
        catch (Exception e) {}
    }
    
    /**
     * Check whether show buy notification
     */
    public synchronized void CheckShowBuyNotification()
    {         	
    	// Synchronized so that concurrent refused requests cannot both pass the 15-minute check. A
    	// notification needs more than 15 minutes since the last one shown here and more than 24
    	// hours since the time stored under prefBuyT, which defaults to 0; m_lLastNotified changes
    	// only when a notification is shown.
    	long lTimeCurrent = new Date().getTime();
		if (lTimeCurrent-m_lLastNotified > 15 * 60 * 1000)
		{   
			// at most once a day since the last buy time
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_service);
            long lTimeLast = settings.getLong("prefBuyT", 0);
            if(lTimeCurrent - lTimeLast > 24 * 60 * 60 * 1000L)
            {
		    	m_lLastNotified = lTimeCurrent;
		    	ShowBuyNotification();
            }
		}
    }
}
