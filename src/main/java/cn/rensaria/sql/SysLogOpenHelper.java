/*
 * Keeps timestamped text entries in one SQLite table: onCreate builds it when the named file is
 * first opened, insert appends a row, query returns every row as maps keyed logTime and
 * logContent, and delete empties the table. Each method opens the writable database itself, so a
 * caller only constructs the helper with a file name and version.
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
 * 系统日志表: every datagram that RecvService receives, newest first.
 */
public class SysLogOpenHelper extends SQLiteOpenHelper {

	private static final String TABLE_CREATE = "CREATE TABLE syslog (_id INTEGER PRIMARY KEY AUTOINCREMENT,logTime TEXT,logContent TEXT);";

	public SysLogOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(String logTime, String logContent) {
		ContentValues values = new ContentValues();
		values.put("logTime", logTime);
		values.put("logContent", logContent);
		getWritableDatabase().insert("syslog", null, values);
	}

	public List<Map<String, Object>> query() {
		Cursor cursor = getWritableDatabase().query("syslog", new String[] { "logTime", "logContent" }, null, null, null, null, "_id desc");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// An empty table gives an empty list: moveToFirst fails, isAfterLast is then true, and the
		// loop body never runs.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("logTime", cursor.getString(0));
			map.put("logContent", cursor.getString(1));
			list.add(map);
		}
		cursor.close();
		return list;
	}

	public void delete() {
		getWritableDatabase().delete("syslog", null, null);
	}
}
