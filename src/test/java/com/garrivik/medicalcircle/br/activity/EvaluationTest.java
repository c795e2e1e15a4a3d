/*
 * Tests the screens that follow a consultation. Each test signs in through ConsultTests.login()
 * first, then seeds the rule's server with consultations, contacts or comments before building a
 * screen. EvaluationActivity takes a msg extra holding a doctor id and a consultation id joined by
 * a dot, loads the doctor and only then shows sub_button. Choosing a rating and submitting writes
 * a comments row and moves the consultation to state 5. UserCommentActivity lists a doctor's
 * comments and opens EvaluationPayActivity, which stores an orders row and starts
 * EvaluationPayMentActivity with the order's id.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.ME;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.consult;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.idle;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.login;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.reply;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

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
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;

/** After a consultation: evaluating the doctor, adding the doctor as contact, a thank-you payment, the doctor's comments. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * The Robolectric application serves as the context for the Intents built below.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		login();
	}

	private EvaluationActivity evaluation(String msg) {
		// The same msg form the chat screen produces, as the first test checks.
		return Robolectric.buildActivity(EvaluationActivity.class,
				new Intent(app, EvaluationActivity.class).putExtra("msg", msg)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean toasted(String text) {
		// Only the most recent toast is compared, so a match requires that no other toast followed
		// it.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void evaluatesTheDoctorFromTheAnsweredChat() throws Exception {
		final JSONObject c = consult(server.server(), "头痛三天", "内科", 4, "2024-03-01 09:00:00");
		reply(c, "20001", "李明华", "多喝水，注意休息", 1, null);
		Session session = new Session();
		session.setUid(ME);
		session.setSid("0");
		Bundle b = new Bundle();
		b.putSerializable("session", session);
		// The chat screen reads these extras; state 4 matches the state passed to consult() above.
		for (String[] kv : new String[][] { { "id", c.getString("id") }, { "state", "4" }, { "dept", "内科" }, { "ask", "头痛三天" } }) {
			b.putString(kv[0], kv[1]);
		}
		ConsultationChatActivity chat = Robolectric.buildActivity(ConsultationChatActivity.class,
				new Intent(app, ConsultationChatActivity.class).putExtras(b)).setup().get();
		final ListView msgs = (ListView) chat.findViewById(R.id.msg_listView);
		waitFor(() -> msgs.getAdapter().getCount() == 5); // header and four messages; the footer goes once all is in
		// Item 4 of the header-wrapped adapter is the fourth message, and type 17 marks it as the
		// evaluation entry.
		assertEquals(17, ((MsgItem) ((HeaderViewListAdapter) msgs.getAdapter()).getItem(4)).getType());
		// Selecting row 4 and idling brings it on screen, so getChildAt can reach it after the
		// first visible position is subtracted.
		msgs.setSelection(4);
		idle();
		View row = msgs.getChildAt(4 - msgs.getFirstVisiblePosition());
		assertEquals(chat.getString(R.string.evaluation_result), ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		row.findViewById(R.id.tv_content).performClick();
		Intent it = shadowOf(chat).getNextStartedActivity();
		// The chat builds the doctor id and the consultation id joined by a dot, the same form
		// evaluation() passes directly.
		assertEquals("20001." + c.getString("id"), it.getStringExtra("msg"));

		final EvaluationActivity a = Robolectric.buildActivity(EvaluationActivity.class, it).setup().get();
		// sub_button stays hidden while loading and after a failed load (see the unknown-doctor
		// test), so its visibility marks readiness.
		waitFor(() -> a.findViewById(R.id.sub_button).getVisibility() == View.VISIBLE);
		assertEquals("李明华", text(a, R.id.tv_doc_name));
		assertEquals("主任医师/内科", text(a, R.id.tv_doc_ks));
		assertEquals(4.5f, ((RatingBar) a.findViewById(R.id.ratingBar1)).getRating(), 0);
		// Submitting with no rating chosen is refused with pl_tip, and no comment is stored, as
		// the final count of one row shows.
		a.findViewById(R.id.sub_button).performClick();
		assertEquals(a.getString(R.string.pl_tip), ShadowToast.getTextOfLatestToast());

		// Choosing radiobutton3 stores state 1 in the comment checked below.
		a.findViewById(R.id.radiobutton3).performClick();
		a.findViewById(R.id.sub_button).performClick();
		waitFor(() -> toasted(a.getString(R.string.pl_success)));
		JSONObject comment = server.server().table("comments").get(0);
		assertEquals("1", comment.getString("state"));
		assertEquals("20001", comment.getString("d_id"));
		assertEquals(c.getString("id"), comment.getString("fc_id"));
		// c is the object the server changed, so its move from state 4 to 5 shows without a
		// reload.
		assertEquals(5, c.getInt("state"));

		// a second evaluation of the same consultation is refused
		a.findViewById(R.id.radiobutton1).performClick();
		// The server answers repeat_commint, and the comments table keeps its single row.
		a.findViewById(R.id.sub_button).performClick();
		waitFor(() -> toasted(a.getString(R.string.repeat_commint)));
		assertEquals(1, server.server().table("comments").size());
	}

	@Test
	public void addsTheDoctorAsContact() throws Exception {
		JSONObject c = consult(server.server(), "头痛三天", "内科", 4, "2024-03-01 09:00:00");
		final EvaluationActivity a = evaluation("20001." + c.getString("id"));
		waitFor(() -> a.findViewById(R.id.sub_button).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.iv_add_friends).performClick();
		// The add icon asks for confirmation in a dialog, and only its positive button sends the
		// request.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor(() -> toasted(a.getString(R.string.collection_ok)));
		List<JSONObject> contacts = server.server().table("contacts");
		assertEquals(1, contacts.size());
		assertEquals("20001", contacts.get(0).getString("contact_id"));
	}

	@Test
	public void aDoctorAlreadySavedShowsNoAddIcon() throws Exception {
		// The doctor is saved as a contact before the screen opens; the hidden icon is checked
		// together with readiness because it may change only after the load.
		server.server().add("contacts", new JSONObject().put("user_id", ME).put("contact_id", "20001"));
		JSONObject c = consult(server.server(), "头痛三天", "内科", 4, "2024-03-01 09:00:00");
		final EvaluationActivity a = evaluation("20001." + c.getString("id"));
		waitFor(() -> a.findViewById(R.id.sub_button).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.iv_add_friends).getVisibility() == View.GONE);
	}

	@Test
	public void aDoctorWithoutAGradeOrWithAHalfGradeShowsItsStars() throws Exception {
		// addDoctors gives ids 311 and 312 for hospital 1; 311 has no grade and shows 0 stars,
		// while 312's grade of 37.5 shows 3.5.
		DoctorSearchHelper.addDoctors(server.server(), "1", 2);
		server.server().user("312").put("grade", "37.5");
		for (final String[] doctor : new String[][] { { "311", "0.0" }, { "312", "3.5" } }) {
			final EvaluationActivity a = evaluation(doctor[0] + ".1");
			waitFor(() -> a.findViewById(R.id.sub_button).getVisibility() == View.VISIBLE);
			assertEquals(Float.parseFloat(doctor[1]), ((RatingBar) a.findViewById(R.id.ratingBar1)).getRating(), 0);
		}
	}

	@Test
	public void aSlowServerEndsInTheTimeoutToast() throws Exception {
		synchronized (server.server()) { // the server answers nothing while its lock is held
			EvaluationActivity a = evaluation("20001.1");
			// Twenty seconds on the looper clock are enough for this screen's timeout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
			assertEquals(a.getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void anUnknownDoctorShowsTheServersWord() throws Exception {
		final EvaluationActivity a = evaluation("29999.1");
		// The toast text comes from the server; the loading view stays and no submit button
		// appears.
		waitFor(() -> toasted("用户不存在"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.loadMoreView).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.sub_button).getVisibility());
	}

	private UserCommentActivity comments(String doctor) {
		return Robolectric.buildActivity(UserCommentActivity.class,
				new Intent(app, UserCommentActivity.class).putExtra("id", doctor)).setup().get();
	}

	@Test
	public void listsADoctorsPraiseAndOpensTheWriter() throws Exception {
		// Two comments for doctor 20001 yield three list items, so one header or footer item is
		// counted by getCount.
		server.server().add("comments", new JSONObject().put("user_id", ME).put("d_id", "20001").put("content", "医生很耐心")
				.put("state", "1").put("fc_id", "1"));
		server.server().add("comments", new JSONObject().put("user_id", "20002").put("d_id", "20001").put("content", "一般")
				.put("state", "3").put("fc_id", "2"));
		UserCommentActivity a = comments("20001");
		final ListView list = (ListView) a.findViewById(R.id.listView);
		waitFor(() -> list.getCount() == 3);
		// Position 1 is the first comment, written by ME, and shows the writer's name as the
		// server holds it.
		View row = list.getChildAt(1 - list.getFirstVisiblePosition());
		assertEquals("医生很耐心", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		assertEquals("张晓明", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		// Clicking the comment opens the writer's profile, not the doctor's.
		list.performItemClick(row, 1, 1);
		Intent writer = shadowOf(a).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), writer.getComponent().getClassName());
		assertEquals(ME, ((Contact) writer.getSerializableExtra("contact")).getId());

		// Doctor 20003 has no comments, so the empty view shows.
		final UserCommentActivity none = comments("20003");
		waitFor(() -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
	}

	@Test
	public void paysAThankYouAmount() throws Exception {
		UserCommentActivity list = comments("20001");
		// right_button starts the payment screen for a result, with an empty fc_id because no
		// consultation is chosen.
		list.findViewById(R.id.right_button).performClick();
		Intent it = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("", it.getStringExtra("fc_id"));
		final EvaluationPayActivity a = Robolectric.buildActivity(EvaluationPayActivity.class, it).setup().get();
		// With an empty fc_id the words field is hidden, and only the amount is checked.
		assertEquals(View.GONE, a.findViewById(R.id.et_content).getVisibility());
		a.findViewById(R.id.pay_button).performClick();
		assertEquals(a.getString(R.string.input_money_tip), ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.et_money)).setText("20");
		a.findViewById(R.id.pay_button).performClick();
		// Waiting on both the stored order and the started screen ensures the Intent read below
		// exists.
		waitFor(() -> server.server().table("orders").size() == 1 && shadowOf(a).peekNextStartedActivityForResult() != null);
		JSONObject order = server.server().table("orders").get(0);
		assertEquals("20", order.getString("price"));
		assertEquals("20001", order.getString("d_id"));
		assertEquals(ME, order.getString("user_id"));
		Intent pay = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(EvaluationPayMentActivity.class.getName(), pay.getComponent().getClassName());
		// The payment step receives the new order's id.
		assertEquals(order.getString("id"), pay.getStringExtra("id"));
	}

	@Test
	public void aPaymentNeedsItsWordsAndAKnownDoctor() throws Exception {
		Bundle b = new Bundle();
		// With fc_id set the words field is required; msg here holds only a doctor id the server
		// does not know.
		b.putString("fc_id", "7");
		b.putString("msg", "29999");
		final EvaluationPayActivity a = Robolectric.buildActivity(EvaluationPayActivity.class,
				new Intent(app, EvaluationPayActivity.class).putExtras(b)).setup().get();
		((EditText) a.findViewById(R.id.et_money)).setText("20");
		a.findViewById(R.id.pay_button).performClick();
		assertEquals(a.getString(R.string.input_content_tip), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_content)).setText("谢谢您");
		a.findViewById(R.id.pay_button).performClick();
		// The server refuses the unknown doctor, so no order is written.
		waitFor(() -> toasted("医生不存在"));
		assertEquals(0, server.server().table("orders").size());
	}
}
