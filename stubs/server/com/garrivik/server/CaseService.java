package com.garrivik.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * serviceName=CaseService: medical records (rows of "cases": user_id, writer_id, d_time, content,
 * type, idcard, ck_ichid, casefile) and medical-centre consultations ("mecs") with replies.
 */
final class CaseService {

	static String call(MedServer s, String method, JSONObject p) throws Exception {
		JSONObject u = s.user(p.optString("user_id"));
		if (u == null) {
			return Reply.fail("用户不存在");
		}
		switch (method) {
		case "findCase":
		case "findCase2": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject c : Reply.newest(s.where("cases", "user_id", u.optString("id")))) {
				if (method.equals("findCase") || c.optString("type").equals(p.optString("type"))) {
					JSONObject w = s.user(c.optString("writer_id"));
					list.add(Reply.copy(c, "id", "user_id", "writer_id", "d_time", "content", "type", "idcard", "ck_ichid")
							.put("user_name", u.optString("name")).put("user_img", u.optString("imgurl"))
							.put("writer_name", w == null ? "" : w.optString("name")).put("writer_img", w == null ? "" : w.optString("imgurl"))
							.put("casefile", c.has("casefile") ? c.get("casefile") : new JSONObject().put("files", new JSONArray())));
				}
			}
			return Reply.ok(Reply.list(list, p, "page", "size", "caseList", "total"));
		}
		case "addMEC": {
			JSONObject doctor = s.find("users", "mobile", p.optString("mobile"));
			JSONObject m = s.add("mecs", Reply.copy(p, "user_id", "case_id", "case_type", "content", "hospital", "mobile")
					.put("doctor_id", doctor == null ? "" : doctor.optString("id")).put("createTime", MedServer.now())
					.put("reply", new JSONArray()));
			return Reply.ok(new JSONObject().put("addMEC", 1).put("sec_id", m.optString("id")));
		}
		case "getMEC_br": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject m : Reply.newest(s.where("mecs", "user_id", u.optString("id")))) {
				list.add(new JSONObject().put("mec_id", m.optString("id")).put("content", m.optString("content"))
						.put("createTime", m.optString("createTime")));
			}
			return Reply.ok(Reply.list(list, p, "page", "num", "result", "totalCount"));
		}
		case "getMECById": {
			JSONObject m = s.find("mecs", "id", p.optString("mec_id"));
			if (m == null) {
				return Reply.fail("会诊不存在");
			}
			return Reply.ok(new JSONObject().put("total", m.getJSONArray("reply").length())
					.put("getMECById", PatientService.chat(s, m, "createTime", p).put("doctor_id", m.optString("doctor_id"))));
		}
		case "replyMEC": {
			JSONObject m = s.find("mecs", "id", p.optString("mec_id"));
			if (m == null) {
				return Reply.fail("会诊不存在");
			}
			PatientService.addReply(m, u, p);
			return Reply.ok("replyMEC", 1);
		}
		default:
			return Reply.fail("未知的方法：" + method);
		}
	}
}
