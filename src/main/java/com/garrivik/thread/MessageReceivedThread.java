/*
 * Reports receipt of one message to the server on a background thread, so the network call stays
 * off the caller's thread. The reply is logged, and any exception is logged and swallowed, so the
 * thread always ends quietly.
 */
package com.garrivik.thread;

import android.content.Context;

import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.LogUtils;

/**
 * DESC:告诉服务器消息已收到
 */
public class MessageReceivedThread extends Thread {
    public static final String TAG = MessageReceivedThread.class.getSimpleName();
    Context context;
    String uid;
    String mid;

    /**
     * Callers must call start(), not run(), to get the background thread.
     */
    public MessageReceivedThread(Context context, String uid, String mid) {
        this.context = context;
        this.uid = uid;
        this.mid = mid;
    }

    @Override
    public void run() {
        try {
            String json = HttpMessageService.noticeMsgReceived(uid, mid);
            LogUtils.d(TAG, "noticeMsgReceived=" + json);
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
        }
    }
}
