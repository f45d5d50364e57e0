/*
 * Holds a user name and password and makes the pair Parcelable so Android can pass it between
 * components; CREATOR rebuilds it through the private Parcel constructor.
 */
package com.zq.webdav.app;

import android.os.Parcel;
import android.os.Parcelable;

public class UserPass implements Parcelable {
	String m_strUser;
	String m_strPassword;

	public UserPass(String strUser, String strPassword) {
		m_strUser = strUser;
		m_strPassword = strPassword;
	}

	/**
	 * Reads the user and then the password, matching the order writeToParcel writes them;
	 * reordering either side swaps the two fields.
	 */
	private UserPass(Parcel in) {
		m_strUser = in.readString();
		m_strPassword = in.readString();
	}

	/**
	 * Copies both String references from src; a null src throws NullPointerException.
	 */
	public UserPass(UserPass src) {
		m_strUser = src.m_strUser;
		m_strPassword = src.m_strPassword;
	}

	public String getUser() {
		return m_strUser;
	}

	public void setUser(String strUser) {
		m_strUser = strUser;
	}

	public String getPassword() {
		return m_strPassword;
	}

	public void setPassword(String strPassword) {
		m_strPassword = strPassword;
	}

	public static final Parcelable.Creator<UserPass> CREATOR = new Parcelable.Creator<UserPass>() {
		public UserPass createFromParcel(Parcel in) {
			return new UserPass(in);
		}

		public UserPass[] newArray(int size) {
			return new UserPass[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_strUser);
		dest.writeString(m_strPassword);
	}
}
