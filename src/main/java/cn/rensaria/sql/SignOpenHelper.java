/*
 * Records sign-in and sign-out times per mobile and day in a sign table, with insert, delete and
 * query all keyed by mobile and staticDate.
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
 * 签到表: one row per mobile and day (staticDate yyyyMMdd); an unset time is NULL.
 */
public class SignOpenHelper extends SQLiteOpenHelper {

	/**
	 * No key or unique constraint, so nothing in the table stops two rows for the same mobile and
	 * day.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE sign (signInTime TEXT,signOutTime TEXT,mobile TEXT,staticDate TEXT);";

	public SignOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Adds a row without checking for an existing one; to keep one row per day, a caller deletes
	 * that day first and then inserts.
	 */
	public void insert(String signInTime, String signOutTime, String mobile, String staticDate) {
		ContentValues values = new ContentValues();
		values.put("signInTime", signInTime);
		values.put("signOutTime", signOutTime);
		values.put("mobile", mobile);
		values.put("staticDate", staticDate);
		getWritableDatabase().insert("sign", null, values);
	}

	public void delete(String mobile, String staticDate) {
		getWritableDatabase().delete("sign", "mobile = ? and staticDate = ?", new String[] { mobile, staticDate });
	}

	public List<Map<String, Object>> query(String mobile, String staticDate) {
		// No ordering is given, so several rows for one day come back in whatever order SQLite
		// returns them.
		Cursor cursor = getWritableDatabase().query("sign", new String[] { "signInTime", "signOutTime" }, "mobile = ? and staticDate = ?",
				new String[] { mobile, staticDate }, null, null, null);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			// NULL columns come back as null from getString, so callers test for null to see an
			// unset time.
			map.put("signInTime", cursor.getString(0));
			map.put("signOutTime", cursor.getString(1));
			list.add(map);
		}
		cursor.close();
		return list;
	}
}
