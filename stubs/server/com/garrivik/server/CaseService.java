package com.garrivik.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * serviceName=CaseService: medical records (rows of "cases": user_id, writer_id, d_time, content,
 * type, idcard, ck_ichid, casefile), their comments ("caseComments": case_id, writer_id, d_time,
 * content), the seeded examination reports ("medicalReports": user_id, ck_ichid, sections) and
 * medical-centre consultations ("mecs") with replies.
 */
final class CaseService {

	static String call(MedServer s, String method, JSONObject p) throws Exception {
		JSONObject u = s.user(p.optString("user_id"));
		if (u == null && !method.equals("getAllReport") && !method.equals("addReport")) {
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
		case "getAllReport": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject c : Reply.newest(s.where("caseComments", "case_id", p.optString("case_id")))) {
				JSONObject w = s.user(c.optString("writer_id"));
				list.add(Reply.copy(c, "writer_id", "d_time", "content")
						.put("writer_name", w.optString("name")).put("writer_img", w.optString("imgurl")));
			}
			return Reply.ok("getAllReport", new JSONArray(Reply.page(list, p.optInt("page", 1), p.optInt("size", 0))));
		}
		case "addReport":
			if (s.find("cases", "id", p.optString("case_id")) == null || s.user(p.optString("writer_id")) == null) {
				return Reply.fail("病历或用户不存在");
			}
			s.add("caseComments", Reply.copy(p, "case_id", "writer_id", "d_time", "content"));
			return Reply.ok("addReport", 1);
		case "getMedicalReport":
			for (JSONObject r : s.where("medicalReports", "ck_ichid", p.optString("ck_ichid"))) {
				if (r.optString("user_id").equals(u.optString("id"))) {
					return Reply.ok("getMedicalReport", r.getJSONArray("sections"));
				}
			}
			return Reply.fail("报告不存在");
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
