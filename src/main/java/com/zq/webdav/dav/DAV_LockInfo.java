/*
 * Tracks the lock on one resource: a lock type, a scope (the integer codes noted on
 * COL_LOCK_SCOPE), a depth and a list of owners. Each owner carries a token and an absolute expiry
 * time in milliseconds. setLock grants, refreshes or refuses a lock after pruning expired owners.
 * tryLock asks the same question without changing state, and setUnlock removes an owner by token.
 * The lookup helpers scan Owners in order and return the first match, and load and save share one
 * fixed binary field order.
 */
package com.zq.webdav.dav;

import com.zq.webdav.app.MyConstants;
import com.zq.webdav.utility.Utility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class DAV_LockInfo implements Cloneable{
	public String COL_LOCK_TYPE  ="write";
	public int    COL_LOCK_SCOPE = 0; // 0 无锁, 1 共享锁, 2 独占锁
	/**
	 * Depth stays -1 until setLock or load assigns one.
	 */
	public int    COL_LOCK_DEPTH = -1;
	
	/**
	 * Null and an empty list both mean no owners; addOwner creates the list when it is first
	 * needed.
	 */
	public List<DAV_LockInfoOwner> Owners = null;
	
	/**
	 * Object.clone is shallow, so the copy shares this Owners list and owner changes made through
	 * either object show in both.
	 */
	@Override
	public Object clone() {
		try{
			return super.clone();
		}catch ( CloneNotSupportedException e ){
			throw new InternalError( e.toString() );
		}
	}
		
	boolean addOwner( DAV_LockInfoOwner owner){
		if ( Owners == null )    	
    		Owners = new ArrayList<DAV_LockInfoOwner>();    	
		return Owners.add( owner);		
	}
	boolean delOwner( String COL_LOCK_OWNER){	
		if ( Owners == null )    	
			return false;  
		int Owners_size = Owners.size();
		// Removes only the first owner whose name matches, and returns right after the removal, so
		// the cached size is never used on the shrunk list.
		for( int i=0;i<Owners_size;i++){
			DAV_LockInfoOwner lockInfoOwner = Owners.get(i);
			if ( lockInfoOwner.COL_LOCK_OWNER.equals( COL_LOCK_OWNER ) ){
				lockInfoOwner = Owners.remove(i);				
				return true;
			}
		}
		return false;
	}
	
	boolean delOwnerByToken( String COL_LOCK_TOKEN){	
		if ( Owners == null )    	
			return false; 
		int Owners_size = Owners.size();
		for( int i=0;i<Owners_size;i++){
			DAV_LockInfoOwner lockInfoOwner = Owners.get(i);
			if ( lockInfoOwner.COL_LOCK_TOKEN.equals(COL_LOCK_TOKEN) ){
				lockInfoOwner = Owners.remove(i);				
				return true;
			}
		}
		return false;
	}
	
	DAV_LockInfoOwner getOwnerInfo( String COL_LOCK_OWNER){
		if ( Owners == null )    	
			return null; 
		int Owners_size = Owners.size();
		for ( int i=0;i<Owners_size;i++ ){
			if ( Owners.get(i).COL_LOCK_OWNER.equals( COL_LOCK_OWNER) )
				return Owners.get(i);
		}
		return null;
	}
	DAV_LockInfoOwner getOwnerInfoByToken( String COL_LOCK_TOKEN){
		if ( Owners == null )    	
			return null; 
		int Owners_size = Owners.size();
		for ( int i=0;i<Owners_size;i++ ){
			if ( Owners.get(i).COL_LOCK_TOKEN.equals( COL_LOCK_TOKEN) )
				return Owners.get(i);
		}
		return null;
	}
	
	DAV_LockInfoOwner getOwnerInfoByUser( String COL_LOCK_USERNAME){
		if ( Owners == null )    	
			return null; 
		int Owners_size = Owners.size();
		for ( int i=0;i<Owners_size;i++ ){
			if ( Owners.get(i).COL_LOCK_USERNAME.equals( COL_LOCK_USERNAME) )
				return Owners.get(i);
		}
		return null;
	}
	
	/**
	 * A now of 0 means use the current clock; returns the first owner in list order whose timeout
	 * is still in the future, or null.
	 */
	DAV_LockInfoOwner getOneNoExpiredOwner( long now){
		if ( Owners == null )    	
			return null; 
		
		if ( now == 0 ){
			now = new java.util.Date().getTime();
		}
		
		int Owners_size = Owners.size();
		for ( int i=0;i<Owners_size;i++ ){
			DAV_LockInfoOwner lockInfoOwner = Owners.get(i);
			if (now < lockInfoOwner.COL_LOCK_TIMEOUT ){
				return lockInfoOwner;
			}
		}
		return null;
	}
	
	/**
	 * True for a null or empty list and when every timeout is at or before now; e.g. timeouts 100
	 * and 200 with now 150 give false.
	 */
	boolean IsLockExpired(){
		if ( Owners == null )    	
			return true;  
		long now =  new java.util.Date().getTime();
		int Owners_size = Owners.size();
		for ( int i=0;i<Owners_size;i++ ){
			DAV_LockInfoOwner lockInfoOwner = Owners.get(i);
			if (now < lockInfoOwner.COL_LOCK_TIMEOUT ){
				return false;
			}
		}
		//均过期
		return true;
	}
	
	/**
	 * Read-only check: a free or fully expired lock accepts any request, otherwise only shared on
	 * shared passes, e.g. held 1 with requested 1 gives true, while 1 with 2 or 2 with 2 gives
	 * false.
	 */
	boolean tryLock( String lockOwner, String lockType, int scope ){
		//返回false表示不能加锁，不影响属性lockinfo
		if ( COL_LOCK_SCOPE == 0 ){
			return true;
		}
		
		//所有锁过期，lockinfo是干净的
		if ( IsLockExpired() )
			return true;
		
		//锁类型不同或已被独占则拒绝
		if ( COL_LOCK_SCOPE != scope ){
			return false;
		}else if ( COL_LOCK_SCOPE == 2 ){
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * Copies another lock's fields and clones each owner into this list, so later edits to owners
	 * on either side stay separate; a null source list leaves Owners null.
	 */
	boolean setLock( DAV_LockInfo lockInfo ){	
		
		this.COL_LOCK_TYPE  = lockInfo.COL_LOCK_TYPE;
	    this.COL_LOCK_SCOPE = lockInfo.COL_LOCK_SCOPE;
		this.COL_LOCK_DEPTH = lockInfo.COL_LOCK_DEPTH;
		
		if ( Owners != null )
			Owners.clear();
		if ( lockInfo.Owners != null ){
			if ( Owners == null )
				Owners = new ArrayList<DAV_LockInfoOwner>();
			int Owners_size = lockInfo.Owners.size();
			for ( int i=0;i<Owners_size;i++ ){
				DAV_LockInfoOwner lockInfoOwner = lockInfo.Owners.get(i);
				DAV_LockInfoOwner lockInfoOwner_clone = (DAV_LockInfoOwner) lockInfoOwner.clone();
				Owners.add( lockInfoOwner_clone);
			}				
		}else
    		Owners = null;   
		return true;
	}
	
	
	/**
	 * timeout is an absolute time in milliseconds, compared against Date.getTime(); returns false
	 * for scope 0 and for any request the current scope refuses.
	 */
	boolean setLock( String COL_LOCK_OWNER
			        ,String COL_LOCK_USERNAME
			        ,String COL_LOCK_TOKEN
					,String Lock_Type,int scope
					,long   timeout,int depth ){
	    //检查
		if ( scope == 0 )
			return false;
		long now = new java.util.Date().getTime();
		// The constant is scaled by 1000L, so it is taken in seconds; e.g. now 1,000,000 and a
		// constant of 10 give max 1,010,000.
		long max = now + MyConstants.DAV_MAX_LOCK_TIMEOUT*1000L;  // 一周后超时		
		
		//删除锁列表中已超时的
		if ( Owners != null ){
			// When pruning leaves no owners the scope drops to 0, which lets the branches below
			// treat the resource as free; a null list keeps its scope.
			int Owners_size = Owners.size();
			for ( int i=0;i<Owners_size;i++ ){
				DAV_LockInfoOwner lockInfoOwner = Owners.get(i);
				if (now > lockInfoOwner.COL_LOCK_TIMEOUT ){
					lockInfoOwner = Owners.remove(i);	
					// Step back so the element shifted into slot i is checked too.
					i--;
					Owners_size--;
				}
			}
			//已无有效锁
			if ( Owners_size == 0 ) 
				this.COL_LOCK_SCOPE = 0; 
		}
		// A requested timeout at or beyond max is clamped to max.
		if (max <= timeout){ 
			//用服务器允许的最大超时时间
			timeout = max; 
		}
		if ( this.COL_LOCK_SCOPE == 2 ){//Lock已被独占
		    if ( scope == 2 ){ //试图再次独占
		    	// An exclusive lock can only be refreshed by the holder of its token; the time and
		    	// timeout are replaced and no owner is added.
		    	DAV_LockInfoOwner lockInfoOwner = getOwnerInfoByToken( COL_LOCK_TOKEN );
		    	if ( lockInfoOwner  == null )
		    		return false;
		    	lockInfoOwner.COL_LOCK_TIME    = now;
		    	lockInfoOwner.COL_LOCK_TIMEOUT = timeout;
		    	return true;
		    }
		    //试图共享锁，不允许
		    return false;
		}else if( this.COL_LOCK_SCOPE == 0 && scope == 2 ){ //Lock未被锁定，试图独占
		    // Leftover owners are dropped so the exclusive owner added below is the only one.
		    if ( Owners != null )
		    	Owners.clear();
		}else if( this.COL_LOCK_SCOPE == 0 || this.COL_LOCK_SCOPE == 1 ){//lock未被锁定或被共享锁定		
	    	if ( scope != 1 )//只允许共享锁
	    		return false;
	    	//试图共享锁,同样的lock
	    	DAV_LockInfoOwner lockInfoOwner = getOwnerInfo( COL_LOCK_OWNER );
	    	if ( lockInfoOwner != null ){
	    		lockInfoOwner.COL_LOCK_TIME    = now;
	    		lockInfoOwner.COL_LOCK_TIMEOUT = timeout;
	    		return true;
	    	}
		}else {
			return false;
		}
	    
		DAV_LockInfoOwner lockInfoOwner = new DAV_LockInfoOwner (COL_LOCK_OWNER
	          ,COL_LOCK_USERNAME
	          ,COL_LOCK_TOKEN
	          ,now //COL_LOCK_TIME
	          ,timeout //COL_LOCK_TIMEOUT  
	          );   
		
		// Type, scope and depth are overwritten by the latest successful request.
		this.COL_LOCK_TYPE  = Lock_Type;
	    this.COL_LOCK_SCOPE = scope;
		this.COL_LOCK_DEPTH = depth;
		
		if ( addOwner( lockInfoOwner) )
			return true;
		else
			return false;
	}

	/**
	 * Returns false when no owner has the token; the scope is left as is even when the last owner
	 * goes, so emptiness shows up later through IsLockExpired or the pruning in setLock.
	 */
	boolean setUnlock( String COL_LOCK_TOKEN ){
	    if ( Owners == null )
	    	return false;
	    
	    if  ( getOwnerInfoByToken(COL_LOCK_TOKEN) == null )
	    	return false;
	    
	    return delOwnerByToken(COL_LOCK_TOKEN);
	}
	
	void load( DataInputStream in) throws IOException, StreamCorruptedException{ 
		this.COL_LOCK_TYPE  = Utility.loadString(in);
	    this.COL_LOCK_SCOPE = in.readInt( );
		this.COL_LOCK_DEPTH = in.readInt( );

		// Existing owners are cleared before reading; with a count of 0 a null list stays null.
		if ( Owners != null )
			Owners.clear();
		
		// 5700 为owner数量前的校验标记
		if ( in.readInt( ) != 5700 )
	    		throw new StreamCorruptedException("Bad file");
		// The counted owner records follow, each in the format DAV_LockInfoOwner.save writes.
		int Owners_size   = in.readInt( );
		for ( int i=0;i<Owners_size;i++ ){ 	
	    	DAV_LockInfoOwner lockInfoOwner = new DAV_LockInfoOwner( );
	    	lockInfoOwner.load(in);
	    	if ( Owners == null )    	
	    		Owners = new ArrayList<DAV_LockInfoOwner>();    	
	    	Owners.add( lockInfoOwner);
		}
	}
	void save( DataOutputStream out) throws IOException{ 
		Utility.saveString ( out, this.COL_LOCK_TYPE);
		out.writeInt( this.COL_LOCK_SCOPE);
		out.writeInt( this.COL_LOCK_DEPTH);
		
		// A null list is written as count 0, which load reads back as no owners.
		int Owners_size = Owners == null ? 0 : Owners.size( );
		out.writeInt( 5700 );
		out.writeInt(Owners_size);
		
		for(int i=0;i<Owners_size;i++){
			DAV_LockInfoOwner lockInfoOwner = Owners.get(i);
			lockInfoOwner.save(out);	
		}	 
	}	
}
