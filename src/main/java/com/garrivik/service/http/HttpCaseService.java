/*
 * Builds CaseService requests with static methods that keep no state between calls. Each method
 * puts its arguments into a JSONObject and URL-encodes the JSON text as UTF-8. It then appends
 * that text as the parmJson value after the service path and a method name, and returns the string
 * from HttpUtils_2.getData unchanged. Checked exceptions from building, encoding or the request
 * are not caught and reach the caller.
 */
package com.garrivik.service.http;

import com.garrivik.bean.Attachment;
import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpCaseService {

    private static final String HTTP = "http://";
    private static final String PARM_JSON = "&parmJson=";
    /**
     * Ends with method=, so the method name is appended directly; PARM_JSON then opens the next
     * query parameter with an ampersand.
     */
    public static final String CASE_SERVICE_METHOD = "/rcserver/rcservice?serviceName=CaseService&method=";
    private static final String TAG = HttpCaseService.class.getSimpleName();


    /**
     * Sends one JSON object per attachment in files, in list order; an empty list sends files as
     * [] and a null list throws NullPointerException in the for-each. targetId goes to user_id and
     * writeId to writer_id, so the argument order matters.
     */
    public static String addCase(String writeId, String targetId, String content, String time,
                                 ArrayList<Attachment> attachments) throws Exception {
        // A null argument leaves its key out of the body, because JSONObject.put with a null value
        // removes the mapping instead of storing JSON null.
        JSONObject jo = new JSONObject();
        jo.put("user_id", targetId);
        jo.put("writer_id", writeId);
        jo.put("content", content);
        jo.put("d_time", time);
        JSONArray files = new JSONArray();
        for (Attachment temp : attachments) {
            JSONObject file = new JSONObject();
            file.put("type", temp.getType());
            file.put("url", temp.getUrl());
            file.put("file_name", temp.getName());
            file.put("size", temp.getSize());
            files.put(file);
        }
        jo.put("files", files);
        // URLEncoder uses form encoding: JSON punctuation is percent-escaped and spaces become +,
        // so {"id":"7"} becomes %7B%22id%22%3A%227%22%7D. Unencoded, an & or # in content would
        // split or cut the query string.
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "addCase" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Same body as addCase plus an integer type, sent to method addCase2; type is passed through
     * unchecked.
     */
    public static String addCase2(String writeId, String targetId, String content,
                                  String time, ArrayList<Attachment> attachments, int type) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", targetId);
        jo.put("writer_id", writeId);
        jo.put("content", content);
        jo.put("d_time", time);
        jo.put("type", type);
        JSONArray files = new JSONArray();
        for (Attachment temp : attachments) {
            JSONObject file = new JSONObject();
            file.put("type", temp.getType());
            file.put("url", temp.getUrl());
            file.put("file_name", temp.getName());
            file.put("size", temp.getSize());
            files.put(file);
        }
        jo.put("files", files);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "addCase2" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        // Prints the whole URL, including the encoded content, to standard output before the
        // request.
        System.out.println("url---------->" + url);
        return HttpUtils_2.getData(url, "UTF-8");
    }


    /**
     * page and size are String parameters and go out as JSON strings; getMEC_br and getMECById
     * send their paging values as JSON numbers instead.
     */
    public static String findCase(String userId, String page, String size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("page", page);
        jo.put("size", size);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "findCase" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");

    }


    public static String findCase2(String userId, String page, String size, int type) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("page", page);
        jo.put("size", size);
        jo.put("type", type);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "findCase2" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * The server method name differs from this method's name: deleteCase calls delCase, just as
     * deleteComment calls delReport. The body holds only id.
     */
    public static String deleteCase(String id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("id", id);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "delCase" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Comments go to addReport keyed by case_id, and getComment reads them back through
     * getAllReport with the same case_id.
     */
    public static String addComment(String case_id, String writer_id, String time, String content) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("case_id", case_id);
        jo.put("writer_id", writer_id);
        jo.put("d_time", time);
        jo.put("content", content);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "addReport" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    public static String deleteComment(String id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("id", id);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "delReport" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }


    public static String getComment(String case_id, String page, String size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("case_id", case_id);
        jo.put("page", page);
        jo.put("size", size);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "getAllReport" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }


    public static String findCaseById(String case_id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("case_id", case_id);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "findCaseById" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }


    /**
     * case_type goes out as a JSON number while the ids are strings; the doctor argument is sent
     * under the key mobile, not doctor.
     */
    public static String addMEC(String user_id, String case_id, int case_type, String content,
                                String hospital, String doctor) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("case_id", case_id);
        jo.put("case_type", case_type);
        jo.put("content", content);
        jo.put("hospital", hospital);
        jo.put("mobile", doctor);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "addMEC" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * org.json writes ints without quotes, so the body looks like
     * {"user_id":"5","page":1,"num":10}, with the keys in some order.
     */
    public static String getMEC_br(String user_id, int num, int page) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("page", page);
        jo.put("num", num);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "getMEC_br" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }


    public static String getMECById(String user_id, String mec_id, int num, int page) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("mec_id", mec_id);
        jo.put("page", page);
        jo.put("num", num);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "getMECById" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }


    /**
     * Sends at most one attachment: a non-null file becomes the single element of appendixs, and
     * null leaves an empty array. appendixs is therefore always present.
     */
    public static String replyMEC(String user_id, String mec_id, String content, JSONObject file,
                                  String type, String extra) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("mec_id", mec_id);
        jo.put("content", content);
        jo.put("type", type);
        jo.put("extra", extra);
        JSONArray files = new JSONArray();
        if (file != null) {
            files.put(file);
        }
        jo.put("appendixs", files);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "replyMEC" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");

    }

    public static String getMedicalReport(String user_id, String ck_ichid) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("ck_ichid", ck_ichid);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "getMedicalReport" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }


    /**
     * Both ids are sent as given under fc_id and to_d_id.
     */
    public static String triage(String fc_id, String to_d_id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("fc_id", fc_id);
        jo.put("to_d_id", to_d_id);
        String url = HTTP + "api.example:8080" +
                CASE_SERVICE_METHOD + "triage" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }
}
