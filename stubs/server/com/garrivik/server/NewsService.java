package com.garrivik.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** serviceName=NewsService: health news, a hospital's news (getHosDy) and the support-device items (getLhShop by type). */
final class NewsService {

	static String call(MedServer s, String method, JSONObject p) throws Exception {
		switch (method) {
		case "queryNewsDetails": {
			JSONObject n = s.find("news", "id", p.optString("id"));
			if (n == null) {
				return Reply.fail("资讯不存在");
			}
			return Reply.ok(Reply.copy(n, "content", "url"));
		}
		case "getHosDy": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject n : Reply.newest(s.where("news", "hospital_id", p.optString("hospital_id")))) {
				list.add(Reply.copy(n, "title", "content", "time"));
			}
			return Reply.ok(Reply.list(list, p, "page", "size", "list", "totalCount"));
		}
		case "getLhShop": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject d : s.where("devices", "type", p.optString("type"))) {
				list.add(Reply.copy(d, "id", "title", "url", "time", "link"));
			}
			return Reply.ok(Reply.list(list, p, "page", "num", "list", "totalCount"));
		}
		default:
			return Reply.fail("未知的方法：" + method);
		}
	}
}
