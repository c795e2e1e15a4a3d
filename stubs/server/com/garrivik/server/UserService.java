package com.garrivik.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** serviceName=UserService: sign-in, password, contacts, user details, push binding. */
final class UserService {

	static String call(MedServer s, String method, JSONObject p) throws Exception {
		JSONObject u = s.user(p.optString("user_id"));
		switch (method) {
		case "login": {
			JSONObject account = s.find("users", "account", p.optString("mobile"));
			if (account == null) {
				return Reply.fail("账号不存在");
			}
			if (!account.optString("psw").equals(p.optString("psw"))) {
				return Reply.fail("密码错误");
			}
			account.put("online", true);
			return Reply.ok(new JSONObject().put("logincode", 1)
					.put("result", Reply.copy(account, "id", "name", "imgurl", "mobile", "username", "height")));
		}
		case "exitLogin":
			if (u == null) {
				return Reply.fail("用户不存在");
			}
			u.put("online", false);
			return Reply.ok("exitLogin", 1);
		case "changepsw":
			if (u == null) {
				return Reply.fail("用户不存在");
			}
			if (!u.optString("psw").equals(MedServer.md5(p.optString("psw")))) {
				return Reply.ok("changepsw", 2);
			}
			u.put("psw", MedServer.md5(p.optString("repsw")));
			return Reply.ok("changepsw", 1);
		case "getAllLinkMan": {
			if (u == null) {
				return Reply.fail("用户不存在");
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject c : s.where("contacts", "user_id", p.optString("user_id"))) {
				JSONObject t = s.user(c.optString("contact_id"));
				list.add(new JSONObject().put("contact_id", t.optString("id")).put("contact_name", t.optString("name"))
						.put("type", t.optInt("type")).put("imgurl", t.optString("imgurl")).put("mobile", t.optString("mobile")));
			}
			return Reply.ok(Reply.list(list, p, null, null, "result", "total"));
		}
		case "userDetail": {
			JSONObject t = s.user(p.optString("target_id"));
			if (t == null) {
				return Reply.fail("用户不存在");
			}
			JSONObject d = Reply.copy(t, "type", "name", "birthday", "sex", "imgurl");
			d.put("isFriend", isContact(s, p.optString("user_id"), t.optString("id")));
			if (t.optInt("type") == 0) {
				JSONObject h = s.find("hospitals", "id", t.optString("hi_id"));
				d.put("workplace", h == null ? "" : h.optString("name"));
				for (String key : new String[] {"dept", "position", "information", "content", "priceDay", "priceWeek",
						"priceMonth", "priceHalfyear", "priceYear", "province", "city", "profession", "otherpower",
						"isEmpower", "priceAdd", "grade"}) {
					d.put(key, t.opt(key));
				}
			} else {
				for (String key : new String[] {"blood_type", "address", "height", "weight", "MaxWeight", "history"}) {
					d.put(key, t.opt(key));
				}
			}
			for (JSONObject g : s.table("groups")) {
				if (g.optString("p_id").equals(p.optString("user_id")) && g.optString("d_id").equals(t.optString("id"))
						|| g.optString("d_id").equals(p.optString("user_id")) && g.optString("p_id").equals(t.optString("id"))) {
					d.put("group_id", g.optString("group_id")).put("group_name", g.optString("group_name"))
							.put("group_imgurl", g.optString("img_url"));
				}
			}
			return Reply.ok("detail", d);
		}
		case "bindBaiduAccount": {
			JSONObject m = s.user(p.optString("MUID"));
			if (m == null) {
				return Reply.fail("用户不存在");
			}
			m.put("baiduUserId", p.optString("userId")).put("channelId", p.optString("channelId"));
			return Reply.ok("bindBaiduAccount", 1);
		}
		default:
			return Reply.fail("未知的方法：" + method);
		}
	}

	static boolean isContact(MedServer s, String userId, String contactId) {
		for (JSONObject c : s.where("contacts", "user_id", userId)) {
			if (c.optString("contact_id").equals(contactId)) {
				return true;
			}
		}
		return false;
	}
}
