/*
 * Registers the push service's user id and channel id for the signed-in user with the server on a
 * background thread, retrying once. The constructor reads the app key from manifest meta-data and
 * the user id from the "config" preferences, so both are fixed when the thread is built. run()
 * calls doBind(), waits two seconds and calls it once more if the first call fails. A success
 * clears the conflict flag and records the user as bound in BaiduAccount. A second failure
 * broadcasts a bind-failure event, but only when that user is not already recorded as bound.
 */
package com.garrivik.thread;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrivik.bean.BaiduAccount;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.LogUtils;

import org.json.JSONObject;

/**
 * DESC:百度推送帐号绑定线程
 */
public class BindBaiduAccountThread extends Thread {
    public static final String TAG = BindBaiduAccountThread.class.getSimpleName();
    Context context;
    String appId;
    String userId;//百度推送的UserId
    String channelId;//百度推送的ChannelId
    String appKey;//推送的AppKey
    String uid;//当前登录用户的id
    private ClientController controller;

    public BindBaiduAccountThread(Context context, String appId, String userId, String channelId){
        this.context = context;
        this.appId = appId;
        this.userId = userId;
        this.channelId = channelId;
        controller = ClientController.getController(context);
        appKey = CommonUtils.getMetaValue(context,"push_api_key");//获取AppKey
        SharedPreferences sharedPreferences =context.getSharedPreferences("config", Context.MODE_PRIVATE);
        uid =sharedPreferences.getString("userid","");
    }

    public void run() {
        LogUtils.d(TAG,"run()...");
        boolean ok = doBind();
        if (!ok) {
            delay(2000);
            ok = doBind();
            if(!ok){
                if(!BaiduAccount.isBindUser(context,uid)){
                    Intent it = new Intent();
                    it.setAction(Globals.ACTION_EVENT);
                    it.putExtra(Globals.EXTRA_TYPE, Globals.EVENT_BIND_FAILURE);
                    context.sendBroadcast(it);
                }
            } else {
                // Clearing the conflict flag undoes the state that ChatUtils.processMessage() sets
                // when a "Conflict" push message arrives, and it happens before the binding is
                // recorded.
                BaiduAccount.setConflict(context, false);
                BaiduAccount.bindUser(context, uid);
            }
        } else {
            BaiduAccount.setConflict(context, false);
            BaiduAccount.bindUser(context, uid);
        }
    }

    /**
     * 提交推送绑定到服务器
     */
    private boolean doBind() {
        boolean ok = false;
        try {
            // With no signed-in user the method returns false without sending a request, so run()
            // still sleeps and retries once.
            if(TextUtils.isEmpty(uid)){
                LogUtils.d(TAG, "userId is null");
            }else{
                String json = HttpUserService.bindBaiduAccount(uid, userId, channelId, appKey);
                LogUtils.d(TAG, "bindBaiduAccount=" + json);
                if (null != json) {
                    JSONObject jo = new JSONObject(json);
                    int code = jo.getInt("code");
                    // Success needs both the envelope code 2 and result.bindBaiduAccount equal to
                    // 1. A null body, any other code or value, or malformed JSON (caught below)
                    // all give false.
                    if (code == 2) {
                        JSONObject result = jo.getJSONObject("result");
                        int ret = result.getInt("bindBaiduAccount");//1成功
                        if (ret == 1) {
                            LogUtils.d(TAG, "bindBaiduAccount ok");
                            ok = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
        }
        return ok;
    }

    private void delay(int time) {
        try {
            // Sleeps on this worker thread. If the thread is interrupted, the wait ends early and
            // the retry runs at once.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
