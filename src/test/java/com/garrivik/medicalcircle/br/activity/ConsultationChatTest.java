/*
 * Robolectric tests of ConsultationChatActivity, driven through its intent extras and the test
 * server. Each test seeds a consultation and its replies with ConsultTests, opens the chat and
 * waits on the adapter's message count. Position 0 is the free consultation tip, 1 the question,
 * then the replies in order. Sends are stored as new replies on the consultation, and a MsgItem
 * has state 2 once sent and 3 once failed. Clearing the proxy or holding the server lock produces
 * network failures and in-flight states.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.ME;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.consult;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.drag;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.idle;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.login;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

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

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.MedServer;
import com.garrivik.server.ServerRule;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.Recorder;
import com.garrivik.widget.pageindicator.JazzyViewPager;

/** The free consultation's chat: its load, what the patient sends, replies pushed in, similar questions. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationChatTest {

	@Rule
	public ServerRule server = new ServerRule();

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		login();
	}

	/** The chat as the consultation list opens it. */
	private ConsultationChatActivity chat(String id, String state, String dept, String ask) {
		Session session = new Session();
		session.setUid(ME);
		// The chat gets session id "0"; the consultation id travels in its own extra.
		session.setSid("0");
		Bundle b = new Bundle();
		b.putSerializable("session", session);
		b.putString("id", id);
		b.putString("state", state);
		b.putString("dept", dept);
		b.putString("userId", ME);
		b.putString("ask", ask);
		return Robolectric.buildActivity(ConsultationChatActivity.class,
				new Intent(app, ConsultationChatActivity.class).putExtras(b)).setup().get();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.msg_listView);
	}

	private static List<MsgItem> messages(Activity a) {
		// Rows are read from the wrapped adapter, which skips the list's header.
		BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
		List<MsgItem> items = new ArrayList<MsgItem>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add((MsgItem) adapter.getItem(i));
		}
		return items;
	}

	/** The bubble of message i, scrolled into view. */
	private static View bubble(Activity a, int i) {
		ListView lv = list(a);
		// Position 0 of the list is a header, so message i sits at i + 1; the child index is
		// counted from the first visible row.
		lv.setSelection(i + 1);
		idle();
		return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
	}

	private static CharSequence text(View bubble) {
		return ((TextView) bubble.findViewById(R.id.tv_content)).getText();
	}

	private JSONObject lastReply(JSONObject c) throws Exception {
		JSONArray replies = c.getJSONArray("reply");
		// An empty object keeps optString from failing while nothing has been sent, so the waits
		// simply poll again.
		return replies.length() == 0 ? new JSONObject() : replies.getJSONObject(replies.length() - 1);
	}

	private static File image(String name, int size) throws Exception {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		// A fixed seed gives the same noise on each run; noise barely compresses, so the 400-pixel
		// square comes out over 100 KB, as asserted below.
		Random r = new Random(3);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				img.setRGB(x, y, r.nextInt());
			}
		}
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		ImageIO.write(img, "png", f);
		return f;
	}

	/** Picks a photo from the gallery through the "+" panel. */
	private void pickPhoto(ConsultationChatActivity a, File photo) {
		a.findViewById(R.id.add_btn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.more_ll).getVisibility());
		a.findViewById(R.id.photo_btn).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Feeds the picked file back as the gallery's result; idling then lets the screen handle
		// it.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		idle();
	}

	@Test
	public void loadsTheQuestionAndTheReplies() throws Exception {
		JSONObject c = consult(server.server(), "头痛三天，伴有低烧", "内科", 2, "2024-03-01 09:00:00");
		reply(c, "20001", "李明华", "多喝水，注意休息", 1, null);
		reply(c, "20001", "李明华", "[图片]", 3, "img/doctor.png");
		final ConsultationChatActivity a = chat(c.getString("id"), "2", "内科", "头痛三天，伴有低烧");
		// The 4 rows are the tip, the question, the text reply and the image reply.
		waitFor(() -> messages(a).size() == 4);
		assertEquals(a.getString(R.string.free_con_tip), text(bubble(a, 0)).toString());
		assertEquals("头痛三天，伴有低烧", text(bubble(a, 1)).toString());
		assertEquals("多喝水，注意休息", text(bubble(a, 2)).toString());
		assertEquals("李明华", ((TextView) bubble(a, 2).findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.VISIBLE, bubble(a, 3).findViewById(R.id.iv_image).getVisibility());
		// The image reply keeps the server's file URL.
		assertEquals("img/doctor.png", messages(a).get(3).getFileUrl());
		assertEquals(View.VISIBLE, a.findViewById(R.id.inputLayout).getVisibility());
		// State 2 leaves the input open and shows the similar-questions entry.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_asconsu).getVisibility());
	}

	@Test
	public void olderPagesKeepTheirVoiceNotes() throws Exception {
		JSONObject c = consult(server.server(), "咳嗽两周", "内科", 2, "2024-03-01 09:00:00");
		reply(c, "20001", "李明华", "[语音]", 2, "upload/1.amr");
		// 21 replies are stored but the first load shows 20 rows; 23 is the tip, the question and
		// all 21 replies once the older page comes in.
		for (int i = 1; i <= 20; i++) {
			reply(c, "20001", "李明华", "回复" + i, 1, null);
		}
		final ConsultationChatActivity a = chat(c.getString("id"), "2", "内科", "咳嗽两周");
		waitFor(() -> messages(a).size() == 20);
		// The pull starts with the list at its top.
		list(a).setSelection(0);
		idle();
		MedServer.clearProxy(); // the first pull can't reach the server: a second one is taken
		drag(list(a), 10, 700);
		// The failed pull's worker must end before the proxy is restored, or it could still reach
		// the server.
		waitFor(() -> !ConsultTests.running(ConsultationChatActivity.class));
		idle();
		server.server().useAsProxy();
		drag(list(a), 10, 700);
		waitFor(() -> messages(a).size() == 23);
		// Position 2, right after the question, is the oldest reply: the voice note.
		MsgItem voice = messages(a).get(2);
		assertEquals(2, voice.getType());
		assertEquals("upload/1.amr", voice.getFileUrl());
		assertEquals("[语音] 3''", text(bubble(a, 2)).toString());
		assertEquals("咳嗽两周", messages(a).get(1).getMsg());
	}

	@Test
	public void sendsTextAndAnEmoji() throws Exception {
		final JSONObject c = consult(server.server(), "头痛三天", "内科", 2, "2024-03-01 09:00:00");
		reply(c, "20001", "李明华", "多喝水", 1, null);
		final ConsultationChatActivity a = chat(c.getString("id"), "2", "内科", "头痛三天");
		waitFor(() -> messages(a).size() == 3);
		EditText input = (EditText) a.findViewById(R.id.msg_et);
		input.setText("谢谢医生");
		a.findViewById(R.id.send_btn).performClick();
		// The input is emptied as soon as send is tapped, before the server answers.
		assertEquals("", input.getText().toString());
		waitFor(() -> "谢谢医生".equals(lastReply(c).optString("reply_content")));
		assertEquals(ME, lastReply(c).getString("reply_userid"));
		// The sent text becomes message 3, after the tip, the question and the doctor's reply.
		assertEquals("谢谢医生", text(bubble(a, 3)).toString());

		a.findViewById(R.id.face_btn).performClick();
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.face_ll).getVisibility());
		JazzyViewPager pager = (JazzyViewPager) a.findViewById(R.id.face_pager);
		GridView faces = (GridView) pager.getChildAt(0);
		faces.performItemClick(faces.getChildAt(0), 0, 0);
		// Face cell 0 tapped twice inserts its code twice.
		faces.performItemClick(faces.getChildAt(0), 0, 0);
		assertEquals("[表情1][表情1]", input.getText().toString());
		faces.performItemClick(faces.getChildAt(20), 20, 20); // the delete key takes a whole face
		assertEquals("[表情1]", input.getText().toString());
		a.findViewById(R.id.send_btn).performClick();
		waitFor(() -> "[表情1]".equals(lastReply(c).optString("reply_content")));
		Spanned shown = (Spanned) text(bubble(a, 4));
		// The sent face shows as one image span, not as its code text.
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
	}

	@Test
	public void aRefusedTextIsMarkedFailed() throws Exception {
		final JSONObject c = consult(server.server(), "头痛三天", "内科", 2, "2024-03-01 09:00:00");
		final ConsultationChatActivity a = chat(c.getString("id"), "2", "内科", "头痛三天");
		waitFor(() -> messages(a).size() == 2);
		server.server().table("consults").clear(); // gone on the server
		((EditText) a.findViewById(R.id.msg_et)).setText("谢谢医生");
		a.findViewById(R.id.send_btn).performClick();
		waitFor(() -> bubble(a, 2).findViewById(R.id.iv_failed).getVisibility() == View.VISIBLE);
		// State 3 is the failed state the mark stands for.
		assertEquals(3, messages(a).get(2).getState());
	}

	@Test
	public void sendsAPhotoThatIsUploadedThenReplied() throws Exception {
		final JSONObject c = consult(server.server(), "皮疹", "皮肤科", 2, "2024-03-01 09:00:00");
		final ConsultationChatActivity a = chat(c.getString("id"), "2", "皮肤科", "皮疹");
		waitFor(() -> messages(a).size() == 2);
		File photo = image("rash.png", 16);
		pickPhoto(a, photo);
		// The photo shows at once as message 2, before its upload ends.
		final MsgItem sent = messages(a).get(2);
		assertEquals(3, sent.getType());
		assertEquals(View.VISIBLE, bubble(a, 2).findViewById(R.id.iv_image).getVisibility());
		// State 2 means uploaded and posted as a reply.
		waitFor(() -> sent.getState() == 2);
		JSONObject r = lastReply(c);
		assertEquals("3", r.getString("type"));
		assertEquals(a.getString(R.string._image_), r.getString("reply_content"));
		String url = r.getJSONArray("files").getJSONObject(0).getString("url");
		assertEquals(sent.getFileUrl(), url);
		// A small photo is uploaded as is: the stored bytes match the file's length.
		assertEquals(photo.length(), server.server().files().get(url).length);
	}

	@Test
	public void aLargePhotoIsCompressedWhenAsked() throws Exception {
		final JSONObject c = consult(server.server(), "皮疹", "皮肤科", 2, "2024-03-01 09:00:00");
		final ConsultationChatActivity a = chat(c.getString("id"), "2", "皮肤科", "皮疹");
		waitFor(() -> messages(a).size() == 2);
		File photo = image("big.png", 400);
		assertTrue(photo.length() > 100 * 1024);
		pickPhoto(a, photo);
		// Over 100 KB the screen asks first, so no message is added yet.
		assertEquals(2, messages(a).size());
		android.app.Dialog options = ShadowDialog.getLatestDialog();
		ListView choices = (ListView) options.findViewById(R.id.dialog_list);
		// Choice 1 is the compress option, then confirmed.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		options.findViewById(R.id.dialog_positive).performClick();
		// Waits for both the added message and its send to finish.
		waitFor(() -> messages(a).size() == 3 && messages(a).get(2).getState() == 2);
		MsgItem sent = messages(a).get(2);
		// The message points at the compressed copy, saved under the temp path with the same name.
		assertEquals(Globals.TEMP_SAVEPATH + "big.png", sent.getFilePath());
		assertTrue(server.server().files().get(sent.getFileUrl()).length < photo.length());
	}

	@Test
	public void sendsAVoiceNoteHeldLongEnough() throws Exception {
		final JSONObject c = consult(server.server(), "失眠", "精神心理科", 2, "2024-03-01 09:00:00");
		final ConsultationChatActivity a = chat(c.getString("id"), "2", "精神心理科", "失眠");
		waitFor(() -> messages(a).size() == 2);
		a.findViewById(R.id.input_btn).performClick();
		View say = a.findViewById(R.id.say_btn);
		assertEquals(View.VISIBLE, say.getVisibility());
		// The recorder is a private field, read by reflection to learn which file it writes.
		Field f = ConsultationChatActivity.class.getDeclaredField("recorder");
		f.setAccessible(true);
		Recorder recorder = (Recorder) f.get(a);

		// a tap too short to be a voice note is dropped
		press(say, MotionEvent.ACTION_DOWN);
		File quick = recorded(recorder);
		press(say, MotionEvent.ACTION_UP);
		// The short recording's file is deleted and no message is added.
		assertFalse(quick.exists());
		assertEquals(2, messages(a).size());

		press(say, MotionEvent.ACTION_DOWN);
		assertEquals(a.getString(R.string.loosen_end), ((TextView) say).getText().toString());
		File note = recorded(recorder);
		// Holding for 3 s of looper time gives the note its 3'' length.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		press(say, MotionEvent.ACTION_UP);
		final MsgItem sent = messages(a).get(2);
		assertEquals(2, sent.getType());
		assertEquals(note.getPath(), sent.getFilePath());
		assertEquals("[语音] 3''", text(bubble(a, 2)).toString());
		// The voice note uploads in the background; state 2 marks it sent.
		waitFor(() -> sent.getState() == 2);
		JSONObject r = lastReply(c);
		assertEquals("2", r.getString("type"));
		// The reply's file_size comes from the message's own size.
		assertEquals(sent.getFileSize(), r.getJSONArray("files").getJSONObject(0).getLong("file_size"));
		assertTrue(sent.getFileSize() >= 3000);
		// The uploaded bytes are exactly the file written by recorded().
		assertEquals(note.length(), server.server().files().get(sent.getFileUrl()).length);
		waitFor(() -> !ConsultTests.running(ConsultationChatActivity.class)); // the volume animations end too
	}

	/**
	 * Sends one touch event at (10, 10), inside the view, then idles.
	 */
	private static void press(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
		idle();
	}

	/** The shadow MediaRecorder writes nothing: put a few bytes where the recorder says it records. */
	private static File recorded(Recorder recorder) throws Exception {
		File file = recorder.getFile();
		assertTrue(file.getPath().startsWith(Globals.VOICE_SAVEPATH));
		FileOutputStream out = new FileOutputStream(file);
		// Writes a small AMR-headed body so the upload has bytes to send.
		out.write("#!AMR\n voice".getBytes("UTF-8"));
		out.close();
		return file;
	}

	@Test
	public void aPhotoThatFailedIsSentAgain() throws Exception {
		final JSONObject c = consult(server.server(), "皮疹", "皮肤科", 2, "2024-03-01 09:00:00");
		final ConsultationChatActivity a = chat(c.getString("id"), "2", "皮肤科", "皮疹");
		waitFor(() -> messages(a).size() == 2);
		MedServer.clearProxy(); // the file server can't be reached
		File photo = image("rash.png", 16);
		pickPhoto(a, photo);
		final MsgItem failed = messages(a).get(2);
		// The failure mark appears once the upload has failed without the proxy.
		waitFor(() -> bubble(a, 2).findViewById(R.id.iv_failed).getVisibility() == View.VISIBLE);
		View failedMark = bubble(a, 2).findViewById(R.id.iv_failed);

		// The proxy is back before the retry, so the resend can reach the server.
		server.server().useAsProxy();
		synchronized (server.server()) { // the server answers nothing while its lock is held
			// Tapping the mark asks to resend; confirming starts the retry.
			failedMark.performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
			idle();
			// With the lock held the retry cannot finish, so the spinner is certain to be showing.
			assertEquals(View.VISIBLE, bubble(a, 2).findViewById(R.id.pb_sending).getVisibility());
		}
		// sent as the first try sends it, to the consultation; once sent the bubble loses its spinner
		waitFor(() -> bubble(a, 2).findViewById(R.id.pb_sending).getVisibility() == View.GONE);
		assertEquals(2, failed.getState());
		assertEquals(View.GONE, bubble(a, 2).findViewById(R.id.iv_failed).getVisibility());
		String url = lastReply(c).getJSONArray("files").getJSONObject(0).getString("url");
		assertEquals(photo.length(), server.server().files().get(url).length);
		assertEquals(ME, lastReply(c).getString("reply_userid"));
		// The resend goes to the consultation's replies, with nothing in the chat messages table.
		assertTrue(server.server().table("messages").isEmpty());
	}

	@Test
	public void aPushedReplyShowsInItsChatOnly() throws Exception {
		JSONObject c = consult(server.server(), "头痛三天", "内科", 2, "2024-03-01 09:00:00");
		final ConsultationChatActivity a = chat(c.getString("id"), "2", "内科", "头痛三天");
		waitFor(() -> messages(a).size() == 2);
		// The first push names another consultation in extra2 and must not show; the second names
		// this one and adds the third row.
		for (String fc : new String[] { "424242", c.getString("id") }) {
			ChatUtils.processMessage(app, new JSONObject().put("id", "m" + fc).put("tType", 4).put("type", 1)
					.put("content", "复查一下血常规").put("ttime", "2024-03-02 10:00:00").put("from_id", "20001")
					.put("from_name", "李明华").put("from_img", "img/doctor.png").put("to_id", ME).put("to_name", "张晓明")
					.put("to_img", "").put("extra2", fc).put("appendixs", new JSONArray()).toString());
			idle();
		}
		assertEquals(3, messages(a).size());
		assertEquals("复查一下血常规", text(bubble(a, 2)).toString());
		assertEquals("李明华", ((TextView) bubble(a, 2).findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void similarQuestionsOpenAReadOnlyChat() throws Exception {
		// State 1 hides the input; the other patient's state-4 consultation is the one offered as
		// similar.
		JSONObject mine = consult(server.server(), "头痛三天", "内科", 1, "2024-03-02 09:00:00");
		JSONObject other = server.server().add("consults", new JSONObject().put("user_id", "20002").put("content", "经常头痛怎么办")
				.put("dept", "内科").put("iTime", "2024-03-01 09:00:00").put("state", 4).put("reply", new JSONArray()));
		reply(other, "20001", "李明华", "先测量血压", 1, null);
		final ConsultationChatActivity a = chat(mine.getString("id"), "1", "内科", "头痛三天");
		waitFor(() -> messages(a).size() == 2);
		assertEquals(View.GONE, a.findViewById(R.id.inputLayout).getVisibility());
		a.findViewById(R.id.tv_asconsu).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		// The similar-questions screen receives the question text to match.
		assertEquals("头痛三天", it.getStringExtra("ask"));

		final SimilarConsultationActivity s = Robolectric.buildActivity(SimilarConsultationActivity.class, it).setup().get();
		final ListView rows = (ListView) s.findViewById(R.id.listView);
		waitFor(() -> rows.getCount() == 4);
		assertEquals(View.VISIBLE, s.findViewById(R.id.lay_show).getVisibility());
		// Row 2 opens the other patient's consultation, with state "5".
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		Intent open = shadowOf(s).getNextStartedActivity();
		assertEquals(other.getString("id"), open.getStringExtra("id"));
		assertEquals("5", open.getStringExtra("state"));

		final ConsultationChatActivity readOnly = Robolectric.buildActivity(ConsultationChatActivity.class, open).setup().get();
		// The 3 rows are the tip, that question and its single reply.
		waitFor(() -> messages(readOnly).size() == 3);
		assertEquals("先测量血压", messages(readOnly).get(2).getMsg());
		// Read-only: no input here either.
		assertEquals(View.GONE, readOnly.findViewById(R.id.inputLayout).getVisibility());
	}

	@Test
	public void aThankYouShowsWithTheQuestionBeforeAnyReply() throws Exception {
		JSONObject c = consult(server.server(), "头痛三天", "内科", 1, "2024-03-01 09:00:00");
		server.server().add("orders", new JSONObject().put("fc_id", c.getString("id")).put("price", "20").put("status", 1));
		// Two orders for the consultation; only the status-1 order of 20 shows, as a thanks bubble
		// right after the question.
		server.server().add("orders", new JSONObject().put("fc_id", c.getString("id")).put("price", "50").put("status", 0));
		final ConsultationChatActivity a = chat(c.getString("id"), "1", "内科", "头痛三天");
		waitFor(() -> messages(a).size() == 3);
		assertEquals("头痛三天", messages(a).get(1).getMsg());
		assertEquals("我的心意 ￥20", text(bubble(a, 2)).toString());
	}

	@Test
	public void aMissingConsultationOffersARetry() throws Exception {
		final ConsultationChatActivity a = chat("999999", "2", "内科", "头痛");
		// No consultation 999999 exists, so the list footer offers to reload.
		final TextView foot = (TextView) a.findViewById(R.id.listview_foot_more);
		waitFor(() -> a.getString(R.string.rerefresh).equals(foot.getText().toString()));
		assertEquals(0, messages(a).size());
	}
}
