/*
 * Keeps an in-memory tree of path nodes that mirrors the file system, where each node holds a
 * client-set modification time, the file's own system time when that was set, and optional lock
 * data. Lookups walk '/'-separated segments down from m_root, and each directory keeps its
 * children sorted by name so they can be found by binary search. Lock, copy and delete calls count
 * unsaved changes in m_iChanged and save the tree once that count passes 500; finalize saves any
 * pending changes. The constructor loads the tree from a binary file on external storage.
 */
package com.zq.webdav.dav;

import android.os.Environment;

import com.zq.webdav.utility.Utility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

public class DAV_Properties
{
	/**
	 * Counts changes since the last save or load; both reset it to 0.
	 */
	protected long m_iChanged;
	protected PropFile m_root;
	@Override
	public void finalize() throws Throwable
	{
		try{
			if(m_iChanged > 0) saveToFile();
		}finally{ super.finalize(); }
	}

	/**
	 * Items being non-null marks a directory; Find, Add, AddReplace and Del rely on Items staying
	 * sorted by PropFileComparator.
	 */
	public class PropFile implements Cloneable
	{
		public String strName;
		public List<PropFile> Items;	//null - файл
		public long lLT_lastModified;
		/**
		 * The file's own lastModified at the moment lLT_lastModified was stored, used to tell
		 * whether the file changed afterwards.
		 */
		public long lLT_TimeOnSys;
		public DAV_LockInfo li;
		
		public PropFile(String strName, boolean isDir)
		{
			this.strName = strName;
			if(isDir) this.Items = new ArrayList<PropFile>(); else this.Items = null;
			this.lLT_lastModified = 0;
			this.lLT_TimeOnSys = 0;
			this.li = null;
		}
		public PropFile() {
			this.strName = null;
			this.Items = null;
			this.lLT_lastModified = 0;
			this.lLT_TimeOnSys = 0;
			this.li = null;
		}
		/**
		 * Object.clone is shallow, so the copy shares the same Items list and lock object.
		 */
		public Object clone()
		{
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}
		public boolean isDir() { return Items != null; }
		public void SetLastModifiedTime(long lLT_lastModified, long lLT_TimeOnSys)
		{
			this.lLT_lastModified = lLT_lastModified;
			this.lLT_TimeOnSys = lLT_TimeOnSys;
		}
		/**
		 * Depth 0 locks only this node, depth 1 locks this node and passes 0 to direct children,
		 * and -1 passes -1 to every descendant; e.g. depth 1 on /a with a/b/c locks a and b but
		 * not c.
		 */
		public boolean setLock(DAV_LockInfo li, int depth)
		{
			if(this.li == null) this.li = new DAV_LockInfo();
			boolean bhas = this.li.setLock(li);
			if(bhas && Items != null && (depth == 1 || depth == -1))
			{
				int size = Items.size();
				if(depth == 1) depth = 0;
				for(int i=0; i<size; i++) Items.get(i).setLock(li, depth);
			}
			return bhas;
		}
		public boolean setLock(String strInternalTokenID, int lock_scope, String owner_URI, String owner_principal, String lock_type, long timeout, int depth)
		{
			if(li == null) li = new DAV_LockInfo();
			boolean bhas = li.setLock(owner_URI, owner_principal, strInternalTokenID, lock_type, lock_scope, timeout, depth);
			if(bhas && Items != null && (depth == 1 || depth == -1))
			{
				int size = Items.size();
				if(depth == 1) depth = 0;
				for(int i=0; i<size; i++) Items.get(i).setLock(strInternalTokenID, lock_scope, owner_URI, owner_principal, lock_type, timeout, depth);
			}
			return bhas;
		}
		/**
		 * Recurses into children only when this node held the token, and drops li once no owners
		 * remain.
		 */
		public boolean setUnlock(String strInternalTokenID)
		{
			if(li == null) return true;
			boolean bhas = li.setUnlock(strInternalTokenID);
			if(!bhas) return true;
			if(bhas && Items != null)
			{
				int size = Items.size();
				for(int i=0; i<size; i++) Items.get(i).setUnlock(strInternalTokenID);
			}
			if(li.Owners.size() == 0) li = null;
			return bhas;
		}
		public PropFile Find(String strLName)
		{
			if(Items == null) return null;
			// Searches with a throwaway node carrying only the name, since the comparator looks at
			// strName alone.
			int Index = Collections.binarySearch(Items, new PropFile(strLName, false), new PropFileComparator());
			if(Index < 0) return null;
			return Items.get(Index);
		}
		/**
		 * Unlike Add, an existing entry is replaced by a fresh empty node, so its children, times
		 * and lock are lost.
		 */
		public PropFile AddReplace(String strName, boolean isDir)
		{
			if(Items == null) Items = new ArrayList<PropFile>();
			PropFile obj = new PropFile(strName, isDir);
			int Index = Collections.binarySearch(Items, obj, new PropFileComparator());
			// A negative result is -(insertion point)-1; e.g. searching "b" in [a, c] gives -2, so
			// it is inserted at index 1 and order is kept.
			if(Index < 0) Items.add(-Index-1, obj); else Items.set(Index, obj);
			return obj;
		}
		public PropFile Add(String strName, boolean isDir)
		{
			if(Items == null) Items = new ArrayList<PropFile>();
			PropFile obj = new PropFile(strName, isDir);
			int Index = Collections.binarySearch(Items, obj, new PropFileComparator());
			if(Index < 0) Items.add(-Index-1, obj);
			else obj = Items.get(Index);
			return obj;
		}
		public void Del(String strLName)
		{
			if(Items == null) return;
			int Index = Collections.binarySearch(Items, new PropFile(strLName, false), new PropFileComparator());
			if(Index < 0) return;
			Items.remove((Index));
		}
		
