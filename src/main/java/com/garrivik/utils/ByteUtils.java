/*
 * Converts single bytes to two-digit uppercase hex and parses hex text back into a byte array.
 */
package com.garrivik.utils;

public class ByteUtils {

	/** 一个字节的值(如长度)写成两位十六进制,如 10 → "0A" */
	public static String byte2dec(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/** 一个字节写成两位大写十六进制,如 (byte)0xA1 → "A1" */
	public static String byte2hex(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/** 十六进制串转字节数组,每两位一个字节 */
	public static byte[] hex2byte(String hex) {
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			// Each pair of characters becomes one byte, so "FF" becomes -1. With an odd length the
			// last character is ignored, and a non-hex character throws NumberFormatException.
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}
}
