/*
 * Turns null into an empty string, and delegates random alphanumeric strings to ChatUtils.
 */
package com.garrivik.utils;

public class StringUtils {

	/** null 变为 "" */
	public static String notAllowNull(String str) {
		return str == null ? "" : str;
	}

	/** 指定长度的随机字母数字串 */
	public static String randomString(int length) {
		return ChatUtils.randomString(length);
	}
}
