/*
 * Reads and writes the info table of the encrypted app database. Each method opens its own
 * EncryptedDatabase, read-only for queries and writable for insert, does one operation, and closes
 * the cursor and database in finally. No handle outlives a call. Errors are logged and swallowed:
 * the readers then return null, and insertInfo returns normally.
 */
package jp.co.soltavex.gangroad.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import jp.co.soltavex.gangroad.InfoRecord;
import jp.co.soltavex.gangroad.db.EncryptedDatabase;

public class InfoDao {

	/**
	 * Query projection shared by both readers; index 0 is info_1, the value they return.
	 */
	public static String[] columns = {
		"info_1", 
		"info_2"
	};
	
	/**
	 * Returns info_1 of the first row the query yields, or null when the table is empty or any
	 * exception occurs.
	 */
	public String getFirstInfo(Context context) {
		Cursor cursor = null;
		EncryptedDatabase db = null;
		String result = null;
		try {
			db = new EncryptedDatabase(context, false);
			cursor = db.database.query("info", columns, null, null, null, null, null);
			if(cursor!=null && cursor.getCount()>0) {
				cursor.moveToFirst();
				result = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
			if(db!=null) {
				db.close();
			}
		}
		return result;
	}
	
	/**
	 * Runs the same query as getFirstInfo but wraps info_1 in a new InfoRecord as its uuid; the
	 * result is null on no rows or on error.
	 */
	public InfoRecord getInfoRecord(Context context) {
		Cursor cursor = null;
		EncryptedDatabase db = null;
		InfoRecord record = null;
		try {
			db = new EncryptedDatabase(context, false);
			cursor = db.database.query("info", columns, null, null, null, null, null);
			if(cursor!=null && cursor.getCount()>0) {
				cursor.moveToFirst();
				record = new InfoRecord();
				record.uuid = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
			if(db!=null) {
				db.close();
			}
		}
		return record;
	}
	
	private static final String tag = InfoDao.class.getSimpleName();
	
	public void insertInfo(Context context, ContentValues cv) {
		EncryptedDatabase db = null;
		try {
			db = new EncryptedDatabase(context, true);
			// The ContentValues keys must name columns of the info table; the row id returned by
			// insert is not checked here.
			db.database.insert("info", null, cv);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		} finally {
			if(db!=null) {
				db.close();
			}
		}
	}
}
