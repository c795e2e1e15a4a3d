package com.garrivik.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrivik.bean.ConsultItem;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;

/** The chat stores, each used in the order the screens and ChatUtils use them. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private MsgItem message(String uid, String mid) {
		MsgItem item = new MsgItem();
		item.setUid(uid);
		item.setSid("g1");
		item.setMid(mid);
		item.setType(4);
		item.setMsg("[文件]");
		item.setFilePath("/sdcard/a.png");
		item.setState(1);
		return item;
	}

	/** state and file_url of a stored message, read from the database file. */
	private String row(String uid, String mid) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("message.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT state, file_url FROM tb_message WHERE uid = ? AND mid = ?", new String[] { uid, mid });
		String row = c.moveToFirst() ? c.getInt(0) + " " + c.getString(1) : null;
		c.close();
		db.close();
		return row;
	}

	@Test
	public void messagesAreKeptPerUserAndTheirStateUpdated() {
		new MessageDB(context).insert(message("u1", "m1"));
		new MessageDB(context).insert(message("u2", "m1"));
		MessageDB db = new MessageDB(context);
		assertTrue(db.isExist("u1", "m1"));
		assertFalse(db.isExist("u3", "m1"));

		// SendMessageThread: sent; UploadThread: the uploaded url and state; an XMPP error: failed
		db.updateState("u1", "g1", "m1", 2);
		assertEquals("2 null", row("u1", "m1"));
		MsgItem uploaded = message("u2", "m1");
		uploaded.setFileUrl("upload/1.png");
		uploaded.setState(2);
		db.update(uploaded);
		assertEquals("2 upload/1.png", row("u2", "m1"));
		db.updateState("u1", "m1", 3);
		assertEquals("3 null", row("u1", "m1"));
		assertEquals("2 upload/1.png", row("u2", "m1"));
	}

	@Test
	public void sessionsAreSavedOncePerUserSidAndType() {
		SessionDB db = new SessionDB(context);
		for (String[] s : new String[][] { { "u1", "d1", "1" }, { "u1", "g1", "3" }, { "u2", "d1", "2" } }) {
			Session session = new Session();
			session.setUid(s[0]);
			session.setSid(s[1]);
			session.setType(1);
			session.setMsg("你好");
			session.setTime(Long.parseLong(s[2]));
			session.setUnread(1);
			db.save(session);
		}
		// a new message in u1's d1: ChatUtils reads it back, counts it and saves it again
		Session session = new SessionDB(context).get("u1", "d1", 1);
		session.setUnread(session.getUnread() + 1);
		session.setMsg("复诊时间");
		session.setTime(9);
		new SessionDB(context).save(session);

		List<Session> all = new SessionDB(context).getAll("u1");
		assertEquals(2, all.size());
		assertEquals("d1", all.get(0).getSid());
		assertEquals(2, all.get(0).getUnread());
		assertEquals("复诊时间", all.get(0).getMsg());
		assertEquals(1, db.get("u2", "d1", 1).getUnread());
		assertNull(db.get("u1", "d1", 3));

		db.delete("u1", "g1", 1);
		assertEquals(1, db.getAll("u1").size());
		assertEquals(1, db.getAll("u2").size());
	}

	/** As ChatUtils does on each consultation message: insert the thread, or count one more. */
	private void receive(String uid, int type, String id, String content, long time) {
		ConsultDB db = new ConsultDB(context);
		ConsultItem data = db.get(uid, type, id);
		if (data == null) {
			data = new ConsultItem();
			data.setUid(uid);
			data.setId(id);
			data.setType(type);
			data.setUnread(1);
			data.setRecent(content);
			data.setTime(time);
			db.insert(data);
		} else {
			data.setUnread(data.getUnread() + 1);
			data.setRecent(content);
			data.setTime(time);
			db.update(data);
		}
	}

	@Test
	public void consultThreadsCountUnreadPerUserAndType() {
		receive("u1", 0, "11", "请描述症状", 1);
		receive("u1", 0, "11", "有无发烧", 3);
		receive("u1", 0, "12", "已收到", 2);
		receive("u1", 1, "11", "中心回复", 4);
		receive("u2", 0, "11", "别人的", 5);

		ConsultDB db = new ConsultDB(context);
		assertEquals(2, db.getUnreadCount("u1", 0, "11"));
		assertEquals(3, db.getAllUnreadCount("u1", 0));
		assertEquals("有无发烧", db.getRecent("u1", 0).getRecent());
		assertEquals(1, db.getAllUnreadCount("u1", 1));
		assertEquals(0, db.getUnreadCount("u1", 0, "13"));

		db.clearUnread("u1", 0, "11");
		assertEquals(1, db.getAllUnreadCount("u1", 0));
		assertEquals(1, db.getUnreadCount("u2", 0, "11"));

		db.delete("u1", 0);
		assertNull(db.getRecent("u1", 0));
		assertEquals(1, db.getAllUnreadCount("u1", 1));
	}

	@Test
	public void professionsOfADepartment() {
		CommonDB db = new CommonDB(context);
		assertEquals(Arrays.asList("普外科", "骨科", "神经外科", "心胸外科", "泌尿外科"), db.getProfessionList("外科"));
		assertEquals(Arrays.asList("眼科"), db.getProfessionList("眼科"));
		assertTrue(db.getProfessionList("全科").isEmpty());
		assertTrue(db.getProfessionList("所有").isEmpty());
	}
}
