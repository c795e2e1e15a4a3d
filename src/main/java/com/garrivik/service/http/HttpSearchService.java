/*
 * Builds GET request URLs for a remote search service and returns the raw response text. Each
 * static method puts its arguments into a JSONObject, URL-encodes that text as UTF-8 into the
 * parmJson query parameter after the remote method name, and passes the URL to
 * HttpUtils_2.getData. Calls share no state and need no particular order. Callers parse the
 * returned JSON themselves.
 */
package com.garrivik.service.http;

import com.garrivik.test.TestData;
import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpSearchService {

    private static final String TAG = HttpSearchService.class.getSimpleName();

    /**
     * Query prefix that selects SearchService; each method appends its remote method name directly
     * after "method=".
     */
    public static final String SEARCH_SERVICE_METHOD = "/rcserver/rcservice?serviceName=SearchService&method=";
    private static final String HTTP = "http://";
    private static final String PARM_JSON = "&parmJson=";
    //获取职称
    public static String getProfession() throws Exception {
        JSONObject jo = new JSONObject();
        // An empty object encodes to %7B%7D, so the URL ends with
        // "method=getProfession&parmJson=%7B%7D".
        String url = HTTP + "app.host.example:8080" + SEARCH_SERVICE_METHOD + "getProfession" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }
    //获取科室
    public static String getDepartment() throws Exception {
        JSONObject jo = new JSONObject();
        // Sends the same getDept request as getDept below, but without printing the URL.
        String url = HTTP + "app.host.example:8080" + SEARCH_SERVICE_METHOD + "getDept" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }
    //查找医生
    public static String searchDoctor(String city, String profession, String department, String position) throws Exception {
        JSONObject jo = new JSONObject();
        // In org.json a null value removes the key, so any null filter is left out of the request
        // rather than sent as null.
        jo.put("city", city);
        jo.put("profession", profession);
        jo.put("dept", department);
        jo.put("position", position);

        // The URL is built even in test mode, but it is only used when TestData.TEST_DATA is
        // false.
        String url = HTTP + "app.host.example:8080" + SEARCH_SERVICE_METHOD + "searchDoctor" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        // When TestData.TEST_DATA is true, returns a fixed response with code 2 and one sample
        // doctorDetail, with no network call.
        return TestData.TEST_DATA? "{\"code\":2,\"result\":{" +
                "\"doctorDetail\":{ \"workplace\":\"\",\"age\":\"26\",\"sex\":\"1\",\"dept\":\"\",\"imgurl\":\"\"," +
                "\"information\":\"\",\"position\":\"\",\"profession\":\"\"}}}" :HttpUtils_2.getData(url, "UTF-8");
    }

    public static String getDept() throws Exception {
        JSONObject jo = new JSONObject();
        String url = HTTP + "app.host.example:8080" + SEARCH_SERVICE_METHOD + "getDept" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("url----------->"+url);
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * page and size are sent as JSON numbers, and size goes under the key num; for example, page 2
     * and size 10 give "page":2 and "num":10.
     */
    public static String searchDoc(String dept, String profession, String position, int page, int size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("profession", profession);
        jo.put("dept", dept);
        jo.put("position", position);
        jo.put("num",size);
        jo.put("page", page);
        String url = HTTP + "app.host.example:8080" + SEARCH_SERVICE_METHOD + "searchDoc" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("url----------->"+url);
        return HttpUtils_2.getData(url, "UTF-8");
    }


    /**
     * Free-text search that puts the whole query in the single str key.
     */
    public static String searchDocByStr(String str) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("str", str);
        String url = HTTP + "app.host.example:8080" + SEARCH_SERVICE_METHOD + "searchDocByStr" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("url----------->"+url);
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Calls the remote findDoctor method; num and page are strings here, so they are sent as JSON
     * strings, unlike in searchDoc.
     */
    public static String seearchHospital(String str, String num, String page) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("str", str);
        jo.put("num", num);
        jo.put("page", page);
        String url = HTTP + "app.host.example:8080" + SEARCH_SERVICE_METHOD + "findDoctor" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("url----------->"+url);
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Builds the same request as findDoctor2 plus a user_id key, and sends it to findDoctor3.
     */
    public static String findDoctor3(String userId, String str, String num, String page) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("str", str);
        jo.put("num", num);
        jo.put("page", page);
        String url = HTTP + "app.host.example:8080" + SEARCH_SERVICE_METHOD + "findDoctor3" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("url----------->"+url);
        return HttpUtils_2.getData(url, "UTF-8");
    }

    public static String findDoctor2(String str, String num, String page) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("str", str);
        jo.put("num", num);
        jo.put("page", page);
        String url = HTTP + "app.host.example:8080" + SEARCH_SERVICE_METHOD + "findDoctor2" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("url----------->"+url);
        return HttpUtils_2.getData(url, "UTF-8");
    }
    /**
     * Takes page before num, the reverse of the other paged methods, and queries findDoctorByHi by
     * hi_id.
     */
    public static String seearchDocByHospital(String hi_id, String page, String num) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("hi_id", hi_id);
        jo.put("num", num);
        jo.put("page", page);
        String url = HTTP + "app.host.example:8080" + SEARCH_SERVICE_METHOD + "findDoctorByHi" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("url----------->"+url);
        return HttpUtils_2.getData(url, "UTF-8");
    }
}
