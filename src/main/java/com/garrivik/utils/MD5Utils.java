/*
 * Hashes bytes with MD5 and returns the digest as lowercase hex.
 */
package com.garrivik.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/** MD5 摘要,32 位小写十六进制 */
	public static String getMD5Encoding(byte[] data) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(data);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking to 0..255 prints each byte as exactly two digits, so 16 bytes give 32
			// characters.
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
