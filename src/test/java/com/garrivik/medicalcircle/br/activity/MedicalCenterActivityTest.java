/*
 * Tests the medical-center consultation list and the form that submits a new consultation.
 * Consultations are seeded on the server with HttpCaseService.addMEC and unread counts in the
 * local ConsultDB. The list activity is then built and its rows read through the adapter that the
 * list's HeaderViewListAdapter wraps. Paging is driven by scrolling to the footer, and one test
 * holds the server's monitor so that a page request times out. The @Before stores userid "10001"
 * in "config", so every screen treats that user as logged in.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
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
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.ConsultItem;
import com.garrivik.db.ConsultDB;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;
import com.garrivik.service.http.HttpCaseService;

/** The medical-center list and the form that submits a new consultation. */
@RunWith(RobolectricTestRunner.class)
public class MedicalCenterActivityTest {

	/**
	 * A fresh rule per test keeps server tables from leaking between tests.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	private Context app;

	/**
	 * Runs before each test; serverRefusalIsToasted overwrites the id afterwards.
	 */
	@Before
	public void login() {
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("userid", "10001").commit();
	}

	/**
	 * The wrapped adapter excludes header and footer views, so its counts and positions cover data
	 * rows only.
	 */
	private static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void listsPagesWithUnreadAndOpensOne() throws Exception {
		// Twelve consultations fill one page of ten and leave two for the second page.
		for (int i = 1; i <= 12; i++) {
			HttpCaseService.addMEC("10001", "c" + i, 1, "咨询" + i, "协和医院", "13900000001");
		}
		List<JSONObject> mecs = server.server().table("mecs");
		// Index 11 is the last one added, the one with content ending in 12, which the list shows
		// first.
		String newest = mecs.get(11).getString("id");
		ConsultItem item = new ConsultItem();
		item.setUid("10001");
		item.setId(newest);
		item.setType(1);
		// An unread count of 2 stored locally for that id is what the row's badge must show.
		item.setUnread(2);
		item.setRecent("医生回复");
		new ConsultDB(app).insert(item);

		MedicalCenterActivity activity = Robolectric.buildActivity(MedicalCenterActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		// The first page holds exactly ten rows.
		waitFor(() -> rows(list).getCount() == 10);
		View row = rows(list).getView(0, null, list);
		assertEquals("咨询12", ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.unread)).getText().toString());
		// A row with no unread messages hides its badge entirely rather than showing zero.
		assertEquals(View.GONE, rows(list).getView(1, null, list).findViewById(R.id.unread).getVisibility());

		// scrolled to the footer: the second page comes
		DoctorSearchHelper.scrollToEnd(list);
		waitFor(() -> rows(list).getCount() == 12);
		// After page two the last item is the oldest consultation, and getRecent carries its
		// content.
		assertEquals("咨询1", ((ConsultItem) rows(list).getItem(11)).getRecent());

		// List position 1 reaches data row 0, the newest consultation, because one header view
		// sits ahead of the rows.
		list.performItemClick(null, 1, 1);
		// Opening a consultation zeroes its unread count in the local store before the chat
		// starts.
		assertEquals(0, new ConsultDB(app).getUnreadCount("10001", 1, newest));
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(MedicalCenterChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat receives the consultation's server id as its "id" extra.
		assertEquals(newest, chat.getStringExtra("id"));
	}

	@Test
	public void aPageThatTimedOutIsToldAndAskedAgain() throws Exception {
		for (int i = 1; i <= 12; i++) {
			HttpCaseService.addMEC("10001", "c" + i, 1, "咨询" + i, "协和医院", "13900000001");
		}
		MedicalCenterActivity activity = Robolectric.buildActivity(MedicalCenterActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		waitFor(() -> rows(list).getCount() == 10);
		synchronized (server.server()) { // the server answers nothing while its lock is held
			DoctorSearchHelper.scrollToEnd(list);
			// Advancing the main looper 31 seconds fires the page request's timeout while the
			// server is still blocked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		}
		assertEquals("连接超时，请稍后再试", ShadowToast.getTextOfLatestToast());
		waitFor(() -> !ConsultTests.running(MedicalCenterActivity.class)); // its late answer is dropped
		// Still ten rows shows the late page-two answer was not appended after the timeout.
		assertEquals(10, rows(list).getCount());
		// A second scroll asks for page two again, and this time it arrives.
		DoctorSearchHelper.scrollToEnd(list);
		waitFor(() -> rows(list).getCount() == 12);
	}

	@Test
	public void serverRefusalIsToasted() throws Exception {
		// Replaces the @Before user with an id the server does not know, so the load is refused.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("userid", "99999").commit();
		Robolectric.buildActivity(MedicalCenterActivity.class).setup();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newConsultationIsStoredThenListed() throws Exception {
		Intent it = new Intent(app, MedicalCenterNewActivity.class);
		// The form takes the case id, a type, the hospital and the doctor's number from its intent
		// extras.
		it.putExtra("id", "c7");
		it.putExtra("type", 2);
		it.putExtra("hospital", "协和医院");
		it.putExtra("doctor", "13900000002");
		MedicalCenterNewActivity activity = Robolectric.buildActivity(MedicalCenterNewActivity.class, it).setup().get();
		((EditText) activity.findViewById(R.id.ed_content)).setText("  术后复查结果想请专家看看 ");
		activity.findViewById(R.id.sub_button).performClick();
		// The form finishes itself only after the server confirms the submission.
		waitFor(() -> activity.isFinishing());
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

		JSONObject mec = server.server().table("mecs").get(0);
		assertEquals("术后复查结果想请专家看看", mec.getString("content"));
		assertEquals("c7", mec.getString("case_id"));
		// The server stores the doctor by user id, not by the number passed in the intent.
		assertEquals("20002", mec.getString("doctor_id"));
		// The new consultation is also stored locally, with its text as the recent message.
		ConsultItem stored = new ConsultDB(app).get("10001", 1, mec.getString("id"));
		assertEquals("术后复查结果想请专家看看", stored.getRecent());
		// After submitting, the form opens the consultation list.
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(MedicalCenterActivity.class.getName(), list.getComponent().getClassName());
	}

	@Test
	public void emptyConsultationIsRefused() throws Exception {
		// Built with no extras; the empty-content check comes before anything the extras feed.
		MedicalCenterNewActivity activity = Robolectric.buildActivity(MedicalCenterNewActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.ed_content)).setText("   ");
		activity.findViewById(R.id.sub_button).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		// The refused form sent nothing, so the server's table stays empty.
		assertEquals(0, server.server().table("mecs").size());
	}
}