		/**
		 * Record layout: a marker selecting file (0x157C) or directory (0x157D), name, two longs,
		 * for directories a count followed by that many child records, then a marker for no lock
		 * (0x15E0) or lock data to follow (0x15E1). Any other marker throws.
		 */
		void load(DataInputStream is) throws IOException
		{	
			int fileSign = is.readInt();
			if(fileSign == 0x0000157C || fileSign == 0x0000157D)
			{
				this.strName = Utility.loadString(is);
				this.lLT_lastModified = is.readLong();
				this.lLT_TimeOnSys = is.readLong();
				if(fileSign == 0x0000157D)
				{
					int size = is.readInt();
					for(int i=0; i<size; i++)
					{
						PropFile obj = new PropFile();
						obj.load(is);
						if(this.Items == null) this.Items = new ArrayList<PropFile>();
						this.Items.add(obj);
					}
				}else
					this.Items = null;
				fileSign = is.readInt();
				if(fileSign == 0x000015E0 || fileSign == 0x000015E1)
				{
					if(fileSign == 0x000015E1) { this.li = new DAV_LockInfo(); this.li.load(is); }
					else this.li = null;
				}else
					throw new StreamCorruptedException("Bad file");
			}else
				throw new StreamCorruptedException("Bad file");
		}
	
