/*
 * Robolectric tests of ConsultNewActivity, opened for doctor 20002, and of the group detail screen
 * reached from it. A submitted question makes the server create a group. The activity then stores
 * a session, opens ChatActivity and finishes, and the question goes out as the group's first
 * message. Holding the server lock produces the timeout, and blank text is refused before any
 * request.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.garrivik.adapter.PersonAdapter;
import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;
import com.garrivik.service.ClientController;

import java.time.Duration;
import java.util.ArrayList;

/** Starting a consultation with one doctor, and the members of its VIP group. */
@RunWith(RobolectricTestRunner.class)
public class ConsultNewActivityTest {

	@Rule
	public ServerRule server = new ServerRule();

	private Context app;

	@Before
	public void login() {
		app = RuntimeEnvironment.getApplication();
		// The nickname is how the patient shows up first in the member grid.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("userid", "10001")
				.putString("nickname", "张晓明").commit();
	}

	/**
	 * Each call builds a new screen for doctor 20002 and submits the typed text.
	 */
	private ConsultNewActivity submit(String text) {
		ConsultNewActivity activity = Robolectric.buildActivity(ConsultNewActivity.class,
				new Intent(app, ConsultNewActivity.class).putExtra("doctor_id", "20002")).setup().get();
		((EditText) activity.findViewById(R.id.ed_content)).setText(text);
		activity.findViewById(R.id.sub_button).performClick();
		return activity;
	}

	@Test
	public void startsGroupSendsFirstMessageAndOpensChat() throws Exception {
		ConsultNewActivity activity = submit("术后第三周还有些疼，正常吗");
		waitFor(() -> activity.isFinishing());
		// The group the submission created; its server id serves as the session's sid from here
		// on.
		JSONObject group = server.server().table("groups").get(0);
		String groupId = group.getString("group_id");
		assertEquals("20002", group.getString("d_id"));

		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		Session session = (Session) chat.getSerializableExtra("session");
		assertEquals(groupId, session.getSid());
		// The local copy is looked up by user, group id and 3, and keeps the question as its
		// latest text.
		Session stored = new SessionDB(app).get("10001", groupId, 3);
		assertEquals("术后第三周还有些疼，正常吗", stored.getMsg());
		assertEquals("王芳医生VIP服务群", stored.getName());

		// The message may reach the server after the activity has finished, so it is awaited on
		// its own.
		waitFor(() -> server.server().table("messages").size() == 1);
		JSONObject sent = server.server().table("messages").get(0);
		assertEquals("术后第三周还有些疼，正常吗", sent.getString("content"));
		assertEquals(groupId, sent.getString("to_id"));
		assertEquals("10001", sent.getString("from_id"));
		// The sent message is recorded locally under the id the server gave it.
		assertTrue(new MessageDB(app).isExist("10001", sent.getString("id")));
	}

	@Test
	public void noAnswerWithin30SecondsIsTold() throws Exception {
		ConsultNewActivity activity;
		synchronized (server.server()) { // the server answers nothing while its lock is held
			activity = submit("复查前需要空腹吗");
			// 31 s of looper time passes the 30 s limit while the server is still silent.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		}
		assertEquals("连接超时，请稍后再试", ShadowToast.getTextOfLatestToast());
		// Waits for the screen's own threads to end after the lock is released, so the late answer
		// has been handled before the check.
		waitFor(() -> !ConsultTests.running(ConsultNewActivity.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing()); // the late answer is dropped
	}

	@Test
	public void emptyTextIsRefused() throws Exception {
		submit("  ");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		// A refused submission creates no group on the server.
		assertEquals(0, server.server().table("groups").size());
	}

	private static String names(GridView grid) {
		StringBuilder sb = new StringBuilder();
		// The grid's last two cells are the add and remove buttons, not members.
		for (int i = 0; i < grid.getAdapter().getCount() - 2; i++) {
			sb.append(((Contact) grid.getAdapter().getItem(i)).getName()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void vipGroupListsItsMembersAndRemovesOneInRemoveMode() throws Exception {
		ConsultNewActivity consult = submit("复查前需要空腹吗");
		waitFor(() -> consult.isFinishing());
		Session session = (Session) shadowOf(consult).getNextStartedActivity().getSerializableExtra("session");
		// A third member, not an admin, is added straight on the server.
		server.server().add("members", new JSONObject().put("group_id", session.getSid()).put("user_id", "20003").put("admin", false));
		Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		// The detail screen is reached through the controller, and its intent is taken from what
		// the chat started for a result.
		ClientController.getController(app).goChatDetailActivity(chat, session);
		Activity detail = Robolectric.buildActivity(ChatDetailActivity.class,
				shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
		GridView grid = (GridView) detail.findViewById(R.id.gridView);
		// 5 cells are three members plus the two buttons; the count reaches 5 once the member list
		// loads.
		waitFor(() -> grid.getAdapter().getCount() == 5);
		assertEquals("张晓明 王芳 陈建国", names(grid));
		assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.imageView03).getVisibility());

		// Cell 3 is the add button; it passes the current three members as "selects".
		grid.performItemClick(null, 3, 3);
		Intent select = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(ContactSelectActivity.class.getName(), select.getComponent().getClassName());
		assertEquals(3, ((ArrayList<?>) select.getSerializableExtra("selects")).size());

		// Cell 4 switches the adapter into remove mode, where tapping a member removes it.
		grid.performItemClick(null, 4, 4);
		assertTrue(((PersonAdapter) grid.getAdapter()).isCanRemove());
		// Removes the third member, after which the server keeps two member rows and the grid
		// drops to 4 cells.
		grid.performItemClick(null, 2, 2);
		waitFor(() -> grid.getAdapter().getCount() == 4);
		assertEquals("张晓明 王芳", names(grid));
		assertEquals(2, server.server().where("members", "group_id", session.getSid()).size());
		detail.findViewById(R.id.back_button).performClick(); // leaves remove mode, not the screen
		assertFalse(((PersonAdapter) grid.getAdapter()).isCanRemove());
		assertFalse(detail.isFinishing());
	}
}
