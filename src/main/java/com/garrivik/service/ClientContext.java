package com.garrivik.service;

import java.util.LinkedHashMap;
import java.util.Map;

import com.garrivik.medicalcircle.br.R;

/**
 * State shared by every screen through ClientController: the emoji table and the clock offset
 * to the server.
 */
public class ClientContext {
	/** Faces on one page of the emoji grid; the cell after them is the delete key. */
	public static final int FACE_NUM = 20;
	private static final int FACE_PAGES = 6;

	private Map<String, Integer> faceMap;
	private long errorTime;

	/**
	 * Codes "[表情1]".."[表情120]" in page order, each to its drawable face_1..face_120.
	 */
	public Map<String, Integer> getFaceMap() {
		if (faceMap == null) {
			faceMap = new LinkedHashMap<String, Integer>();
			for (int i = 1; i <= FACE_NUM * FACE_PAGES; i++) {
				try {
					faceMap.put("[表情" + i + "]", R.drawable.class.getField("face_" + i).getInt(null));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return faceMap;
	}

	/** Milliseconds to add to the local clock to get the server's time. */
	public long getErrorTime() {
		return errorTime;
	}
}
