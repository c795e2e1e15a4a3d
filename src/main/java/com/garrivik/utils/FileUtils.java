/*
 * Resolves a picked Uri to a filesystem path, and takes the last path segment as a file name.
 */
package com.garrivik.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

	/**
	 * 选取结果的 uri 对应的本地文件路径；file uri 直接取路径，content uri 查 MediaStore 的 DATA 列。
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// The cursor is null or empty when the provider has no such row, leaving path null.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	public static String getFileName(String path) {
		// When there is no slash the whole string comes back, since lastIndexOf gives -1; a
		// trailing slash gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
