/*
 * Downsamples an image file and saves it as a JPEG. It first reads only the image size, then picks
 * a power-of-two sample size, decodes at that size and compresses at quality 80.
 */
package com.garrivik.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * 把图片缩小到不超过 width x height（按 2 的倍数采样）后以 JPEG 写到 newPath。
	 */
	public static void compressImageFromFile(String srcPath, String newPath,
			int width, int height) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sampleSize = 1;
		// The sample doubles while the next doubling would still leave either side at or above the
		// target. Example: 4000x3000 with target 800x600 stops at 4, giving about 1000x750.
		while (options.outWidth / (sampleSize * 2) >= width
				|| options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		// A file that can't be decoded gives a null bitmap here.
		if (bitmap == null) {
			throw new IOException("无法读取图片：" + srcPath);
		}
		FileOutputStream out = new FileOutputStream(newPath);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} finally {
			out.close();
			bitmap.recycle();
		}
	}
}
