/*
 * Stores account rows in one SQLite table of mostly text columns and returns them as lists of maps
 * keyed by column name. Rows are added whole through insert, then found by mobile number for
 * partial updates and deletes. Both public query methods share one private reader, and the three
 * update methods share one private writer, each filling a ContentValues with only the columns it
 * changes. Several rows may share a mobile number, and an update or delete then touches all of
 * them.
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
 * 用户表: the logged-in account with its server, parameters and last position. query() gives the
 * newest login first.
 */
public class UserOpenHelper extends SQLiteOpenHelper {

	private static final String TABLE_CREATE = "CREATE TABLE pgps_user (_id INTEGER PRIMARY KEY AUTOINCREMENT,userTime TEXT,userIP TEXT,userPort TEXT,userMobile TEXT,userPwd TEXT,"
			+ "userLat TEXT,userLng TEXT,reIntval INTEGER,powerBoot TEXT,gpsTime TEXT,provider TEXT,sateCount TEXT,empId TEXT,PositInTime TEXT,PositOutTime TEXT,posinfo TEXT);";

	/**
	 * The reader copies cursor column i to the key COLUMNS[i], so this order must match the
	 * projection; a new column has to be added here and in TABLE_CREATE.
	 */
	private static final String[] COLUMNS = { "userTime", "userIP", "userPort", "userMobile", "userPwd", "userLat", "userLng", "reIntval", "powerBoot", "gpsTime",
			"provider", "sateCount", "empId", "PositInTime", "PositOutTime", "posinfo" };

	public UserOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(String userTime, String userIP, String userPort, String userMobile, String userPwd, String userLat, String userLng, int reIntval,
			Boolean powerBoot, String gpsTime, String provider, String sateCount, String empId, String PositInTime, String PositOutTime, String posinfo) {
		ContentValues values = new ContentValues();
		values.put("userTime", userTime);
		values.put("userIP", userIP);
		values.put("userPort", userPort);
		values.put("userMobile", userMobile);
		values.put("userPwd", userPwd);
		values.put("userLat", userLat);
		values.put("userLng", userLng);
		// reIntval is stored as an INTEGER, but query reads every column with getString, so
		// callers get it back as text such as "30".
		values.put("reIntval", reIntval);
		// Stored as text: String.valueOf gives "true" or "false", and "null" when powerBoot is
		// null.
		values.put("powerBoot", String.valueOf(powerBoot));
		values.put("gpsTime", gpsTime);
		values.put("provider", provider);
		values.put("sateCount", sateCount);
		values.put("empId", empId);
		values.put("PositInTime", PositInTime);
		values.put("PositOutTime", PositOutTime);
		values.put("posinfo", posinfo);
		getWritableDatabase().insert("pgps_user", null, values);
	}

	public void delete(String userMobile) {
		getWritableDatabase().delete("pgps_user", "userMobile = ?", new String[] { userMobile });
	}

	public List<Map<String, Object>> query() {
		// No selection, so every row comes back, newest _id first.
		return query(null, null);
	}

	public List<Map<String, Object>> query(String userMobile) {
		return query("userMobile = ?", new String[] { userMobile });
	}

	private List<Map<String, Object>> query(String selection, String[] selectionArgs) {
		// Ordering by _id desc puts the latest insert at index 0, which UpdateManager reads as the
		// current account.
		Cursor cursor = getWritableDatabase().query("pgps_user", COLUMNS, selection, selectionArgs, null, null, "_id desc");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < COLUMNS.length; i++) {
				map.put(COLUMNS[i], cursor.getString(i));
			}
			list.add(map);
		}
		cursor.close();
		return list;
	}

	/* 开机定位 */
	public void update(String userMobile, Boolean powerBoot) {
		ContentValues values = new ContentValues();
		values.put("powerBoot", String.valueOf(powerBoot));
		update(userMobile, values);
	}

	/* 位置描述 */
	public void update(String userMobile, String posinfo, String provider) {
		ContentValues values = new ContentValues();
		values.put("posinfo", posinfo);
		values.put("provider", provider);
		update(userMobile, values);
	}

	/* 最新定位 */
	public void updateLocation(String userMobile, String userLat, String userLng, String gpsTime, String provider, String sateCount) {
		ContentValues values = new ContentValues();
		values.put("userLat", userLat);
		values.put("userLng", userLng);
		values.put("gpsTime", gpsTime);
		values.put("provider", provider);
		values.put("sateCount", sateCount);
		update(userMobile, values);
	}

	private void update(String userMobile, ContentValues values) {
		// The mobile number is bound as a parameter, so it needs no quoting; if no row matches,
		// nothing changes and no error is raised.
		getWritableDatabase().update("pgps_user", values, "userMobile = ?", new String[] { userMobile });
	}
}
