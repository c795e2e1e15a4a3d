/*
 * Drives the consultation screens under Robolectric against a fresh ServerRule server: the paged
 * list in ConsultationActivity, the ask form in AddConsultationActivity, and
 * ConsultationSearchActivity. Each test seeds consultations through consult, runs as the user
 * signed in by login, opens an activity and polls with waitFor until the asynchronous load shows
 * in the list. Holding the server object's monitor stalls replies, so a test can click or let a
 * timeout pass while a page request is still pending. Rows are read back by adapter position
 * through row, because a ListView only has child views for its visible rows.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.ME;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.consult;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.drag;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.idle;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.login;
import static com.garrivik.medicalcircle.br.activity.ConsultTests.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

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
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.ConsultItem;
import com.garrivik.bean.Consultation;
import com.garrivik.db.ConsultDB;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;
import com.garrivik.widget.PullToRefreshListview;

/** My free consultations: the paged list, asking a new one, searching them. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationListTest {

	/**
	 * A fresh server for each test. Every test seeds it through server.server() before opening an
	 * activity, so the first list request already finds those rows.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * The application context used by ConsultDB, shared preferences and the intents built here.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		// Runs before every test, so each screen opens as user ME. A test that needs another user
		// overwrites the preference afterwards.
		login();
	}

	/**
	 * setup takes the activity through its start, so its first list request is already sent when
	 * this returns. Only the empty-list test passes base as true.
	 */
	private ConsultationActivity open(boolean base) {
		return Robolectric.buildActivity(ConsultationActivity.class,
				new Intent(app, ConsultationActivity.class).putExtra("base", base)).setup().get();
	}

	/** The row shown for an adapter position. */
	private static View row(ListView list, int position) {
		// Children exist only for visible rows and are indexed from the first visible position.
		// With position 0 visible, position 1 is child 1. A position off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsMyConsultationsPagedWithUnreadMarksAndOpensOne() throws Exception {
		// Kept from the last loop turn: the consultation with the latest time, 10:12, which the
		// list is expected to show first.
		JSONObject newest = null;
		for (int i = 1; i <= 12; i++) {
			// Minutes 01 to 12 give each consultation its own time, which fixes the newest-first
			// order. All twelve have state 2.
			newest = consult(server.server(), "问题" + i, "内科", 2, String.format("2024-03-01 10:%02d:00", i));
		}
		// A local unread record for the newest consultation only. Row 1 should show a badge of 2,
		// and row 2 should show none.
		ConsultItem unread = new ConsultItem();
		unread.setUid(ME);
		unread.setId(newest.getString("id"));
		// Type 0 matches the type that the later getUnreadCount and get lookups ask for.
		unread.setType(0);
		unread.setUnread(2);
		unread.setRecent("医生的回复");
		new ConsultDB(app).insert(unread);

		ConsultationActivity a = open(false);
		final PullToRefreshListview list = (PullToRefreshListview) a.findViewById(R.id.listView);
		waitFor(() -> list.getCount() == 12); // header, ten rows, footer
		// Position 0 is the header, so position 1 is the first data row, the newest consultation.
		View first = row(list, 1);
		assertEquals("问题12", text(first, R.id.content));
		assertEquals("已回复", text(first, R.id.tv_state));
		assertEquals("2", text(first, R.id.unread));
		assertEquals(View.VISIBLE, first.findViewById(R.id.unread).getVisibility());
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.unread).getVisibility());

		// scrolling to the footer loads the second page; a row opened while it loads keeps it coming
		list.setSelection(list.getCount() - 1);
		// Runs the pending scroll on the main looper, so the list sits at its footer before the
		// drag.
		idle();
		synchronized (server.server()) { // the server answers nothing while its lock is held
			// The drag at the footer starts the second-page request, which stalls while the lock
			// is held.
			drag(list, 300, 200);
			// With a null view and id 1, only position 1 matters. The chat intent checked below
			// must carry the newest consultation's id.
			list.performItemClick(null, 1, 1);
			idle();
		}
		// Leaving the block lets the server answer. The two remaining rows take the count from 12
		// to 14.
		waitFor(() -> list.getCount() == 14);
		// Position 12 is the eleventh data row after the header, the oldest consultation. So the
		// second page follows the first in time order.
		assertEquals("问题1", ((Consultation) list.getItemAtPosition(12)).getContent());

		// Scrolls back to the top so that row(list, 1) is a visible child again for the badge
		// check.
		list.setSelection(0);
		idle();
		// Robolectric only records the start, so the chat intent is read from the shadow instead
		// of launching.
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ConsultationChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(newest.getString("id"), chat.getStringExtra("id"));
		// The state travels as a string extra: "2" for the state seeded above.
		assertEquals("2", chat.getStringExtra("state"));
		assertEquals("问题12", chat.getStringExtra("ask"));
		// Opening the row clears its unread count in the local database, not only the badge.
		assertEquals(0, new ConsultDB(app).getUnreadCount(ME, 0, newest.getString("id")));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.unread).getVisibility());
	}

	@Test
	public void aPageThatTimedOutIsToldAndAskedAgain() throws Exception {
		for (int i = 1; i <= 12; i++) {
			consult(server.server(), "问题" + i, "内科", 2, String.format("2024-03-01 10:%02d:00", i));
		}
		ConsultationActivity a = open(false);
		final PullToRefreshListview list = (PullToRefreshListview) a.findViewById(R.id.listView);
		waitFor(() -> list.getCount() == 12);
		list.setSelection(list.getCount() - 1);
		idle();
		synchronized (server.server()) {
			drag(list, 300, 200);
			// Advances the main looper's clock 31 seconds while no reply can come, so the
			// second-page request times out before the server answers.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		}
		assertEquals(app.getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
		waitFor(() -> !running(ConsultationActivity.class)); // its late answer is dropped
		// Still header, ten rows and footer: the stalled page added nothing after its timeout.
		assertEquals(12, list.getCount());
		// A second drag asks for the page anew, and this time the server answers.
		drag(list, 300, 200);
		waitFor(() -> list.getCount() == 14);
	}

	@Test
	public void pullingDownShowsANewConsultation() throws Exception {
		// One consultation gives header, one row and footer, which makes a count of 3.
		consult(server.server(), "头痛三天", "内科", 1, "2024-03-01 10:00:00");
		ConsultationActivity a = open(false);
		final PullToRefreshListview list = (PullToRefreshListview) a.findViewById(R.id.listView);
		waitFor(() -> list.getCount() == 3);
		// Added after the first load, so only a refresh can bring it in.
		consult(server.server(), "膝盖疼", "外科", 1, "2024-03-02 10:00:00");
		// This drag's arguments differ from the footer drags above. It is expected to refresh the
		// list from the top.
		drag(list, 10, 700);
		waitFor(() -> list.getCount() == 4);
		// The newer consultation, dated a day later, takes row 1. Its state 1 shows as 待回复.
		assertEquals("膝盖疼", text(row(list, 1), R.id.content));
		assertEquals("待回复", text(row(list, 1), R.id.tv_state));
	}

	@Test
	public void anEmptyListComesBackAfterAskingANewOne() throws Exception {
		// With base true and nothing seeded on the server, the list opens with no consultations.
		final ConsultationActivity a = open(true);
		final View list = a.findViewById(R.id.listView);
		waitFor(() -> a.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		// The empty view replaces the list rather than showing on top of it.
		assertEquals(View.GONE, list.getVisibility());

		a.findViewById(R.id.add_button).performClick();
		// The ask screen is started for a result, which lets receiveResult below hand RESULT_OK
		// back to this activity.
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AddConsultationActivity.class.getName(), ask.getComponent().getClassName());
		// Seeded before the result comes back, so the reload that the result triggers finds one
		// consultation.
		consult(server.server(), "头痛三天", "内科", 1, "2024-03-01 10:00:00");
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
		// A count of 3 is the header, the one row and the footer.
		waitFor(() -> list.getVisibility() == View.VISIBLE && ((ListView) list).getCount() == 3);
		assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void failuresAreToldWhileTheListShows() throws Exception {
		// A user id the server does not know. The test expects the server's failure text as a
		// toast and rerefresh in the footer.
		app.getSharedPreferences("config", 0).edit().putString("userid", "99999").commit();
		ConsultationActivity a = open(false);
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		TextView foot = (TextView) a.findViewById(R.id.listview_foot_more);
		assertEquals(a.getString(R.string.rerefresh), foot.getText().toString());

		// With no active network, the next activity is expected to toast no_connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open(false);
		idle();
		assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchCoversEveryLoadedPageAsTyped() throws Exception {
		for (int i = 1; i <= 12; i++) {
			// Only minute 12 contains Covid. Loading the second page first means the search screen
			// receives all fourteen loaded entries.
			consult(server.server(), i == 12 ? "Covid后咳嗽" : "问题" + i, "内科", 2, String.format("2024-03-01 10:%02d:00", i));
		}
		ConsultationActivity a = open(false);
		final PullToRefreshListview list = (PullToRefreshListview) a.findViewById(R.id.listView);
		waitFor(() -> list.getCount() == 12);
		list.setSelection(list.getCount() - 1);
		idle();
		drag(list, 300, 200);
		waitFor(() -> list.getCount() == 14);
		a.findViewById(R.id.search_button).performClick();
		// Built from the intent the list started, so the search screen gets exactly what the list
		// passed to it.
		ConsultationSearchActivity s = Robolectric.buildActivity(ConsultationSearchActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		((EditText) s.findViewById(R.id.search_edit)).setText("Covid");
		// Lets the filtering triggered by the typed text run on the main looper before the results
		// are counted.
		idle();
		ListView results = (ListView) s.findViewById(R.id.search_listView);
		// getChildCount counts only the rows laid out. One child means the filter kept a single
		// match.
		assertEquals(1, results.getChildCount());
		assertEquals("Covid后咳嗽", text(row(results, 0), R.id.content));
	}

	/**
	 * Builds the ask screen with no extras. Tests reach the department picker through tv_ks.
	 */
	private AddConsultationActivity ask() {
		return Robolectric.buildActivity(AddConsultationActivity.class).setup().get();
	}

	@Test
	public void askingRefusesNoDepartmentOrTextThenSubmits() throws Exception {
		final AddConsultationActivity a = ask();
		// Submitting with nothing chosen is refused first, for the missing department.
		a.findViewById(R.id.sub_button).performClick();
		assertEquals(a.getString(R.string.choice_ks), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.tv_ks).performClick();
		// Reads the picker dialog's list. idle lets the dialog lay out its rows before getChildAt.
		ListView depts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		idle();
		depts.performItemClick(depts.getChildAt(1), 1, 1);
		idle();
		assertEquals("外科", ((TextView) a.findViewById(R.id.tv_ks)).getText().toString());

		a.findViewById(R.id.sub_button).performClick();
		// With a department chosen but no text, the refusal switches to content_null.
		assertEquals(a.getString(R.string.content_null), ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.ed_content)).setText("膝盖疼了一周，上下楼更疼");
		a.findViewById(R.id.sub_button).performClick();
		// Finishing signals a successful submit. The test also expects RESULT_OK, which the list
		// screen reloads on.
		waitFor(() -> a.isFinishing());
		assertEquals(a.getString(R.string.sub_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The table was empty before, so the consultation just sent is entry 0.
		JSONObject c = server.server().table("consults").get(0);
		assertEquals("膝盖疼了一周，上下楼更疼", c.getString("content"));
		assertEquals("外科", c.getString("dept"));
		// A local record with id "0" and type 0 is expected to keep the submitted text as its
		// recent line.
		assertEquals("膝盖疼了一周，上下楼更疼", new ConsultDB(app).get(ME, 0, "0").getRecent());
	}

	@Test
	public void askingPastTheDailyQuotaSaysSo() throws Exception {
		// Stamped with the current time, so all three count for today and a fourth submit is
		// expected to be refused.
		String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		for (int i = 0; i < 3; i++) {
			consult(server.server(), "问题" + i, "内科", 1, today);
		}
		AddConsultationActivity a = ask();
		a.findViewById(R.id.tv_ks).performClick();
		ListView depts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		idle();
		depts.performItemClick(depts.getChildAt(0), 0, 0);
		idle();
		((EditText) a.findViewById(R.id.ed_content)).setText("又头痛了");
		a.findViewById(R.id.sub_button).performClick();
		waitFor(() -> a.getString(R.string.consulation_out).equals(ShadowToast.getTextOfLatestToast()));
		// A refused submit leaves the form open, and the server still holds only the three seeded
		// consultations.
		assertFalse(a.isFinishing());
		assertEquals(3, server.server().table("consults").size());
	}

	@Test
	public void searchFiltersAsITypeThenAsksTheServer() throws Exception {
		JSONObject mine = consult(server.server(), "头痛三天", "内科", 2, "2024-03-01 10:00:00");
		consult(server.server(), "膝盖疼", "外科", 1, "2024-03-02 10:00:00");
		// Belongs to user 10001 and also contains 头痛, so only the server search can find it.
		server.server().add("consults", new JSONObject().put("user_id", "10001").put("content", "头痛欲裂").put("dept", "内科")
				.put("iTime", "2024-03-03 10:00:00").put("state", 1).put("reply", new org.json.JSONArray()));
		ArrayList<Consultation> passed = new ArrayList<Consultation>();
		// Built by hand as the list handed to the search screen. The second entry has id 0 and no
		// server counterpart.
		for (String[] row : new String[][] { { mine.getString("id"), "头痛三天", "内科" }, { "0", "膝盖疼", "外科" } }) {
			Consultation c = new Consultation();
			c.setId(Integer.parseInt(row[0]));
			c.setContent(row[1]);
			c.setDepartment(row[2]);
			c.setTime("2024-03-01 10:00:00");
			c.setState(2);
			passed.add(c);
		}
		Intent it = new Intent(app, ConsultationSearchActivity.class).putExtra("list", passed);
		ConsultationSearchActivity a = Robolectric.buildActivity(ConsultationSearchActivity.class, it).setup().get();
		final ListView results = (ListView) a.findViewById(R.id.search_listView);

		((EditText) a.findViewById(R.id.search_edit)).setText("头痛");
		idle();
		// Typing filters the passed list locally: one of the two entries matches.
		assertEquals(1, results.getChildCount());
		assertEquals("头痛三天", text(row(results, 0), R.id.content));
		((EditText) a.findViewById(R.id.search_edit)).setText("膝盖");
		idle();
		assertEquals("膝盖疼", text(row(results, 0), R.id.content));
		((EditText) a.findViewById(R.id.search_edit)).setText("头痛");
		idle();
		// The OK button asks the server. Its answer replaces the local filter with both matches,
		// the other user's included.
		a.findViewById(R.id.search_ok_button).performClick();
		waitFor(() -> results.getCount() == 2);
		// Newest first: the other user's entry, dated 03-03, heads the results, which puts the
		// user's own entry in row 1.
		assertEquals("头痛欲裂", text(row(results, 0), R.id.content));
		results.performItemClick(row(results, 1), 1, 1);
		Intent chat = shadowOf(a).getNextStartedActivity();
		// The chat intent carries the id as a string and the department as dept.
		assertEquals(mine.getString("id"), chat.getStringExtra("id"));
		assertEquals("内科", chat.getStringExtra("dept"));
		assertTrue(chat.getComponent().getClassName().endsWith("ConsultationChatActivity"));
	}
}
