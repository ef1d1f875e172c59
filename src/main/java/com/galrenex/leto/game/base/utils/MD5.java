/*
 * Hashes a string's bytes in the platform default charset with MD5 and returns a 32-character
 * lowercase hex digest, or null if the runtime has no MD5 provider.
 */
package com.galrenex.leto.game.base.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static final String TAG = "MD5";
	
	public static String md5(String string) {
		byte[] hash;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(string.getBytes());
			hash = md.digest();
			StringBuffer hexString = new StringBuffer("");
			int i;
			for (int offset = 0; offset < hash.length; offset++) {
				i = hash[offset];
				// Bytes are signed, so -1 becomes 255 and prints as "ff"; values under 16 get a
				// leading zero, so 10 prints as "0a".
				if (i < 0)
					i += 256;
				if (i < 16)
					hexString.append("0");
				hexString.append(Integer.toHexString(i));
			}
			string = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			string = null;
		}
		return string;
	}
}
