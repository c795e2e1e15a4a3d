/*
 * Wraps JSONObject lookups so that missing keys give fixed defaults instead of exceptions.
 */
package com.garrivik.utils;

import org.json.JSONObject;

public class JsonUtils {

	/** 键不存在或为 null 时返回 "" */
	public static String getJSONString(JSONObject obj, String key) {
		// isNull covers both an absent key and JSON null, so a null never becomes the text "null".
		if (obj.isNull(key)) {
			return "";
		}
		return obj.optString(key, "");
	}

	/** 键不存在或不是整数时返回 def */
	public static int getJSONInt(JSONObject obj, String key, int def) {
		return obj.optInt(key, def);
	}

	/** 键不存在或不是对象时返回 null */
	public static JSONObject getJSONObject(JSONObject obj, String key) {
		return obj.optJSONObject(key);
	}
}
