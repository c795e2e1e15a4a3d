package com.garrivik.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rcservice envelope and list replies: {"code":2,"desc":...,"result":{...}} on success,
 * code 1 with a desc on failure.
 */
final class Reply {

	static String ok(JSONObject result) throws JSONException {
		return new JSONObject().put("code", 2).put("desc", "服务调用成功").put("result", result).toString();
	}

	/** Success whose result holds one flag or value, e.g. {"addCheck":1}. */
	static String ok(String key, Object value) throws JSONException {
		return ok(new JSONObject().put(key, value));
	}

	static String fail(String desc) throws JSONException {
		return new JSONObject().put("code", 1).put("desc", desc).toString();
	}

	/** The rows of one page; page counts from 1, a size of 0 or less means all rows. */
	static List<JSONObject> page(List<JSONObject> all, int page, int size) {
		if (size <= 0) {
			return all;
		}
		int from = Math.max(page - 1, 0) * size;
		return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
	}

	/**
	 * A list reply: the page that the request's pageKey/sizeKey ask for (all rows when pageKey is
	 * null) under listKey, and the count of all rows under totalKey.
	 */
	static JSONObject list(List<JSONObject> all, JSONObject p, String pageKey, String sizeKey,
			String listKey, String totalKey) throws JSONException {
		List<JSONObject> rows = pageKey == null ? all : page(all, p.optInt(pageKey, 1), p.optInt(sizeKey, 0));
		return new JSONObject().put(listKey, new JSONArray(rows)).put(totalKey, all.size());
	}

	/** A copy of the given keys of a row; a key the row lacks becomes "". */
	static JSONObject copy(JSONObject row, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String key : keys) {
			o.put(key, row.has(key) ? row.get(key) : "");
		}
		return o;
	}

	/** The rows in reverse order, newest first. */
	static List<JSONObject> newest(List<JSONObject> rows) {
		List<JSONObject> list = new ArrayList<JSONObject>(rows);
		java.util.Collections.reverse(list);
		return list;
	}
}
