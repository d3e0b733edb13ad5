/*
 * Turns Base64 DES ciphertext back into UTF-8 text.
 */
package com.torbebex.mobile.de;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

// DES decryption of server replies

public class DES {
	/**
	 * Decrypts Base64 DES text (ECB, PKCS5 padding) with an 8-byte key; null when it can't.
	 */
	public static String decryptDES(String content, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// DESKeySpec uses the key's first 8 UTF-8 bytes and fails on a shorter key, which like
			// every other failure makes the method return null, so callers must check for null.
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
			return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
