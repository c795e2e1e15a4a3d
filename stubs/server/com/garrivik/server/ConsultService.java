package com.garrivik.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** serviceName=ConsultService: the health store's goods. */
final class ConsultService {

	static String call(MedServer s, String method, JSONObject p) throws Exception {
		switch (method) {
		case "getShopGoods": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject g : s.table("goods")) {
				list.add(Reply.copy(g, "name", "imgurl", "price", "link"));
			}
			return Reply.ok("getShopGoods", new JSONArray(list));
		}
		default:
			return Reply.fail("未知的方法：" + method);
		}
	}
}