		/**
		 * Сохраняет в файл
		 * @param os Output stream
		 * @throws IOException
		 */
		void save(DataOutputStream os) throws IOException
		{
			// Writes the same layout load reads, children in list order, so a saved tree reloads
			// still sorted.
			os.writeInt((Items == null) ? 0x0000157C : 0x0000157D);
			Utility.saveString(os, this.strName);
			os.writeLong(this.lLT_lastModified);
			os.writeLong(this.lLT_TimeOnSys);
			if(Items != null)
			{
				int size = Items.size();
				os.writeInt(size);
				for(int i=0; i<size; i++) Items.get(i).save(os);
			}
			os.writeInt((this.li == null) ? 0x000015E0 : 0x000015E1);
			if(this.li != null) this.li.save(os);
		}
	}
	class PropFileComparator implements Comparator<PropFile>
	{
		public int compare(PropFile a, PropFile b)
		{
			// Plain String.compareTo, so ordering is case-sensitive and by character code.
			return a.strName.compareTo(b.strName);
		}
	}
	public DAV_Properties()
	{
		m_root = new PropFile("/", true);
		m_iChanged = 0;
		loadFromFile();
	}
	/**
	 * StringTokenizer skips empty segments, so "//a/" and "/a" reach the same node, and "/" or ""
	 * returns m_root. With bCreateAbsent, missing middle segments become directories and only the
	 * last takes bFolderTail; e.g. "/sd/x.txt" on an empty tree creates directory sd and file
	 * x.txt.
	 */
	public PropFile FindItem(String folder, boolean bFolderTail, boolean bCreateAbsent)
	{
		StringTokenizer st = new StringTokenizer(folder, "/", false);
		PropFile pElem = m_root;
		while(st.hasMoreTokens())
		{
			String token = st.nextToken();
			PropFile pElemNext = pElem.Find(token);
			if(pElemNext == null)
			{
				if(!bCreateAbsent) return null;
				if(!st.hasMoreTokens()) pElem = pElem.Add(token, bFolderTail);
				else pElem = pElem.Add(token, true);
				if(pElem == null) return null;
			}else
				pElem = pElemNext;
		}
		return pElem;
	}
	/**
	 * Stores the current system time next to lLT so getLastModified can detect later outside
	 * edits; this bumps the counter but never saves by itself.
	 */
	public synchronized boolean setLastModified(File f, long lLT)
	{
		PropFile pFile = FindItem(f.getAbsolutePath(), f.isDirectory(), true);
		if(pFile != null)
		{
			pFile.SetLastModifiedTime(lLT, f.lastModified());
			++m_iChanged;
			return true;
		}
		return false;
	}
	public synchronized long getLastModified(File f)
	{
		PropFile pFile = FindItem(f.getAbsolutePath(), f.isDirectory(), false);
		// If the file changed on disk after the value was stored, the system time wins; e.g.
		// stored TimeOnSys 1000 with the file now at 2000 returns 2000.
		if(pFile == null || f.lastModified() != pFile.lLT_TimeOnSys) return f.lastModified();
		return pFile.lLT_lastModified;
	}
	public synchronized DAV_LockInfo getLockInfo(String strName)
	{
		PropFile pFile = FindItem(strName, false, false);
		if(pFile == null) return null;
		return pFile.li;
	}
	public synchronized boolean setLock(File f, DAV_LockInfo li, int depth)
	{
		// An infinite-depth lock needs a node for every existing entry, so the subtree is filled
		// in first for the recursive setLock to reach.
		if(f.isDirectory() && depth == -1) fillTree(f.getAbsolutePath());
		PropFile pFile = FindItem(f.getAbsolutePath(), f.isDirectory(), true);
		if(pFile == null) return false;
		boolean bhas = pFile.setLock(li, depth);
		// The counter grows only when the lock took effect.
		if(bhas && ++m_iChanged > 500) saveToFile();
		return bhas;
	}
	public synchronized boolean setLock(File f, String strInternalTokenID, int lock_scope, String owner_URI, String owner_principal, String lock_type, long timeout, int depth)
	{
		if(f.isDirectory() && depth == -1) fillTree(f.getAbsolutePath());
		PropFile pFile = FindItem(f.getAbsolutePath(), f.isDirectory(), true);
		if(pFile == null) return false;
		boolean bhas = pFile.setLock(strInternalTokenID, lock_scope, owner_URI, owner_principal, lock_type, timeout, depth);
		if(bhas && ++m_iChanged > 500) saveToFile();
		return bhas;
	}
	public synchronized boolean setUnlock(String strName, String strInternalTokenID, boolean isDirectory)
	{
		PropFile pFile = FindItem(strName, isDirectory, false);
		// A missing node or missing lock counts as already unlocked.
		if(pFile == null) return true;
		if(pFile.li == null) return true;
		boolean bhas = pFile.setUnlock(strInternalTokenID);
		if(bhas && ++m_iChanged > 500) saveToFile();
		return bhas;
	}
	public synchronized boolean copyProperty(String from, File toFile, boolean bMove)
	{
		return copyProperty(from, toFile.getAbsolutePath(), bMove);
	}
	/**
	 * The source must be a directory node; since that is checked first, the destination is created
	 * when absent. After a move the source node itself is deleted.
	 */
	public synchronized boolean copyProperty(String from, String to, boolean bMove)
	{
		PropFile fromF = FindItem(from, true, false);
		if(fromF == null || fromF.Items == null) return false;
		PropFile toF = FindItem(to, true, fromF.isDir());
		if(toF == null) return false;
		boolean bOk = copyProperty(fromF, toF, bMove);
		if(bMove) deleteProperty(from);
		return bOk;
	}
	protected boolean copyProperty(PropFile fromF, PropFile toF, boolean bMove)
	{
		boolean bOk = true;
		// Destination children are cleared first, so a copy replaces rather than merges.
		if(toF.Items != null) toF.Items.clear();
		if(fromF.Items != null)
		{
			for(PropFile v : fromF.Items)
			{
				PropFile res = toF.Add(v.strName, v.isDir());
				if(res != null)
				{
					PropFile src = v;
					res.lLT_lastModified = src.lLT_lastModified;
					res.lLT_TimeOnSys = src.lLT_TimeOnSys;
					// Lock data is cloned so source and destination don't share one lock object.
					if(src.li != null) res.li = (DAV_LockInfo)src.li.clone();
					if(src.isDir() && !copyProperty(src, res, bMove)) bOk = false;
				}else
					bOk = false;
			}
			// For a move, the source loses its children here, and the public overload then deletes
			// the source node.
			if(bMove) fromF.Items.clear();
		}else
			toF.Items = null;
		toF.lLT_lastModified = fromF.lLT_lastModified;
		toF.lLT_TimeOnSys = fromF.lLT_TimeOnSys;
		if(fromF.li != null) toF.li = (DAV_LockInfo)fromF.li.clone(); else toF.li = null;
		if(++m_iChanged > 500) saveToFile();
		return bOk;
	}
	/**
	 * "/" clears the whole tree except m_root; otherwise one trailing slash is dropped and the
	 * last segment is removed from its parent along with its subtree, e.g. "/a/b/" removes b from
	 * "/a".
	 */
	public synchronized void deleteProperty(String strName)
	{
		if(strName.equals("/"))
		{
			m_root.Items.clear();
			m_root.li = null;
			++m_iChanged;
		}else{
			if(strName.endsWith("/")) strName = strName.substring(0, strName.length()-1);
			PropFile pFile; String strCutName;
			int i = strName.lastIndexOf('/');
			if(i != -1){
				strCutName = strName.substring(i+1);
				pFile = FindItem(strName.substring(0, i), true, false);
			}else{
				pFile = m_root;
				strCutName = strName;
			}
			if(pFile != null)
			{
				pFile.Del(strCutName);
				if(++m_iChanged > 500) saveToFile();
			}
		}
	}
	/**
	 * Saves at once instead of waiting for the change threshold; the root's own lock is left as it
	 * was.
	 */
	public synchronized void deleteAllRecords()
	{
		m_root.Items.clear();
		saveToFile();
	}
	
