/*
 * Uploads the file attached to one pending chat message and, on success, sends that message with
 * the returned file URL. run() posts the file and reads url from the JSON reply. A non-empty url
 * is stored on the message, saved to MessageDB and handed, with its session, to
 * HttpMessageService.sendMessage. A null reply, an empty url or any exception writes state 3
 * instead. Both outcomes end with one progress broadcast carrying the session id, the total size
 * and the sent size.
 */
package com.garrivik.thread;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrivik.bean.UploadTask;
import com.garrivik.db.MessageDB;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.LogUtils;

import org.json.JSONObject;

public class UploadThread extends Thread {
    private String TAG="UploadThread";
    private UploadTask data;
    private boolean stop;
    private Context context;

    public UploadThread(Context context, UploadTask data) {
        this.data = data;
        this.stop = false;
        this.context = context;
    }

    public void run() {
        super.run();
        LogUtils.d(TAG, "upload file:" + data.getMsgItem().getFilePath());
        try {
            String result = HttpUtils_2.doUploadFile("http://files.example:8080/fileUpload/Upload", data.getMsgItem().getFilePath());
            LogUtils.d(TAG, "result=" + result);
            if (result != null) {
                JSONObject jo = new JSONObject(result);
                // getString throws when url is absent, which lands in the catch block and takes
                // the failure path.
                String url = jo.getString("url");
                if (!TextUtils.isEmpty(url)) {
                    // The sent size is set to the total only on success, so the final progress
                    // broadcast shows the upload as complete.
                    data.setSendSize(data.getTotalSize());
                    sendSuccess(url);
                } else {
                    sendFailure();
                }
            } else {
                sendFailure();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "upload File error:" + e.toString());
            sendFailure();
        }
    }

    private void sendProgress() {
        Intent it = new Intent();
        it.setAction(Globals.ACTION_PROGRESS);
        it.putExtra(Globals.EXTRA_ID, data.getMsgItem().getSid());
        it.putExtra(Globals.EXTRA_TOTAL, data.getTotalSize());
        it.putExtra(Globals.EXTRA_PROGRESS, data.getSendSize());
        context.sendBroadcast(it);
    }

    private void sendSuccess(String url) {
        MessageDB messageDB = new MessageDB(context);
        data.getMsgItem().setFileUrl(url);
        messageDB.update(data.getMsgItem());
        HttpMessageService.sendMessage(context,data.getSession(),data.getMsgItem());
        sendProgress();
    }

    private void sendFailure() {
        // Because -1 cannot be a real byte count, the progress broadcast that follows can be told
        // apart from a partial upload.
        data.setSendSize(-1);
        MessageDB messageDB = new MessageDB(context);
        data.getMsgItem().setState(3);
        messageDB.update(data.getMsgItem());
        sendProgress();
    }

    public void cancel() {
        this.stop = true;
    }
}
