/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 hex digits; b & 0xff makes a byte such as -1
 * print as ff.
 */
package cn.rensaria.util;

import java.security.MessageDigest;

/**
 * MD5 摘要, lower-case hex.
 */
public class Md5 {

	public String md5String(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
