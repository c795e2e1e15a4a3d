/*
 * Tests the app's message channel under Robolectric: after user 10001 is logged in through the
 * config preferences, startChannel starts ReceiveService and waits for the push binding, and
 * push() records a message on the rule's server as not yet received before delivering its JSON
 * through PushManager. Assertions then read the local session, message and consultation stores,
 * the app's broadcasts, the notification manager and the server's receipt flags. Sending failures
 * go through HttpMessageService, and XMPP errors through ErrorMsgPacketListener with a parsed
 * error stanza.
 */
package com.garrivik.service;

import static com.garrivik.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.StringReader;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.garrivik.bean.BaiduAccount;
import com.garrivik.bean.MsgItem;
import com.garrivik.db.ConsultDB;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.download.BackgroundNotification;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.medicalcircle.br.activity.MainActivity;
import com.garrivik.medicalcircle.br.activity.StartActivity;
import com.garrivik.server.ServerRule;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.xmpp.ErrorMsgPacketListener;
import com.garrivik.xmpp.XmppManager;

/** The message channel: push binding, pushed messages, receipts, sending failures, XMPP errors. */
@RunWith(RobolectricTestRunner.class)
public class MessageChannelTest {

	@Rule
	public ServerRule server = new ServerRule();

	private Application app;
	private ServiceController<ReceiveService> service;

	@Before
	public void login() throws Exception {
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("userid", "10001").commit();
		// Clears ClientController's static controller field, which would otherwise outlive the
		// test in the same JVM.
		ReflectionHelpers.setStaticField(ClientController.class, "controller", null);
		new MessageDB(app).isExist("10001", ""); // the stores exist before the app's threads write them
		new ConsultDB(app).getUnreadCount("10001", 0, "");
	}

