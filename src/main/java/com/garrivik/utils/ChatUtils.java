/*
 * Turns incoming push message text into stored chat records and broadcasts, and builds local
 * message ids. processMessage() reads the signed-in user id from the "config" preferences and does
 * nothing without one. The literal text "Conflict" marks the push binding as conflicting, stops
 * the receive service and broadcasts a conflict event. Any other text is parsed as a JSON message,
 * passed to MessageReceivedThread, and skipped if MessageDB already holds its id. Otherwise tType
 * routes it either to a consultation record in ConsultDB or to a chat session in SessionDB plus a
 * MessageDB row. updateConsult() refreshes a consultation record without touching its unread
 * count.
 */
package com.garrivik.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrivik.bean.BaiduAccount;
import com.garrivik.bean.ConsultItem;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.ConsultDB;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.download.BackgroundNotification;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.thread.MessageReceivedThread;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtils {
    /**
     * Counter appended to the prefix. It starts at 0 on each class load and is shared by all
     * callers.
     */
    static private long msgId = 0;
    private static Random randGen = new Random();
    /**
     * Digits appear twice in this table, so randomString() draws them more often than letters.
     */
    private static char[] numbersAndLetters = ("0123456789abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();
    /**
     * Built once when the class loads, so every id that getMessageId() returns in one process
     * shares this prefix.
     */
    private static String prefix = StringUtils.randomString(5) + "-";


    /**
     * Returns the prefix plus the current counter, then increments the counter. The first two
     * calls give the prefix followed by 0, then the prefix followed by 1.
     */
    public static String getMessageId() {
        String id = prefix + Long.toString(msgId++);
        return id;
    }

    /**
     * Returns null for a length below 1. Otherwise each character is drawn independently from
     * numbersAndLetters.
     */
    public static String randomString(int length) {
        if (length < 1) {
            return null;
        }
        char[] randBuffer = new char[length];
        for (int i = 0; i < randBuffer.length; i++) {
            randBuffer[i] = numbersAndLetters[randGen.nextInt(71)];
        }
        return new String(randBuffer);
    }

    public static void processMessage(Context context, String message) {
        try {
            SharedPreferences settings = context.getSharedPreferences("config",
                    Context.MODE_PRIVATE);
            String uid = settings.getString("userid", "");
            if (!TextUtils.isEmpty(uid)) {
                // The exact string "Conflict" is a control signal, not JSON. It sets the flag that
                // BindBaiduAccountThread clears after a later successful bind.
                if ("Conflict".equals(message)) {
                    BaiduAccount.setConflict(context, true);
                    ClientController controller = ClientController.getController(context);
                    controller.stopReceiveService();
                    Intent it = new Intent();
                    it.setAction(Globals.ACTION_EVENT);
                    it.putExtra(Globals.EXTRA_TYPE, Globals.EVENT_BIND_CONFLICT);
                    context.sendBroadcast(it);
                } else {
                    JSONObject jo = new JSONObject(message);
                    String id = JsonUtils.getJSONString(jo, "id");
                    // A message without an id gets a locally made one, so it cannot match a stored
                    // row and is treated as new.
                    if (TextUtils.isEmpty(id)) {
                        id = ChatUtils.getMessageId();
                    }
                    // MessageReceivedThread is started for every parsed message with its id,
                    // including messages already stored and messages dropped further down.
                    new MessageReceivedThread(context, uid, id).start();
                    MessageDB messageDB = new MessageDB(context);
                    // Duplicate ids stop here, with no storage, broadcast or notification.
                    if (!messageDB.isExist(uid, id)) {

                        // tType, type, content, ttime, from_id and to_id are required: getInt and
                        // getString throw on a missing key, and the catch at the end drops the
                        // whole message silently. The other fields are read through
                        // JsonUtils.getJSONString.
                        int tType = jo.getInt("tType");
                        int type = jo.getInt("type");
                        String content = jo.getString("content");
                        String ttime = jo.getString("ttime");
                        String from_id = jo.getString("from_id");
                        String from_name = JsonUtils.getJSONString(jo, "from_name");
                        String from_img = JsonUtils.getJSONString(jo, "from_img");
                        String to_id = jo.getString("to_id");
                        String to_name = JsonUtils.getJSONString(jo, "to_name");
                        String to_img = JsonUtils.getJSONString(jo, "to_img");
                        String extra = JsonUtils.getJSONString(jo, "extra");
                        String extra2 = JsonUtils.getJSONString(jo, "extra2");
                        JSONArray appendixs = jo.optJSONArray("appendixs");

                        MsgItem item = new MsgItem();
                        item.setUid(uid);
                        item.setTime(TimeUtils.toMilliseconds(ttime));
                        item.setIncome(true);
                        item.setMid(id);
                        item.setState(4);
                        item.setSender(from_id);
                        item.setName(from_name);
                        item.setImg(from_img);
                        item.setType(type);
                        item.setMsg(content);
                        item.setExtra(extra);
                        // Only the first appendix is read. It must carry url, file_name and
                        // file_size, or the exception handler drops the message.
                        if (appendixs != null && appendixs.length() > 0) {
                            JSONObject file = appendixs.getJSONObject(0);
                            item.setFileUrl(file.getString("url"));
                            item.setFileName(file.getString("file_name"));
                            item.setFileSize(file.getLong("file_size"));
                        }

                        // Consultation messages (tType 4 here, tType 5 below) update a ConsultDB
                        // record keyed by extra2, with consult type 0 or 1 respectively, and only
                        // broadcast the MsgItem. They are not inserted into MessageDB or
                        // SessionDB.
                        if (tType == 4) {//专家咨询
                            ConsultDB consultDB = new ConsultDB(context);
                            ConsultItem data = consultDB.get(uid, 0, extra2);
                            if (data == null) {
                                // A new record starts at unread 0 and is incremented once below,
                                // so it is inserted with unread 1.
                                data = new ConsultItem();
                                data.setUid(uid);
                                data.setId(extra2);
                                data.setUnread(0);
                                data.setType(0);
                                data.setTime(System.currentTimeMillis());
                                data.setUnread(data.getUnread() + 1);
                                data.setRecent(content);
                                consultDB.insert(data);
                            } else {
                                data.setTime(System.currentTimeMillis());
                                data.setUnread(data.getUnread() + 1);
                                data.setRecent(content);
                                consultDB.update(data);
                            }
                            Intent it = new Intent();
                            it.setAction("com.garrivik.medicalcircle.br.chat.consultation");
                            it.putExtra("fc_id", extra2);
                            it.putExtra("item", item);
                            context.sendBroadcast(it);

                        } else if (tType == 5) {//留言咨询
                            ConsultDB consultDB = new ConsultDB(context);
                            ConsultItem data = consultDB.get(uid, 1, extra2);
                            if (data == null) {
                                data = new ConsultItem();
                                data.setUid(uid);
                                data.setId(extra2);
                                data.setUnread(0);
                                data.setType(1);
                                data.setTime(System.currentTimeMillis());
                                data.setUnread(data.getUnread() + 1);
                                data.setRecent(content);
                                consultDB.insert(data);
                            } else {
                                data.setTime(System.currentTimeMillis());
                                data.setUnread(data.getUnread() + 1);
                                data.setRecent(content);
                                consultDB.update(data);
                            }
                            Intent it = new Intent();
                            it.setAction("com.garrivik.medicalcircle.br.chat.consultation");
                            it.putExtra("fc_id", extra2);
                            it.putExtra("item", item);
                            context.sendBroadcast(it);
                        } else {
                            // The session id depends on tType. It is the sender for friend
                            // messages (0) and for unlisted types, to_id for group types 1 and 3,
                            // and the fixed "0" for system messages (2).
                            if (tType == 0) {//好友消息
                                item.setSid(from_id);
                            } else if (tType == 1) {//讨论组消息
                                // In group types, a message sent by the current user is kept only
                                // when its type is 21, and it is then stored as outgoing. Any
                                // other self-sent message returns here, after
                                // MessageReceivedThread has already been started.
                                if (uid.equals(from_id)) {
                                    if (type == 21) {
                                        item.setIncome(false);
                                    } else {
                                        return;//不是从自己端发出的消息，直接返回
                                    }
                                }
                                item.setSid(to_id);
                            } else if (tType == 2) {//系统消息
                                item.setSid("0");
                            } else if (tType == 3) {//会诊团
                                if (uid.equals(from_id)) {
                                    if (type == 21) {
                                        item.setIncome(false);
                                    } else {
                                        return;//不是从自己端发出的消息，直接返回
                                    }
                                }
                                item.setSid(to_id);
                            } else {
                                item.setSid(from_id);
                            }
                            SessionDB sessionDB = new SessionDB(context);
                            // The session is looked up by user, session id and tType together.
                            Session session = sessionDB.get(item.getUid(), item.getSid(), tType);
                            // A new session starts at unread 0 and gets its +1 below. An existing
                            // session keeps its count and gains one.
                            if (session == null) {
                                session = new Session();
                                session.setUid(uid);
                                session.setUnread(0);
                                session.setSid(item.getSid());
                            }
                            session.setType(tType);
                            session.setMsg(item.getMsg());
                            if (tType == 0) {
                                session.setName(from_name);
                                session.setImg(from_img);
                            } else if (tType == 1) {
                                session.setName(to_name);
                                session.setImg(to_img);
                            } else if (tType == 2) {
                                // System sessions take a fixed localized name. Type 6 also
                                // replaces the preview text with the invitation string, shown
                                // alone when the body is empty and followed by the body otherwise.
                                session.setName(context.getString(R.string.system_msg));
                                if (item.getType() == 6) {//有人邀请你成为好友
                                    if (TextUtils.isEmpty(item.getMsg())) {
                                        session.setMsg(context.getString(R.string.please_add_you));
                                    } else {
                                        session.setMsg(context.getString(R.string.please_add_you_and_msg) + item.getMsg());
                                    }
                                }
                            } else if (tType == 3) {
                                session.setName(to_name);
                                session.setImg(to_img);
                            } else {
                                session.setName(from_name);
                                session.setImg(from_img);
                            }
                            session.setTime(System.currentTimeMillis());
                            session.setUnread(session.getUnread() + 1);
                            // The session is saved and the message row inserted before the type 12
                            // cleanup below.
                            sessionDB.save(session);
                            messageDB.insert(item);
                            // Type 12 deletes the sessions whose id equals the message's extra
                            // under tType 1 and 3. The Session object is still in memory, so the
                            // broadcast below still carries its fields.
                            if (item.getType()==12){//解散讨论组，删除会话
                                sessionDB.delete(uid,item.getExtra(), 1);
                                sessionDB.delete(uid,item.getExtra(), 3);
                            }
                            // Receivers get the session's preview text, not the raw content, so a
                            // type 6 system message arrives with the invitation text.
                            Intent it = new Intent();
                            it.setAction("com.garrivik.medicalcircle.br.chat.newmessage");
                            it.putExtra("sid", session.getSid());
                            it.putExtra("name", session.getName());
                            it.putExtra("msg", session.getMsg());
                            it.putExtra("type", session.getType());
                            context.sendBroadcast(it);

                        }
                        // The notification uses the sender name and fires for both consultation
                        // and chat messages. It does not fire for duplicates or for self-sent
                        // group messages that returned early.
                        if (BackgroundNotification.isAppRunningBackground()) {
                            BackgroundNotification.showMsgNotification(context, from_name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the consultation branches in processMessage(), this never changes the unread count. A
     * new record is inserted with 0, and an existing record keeps its count while its time and
     * recent text are refreshed. type selects the record kind, which is 0 or 1 in those branches.
     */
    public static void updateConsult(Context context,String uid, String id, int type,String content) {
        ConsultDB consultDB = new ConsultDB(context);
        ConsultItem data = consultDB.get(uid, type, id);
        if (data == null) {
            data = new ConsultItem();
            data.setUid(uid);
            data.setId(id);
            data.setUnread(0);
            data.setType(type);
            data.setTime(System.currentTimeMillis());
            data.setRecent(content);
            consultDB.insert(data);
        } else {
            data.setTime(System.currentTimeMillis());
            data.setRecent(content);
            consultDB.update(data);
        }
    }
}
