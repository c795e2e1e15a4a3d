/*
 * Reads a JSON version file from a URL into a Version bean, and reports the installed version code
 * of a package. getNewVersion returns null when the fetch gives nothing, so a failed connection
 * looks like "no data".
 */
package com.garrivik.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.garrivik.bean.Version;

import org.json.JSONObject;

/**
 * 检查更新：读服务器上的版本文件，取已安装的版本号。
 */
public class CheckUpdateUtils {

	/** 读取 url 处的版本文件；连不上服务器时返回 null */
	public static Version getNewVersion(Context context, String url) throws Exception {
		String json = HttpUtils_2.getData(url, "UTF-8");
		// HttpUtils_2.getData returns null when it can't connect or the status isn't 200.
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		JSONObject jo = new JSONObject(json);
		Version ver = new Version();
		// versionCode is required, and getInt throws JSONException if it is missing. The string
		// fields fall back to "", and force_update falls back to false.
		ver.setVersionCode(jo.getInt("versionCode"));
		ver.setVersionName(JsonUtils.getJSONString(jo, "versionName"));
		ver.setVersiondescribed(JsonUtils.getJSONString(jo, "versiondescribed"));
		ver.setDownloadServer(JsonUtils.getJSONString(jo, "downloadServer"));
		ver.setApkFile(JsonUtils.getJSONString(jo, "apkFile"));
		ver.setForce_update(jo.optBoolean("force_update"));
		return ver;
	}

	/** 已安装的 packageName 的版本号；未安装时返回 0 */
	public static int getVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
