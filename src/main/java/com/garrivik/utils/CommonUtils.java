/*
 * Holds small Android helpers: a log tag from a class name, a density-based dp-to-pixel
 * conversion, and a lookup of application meta-data.
 */
package com.garrivik.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CommonUtils {

	/** 日志标签:类的简单名 */
	public static String makeLogTag(Class<?> cls) {
		return cls.getSimpleName();
	}

	/** dp 转 px(四舍五入) */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3dp at density 1.5 gives
		// 4.5+0.5, which is 5.
		return (int) (dp * density + 0.5f);
	}

	/** 读取 application 下 <meta-data> 的值,没有时为 null */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData == null) {
				return null;
			}
			// A value that isn't a string, such as an integer meta-data entry, also yields null.
			return ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
