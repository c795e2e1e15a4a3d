/*
 * Turns a file-server path into its thumbnail URL by appending ?size=small.
 */
package com.garrivik.utils;

import com.garrivik.medicalcircle.br.Globals;

public class AppUtils {

	/** 文件服务器上图片的缩略图地址 */
	public static String getSmallImageUrl(String url) {
		return Globals.FILE_URL + url + "?size=small";
	}
}
