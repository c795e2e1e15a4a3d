/*
 * Robolectric tests of MainActivity's tabs against the test server. Each test saves the user in
 * the config preferences, builds the activity and switches to a tab (0 is the self-check grid, 1
 * the messages, 2 holds logout and the update check). It then checks views, started intents,
 * toasts, dialogs and server state. Conversations are seeded in the local SessionDB and ConsultDB
 * before the activity loads them. Holding the server's lock delays its answers, which produces the
 * avatar race and the update timeout. Tab badges are reached through the TabHost shadow and list
 * rows through the wrapped adapter.
 */
package com.garrivik.fragment;

import static com.garrivik.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.baidu.android.pushservice.PushManager;
import com.garrivik.bean.ConsultItem;
import com.garrivik.bean.Session;
import com.garrivik.db.ConsultDB;
import com.garrivik.db.SessionDB;
import com.garrivik.download.UpdateActivity;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.medicalcircle.br.activity.BloodGlucoseActivity;
import com.garrivik.medicalcircle.br.activity.BloodOxygenActivity;
import com.garrivik.medicalcircle.br.activity.BloodPressureActivity;
import com.garrivik.medicalcircle.br.activity.BodyTemperatureActivity;
import com.garrivik.medicalcircle.br.activity.BodyWeightActivity;
import com.garrivik.medicalcircle.br.activity.HeartRateActivity;
import com.garrivik.medicalcircle.br.activity.LoginActivity;
import com.garrivik.medicalcircle.br.activity.MainActivity;
import com.garrivik.medicalcircle.br.activity.StartActivity;
import com.garrivik.server.ServerRule;
import com.garrivik.service.ClientController;
import com.garrivik.service.ReceiveService;
import com.garrivik.widget.CustomDialog;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/** The main screen's tabs for the saved user 10001: messages, self-check, logout and the update check. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	@Rule
	public ServerRule server = new ServerRule();

	private Application app;
	private SharedPreferences config;

	@Before
	public void setUp() throws Exception {
		// Drops the static ClientController left by an earlier test, so this test's controller is
		// made afresh for the current config.
		ReflectionHelpers.setStaticField(ClientController.class, "controller", null);
		app = RuntimeEnvironment.getApplication();
		config = app.getSharedPreferences("config", 0);
		// commit() writes synchronously, so the preferences are in place before any activity reads
		// them.
		config.edit().putString("userid", "10001").putString("account", "13800000001").commit();
	}

	private static MainActivity main(int tab) {
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) act.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		// Idling lets the newly selected tab create and fill its views before the caller looks
		// them up.
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	private static TextView count(MainActivity act, int tab) {
		// Robolectric's TabHost keeps the indicators in its shadow, out of the view tree
		TabHost host = (TabHost) act.findViewById(android.R.id.tabhost);
		// Indicators are tagged "tab" plus the tab index; tab_count is the unread badge inside
		// one.
		return (TextView) shadowOf(shadowOf(host).getSpecByTag("tab" + tab)).getIndicatorAsView().findViewById(R.id.tab_count);
	}

	private static Adapter rows(ListView list) {
		// The list carries header or footer views, so the rows are read from the wrapped adapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private void saveConversations() {
		Session friend = new Session();
		friend.setUid("10001");
		friend.setSid("20001");
		friend.setName("李医生");
		friend.setMsg("记得按时吃药");
		friend.setTime(1000L);
		friend.setUnread(2);
		new SessionDB(app).save(friend);
		ConsultItem consult = new ConsultItem();
		consult.setUid("10001");
		consult.setId("1");
		consult.setType(0);
		consult.setRecent("头痛三天");
		consult.setTime(2000L);
		consult.setUnread(1);
		new ConsultDB(app).insert(consult);
	}

	@Test
	public void messageTabListsTheConversationsAndItsUnreadCountReachesTheTab() {
		saveConversations();
		MainActivity act = main(1);
		ListView list = (ListView) act.findViewById(R.id.listView);
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Rows in order: system messages with no preview, the free consultation showing its latest
		// text, then the doctor's conversation.
		String[][] shown = {{"系统消息", ""}, {"免费咨询", "头痛三天"}, {"李医生", "记得按时吃药"}};
		assertEquals(shown.length, rows.getCount());
		for (int i = 0; i < shown.length; i++) {
			View row = rows.getView(i, null, list);
			assertEquals(shown[i][0], ((TextView) row.findViewById(R.id.title)).getText().toString());
			assertEquals(shown[i][1], ((TextView) row.findViewById(R.id.content)).getText().toString());
		}
		assertEquals(View.VISIBLE, count(act, 1).getVisibility());
		// 3 is the session's 2 unread plus the consultation's 1.
		assertEquals("3", count(act, 1).getText().toString());
		// The self-check tab has nothing unread, so its badge stays hidden.
		assertEquals(View.GONE, count(act, 0).getVisibility());
	}

	@Test
	public void aRecycledRowKeepsItsIconWhenTheAvatarItWaitedForArrives() throws Exception {
		// Serves the doctor image bytes under the avatar path the session names.
		server.server().files().put("img/s13.png", server.server().files().get("img/doctor.png"));
		Session doctor = new Session();
		doctor.setUid("10001");
		doctor.setSid("20002");
		doctor.setName("王医生");
		doctor.setImg("img/s13.png");
		new SessionDB(app).save(doctor);
		ListView list;
		ImageView recycled;
		synchronized (server.server()) { // the avatar stays on its way until the block ends
			list = (ListView) main(1).findViewById(R.id.listView);
			// Builds the doctor's row at position 1, whose avatar load then hangs on the held
			// lock.
			View row = rows(list).getView(1, null, list);
			// The same view is reused for position 0 while that avatar is still pending.
			recycled = (ImageView) rows(list).getView(0, row, list).findViewById(R.id.img); // now the system messages
		}
		ImageView shown = (ImageView) rows(list).getView(1, null, list).findViewById(R.id.img);
		// A fresh row for the doctor proves the avatar now downloads and displays.
		waitFor(() -> shown.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		// The extra sleep and idle give the first, stale load time to complete and post its result
		// too.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// The reused view must still show the system icon, not the late avatar.
		assertEquals(R.drawable.ic_system_message, shadowOf(recycled.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void longPressDeletesAConversationOrTheFreeConsultations() {
		saveConversations();
		MainActivity act = main(1);
		ListView list = (ListView) act.findViewById(R.id.listView);
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (String left : new String[] { "免费咨询", "系统消息" }) { // the last row goes each time
			// Long-pressing the last row opens the dialog, and item 0 there deletes. With rows as
			// in the first test, the doctor's conversation goes first, then the free consultation.
			rows.getView(rows.getCount() - 1, null, list).performLongClick();
			ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
			items.performItemClick(items.getChildAt(0), 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(left, ((TextView) rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.title)).getText().toString());
		}
		assertTrue(new SessionDB(app).getAll("10001").isEmpty());
		// After both deletions neither local store holds anything for the user.
		assertNull(new ConsultDB(app).getRecent("10001", 0));
	}

	@Test
	public void aFailedBindAndASignInElsewhereAreTold() throws Exception {
		config.edit().putString("userid", "99999").commit(); // the server knows no such account: binding fails
		// StartActivity forwards to MainActivity; that intent is replayed, and the ReceiveService
		// it starts is created by hand.
		Intent opened = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		Robolectric.buildActivity(MainActivity.class, opened).setup();
		ServiceController<ReceiveService> service = Robolectric.buildService(ReceiveService.class,
				shadowOf(app).getNextStartedService()).create();
		waitFor(() -> "消息推送绑定失败，将收不到新消息".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("消息推送绑定失败，将收不到新消息", ShadowToast.getTextOfLatestToast());
		// A "Conflict" push stands for a sign-in on another device; the delivery call must report
		// success.
		assertTrue(PushManager.deliverMessage(app, "Conflict"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您的帐号已在其他设备登录", ShadowToast.getTextOfLatestToast());
		// Destroyed so the service created here does not carry into later tests.
		service.destroy();
	}

	@Test
	public void selfCheckGridOpensTheSixScreensWithTheUsersId() {
		MainActivity act = main(0);
		GridView grid = (GridView) act.findViewById(R.id.gridView);
		// The expected screen order matches grid positions 0 to 5, with the labels below.
		Class<?>[] screens = {HeartRateActivity.class, BloodGlucoseActivity.class, BloodPressureActivity.class,
				BodyTemperatureActivity.class, BloodOxygenActivity.class, BodyWeightActivity.class};
		String[] names = {"心率", "血糖", "血压", "体温", "血氧", "体重"};
		assertEquals(6, grid.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			assertEquals(names[i], ((TextView) cell.findViewById(R.id.name)).getText().toString());
			grid.performItemClick(cell, i, i);
			Intent it = shadowOf(act).getNextStartedActivity();
			assertEquals(screens[i].getName(), it.getComponent().getClassName());
			// Each screen receives the signed-in user's id as the "id" extra.
			assertEquals("10001", it.getStringExtra("id"));
		}
	}

	@Test
	public void logoutReturnsToLoginForgetsTheUserAndTellsTheServer() throws Exception {
		// The bound marker and the server's online flag are set so the test can see logout clear
		// both.
		config.edit().putString("binded", "10001").commit();
		server.server().user("10001").put("online", true);
		MainActivity act = main(2);
		act.findViewById(R.id.logout_button).performClick();
		// Confirms the logout dialog, after which the test waits for the activity to finish.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor(act::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertFalse(config.contains("userid"));
		assertFalse(config.contains("binded"));
		assertFalse(server.server().user("10001").getBoolean("online"));
		// Logout also stops the push receiving service.
		assertEquals(ReceiveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void updateCheckOffersTheNewerVersionAndStartsItsDownload() throws Exception {
		MainActivity act = main(2);
		// layout05 is the row that starts the update check.
		act.findViewById(R.id.layout05).performClick();
		// The offer dialog comes after the server's answer, hence the wait.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("修复已知问题，优化咨询体验。", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		dialog.findViewById(R.id.dialog_positive).performClick();
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), it.getComponent().getClassName());
		// The dialog's positive button passes on the served apk URL and version 1.1.
		assertEquals("http://files.medapp.example/apk/medicalcircle_1.1.apk", it.getStringExtra("extra.EXTRA_UPDATE_URL"));
		assertEquals("1.1", it.getStringExtra("extra.EXTRA_UPDATE_VERSION"));
	}

	@Test
	public void updateCheckWithoutAnswerIsToldItTimedOut() throws Exception {
		synchronized (server.server()) { // the server answers nothing until the block ends
			main(2).findViewById(R.id.layout05).performClick();
			// Moving the looper clock 20 s on makes the app's timeout fire while the lock still
			// holds the answer back; if the lock were released earlier, the answer could arrive
			// first.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
			assertEquals(app.getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void updateCheckSaysSoWhenTheServedVersionIsNotNewer() throws Exception {
		// A served versionCode of 1 counts as not newer than the installed app.
		server.server().update().put("versionCode", 1);
		MainActivity act = main(2);
		act.findViewById(R.id.layout05).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		// No offer dialog is shown, just the toast.
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
	}
}
