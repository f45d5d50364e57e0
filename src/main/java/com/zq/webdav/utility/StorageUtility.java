/*
 * Finds writable storage volumes, gives each a virtual folder name such as "/_SDCARD_/", and
 * translates paths between those names and real locations. The first call to any getter runs
 * getStorageListInner. It builds the volume list from the default external storage, from vold
 * mounts in /proc/mounts and from mount points declared in /system/etc/vold.fstab, then derives
 * the special-dir table. Both results stay cached in static fields. The same scan sets
 * m_iReplaceLagacyDir, which getRealPath later uses to map between the two emulated storage paths,
 * and isExcluded builds on getRealPath and the special dirs to hide entries when browsing "/" or
 * "/storage/".
 */
package com.zq.webdav.utility;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

public class StorageUtility 
{

	/**
	 * Both lists are null until getStorageListInner first runs; each getter checks for null to
	 * trigger that scan.
	 */
	private static List<StorageInfo> m_Storages;
	private static List<SpecialDir> m_SpecialDirs;
	
	/**
	 * 0 means no mapping. 1 rewrites "/storage/emulated/legacy" prefixes to "/storage/emulated/0",
	 * and 2 does the reverse, so the default storage's own form wins.
	 */
	public static int m_iReplaceLagacyDir = 0;
	/**
	 * When true, the scan also publishes each storage's DCIM directory as a photo special dir.
	 */
	private static boolean m_bSupportPhotoDir;
	
	/**
	 * Looks up a volume by its label, which has the "/_SDCARD_/" form with both slashes. Returns
	 * null if the scan found nothing or no label matches.
	 */
	public static String getVolumePath(String label)
	{
		if(m_Storages == null)
		{
			// Initialize
			getStorageListInner(true);
		}
		
		if(m_Storages == null)
			return null;
		
		final int cnt = m_Storages.size();
		for(int i=0; i<cnt ; i++)
		{
			StorageInfo storage = m_Storages.get(i);
			if(storage.label.equals(label))
			{
				return storage.path;
			}
		}
		
		return null;
	}
	
	public static List<StorageInfo> getStorageList()
	{
		if(m_Storages == null)
		{
			getStorageListInner(true);
		}
		
		return m_Storages;
	}
	
	public static List<SpecialDir> getSpecialDirs()
	{
		if(m_SpecialDirs == null)
		{
			getStorageListInner(true);
		}
		
		return m_SpecialDirs;
	}
	
