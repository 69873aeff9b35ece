/*
 * Keeps work log entries (time, title, content) per mobile in a log table, with insert,
 * newest-first query and delete by time and mobile. The table is created on first open; the
 * version argument is passed through, but onUpgrade does nothing.
 */
package cn.rensaria.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作日志表: the logs that the server acknowledged, per mobile, newest first.
 */
public class LogOpenHelper extends SQLiteOpenHelper {

	private static final String TABLE_CREATE = "CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT,time TEXT,title TEXT,content TEXT,mobile TEXT);";

	public LogOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(String time, String title, String content, String mobile) {
		ContentValues values = new ContentValues();
		values.put("time", time);
		values.put("title", title);
		values.put("content", content);
		values.put("mobile", mobile);
		getWritableDatabase().insert("log", null, values);
	}

	public List<Map<String, Object>> query(String mobile) {
		// Columns are read back by position, so this order must match the getString indexes below.
		Cursor cursor = getWritableDatabase().query("log", new String[] { "title", "content", "time" }, "mobile = ?", new String[] { mobile }, null, null, "_id desc");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", cursor.getString(0));
			map.put("content", cursor.getString(1));
			map.put("time", cursor.getString(2));
			list.add(map);
		}
		cursor.close();
		return list;
	}

	public void delete(String time, String mobile) {
		// Matches on the exact time string, so every entry of that mobile saved with the same
		// time, e.g. two in the same second, is removed together.
		getWritableDatabase().delete("log", "time = ? and mobile = ?", new String[] { time, mobile });
	}
}
