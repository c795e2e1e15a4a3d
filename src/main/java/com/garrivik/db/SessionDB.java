/*
 * Keeps conversation summaries in a local SQLite table, one row per user, conversation id and
 * type. Every public method opens a database through the inner DBHelper, runs one statement and
 * closes the database again, so nothing stays open between calls. toData and toContentValues turn
 * rows into Session objects and back, mapping every column by name.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivik.bean.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversations, one row per user (uid), conversation id (sid) and session type.
 */
public class SessionDB {

	private final static String TABLE_NAME = "tb_session";
	private static final String ITEM_UID = "uid";
	private static final String ITEM_SID = "sid";
	private static final String ITEM_TYPE = "type";
	private static final String ITEM_NAME = "name";
	private static final String ITEM_IMG = "img";
	private static final String ITEM_MSG = "msg";
	private static final String ITEM_TIME = "time";
	private static final String ITEM_UNREAD = "unread";
	private static final String ITEM_TOP = "top";
	/**
	 * get, save and delete all bind their arguments in this order: uid, sid, type.
	 */
	private static final String WHERE_KEY = ITEM_UID + " = ? AND " + ITEM_SID + " = ? AND "
			+ ITEM_TYPE + " = ?";

	private DBHelper helper;

	public SessionDB(Context context) {
		this.helper = new DBHelper(context);
	}

	/** The user's conversation sid of this type, or null when none is stored. */
	public Session get(String uid, String sid, int type) {
		Session data = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		// Null columns selects all of them, _id included. The type is bound as text, and SQLite
		// applies the integer column's affinity to it, so "1" matches 1.
		Cursor cursor = db.query(TABLE_NAME, null, WHERE_KEY,
				new String[] { uid, sid, String.valueOf(type) }, null, null, null);
		// Only the first match is read, since save keeps one row per key; no match leaves null.
		if (cursor.moveToFirst()) {
			data = toData(cursor);
		}
		cursor.close();
		db.close();
		return data;
	}

	/** All conversations of the user, newest (time) first. */
	public List<Session> getAll(String uid) {
		List<Session> list = new ArrayList<Session>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// Highest time first; a user with no rows gets an empty list.
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ?", new String[] { uid },
				null, null, ITEM_TIME + " DESC");
		while (cursor.moveToNext()) {
			list.add(toData(cursor));
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * Updates the row with the session's uid, sid and type, or inserts one when there is none.
	 */
	public void save(Session data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The update runs first and writes every column, the key columns included. For uid u1, sid
		// s9 and type 1, the first save updates 0 rows and so inserts one; later saves overwrite
		// that row. The table has no unique index, so this order is what keeps the key unique.
		int rows = db.update(TABLE_NAME, toContentValues(data), WHERE_KEY, new String[] {
				data.getUid(), data.getSid(), String.valueOf(data.getType()) });
		if (rows == 0) {
			db.insert(TABLE_NAME, null, toContentValues(data));
		}
		db.close();
	}

	public void delete(String uid, String sid, int type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes every row with this key; an unknown key removes nothing.
		db.delete(TABLE_NAME, WHERE_KEY, new String[] { uid, sid, String.valueOf(type) });
		db.close();
	}

	private ContentValues toContentValues(Session data) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_UID, data.getUid());
		cv.put(ITEM_SID, data.getSid());
		cv.put(ITEM_TYPE, data.getType());
		cv.put(ITEM_NAME, data.getName());
		cv.put(ITEM_IMG, data.getImg());
		cv.put(ITEM_MSG, data.getMsg());
		cv.put(ITEM_TIME, data.getTime());
		cv.put(ITEM_UNREAD, data.getUnread());
		cv.put(ITEM_TOP, data.getTop());
		return cv;
	}

	private Session toData(Cursor cursor) {
		Session data = new Session();
		// Each column is looked up by name because the queries select all columns, _id among them.
		data.setUid(cursor.getString(cursor.getColumnIndex(ITEM_UID)));
		data.setSid(cursor.getString(cursor.getColumnIndex(ITEM_SID)));
		data.setType(cursor.getInt(cursor.getColumnIndex(ITEM_TYPE)));
		data.setName(cursor.getString(cursor.getColumnIndex(ITEM_NAME)));
		data.setImg(cursor.getString(cursor.getColumnIndex(ITEM_IMG)));
		data.setMsg(cursor.getString(cursor.getColumnIndex(ITEM_MSG)));
		data.setTime(cursor.getLong(cursor.getColumnIndex(ITEM_TIME)));
		data.setUnread(cursor.getInt(cursor.getColumnIndex(ITEM_UNREAD)));
		data.setTop(cursor.getInt(cursor.getColumnIndex(ITEM_TOP)));
		return data;
	}

	private class DBHelper extends SQLiteOpenHelper {
		private static final String NAME = "session.db";
		private static final String CREATE_TABLE = "CREATE TABLE tb_session"
				+ " (_id integer primary key autoincrement, uid TEXT, sid TEXT, type integer"
				+ ", name TEXT, img TEXT, msg TEXT, time integer, unread integer, top integer"
				+ ") ";
		private static final int VERSION = 1;

		public DBHelper(Context context) {
			super(context, NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			// Raising VERSION drops the table and recreates it empty, so every stored conversation
			// is lost.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
