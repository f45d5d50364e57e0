/*
 * Issues and checks random nonces for HTTP authentication. generateNonce keeps a 30-slot pool
 * indexed by the current minute divided by two. It reuses a slot's nonce for up to a minute after
 * the last generation, and otherwise fills the slot with 64 fresh random bytes encoded as 88
 * Base64 characters. IsNonceValid accepts a string found in any slot. The last-generation time is
 * shared state: clear resets it along with the pool, so the next call always generates a new
 * nonce.
 */
package com.zq.webdav.web;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class Auth_NoncePool
{
	/**
	 * Backing array for the 64 random bytes; m_bfNonce writes eight longs of 8 bytes each into it.
	 */
	private byte[] m_btNonce;
	private ByteBuffer m_bfNonce;
	private String[] m_noncePool;
	private long m_lLastTime;
	private Random m_rand;
	static final int POOL_SIZE = 30;
	
	public Auth_NoncePool()
	{
		m_rand = new SecureRandom();
		
		m_btNonce = new byte[64];
		m_bfNonce = ByteBuffer.wrap(m_btNonce);
		
		m_noncePool = new String[POOL_SIZE];
		m_lLastTime = 0;
	}
	
	public void clear()
	{
		m_lLastTime = 0;
		for(int i = 0; i < POOL_SIZE; i++)
		{
			m_noncePool[i] = null;
		}
	}

	public synchronized String generateNonce()
	{
		Calendar calNow = Calendar.getInstance();
		calNow.setTime(new Date());
		long lCurrentTime = calNow.getTime().getTime();
		int iCurrentMinute = calNow.get(Calendar.MINUTE);
		// Minutes 0..59 map to slots 0..29, e.g. minute 37 goes to slot 18, so each slot is reused
		// once per hour.
		int iSlot = iCurrentMinute / 2;

		String strNonce = null;
		// If more than 120 seconds have passed since the last generation, the stored slot value is
		// ignored and a new nonce is made.
		if ((lCurrentTime - m_lLastTime) > 120000) {
			strNonce = null;
		} else {
			strNonce = m_noncePool[iSlot];
		}
		// Within 60 seconds of the last generation, callers get the same nonce back from the slot.
		if ((strNonce == null) || ((lCurrentTime - m_lLastTime) > 60000)) {
			m_bfNonce.clear();
			for (int i = 0; i < 8; i++) {
				long nextNonce = m_rand.nextLong();
				m_bfNonce.putLong(nextNonce);
			}
			strNonce = Base64.encodeToString(m_btNonce, Base64.NO_WRAP);
			m_lLastTime = lCurrentTime;

			m_noncePool[iSlot] = strNonce;
		}
    	return strNonce;
	}
	
	public boolean IsNonceValid(String strNonce)
	{
		if( (strNonce == null) || (strNonce.isEmpty()) )
		{
			return false;
		}
		//check if nonce exists in the pool slot before current minute
		Calendar calNow = Calendar.getInstance();
		calNow.setTime(new Date());
		int iCurrentMinute = calNow.get(Calendar.MINUTE);
		int iSlot = iCurrentMinute / 2;

		// This loop scans downward from the current slot and the next scans upward, so together
		// they cover every slot in the pool.
		for(int i = iSlot; i >= 0; i--)
		{
			if( (m_noncePool[i] != null) && (m_noncePool[i].equals(strNonce)) )
			{
				return true;
			}
		}
		//check if nonce exists in the pool slot after current minute
		for(int i = iSlot+1; i < POOL_SIZE; i++)
		{
			if( (m_noncePool[i] != null) && (m_noncePool[i].equals(strNonce)) )
			{
				return true;
			}
		}
		return false;
	}
}
