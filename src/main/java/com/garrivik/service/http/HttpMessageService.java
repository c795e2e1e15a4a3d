/*
 * Client side of the MessageService endpoint. sendTextMessage builds a text MsgItem from the
 * stored profile, writes it and its Session to the local databases, then calls sendMessage.
 * sendMessage turns the item into request JSON and starts a SendMessageThread with the finished
 * URL instead of requesting on the caller's thread. The remaining static methods encode a JSON
 * body into the parmJson value and return HttpUtils_2.getData's string directly, letting
 * exceptions reach the caller. sendMessage catches every exception itself.
 */
package com.garrivik.service.http;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.service.ClientController;
import com.garrivik.test.TestData;
import com.garrivik.thread.SendMessageThread;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.StringUtils;
import com.garrivik.utils.TimeUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpMessageService {
    private static final String HTTP = "http://";
    private static final String PARM_JSON = "&parmJson=";
    public static final String MESSAGE_SERVICE_METHOD = "/rcserver/rcservice?serviceName=MessageService&method=";
    private static final String TAG = HttpMessageService.class.getSimpleName();

    /**
     * The message id is made here only when missing. That same id goes to SendMessageThread and,
     * on failure, to MessageDB.updateState, so any stored row must already use it. Image fields
     * pass through StringUtils.notAllowNull; names, content and extra go in as they are.
     */
    public static void sendMessage(Context context, Session session, MsgItem item) {
        try {
            JSONObject json = new JSONObject();
            if (TextUtils.isEmpty(item.getMid())) {
                item.setMid(ChatUtils.getMessageId());
            }
            json.put("id", item.getMid());
            json.put("type", item.getType());
            // ttime is read from the clock at this call, not from item.getTime(), so sending the
            // same item again sends a new ttime.
            json.put("ttime", TimeUtils.fromMilliseconds(System.currentTimeMillis()));
            json.put("to_id", session.getSid());
            json.put("to_img", StringUtils.notAllowNull(session.getImg()));
            json.put("to_name", session.getName());
            json.put("from_id", item.getUid());
            json.put("from_img", StringUtils.notAllowNull(item.getImg()));
            json.put("from_name", item.getName());
            json.put("from_type", 1);
            // Session type 1001 is sent as tType 0; every other type, for example 0, is sent
            // unchanged.
            if (session.getType() == 1001) {
                json.put("tType", 0);
            } else {
                json.put("tType", session.getType());
            }
            json.put("content", item.getMsg());
            json.put("extra", item.getExtra());
            JSONArray appendixs = new JSONArray();
            // Only item types 2, 3 and 4 add a file entry. For the type 1 set by sendTextMessage,
            // or any other type, appendixs goes out empty. The size key here is file_size, not the
            // size used by HttpCaseService.
            if (item.getType() == 3 || item.getType() == 2 || item.getType() == 4) {
                JSONObject file = new JSONObject();
                file.put("url", item.getFileUrl());
                file.put("file_name", item.getFileName());
                file.put("file_size", item.getFileSize());
                appendixs.put(file);
            }
            json.put("appendixs", appendixs);
            String url = HTTP + "api.example:8080" +
                    MESSAGE_SERVICE_METHOD + "sendMessage" + PARM_JSON + URLEncoder.encode(json.toString(), "UTF-8");
            // The thread gets the finished URL string, so changes made to item after this point do
            // not alter what is sent.
            item.setState(1);
            new SendMessageThread(context, session.getUid(), session.getSid(), item.getMid(), url).start();
        } catch (Exception e) {
            e.printStackTrace();
            item.setState(3);
            MessageDB messageDB = new MessageDB(context);
            messageDB.updateState(session.getUid(), session.getSid(), item.getMid(), 3);
            Intent it = new Intent();
            it.setAction("com.garrivik.medicalcircle.br.chat.sendfailure");
            context.sendBroadcast(it);
        }
    }

    /**
     * Reads userid, nickname and headimg from the config preferences in mode 0
     * (Context.MODE_PRIVATE); a missing value defaults to an empty string rather than null.
     */
    public static void sendTextMessage(Context context, String to_id, String to_name, String to_img, String msg) {
        String userId = context.getSharedPreferences("config", 0).getString("userid", "");
        String userName = context.getSharedPreferences("config", 0).getString("nickname", "");
        String headImg = context.getSharedPreferences("config", 0).getString("headimg", "");

        SessionDB sessionDB = new SessionDB(context);
        MessageDB messageDB = new MessageDB(context);
        // Looks the session up with type 0. Only when none exists is one made from to_name and
        // to_img, so an existing session keeps its stored name and image.
        Session session = sessionDB.get(userId, to_id, 0);
        if (session == null) {
            session = new Session();
            session.setUid(userId);
            session.setSid(to_id);
            session.setName(to_name);
            session.setImg(to_img);
            session.setTime(System.currentTimeMillis());
            session.setType(0);
        }
        MsgItem item = new MsgItem();
        item.setUid(session.getUid());
        item.setSid(session.getSid());
        item.setType(1);
        item.setTime(System.currentTimeMillis());
        item.setIncome(false);
        item.setMid(ChatUtils.getMessageId());
        item.setState(1);
        item.setSender(userId);
        item.setName(userName);
        item.setImg(headImg);
        item.setMsg(msg);
        // The row is inserted before sending so that sendMessage's failure path has a row to
        // update with state 3.
        messageDB.insert(item);
        session.setMsg(item.getMsg());
        // Session time is now plus getErrorTime(); for example, 1,000,000 ms plus 2,500 gives
        // 1,002,500. The session is saved with this text as its message before the request starts.
        session.setTime(System.currentTimeMillis() + ClientController.getController(context).
                getClientContext().getErrorTime());
        sessionDB.save(session);
        sendMessage(context, session, item);
    }

    /**
     * When TestData.TEST_DATA is true, the URL is built but unused: a fixed reply with groupId 16
     * is returned and HttpUtils_2 is never called.
     */
    public static String createGroup(String userId, ArrayList<String> ids, String name) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("createId", userId);
        jo.put("group_name", name);
        JSONArray inviteId = new JSONArray();
        for (String id : ids) {
            inviteId.put(id);
        }
        jo.put("inviteId", inviteId);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "createGroup" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return TestData.TEST_DATA ? "{\"code\":2,\"result\":{\"groupId\":\"16\"}}" : HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * type is sent as its decimal string, so 2 becomes "2"; user_id carries the single userId
     * string.
     */
    public static String exitGroup(String groupId, String userId, int type) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("group_id", groupId);
        jo.put("type", String.valueOf(type));
        JSONArray userIds = new JSONArray();
        userIds.put(userId);
        jo.put("user_id", userId);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "exitGroup" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }


    /**
     * The acting user goes in invite_id and the added users in a user_id array; an empty ids list
     * sends [] and a null list throws NullPointerException.
     */
    public static String addUserToGroup(String userId, String groupId, ArrayList<String> ids) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("invite_id", userId);
        jo.put("group_id", groupId);
        JSONArray userIds = new JSONArray();
        for (String id : ids) {
            userIds.put(id);
        }
        jo.put("user_id", userIds);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "groupAddToUser" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Wraps targetId in a one-element array, so user_id has the same array shape as in
     * addUserToGroup.
     */
    public static String removeUserFromGroup(String userId, String groupId, String targetId) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("invite_id", userId);
        jo.put("group_id", groupId);
        JSONArray userIds = new JSONArray();
        userIds.put(targetId);
        jo.put("user_id", userIds);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "groupRemoveToUser" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Under TEST_DATA returns a fixed reply with an empty data array instead of calling the
     * server.
     */
    public static String getGroupUser(String userId, String groupId) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("group_id", groupId);
        jo.put("user_id", userId);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "queryGroupUser" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return TestData.TEST_DATA ? "{\"code\":2,\"result\":{\"data\":[]}}" : HttpUtils_2.getData(url, "UTF-8");
    }


    public static String updateGroupInfo(String userId, String groupId, String groupName,
                                         String groupImg) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("group_id", groupId);
        jo.put("group_name", groupName);
        jo.put("group_img", groupImg);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "updateGroupInfo" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Order calls send the user as p_id and the doctor as d_id, and use Indent server names: this
     * calls getIndentId, and getOrderDetail calls getIndentDetails.
     */
    public static String getOrderId(String userId, String doctorId, String duration, String price,
                                    String content) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("p_id", userId);
        jo.put("d_id", doctorId);
        jo.put("duration", duration);
        jo.put("price", price);
        jo.put("content", content);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "getIndentId" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    public static String getOrderDetail(String id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("order_id", id);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "getIndentDetails" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * brName is sent as p_name and ysName as d_name, all as strings.
     */
    public static String changeOrderStatus(String id, String state, String brName, String ysName) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("order_id", id);
        jo.put("state", state);
        jo.put("p_name", brName);
        jo.put("d_name", ysName);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "changeStatus" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Key spelling differs between methods: this method and getChatMessage send userId, most
     * others send user_id. Each key must be kept exactly as written.
     */
    public static String getSystemMessage(String userId, String time, String size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("userId", userId);
        jo.put("time", time);
        jo.put("size", size);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "getSystemMessage" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    public static String getGroupMessage(String groupId, String time, String size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("group_id", groupId);
        jo.put("time", time);
        jo.put("size", size);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "getGroupMessage" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Sent to getSingleMessage; time and size go out as strings.
     */
    public static String getChatMessage(String userId, String targetId, String time, String size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("userId", userId);
        jo.put("to_id", targetId);
        jo.put("time", time);
        jo.put("size", size);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "getSingleMessage" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    public static String getGroupList(String userId) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "getGroupList" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Same keys as getOrderId without duration, sent to addAddIndent.
     */
    public static String addAddIndent(String userId, String doctorId, String price, String content) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("p_id", userId);
        jo.put("d_id", doctorId);
        jo.put("price", price);
        jo.put("content", content);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "addAddIndent" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    public static String getAllIndent_br(String userId) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("p_id", userId);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "getAllIndent_br" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    public static String getNowTime() throws Exception {
        JSONObject jo = new JSONObject();
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "getNowTime" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * The message id goes under the upper-case key MID, and the call goes to backSendMessage.
     */
    public static String noticeMsgReceived(String userId, String msgId) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("MID", msgId);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "backSendMessage" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Sends only the two ids, as p_id and d_id.
     */
    public static String createVIPGroup2(String p_id, String d_id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("p_id", p_id);
        jo.put("d_id", d_id);
        String url = HTTP + "api.example:8080" +
                MESSAGE_SERVICE_METHOD + "createVIPGroup2" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }
}
