/*
 * Stores chat messages in the SQLite table tb_message of message.db, written from MsgItem objects
 * through toContentValues. Each public method opens the database, runs one statement and closes
 * it. insert adds a row, update rewrites one by uid, sid and mid, updateState changes only the
 * state column, and isExist tests whether a uid and mid pair is already stored.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivik.bean.MsgItem;

/**
 * Chat messages, one row per message, kept per user (uid), conversation (sid) and message id
 * (mid). States: 0 queued offline, 1 sending, 2 sent, 3 failed, 4 received.
 */
public class MessageDB {

	private final static String TABLE_NAME = "tb_message";
	private static final String ITEM_UID = "uid";
	private static final String ITEM_SID = "sid";
	private static final String ITEM_MID = "mid";
	private static final String ITEM_SENDER = "sender";
	private static final String ITEM_NAME = "name";
	private static final String ITEM_IMG = "img";
	private static final String ITEM_TYPE = "type";
	private static final String ITEM_MSG = "msg";
	private static final String ITEM_EXTRA = "extra";
	private static final String ITEM_FILE_URL = "file_url";
	private static final String ITEM_FILE_NAME = "file_name";
	private static final String ITEM_FILE_PATH = "file_path";
	private static final String ITEM_FILE_SIZE = "file_size";
	private static final String ITEM_TIME = "time";
	private static final String ITEM_STATE = "state";
	private static final String ITEM_INCOME = "income";

	private DBHelper helper;

	public MessageDB(Context context) {
		this.helper = new DBHelper(context);
	}

	public void insert(MsgItem data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// No uniqueness is enforced, so inserting the same uid, sid and mid twice leaves two rows;
		// isExist reports such a pair beforehand.
		db.insert(TABLE_NAME, null, toContentValues(data));
		db.close();
	}

	/**
	 * Rewrites every column of the message with the item's uid, sid and mid (e.g. its file url
	 * and state after an upload).
	 */
	public void update(MsgItem data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The key columns are written back with the values they matched, so in effect every other
		// column is replaced, state and income included.
		db.update(TABLE_NAME, toContentValues(data), ITEM_UID + " = ? AND " + ITEM_SID
				+ " = ? AND " + ITEM_MID + " = ?",
				new String[] { data.getUid(), data.getSid(), data.getMid() });
		db.close();
	}

	/** Sets the state of the message mid in the conversation sid of the user uid. */
	public void updateState(String uid, String sid, String mid, int state) {
		ContentValues cv = new ContentValues();
		// Only state changes; content and file fields stay as stored.
		cv.put(ITEM_STATE, state);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.update(TABLE_NAME, cv, ITEM_UID + " = ? AND " + ITEM_SID + " = ? AND " + ITEM_MID
				+ " = ?", new String[] { uid, sid, mid });
		db.close();
	}

	/**
	 * Sets the state of the user uid's message mid, in whatever conversation it is (an XMPP
	 * error names only the user and the packet id).
	 */
	public void updateState(String uid, String mid, int state) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_STATE, state);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Without sid, every conversation's row with this uid and mid is updated, so the same mid
		// stored in two conversations changes in both.
		db.update(TABLE_NAME, cv, ITEM_UID + " = ? AND " + ITEM_MID + " = ?",
				new String[] { uid, mid });
		db.close();
	}

	/** True when the user uid already holds a message with id mid. */
	public boolean isExist(String uid, String mid) {
		boolean ret = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		// Matches on uid and mid only, like the two-argument updateState, so a mid in any of the
		// user's conversations counts.
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND " + ITEM_MID + " = ?",
				new String[] { uid, mid }, null, null, null);
		if (cursor.moveToFirst()) {
			ret = true;
		}
		cursor.close();
		db.close();
		return ret;
	}

	private ContentValues toContentValues(MsgItem data) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_UID, data.getUid());
		cv.put(ITEM_SID, data.getSid());
		cv.put(ITEM_MID, data.getMid());
		cv.put(ITEM_SENDER, data.getSender());
		cv.put(ITEM_NAME, data.getName());
		cv.put(ITEM_IMG, data.getImg());
		cv.put(ITEM_TYPE, data.getType());
		cv.put(ITEM_MSG, data.getMsg());
		cv.put(ITEM_EXTRA, data.getExtra());
		cv.put(ITEM_FILE_URL, data.getFileUrl());
		cv.put(ITEM_FILE_NAME, data.getFileName());
		cv.put(ITEM_FILE_PATH, data.getFilePath());
		// fileSize and time are longs, stored in integer columns.
		cv.put(ITEM_FILE_SIZE, data.getFileSize());
		cv.put(ITEM_TIME, data.getTime());
		cv.put(ITEM_STATE, data.getState());
		// The boolean goes in as 1 or 0 to fit the integer income column.
		cv.put(ITEM_INCOME, data.isIncome() ? 1 : 0);
		return cv;
	}

	/**
	 * Each MessageDB builds its own helper over the same message.db file; onCreate runs only the
	 * first time that file is created.
	 */
	private class DBHelper extends SQLiteOpenHelper {
		private static final String NAME = "message.db";
		private static final String CREATE_TABLE = "CREATE TABLE tb_message"
				+ " (_id integer primary key autoincrement, uid TEXT, sid TEXT, mid TEXT"
				+ ", sender TEXT, name TEXT, img TEXT, type integer, msg TEXT, extra TEXT"
				+ ", file_url TEXT, file_name TEXT, file_path TEXT, file_size integer"
				+ ", time integer, state integer, income integer"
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
			// Upgrading drops every stored message; it runs only when VERSION is raised above the
			// version on disk.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
