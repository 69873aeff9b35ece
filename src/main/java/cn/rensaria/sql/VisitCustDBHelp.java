/*
 * Stores visit records in one SQLite table of fifteen text columns and returns them as lists of
 * maps keyed by column name. Android's open helper creates the table through onCreate the first
 * time the database is opened. After that, every read and write method gets the database from
 * getWritableDatabase. The three read methods copy each cursor row into a HashMap in the same way,
 * and that copying depends on the column order set by the create statement. Writes take each
 * column as a separate String argument, and update and delete choose rows by the vid column.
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

public class VisitCustDBHelp extends SQLiteOpenHelper{
	/**
	 * This column order sets the cursor indexes 0 to 14 that every reader uses, so adding or
	 * reordering a column means changing every getString index. No column is a primary key or
	 * unique, so several rows can share a vid.
	 */
	private static final String DICTIONARY_TABLE_CREATE = "CREATE TABLE visit_cust (userTime TEXT,vid TEXT,custId TEXT,userId TEXT,userLat TEXT, userLng TEXT,title TEXT,content TEXT,posinfo TEXT,phone TEXT,path TEXT," +
			"remark TEXT,iscomplete TEXT,custname TEXT,usertmn TEXT" +
			");";

	
	public VisitCustDBHelp(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, null, version);
	}
	
	public VisitCustDBHelp(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created; later opens do not run it again.
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Returns every row, newest first by userTime; an empty table gives an empty list, not null.
	 */
	public List<Map<String, Object>> queryList(){
		String table = "visit_cust";  
        // userTime is TEXT, so "desc" sorts by string comparison. The order is chronological only
        // if every stored time uses a fixed-width, year-first format such as yyyy-MM-dd HH:mm:ss.
        String orderBy = "userTime desc";  
        SQLiteDatabase db = getWritableDatabase();
        // Passing null for the columns selects all columns in table order, which is what keeps the
        // positional getString calls below in line with the map keys.
        Cursor cursor = db.query(table, null, null, null, null, null, orderBy);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        cursor.moveToFirst();
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("userTime", cursor.getString(0));
            map.put("vid", cursor.getString(1));
            map.put("custId", cursor.getString(2));
            map.put("userId", cursor.getString(3));
            map.put("userLat", cursor.getString(4));
            map.put("userLng", cursor.getString(5));
            map.put("title", cursor.getString(6));
            map.put("content", cursor.getString(7));
            map.put("posinfo", cursor.getString(8));
            map.put("phone", cursor.getString(9));
            map.put("path", cursor.getString(10));
            map.put("remark", cursor.getString(11));
            map.put("iscomplete", cursor.getString(12));
            map.put("custname", cursor.getString(13));
            map.put("usertmn", cursor.getString(14));
            list.add(map);
        }  
        cursor.close();
        return list;
	}
	
	/**
	 * Returns all rows whose vid equals the argument, newest first. Because vid is not unique, the
	 * list can hold more than one row, and it is empty when none match.
	 */
	public List<Map<String, Object>> query(String vid){
		SQLiteDatabase db = getWritableDatabase();
		String selection = "vid = ?";	
		// The vid is bound as a parameter rather than joined into the SQL text, so quotes inside
		// it cannot change the statement.
		String[] selectionArgs = { vid };	
		String table = "visit_cust";  
        String orderBy = "userTime desc";  
        Cursor cursor = db.query(table, null, selection, selectionArgs, null, null, orderBy, null);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        cursor.moveToFirst();
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("userTime", cursor.getString(0));
            map.put("vid", cursor.getString(1));
            map.put("custId", cursor.getString(2));
            map.put("userId", cursor.getString(3));
            map.put("userLat", cursor.getString(4));
            map.put("userLng", cursor.getString(5));
            map.put("title", cursor.getString(6));
            map.put("content", cursor.getString(7));
            map.put("posinfo", cursor.getString(8));
            map.put("phone", cursor.getString(9));
            map.put("path", cursor.getString(10));
            map.put("remark", cursor.getString(11));
            map.put("iscomplete", cursor.getString(12));
            map.put("custname", cursor.getString(13));
            map.put("usertmn", cursor.getString(14));
            list.add(map);
        }  
        cursor.close();
        return list;
	}
	
	/**
	 * Maps rows the same way as query but filters on the usertmn column. The result is null only
	 * if the cursor itself is null; no match gives an empty list.
	 */
	public List<Map<String, Object>> queryByuserMobile(String usertmn){
		SQLiteDatabase db = getWritableDatabase();
		String selection = "usertmn = ?";	
		String[] selectionArgs = { usertmn };	
		String table = "visit_cust";  
        String orderBy = "userTime desc";  
        Cursor cursor = db.query(table, null, selection, selectionArgs, null, null, orderBy, null);
        List<Map<String, Object>> list = null;
        if(cursor!=null){
        	list = new ArrayList<Map<String, Object>>();
	        cursor.moveToFirst();
	        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
	            Map<String, Object> map = new HashMap<String, Object>();
	            map.put("userTime", cursor.getString(0));
	            map.put("vid", cursor.getString(1));
	            map.put("custId", cursor.getString(2));
	            map.put("userId", cursor.getString(3));
	            map.put("userLat", cursor.getString(4));
	            map.put("userLng", cursor.getString(5));
	            map.put("title", cursor.getString(6));
	            map.put("content", cursor.getString(7));
	            map.put("posinfo", cursor.getString(8));
	            map.put("phone", cursor.getString(9));
	            map.put("path", cursor.getString(10));
	            map.put("remark", cursor.getString(11));
	            map.put("iscomplete", cursor.getString(12));
	            map.put("custname", cursor.getString(13));
	            map.put("usertmn", cursor.getString(14));
	            list.add(map);
	        }  
        	cursor.close();
        }
        
        return list;
	}
	
	/**
	 * Adds one row; each argument goes into the column of the same name, and a null argument is
	 * stored as SQL NULL. The caller gets neither the new row id nor a failure result from insert.
	 */
	public void insert(String userTime,String vid, String custId,String userId,String userLat,String userLng,String title,String content,String posinfo,String phone,String path,String remark,
			String iscomplete,String custname,String usertmn){
		ContentValues values = new ContentValues();
		values.put("userTime", userTime);
		values.put("vid", vid);
		values.put("custId", custId);
		values.put("userId", userId);
		values.put("userLat", userLat);
		values.put("userLng", userLng);
		values.put("title", title);
		values.put("content", content);
		values.put("posinfo", posinfo);
		values.put("phone", phone);
		values.put("path", path);
		values.put("remark", remark);
		values.put("iscomplete", iscomplete);	
		values.put("custname", custname);
		values.put("usertmn", usertmn);
		SQLiteDatabase db = getWritableDatabase();
		db.insert("visit_cust", null, values);
	}
	/**
	 * Removes every row whose vid matches, since vid has no uniqueness rule.
	 */
	public void delete(String vid) {
		SQLiteDatabase db = getWritableDatabase(); 
		String whereClause = "vid = ?";  
        String[] whereArgs = {vid};  
        db.delete("visit_cust", whereClause, whereArgs);
	}
	/**
	 * Overwrites all other columns of every row whose vid matches. vid is left out of the values,
	 * so it only selects rows and is never changed, and null arguments clear their columns.
	 */
	public void update(String userTime,String vid, String custId,String userId,String userLat,String userLng,String title,String content,String posinfo,String phone,String path,String remark
			,String iscomplete,String custname,String usertmn){
		SQLiteDatabase db = getWritableDatabase();  
        ContentValues values = new ContentValues();
		values.put("userTime", userTime);
		
		values.put("custId", custId);
		values.put("userId", userId);
		values.put("userLat", userLat);
		values.put("userLng", userLng);
		values.put("title", title);
		values.put("content", content);
		values.put("posinfo", posinfo);
		values.put("phone", phone);
		values.put("path", path);
		values.put("remark", remark);
		values.put("iscomplete", iscomplete);
		values.put("custname", custname);
		values.put("usertmn", usertmn);
		String whereClause = "vid = ?";  
        String[] whereArgs = {vid};  
        // If no row has this vid, nothing changes and no row is inserted.
        db.update("visit_cust", values, whereClause, whereArgs);
        
	}

}
