/*
 * Shared helpers for the consultation screen tests. They sign the fixed patient in, advance the
 * main looper, add consultations and replies to the test server, detect running screen threads,
 * and drag a list slowly enough to pull it.
 */
package com.garrivik.medicalcircle.br.activity;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garrivik.server.MedServer;
import com.garrivik.service.ClientController;

/** What the consultation screens' tests share: the signed-in patient, idling, seeding the server. */
final class ConsultTests {

	static final String ME = "10001";

	/** Signs the seeded patient in, as the login screen leaves the preferences. */
	static void login() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("userid", ME)
				.putString("nickname", "张晓明").putString("headimg", "img/patient.png").commit();
		// Also drops the static ClientController so it is rebuilt for this user.
		ReflectionHelpers.setStaticField(ClientController.class, "controller", null);
	}

	/** Runs what the main looper holds, frames (layout) included. */
	static void idle() {
		// Advancing the clock 20 ms, not just idling, also runs callbacks posted with a short
		// delay, such as frame work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** A consultation of the patient on the server, with no replies. */
	static JSONObject consult(MedServer s, String content, String dept, int state, String time) throws Exception {
		// The returned row is the stored one; tests take its "id" from it and add replies to it.
		return s.add("consults", new JSONObject().put("user_id", ME).put("content", content).put("dept", dept)
				.put("iTime", time).put("state", state).put("reply", new JSONArray()));
	}

	/** A reply as the server stores it; a file makes it a voice (2) or image (3) reply. */
	static void reply(JSONObject c, String uid, String name, String content, int type, String url) throws Exception {
		JSONArray files = new JSONArray();
		if (url != null) {
			// The file name is the URL after its last slash, so "upload/1.amr" becomes "1.amr";
			// the size is always 3000.
			files.put(new JSONObject().put("url", url).put("file_name", url.substring(url.lastIndexOf('/') + 1))
					.put("file_size", 3000));
		}
		// The type goes in as a string, the form stored replies carry it in.
		c.getJSONArray("reply").put(new JSONObject().put("reply_userid", uid).put("reply_itime", "2024-03-01 10:00:00")
				.put("reply_userName", name).put("reply_userImgUrl", "img/doctor.png").put("reply_content", content)
				.put("type", String.valueOf(type)).put("extra", "").put("files", files));
	}

	/** Whether a thread of the screen (a worker or an animation) is still running. */
	static boolean running(Class<?> screen) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				// Inner and anonymous classes of a screen are named Outer$..., so a frame such as
				// ConsultNewActivity$1 on any thread counts.
				if (e.getClassName().startsWith(screen.getName() + "$")) {
					return true;
				}
			}
		}
		return false;
	}

	/** A finger drag over a view from y0 to y1, slow enough to end without a fling. */
	static void drag(View v, int y0, int y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		// The five events span 2.5 s and the last move repeats y1, so the finger rests before
		// lifting; for a drag from 10 to 700 the middle move is at 355.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 100, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, 100, y1, 0));
		idle();
	}
}
