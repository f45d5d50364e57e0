/*
 * Represents one user's access level and converts between lists of these entries and
 * comma-separated user:level text. Parsing and then printing yields a normalized string for R and
 * RW entries.
 */
package com.zq.webdav.app;

import java.util.ArrayList;

public class UserAccess {
	/**
	 * Parsing never produces undefined, and getUserAccessString always skips it.
	 */
	public enum ACCESS{none, readonly, readwrite, undefined}
	public String m_strUser;
	public ACCESS m_Access;
	public UserAccess(String user, ACCESS access){
		m_strUser = user;
		m_Access = access;
	}

	/**
	 * memo parse user access string. user name cannot have any white-spaces or the following symbols : "
	 * @param strUsersAccess string such as "user1:R,user2:RW,user4:" without any white-space.
	 * */
	public static ArrayList<UserAccess> ParseUserAccessString(String strUsersAccess, boolean removeUserNoneAccess){
		ArrayList<UserAccess> users = new ArrayList<>();

		users.clear();
		if(strUsersAccess == null || strUsersAccess.isEmpty())return users;
		String[] strUsers = strUsersAccess.split(",");
		String[] access;
		ACCESS a;
		for(String user : strUsers){
			// A missing or unrecognized level gives none. E.g. "bob", "bob:" and "bob:W" all map
			// to none, while "bob:RW" gives readwrite. Parts after a second colon are ignored.
			access = user.split(":");
			if(access == null || access.length == 0)continue;

			a = ACCESS.none;
			if(access.length > 1){
				if(access[1].equals("R"))a = ACCESS.readonly;
				else if(access[1].equals("RW"))a = ACCESS.readwrite;
			}
			if(removeUserNoneAccess && a == ACCESS.none)continue;

			// The name is taken as written, with no trimming or duplicate check, so a repeated
			// user yields two entries.
			users.add(new UserAccess(access[0], a));
		}
		return users;
	}
	public static String getUserAccessString(ArrayList<UserAccess> users, boolean skipNoneAccess){
		String strReturn = "";
		UserAccess user;

		int len = users.size();
		for(int i = 0; i<len; ++i){
			//memo skip users without access when requested, and undefined ones always
			user = users.get(i);
			if((skipNoneAccess && user.m_Access == UserAccess.ACCESS.none) || user.m_Access == UserAccess.ACCESS.undefined)continue;
			if(!strReturn.isEmpty())strReturn += ',';
			//memo keep origin user name
			strReturn += user.m_strUser;
			strReturn += ':';

			// With skipNoneAccess false, a none entry is written as "user:", which parses back as
			// none.
			if(user.m_Access == UserAccess.ACCESS.none){
				//memo not appended. this should not be wrong.
			}else if(user.m_Access == UserAccess.ACCESS.readonly){
				strReturn += 'R';
			}else if(user.m_Access == UserAccess.ACCESS.readwrite){
				strReturn += "RW";
			}
		}
		return strReturn;
	}
}
