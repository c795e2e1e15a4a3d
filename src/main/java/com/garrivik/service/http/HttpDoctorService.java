/*
 * Builds a GET request that asks the remote DoctorService to add a doctor to a user's contacts,
 * and returns the raw response body. The two ids are packed into a JSON object, which is
 * URL-encoded into the parmJson query parameter, and HttpUtils_2.getData sends it. A null result
 * means the host couldn't be reached or the reply wasn't 200.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpDoctorService {

	private static final String TAG = HttpDoctorService.class.getSimpleName();
	private static final String HTTP = "http://";
	/**服务器地址*/
	private static final String SERVER = "service.medapp.example:8080";
	public static final String DOCTOR_SERVICE_METHOD = "/rcserver/rcservice?serviceName=DoctorService&method=";
	private static final String PARM_JSON = "&parmJson=";

	/**
	 * 把医生加入通信录
	 * @param userId 用户编号
	 * @param doctorId 医生编号
	 */
	public static String addLinkMan(String userId, String doctorId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("contact_id", doctorId);
		// Encoding keeps the JSON's quotes and braces intact in the query string, e.g.
		// {"user_id":"u1","contact_id":"d1"}; a null id is left out of the JSON entirely.
		String url = HTTP + SERVER + DOCTOR_SERVICE_METHOD + "addLinkMan" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
}
