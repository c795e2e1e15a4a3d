package com.garrivik.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.garrivik.bean.Session;

/**
 * The session store as ChatUtils and the message tab use it: a conversation's next message saved over
 * its row, and a conversation deleted from the tab's menu (no screen test reaches these two).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {

	private final Context context = RuntimeEnvironment.getApplication();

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
}
