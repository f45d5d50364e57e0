/*
 * Keeps WebDAV-style lock entries in an SQLite table keyed by full path. Each row holds a lock
 * type, scope, depth and a csv list of owners with their tokens and expiry times. A sorted
 * in-memory cache holds the rows of one folder: the folder's own row and every row under it.
 * getRecords loads that cache, and getLockInfoFromCache reloads it whenever a path falls outside
 * the cached folder. setLock and setUnlock read an entry through the cache, change its owner list
 * in LockInfo, then write it back through setLockInfo, which updates or inserts the row and keeps
 * the cache sorted. Directory copy and move load the source folder, write clones under the new
 * prefix, and a move then deletes the source rows.
 */
package com.zq.webdav.dav;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zq.webdav.app.MyConstants;
import com.zq.webdav.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DAV_DB_Lock {
	//lock info table
	static final int DATABASE_VERSION = 3;
	public static final String TABLE_NAME = "dav_lock";
    public static final String COL_ID= "_id";            //entry full path
    public static final String COL_LOCK_TYPE= "lock_type";    //lock type
    public static final String COL_LOCK_SCOPE= "lock_scope";    //lock scope
    public static final String COL_LOCK_DEPTH= "lock_depth";    //lock depth: -1 for unlimited
    /**
     * Holds the owner records as produced by LockInfo.getCsvOwners and read back by
     * parseCsvOwners.
     */
    public static final String COL_LOCK_OWNER= "lock_owner";    //lock owner info and timeouts
	
    /**
     * No real path equals this or starts with it plus "/", so IsUnderPrefix fails against it and
     * the next cache lookup reloads from the database. A null m_Cache_Path is different: it stands
     * for a cache of the whole table.
     */
    private final String NOT_DEFINED_PATH="?/*<>"; //?* are invalid path characters
    
	protected final Context m_context;
    protected DatabaseHelper m_dbHelper=null;
    protected SQLiteDatabase m_DB=null;
    
//******************************************************************Constructor and (De)Initialize********************************
    public DAV_DB_Lock(Context context) {
        this.m_context = context;
        m_dbHelper = new DatabaseHelper(m_context);
        m_Cache_Props=new ArrayList<>();
        m_Cache_Path=NOT_DEFINED_PATH;  //no folder cached yet
    }
    /**
     * Releases the helper's database when the object is collected, in case close was never called.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }
    /**
     * getWritableDatabase runs onCreate or onUpgrade on first use. Failures are swallowed and
     * leave m_DB null, and the other methods call open again whenever they find it null.
     */
    public  DAV_DB_Lock open(){
        try{
            m_DB= m_dbHelper.getWritableDatabase();
        }catch(Exception ignored){}
        return this;
    }
    /**close database*/
    public void close() {
    	// The null check makes repeated calls harmless, and resetting m_DB makes the next use
    	// reopen.
    	if(m_DB!=null) {
        	try{
        		m_dbHelper.close();
        	}catch(Exception ignored) {
        	}
        	m_DB=null;
    	}
    }

//******************************************************************Convenience functions********************************

    /**
     * set lock by path and owner
     * @param path file path
     * @param lockType "write" only no read lock here
     * @param lockScope 0 none (rejected), 1 shared, 2 exclusive
     * @param LockOwner owner string
     * @param lockUsername username
     * @param lockToken token
     * @param LockTimeOut absolute expiry time for this token
     * @param lockDepth depth
     * @return true for success
     */
    public boolean setLock(String path, String lockType,int lockScope,String LockOwner,String lockUsername, String lockToken,long LockTimeOut,int lockDepth){
        // The cache returns its own object, so li.setLock changes the cached entry in place before
        // setLockInfo writes it and replaces the same cache slot.
        LockInfo li=getLockInfoFromCache(path);

        // A fresh entry has scope 0 and no owners, so any nonzero scope can take it.
        if(null==li){
            li=new LockInfo();
            li.COL_ID=path;
        }

        // LockInfo.setLock refuses scope 0, a conflicting scope, and an exclusive refresh with an
        // unknown token.
        if(!li.setLock(LockOwner,lockUsername,lockToken,lockType,lockScope,LockTimeOut,lockDepth))return false;

        if(!setLockInfo(li))
            return false;

        return true;
    }
    /**
     * delete lock entry by path and token(unlock)
     * @param path locked path
     * @param lockToken lock token
     * @param IsDir whether path is dir
     * @return 0 if the database update failed, 2 for a dir without remaining lock entries, otherwise 1
     */
    public int setUnlock(String path,String lockToken,boolean IsDir){
        LockInfo li=getLockInfoFromCache(path);
        // No entry means nothing to unlock; a dir still reports 2, as if all of its entries were
        // gone.
        if(null==li){
            return IsDir?2 : 1;
        }

        // An unknown token returns 1 without touching the database.
        if(!li.setUnlock(lockToken))
            return 1;

        // When the last owner is removed the row goes; for a dir, deleteDirLockInfo also removes
        // every row under it.
        if(li.Owners.size()==0){
            if(IsDir){
                if(!deleteDirLockInfo(path))return 0;
                return 2;
            }
            else{
                if(!deleteLockInfo(path))return 0;
            }
        }
        else{
            // Owners remain, so the shorter list is written back.
            if(!setLockInfo(li))return 0;
        }
        return 1;
    }

    /**
     * write lock info of its path to the database and update the cache list
     * @param li lock info
     * @return true for success
     */
    public boolean setLockInfo(LockInfo li){
        boolean success=true;
        ContentValues props = new ContentValues();
        int rowsAffected=0;
        try{
            if(m_DB==null){
                this.open();
            }

            props.put(COL_ID, li.COL_ID);
            props.put(COL_LOCK_TYPE, li.COL_LOCK_TYPE);
            props.put(COL_LOCK_SCOPE, li.COL_LOCK_SCOPE);
            props.put(COL_LOCK_DEPTH, li.COL_LOCK_DEPTH);
            props.put(COL_LOCK_OWNER, li.getCsvOwners());    //owners as csv
// operate sqlite data
            String where=COL_ID+"=?";
            // Update first; 0 rows means no row has this path yet. An exception here also leaves
            // rowsAffected at 0, so an insert is tried next.
            rowsAffected=m_DB.update(TABLE_NAME,props,where,new String[]{li.COL_ID});
        }catch(Exception ignored){
        }

        try{
            if(rowsAffected==0){
                // insertOrThrow throws on a primary key clash; the catch then leaves rowsAffected
                // at 0, and the method returns false.
                if(m_DB.insertOrThrow(TABLE_NAME, null, props)!=-1L)
                    rowsAffected=1;
            }

            if(rowsAffected!=0){
                // A hit replaces the cached entry. A miss returns -(insertion point)-1, so
                // -index-1 keeps the list sorted: for example, index -3 inserts at position 2.
                int index=Collections.binarySearch(m_Cache_Props, li,new LockInfoComparator());
                if(index<0){
                    m_Cache_Props.add(-index-1,li);
                }
                else
                    m_Cache_Props.set(index,li);
            }
        }catch(Exception ignored){
        }
        success=(rowsAffected!=0);
        return success;
    }
    /**
     * read lock info of path directly from the database
     * @param path path
     * @return LockInfo or null
     */
    public synchronized LockInfo getLockInfo(String path){
        // Reads the database directly and never touches the cache.
        LockInfo li=null;

        Cursor cur=null;
        try{
            String where=COL_ID+"=?";
            if(m_DB==null){
                this.open();
            }

            cur=m_DB.query(TABLE_NAME,null
                    ,where,new String[]{path},null,null,null);
            // An empty result closes the cursor here, because the finally below is not reached on
            // this return.
            if(cur.getCount()<=0||!cur.moveToFirst()){
                cur.close();
                return null;
            }
            li=new LockInfo();
        } catch (Exception e) {
            if(cur!=null)cur.close();
            return null;
        }

        try{
            // If reading a column throws, the partly filled li is still returned.
            li.COL_ID=cur.getString(cur.getColumnIndex(COL_ID));
            li.COL_LOCK_TYPE=cur.getString(cur.getColumnIndex(COL_LOCK_TYPE));
            li.COL_LOCK_SCOPE=cur.getInt(cur.getColumnIndex(COL_LOCK_SCOPE));
            li.COL_LOCK_DEPTH=cur.getInt(cur.getColumnIndex(COL_LOCK_DEPTH));
            String owners_csv=cur.getString(cur.getColumnIndex(COL_LOCK_OWNER));
            li.parseCsvOwners(owners_csv);
        } catch(Exception ignored){
        } finally{
            cur.close();
        }

        return li;
    }
    /**
     * try get lock info from cache first by this path, if not exist, read Cache properties again
     * @param path path
     * @return LockInfo
     */
    public synchronized LockInfo getLockInfoFromCache(String path){
        // A null or empty path has no entry.
        if(null==path||path.isEmpty())return null;
        // Reload only when the path lies outside the cached folder; a null m_Cache_Path (the whole
        // table) never reloads.
        if(!IsUnderPrefix(m_Cache_Path,path))
        {
            // For example, "/d/f.txt" loads the row of "/d" and every row under "/d/".
            getRecords(new File(path).getParent());
        }
        // Exact match by binary search on the sorted cache; null when the path has no row.
        return FindLockInfo(m_Cache_Props,path);
    }
    /**
     * copy lock entries of a dir and everything under it, source stays
     * @param srcPath src dir
     * @param destPath dest dir
     * @return true if any entry was copied
     */
    public synchronized boolean copyDirLockInfo(String srcPath, String destPath){
        boolean success=false;

        int iPrefixLen=srcPath.length();
        // Loads the source dir's row and every row under it into the cache.
        getRecords(srcPath);

        // Iterates a copy because setLockInfo inserts the new entries into m_Cache_Props during
        // the loop.
        for(LockInfo liSource: new ArrayList<>(m_Cache_Props)){
            // clone copies the Owners list, so the copy's owners change apart from the source's.
            LockInfo li=(LockInfo)liSource.clone();
            // With srcPath "/a", destPath "/b" and entry "/a/x/y", the suffix "/x/y" gives
            // "/b/x/y".
            li.COL_ID=destPath+liSource.COL_ID.substring(iPrefixLen);
            if(setLockInfo(li))
                success=true;
        }

        return success;
    }
    public synchronized boolean copyLockInfo(String fileFullName_old,File fileCopyTo){
        boolean success=false;

        LockInfo liSource=getLockInfoFromCache( fileFullName_old);
        if(null!=liSource){
            LockInfo li=(LockInfo)liSource.clone();
            // The new id is the destination's absolute path, so later lookups must use that same
            // form.
            li.COL_ID=fileCopyTo.getAbsolutePath();
            if(setLockInfo(li)){
                success=true;
            }
        }
        return success;
    }
    /**
     * move lock also move the children locks
     * @param srcPath src dir
     * @param destPath dest dir
     * @return true if any entry was moved
     */
    public synchronized boolean moveDirLockInfo(String srcPath, String destPath){
        boolean success=false;

        int iPrefixLen=srcPath.length();
        // The same prefix rewrite as copyDirLockInfo, for example "/a/x" to "/b/x" when moving
        // "/a" to "/b".
        getRecords(srcPath);

        for(LockInfo liSource: new ArrayList<>(m_Cache_Props)){
            LockInfo li=(LockInfo)liSource.clone();
            li.COL_ID=destPath+liSource.COL_ID.substring(iPrefixLen);
            if(setLockInfo(li))
                success=true;
        }

        // Source rows are deleted only when at least one copy was written. Because the cache is
        // the source folder, deleteDirLockInfo then empties it.
        if(success){
            deleteDirLockInfo(srcPath);
        }
        return success;
    }
    public synchronized boolean moveLockInfo(String fileFullName_old,File fileCopyTo){
        boolean success=false;

        LockInfo liSource=getLockInfoFromCache( fileFullName_old);
        if(null!=liSource){
            LockInfo li=(LockInfo)liSource.clone();
            li.COL_ID=fileCopyTo.getAbsolutePath();
            if(setLockInfo(li)){
                success=true;
                // The old row is removed only after the new one is stored.
                deleteLockInfo(fileFullName_old);
            }
        }
        return success;
    }
    public synchronized boolean deleteLockInfo(String path){
        // An empty path reports success without touching the database.
        if(null==path||path.isEmpty())return true;
        int result=0;
        // Removes matches from the cache when the path is under the cached prefix.
        // Repeating the binary search until it misses removes every entry with this id.
        if(IsUnderPrefix(m_Cache_Path,path))
        {
            LockInfo li=new LockInfo();
            li.COL_ID=path;
            while(result>=0){
                result=Collections.binarySearch(m_Cache_Props,li,new LockInfoComparator());
                if(result>=0)
                    m_Cache_Props.remove(result);
            }
        }

        if(null==m_DB)
            this.open();
        // Returns false when no row matched, even if cache entries were removed.
        result=m_DB.delete(TABLE_NAME, COL_ID + "=?", new String[]{path});

        return result<=0?false:true;
    }
    /**
     * The cache is emptied, to be loaded again, when it may hold entries under this folder.
     */
    public synchronized boolean deleteDirLockInfo(String path){
        // The first check covers a path inside the cached folder; the second covers the cached
        // folder inside the deleted one, for example cache "/a/b" while deleting "/a". A null
        // cache path passes the first check, so the whole-table cache is emptied too.
        if(IsUnderPrefix(m_Cache_Path,path)||IsUnderPrefix(path,m_Cache_Path))
        {
            m_Cache_Props.clear();
            m_Cache_Path=NOT_DEFINED_PATH;
        }
        String where=BuildPrefixSelect(path);
        if(null==m_DB)
            this.open();
        // One statement removes the dir's row and every row under it.
        int result=m_DB.delete(TABLE_NAME, where, null);

        return result<=0?false:true;
    }
    public synchronized boolean deleteAllRecords(){

        m_Cache_Props.clear();
        // Null marks the empty cache as covering every path, so later lookups find nothing without
        // querying.
        m_Cache_Path=null;

        if(null==m_DB)
            this.open();

        int result=m_DB.delete(TABLE_NAME, null, null);

        return result<=0?false:true;
    }

//******************************************************************DB functions********************************
    public boolean saveRecord(Map<String, String> ht){
        boolean success=false;

        ContentValues props = new ContentValues();
        try{
            for (Map.Entry<String, String> entry :  ht.entrySet()) {
                props.put(entry.getKey(),entry.getValue());
            }

        }catch(Exception e1){
            return success;
        }
        try{
            int rowsAffected=0;
            try{
                if(m_DB==null){
                    this.open();
                }

                String where=COL_ID+"=?";
// operate sqlite data
                rowsAffected=m_DB.update(TABLE_NAME,props,where,new String[]{ht.get(COL_ID)});
            }catch(Exception ignored){
            }
            if(rowsAffected==0){
                // An insert failure is caught below and returns false.
                m_DB.insertOrThrow(TABLE_NAME, null, props);
            }
            success=true;

        }catch(Exception e1){
            return success;
        }
        success=true;
        return success;
    }
    /**
     * Sorted by COL_ID with LockInfoComparator; holds the rows of m_Cache_Path and below, or all
     * rows when that is null.
     */
    protected List<LockInfo> m_Cache_Props;
    protected String m_Cache_Path;//null or folder path
    public synchronized List<LockInfo> getRecords(String path){
        // The same folder is served from memory; IsSameString treats two nulls as equal, so a
        // whole-table cache is reused.
        if(IsSameString(this.m_Cache_Path,path)){
            return m_Cache_Props;
        }

        if(null==m_DB)
            this.open();

        // The path is recorded before the query, so a failed query leaves an empty cache that
        // still counts as loaded.
        m_Cache_Path=path;

        m_Cache_Props.clear();

        String where=null;
        // A null path gives no where clause and loads every row.
        if(null!=path)
            where = BuildPrefixSelect(path);
        Cursor cur = null;

        try {
            cur=m_DB.query(TABLE_NAME,null
                    ,where,null,null,null,null);
            if (cur.moveToFirst()) {
                do {
                    LockInfo li=new LockInfo();
                    li.COL_ID=cur.getString(cur.getColumnIndex(COL_ID));
                    li.COL_LOCK_TYPE=cur.getString(cur.getColumnIndex(COL_LOCK_TYPE));
                    li.COL_LOCK_SCOPE=cur.getInt(cur.getColumnIndex(COL_LOCK_SCOPE));
                    li.COL_LOCK_DEPTH=cur.getInt(cur.getColumnIndex(COL_LOCK_DEPTH));
                    String owners_csv=cur.getString(cur.getColumnIndex(COL_LOCK_OWNER));
                    li.parseCsvOwners(owners_csv);
                    m_Cache_Props.add(li);
                } while (cur.moveToNext());
            }
        }
        catch(Exception ignored){
        }
        finally{
            if(cur!=null)cur.close();
        }
        // Binary searches elsewhere depend on this sort; the query order is not used.
        Collections.sort(m_Cache_Props,new LockInfoComparator());
        return m_Cache_Props;
    }
    /** build a LIKE clause matching path and every entry under it, not a sibling that starts the same */
    private String BuildPrefixSelect(String path){
        StringBuilder sb=new StringBuilder();

        String path_sql="";
        // With returnDelims set to true, each backslash, underscore and percent sign comes back as
        // its own token and is escaped below, so LIKE matches it literally.
        StringTokenizer pathTokenizer=new StringTokenizer(path,"\\_%",true);
        String spathTmp;
        while(pathTokenizer.hasMoreTokens()){
            spathTmp=pathTokenizer.nextToken();
            if(spathTmp.equals("\\")){
                spathTmp="\\\\";
            }else if(spathTmp.equals("_")){
                spathTmp="\\_";
            }else if(spathTmp.equals("%")){
                spathTmp="\\%";
            }

            sb.append(spathTmp);
        }
        // Single quotes are doubled because the path is placed inside an SQL string literal.
        path_sql=sb.toString().replace("'","''");
        String sep=path_sql.endsWith("/")?"":"/";
        // For "/a_b" this gives (_id LIKE '/a\_b' ESCAPE '\' OR _id LIKE '/a\_b/%' ESCAPE '\'),
        // which matches "/a_b" and "/a_b/x" but not "/a_bc" or "/aXb".
        path_sql= "("+COL_ID+" LIKE '"+path_sql+"' ESCAPE '\\' OR "+COL_ID+" LIKE '"+path_sql+sep+"%' ESCAPE '\\')";

        return path_sql;
    }

//******************************************************************Helpers********************************
public static boolean IsSameString(String left,String right){
    if(null==left&&null==right)
        return true;
    else if(null!=left&&null==right){
        return false;
    }
    else if(null==left&&null!=right){
        return false;
    }
    return left.equals(right);
}
    /**
     * A null prefix stands for the whole table, so every path is under it. The added slash keeps
     * "/ab" from counting as under "/a", while "/a" and "/a/b" both are.
     */
    private boolean IsUnderPrefix(String prefix,String path){
        if(null==prefix)return true;
        if(null==path)return false;
        return path.equals(prefix)||path.startsWith(prefix.endsWith("/")?prefix:prefix+"/");
    }

//******************************************************************Types********************************

    class LockInfoComparator implements Comparator<LockInfo> {
        @Override
        public int compare(LockInfo left,LockInfo right){
            return left.COL_ID.compareTo(right.COL_ID);
        }
    }
    /**
     * propList must already be sorted by LockInfoComparator, or the search result is meaningless.
     */
    public LockInfo FindLockInfo(List<LockInfo> propList,String strPath){
        int index=-1;
        LockInfo liTest=new LockInfo();
        liTest.COL_ID=strPath;
        index=Collections.binarySearch(propList, liTest, new LockInfoComparator());
        final LockInfo liResult;
        if(index>=0){
            liResult=propList.get(index);
        }
        else{
            liResult=null;
        }
        return liResult;
    }
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // The database file name; DATABASE_VERSION controls upgrades.
            super(context, "BestDAV_lock", null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // COL_ID is the primary key, so each path has at most one row.
            db.execSQL("CREATE TABLE "+TABLE_NAME+" ("+COL_ID+" TEXT PRIMARY KEY,"+COL_LOCK_OWNER+" TEXT,"
                    +COL_LOCK_TYPE+" TEXT,"+COL_LOCK_SCOPE+" INTEGER,"+COL_LOCK_DEPTH+" INTEGER);");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards all stored locks.
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
            onCreate(db);
        }
    }


    /**
     * One path's lock state; its owners share the type, scope and depth.
     */
    public static class LockInfo implements Cloneable{
        public String COL_ID = "";          //item full path name
        public String COL_LOCK_TYPE = "write";  //lock type
        public int COL_LOCK_SCOPE = 0;        //lock scope: 0 none, 1 shared, 2 exclusive
        public int COL_LOCK_DEPTH = -1;        //depth, -1 for infinity
        /**
         * Stays null until addOwner or parseCsvOwners creates the list.
         */
        public List<LockInfoOwner> Owners=null;     //lock owners, stored as csv

        /**
         * Owners are cloned one by one, so changes to the copy's owner list leave the source's
         * untouched.
         */
        public Object clone() {
            try {
                LockInfo li=(LockInfo)super.clone();
                if(null!=Owners){
                    li.Owners=new ArrayList<>();
                    for(LockInfoOwner owner:Owners)
                        li.Owners.add((LockInfoOwner)owner.clone());
                }
                return li;
            } catch (CloneNotSupportedException e) {
// This should never happen
                throw new InternalError(e.toString());
            }
        }

        boolean addOwner(LockInfoOwner owner) {
            if(null==Owners)
                Owners=new ArrayList<>();
            return Owners.add(owner);
        }
        boolean delOwner(String owner_str) {
            if(null==Owners)return false;
            int size=Owners.size();
            for(int i=0;i<size;i++) {
                // Removes only the first owner whose owner string matches.
                if (Owners.get(i).COL_LOCK_OWNER.equals(owner_str)) {
                    Owners.remove(i);
                    return true;
                }
            }
            return false;
        }
        boolean delOwnerByToken(String token_str) {
            if(null==Owners)return false;
            int size=Owners.size();
            for(int i=0;i<size;i++) {
                // Removes only the first owner holding this token.
                if (Owners.get(i).COL_LOCK_TOKEN.equals(token_str)) {
                    Owners.remove(i);
                    return true;
                }
            }
            return false;
        }
        LockInfoOwner getOwnerInfo(String owner_str) {
            if(null==Owners)return null;
            int size=Owners.size();
            for(int i=0;i<size;i++) {
                if (Owners.get(i).COL_LOCK_OWNER.equals(owner_str)) {
                    return Owners.get(i);
                }
            }
            return null;
        }
        LockInfoOwner getOwnerInfoByToken(String token_str) {
            if(null==Owners)return null;
            int size=Owners.size();
            for(int i=0;i<size;i++) {
                if (Owners.get(i).COL_LOCK_TOKEN.equals(token_str)) {
                    return Owners.get(i);
                }
            }
            return null;
        }
        LockInfoOwner getOwnerInfoByUser(String owner_str) {
            if(null==Owners)return null;
            int size=Owners.size();
            for(int i=0;i<size;i++) {
                if (Owners.get(i).COL_LOCK_USERNAME.equals(owner_str)) {
                    return Owners.get(i);
                }
            }
            return null;
        }
        /**
         * A time of 0 means now; returns the first owner whose expiry is still after that time.
         */
        LockInfoOwner getOneNoEpiredOwner(long time_now) {
            if(null==Owners)return null;

            if(0L==time_now){
                time_now=new Date().getTime();
            }

            int size=Owners.size();
            LockInfoOwner loi;
            for(int i=0;i<size;i++) {
                loi=Owners.get(i);
                if(time_now<loi.COL_LOCK_TIMEOUT){
                    return loi;
                }
            }
            return null;
        }

        /**
         * For example, owners o/u/t/10/20 and p/v/s/30/40 give
         * {"o","u",t,10,20},{"p","v",s,30,40}.
         */
        String getCsvOwners(){
            StringBuilder sb=new StringBuilder();
            int size=Owners.size();
            for(int i=0;i<size;i++){
                sb.append(Owners.get(i).toString());
                if(i!=size-1)
                    sb.append(',');
            }
            return sb.toString();
        }
        /**
         * Parses the getCsvOwners format. '{' starts an owner and resets the field index. A comma
         * outside quotes closes fields 0 to 4 (owner, username, token, time, timeout), and '}'
         * closes the last field and adds the owner. Quotes are not kept, so {"o","u",t,10,20}
         * yields owner o, token t, time 10 and timeout 20. The comma between two owners arrives
         * with index 5 and an empty buffer, so it sets nothing.
         */
        List<LockInfoOwner> parseCsvOwners(String csv){
            Owners=new ArrayList<>();
            StringBuffer cfgList = new StringBuffer(csv);

            String value;
            StringBuffer buf=new StringBuffer();
            boolean isInQuotes=false;
            boolean isEscape=false;
            char now;
            int index=0;
            LockInfoOwner owner_tmp=new LockInfoOwner();
            for(int i=0;i<cfgList.length();i++){
                now=cfgList.charAt(i);
                if(now=='{'&&!isInQuotes){
                    owner_tmp=new LockInfoOwner();
                    isEscape=false;
                    index=0;
                    continue;
                }
                if(now=='}'&&!isInQuotes){
                    //the last field has no trailing comma
                    value=buf.toString().trim();
                    buf.setLength(0);
                    if(4==index&&!value.isEmpty())
                        owner_tmp.COL_LOCK_TIMEOUT=Long.parseLong(value);
                    Owners.add(owner_tmp);
                    isEscape=false;
                    index=5;    //past the last field until the next '{'
                    continue;
                }else{
                    // A quote after a backslash stays in the value together with that backslash,
                    // so \" inside a field is stored as both characters.
                    if('\"'==now&&!isInQuotes){
                        isInQuotes=true;
                    }else if('\"'==now&&isInQuotes){
                        if(!isEscape)isInQuotes=false;
                        else{
                            buf.append(now);
                        }
                    }else {
                        if(now==',' && !isInQuotes){
                            value=buf.toString().trim();
                            buf.setLength(0);
                            if(0==index)
                                owner_tmp.COL_LOCK_OWNER =value;
                            else if(1==index)
                                owner_tmp.COL_LOCK_USERNAME =value;
                            else if(2==index)
                                owner_tmp.COL_LOCK_TOKEN=value;
                            else if(3==index)
                                owner_tmp.COL_LOCK_TIME=Long.parseLong(value) ;
                            else if(4==index)
                                owner_tmp.COL_LOCK_TIMEOUT=Long.parseLong(value);
                            index++;
                        } else if(now=='\\') {
                            // The continue skips the reset below, so an escape applies only to the
                            // next character.
                            isEscape=!isEscape;
                            buf.append(now);
                            continue;
                        }
                        else{
                            buf.append(now);
                        }
                    }
                }


                // Any character other than a backslash ends an escape.
                isEscape=false;
            }

            return Owners;
        }

        //*****************************************************lock/unlock operation*********************************//
        boolean IsLockExpired(){
            // True when there are no owners or every owner's expiry has passed, including an empty
            // list.
            boolean result=true;
            if(null==Owners)
                return true;

            long time_now=new Date().getTime();
            int size=Owners.size();
            for(int i=0;i<size;i++) {
                if(time_now<Owners.get(i).COL_LOCK_TIMEOUT)
                {
                    result=false;//at least one valid owner
                    break;
                }
            }

            return result;
        }
        /**true if a lock of the given scope could be taken now*/
        boolean tryLock(String ownerinfo,String timeinfo,int scope){
            // A free or expired lock allows any scope. Otherwise the scopes must match, and only
            // shared (1) locks can be joined.
            if(COL_LOCK_SCOPE==0)
                return true;
            if(IsLockExpired())
                return true;
            if(COL_LOCK_SCOPE!=scope)
                return false;
            if(COL_LOCK_SCOPE==2)
                return false;

            return true;
        }
        boolean setLock(String ownerinfo,String ownerusername,String ownerToken,String locktype,int scope,long timeout,int lockDepth){
            // Scope 0 is never granted.
            if(scope==0)
                return false;
            long time_now=new Date().getTime();

            // The expiry is capped at a week (604800 s) after now. With now=1,000,000 and
            // timeout=900,000,000, the owner expires at 605,800,000.
            long timeoutTmp=MyConstants.DAV_MAX_LOCK_TIMEOUT*1000L+time_now;
            if(null!=Owners){
                //drop expired owners
                int size=Owners.size();
                for(int i=0;i<size;i++) {
                    // After removal, i-- and size-- keep the loop on the element that shifted into
                    // slot i.
                    if(time_now>Owners.get(i).COL_LOCK_TIMEOUT){
                        Owners.remove(i);
                        i--;
                        size--;
                    }
                }
                // Once every owner has expired, the lock counts as free.
                if(size==0)
                    COL_LOCK_SCOPE=0;
            }

            // Uses the earlier of the capped time and the requested time.
            timeoutTmp=timeoutTmp<=timeout?timeoutTmp:timeout;
            // An exclusive lock can only be refreshed with the token of its current owner; any
            // other request fails.
            if(COL_LOCK_SCOPE==2&&scope==2){
                //refresh an exclusive lock by its token
                LockInfoOwner owner=getOwnerInfoByToken(ownerToken);
                if(owner==null)
                    return false;

                owner.COL_LOCK_TIME=time_now;
                owner.COL_LOCK_TIMEOUT=timeoutTmp;
                return true;
            }
            else if(COL_LOCK_SCOPE==0&&scope==2){
                if(null!=Owners)
                    Owners.clear();
            }
            else if((COL_LOCK_SCOPE==0||COL_LOCK_SCOPE==1)
                   &&scope==1){
                //refresh a shared lock of the same owner
                LockInfoOwner owner=getOwnerInfo(ownerinfo);
                if(owner!=null){
                    owner.COL_LOCK_TIME=time_now;
                    owner.COL_LOCK_TIMEOUT=timeoutTmp;
                    return true;
                }
            }
            else
                return false;

            // Type, scope and depth are overwritten by the latest lock.
            LockInfoOwner lockOwner=new LockInfoOwner(ownerinfo,ownerusername,ownerToken,time_now,timeoutTmp);
            this.COL_LOCK_TYPE=locktype;
            this.COL_LOCK_SCOPE=scope;
            this.COL_LOCK_DEPTH=lockDepth;

            return addOwner(lockOwner);
        }
        boolean setUnlock(String lockToken){
            boolean result=false;

            // Returns false when the token is unknown, so callers leave the entry unchanged.
            if(null==Owners)return result;

            LockInfoOwner loi=getOwnerInfoByToken(lockToken);
            if(null==loi)return result;

            return delOwnerByToken(lockToken);
        }
    }
    public  static class LockInfoOwner  implements Cloneable{
        // {ownerInfo,ownerUserName,ownerTokenString,time_now,time_out}
        public String COL_LOCK_OWNER="";
        public String COL_LOCK_USERNAME="";
        public String COL_LOCK_TOKEN="";
        /**
         * Both times are in milliseconds, as set from Date.getTime in setLock.
         */
        public long COL_LOCK_TIME=0L;//lock time
        public long COL_LOCK_TIMEOUT=0L;//expiry time

        public LockInfoOwner(){}
        public LockInfoOwner(String owner,String username,String token,long time,long timeout){
            COL_LOCK_OWNER=owner;
            COL_LOCK_USERNAME=username;
            COL_LOCK_TOKEN=token;
            COL_LOCK_TIME=time;
            COL_LOCK_TIMEOUT=timeout;
        }
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
// This should never happen
                throw new InternalError(e.toString());
            }
        }

        public String toString(){
            // Owner and username are quoted and the token and times are not; parseCsvOwners reads
            // this format back.
            return "{\""+COL_LOCK_OWNER+"\",\""+COL_LOCK_USERNAME+"\","+COL_LOCK_TOKEN+","+COL_LOCK_TIME+","+COL_LOCK_TIMEOUT+"}";
        }
        /** @return true if owner and token are present */
        public boolean parseString(String str){
            // Strips the braces if present and splits the rest with Utility.CsvSplitter. A null
            // field is treated as missing: strings become "" and times become 0. The result is
            // true only when both the owner and the token are present.
            boolean result=false;
            boolean hasOwner=true;
            int index_start=0,index_end=str.length();
            if(str.startsWith("{")){ index_start=1;}
            if(str.endsWith("}")){index_end=index_end-1;}

            String val;
            //split by ","
            List<String> tokens= Utility.CsvSplitter(  str.substring(index_start, index_end),0);

            int i=0;
            COL_LOCK_OWNER=tokens.get(i++);
            if(null==COL_LOCK_OWNER){COL_LOCK_OWNER="";hasOwner=false;}
            COL_LOCK_USERNAME=tokens.get(i++);
            if(null==COL_LOCK_USERNAME){COL_LOCK_USERNAME="";}
            COL_LOCK_TOKEN=tokens.get(i++);
            if(null==COL_LOCK_TOKEN){COL_LOCK_TOKEN="";}
            else{result=hasOwner;}

            val=tokens.get(i++);
            COL_LOCK_TIME=null==val?0:Long.parseLong(val) ;
            val=tokens.get(i++);
            COL_LOCK_TIMEOUT=null==val?0:Long.parseLong(val);

            return result;
        }
    }

}
