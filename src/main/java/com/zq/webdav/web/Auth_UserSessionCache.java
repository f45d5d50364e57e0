/*
 * Remembers, for each user name and client IP pair, when authentication last succeeded, so a
 * repeat request within five minutes can skip it. setUserAuthorized records or refreshes the time,
 * IsUserAuthorized compares it against the five-minute window, and clearOldSessions drops entries
 * untouched for over a day. The list is shared by these synchronized methods, and getUser is only
 * called from inside them.
 */
package com.zq.webdav.web;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Auth_UserSessionCache
{
	final private List<UserSession> m_sessions;
	private final long MAX_CACHE_TIME = 1000 * 60 * 5;	//5 min
	private final long CLEAR_CACHE_TIME = 1000 * 60 * 60 * 24;	//24 hour
	
	public Auth_UserSessionCache()
	{
		m_sessions = new ArrayList<UserSession>();
	}
	
	public void clear()
	{
		m_sessions.clear();
	}
	
	public synchronized boolean IsUserAuthorized(String strUser, String strIP)
	{
		UserSession session = getUser(strUser, strIP);

        long lNow = new Date().getTime();
        // With >=, an entry exactly 300000 ms old already counts as expired.
        if( (session == null) || (lNow - session.lLastLoginTime >= MAX_CACHE_TIME) )
        {
        	return false;
        }
        else
        {
        	return true;
        }
	}

	public synchronized void setUserAuthorized(String strUser, String strIP)
	{
		// Looking the pair up first keeps at most one entry per user and IP pair.
		UserSession session = getUser(strUser, strIP);
        long lNow = new Date().getTime();
		if ( session == null)
		{
			session = new UserSession(strUser, strIP, lNow);
			m_sessions.add(session);
		}
		else
		{
			session.lLastLoginTime = lNow;
		}
	}

	private UserSession getUser(String strUser, String strIP)
	{
		// Linear search; both user and IP must match exactly.
		int iCount = m_sessions.size();
		for(int i = 0; i <  iCount; i++)
		{
			UserSession session = m_sessions.get(i);
			if ( (session.strUser.equals(strUser))  
				  && (session.strIP.equals(strIP)))
			{
				return session;
			}
		}
		return null;
	}	
	
	synchronized public void clearOldSessions()
	{
		//remove old session more than 1 day
		int iCount = m_sessions.size();
		long lNow = new Date().getTime();
		for(int i = 0; i <  iCount; i++)
		{
			UserSession session = m_sessions.get(i);
			if (lNow - session.lLastLoginTime > CLEAR_CACHE_TIME)
			{
				// After removal the next entry shifts into index i, so i and iCount step back to
				// check it instead of skipping it.
				m_sessions.remove(i);
				iCount--;
				i--;
			}
		}
	}
	
	
	class UserSession
	{	
		UserSession(String strUser, String strIP, long lastLoginTime)
		{
			this.strUser = strUser;
			this.strIP = strIP;
			this.lLastLoginTime = lastLoginTime;
		}
	  public String strUser;
	  public String strIP;
	  public long lLastLoginTime;
	}	
}
