package com.garrivik.server;

import org.json.JSONObject;

/** serviceName=DoctorService: a patient adds a doctor to the contacts. */
final class DoctorService {

	static String call(MedServer s, String method, JSONObject p) throws Exception {
		switch (method) {
		case "addLinkMan": {
			String userId = p.optString("user_id");
			String doctorId = p.optString("contact_id");
			if (s.user(userId) == null || s.user(doctorId) == null) {
				return Reply.fail("用户不存在");
			}
			if (!UserService.isContact(s, userId, doctorId)) {
				s.add("contacts", new JSONObject().put("user_id", userId).put("contact_id", doctorId));
			}
			return Reply.ok("addLinkMan", 1);
		}
		default:
			return Reply.fail("未知的方法：" + method);
		}
	}
}
