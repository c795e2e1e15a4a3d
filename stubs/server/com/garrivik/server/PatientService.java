package com.garrivik.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * serviceName=PatientService: self-check readings, free consultations and their replies,
 * comments and orders on them; also the Solr select over the consultations (searchZX).
 */
final class PatientService {

	/** The methods whose user_id must name a user. */
	private static final List<String> BY_USER = Arrays.asList("checkByType", "checkByUser", "addCheck", "getFreeConsult",
			"addFreeConsult", "replyFreeConsult", "addComment", "addOrder");

	/** Free consultations a patient may ask a day; past them addFreeConsult answers 3. */
	private static final int FREE_PER_DAY = 3;

	static String call(MedServer s, String method, JSONObject p) throws Exception {
		JSONObject u = s.user(p.optString("user_id"));
		if (u == null && BY_USER.contains(method)) {
			return Reply.fail("用户不存在");
		}
		switch (method) {
		case "checkByType":
		case "checkByUser": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			String begin = p.optString("beginTime");
			String end = p.optString("endTime");
			for (JSONObject c : s.where("checks", "user_id", u.optString("id"))) {
				String time = c.optString("time");
				if ((method.equals("checkByUser") || c.optString("type").equals(p.optString("type")))
						&& (begin.isEmpty() || time.compareTo(begin) >= 0) && (end.isEmpty() || time.compareTo(end) <= 0)) {
					list.add(Reply.copy(c, "type", "time", "value1", "value2", "value3"));
				}
			}
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return a.optString("time").compareTo(b.optString("time"));
				}
			});
			return Reply.ok(method, new JSONArray(list));
		}
		case "addCheck":
			s.add("checks", Reply.copy(p, "user_id", "type", "time", "value1", "value2", "value3"));
			return Reply.ok("addCheck", 1);
		case "getFreeConsult": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject c : Reply.newest(s.where("consults", "user_id", u.optString("id")))) {
				list.add(Reply.copy(c, "id", "content", "dept", "iTime", "state"));
			}
			return Reply.ok(Reply.list(list, p, "page", "num", "getFreeConsult", "total"));
		}
		case "addFreeConsult": {
			int today = 0;
			for (JSONObject c : s.where("consults", "user_id", u.optString("id"))) {
				today += c.optString("iTime").startsWith(MedServer.now().substring(0, 10)) ? 1 : 0;
			}
			if (today >= FREE_PER_DAY) {
				return Reply.ok("addFreeConsult", 3);
			}
			s.add("consults", new JSONObject().put("user_id", u.optString("id")).put("content", p.optString("content"))
					.put("dept", p.optString("dept")).put("iTime", MedServer.now()).put("state", 1).put("reply", new JSONArray()));
			return Reply.ok("addFreeConsult", 1);
		}
		case "getFreeConsultById": {
			JSONObject c = s.find("consults", "id", p.optString("fc_id"));
			if (c == null) {
				return Reply.fail("咨询不存在");
			}
			BigDecimal money = BigDecimal.ZERO;
			for (JSONObject o : s.where("orders", "fc_id", c.optString("id"))) {
				if (o.optInt("status") == 1) {
					money = money.add(new BigDecimal(o.optString("price", "0")));
				}
			}
			return Reply.ok(new JSONObject().put("total", c.getJSONArray("reply").length())
					.put("money", money.signum() == 0 ? "0" : money.toPlainString())
					.put("getFreeConsultById", chat(s, c, "iTime", p)));
		}
		case "replyFreeConsult": {
			JSONObject c = s.find("consults", "id", p.optString("f_id"));
			if (c == null) {
				return Reply.fail("咨询不存在");
			}
			addReply(c, u, p);
			if (!u.optString("id").equals(c.optString("user_id"))) {
				c.put("state", 2);
			}
			return Reply.ok("replyFreeConsult", 1);
		}
		case "searchFreeConsult": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			String res = p.optString("res");
			for (JSONObject c : Reply.newest(s.table("consults"))) {
				if (c.optString("content").contains(res) || c.optString("dept").contains(res)) {
					list.add(item(s, c, "id", "content", "name", "img_url", "iTime", "state", "dept"));
				}
			}
			return Reply.ok("searchFreeConsult", new JSONArray(list));
		}
		case "searchFcType": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject c : Reply.newest(s.where("consults", "dept", p.optString("ask")))) {
				if (!c.optString("user_id").equals(p.optString("user_id"))) {
					list.add(item(s, c, "id", "user_id", "name", "img_url", "content"));
				}
			}
			return Reply.ok(Reply.list(list, p, "page", "num", "searchFcType", "totalCount"));
		}
		case "addComment": {
			JSONObject c = s.find("consults", "id", p.optString("fc_id"));
			if (c == null || s.user(p.optString("d_id")) == null) {
				return Reply.fail(c == null ? "咨询不存在" : "医生不存在");
			}
			for (JSONObject old : s.where("comments", "fc_id", c.optString("id"))) {
				if (old.optString("user_id").equals(u.optString("id"))) {
					return Reply.ok("addComment", 2);
				}
			}
			s.add("comments", Reply.copy(p, "user_id", "d_id", "content", "state", "fc_id").put("iTime", MedServer.now()));
			c.put("state", 5);
			return Reply.ok("addComment", 1);
		}
		case "addOrder": {
			if (s.user(p.optString("d_id")) == null) {
				return Reply.fail("医生不存在");
			}
			JSONObject o = s.add("orders", Reply.copy(p, "user_id", "d_id", "content", "fc_id").put("price", p.optString("money"))
					.put("type", 2).put("status", 0).put("duration", "").put("begin_date", "").put("end_date", "")
					.put("iTime", MedServer.now()));
			return Reply.ok(new JSONObject().put("addOrder", 1).put("indent_id", o.optString("id")));
		}
		case "getCommentById2": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject c : Reply.newest(s.where("comments", "d_id", p.optString("d_id")))) {
				JSONObject w = s.user(c.optString("user_id"));
				list.add(new JSONObject().put("name", w.optString("name")).put("imgurl", w.optString("imgurl"))
						.put("content", c.optString("content")).put("user_id", w.optString("id"))
						.put("comment_state", c.optInt("state")));
			}
			return Reply.ok(Reply.list(list, p, null, null, "result", "total"));
		}
		default:
			return Reply.fail("未知的方法：" + method);
		}
	}

	/** A consultation row with its asker's name and img_url, cut to the keys given. */
	private static JSONObject item(MedServer s, JSONObject c, String... keys) throws JSONException {
		JSONObject asker = s.user(c.optString("user_id"));
		JSONObject row = new JSONObject(c.toString()).put("name", asker.optString("name")).put("img_url", asker.optString("imgurl"));
		return Reply.copy(row, keys);
	}

	/** The ask and the page of replies (newest first, page/num of the request) of a consultation. */
	static JSONObject chat(MedServer s, JSONObject row, String timeKey, JSONObject p) throws JSONException {
		JSONObject asker = s.user(row.optString("user_id"));
		JSONArray replies = row.getJSONArray("reply");
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (int i = 0; i < replies.length(); i++) {
			all.add(replies.getJSONObject(i));
		}
		return new JSONObject().put("ask_itime", row.optString(timeKey)).put("ask_content", row.optString("content"))
				.put("ask_userName", asker.optString("name")).put("ask_userid", asker.optString("id"))
				.put("ask_userImgUrl", asker.optString("imgurl"))
				.put("reply", new JSONArray(Reply.page(Reply.newest(all), p.optInt("page", 1), p.optInt("num", 0))));
	}

	/** Appends the request's reply (content, type, extra, appendixs) by user u to a consultation. */
	static void addReply(JSONObject row, JSONObject u, JSONObject p) throws JSONException {
		JSONArray files = new JSONArray();
		JSONArray in = p.optJSONArray("appendixs");
		for (int i = 0; in != null && i < in.length(); i++) {
			JSONObject f = in.getJSONObject(i);
			files.put(new JSONObject().put("url", f.optString("url")).put("file_name", f.optString("file_name"))
					.put("file_size", f.optLong("file_size")));
		}
		row.getJSONArray("reply").put(new JSONObject().put("reply_userid", u.optString("id"))
				.put("reply_itime", MedServer.now()).put("reply_userName", u.optString("name"))
				.put("reply_userImgUrl", u.optString("imgurl")).put("reply_content", p.optString("content"))
				.put("type", p.optString("type", "1")).put("extra", p.optString("extra")).put("files", files));
	}

	/**
	 * The Solr select of searchZX: q=r_content:<text>. Han text is cut into bigrams, other text
	 * into words; a consultation matches when its content holds any of them, ranked by how many.
	 * Solr's default first 10 are given; highlighting wraps the matched text in hl.simple.pre/post.
	 */
	static String select(MedServer s, Map<String, String> q) throws Exception {
		String text = q.containsKey("q") ? q.get("q") : "";
		if (text.startsWith("r_content:")) {
			text = text.substring(10);
		}
		List<String> terms = new ArrayList<String>();
		StringBuilder run = new StringBuilder();
		for (int i = 0; i <= text.length(); i++) {
			char ch = i < text.length() ? text.charAt(i) : ' ';
			boolean han = Character.UnicodeScript.of(ch) == Character.UnicodeScript.HAN;
			if (run.length() > 0 && (!Character.isLetterOrDigit(ch)
					|| han != (Character.UnicodeScript.of(run.charAt(0)) == Character.UnicodeScript.HAN))) {
				boolean runHan = Character.UnicodeScript.of(run.charAt(0)) == Character.UnicodeScript.HAN;
				for (int j = 0; runHan && j < run.length() - 1; j++) {
					terms.add(run.substring(j, j + 2));
				}
				if (!runHan || run.length() == 1) {
					terms.add(run.toString());
				}
				run.setLength(0);
			}
			if (Character.isLetterOrDigit(ch)) {
				run.append(ch);
			}
		}
		final Map<JSONObject, Integer> scores = new IdentityHashMap<JSONObject, Integer>();
		List<JSONObject> ranked = new ArrayList<JSONObject>();
		for (JSONObject c : Reply.newest(s.table("consults"))) {
			int score = 0;
			for (String term : terms) {
				score += mark(c.optString("content"), term, null) ? 1 : 0;
			}
			if (score > 0) {
				ranked.add(c);
				scores.put(c, score);
			}
		}
		Collections.sort(ranked, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return scores.get(b) - scores.get(a);
			}
		});
		JSONArray docs = new JSONArray();
		JSONObject highlighting = new JSONObject();
		for (JSONObject c : ranked.subList(0, Math.min(10, ranked.size()))) {
			JSONObject asker = s.user(c.optString("user_id"));
			String content = c.optString("content");
			docs.put(new JSONObject().put("id", c.optString("id")).put("user_id", asker.optString("id"))
					.put("user_name", asker.optString("name")).put("user_img", asker.optString("imgurl"))
					.put("r_content", content));
			boolean[] hit = new boolean[content.length()];
			for (String term : terms) {
				mark(content, term, hit);
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < content.length(); i++) {
				if (hit[i] && (i == 0 || !hit[i - 1])) {
					sb.append(q.get("hl.simple.pre"));
				}
				sb.append(content.charAt(i));
				if (hit[i] && (i == content.length() - 1 || !hit[i + 1])) {
					sb.append(q.get("hl.simple.post"));
				}
			}
			highlighting.put(c.optString("id"), new JSONObject().put("r_content", new JSONArray().put(sb.toString())));
		}
		return new JSONObject().put("response", new JSONObject().put("numFound", ranked.size()).put("docs", docs))
				.put("highlighting", highlighting).toString();
	}

	/** Whether term occurs in content (any case); marks its places in hit when hit is given. */
	private static boolean mark(String content, String term, boolean[] hit) {
		boolean found = false;
		for (int i = 0; i + term.length() <= content.length(); i++) {
			if (content.regionMatches(true, i, term, 0, term.length())) {
				found = true;
				for (int j = 0; hit != null && j < term.length(); j++) {
					hit[i + j] = true;
				}
			}
		}
		return found;
	}
}
