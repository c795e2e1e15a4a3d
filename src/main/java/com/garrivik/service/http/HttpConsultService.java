/*
 * Requests getShopGoods from ConsultService with an empty JSONObject, which still encodes to
 * %7B%7D as the parmJson value. It returns HttpUtils_2.getData's string as is and passes
 * exceptions to the caller.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpConsultService {

    private static final String HTTP = "http://";
    private static final String PARM_JSON = "&parmJson=";
    public static final String CONSULT_SERVICE_METHOD = "/rcserver/rcservice?serviceName=ConsultService&method=";
    private static final String TAG = HttpConsultService.class.getSimpleName();


    public static String getShopGoods() throws Exception {
        JSONObject jo = new JSONObject();
        String url = HTTP + "api.example:8080" +
                CONSULT_SERVICE_METHOD + "getShopGoods" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils_2.getData(url, "UTF-8");
    }
}