	/**
	 * Add keeps existing nodes, so times and locks already recorded survive the fill; listFiles
	 * returning null ends that branch.
	 */
	private void fillTree(PropFile node, File f)
	{
		File[] children = f.listFiles();
		if(children == null) return;
		for(File v : children)
		{
			PropFile pn = node.Add(v.getName(), v.isDirectory());
			if(v.isDirectory()) fillTree(pn, v);
		}
	}
	private void fillTree(String strFolder)
	{
		PropFile node = FindItem(strFolder, true, true);
		File f = new File(strFolder);
		if(node == null || !f.isDirectory()) return;
		fillTree(node, f);
	}
	
	final static int DATABASE_VERSION = 1;
	
	/**
	 * Creates the data folder when it is missing and returns the path of the database file inside
	 * it.
	 */
	private String getFile()
	{
		String dataRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		if(!dataRoot.endsWith("/")) dataRoot += "/";
		dataRoot += "BestDAV";
		File f = new File(dataRoot);
		if(!f.exists()) f.mkdirs();
		return dataRoot + "/Properties.db";
	}

	/**
	 * Writes a header marker, a version int and the tree to a ".tmp" file first, so a failed write
	 * leaves the previous database untouched.
	 */
	public boolean saveToFile()
	{
		String dataRoot = getFile();
		DataOutputStream os = null;
		FileOutputStream fs = null;
		try {
			// written beside the old file, which a whole new one replaces below
			fs = new FileOutputStream(dataRoot + ".tmp");
			os = new DataOutputStream(fs);
			os.writeInt(0x55AA0123);	//My file
			os.writeInt(0x00010001);	//Версия программы
			m_root.save(os);
			m_iChanged = 0;
			os.flush();
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if(os != null) os.close();
			} catch (IOException e) {
			}
			try {
				if(fs != null) fs.close();
			} catch (IOException e) {
			}
		}
		// The result of the rename is the result of the save.
		return new File(dataRoot + ".tmp").renameTo(new File(dataRoot));
	}

	/**
	 * Returns false for a missing file, a wrong header or any exception while reading.
	 */
	public boolean loadFromFile()
	{
		String dataRoot = getFile();
		File f = new File(dataRoot);
		if(!f.exists()) return false;
		DataInputStream is = null;
		InputStream fs = null;
		try {
			fs = new FileInputStream(f);
			is = new DataInputStream(fs);
			int fileSign = is.readInt();
			if(fileSign == 0x55AA0123)
			{	
				// The version int is read and not checked.
				is.readInt();
				m_root.load(is);
				m_iChanged = 0;
			}else
				throw new StreamCorruptedException("Bad file");
		}catch (StreamCorruptedException e)
		{
			return false;
		} catch (IOException e) {
			return false;
		} catch(Exception e)
		{
			return false;
		}finally
		{
			try {
				if(fs != null) fs.close();
			} catch (IOException e) {
			}
			try {
				if(is != null) is.close();
			} catch (IOException e) {
			}
		}
		return true;
	}
}
