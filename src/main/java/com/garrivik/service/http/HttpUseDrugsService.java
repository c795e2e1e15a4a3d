/*
 * Fetches one prescription's details from the remote UseDrugsService and returns the raw response
 * body, or null when the server can't be reached or doesn't answer 200. The id travels as
 * URL-encoded JSON in the parmJson query parameter.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpUseDrugsService {

	private static final String TAG = HttpUseDrugsService.class.getSimpleName();
	private static final String HTTP = "http://";
	/**服务器地址*/
	private static final String SERVER = "service.medapp.example:8080";
	public static final String USE_DRUGS_SERVICE_METHOD = "/rcserver/rcservice?serviceName=UseDrugsService&method=";
	private static final String PARM_JSON = "&parmJson=";

	/**
	 * 获取处方详情
	 * @param preId 处方编号
	 */
	public static String findPre(String preId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("pre_id", preId);
		// With preId "p1" the encoded parameter holds {"pre_id":"p1"}.
		String url = HTTP + SERVER + USE_DRUGS_SERVICE_METHOD + "findPre" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
}
