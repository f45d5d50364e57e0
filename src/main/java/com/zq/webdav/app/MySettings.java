/*
 * Keeps the WebDAV server's configuration in public fields. It reads those fields from the app's
 * default SharedPreferences in groups chosen by bit flags, writes them back, and mirrors the whole
 * set to an INI file on external storage. A preference listener tags each changed key with its
 * group, and one timer reloads all tagged groups three seconds after the first change; it tells
 * the registered restart listeners when the server or SSL groups changed. Lookup methods for IP
 * filtering, passwords, per-resource rights and the upload directory read only the in-memory
 * lists. Two bit sets track state: m_iLoadedFlags gates what SaveSettings may write, and
 * m_iDirtyFlags decides when LoadSettings writes an INI backup.
 */
package com.zq.webdav.app;

import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.utility.FilePatternMatch;
import com.zq.webdav.utility.StorageUtility;
import com.zq.webdav.utility.Utility;
import com.zq.webdav.utility.WifiUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**************************************************************************
 ** 设置管理类 - MySettings
 *************************************************************************/
public class MySettings implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Seconds from the first preference change to the reload; every change made in that window is
	 * merged into the same reload.
	 */
	private static final int SETTING_UPDATE_DELAY = 3;
	
	/**
	 * All bits are set, so it selects every group; since x | -1 is -1, loading with FLAG_ALL makes
	 * m_iLoadedFlags equal FLAG_ALL, which is the equality backupToSDCARD tests.
	 */
	public static final int FLAG_ALL = -1;
	/**
	 * Each bit names a group of preference keys handled together by LoadSettings, SaveSettings and
	 * onSharedPreferenceChanged; this group holds root, IP, port and maximum connections, the
	 * values whose change calls for a server restart.
	 */
	public static final int FLAG_RESTART = 0x0001; 
	public static final int FLAG_BASIC = 0x0002;
	public static final int FLAG_IPLIST = 0x0004;
	public static final int FLAG_USERLIST = 0x0008;
	public static final int FLAG_RESOURCELIST = 0x0010;
	public static final int FLAG_LOG = 0x0020;
	public static final int FLAG_MESSAGE = 0x0040;
	public static final int FLAG_SSL = 0x0080;
	
	public static final int FLAG_DISCOVERY = 0x0100;
	
	/**
	 * Groups whose fields hold loaded or set values. SaveSettings writes nothing unless one
	 * requested bit is here, and it writes the three list groups only when their own bit is here,
	 * so empty initial lists never overwrite stored ones.
	 */
	private int m_iLoadedFlags = 0;
	/**
	 * Groups whose keys changed in preferences since they were last loaded; LoadSettings clears
	 * each bit it reloads and writes an INI backup when any bit was set on entry.
	 */
	private int m_iDirtyFlags = 0;
	
	// server
	public String  m_prefServerRoot;
	public String  m_prefServerIP;
	public int     m_iPortServer;
	public int     m_iMaxConnections;
	/**
	 * Local address resolved by WifiUtility from m_prefServerIP each time the server group is
	 * loaded or restored.
	 */
	public String  m_hostname;
	/**
	 * Server root with the SDCARD marker replaced by the storage path and a trailing '/' added;
	 * for example "[SDCARD]/docs" becomes SDCARD_GET + "/docs/".
	 */
	public String  m_strRootDir;
	
	// SSL
	public boolean  m_prefSSLEnable;
	public String  m_prefSSLKeystorePassword;
	public String  m_prefSSLKeyMngrPassword;
	public String  m_prefSSLKeyStoreFile;
	public String  m_prefSSLKeystoreType;
	public boolean m_prefSSLUseOurCert;
	
	// allowed IPs
	public Set<String> m_AllowedIPs = new HashSet<String>();

	/**
	 * Replaced as a whole object by LoadSettings, but cleared and refilled in place by setUserList
	 * and restoreFromSDCARD.
	 */
	public ArrayList<UserPass> m_UserList = new ArrayList<UserPass>();
	public ArrayList<ResourceAccess> m_ResourceList = new ArrayList<ResourceAccess>();

	// Basic Settings
    public boolean m_bNotifyStatus;
    public boolean m_bUseHttpDigestAuth;
    public boolean m_bAllowDefaultHome;
    public boolean m_bAllowWebUpload;
    public boolean m_bAllowDirectoryBrowsing;
    public boolean m_bAllowDAVLock;

    // servic start
    boolean    m_prefKeyAutoStart;
    boolean    m_prefKeyAutoStartByWifi;
    String     m_prefKeyWifiSSID;
    public boolean m_prefKeyWifiLock;
    public boolean m_prefKeyKeepAlive;
    
    // Message
    public boolean m_prefAllowMsg;
    public boolean m_prefVibrate;
    public boolean m_prefPlaySound;
    public String  m_prefMessageringtone;
    
    // notification
	public static final int NOTIFICATION_FOREGROUND = 1;
	
    /**
     * Static, so every MySettings instance shares the same listeners. Adding again with a tag
     * replaces the earlier listener, and the concurrent map lets notifyRestart iterate on the
     * timer thread while other threads add or remove entries.
     */
    private static Map<String, INeedRestartListener>  m_RestartListeners = new ConcurrentHashMap<String, INeedRestartListener>();

    /**
     * Marker that stored paths may contain; it is replaced by SDCARD_GET when a path is put to
     * use.
     */
    public static final String SDCARD = "[SDCARD]";
    /**
     * External storage path without a trailing slash, set by the first constructor call; it is
     * also the base directory of the INI backup files.
     */
    public static String SDCARD_GET = null;
    
    // Revocer License Status
    public static boolean m_bLicenseOK = true;
    
    public boolean m_bLog;
    public String m_prefLogDir;
    public int m_prefLogDays;
	public boolean m_prefEnableDiscovery;
	public String m_prefDiscoveryAddress;
	public int m_prefDiscoveryPort;
	
	private final Context m_context;
	
	/**
	 * Created on first use by backupToCloud or restoreFromCloud.
	 */
	private BackupManager		mBackupManager = null;

	/**
	 * Receives a reason text when server or SSL settings have been reloaded and the server should
	 * restart.
	 */
	public interface INeedRestartListener {
		void OnNeedRestart(String strReason);
	}
	
	/**
	 * Loads no settings: a caller must run LoadSettings or a setter before the fields mean
	 * anything, and until then SaveSettings returns false.
	 */
	public MySettings(Context context){
		m_context = context;
        m_iLoadedFlags = 0;
        
        if (SDCARD_GET == null){
            File pathExternalPublicDir = Environment.getExternalStorageDirectory();        
    		SDCARD_GET = pathExternalPublicDir.getAbsolutePath();
    		// Drops a trailing slash so that later concatenations such as SDCARD_GET + "/..." do
    		// not produce a double slash.
    		if (SDCARD_GET.endsWith("/")) {
    			SDCARD_GET = SDCARD_GET.substring(0, SDCARD_GET.length() - 1);
    		}
        }
	}
	
	public SharedPreferences getSharedPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(m_context);
	}
	
	public static SharedPreferences getSharedPreferences( Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void setAllowedIPs( ArrayList<String> val )
	{
		// Marking the IP group as loaded lets SaveSettings(FLAG_IPLIST) persist this set.
		m_AllowedIPs = Utility.StringListToSet(val);
		m_iLoadedFlags |= FLAG_IPLIST;
	}

	public ArrayList<String>  getAllowedIPs()
	{
    	// Entries come back in the set's iteration order, which is not the order they were given
    	// in.
    	return Utility.StringSetToList(m_AllowedIPs);
	}
	
	public boolean IsAllowedIP(String strIP)
	{
		if( m_AllowedIPs.size() == 0 )
		{
			return true;
		}
		boolean isV4 = strIP.indexOf('.') != -1; 
		
		if( isV4 )
		{
			int[] ipData = WifiUtility.IPV4ToData(strIP);
			for( String strAllowIP : m_AllowedIPs )
			{
				// Entries without a dot are skipped, so an IPv6 entry never admits an IPv4 client.
				if( strAllowIP.indexOf('.') == -1 ) continue;
				
				int[] addData = WifiUtility.IPV4ToData(strAllowIP);
				boolean ipIsOK = true;
				for( int i = 0; i < 4; i++ )
				{
					if( addData[i] != -1 && ipData[i] != addData[i] )
					{
						ipIsOK = false;
						break;
					}
				}
				
				if( ipIsOK ) return true;
			}
		}
		else
		{
			int[] ipData = WifiUtility.IPV6ToData(strIP);
			for( String strAllowIP : m_AllowedIPs )
			{
				// Entries without a colon are skipped, so an IPv4 entry never admits an IPv6
				// client.
				if( strAllowIP.indexOf(':') == -1 ) continue;
				
				int[] addData = WifiUtility.IPV6ToData(strAllowIP);
				boolean ipIsOK = true;
				for( int i = 0; i < 8; i++ )
				{
					if( addData[i] != -1 && ipData[i] != addData[i] )
					{
						ipIsOK = false;
						break;
					}
				}
				
				if( ipIsOK ) return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Stores new UserPass objects built from the caller's entries, not the caller's objects, and
	 * marks the user group as loaded so that SaveSettings will write it.
	 */
	public void setUserList( ArrayList<UserPass> val )
	{
		int iSize = val.size();

		m_UserList.clear();
		for( int i = 0; i < iSize; i++ )
		{
			m_UserList.add(new UserPass(val.get(i)));
		}
		m_iLoadedFlags |= FLAG_USERLIST;
	}

	/**
	 * Returns new UserPass objects, so a caller can edit the result and hand it back to
	 * setUserList without touching the live list.
	 */
	public ArrayList<UserPass>  getUserList( )
	{
		ArrayList<UserPass> result = new ArrayList<UserPass>();
				
		int iSize = m_UserList.size();
		for( int i = 0; i < iSize; i++ )
		{
			result.add(new UserPass(m_UserList.get(i)));
		}
		return result;
	}
	
	/**
	 * Succeeds when some entry matches both name and password exactly, with case counting; a null
	 * name or password fails at once.
	 */
	public boolean authenticateUser(String user, String password)
	{
		if( user == null || password == null )
			return false;
		
		int iSize = m_UserList.size();
		for( int i = 0; i < iSize; i++ )
		{
			UserPass userPass = m_UserList.get(i);
			if( userPass.getUser().equals(user) && userPass.getPassword().equals(password))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Password of the first entry with this exact name, or null when no entry has it.
	 */
	public String getUserPassword( String user )
	{
		int iSize = m_UserList.size();
		for( int i = 0; i < iSize; i++ )
		{
			UserPass userPass = m_UserList.get(i);
			if( userPass.getUser().equals(user) )
			{
				return userPass.getPassword();
			}
		}
		
		return null;
	}

	/**
	 * Index of the first entry with this exact name, or -1 when none has it.
	 */
	public int findUser( String user )
	{
		int iSize = m_UserList.size();
		for( int i = 0; i < iSize; i++ )
		{
			UserPass userPass = m_UserList.get(i);
			if( userPass.getUser().equals(user) )
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Stores new ResourceAccess objects built from the caller's entries and marks the resource
	 * group as loaded for SaveSettings.
	 */
	public void setResourceList( ArrayList<ResourceAccess> val )
	{
		int iSize = val.size();
		
		m_ResourceList.clear();
		for( int i = 0; i < iSize; i++ )
		{
			m_ResourceList.add(new ResourceAccess(val.get(i)));
		}
		m_iLoadedFlags |= FLAG_RESOURCELIST;
	}

	public ArrayList<ResourceAccess>  getResourceList( )
	{
		ArrayList<ResourceAccess> result = new ArrayList<ResourceAccess>();
				
		int iSize = m_ResourceList.size();
		for( int i = 0; i < iSize; i++ )
		{
			result.add(new ResourceAccess(m_ResourceList.get(i)));
		}
		return result;
	}
	
	/**
	 * A null SharedPreferences gives null, and an absent key gives an empty set.
	 */
	public static Set<String> loadIPListSet( SharedPreferences settings )
	{
		if( settings == null ) return null;
		return settings.getStringSet("AllowedIPs", new HashSet<String>());
	}
	
	/**
	 * Only stages the value in the editor; the caller must still apply or commit it.
	 */
	public static boolean saveIPListSet(SharedPreferences.Editor edit, Set<String> aIPs)
	{
		edit.putStringSet("AllowedIPs", aIPs);
		return true;
	}

	public static ArrayList<String> loadIPList( SharedPreferences settings )
	{
		if( settings == null ) return null;
		return Utility.StringSetToList(loadIPListSet(settings));
	}
	
	public static boolean saveIPList(SharedPreferences.Editor edit, ArrayList<String> aIPs)
	{
		Set<String> strSet = Utility.StringListToSet(aIPs);
		return saveIPListSet( edit, strSet );
	}
	
	/**
	 * Reads the count from UserList_N and the pairs from UserList_U<i> and UserList_P<i>,
	 * decrypting each password; entries with an empty name are skipped. When the count is above
	 * zero an "everyone" entry with an empty password is added if missing, so N=2 with names "bob"
	 * and "" gives bob and everyone. A count of zero gives the defaults admin/admin and everyone.
	 */
	public static ArrayList<UserPass> loadUserList( SharedPreferences settings )
	{
		ArrayList<UserPass> result = new ArrayList<UserPass>();
				
		int iSize = settings.getInt("UserList_N", 0);
		for( int i = 0; i < iSize; i++ )
		{
			String user = settings.getString("UserList_U"+i, "");
			String pass = settings.getString("UserList_P"+i, "");
			if( user.isEmpty() ) continue;
			
			// When decryption throws, DecryptPass returns the stored text unchanged.
			pass = DecryptPass(pass);
			UserPass up = new UserPass(user, pass);
			result.add(up);
		}
		if( iSize > 0 )
		{
			boolean find_all = false;
			int iResultSize = result.size();
			for( int i = 0; i < iResultSize; i++ )
			{
				if( result.get(i).getUser().equals("everyone") )
				{
					find_all = true;
					break;
				}
			}
			if( !find_all )
			{
				UserPass up = new UserPass("everyone", "");
				result.add(up);
			}
		}
		else
		{
			UserPass up = new UserPass("admin", "admin");
			result.add(up);
			up = new UserPass("everyone", "");
			result.add(up);
		}
		return result;		
	}
	
	/**
	 * Writes the count and the indexed name/password pairs with each password encrypted. Indexed
	 * keys beyond a smaller new count stay in the file, but loadUserList ignores them because it
	 * reads only up to UserList_N.
	 */
	public static boolean saveUserList(SharedPreferences.Editor edit, ArrayList<UserPass> aUsers)
	{
		int iSize = aUsers.size();
		
		edit.putInt("UserList_N", iSize);
		for( int i = 0; i < iSize; i++ )
		{
			UserPass up = aUsers.get(i);
			edit.putString("UserList_U"+i, up.getUser());
			
			String pass = up.getPassword();
			pass = EncryptPass(pass);
			edit.putString("UserList_P"+i, pass);
		}
		return true;
	}
	
	/**
	 * Reads ResourceList_N and the indexed resource/access pairs, skipping empty resource names.
	 * When nothing usable is found, the defaults are built from prefServerRoot, with an empty root
	 * read as "/".
	 */
	public static ArrayList<ResourceAccess> loadResourceList( SharedPreferences settings )
	{
		ArrayList<ResourceAccess> result = new ArrayList<ResourceAccess>();
		
		int iSize = settings.getInt("ResourceList_N", 0);
		for( int i = 0; i < iSize; i++ )
		{
			String res = settings.getString("ResourceList_U"+i, "");
			String acs = settings.getString("ResourceList_P"+i, "");
			if( res.isEmpty() ) continue;
			
			ResourceAccess ra = new ResourceAccess(res, acs);
			result.add(ra);
		}
		if( result.size() == 0 )
		{
			String strRoot = settings.getString("prefServerRoot", "/");
			if( strRoot.isEmpty() ) strRoot = "/";
			InitResourceList( result, strRoot );
		}
		return result;		
	}
	
	/**
	 * Adds defaults only for the root "/"; any other root leaves the list empty. For "/" there is
	 * one entry per storage, named by its label, giving everyone read-only access on read-only
	 * storage and read-write elsewhere; a null storage list gives one "/" entry with everyone:RW.
	 */
	private static void InitResourceList( ArrayList<ResourceAccess> result, String strRoot )
	{
		if( strRoot.equals("/") )
		{
			List<StorageUtility.StorageInfo> storages = StorageUtility.getStorageList();

			if (storages != null) {
		    	// This starting value is overwritten on every pass of the loop.
		    	String acs = "everyone:RW";
				int iSize = storages.size();
				for (int i = 0; i < iSize; i++) {
					StorageUtility.StorageInfo si = storages.get(i);
					acs = si.readonly ?	"everyone:R" : "everyone:RW";
			    	ResourceAccess ra = new ResourceAccess(si.label, acs);
					result.add(ra);
				}
			} else {
		    	String acs = "everyone:RW";
		    	ResourceAccess ra = new ResourceAccess("/", acs);
				result.add(ra);
			}
		}
	}
	
	/**
	 * Writes the count and the indexed resource/access pairs under the same keys that
	 * loadResourceList reads.
	 */
	public static boolean saveResourceList(SharedPreferences.Editor edit, ArrayList<ResourceAccess> aResources)
	{
		int iSize = aResources.size();
		
		edit.putInt("ResourceList_N", iSize);
		for( int i = 0; i < iSize; i++ )
		{
			ResourceAccess ra = aResources.get(i);
			edit.putString("ResourceList_U"+i, ra.getResource());
			edit.putString("ResourceList_P"+i, ra.getAccesses());
		}
		return true;
	}
	
    /**
     * FilePatternMatch.IsChild scores each resource against the uri for this user. A resource is
     * considered only when it beats the best score so far, so the highest score wins and ties go
     * to the earlier resource. Within a resource, the first access entry naming the user, "%user%"
     * or "everyone" supplies the result. A higher-scoring resource without such an entry changes
     * nothing. For example, scores 2 and 5, both with an everyone entry, give the access of the
     * second.
     */
    public synchronized UserAccess.ACCESS getUserResourceRight(String uri, String user)
    {
		int iResult = -1;
		UserAccess.ACCESS access = UserAccess.ACCESS.none;
    	
		int iSize = m_ResourceList.size();
		if(user==null)
		{
			user="";
		}
		for ( int i = 0; i < iSize; i++)
		{
			ResourceAccess ra = m_ResourceList.get(i);
			String strres = ra.getResNormalized();
			int res = FilePatternMatch.IsChild(strres, uri, user);
			if( res <= iResult ) continue;

			ArrayList<UserAccess> alua = ra.getAccessList();
			int iUASize = alua.size();
			for ( int j = 0; j < iUASize; j++ ) {
				UserAccess ua = alua.get(j);
				String strUser = ua.m_strUser;
				
				if ((strUser.equals(user)) || (strUser.equals("%user%")) || (strUser.equals("everyone"))) {
					iResult = res;
					access = ua.m_Access;
					break;
				}
			}
		}
		
		// The root lists the storages: a user who may reach one of the resources may read it
		for ( int i = 0; iResult == -1 && uri.equals("/") && i < iSize; i++)
		{
			// The loop condition makes this pass run only when nothing matched and the uri is "/".
			// Any entry other than none, including readwrite, yields readonly here.
			for ( UserAccess ua : m_ResourceList.get(i).getAccessList() ) {
				String strUser = ua.m_strUser;
				if (((strUser.equals(user)) || (strUser.equals("%user%")) || (strUser.equals("everyone"))) && ua.m_Access != UserAccess.ACCESS.none)
					return UserAccess.ACCESS.readonly;
			}
		}
		
    	return access;
    }
    
	/**
	 * Walks resources in list order and returns the normalized path of the first one on which the
	 * user, "%user%" or "everyone" has readwrite access. A path holding the "?*" pattern is
	 * replaced by the first match from FindMatched when that is non-null. Returns null when no
	 * such resource exists.
	 */
	public String GetDefaultUploadDir(String user)
	{
		int iSize = m_ResourceList.size();
		if(user==null)
		{
			user="";
		}
		for ( int i = 0; i < iSize; i++)
		{
			ResourceAccess ra = m_ResourceList.get(i);
			ArrayList<UserAccess> alua = ra.getAccessList();
			int iUASize = alua.size();
			for ( int j = 0; j < iUASize; j++ ) {
				UserAccess ua = alua.get(j);
				String strUser = ua.m_strUser;
				
				if(((strUser.equals(user)) || (strUser.equals("%user%")) || (strUser.equals("everyone"))) && (ua.m_Access == UserAccess.ACCESS.readwrite) ){
					String strRes = ra.getResNormalized();
					if( strRes.contains("?*") ){
						ArrayList<String>  matchresource=FilePatternMatch.FindMatched(strRes, true);
						if(matchresource!=null)
						{
							strRes=matchresource.get(0);
						}
					}
					return strRes;
				}
			}
		}

	    return null;
	}
	
    /**
     * Passing a null listener removes the listener under that tag.
     */
    public void addRestartListener(String strTag, INeedRestartListener listener)
    {
    	if( listener != null ){
    		m_RestartListeners.put(strTag, listener);
    	} else {
    		m_RestartListeners.remove(strTag);
    	}
    }
    
    public void removeRestartListener(String strTag)
    {
   		m_RestartListeners.remove(strTag);
    }

    /**
     * Runs on the reload timer's thread, so listeners must not assume they are called on the main
     * thread.
     */
    private void notifyRestart(String strReason)
    {
    	for( Map.Entry<String, INeedRestartListener> entry : m_RestartListeners.entrySet())
    	{
    		entry.getValue().OnNeedRestart(strReason);
    	}
    }
    
    /**
     * Without this call onSharedPreferenceChanged never fires. SharedPreferences keeps listeners
     * only weakly, so this instance must stay referenced elsewhere while it is registered.
     */
    public void registerSettingChangedListener()
    {
		PreferenceManager.getDefaultSharedPreferences(m_context)
        .registerOnSharedPreferenceChangeListener(this);
    }
    
    public void unregisterSettingChangedListener()
    {
		PreferenceManager.getDefaultSharedPreferences(m_context)
        .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Derives the key bytes from a constant string through EncryptDecrypt. On any exception it
     * prints the stack trace and returns the input unchanged, so a stored value may hold the text
     * as given.
     */
    public static String EncryptPass( String strEncryt ) 
    {
    	try {  
    		String strKey = "DE.LL:04:08";
			byte[] baSecurity = EncryptDecrypt.getKeyData(strKey);
			return EncryptDecrypt.encrypt(strEncryt, baSecurity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strEncryt;
	}
    
    /**
     * Uses the same key derivation as EncryptPass; on any exception it returns the input
     * unchanged.
     */
    public static String DecryptPass( String strDecrypt ) 
    {
        try {
        	String strKey = "DE.LL:04:08";
			byte[] baSecurity = EncryptDecrypt.getKeyData(strKey);
	        return EncryptDecrypt.decrypt(strDecrypt, baSecurity);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return strDecrypt;
	}

	/**
	 * Pending reload timer, null when none is scheduled; it is read and set only while holding
	 * this object's lock.
	 */
	private Timer m_Timer = null;
	/**
	 * Groups collected since the timer was scheduled; the timer task passes them to LoadSettings
	 * and resets them to zero.
	 */
	private int   m_ReloadFlag = 0;
	
	/**
	 * Maps the changed key to exactly one group, sets that bit in both the reload and dirty sets,
	 * and schedules one reload when none is pending. For example, editing the port and then the
	 * root within three seconds creates one timer, one reload of FLAG_RESTART and one restart
	 * notice.
	 */
	@Override
	public synchronized void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {

		// SSL keys map to FLAG_SSL, and the prefixes below cover every indexed list key, such as
		// UserList_U3 or ResourceList_N.
		if( key.equals("prefServerIP") || key.equals("prefServerPort") || key.equals("prefServerRoot") || key.equals("prefMaxConnections") )
		{
			m_ReloadFlag |= FLAG_RESTART;
			m_iDirtyFlags |= FLAG_RESTART;
		}
		else if( key.equals("prefSSLEnable") || key.equals("prefSSLPort") || key.equals("prefSSLUseOurCert") || key.equals("prefSSLKeyStoreFile") || key.equals("prefSSLKeystoreType") || key.equals("prefSSLKeystorePassword") || key.equals("prefSSLKeyMngrPassword") )
		{
			m_ReloadFlag |= FLAG_SSL;
			m_iDirtyFlags |= FLAG_SSL;
		} 
		else if( key.equals("AllowedIPs") )
		{
			m_ReloadFlag |= FLAG_IPLIST;
			m_iDirtyFlags |= FLAG_IPLIST;
		} 
		else if( key.startsWith("UserList_") )
		{
			m_ReloadFlag |= FLAG_USERLIST;
			m_iDirtyFlags |= FLAG_USERLIST;
		} 
		else if( key.startsWith("ResourceList_") )
		{
			m_ReloadFlag |= FLAG_RESOURCELIST;
			m_iDirtyFlags |= FLAG_RESOURCELIST;
		}	
		else if( key.equals("prefEnableLog") || key.equals("prefLogDir") || key.equals("prefLogDays") )
		{
			m_ReloadFlag |= FLAG_LOG;
			m_iDirtyFlags |= FLAG_LOG;
		}
		else if( key.equals("prefAllowMsg") || key.equals("prefVibrate") || key.equals("prefPlaySound") || key.equals("prefMessageringtone") )
		{
			m_ReloadFlag |= FLAG_MESSAGE;
			m_iDirtyFlags |= FLAG_MESSAGE;
		}
		else if( key.equals("prefEnableDiscovery") || key.equals("prefDiscoveryAddress") || key.equals("prefDiscoveryPort") )
		{
			m_ReloadFlag |= FLAG_DISCOVERY;
			m_iDirtyFlags |= FLAG_DISCOVERY;
		}
		else 
		{
			// Any key not listed above, such as prefKeyAutoStart, reloads the basic group.
			m_ReloadFlag |= FLAG_BASIC;
			m_iDirtyFlags |= FLAG_BASIC;
		}
		
		// Later changes find the timer already set and only add their bits, which the pending task
		// picks up.
		if( m_Timer == null )
		{
			m_Timer = new Timer();
			m_Timer.schedule(new TimerTask()
			{

				@Override
				public void run() {
					// a change from now on sets a new timer, and is not lost
					int iReloadFlag;
					// Taking the flags, resetting them and clearing m_Timer under one lock means a
					// change arriving after this block schedules a new timer instead of being
					// lost. LoadSettings then takes the lock itself.
					synchronized( MySettings.this )
					{
						iReloadFlag = m_ReloadFlag;
						m_ReloadFlag = 0;
						m_Timer = null;
					}
					LoadSettings(iReloadFlag);
					// Only server or SSL changes ask listeners to restart; every other group takes
					// effect through the reloaded fields.
					if( (iReloadFlag & (FLAG_RESTART | FLAG_SSL)) != 0 )
					{
						notifyRestart("changed setting.");
					}
				}
				
			}, SETTING_UPDATE_DELAY * 1000);
		}
	}
	
	/**
	 * Reads each requested group from preferences, marks it loaded and clears its dirty bit, then
	 * writes the alternate INI file if any group was dirty on entry. backupToSDCARD calls
	 * LoadSettings(FLAG_ALL) when not every group is loaded; that sets m_iLoadedFlags to FLAG_ALL,
	 * so the nesting stops one level down. Always returns true.
	 */
	public synchronized boolean LoadSettings(int flags)
	{
		SharedPreferences settings = getSharedPreferences();
		int iDirtyFlags = m_iDirtyFlags;
		
		m_iLoadedFlags |= flags;
		if( (flags & FLAG_RESTART) != 0 )
		{
			m_prefServerRoot = settings.getString("prefServerRoot", "/");
			if( m_prefServerRoot.isEmpty() ) m_prefServerRoot = "/";
			m_strRootDir = m_prefServerRoot;
			m_strRootDir = m_strRootDir.replace(MySettings.SDCARD, MySettings.SDCARD_GET);				
			if( !m_strRootDir.endsWith("/") )
				m_strRootDir = m_strRootDir + "/";
			m_prefServerIP = settings.getString("prefServerIP", "any");
			m_hostname = WifiUtility.getLocalIpAddressByName(m_prefServerIP, m_context);
			// SaveSettings stores the port as a string, so getInt throws a ClassCastException; the
			// fallback then parses the string, turning "8080" into 8080. If both reads fail, the
			// previous port is kept.
			try {
				m_iPortServer = settings.getInt("prefServerPort", MyConstants.DEFAULT_SERVER_PORT);
			} catch( Exception ex ){
				try {
					m_iPortServer = Integer.parseInt( settings.getString("prefServerPort", "" + MyConstants.DEFAULT_SERVER_PORT) );
				} catch ( Exception ex2 ){}
			}
			// Stored as a string by SaveSettings, so it is parsed here.
			m_iMaxConnections = Integer.parseInt(settings.getString("prefMaxConnections", "" + MyConstants.DEFAULT_MAX_CONNECTIONS));
			m_iDirtyFlags &= ~FLAG_RESTART;
		}

		if( (flags & FLAG_SSL) != 0 )
		{
			m_prefSSLEnable 			= settings.getBoolean("prefSSLEnable", false);
			m_prefSSLUseOurCert 		= settings.getBoolean("prefSSLUseOurCert", true); 
			m_prefSSLKeyStoreFile 		= settings.getString("prefSSLKeyStoreFile", "");
			m_prefSSLKeystoreType 		= settings.getString("prefSSLKeystoreType", "BKS");
			m_prefSSLKeystorePassword 	= settings.getString("prefSSLKeystorePassword", "");
			m_prefSSLKeyMngrPassword 	= settings.getString("prefSSLKeyMngrPassword", "");
			m_iDirtyFlags &= ~FLAG_SSL;
		}
		
		if( (flags & FLAG_USERLIST) != 0 )
		{
			m_UserList = loadUserList( settings );
			m_iDirtyFlags &= ~FLAG_USERLIST;
		}
		
		if( (flags & FLAG_RESOURCELIST) != 0 )
		{
			m_ResourceList = loadResourceList( settings );
			m_iDirtyFlags &= ~FLAG_RESOURCELIST;
		}

		if( (flags & FLAG_IPLIST) != 0 )
		{
			m_AllowedIPs = loadIPListSet( settings );
			m_iDirtyFlags &= ~FLAG_IPLIST;
		}
		
		if( (flags & FLAG_BASIC) != 0 )
		{
			m_bNotifyStatus = settings.getBoolean("prefNotifyStatus", true);
			m_bUseHttpDigestAuth = settings.getBoolean("prefUseDigestAuth", true);
			m_bAllowDefaultHome = settings.getBoolean("prefDefaultHome", true);
			m_bAllowWebUpload = settings.getBoolean("prefWebUpload", true);
			m_bAllowDirectoryBrowsing = settings.getBoolean("prefDirectotyBrowsing", true);			
			m_bAllowDAVLock = settings.getBoolean("prefAllowDAVLock", true);

			m_prefKeyAutoStart =  settings.getBoolean("prefKeyAutoStart", true);
			m_prefKeyAutoStartByWifi = settings.getBoolean("prefKeyAutoStartByWifi", false);
			m_prefKeyWifiSSID = settings.getString("prefKeyWifiSSID", "[any]");
			m_prefKeyWifiLock = settings.getBoolean("prefKeyWifiLock", false);
			m_prefKeyKeepAlive = settings.getBoolean("prefKeyKeepAlive", false);

			m_iDirtyFlags &= ~FLAG_BASIC;
		}
		
		if( (flags & FLAG_MESSAGE) != 0 )
		{
			m_prefAllowMsg = settings.getBoolean("prefAllowMsg", true);
			m_prefVibrate = settings.getBoolean("prefVibrate", true);
			m_prefPlaySound = settings.getBoolean("prefPlaySound", true);
			m_prefMessageringtone = settings.getString("prefMessageringtone", "");
			m_iDirtyFlags &= ~FLAG_MESSAGE;
		}
		
		if( (flags & FLAG_LOG) != 0 )
		{
			// logger
			m_bLog = settings.getBoolean("prefEnableLog", true);  
			// Stored as a string, for example "7", and parsed here.
			m_prefLogDays = Integer.parseInt(settings.getString("prefLogDays", "7"));
			m_prefLogDir = settings.getString("prefLogDir", "[SDCARD]/weblog/");
			String strLogDir = m_prefLogDir.replace(MySettings.SDCARD, MySettings.SDCARD_GET);
			// The logger is set up again with the resolved directory on every log reload; the cast
			// requires the application context to be MyApp.
			MsgLogger logger = ((MyApp)m_context.getApplicationContext()).GetMsgLogger();
			if( logger != null ){
				logger.Init(strLogDir, null, m_prefLogDays, 0, 0);
			}
			m_iDirtyFlags &= ~FLAG_LOG;
		}

		if( (flags & FLAG_DISCOVERY) != 0 )
		{
			// discovery
			m_prefEnableDiscovery = settings.getBoolean("prefEnableDiscovery", true);  
			m_prefDiscoveryAddress = settings.getString("prefDiscoveryAddress", "224.0.0.52"); 
			m_prefDiscoveryPort = Integer.parseInt(settings.getString("prefDiscoveryPort", "5354"));
			m_iDirtyFlags &= ~FLAG_DISCOVERY;
		}

		// Uses the copy taken on entry, because the branches above have already cleared the bits
		// they reloaded.
		if( iDirtyFlags != 0 )
		{
			backupToSDCARD(false);
		}
		return true;
	}
	
    /**
     * Returns false without writing when none of the requested groups is loaded. Otherwise it
     * writes the requested scalar groups from their fields, and the list groups only when each is
     * loaded. Numbers go out as strings, the form LoadSettings parses, and apply() commits them
     * asynchronously. While the change listener is registered, every changed key comes back
     * through onSharedPreferenceChanged and schedules a reload.
     */
    public boolean SaveSettings(int flags) {
    	if( (m_iLoadedFlags & flags) == 0 ) return false;
    	
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor edit = settings.edit();
		if( (flags & FLAG_RESTART) != 0 )
		{
			edit.putString("prefServerRoot", m_prefServerRoot);
			edit.putString("prefServerIP", m_prefServerIP);
			edit.putString("prefServerPort", "" + m_iPortServer);
			edit.putString("prefMaxConnections", "" + m_iMaxConnections);
		}

		if( (flags & FLAG_SSL) != 0 )
		{
			edit.putBoolean("prefSSLEnable", m_prefSSLEnable);
			edit.putBoolean("prefSSLUseOurCert", m_prefSSLUseOurCert);
			edit.putString("prefSSLKeyStoreFile", m_prefSSLKeyStoreFile);
			edit.putString("prefSSLKeystoreType", m_prefSSLKeystoreType);
			edit.putString("prefSSLKeystorePassword", m_prefSSLKeystorePassword);
			edit.putString("prefSSLKeyMngrPassword", m_prefSSLKeyMngrPassword);
		}
		
		if( (flags & FLAG_USERLIST) != 0 )
		{
			if( (m_iLoadedFlags & FLAG_USERLIST) != 0 )
				saveUserList( edit, m_UserList );
		}
		
		if( (flags & FLAG_RESOURCELIST) != 0 )
		{
			if( (m_iLoadedFlags & FLAG_RESOURCELIST) != 0 )
				saveResourceList( edit, m_ResourceList );
		}

		if( (flags & FLAG_IPLIST) != 0 )
		{
			if( (m_iLoadedFlags & FLAG_IPLIST) != 0 )
				saveIPListSet( edit, m_AllowedIPs );
		}
		
		if( (flags & FLAG_BASIC) != 0 )
		{
			edit.putBoolean("prefNotifyStatus", m_bNotifyStatus);
			edit.putBoolean("prefUseDigestAuth", m_bUseHttpDigestAuth);
			edit.putBoolean("prefDefaultHome", m_bAllowDefaultHome);
			edit.putBoolean("prefWebUpload", m_bAllowWebUpload);
			edit.putBoolean("prefDirectotyBrowsing", m_bAllowDirectoryBrowsing);
			edit.putBoolean("prefAllowDAVLock", m_bAllowDAVLock);
			
			edit.putBoolean("prefKeyAutoStart", m_prefKeyAutoStart);
			edit.putBoolean("prefKeyAutoStartByWifi", m_prefKeyAutoStartByWifi);
			edit.putString("prefKeyWifiSSID", m_prefKeyWifiSSID);
			edit.putBoolean("prefKeyWifiLock", m_prefKeyWifiLock);
			edit.putBoolean("prefKeyKeepAlive", m_prefKeyKeepAlive);
		}

		if( (flags & FLAG_LOG) != 0 )
		{
			edit.putBoolean("prefEnableLog", m_bLog);
			edit.putString("prefLogDays", "" + m_prefLogDays);
			edit.putString("prefLogDir", m_prefLogDir);
		}
		
		if( (flags & FLAG_DISCOVERY) != 0 )
		{
			edit.putBoolean("prefEnableDiscovery", m_prefEnableDiscovery);
			edit.putString("prefDiscoveryAddress" , m_prefDiscoveryAddress);
			edit.putString("prefDiscoveryPort" , "" + m_prefDiscoveryPort);
		}
		
		if( (flags & FLAG_MESSAGE) != 0 )
		{
			edit.putBoolean("prefAllowMsg", m_prefAllowMsg);
			edit.putBoolean("prefVibrate", m_prefVibrate);
			edit.putBoolean("prefPlaySound", m_prefPlaySound);
			edit.putString("prefMessageringtone", m_prefMessageringtone);
		}

        edit.apply();		
		return true;
	}


	/**
	 * true selects setting.ini and false selects setting_a.ini, both in one folder under
	 * SDCARD_GET. That field is set only by the constructor, so a MySettings must exist first.
	 */
	private static String getSettingFile(boolean bNormal)
	{
		if( bNormal )
			return SDCARD_GET + "/BestDAV/setting.ini";
		else
			return SDCARD_GET + "/BestDAV/setting_a.ini";
	}
	
	/**
	 * True when either backup file exists, the same files restoreFromSDCARD tries.
	 */
	public static boolean canRestoreFromSDCARD()
	{
		File iniFile = new File( getSettingFile(true) );
		if( iniFile.exists() ) return true;
		iniFile = new File( getSettingFile(false) );
		return iniFile.exists();
	}
	
	/**
	 * Prefers the normal file and falls back to the alternate, returning false when neither
	 * exists. Every group is read with the same defaults as the preference path: the everyone and
	 * admin users, and default resources for "/". All groups are then marked loaded, copied into
	 * SharedPreferences, and the dirty bits are cleared.
	 */
	public synchronized boolean restoreFromSDCARD()
	{
		JIniFile jf = new JIniFile(getSettingFile(true));
		if( !jf.IsFileExist() )
		{
			jf = new JIniFile(getSettingFile(false));
			if( !jf.IsFileExist() ) return false;
		}
		
		m_prefServerRoot = jf.ReadString("server", "prefServerRoot", "/");
		if( m_prefServerRoot.isEmpty() ) m_prefServerRoot = "/";
		m_strRootDir = m_prefServerRoot;
		m_strRootDir = m_strRootDir.replace(MySettings.SDCARD, MySettings.SDCARD_GET);				
		if( !m_strRootDir.endsWith("/") )
			m_strRootDir = m_strRootDir + "/";
		m_prefServerIP = jf.ReadString("server", "prefServerIP", "any");
		m_hostname = WifiUtility.getLocalIpAddressByName(m_prefServerIP, m_context);
		m_iPortServer = jf.ReadInteger("server", "prefServerPort", MyConstants.DEFAULT_SERVER_PORT);
		m_iMaxConnections = jf.ReadInteger("server", "prefMaxConnections", MyConstants.DEFAULT_MAX_CONNECTIONS);
		
		m_prefSSLEnable 			= jf.ReadBool("SSL", "prefSSLEnable", false);
		m_prefSSLUseOurCert 		= jf.ReadBool("SSL", "prefSSLUseOurCert", true); 
		m_prefSSLKeyStoreFile 		= jf.ReadString("SSL", "prefSSLKeyStoreFile", "");
		m_prefSSLKeystoreType 		= jf.ReadString("SSL", "prefSSLKeystoreType", "BKS");
		
		m_prefSSLKeystorePassword 	= jf.ReadString("SSL", "prefSSLKeystorePassword", "");
		// The INI file holds SSL passwords encrypted, while SaveSettings writes them to
		// preferences as held in the fields.
		m_prefSSLKeystorePassword = DecryptPass(m_prefSSLKeystorePassword);
		m_prefSSLKeyMngrPassword 	= jf.ReadString("SSL", "prefSSLKeyMngrPassword", "");
		m_prefSSLKeyMngrPassword = DecryptPass(m_prefSSLKeyMngrPassword);

		// Same skipping and default-user rules as loadUserList, applied to the live list in place.
		m_UserList.clear();
		{
			int iSize = jf.ReadInteger("User_List", "UserList_N", 0);
			for( int i = 0; i < iSize; i++ )
			{
				String user = jf.ReadString("User_List", "UserList_U"+i, "");
				String pass = jf.ReadString("User_List", "UserList_P"+i, "");
				if( user.isEmpty() ) continue;
				
				pass = DecryptPass(pass);
				UserPass up = new UserPass(user, pass);
				m_UserList.add(up);
			}
			if( iSize > 0 )
			{
				boolean find_all = false;
				int iResultSize = m_UserList.size();
				for( int i = 0; i < iResultSize; i++ )
				{
					if( m_UserList.get(i).getUser().equals("everyone") )
					{
						find_all = true;
						break;
					}
				}
				if( !find_all )
				{
					UserPass up = new UserPass("everyone", "");
					m_UserList.add(up);
				}
			}
			else
			{
				UserPass up = new UserPass("admin", "admin");
				m_UserList.add(up);
				up = new UserPass("everyone", "");
				m_UserList.add(up);
			}
		}
		
		m_ResourceList.clear();
		{
			int iSize = jf.ReadInteger("Resource_List", "ResourceList_N", 0);
			for( int i = 0; i < iSize; i++ )
			{
				String res = jf.ReadString("Resource_List", "ResourceList_U"+i, "");
				String acs = jf.ReadString("Resource_List", "ResourceList_P"+i, "");
				if( res.isEmpty() ) continue;
				
				ResourceAccess ra = new ResourceAccess(res, acs);
				m_ResourceList.add(ra);
			}
			if( m_ResourceList.size() == 0 )
			{
				String strRoot = jf.ReadString("server", "prefServerRoot", "/");
				if( strRoot.isEmpty() ) strRoot = "/";
				InitResourceList( m_ResourceList, strRoot );
			}
		}
		
		// The IP set is stored as a count and indexed entries, with empty entries skipped on
		// reading.
		m_AllowedIPs = new HashSet<String>();
		{
			int iSize = jf.ReadInteger("IP_List", "IP_List_N", 0);
			for( int i = 0; i < iSize; i++ )
			{
				String res = jf.ReadString("IP_List", "IP_List_U"+i, "");
				if( res.isEmpty() ) continue;
				m_AllowedIPs.add(res);
			}
		}

		m_bNotifyStatus = jf.ReadBool("Basic", "prefNotifyStatus", true);
		m_bUseHttpDigestAuth = jf.ReadBool("Basic", "prefUseDigestAuth", true);
		m_bAllowDefaultHome = jf.ReadBool("Basic", "prefDefaultHome", true);
		m_bAllowWebUpload = jf.ReadBool("Basic", "prefWebUpload", true);
		m_bAllowDirectoryBrowsing = jf.ReadBool("Basic", "prefDirectotyBrowsing", true);
		
		m_bAllowDAVLock = jf.ReadBool("Basic", "prefAllowDAVLock", true);
		m_prefKeyAutoStart = jf.ReadBool("Basic", "prefKeyAutoStart", true);
		m_prefKeyAutoStartByWifi = jf.ReadBool("Basic", "prefKeyAutoStartByWifi", false);
		m_prefKeyWifiSSID = jf.ReadString("Basic", "prefKeyWifiSSID", "[any]");
		m_prefKeyWifiLock = jf.ReadBool("Basic", "prefKeyWifiLock", false);
		m_prefKeyKeepAlive = jf.ReadBool("Basic", "prefKeyKeepAlive", false);

		m_prefAllowMsg = jf.ReadBool("Message", "prefAllowMsg", true);
		m_prefVibrate = jf.ReadBool("Message", "prefVibrate", true);
		m_prefPlaySound = jf.ReadBool("Message", "prefPlaySound", true);
		m_prefMessageringtone = jf.ReadString("Message", "prefMessageringtone", "");

		m_bLog = jf.ReadBool("log", "prefEnableLog", true);  
		m_prefLogDays = jf.ReadInteger("log", "prefLogDays", 7);
		m_prefLogDir = jf.ReadString("log", "prefLogDir", "[SDCARD]/weblog/");
		String strLogDir = m_prefLogDir.replace(MySettings.SDCARD, MySettings.SDCARD_GET);
		
		m_prefEnableDiscovery = jf.ReadBool("discovery", "prefEnableDiscovery", true);  
		m_prefDiscoveryAddress = jf.ReadString("discovery", "prefDiscoveryAddress", "224.0.0.52"); 
		m_prefDiscoveryPort = jf.ReadInteger("discovery", "prefDiscoveryPort", 5354);
		
		// Sets up the logger again with the restored directory, as a log reload in LoadSettings
		// does.
		MsgLogger logger = ((MyApp)m_context.getApplicationContext()).GetMsgLogger();
		if( logger != null ){
			logger.Init(strLogDir, null, m_prefLogDays, 0, 0);
		}
				
		// Must come before SaveSettings, whose guard returns false for groups not marked as
		// loaded; dirty bits are cleared after saving because the values now match the file.
		m_iLoadedFlags = FLAG_ALL;
		SaveSettings(FLAG_ALL);
		m_iDirtyFlags = 0;
		return true;
	}
	
	/**
	 * Writes every group to the chosen INI file, encrypting the SSL and user passwords, and
	 * returns the result of UpdateFile. Any groups not yet loaded are loaded first, so default
	 * field values are not written over real settings.
	 */
	public synchronized boolean backupToSDCARD(boolean bNormal)
	{
		JIniFile jf = new JIniFile(getSettingFile(bNormal));
		
		if( m_iLoadedFlags != FLAG_ALL )
		{
			LoadSettings(FLAG_ALL);
		}
	
		jf.WriteString("server", "prefServerRoot", m_prefServerRoot);
		jf.WriteString("server", "prefServerIP", m_prefServerIP);
		jf.WriteInteger("server", "prefServerPort", m_iPortServer);
		jf.WriteInteger("server", "prefMaxConnections", m_iMaxConnections);
		
		jf.WriteBool("SSL", "prefSSLEnable", m_prefSSLEnable);
		jf.WriteBool("SSL", "prefSSLUseOurCert", m_prefSSLUseOurCert); 
		jf.WriteString("SSL", "prefSSLKeyStoreFile", m_prefSSLKeyStoreFile);
		jf.WriteString("SSL", "prefSSLKeystoreType", m_prefSSLKeystoreType);
		jf.WriteString("SSL", "prefSSLKeystorePassword", EncryptPass(m_prefSSLKeystorePassword));
		jf.WriteString("SSL", "prefSSLKeyMngrPassword", EncryptPass(m_prefSSLKeyMngrPassword));

		{
			int iSize = m_UserList.size();
			jf.WriteInteger("User_List", "UserList_N", iSize);
			for( int i = 0; i < iSize; i++ )
			{

				UserPass up = m_UserList.get(i);
				String pass = up.getPassword();
				pass = EncryptPass(pass);
				jf.WriteString("User_List", "UserList_U"+i, up.m_strUser);
				jf.WriteString("User_List", "UserList_P"+i, pass);
			}
		}		

		{
			int iSize = m_ResourceList.size();
			jf.WriteInteger("Resource_List", "ResourceList_N", iSize);
			for( int i = 0; i < iSize; i++ )
			{
				ResourceAccess ra = m_ResourceList.get(i);
				jf.WriteString("Resource_List", "ResourceList_U"+i, ra.getResource());
				jf.WriteString("Resource_List", "ResourceList_P"+i, ra.getAccesses());
			}
		}

		{
			// Writes the count first, then entries numbered from 0 in the set's iteration order,
			// matching what restoreFromSDCARD reads.
			int iSize = m_AllowedIPs.size();
			jf.WriteInteger("IP_List", "IP_List_N", iSize);
		}
		{
			int i = 0;
			for( String strIP : m_AllowedIPs )
			{
				jf.WriteString("IP_List", "IP_List_U"+i, strIP);
				i++;
			}
		}

		
		jf.WriteBool("Basic", "prefNotifyStatus", m_bNotifyStatus);
		jf.WriteBool("Basic", "prefUseDigestAuth", m_bUseHttpDigestAuth);
		jf.WriteBool("Basic", "prefDefaultHome", m_bAllowDefaultHome);
		jf.WriteBool("Basic", "prefWebUpload", m_bAllowWebUpload);
		jf.WriteBool("Basic", "prefDirectotyBrowsing", m_bAllowDirectoryBrowsing);
		
		jf.WriteBool("Basic", "prefAllowDAVLock", m_bAllowDAVLock);
		jf.WriteBool("Basic", "prefKeyAutoStart", m_prefKeyAutoStart);
		jf.WriteBool("Basic", "prefKeyAutoStartByWifi", m_prefKeyAutoStartByWifi);
		jf.WriteString("Basic", "prefKeyWifiSSID", m_prefKeyWifiSSID);
		jf.WriteBool("Basic", "prefKeyWifiLock", m_prefKeyWifiLock);
		jf.WriteBool("Basic", "prefKeyKeepAlive", m_prefKeyKeepAlive);

		jf.WriteBool("Message", "prefAllowMsg", m_prefAllowMsg);
		jf.WriteBool("Message", "prefVibrate", m_prefVibrate);
		jf.WriteBool("Message", "prefPlaySound", m_prefPlaySound);
		jf.WriteString("Message", "prefMessageringtone", m_prefMessageringtone);
		
		jf.WriteBool("log", "prefEnableLog", m_bLog);
		jf.WriteInteger("log", "prefLogDays", m_prefLogDays);
		jf.WriteString("log", "prefLogDir", m_prefLogDir);
		
		jf.WriteBool("discovery", "prefEnableDiscovery", m_prefEnableDiscovery);
		jf.WriteString("discovery", "prefDiscoveryAddress" , m_prefDiscoveryAddress);
		jf.WriteInteger("discovery", "prefDiscoveryPort" , m_prefDiscoveryPort);
		
		return jf.UpdateFile();
	}

	/**
	 * dataChanged only tells the Android backup service that data has changed; the app's backup
	 * agent performs the backup later, when the system runs it.
	 */
	public void backupToCloud()
	{
		if( mBackupManager == null )
		{
			mBackupManager = new BackupManager(m_context);
		}
		mBackupManager.dataChanged();		
	}
	
	public void restoreFromCloud()
	{
		if( mBackupManager == null )
		{
			mBackupManager = new BackupManager(m_context);
		}	
		// The observer overrides nothing, so restore progress and results are ignored.
		mBackupManager.requestRestore(new RestoreObserver(){});	
	}

}
