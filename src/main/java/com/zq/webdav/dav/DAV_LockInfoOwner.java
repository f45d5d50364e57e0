/*
 * Holds one lock holder: owner name, user name, token, the lock start time and an absolute expiry
 * time, both in milliseconds as DAV_LockInfo compares them. It can be printed as a brace-wrapped
 * comma-separated line and rebuilt from such a line by parseString, and save and load write and
 * read it on a binary stream in one fixed field order.
 */
package com.zq.webdav.dav;

import com.zq.webdav.utility.Utility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class DAV_LockInfoOwner implements Cloneable{
	public String COL_LOCK_OWNER;
	public String COL_LOCK_USERNAME;
	public String COL_LOCK_TOKEN;
	public long COL_LOCK_TIME;
	public long COL_LOCK_TIMEOUT;
	
	/**
	 * Zero times mean an owner built here counts as expired to DAV_LockInfo until load or an
	 * assignment sets a timeout.
	 */
	public DAV_LockInfoOwner(){
		COL_LOCK_OWNER="";
		COL_LOCK_USERNAME="";
		COL_LOCK_TOKEN="";
		COL_LOCK_TIME=0;
		COL_LOCK_TIMEOUT=0;		
	}
	
	public  DAV_LockInfoOwner( String COL_LOCK_OWNER, String COL_LOCK_USERNAME
			                  ,String COL_LOCK_TOKEN
			                  ,long COL_LOCK_TIME,long COL_LOCK_TIMEOUT){
		this.COL_LOCK_OWNER   = COL_LOCK_OWNER;
		this.COL_LOCK_USERNAME   = COL_LOCK_USERNAME;
		this.COL_LOCK_TOKEN   = COL_LOCK_TOKEN;
		this.COL_LOCK_TIME    = COL_LOCK_TIME;
		this.COL_LOCK_TIMEOUT = COL_LOCK_TIMEOUT;		
	}	
	/**
	 * Shallow copy; the fields are strings and longs, so copies need no deeper work.
	 */
	@Override
	public Object clone() {
		try{
			return super.clone();
		}catch ( CloneNotSupportedException e ){
			throw new InternalError( e.toString() );
		}
	}
	/**
	 * Owner and user name are quoted while token and times are not, e.g. {"a","b",t1,10,20}.
	 */
	@Override
	public String toString( ){
		return "{\""+COL_LOCK_OWNER+"\""
		        +",\""+COL_LOCK_USERNAME+"\""
		        +","+COL_LOCK_TOKEN
			    +","+COL_LOCK_TIME
				+","+COL_LOCK_TIMEOUT+"}";
	}
	
	public boolean parseString( String LOCK_INFO_OWNER_StringS){
		
		int Ptr = 0;
		int Len = LOCK_INFO_OWNER_StringS.length();
		
		boolean IsCompatible = false;
		// Leading and trailing braces, as toString writes them, are stripped independently, so
		// input missing either one still parses.
		if( LOCK_INFO_OWNER_StringS.startsWith("{")){ //由于历史Lockowner是以"{"开头
			IsCompatible = true;
			Ptr++;
		}
		if( LOCK_INFO_OWNER_StringS.endsWith("}")){//由于历史版本Lockowner是以"}"结尾
			IsCompatible = true;
			Len--;			
		}	
		
		LOCK_INFO_OWNER_StringS = IsCompatible?LOCK_INFO_OWNER_StringS.substring(Ptr,Len):LOCK_INFO_OWNER_StringS;		
		
		// Fields are read by position 0 to 4 from the split result.
		List<String> LOCK_INFO_OWNER_StringsV = Utility.CsvSplitter( LOCK_INFO_OWNER_StringS, 0);	
		
		boolean ret = true;
		// A null owner or token makes the result false but parsing continues; a null user name is
		// replaced by an empty string without affecting the result.
		this.COL_LOCK_OWNER = LOCK_INFO_OWNER_StringsV.get(0);  
		if( this.COL_LOCK_OWNER == null){
			this.COL_LOCK_OWNER = "";
			ret=false;
		}
		
		this.COL_LOCK_USERNAME = LOCK_INFO_OWNER_StringsV.get(1);  
		if( this.COL_LOCK_USERNAME == null)
			this.COL_LOCK_USERNAME = "";
		
		this.COL_LOCK_TOKEN = LOCK_INFO_OWNER_StringsV.get(2);  
		if( this.COL_LOCK_TOKEN == null){
			this.COL_LOCK_TOKEN = "";
			ret=false;
		}
		
		String COL_LOCK_TIME = LOCK_INFO_OWNER_StringsV.get(3);		
		// Null times become 0; non-numeric text makes Long.parseLong throw NumberFormatException.
		this.COL_LOCK_TIME = (COL_LOCK_TIME != null)?Long.parseLong(COL_LOCK_TIME):0;
		
		String COL_LOCK_TIMEOUT = LOCK_INFO_OWNER_StringsV.get(4);		
		this.COL_LOCK_TIMEOUT = (COL_LOCK_TIMEOUT != null)?Long.parseLong(COL_LOCK_TIMEOUT):0;
		
		return ret;		
	} 
	
	/**
	 * Reads in the exact order save writes, so changing one requires changing the other.
	 */
	void load( DataInputStream in) throws IOException{ 
		this.COL_LOCK_OWNER    = Utility.loadString(in);
		this.COL_LOCK_USERNAME = Utility.loadString(in);
		this.COL_LOCK_TOKEN    = Utility.loadString(in);
		this.COL_LOCK_TIME     = in.readLong();
		this.COL_LOCK_TIMEOUT  = in.readLong();
	}
	void save( DataOutputStream out) throws IOException{ 
		Utility.saveString( out, this.COL_LOCK_OWNER);
		Utility.saveString( out, this.COL_LOCK_USERNAME);
		Utility.saveString( out, this.COL_LOCK_TOKEN);
		out.writeLong( this.COL_LOCK_TIME);
		out.writeLong( this.COL_LOCK_TIMEOUT);
	} 
}
