package com.garrivik.utils;

import java.util.Random;

public class StringUtils {

	private static Random randGen = new Random();
	private static char[] numbersAndLetters = ("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

	/** null 变为 "" */
	public static String notAllowNull(String str) {
		return str == null ? "" : str;
	}

	/** 指定长度的随机字母数字串 */
	public static String randomString(int length) {
		char[] buf = new char[length];
		for (int i = 0; i < length; i++) {
			buf[i] = numbersAndLetters[randGen.nextInt(numbersAndLetters.length)];
		}
		return new String(buf);
	}
}
