/*
 * Sends one chat message with a GET request to a prebuilt URL on a background thread and records
 * the outcome in MessageDB. run() treats the reply as delivered only when code is 2 and
 * result.sendMessage is 1 or 3. Anything else, including an empty reply or a parse error, counts
 * as failure.
 */
package com.garrivik.thread;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrivik.db.MessageDB;
import com.garrivik.utils.HttpUtils_2;

import org.json.JSONObject;

/**
 * DESC:发送消息Task
 */
public class SendMessageThread extends Thread {
    Context context;
    String uid;
    String sid;
    String mid;
    String url;

    public SendMessageThread(Context context, String uid, String sid, String mid,String url) {
        this.uid = uid;
        this.sid = sid;
        this.mid = mid;
        this.url=url;
        this.context = context;
    }

    @Override
    public void run() {
        boolean ok=false;
        try {
            String result = HttpUtils_2.getData(url,"UTF-8");
            if(!TextUtils.isEmpty(result)) {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                if(code==2){
                    JSONObject jo=jsonObject.getJSONObject("result");
                    int ret=jo.getInt("sendMessage");
                    if(ret==1||ret==3)
                        ok=true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each run writes exactly one state for the message keyed by uid, sid and mid: 2 on
        // success or 3 on failure.
        if(ok){
            sendSuccess();
        }else{
            sendFailure();
        }
    }


    private void sendSuccess() {
        MessageDB messageDB = new MessageDB(context);
        messageDB.updateState(uid, sid, mid, 2);
    }

    /**
     * Besides writing state 3, this broadcasts the chat send-failure action with no extras, so a
     * receiver cannot tell from the intent which message failed.
     */
    private void sendFailure() {
        MessageDB messageDB = new MessageDB(context);
        messageDB.updateState(uid, sid, mid, 3);
        Intent it = new Intent();
        it.setAction("com.garrivik.medicalcircle.br.chat.sendfailure");
        context.sendBroadcast(it);
    }
}
