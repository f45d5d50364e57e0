/*
 * Computes MD5 digests of strings and files and renders them as lowercase hex or Base64. The file
 * variants share FileMD5, which streams the file and yields null on any failure; the string
 * wrappers turn that null into "".
 */
package com.zq.webdav.utility;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 
{

	/**
	 * Hashes the UTF-8 bytes of str and returns 32 lowercase hex characters, or "" when no MD5
	 * provider exists.
	 */
	public static String StrMD5(String str)
	{
	    byte[] defaultBytes = null;
		MessageDigest algorithm;  
	    try 
	    {  
		algorithm = MessageDigest.getInstance("MD5");
	        try 
	        {  
	            defaultBytes = str.getBytes("UTF-8");  
	        }   
	        catch (UnsupportedEncodingException e) 
	        {  
	            defaultBytes = str.getBytes();  
	        }  
	        algorithm.reset();  
	        algorithm.update(defaultBytes);  
	        byte messageDigest[] = algorithm.digest();  
	        return toHex(messageDigest);
	    }   
	    catch (NoSuchAlgorithmException e) 
	    {}  
	    
	    return "";
	}
	
	/**
	 * Reads the file in 4096-byte chunks so a large file never needs a full buffer. Returns the
	 * 16-byte digest, or null if the algorithm lookup, the open or a read fails. The stream is
	 * closed in finally on every path.
	 */
	public static byte[] FileMD5(String file)
	{
		byte[] digest = null;        
		byte[] buffer = new byte[4096];
		int len;
		InputStream stream = null;
		
		try 
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			stream = new FileInputStream(file);
			
			
			while ((len = stream.read(buffer)) != -1)
			{
				md5.update(buffer, 0, len);
			}
			
			digest = md5.digest();
		}
		catch (NoSuchAlgorithmException e) 
		{
		}
		catch (FileNotFoundException e) 
		{
		}
		catch (IOException e) 
		{
		}
		finally
		{
			if(stream != null)
			{
				try {stream.close();} catch (IOException e) {}
			}
		}
		
		return digest;
	}
	
	public static String FileMD5Base64(String file)
	{
		byte[] digest = FileMD5(file);
		if(digest == null)
			return "";
		
		// NO_WRAP keeps the 24-character result for a 16-byte digest on one line.
		return Base64.encodeToString(digest, Base64.NO_WRAP);
		
	}
	
	public static String FileMD5Hex(String file)
	{
		byte[] digest = FileMD5(file);
		if(digest == null)
			return "";
		
		return toHex(digest);
		
	}
	
	/**
	 * Writes two lowercase hex characters per byte, high nibble first; 0x30 is '0' and 0x61 is
	 * 'a'. For 0xAB the high nibble 0xa0 exceeds 0x90 and gives 10 - 10 + 0x61 = 'a', and the low
	 * nibble 0x0b gives 'b'.
	 */
	public static String toHex(byte[] bytes)
	{
		 
		StringBuffer result = new StringBuffer();
		int nibble; 
		for (int i = 0; i < bytes.length; i++) {
			    nibble = (bytes[i] & 0xf0); 
			    if (nibble <= 0x90) {
			      result.append((char) (nibble / 16 + 0x30));
			    } else {
			      result.append((char) (nibble / 16 - 10 + 0x61));
			    }
			    nibble = (bytes[i] & 0x0f); 

			    if (nibble <= 0x09) {
			      result.append((char) (nibble + 0x30));
			    } else {
			      result.append((char) (nibble - 10 + 0x61));
			    }
		}

		return result.toString();
	}
	
}
