/*
 * Turns a key string into a 16-byte AES key and uses it to encrypt or decrypt strings in CBC mode
 * with PKCS5 padding. encrypt draws a fresh random IV on every call and stores it in front of the
 * cipher text, all in one Base64 string. decrypt splits that string again at byte 16, so both
 * calls need the same bytes from getKeyData.
 */
package com.zq.webdav.app;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes stored passwords: AES/CBC with a 128-bit key made from a key string, a random IV put in
 * front of the cipher text, all as Base64 text.
 */
public class EncryptDecrypt {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static byte[] getKeyData(String strKey) throws Exception {
		// An MD5 digest is always 16 bytes, so any key string gives a 128-bit AES key.
		return MessageDigest.getInstance("MD5").digest(strKey.getBytes("UTF-8"));
	}

	public static String encrypt(String strPlain, byte[] baKey) throws Exception {
		byte[] baIV = new byte[16];
		new SecureRandom().nextBytes(baIV);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(baKey, "AES"), new IvParameterSpec(baIV));
		byte[] baData = cipher.doFinal(strPlain.getBytes("UTF-8"));
		// The layout is the IV, then the cipher text. For example, a 5-byte UTF-8 plain text pads
		// to one 16-byte block, giving 32 bytes before Base64.
		byte[] baAll = new byte[16 + baData.length];
		System.arraycopy(baIV, 0, baAll, 0, 16);
		System.arraycopy(baData, 0, baAll, 16, baData.length);
		return Base64.encodeToString(baAll, Base64.NO_WRAP);
	}

	public static String decrypt(String strEncrypted, byte[] baKey) throws Exception {
		byte[] baAll = Base64.decode(strEncrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(baKey, "AES"), new IvParameterSpec(baAll, 0, 16));
		return new String(cipher.doFinal(baAll, 16, baAll.length - 16), "UTF-8");
	}
}
