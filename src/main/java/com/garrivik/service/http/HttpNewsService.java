/*
 * Builds GET requests for news-style content lists and details, and returns the server's raw
 * response text. Each method packs its arguments into a JSON object, URL-encodes it as UTF-8, and
 * appends it after the shared NewsService path and a method name on Globals.SERVER_ADDRESS. It
 * then fetches the URL through HttpUtils_2.getData. The methods share no mutable state and may be
 * called in any order. Encoding and network failures propagate to the caller as exceptions.
 */
package com.garrivik.service.http;

import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpNewsService {

	private static final String TAG = HttpNewsService.class.getSimpleName();
	private static final String HTTP = "http://";
	/**
	 * The remote method name is concatenated right after "method=", so callers that build URLs
	 * from this public constant must append the name before any further parameters.
	 */
	public static final String NEWS_SERVICE_METHOD = "/rcserver/rcservice?serviceName=NewsService&method=";
	/**
	 * Always follows the method name; everything after it is the URL-encoded JSON payload.
	 */
	private static final String PARM_JSON = "&parmJson=";
	
	public static String getHotNews() throws Exception {
        JSONObject jo = new JSONObject();
        // The hot-list and paged-list calls always send hospital_id 0; only getHosDy lets the
        // caller choose a hospital.
        jo.put("hospital_id", 0);
        // The JSON is encoded before it is appended, so its braces, quotes and colons survive in
        // the query string: {"hospital_id":0} becomes %7B%22hospital_id%22%3A0%7D.
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"getHotNews"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
	
	public static String getNews(int page,int size) throws Exception {
        JSONObject jo = new JSONObject();
        // page and size go to the server unchecked, so zero or negative values reach it as they
        // are.
        jo.put("page", page);
        jo.put("size", size);
        jo.put("hospital_id", 0);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"getNews"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
	
	public static String getHotDrugReferral() throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("hospital_id", 0);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"getHotDrugReferral"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
	
	public static String getDrugReferral(int page,int size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("page", page);
        jo.put("size", size);
        jo.put("hospital_id", 0);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"getDrugReferral"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
	
	public static String getHotNewScience() throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("hospital_id", 0);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"getHotNewScience"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
	
	public static String getScienceNews(int page,int size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("page", page);
        jo.put("size", size);
        jo.put("hospital_id", 0);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"getScienceNews"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
	
	public static String queryNewsDetails(String id) throws Exception {
        JSONObject jo = new JSONObject();
        // With a String argument the payload carries the id as a JSON string, for example
        // {"id":"5"}.
        jo.put("id", id); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"queryNewsDetails"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
	
	public static String queryNewsDetails(int id) throws Exception {
        JSONObject jo = new JSONObject();
        // This overload sends the same method with a numeric id, for example {"id":5}, so the
        // server receives a JSON number rather than a string.
        jo.put("id", id); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"queryNewsDetails"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
	
	public static String queryNewsDetailsUrl(String id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("id", id); 
        // Builds exactly the URL that queryNewsDetails(String) fetches, but returns it unfetched,
        // so no network call happens here and no exception comes from the request.
        String url = HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"queryNewsDetails"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8");
        return url;
    }
	
	public static String getHealthCare(int page,int size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("page", page);
        jo.put("size", size);
        jo.put("hospital_id", 0);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"getHealthCare"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
	
	public static String getHosDy(String hospital_id,int page,int size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("page", page);
        jo.put("size", size);
        // Unlike the other list calls, the hospital id comes from the caller and is sent as a JSON
        // string rather than the fixed number 0.
        jo.put("hospital_id", hospital_id);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"getHosDy"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
	
	public static String getLhShop(int type,int page,int size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("type", type);
        jo.put("page", page);
        // The page size is sent under the key "num", not "size", so renaming the key here would
        // change what the server reads.
        jo.put("num", size);
        jo.put("hospital_id", 0);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"getLhShop"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
	
	public static String getHOWHEALTHCARE() throws Exception {
        // Sends only the fixed hospital_id 0 and returns the raw response text.
        JSONObject jo = new JSONObject();
        jo.put("hospital_id", 0);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+NEWS_SERVICE_METHOD+"getHOWHEALTHCARE"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
}
