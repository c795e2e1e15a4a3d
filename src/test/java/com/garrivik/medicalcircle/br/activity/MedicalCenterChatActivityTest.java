/*
 * Exercises a consultation's chat screen end to end against the test server. The @Before logs in
 * user 10001 and creates one consultation with a doctor's reply through HttpCaseService, and
 * open() builds the chat for a given id. Sent messages appear in the list at once with state 1;
 * the state then moves to 2 once the server accepts the message, or to 3 on failure, where the
 * failed icon offers a resend through a confirmation dialog. Results are checked both in the
 * wrapped adapter's rows and in the "reply" array of the server's single "mecs" row. Pushed
 * replies enter through ReceiveService and PushManager.deliverMessage.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.garrivik.bean.MsgItem;
import com.garrivik.db.ConsultDB;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.MedServer;
import com.garrivik.server.ServerRule;
import com.garrivik.service.ReceiveService;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.utils.Recorder;

/** A medical-center consultation's chat: load, send text, emoji, photo and voice, replies. */
@RunWith(RobolectricTestRunner.class)
public class MedicalCenterChatActivityTest {

	@Rule
	public ServerRule server = new ServerRule();

	private Context app;
	private String id;
	/**
	 * Set by open(), so tests must call open() before using activity or list.
	 */
	private MedicalCenterChatActivity activity;
	private ListView list;

	@Before
	public void consultation() throws Exception {
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("userid", "10001")
				.putString("nickname", "张晓明").commit();
		HttpCaseService.addMEC("10001", "c1", 1, "膝盖扭伤两周仍然肿", "协和医院", "13900000001");
		// The server assigns the consultation's id; the only row is read back to learn it.
		id = server.server().table("mecs").get(0).getString("id");
		HttpCaseService.replyMEC("20001", id, "请上传核磁片子", null, "1", "");
		new ConsultDB(app).getUnreadCount("10001", 1, id); // the store exists before the app's threads write it
	}

	/**
	 * The chat reads the consultation to load from the "id" extra, as failedLoadOffersRetry shows
	 * with an unknown id.
	 */
	private void open(String mecId) {
		activity = Robolectric.buildActivity(MedicalCenterChatActivity.class,
				new Intent(app, MedicalCenterChatActivity.class).putExtra("id", mecId)).setup().get();
		list = (ListView) activity.findViewById(R.id.msg_listView);
	}

	/**
	 * Unwrapping skips the header and footer, so indexes address messages directly.
	 */
	private ListAdapter rows() {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * The last row is the newest message.
	 */
	private MsgItem last() {
		return (MsgItem) rows().getItem(rows().getCount() - 1);
	}

	/**
	 * Reads the reply list of the one consultation, which the seeded doctor reply starts at length
	 * 1.
	 */
	private JSONArray replies() throws Exception {
		return server.server().table("mecs").get(0).getJSONArray("reply");
	}

	private JSONObject lastReply() throws Exception {
		return replies().getJSONObject(replies().length() - 1);
	}

	@Test
	public void loadsThenSendsTextAndEmoji() throws Exception {
		open(id);
		// Three rows at open: the consultation text at index 1 and the doctor's reply last.
		waitFor(() -> rows().getCount() == 3);
		assertEquals("膝盖扭伤两周仍然肿", ((MsgItem) rows().getItem(1)).getMsg());
		assertEquals("请上传核磁片子", last().getMsg());
		assertTrue(last().isIncome());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.inputLayout).getVisibility());

		EditText input = (EditText) activity.findViewById(R.id.msg_et);
		input.setText("片子明天拍");
		activity.findViewById(R.id.send_btn).performClick();
		// The sent text is listed and the input cleared before the server answers.
		assertEquals("片子明天拍", last().getMsg());
		assertEquals("", input.getText().toString());
		// Two replies now: the seeded one plus this message.
		waitFor(() -> replies().length() == 2);
		assertEquals("10001", lastReply().getString("reply_userid"));
		assertEquals("片子明天拍", lastReply().getString("reply_content"));
		// The local store's recent text is updated off the UI thread, so it is polled.
		waitFor(() -> "片子明天拍".equals(new ConsultDB(app).get("10001", 1, id).getRecent()));

