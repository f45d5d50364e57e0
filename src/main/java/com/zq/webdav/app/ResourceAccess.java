/*
 * Pairs a storage resource with per-user access rights and carries both between Android components
 * as a Parcelable. The resource is kept in two forms, a display string and a normalized real path,
 * both produced by StorageUtility. The access list is always rebuilt from a string through
 * UserAccess, so m_strAccess and m_Accesses start out in agreement. Only the display resource and
 * the access string are parceled; the other two are recomputed when read back.
 */
package com.zq.webdav.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.zq.webdav.utility.StorageUtility;

import java.util.ArrayList;

public class ResourceAccess implements Parcelable {

	/**
	 * Parcelable requires this static creator to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<ResourceAccess> CREATOR
			= new Parcelable.Creator<ResourceAccess>() {
		public ResourceAccess createFromParcel(Parcel in) {
			return new ResourceAccess(in);
		}

		public ResourceAccess[] newArray(int size) {
			return new ResourceAccess[size];
		}
	};

	private String m_strResource = null;//either full path or resource name(when it is '_XXX') related to sdcard root path.
	private String m_strResNormalized = null;//normalized resource path.
	private ArrayList<UserAccess> m_Accesses;
	/**
	 * Holds the normalized output of getUserAccessString, with users lacking access removed.
	 */
	private String m_strAccess;//keep access only, so no user-password impact. please see ParseUserAccessString/getUserAccessString.

	private ResourceAccess(Parcel in){
		//must keep consistant with writeToParcel
		m_Accesses = new ArrayList<>();//!!! this must be created before setAccesses, otherwise will be null pointer
		// Read order must match writeToParcel: resource first, then the access string.
		m_strResource = in.readString();
		// The normalized path is not parceled, so it is recomputed from the stored resource.
		m_strResNormalized = StorageUtility.getRealPath(m_strResource);
		setAccesses(in.readString());
	}

	public ResourceAccess(String resource, String access){
		m_Accesses = new ArrayList<>();//!!! this must be created before setAccesses, otherwise will be null pointer
		setResource(resource);
		setAccesses(access);
	}

	/**
	 * The new list holds the same UserAccess objects as the source, so editing an entry's fields
	 * affects both; only the list itself is separate.
	 */
	public ResourceAccess(ResourceAccess resource){
		m_Accesses = new ArrayList<>();
		m_strResource = resource.m_strResource;
		m_strResNormalized = resource.m_strResNormalized;
		m_strAccess = resource.m_strAccess;
		m_Accesses.clear();
		m_Accesses.addAll(resource.m_Accesses);
	}

	public String getResource(){
		return m_strResource;
	}

	public String getResNormalized(){
		return m_strResNormalized;
	}

	public void setResource(String strResource){
		// Input starting with "/_" is a resource name that is resolved to a real path. Any other
		// input is taken as already normalized, and a display name is derived from it.
		if(strResource.startsWith("/_")){
			m_strResource = strResource;
			m_strResNormalized = StorageUtility.getRealPath(strResource);
		}else{
			m_strResource = StorageUtility.getDisplayName(strResource);
			m_strResNormalized = strResource;//resource path is already normalized
		}
	}

	/**
	 * Returns the live list; changes made through it do not update m_strAccess.
	 */
	public ArrayList<UserAccess> getAccessList(){
		return m_Accesses;
	}

	public String getAccesses(){
		return m_strAccess;
	}

	/**
	 * memo set access string, such as from saved database or list views. users without access are dropped.
	 * @param access either "" or "<user1>:RW,<user2>:R" without any white-spaces.
	 * */
	public void setAccesses(String access){
		if(access == null || access.isEmpty()){
			m_Accesses.clear();
			m_strAccess = "";
			return;
		}
		// Replaces the list instead of refilling it, so a list obtained earlier from getAccessList
		// no longer reflects this object. E.g. "a:RW,b:,c:X" gives the list [a readwrite] and the
		// string "a:RW".
		m_Accesses = UserAccess.ParseUserAccessString(access, true);
		m_strAccess = UserAccess.getUserAccessString(m_Accesses, true);//keep normalized value
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		//must keep consistant with private constructor
		out.writeString(m_strResource);
		out.writeString(m_strAccess);
	}


}
