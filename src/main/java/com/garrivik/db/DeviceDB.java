/*
 * Stores Device records in a SQLite table keyed by an autoincrement id and looks them up by
 * address. Each public method opens a database through the inner SQLiteOpenHelper, runs one
 * statement and closes the database before returning, so no connection is held between calls.
 * toContentValues and toData map between Device fields and the addr and device_type columns.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivik.bean.Device;

public class DeviceDB {

	private final static String TABLE_NAME = "tb_device";
	private static final String _ID = "_id";
	private static final String ITEM_ADDR = "addr";
	private static final String ITEM_DEVICE_TYPE = "device_type";

	private DBHelper helper;

	public DeviceDB(Context context) {
		this.helper = new DBHelper(context);
	}

	/**
	 * 插入一条设备资料
	 * 
	 * @param data
	 */
	public void insert(Device data) {
		// There is no uniqueness check: the schema puts no constraint on addr, so the same address
		// can be stored twice.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insert(TABLE_NAME, null, toContentValues(data));
		db.close();
	}
	/**
	 * 查找符合匹配项数据
	 * 
	 * @param addr
	 */
	public Device get(String addr) {
		Device data = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_ADDR + " = ?",
				new String[] { addr }, null, null, null);
		// Only the first matching row is read; with duplicate addresses and no ORDER BY, which row
		// that is is not fixed. No match returns null.
		if (cursor.moveToFirst()) {
			data = toData(cursor);
		}
		cursor.close();
		db.close();
		return data;
	}

	public boolean isExist(String addr) {
		boolean ret = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_ADDR + " = ?",
				new String[] { addr }, null, null, null);
		if (cursor.moveToFirst()) {
			ret = true;
		}
		cursor.close();
		db.close();
		return ret;
	}

	/**
	 * 将对象序列化ContentValues
	 * 
	 * @param data
	 */
	private ContentValues toContentValues(Device data) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_ADDR, data.getAddr());
		cv.put(ITEM_DEVICE_TYPE, data.getDeviceType());
		return cv;
	}

	private Device toData(Cursor cursor) {
		Device data = new Device();
		// Columns are looked up by name, so their order in the schema does not matter.
		data.setAddr(cursor.getString(cursor
				.getColumnIndex(ITEM_ADDR)));
		data.setDeviceType(cursor.getInt(cursor
				.getColumnIndex(ITEM_DEVICE_TYPE)));
		return data;
	}

	/**
	 * 数据库操作辅助类
	 * 
	 */
	private class DBHelper extends SQLiteOpenHelper {
		private static final String NAME = "device.db";
		private static final String CREATE_TABLE = "CREATE TABLE tb_device"
				+ " (_id integer primary key autoincrement, addr TEXT "
				+ ", device_type integer "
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
			// Raising VERSION on an existing database drops the table, so every stored device is
			// lost.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

	}
}