		activity.findViewById(R.id.face_btn).performClick();
		// Idling lets the face pager create its first grid page.
		shadowOf(Looper.getMainLooper()).idle();
		GridView faces = (GridView) ((ViewGroup) activity.findViewById(R.id.face_pager)).getChildAt(0);
		// Clicking grid position 2 inserts the third face as a bracketed text token, not an image.
		faces.performItemClick(null, 2, 2);
		assertEquals("[表情3]", input.getText().toString());
		activity.findViewById(R.id.send_btn).performClick();
		waitFor(() -> replies().length() == 3);
		assertEquals("[表情3]", lastReply().getString("reply_content"));
	}

	@Test
	public void sendsPhotoAndVoice() throws Exception {
		open(id);
		waitFor(() -> rows().getCount() == 3);
		// Clearing the proxy makes the first upload fail so the retry path can be tested.
		MedServer.clearProxy(); // the photo's first try can't reach the file server
		File photo = new File(app.getCacheDir(), "knee.png");
		FileOutputStream out = new FileOutputStream(photo);
		// Seven bytes are written so the server's stored copy can be checked by length.
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		out.close();
		activity.findViewById(R.id.add_btn).performClick();
		activity.findViewById(R.id.photo_btn).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns the photo as the picker would, as a file Uri in the result data.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Type 3 marks an image message in the list.
		assertEquals(3, last().getType());
		// With no route to the file server the upload fails and the message reaches state 3.
		waitFor(() -> last().getState() == 3);
		// Restores the route so the resend can reach the server.
		server.server().useAsProxy();
		// The failed icon asks for confirmation; the dialog's positive button resends.
		rows().getView(rows().getCount() - 1, null, list).findViewById(R.id.iv_failed).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor(() -> replies().length() == 2);
		JSONObject file = lastReply().getJSONArray("files").getJSONObject(0);
		assertEquals("3", lastReply().getString("type"));
		assertEquals("knee.png", file.getString("file_name"));
		// The server keys uploaded files by url, and the stored length matches the seven bytes
		// written.
		assertEquals(7, server.server().files().get(file.getString("url")).length);
		// State 2 marks the message as sent.
		waitFor(() -> last().getState() == 2);
		// once sent, the bubble on the screen loses its spinner
		waitFor(() -> list.getChildAt(rows().getCount() - list.getFirstVisiblePosition())
				.findViewById(R.id.pb_sending).getVisibility() == View.GONE);

		View say = activity.findViewById(R.id.say_btn);
		// ACTION_DOWN on the hold-to-talk button starts recording and creates the recorder.
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The private recorder field is read by reflection only to learn which file it writes.
		Field f = MedicalCenterChatActivity.class.getDeclaredField("recorder");
		f.setAccessible(true);
		File voice = ((Recorder) f.get(activity)).getFile();
		voice.getParentFile().mkdirs();
		out = new FileOutputStream(voice); // what the microphone recorded
		out.write(new byte[] {'#', '!', 'A', 'M', 'R', 9});
		out.close();
		// The two-second hold in looper time precedes a file_size check of at least 2000, which
		// six written bytes alone could not reach.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// ACTION_UP at the current uptime ends the recording and sends it as a voice message.
		say.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		// Type 2 marks a voice message.
		assertEquals(2, last().getType());
		waitFor(() -> replies().length() == 3);
		assertEquals("2", lastReply().getString("type"));
		assertTrue(lastReply().getJSONArray("files").getJSONObject(0).getLong("file_size") >= 2000);
		waitFor(() -> !ConsultTests.running(MedicalCenterChatActivity.class)); // the volume animation ends too
	}

	@Test
	public void aRefusedTextIsMarkedFailedThenSentAgain() throws Exception {
		open(id);
		waitFor(() -> rows().getCount() == 3);
		// Removing the row makes the server refuse the reply; it is kept so it can be put back.
		JSONObject mec = server.server().table("mecs").remove(0); // gone on the server for now
		((EditText) activity.findViewById(R.id.msg_et)).setText("片子明天拍");
		activity.findViewById(R.id.send_btn).performClick();
		final MsgItem sent = last();
		// State 1 holds while the request is pending.
		assertEquals(1, sent.getState());
		waitFor(() -> sent.getState() == 3);
		// Putting the row back lets the resend succeed.
		server.server().table("mecs").add(mec);
		View failed = rows().getView(rows().getCount() - 1, null, list).findViewById(R.id.iv_failed);
		assertEquals(View.VISIBLE, failed.getVisibility());
		failed.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor(() -> sent.getState() == 2);
		assertEquals("片子明天拍", lastReply().getString("reply_content"));
	}

	@Test
	public void doctorsPushedReplyShowsInOpenChat() throws Exception {
		open(id);
		waitFor(() -> rows().getCount() == 3);
		// Creating the service and idling lets it finish setting up before the push arrives.
		Robolectric.buildService(ReceiveService.class).create();
		shadowOf(Looper.getMainLooper()).idle();

		// The reply is stored on the server too, matching what the push announces.
		HttpCaseService.replyMEC("20001", id, "没有骨折，注意休息", null, "1", "");
		// The payload names this consultation in extra2 and carries no attachments.
		JSONObject push = new JSONObject().put("id", "m-mec-1").put("tType", 5).put("type", 1)
				.put("content", "没有骨折，注意休息").put("ttime", "2024-05-01 10:00:00").put("from_id", "20001")
				.put("from_name", "李明华").put("from_img", "").put("to_id", "10001").put("to_name", "张晓明")
				.put("to_img", "").put("extra2", id).put("appendixs", new JSONArray());
		assertTrue(PushManager.deliverMessage(app, push.toString()));
		shadowOf(Looper.getMainLooper()).idle();
		// The pushed reply is appended to the open chat as a fourth row.
		assertEquals(4, rows().getCount());
		assertEquals("没有骨折，注意休息", last().getMsg());
		// The open chat still leaves the pushed reply counted as unread.
		assertEquals(1, new ConsultDB(app).getUnreadCount("10001", 1, id));
	}

	@Test
	public void olderPageKeepsAttachments() throws Exception {
		// A seven-byte image attachment is sent with the user's own reply below.
		JSONObject file = new JSONObject().put("url", "upload/7.png").put("file_name", "7.png").put("file_size", 7);
		HttpCaseService.replyMEC("10001", id, "[图片]", file, "3", "");
		// Twenty later texts push the image reply off the first page.
		for (int i = 0; i < 20; i++) {
			HttpCaseService.replyMEC("20001", id, "第" + i + "条", null, "1", "");
		}
		open(id);
		// The first page shows twenty rows.
		waitFor(() -> rows().getCount() == 20);
		// Calling onRefresh directly stands in for the pull-down gesture.
		activity.onRefresh(); // pulled down at the top
		// 24 is the three rows seen at open, plus the image reply, plus the twenty texts.
		waitFor(() -> rows().getCount() == 24);
		MsgItem image = (MsgItem) rows().getItem(3);
		assertEquals(3, image.getType());
		// The image row loaded with the older page keeps its type and file url.
		assertEquals("upload/7.png", image.getFileUrl());
	}

	@Test
	public void failedLoadOffersRetry() throws Exception {
		// No consultation has id "999", so loading fails.
		open("999");
		// The footer is the last view of the full adapter, outside the wrapped rows.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		waitFor(() -> "加载失败，点击重试".equals(((TextView) footer.findViewById(R.id.listview_foot_more)).getText().toString()));
	}

	@Test
	public void emptyTextIsRefused() throws Exception {
		open(id);
		// Sending with an empty input only toasts and sends nothing.
		activity.findViewById(R.id.send_btn).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
	}
}
