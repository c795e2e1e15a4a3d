package com.garrivik.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** serviceName=SearchService: departments, and doctors by department, text or hospital. */
final class SearchService {

	static String call(MedServer s, String method, JSONObject p) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		switch (method) {
		case "getDept":
			return Reply.ok("deptList", new JSONArray(s.table("depts")));
		case "searchDoc":
			for (JSONObject d : s.where("users", "type", "0")) {
				if (matches(d, p, "dept") && matches(d, p, "profession") && matches(d, p, "position")) {
					list.add(doctor(s, d).put("id", d.optString("id")));
				}
			}
			return Reply.ok(Reply.list(list, p, "page", "num", "searchDoc", "total"));
		case "searchDocByStr": {
			String str = p.optString("str");
			for (JSONObject d : s.where("users", "type", "0")) {
				JSONObject item = doctor(s, d).put("id", d.optString("id"));
				if (d.optString("name").contains(str) || item.optString("workplace").contains(str)
						|| d.optString("dept").contains(str) || d.optString("profession").contains(str)) {
					list.add(item);
				}
			}
			return Reply.ok("searchDocByStr", new JSONArray(list));
		}
		case "findDoctorByHi":
			if (s.find("hospitals", "id", p.optString("hi_id")) == null) {
				return Reply.fail("医院不存在");
			}
			for (JSONObject d : s.where("users", "hi_id", p.optString("hi_id"))) {
				list.add(doctor(s, d).put("user_id", d.optString("id")));
			}
			return Reply.ok(Reply.list(list, p, "page", "num", "result", "totalCount"));
		default:
			return Reply.fail("未知的方法：" + method);
		}
	}

	/** Whether the doctor has the request's value for key; an empty value matches all. */
	private static boolean matches(JSONObject d, JSONObject p, String key) {
		return p.optString(key).isEmpty() || p.optString(key).equals(d.optString(key));
	}

	/** A doctor's list item: name, imgurl, workplace (the hospital's name), information, position, mobile. */
	private static JSONObject doctor(MedServer s, JSONObject d) throws JSONException {
		JSONObject h = s.find("hospitals", "id", d.optString("hi_id"));
		return Reply.copy(d, "name", "imgurl", "information", "position", "mobile")
				.put("workplace", h == null ? "" : h.optString("name"));
	}
}
