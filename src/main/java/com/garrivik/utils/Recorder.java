/*
 * Records microphone audio to a new AMR file named by timestamp and measures its length. Call
 * startRecord before stopRecord. getFile and getRecorderTime give the result after stopping.
 */
package com.garrivik.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.garrivik.medicalcircle.br.Globals;

import java.io.File;

/**
 * 按住说话录音：录到 Globals.VOICE_SAVEPATH 下的 amr 文件，时长以毫秒计。
 */
public class Recorder {
	private MediaRecorder mediaRecorder;
	private File file;
	private long startTime;
	private int recorderTime;

	public Recorder(Context context) {
	}

	public void startRecord() {
		File dir = new File(Globals.VOICE_SAVEPATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		file = new File(dir, System.currentTimeMillis() + ".amr");
		recorderTime = 0;
		mediaRecorder = new MediaRecorder();
		try {
			// MediaRecorder requires this order: source, format, encoder, output file, prepare,
			// start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(file.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
			startTime = SystemClock.elapsedRealtime();
		} catch (Exception e) {
			e.printStackTrace();
			// When startup fails, both the recorder and the file are cleared, so stopRecord does
			// nothing and getFile returns null.
			mediaRecorder.release();
			mediaRecorder = null;
			file = null;
		}
	}

	public void stopRecord() {
		if (mediaRecorder != null) {
			try {
				// stop() can throw when nothing usable was recorded, so it is caught and release()
				// still runs.
				mediaRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
			// elapsedRealtime ignores wall-clock changes, so the length in milliseconds is
			// unaffected by clock adjustments.
			recorderTime = (int) (SystemClock.elapsedRealtime() - startTime);
		}
	}

	public File getFile() {
		return file;
	}

	public int getRecorderTime() {
		return recorderTime;
	}
}