	/** After login the app starts the receive service, which starts push work and binds. */
	private void startChannel() throws Exception {
		ClientController.getController(app).startReceiveService();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ReceiveService.class.getName(), started.getComponent().getClassName());
		// Runs onCreate and onStartCommand with flags 0 and start id 1; binding completes
		// asynchronously, hence the wait.
		service = Robolectric.buildService(ReceiveService.class, started).create().startCommand(0, 1);
		waitFor(() -> BaiduAccount.isBindUser(app, "10001"));
	}

	private JSONObject user(String id) {
		return server.server().user(id);
	}

	/**
	 * Builds a pushed message payload. In these tests tType 0 goes to the user, 1 to a group id, 2
	 * is a system message and 4 a consultation reply whose extra2 holds the consultation id.
	 */
	private static JSONObject message(String id, int tType, int type, String content, String from, String to) throws Exception {
		return new JSONObject().put("id", id).put("tType", tType).put("type", type).put("content", content)
				.put("ttime", "2024-05-01 10:00:00").put("from_id", from).put("from_name", "李明华").put("from_img", "")
				.put("to_id", to).put("to_name", "康复讨论组").put("to_img", "").put("extra2", "")
				.put("appendixs", new JSONArray());
	}

	/** What the push service delivers for a message the server holds. */
	private void push(JSONObject message) throws Exception {
		// Only a copy gets the received flag, so the payload delivered next stays exactly what the
		// push service sends; the flag is polled until it turns true.
		server.server().add("messages", new JSONObject(message.toString()).put("received", false));
		// Delivery must be accepted; the idle then runs the work it posted to the main thread.
		assertTrue(PushManager.deliverMessage(app, message.toString()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean received(String id) {
		return server.server().find("messages", "id", id).optBoolean("received");
	}

	/**
	 * Reads the state column straight from message.db for the first row with this text, or -1 if
	 * there is none; in these tests 1 follows sending, 2 is set before an XMPP error and 3 marks
	 * failure.
	 */
	private int state(String msg) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("message.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT state FROM tb_message WHERE msg = ?", new String[] {msg});
		int state = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		db.close();
		return state;
	}

	/**
	 * True if any broadcast sent during the test had the action, not just the latest one.
	 */
	private boolean broadcast(String action) {
		for (Intent it : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(it.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void bindingReachesServerAndLogoutCallsIt() throws Exception {
		startChannel();
		assertFalse(user("10001").optString("baiduUserId").isEmpty());
		assertFalse(user("10001").optString("channelId").isEmpty());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The logout button is looked up only after tab 2 is shown and queued work has run.
		main.findViewById(R.id.logout_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor(() -> !BaiduAccount.isBindUser(app, "10001"));
		assertFalse(user("10001").getBoolean("online"));
		// After logout the push channel refuses delivery.
		assertFalse(PushManager.deliverMessage(app, "{}"));
	}

	@Test
	public void friendGroupAndSystemMessagesAreStoredAndCounted() throws Exception {
		startChannel();
		push(message("m-1", 0, 1, "复查结果出来了", "20001", "10001"));
		push(message("m-2", 1, 1, "明天会诊", "20002", "g-5"));
		push(message("m-3", 2, 6, "", "20003", "10001"));
		push(message("m-4", 0, 1, "记得空腹", "20001", "10001")); // saved over its conversation
		SessionDB sessions = new SessionDB(app);
		// Four pushes give three sessions: m-1 and m-4 share sender 20001, so that session counts
		// 2 unread and shows the later text.
		assertEquals(2, sessions.get("10001", "20001", 0).getUnread());
		assertEquals("记得空腹", sessions.get("10001", "20001", 0).getMsg());
		assertEquals(3, sessions.getAll("10001").size());
		assertEquals(1, sessions.get("10001", "g-5", 1).getUnread());
		assertEquals("康复讨论组", sessions.get("10001", "g-5", 1).getName());
		// The system session's text and name come from the app, since m-3's content is empty.
		assertEquals("请求添加您为好友", sessions.get("10001", "0", 2).getMsg());
		assertEquals("系统消息", sessions.get("10001", "0", 2).getName());
		assertTrue(new MessageDB(app).isExist("10001", "m-2"));
		assertTrue(broadcast("com.garrivik.medicalcircle.br.chat.newmessage"));
		// Receipts reach the server asynchronously, so they are polled for.
		waitFor(() -> received("m-1") && received("m-2") && received("m-3") && received("m-4"));
	}

	@Test
	public void messageWithoutAttachmentsNamesOrImagesIsStored() throws Exception {
		startChannel();
		JSONObject m = message("m-8", 0, 1, "记得复查", "20001", "10001");
		for (String key : new String[] {"appendixs", "from_name", "from_img", "to_name", "to_img"}) {
			m.remove(key);
		}
		push(m);
		assertEquals("记得复查", new SessionDB(app).get("10001", "20001", 0).getMsg());
		assertTrue(new MessageDB(app).isExist("10001", "m-8"));
	}

	@Test
	public void messageInTheBackgroundIsNotifiedWithItsSender() throws Exception {
		BackgroundNotification.init(app);
		startChannel();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push(message("m-10", 0, 1, "复查结果出来了", "20001", "10001"));
		assertNull(shadowOf(nm).getNotification(R.string.exit)); // the open app shows it itself
		main.pause().stop(); // the user leaves the app
		push(message("m-11", 0, 1, "记得按时吃药", "20001", "10001"));
		// The notification is looked up under the id R.string.exit; its custom view shows the
		// sender's name, and sending its intent opens StartActivity.
		Notification n = shadowOf(nm).getNotification(R.string.exit);
		assertEquals("李明华", ((TextView) n.contentView.apply(app, null).findViewById(R.id.text2)).getText().toString());
		n.contentIntent.send();
		assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void repeatedMessageIsIgnored() throws Exception {
		startChannel();
		JSONObject m = message("m-7", 0, 1, "记得按时吃药", "20001", "10001");
		push(m);
		// The same payload is delivered again directly, leaving the server with one record; the
		// unread count must stay 1.
		assertTrue(PushManager.deliverMessage(app, m.toString()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, new SessionDB(app).get("10001", "20001", 0).getUnread());
	}

	@Test
	public void consultationReplyRaisesItsUnread() throws Exception {
		startChannel();
		// Both replies carry consultation id 31 in extra2, so they raise a single entry to 2
		// unread.
		push(message("m-4", 4, 1, "多喝水", "20001", "10001").put("extra2", "31"));
		push(message("m-5", 4, 1, "按时复诊", "20001", "10001").put("extra2", "31"));
		assertEquals(2, new ConsultDB(app).getUnreadCount("10001", 0, "31"));
		assertEquals("按时复诊", new ConsultDB(app).get("10001", 0, "31").getRecent());
		assertTrue(broadcast("com.garrivik.medicalcircle.br.chat.consultation"));
		waitFor(() -> received("m-5"));
	}

	@Test
	public void conflictStopsTheServiceAndTellsTheApp() throws Exception {
		startChannel();
		shadowOf(app).clearStartedServices();
		// A plain Conflict payload, not JSON, must mark the account conflicted and stop the
		// service.
		assertTrue(PushManager.deliverMessage(app, "Conflict"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(BaiduAccount.isConflict(app));
		assertEquals(ReceiveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent event = null;
		// Keeps the last event broadcast; if none was sent, event stays null and the next
		// assertion fails.
		for (Intent it : shadowOf(app).getBroadcastIntents()) {
			if ("com.garrivik.medicalcircle.br.action.event".equals(it.getAction())) {
				event = it;
			}
		}
		assertEquals(1, event.getIntExtra("type", -1));
		service.destroy(); // the system ends the stopped service
		assertFalse(PushManager.deliverMessage(app, "{}"));
	}

	@Test
	public void failedSendIsMarkedFailed() throws Exception {
		// Sending as user 99999 is expected to fail; the message is stored with state 1 at once
		// and turned to 3 later.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("userid", "99999").commit();
		HttpMessageService.sendTextMessage(app, "20001", "李明华", "", "在吗");
		assertEquals(1, state("在吗"));
		waitFor(() -> state("在吗") == 3 && broadcast("com.garrivik.medicalcircle.br.chat.sendfailure"));
	}

	@Test
	public void xmppErrorMarksItsMessageFailed() throws Exception {
		MsgItem item = new MsgItem();
		item.setUid("10001");
		item.setSid("20001");
		item.setMid("m-9");
		item.setMsg("化验单拍好了");
		item.setState(2);
		new MessageDB(app).insert(item);
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		// Namespace processing is on so the error condition element is read with its namespace.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader("<message type='error' id='m-9' to='10001@im.example/Android' from='20001@im.example'>"
				+ "<body>化验单拍好了</body><error code='404' type='cancel'>"
				+ "<recipient-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>"));
		// Moves the parser onto the message start tag, where parseMessage expects to begin.
		parser.next();
		Message error = (Message) PacketParserUtils.parseMessage(parser);
		// The error stanza's id matches the stored message's mid m-9, so that message's state must
		// become 3.
		new ErrorMsgPacketListener(new XmppManager(app)).processPacket(error);
		assertEquals(3, state("化验单拍好了"));
		assertTrue(broadcast("com.garrivik.medicalcircle.br.chat.errormessage"));
	}
}
