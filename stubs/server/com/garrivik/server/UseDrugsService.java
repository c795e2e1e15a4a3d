package com.garrivik.server;

import org.json.JSONObject;

/** serviceName=UseDrugsService: a prescription and its drugs. */
final class UseDrugsService {

	static String call(MedServer s, String method, JSONObject p) throws Exception {
		switch (method) {
		case "findPre": {
			JSONObject pre = s.find("prescriptions", "id", p.optString("pre_id"));
			if (pre == null) {
				return Reply.fail("处方不存在");
			}
			return Reply.ok(Reply.copy(pre, "id", "name", "precom_name"));
		}
		default:
			return Reply.fail("未知的方法：" + method);
		}
	}
}
