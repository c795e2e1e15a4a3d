package com.garrivik.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * serviceName=MessageService: chat messages, VIP groups and their members ("members": group_id,
 * user_id, admin) and the patient's orders.
 */
final class MessageService {

	static String call(MedServer s, String method, JSONObject p) throws Exception {
		switch (method) {
		case "sendMessage": {
			if (s.user(p.optString("from_id")) == null) {
				return Reply.fail("发送者不存在");
			}
			if (s.find("messages", "id", p.optString("id")) != null) {
				return Reply.ok("sendMessage", 3);
			}
			s.add("messages", Reply.copy(p, "id", "type", "ttime", "to_id", "to_name", "to_img", "from_id", "from_img",
					"from_name", "from_type", "tType", "content", "extra").put("appendixs", p.optJSONArray("appendixs") == null
					? new JSONArray() : p.getJSONArray("appendixs")).put("received", false));
			return Reply.ok("sendMessage", 1);
		}
		case "backSendMessage": {
			JSONObject m = s.find("messages", "id", p.optString("MID"));
			if (m == null) {
				return Reply.fail("消息不存在");
			}
			m.put("received", true);
			return Reply.ok("backSendMessage", 1);
		}
		case "createVIPGroup2": {
			JSONObject d = s.user(p.optString("d_id"));
			if (s.user(p.optString("p_id")) == null || d == null) {
				return Reply.fail("用户不存在");
			}
			JSONObject g = null;
			for (JSONObject row : s.where("groups", "p_id", p.optString("p_id"))) {
				if (row.optString("d_id").equals(d.optString("id"))) {
					g = row;
				}
			}
			if (g == null) {
				g = s.add("groups", new JSONObject().put("type", 3).put("p_id", p.optString("p_id")).put("d_id", d.optString("id"))
						.put("group_name", d.optString("name") + "医生VIP服务群").put("img_url", d.optString("imgurl")));
				g.put("group_id", g.optString("id"));
				s.add("members", new JSONObject().put("group_id", g.optString("id")).put("user_id", p.optString("p_id")).put("admin", false));
				s.add("members", new JSONObject().put("group_id", g.optString("id")).put("user_id", d.optString("id")).put("admin", true));
			}
			return Reply.ok(new JSONObject().put("createVIPGroup", 1)
					.put("group", Reply.copy(g, "type", "group_id", "group_name", "img_url")));
		}
		case "queryGroupUser": {
			if (s.find("groups", "group_id", p.optString("group_id")) == null) {
				return Reply.fail("群不存在");
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject m : s.where("members", "group_id", p.optString("group_id"))) {
				JSONObject w = s.user(m.optString("user_id"));
				list.add(new JSONObject().put("user_id", w.optString("id")).put("name", w.optString("name"))
						.put("imgurl", w.optString("imgurl")).put("type", w.optInt("type")).put("isAdmin", m.optBoolean("admin")));
			}
			return Reply.ok("data", new JSONArray(list));
		}
		case "groupRemoveToUser": {
			// The app sends the requester under invite_id and the members to remove under user_id (an
			// array); only a member of the group may remove.
			JSONArray ids = p.optJSONArray("user_id");
			if (s.find("groups", "group_id", p.optString("group_id")) == null || ids == null) {
				return Reply.fail("群不存在");
			}
			List<JSONObject> members = s.where("members", "group_id", p.optString("group_id"));
			boolean member = false;
			for (JSONObject m : members) {
				member |= m.optString("user_id").equals(p.optString("invite_id"));
			}
			if (!member) {
				return Reply.fail("无权移除群成员");
			}
			int removed = 0;
			for (JSONObject m : members) {
				for (int i = 0; i < ids.length(); i++) {
					if (m.optString("user_id").equals(ids.optString(i)) && s.table("members").remove(m)) {
						removed++;
					}
				}
			}
			return Reply.ok("groupRemoveToUser", removed > 0 ? 1 : 0);
		}
		case "getAllIndent_br": {
			if (s.user(p.optString("p_id")) == null) {
				return Reply.fail("用户不存在");
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject o : s.where("orders", "user_id", p.optString("p_id"))) {
				JSONObject d = s.user(o.optString("d_id"));
				list.add(Reply.copy(o, "d_id", "status", "begin_date", "end_date", "price", "duration", "type", "iTime", "fc_id")
						.put("indent_id", o.optString("id")).put("user_name", d.optString("name")).put("img_url", d.optString("imgurl")));
			}
			return Reply.ok("getAllIndent_br", new JSONArray(list));
		}
		default:
			return Reply.fail("未知的方法：" + method);
		}
	}
}
