/*
 * Stores raw location commands per mobile in a loc table in the named SQLite file, with insert,
 * newest-first query and per-mobile delete; each call opens the database through
 * getWritableDatabase, which creates the table on first use.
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
 * 位置上传表: every MOVE command that LocationService sent, kept until the server acknowledges one.
 */
public class LocOpenHelper extends SQLiteOpenHelper {

	private static final String TABLE_CREATE = "CREATE TABLE loc (_id INTEGER PRIMARY KEY AUTOINCREMENT,locContent TEXT,mobile TEXT);";

	public LocOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(String locContent, String mobile) {
		ContentValues values = new ContentValues();
		values.put("locContent", locContent);
		values.put("mobile", mobile);
		getWritableDatabase().insert("loc", null, values);
	}

	public List<Map<String, Object>> query(String mobile) {
		// Ordered by _id descending, so the latest insert comes first.
		Cursor cursor = getWritableDatabase().query("loc", new String[] { "locContent" }, "mobile = ?", new String[] { mobile }, null, null, "_id desc");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("locContent", cursor.getString(0));
			list.add(map);
		}
		cursor.close();
		return list;
	}

	public void delete(String mobile) {
		// Removes every row for the mobile, not a single command.
		getWritableDatabase().delete("loc", "mobile = ?", new String[] { mobile });
	}
}
