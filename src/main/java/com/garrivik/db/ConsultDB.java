/*
 * Stores consultation threads in the SQLite table tb_consult of consult.db, mapping ConsultItem
 * objects to rows and back. Every public method opens the database through the private helper,
 * runs one statement and closes it again, so no connection is held between calls. Rows are
 * selected by uid and type, plus consult_id for one thread; queryOne and toData turn the first
 * matching row into a ConsultItem.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivik.bean.ConsultItem;

/**
 * Consultation threads with their latest message and unread count, one row per user (uid),
 * type (0 free/expert consultation, 1 medical center) and consultation id.
 */
public class ConsultDB {

	private final static String TABLE_NAME = "tb_consult";
	private static final String ITEM_UID = "uid";
	private static final String ITEM_TYPE = "type";
	private static final String ITEM_ID = "consult_id";
	private static final String ITEM_RECENT = "recent";
	private static final String ITEM_TIME = "time";
	private static final String ITEM_UNREAD = "unread";
	/**
	 * The type argument is bound as text; SQLite applies the integer column's numeric affinity, so
	 * "0" still matches a stored 0.
	 */
	private static final String WHERE_USER_TYPE = ITEM_UID + " = ? AND " + ITEM_TYPE + " = ?";
	private static final String WHERE_KEY = WHERE_USER_TYPE + " AND " + ITEM_ID + " = ?";

	private DBHelper helper;

	public ConsultDB(Context context) {
		this.helper = new DBHelper(context);
	}

	/** The user's thread id of this type, or null when none is stored. */
	public ConsultItem get(String uid, int type, String id) {
		// No order is given, so if duplicate rows share this key, any one of them may come back.
		return queryOne(WHERE_KEY, new String[] { uid, String.valueOf(type), id }, null);
	}

	/** The user's thread of this type with the latest time, or null when there is none. */
	public ConsultItem getRecent(String uid, int type) {
		// Sorted by time descending: of threads with times 100 and 250, the one at 250 is
		// returned.
		return queryOne(WHERE_USER_TYPE, new String[] { uid, String.valueOf(type) },
				ITEM_TIME + " DESC");
	}

	/**
	 * The table has no unique key, so inserting the same uid, type and id twice leaves two rows,
	 * which update and clearUnread then both change.
	 */
	public void insert(ConsultItem data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insert(TABLE_NAME, null, toContentValues(data));
		db.close();
	}

	/** Stores the item's recent message, time and unread count in its thread's row. */
	public void update(ConsultItem data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// All six columns are rewritten; the key columns just get back the values they were
		// matched on.
		db.update(TABLE_NAME, toContentValues(data), WHERE_KEY, new String[] { data.getUid(),
				String.valueOf(data.getType()), data.getId() });
		db.close();
	}

	/** The unread count of one thread, 0 when it is not stored. */
	public int getUnreadCount(String uid, int type, String id) {
		ConsultItem data = get(uid, type, id);
		// A missing row and a stored 0 both read as 0.
		return data == null ? 0 : data.getUnread();
	}

	/** The sum of the unread counts of all the user's threads of this type. */
	public int getAllUnreadCount(String uid, int type) {
		int count = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		// SUM yields a single row even when nothing matches; with unread counts 2 and 3 the result
		// is 5.
		Cursor cursor = db.query(TABLE_NAME, new String[] { "SUM(" + ITEM_UNREAD + ")" },
				WHERE_USER_TYPE, new String[] { uid, String.valueOf(type) }, null, null, null);
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return count;
	}

	public void clearUnread(String uid, int type, String id) {
		// Only the unread column changes; recent and time keep their stored values.
		ContentValues cv = new ContentValues();
		cv.put(ITEM_UNREAD, 0);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.update(TABLE_NAME, cv, WHERE_KEY, new String[] { uid, String.valueOf(type), id });
		db.close();
	}

	/** Deletes all the user's threads of this type. */
	public void delete(String uid, int type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, WHERE_USER_TYPE, new String[] { uid, String.valueOf(type) });
		db.close();
	}

	private ConsultItem queryOne(String selection, String[] args, String orderBy) {
		ConsultItem data = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		// A null column list selects every column, which toData then reads by name.
		Cursor cursor = db.query(TABLE_NAME, null, selection, args, null, null, orderBy);
		if (cursor.moveToFirst()) {
			data = toData(cursor);
		}
		cursor.close();
		db.close();
		return data;
	}

	private ContentValues toContentValues(ConsultItem data) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_UID, data.getUid());
		cv.put(ITEM_TYPE, data.getType());
		cv.put(ITEM_ID, data.getId());
		cv.put(ITEM_RECENT, data.getRecent());
		cv.put(ITEM_TIME, data.getTime());
		cv.put(ITEM_UNREAD, data.getUnread());
		return cv;
	}

	private ConsultItem toData(Cursor cursor) {
		ConsultItem data = new ConsultItem();
		// Columns are found by name, so their order in CREATE_TABLE does not matter; _id is never
		// read.
		data.setUid(cursor.getString(cursor.getColumnIndex(ITEM_UID)));
		data.setType(cursor.getInt(cursor.getColumnIndex(ITEM_TYPE)));
		data.setId(cursor.getString(cursor.getColumnIndex(ITEM_ID)));
		data.setRecent(cursor.getString(cursor.getColumnIndex(ITEM_RECENT)));
		data.setTime(cursor.getLong(cursor.getColumnIndex(ITEM_TIME)));
		data.setUnread(cursor.getInt(cursor.getColumnIndex(ITEM_UNREAD)));
		return data;
	}

	private class DBHelper extends SQLiteOpenHelper {
		private static final String NAME = "consult.db";
		private static final String CREATE_TABLE = "CREATE TABLE tb_consult"
				+ " (_id integer primary key autoincrement, uid TEXT, type integer"
				+ ", consult_id TEXT, recent TEXT, time integer, unread integer"
				+ ") ";
		private static final int VERSION = 1;

		public DBHelper(Context context) {
			super(context, NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, when consult.db does not exist yet.
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			// Drops the table with every stored thread before recreating it; this runs only when
			// VERSION is raised above the version on disk.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
