/*
 * Stores messages per mobile in a msg table with time, state, sender, content and an integer type,
 * and returns them newest first as maps keyed by column name. Callers such as MSGBoxActivity open
 * a helper, call one method and close it.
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
 * 短消息表: type 1 received, 0 sent; per mobile, newest first.
 */
public class MsgOpenHelper extends SQLiteOpenHelper {

	private static final String TABLE_CREATE = "CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT,time TEXT,state TEXT,sender TEXT,content TEXT,type INTEGER,mobile TEXT);";

	public MsgOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(String time, String state, String sender, String content, int type, String mobile) {
		ContentValues values = new ContentValues();
		values.put("time", time);
		values.put("state", state);
		values.put("sender", sender);
		values.put("content", content);
		// type is stored as INTEGER, so readers get it back as a number rather than text.
		values.put("type", type);
		values.put("mobile", mobile);
		getWritableDatabase().insert("msg", null, values);
	}

	public List<Map<String, Object>> query(String mobile) {
		// Ordered by _id, i.e. reverse insertion order, not by the time text.
		Cursor cursor = getWritableDatabase().query("msg", new String[] { "time", "state", "sender", "content", "type" }, "mobile = ?", new String[] { mobile }, null, null, "_id desc");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("time", cursor.getString(0));
			map.put("state", cursor.getString(1));
			map.put("sender", cursor.getString(2));
			map.put("content", cursor.getString(3));
			// getInt boxes to an Integer, which MSGBoxActivity's equals(1) test depends on.
			map.put("type", cursor.getInt(4));
			list.add(map);
		}
		cursor.close();
		return list;
	}
}
