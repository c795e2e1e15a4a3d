/*
 * Collects app-wide constants: broadcast action names built from the package name, intent extra
 * keys, event and message codes, server endpoints, and folders on external storage. Every member
 * is static final, so the values are fixed when the class loads and shared by all callers.
 */
package com.garrivik.medicalcircle.br;

import android.os.Environment;

public class Globals {
	public static final int USER_TYPE = 1;
	public static final String APP_TAG = "Hongyun";
	public static final String PKG = "com.garrivik.medicalcircle.br";
	/**
	 * Resolves to "com.garrivik.medicalcircle.br.activity.StartActivity".
	 */
	public static final String CLS = PKG + ".activity.StartActivity";
	/**
	 * Each action is prefixed with PKG so it stays distinct from other apps' broadcasts; for
	 * example, ACTION_REFRESH becomes the package name followed by ".action.refresh".
	 */
	public static final String ACTION_EVENT = PKG + ".action.event";
	public static final String ACTION_REFRESH = PKG + ".action.refresh";
	public static final String ACTION_PROGRESS = PKG + ".action.progress";

	public static final String EXTRA_TOTAL = "total";
	public static final String EXTRA_PROGRESS = "progeerss";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_IS_FORCE_UPDATE = "extra.EXTRA_IS_FORCE_UPDATE";
	public static final String EXTRA_UPDATE_URL = "extra.EXTRA_UPDATE_URL";
	public static final String EXTRA_UPDATE_VERSION = "extra.EXTRA_UPDATE_VERSION";

	/**
	 * Small event codes 0 to 2, which do not overlap the MSG_ codes that start at 1000.
	 */
	public static final int EVENT_BIND_FAILURE = 0;
	public static final int EVENT_BIND_CONFLICT = 1;
	public static final int EVENT_REFRESH_CONTACT = 2;

	public static final String SERVER_ADDRESS = "service.medapp.example:8080";

	public static final String FTP_URL = "files.medapp.example";

	/**
	 * Each path is built once, at class load, from the external storage root followed by APP_TAG
	 * and a subfolder. It ends in a slash, so a file name can be appended directly.
	 */
	public static final String IMAGE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+APP_TAG+"/Images/";
	public static final String VOICE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+APP_TAG+"/Voice/";
	public static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+APP_TAG+"/File/";
	public static final String TEMP_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+APP_TAG+"/Temp/";

	public static final String UPLOAD_URL = "http://files.medapp.example:8080/fileUpload/Upload";
	public static final String FILE_URL = "http://files.medapp.example/";
	public static final String UPDATE_URL = "http://files.medapp.example/hongyun_jk_version.json";
	public static final String BAIDU_PUSH_APPID = "YOUR_BAIDU_PUSH_APPID";
	public static final String ALIPAY_NOTI_URL = "http://service.medapp.example:8080/rcserver/notifyUrl.jsp";
	

	/**
	 * Message codes count up from 1000: time out is 1001, exception 1002, success 1003 and failure
	 * 1004.
	 */
	public static final int MSG_NETWORK_ERROR = 1000;
	public static final int MSG_TIME_OUT = MSG_NETWORK_ERROR + 1;
	public static final int MSG_EXCEPTION = MSG_NETWORK_ERROR + 2;
	public static final int MSG_SUCCESS = MSG_NETWORK_ERROR + 3;
	public static final int MSG_FAILURE = MSG_NETWORK_ERROR + 4;
}