	/**
	 * initial adds the default external storage first; without it only vold volumes are
	 * considered. Each run rebuilds both cached lists from scratch.
	 */
	public static void getStorageListInner(boolean initial)
	{
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		
		// listVoldPaths holds fstab mount points used to confirm scanned volumes. sVoldPaths holds
		// paths already added, so a mount point is listed once.
		ArrayList<String> listVoldPaths = new ArrayList<String>();
		HashSet<String> sVoldPaths = new HashSet<String>();
		
		int count = 1;
		boolean bDefaultSCard = false;
		
		// As we scan new storages, we use "count" to calculate the sequence number of _SDCARD_,
		// _SDCARD2_, etc.
		
		if(initial)		// Add the default external storage
		{
			final String DEFAULT_PATH = Environment.getExternalStorageDirectory().getPath();
			boolean bRemovable = Environment.isExternalStorageRemovable();
			
			final String state = Environment.getExternalStorageState();
			boolean bIsReadonly = state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
	
			boolean bAvailable = state.equals(Environment.MEDIA_MOUNTED) || bIsReadonly;
	
			if (bAvailable)
			{
				bDefaultSCard = true;
				
				// If the default path is one emulated form and the other form also exists, record
				// which way getRealPath should rewrite.
				if(DEFAULT_PATH.equals("/storage/emulated/0"))
				{
					if((new File("/storage/emulated/legacy")).exists())
						m_iReplaceLagacyDir = 1;
				}
				else if(DEFAULT_PATH.equals("/storage/emulated/legacy"))
				{
					if((new File("/storage/emulated/0")).exists())
						m_iReplaceLagacyDir = 2;
				}
				
				String default_path = DEFAULT_PATH;
				
				// Every stored path ends in "/" so set lookups, the fstab comparison and the
				// prefix tests in the path mapping all agree.
				if(default_path.endsWith("/") == false)
					default_path += "/";
				
				sVoldPaths.add(default_path);
				
				list.add(new StorageInfo(default_path, bIsReadonly, bRemovable, count, true));
				// count numbers removable volumes only. The first one takes 1, the unnumbered
				// label, and the next ones 2, 3 and so on.
				if(bRemovable)
					++count;
			}


		}
		
		
		try
		{
			Scanner mountScan = new Scanner(new File("/proc/mounts"));
	
			while (mountScan.hasNext())
			{
				final String strLine = mountScan.nextLine();
				// Lines of /proc/mounts read "device mountpoint fstype options ...". The second
				// token is the mount point and the fourth holds the comma-separated options.
				if (strLine.startsWith("/dev/block/vold/"))
				{
					if (strLine.contains("vfat") || strLine.contains("/mnt"))
					{
	
						// These substrings mark secure, app container, obb, device-mapper and
						// tmpfs mounts, which are skipped as volumes.
						if (strLine.contains("/mnt/secure"))
							continue;
						if (strLine.contains("/mnt/asec"))
							continue;
						if (strLine.contains("/mnt/obb"))
							continue;
						if (strLine.contains("/dev/mapper"))
							continue;
						if (strLine.contains("tmpfs"))
							continue;
	
						StringTokenizer tokens = new StringTokenizer(strLine, " ");
						
						@SuppressWarnings("unused")
						String unused = tokens.nextToken();
						String newVoldSDCardPath = tokens.nextToken(); //mount point
						
						if (newVoldSDCardPath.endsWith("/") == false)
							newVoldSDCardPath += "/";
							
						// Skips a mount point already taken, such as the default storage, so it
						// gets no second label.
						if (!sVoldPaths.contains(newVoldSDCardPath))				
						{
							unused = tokens.nextToken(); //file system
							String sOptions = tokens.nextToken(); //readonly?			
							List<String> flags = Arrays.asList(sOptions.split(","));

				            boolean bIsReadonly = flags.contains("ro");
				            
				            sVoldPaths.add(newVoldSDCardPath);				            
				            // Scanned volumes are always flagged removable, so they get
				            // "/_EXT_SD.../" labels. With a non-removable default, count is still
				            // 1, so the first takes "/_EXT_SD_/" and the next "/_EXT_SD2_/".
				            list.add(new StorageInfo(newVoldSDCardPath, bIsReadonly, true, count, false));
				            ++count;    
				            
				        }
						
			         }
				}
			}
			mountScan.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		try
		{
			
			// Lines of the form "dev_mount <label> <mount_point> ..." give the third
			// space-separated token as the mount point. Each file read has its own try, so a
			// missing file only leaves its own list empty.
			Scanner fstabScan = new Scanner(new File("/system/etc/vold.fstab"));

			while (fstabScan.hasNext())
			{
				String strLine = fstabScan.nextLine();
				if (strLine.startsWith("dev_mount"))
				{
					String[] tokens = strLine.split(" ");
	
					String sMountPoint = tokens[2];
					
					if (sMountPoint.endsWith("/") == false)
						sMountPoint += "/";
						
					listVoldPaths.add(sMountPoint);
				}
			}
			fstabScan.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		// Keeps only scanned volumes whose mount point is also declared in vold.fstab; starting at
		// 1 spares the default entry at index 0. If vold.fstab couldn't be read, every scanned
		// volume is dropped. The decrement after remove re-checks the element that shifted into
		// slot i.
		for(int i=bDefaultSCard ? 1 : 0; i<list.size() ; i++)
		{
			StorageInfo info = list.get(i);
			if(listVoldPaths.contains(info.path) == false)
			{
				list.remove(i);
				--i;
			}
		}
		
		// remove directories that cannot be accessed
		for (int i = 0; i < list.size(); i++)
		{
			StorageInfo info = list.get(i);
			
			File root = new File(info.path);
			// A volume stays only if its root exists, is a directory and is writable; this applies
			// to the default storage too.
			if (root.exists() && root.isDirectory() && root.canWrite())
				continue;
			
			list.remove(i--);
		}
		
		m_Storages = list;
		// Storage roots go first, in list order, with their labels as names. Photo dirs are
		// appended after them, which getDisplayName relies on.
		m_SpecialDirs = new ArrayList<SpecialDir>();
		
		int cnt = m_Storages.size();
		for(int i=0; i<cnt ; i++)
		{
			StorageInfo storage = m_Storages.get(i);
			m_SpecialDirs.add(new SpecialDir(storage.label, storage.path));
		}
		
		
		//
		// Expose the DCIM directory of each storage as a special dir
		// named _PHOTO_/, _PHOTO1_/, etc.
		//
		if(m_bSupportPhotoDir)
		{
			// cntPhotoDir counts only storages that have a DCIM folder, so names have no gaps: the
			// first found is "/_PHOTO_/" and the second "/_PHOTO1_/".
			for(int i=0, cntPhotoDir=0; i<cnt ; i++)
			{
				StorageInfo storage = m_Storages.get(i);
				
				File root = new File(storage.path + File.separator + "DCIM");
				if(root.isDirectory() == false)
					continue;
				
				String name = cntPhotoDir == 0 ? "/_PHOTO_/" : ("/_PHOTO" + cntPhotoDir + "_/");
				
				String canonical_path;
				try 
				{
					// The canonical form resolves links so the photo path lines up with what
					// getRealPath produces; the absolute path is the fallback.
					canonical_path = root.getCanonicalPath();
				} 
				catch (IOException e) 
				{
					canonical_path = root.getAbsolutePath();
				}
				
				if(canonical_path.endsWith("/") == false)
					canonical_path += "/";
				
				m_SpecialDirs.add(new SpecialDir(name, canonical_path));
				
				++cntPhotoDir;
			}
		}
		
	}
	
	/**
	 * Immutable description of one volume. label is derived once, at construction, from removable
	 * and number.
	 */
	public static class StorageInfo
	{
		public final String path;
    	public final boolean readonly;
    	public final boolean removable;
    	public final int number;
    	public final boolean isDefault;
    	public final String label;
    	
    	StorageInfo(String path, boolean readonly, boolean removable, int number, boolean isDefault)
    	{
			this.path = path;
			this.readonly = readonly;
			this.removable = removable;
			this.number = number;
			this.isDefault = isDefault;
			this.label = getDisplayName();
		}
    	
		/**
		 * Non-removable volumes get "/_SDCARD_/" or "/_SDCARDn_/", removable ones "/_EXT_SD_/" or
		 * "/_EXT_SDn_/". n appears only above 1, so removable number 3 gives "/_EXT_SD3_/" and
		 * number 1 gives "/_EXT_SD_/".
		 */
		private String getDisplayName()
		{
			if(removable == false)
    		{
				if(number > 1)
				{
					return "/_SDCARD" + number + "_/";
				}
				else
				{
					return "/_SDCARD_/";
				}
    		}
    		else
    		{
    			if(number > 1)
				{
					return "/_EXT_SD" + number + "_/";
				}
				else
				{
					return "/_EXT_SD_/";
				}
    		}
    			
		}
		
	}
	
	/**
	 * Pairs a virtual name with a real directory. As built by the scan, both end in "/", so a
	 * prefix on one maps cleanly to the other.
	 */
	public static class SpecialDir
    {
    	public final String Path;
    	public final String Name;
    	
    	SpecialDir(String name, String path)
    	{
    		this.Path = path;
    		this.Name = name;
    	}
    }
	
	/**
	 * Only paths starting with "/_" are candidates, and the added slash lets "/_SDCARD_" match the
	 * name "/_SDCARD_/". With "/_SDCARD_/" mapped to "/storage/emulated/0/", "/_SDCARD_/Pictures"
	 * becomes "/storage/emulated/0/Pictures/". The first entry whose name is a prefix wins, and
	 * unknown names come back unchanged apart from the slash.
	 */
	public static String getNormalizedPath(String path)
	{
		// Normalize special path; that is, convert
		// the virtual path to actual path.
		
		if(path.startsWith("/_") == false)
			return path;
		
		if(path.endsWith("/") == false)
			path += "/";
		
		List<SpecialDir> listSpecDirs = getSpecialDirs();
		if(listSpecDirs != null)
		{
			int cntSpecDir = listSpecDirs.size();
			for(int i=0; i<cntSpecDir ; i++)
			{
				SpecialDir specDir = listSpecDirs.get(i);

				if(path.startsWith(specDir.Name))
				{
					return path.replace(specDir.Name, specDir.Path);
				}
			}
		}
		
		return path;
	}
	
	public static String getDisplayName(String path)
	{
		// Convert an actual path to its virtual path.
		// For example, convert "/storage/emulated/0/Pictures" to
		//   		"/_SDCARD_/Pictures"
		List<SpecialDir> listSpecDirs = getSpecialDirs();
	
		if(listSpecDirs != null)
		{
			// Scans from the end so photo dirs, appended last, win over the storage root that
			// contains them. A path starting with a photo dir's Path therefore shows under
			// "/_PHOTO_/" rather than under its volume. Real paths outside every special dir come
			// back unchanged.
			for(int i=listSpecDirs.size()-1; i>=0 ; i--)
			{
				SpecialDir specDir = listSpecDirs.get(i);

				if(path.startsWith(specDir.Path))
				{
					return specDir.Name + path.substring(specDir.Path.length());
				}
			}
		}
		
		return path;
	}
	
	/**
	 * Resolves virtual names first, then canonicalizes through the parent directory. If that
	 * throws it tries the whole file, and if that throws too the normalized path is kept.
	 * Canonical paths lose a trailing slash, so it is restored when the input had one, which lets
	 * isExcluded compare the result with its input directly.
	 */
	public static String getRealPath(String path)
    {
    	// Get real path.
    	// For example, convert "/storage/emulated/legacy/Pictures" to
    	//   		"/storage/emulated/0/Pictures"
    	
    	boolean bEndsWithSlash = path.endsWith("/");
    	
    	path = getNormalizedPath(path);
    	
    	File file = new File(path);
    	
    	try 
    	{
    		if(file.getParent() != null)
    			path = new File(file.getParentFile().getCanonicalFile(), file.getName()).getCanonicalPath();
    		else
    			path = file.getCanonicalPath();
		} 
    	catch (IOException e) 
    	{
    		try 
    		{
				path = file.getCanonicalPath();
			}
    		catch (IOException e1) 
			{
			}
		}
		
    	// Map between the legacy and the /0 emulated storage paths
		if(m_iReplaceLagacyDir == 1)
		{
			// In mode 1, "/storage/emulated/legacy/DCIM" becomes "/storage/emulated/0/DCIM"; mode
			// 2 maps the same suffix the other way.
			if(path.startsWith("/storage/emulated/legacy"))
			{
				path = "/storage/emulated/0" +
									 path.substring("/storage/emulated/legacy".length());
			}
    	}
    	else if(m_iReplaceLagacyDir == 2)
    	{
    		if(path.startsWith("/storage/emulated/0"))
			{
				path = "/storage/emulated/legacy" + 
						path.substring("/storage/emulated/0".length());
			}
    	}
    	
    	if(bEndsWithSlash && path.endsWith("/") == false)
			path += "/";
		
		return path;
    }
	
	/**
	 * Decides whether sub_dir, a listed child of added_dir, is hidden; only the parents "/" and
	 * "/storage/" hide anything.
	 */
	public static boolean isExcluded(String added_dir, String sub_dir)
    {
    	// Doesn't allow to browse into "/" except for /sdcard/ etc.
    	// Doesn't allow to browse into "/storage/" except for /<vold>/ etc.
		if(added_dir.equals("/"))
		{
			// Under "/", a virtual name is shown if it starts with a known special dir name.
			// Otherwise it falls through to the prefix test below, which it can't match, so an
			// unknown "/_XYZ/" is shown too.
			if(sub_dir.startsWith("/_"))
			{
				List<SpecialDir> listSpecDirs = getSpecialDirs();
				if(listSpecDirs != null)
				{
					int cntSpecDir = listSpecDirs.size();
					
					if(sub_dir.endsWith("/") == false)
						sub_dir += "/";
					
					for(int i=0; i<cntSpecDir ; i++)
					{
						SpecialDir specDir = listSpecDirs.get(i);

						if(sub_dir.startsWith(specDir.Name))
						{
							return false;
						}
					}
				}
		
			}
			else
			{
				// The slash is added before getRealPath, which keeps it, so the equality check
				// below fails only when canonicalization moved the path.
				if(sub_dir.endsWith("/") == false)
					sub_dir += "/";
				
				String dir = getRealPath(sub_dir);
				
				// Hide real paths already reachable through a special dir,
				// and paths that resolve somewhere else (symlinks).
				List<SpecialDir> listSpecDirs = getSpecialDirs();
				if(listSpecDirs != null)
				{
					int cntSpecDir = listSpecDirs.size();
					for(int i=0; i<cntSpecDir ; i++)
					{
						SpecialDir specDir = listSpecDirs.get(i);
	
						if(dir.startsWith(specDir.Path))
						{
							return true;
						}
					}
				}
				
				if(dir.equals(sub_dir) == false)
					return true;
			}
			
        	// System and mount roots stay hidden at the top level even when they resolve to
        	// themselves.
        	return sub_dir.startsWith("/mnt/") ||
        		   sub_dir.startsWith("/sys/") ||
        		   sub_dir.startsWith("/system/") ||
        		   sub_dir.startsWith("/dev/") ||
        		   sub_dir.startsWith("/acct/") ||
        		   sub_dir.startsWith("/cache/") ||
        		   sub_dir.startsWith("/root/") ||
        		   sub_dir.startsWith("/sbin/") ||
        		   sub_dir.startsWith("/storage/") ||
        		   sub_dir.startsWith("/proc/");
        		  
    	}
		else if(added_dir.equals("/storage/"))
    	{
			if(sub_dir.endsWith("/") == false)
				sub_dir += "/";
			
    		// Under "/storage/", an entry is hidden when its real path differs from it, so a link
    		// shows only through its target.
    		return getRealPath(sub_dir).equals(sub_dir) == false;
    	}
    	
    	return false;
    }
	
	/**
	 * Canonicalizes the parent first so links higher in the path don't count; true then means the
	 * last component itself resolves elsewhere. Either IOException yields false.
	 */
	public static boolean isSymlink(File f)
    {
    	String parent = f.getParent();
    	
    	if(parent != null)
    	{
    		try
    		{
    			f = new File(f.getParentFile().getCanonicalFile(), f.getName());
    		}
    		catch(IOException e)
    		{
    			return false;
    		}
    	}
    	
    	try
    	{
    		return f.getCanonicalFile().equals(f.getAbsoluteFile()) == false;
    	}
    	catch(IOException e)
    	{
    		return false;
    	}
    }
	
	/**
	 * Logs the real path of several common storage locations for comparison.
	 */
	public static void TestSymLink()
	{
		String paths_emulated[] = {"/sdcard/", "/mnt/sdcard/", 
				"/storage/sdcard0/",
				"/storage/emulated/legacy/",
				"/storage/emulated/0/",
				"/mnt/sdcard/ext_sd",
				"/mnt/external",
				"/mnt/extSdCard",
				"/mnt/sdcard/external_sd"};
		
		for(int i=0; i<paths_emulated.length ; i++)
		{
			String path = getRealPath(paths_emulated[i]);
			Log.d("BestDAV", "CanonicalPath: " + paths_emulated[i] + "\t=" + 
							path + "\n");
		}
		
	}
	
	/**
	 * Logs isExcluded results for the same candidates under "/" and under "/storage/".
	 */
	public static void TestExclude()
	{
		String paths_emulated[] = {
				"/_SDACRD_/",
				"/sdcard/", "/mnt/sdcard/", 
				"/storage/sdcard0/",
				"/storage/emulated/legacy/",
				"/storage/emulated/0/"};
		
		for(int i=0; i<paths_emulated.length ; i++)
		{
			Log.d("BestDAV", "Exclude of /: " + paths_emulated[i] + "\t=" + 
							isExcluded("/", paths_emulated[i]) + "\n");
		}
		
		for(int i=0; i<paths_emulated.length ; i++)
		{
			Log.d("BestDAV", "Exclude of /storage: " + paths_emulated[i] + "\t=" + 
							isExcluded("/storage/", paths_emulated[i]) + "\n");
		}
		
		
	}
	
	/**
	 * Logs every storage and special dir beside its resolved real path; this triggers the scan if
	 * it has not run yet.
	 */
	public static void Test()
	{
		Log.d("BestDAV", "Storages:\n");
		
		List<StorageInfo> listStorages = getStorageList();
		for(int i=0; i<listStorages.size() ; i++)
		{
			StorageInfo storage = listStorages.get(i);
			Log.d("BestDAV", storage.getDisplayName() + 
					"=" + storage.path +
					"(=" + getRealPath(storage.path) + ")" +
					"\n");
		}
		
		Log.d("BestDAV", "Speical Directories:\n");
		List<SpecialDir> listSpecDirs = StorageUtility.getSpecialDirs();
		for(int i=0; i<listSpecDirs.size() ; i++)
		{
			SpecialDir specDir = listSpecDirs.get(i);
			
			Log.d("BestDAV", specDir.Name + 
					"=" + specDir.Path +
					"(=" + getRealPath(specDir.Path) + ")" +
					"\n");
		}
	}
	
}
