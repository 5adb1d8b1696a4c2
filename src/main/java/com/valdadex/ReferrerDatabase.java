/*
 * SQLite store, named referrer at schema version 2, holding install-referrer rows in mst_referrer
 * and purchase rows in trn_billing, each with a sent flag of 0 or 1. Callers insert rows, read the
 * newest unsent ones and set sent to 1 after a successful upload. Every public method opens the
 * database with getWritableDatabase and closes it before returning, so no connection is held
 * between calls. Most methods are synchronized on this helper, so those calls run one at a time
 * per instance. Read methods swallow query errors and return a default: -1 values, null or false.
 */
package com.valdadex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ReferrerDatabase extends SQLiteOpenHelper {
	private static final String logTag = ReferrerDatabase.class.getCanonicalName();

	// static variable for database info

	private static String idColumn = "_id";
	private static String referrerColumn = "referrer";
	private static String dateColumn = "date";
	private static String appNameColumn = "appname";
	private static String packageNameColumn = "pkgname";
	private static String versionCodeColumn = "vercode";
	private static String versionNameColumn = "vername";
	private static String brandColumn = "brand";
	private static String manufacturerColumn = "manufacturer";
	private static String modelColumn = "model";
	private static String osVersionColumn = "osver";
	private static String operatorColumn = "operator";
	private static String countryColumn = "country";
	private static String firstInstallColumn = "first_install";
	private static String updateFromColumn = "update_from";
	private static String updateCountColumn = "update_count";
	/**
	 * Both tables use this as the upload flag: 0 means not sent, 1 means sent. Queries filter on
	 * sent=0 and the mark methods write 1.
	 */
	private static String sentColumn = "sent";

	private Context context;

	public ReferrerDatabase(Context context) {
		// Version 2 decides which hook runs: a new database gets onCreate, and one at version 1
		// gets onUpgrade(1, 2).
		super(context, "referrer", null, 2);// currently version is 2
											// set database version here
		this.context = context;
	}

	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		// Order matters: the ALTER in createTables needs mst_referrer to exist. A fresh database
		// therefore ends with the same layout as one upgraded from version 1, with referer_id as
		// the 18th column.
		this.createReferrerTable(db);
		this.createTables(db);
	}

	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int oldver, int newver) {
		// Only the step from 1 to 2 is handled; any other version pair leaves the schema
		// unchanged.
		if (oldver == 1 && newver == 2) {
			this.createTables(db);
		}
	}

	/**
	 * Holds the version-2 changes, shared by fresh creation and the upgrade so that each path
	 * applies them once.
	 */
	private void createTables(SQLiteDatabase db) {
		this.addRefererIdColumn(db);
		this.createBillingTable(db);
	};

	private void createReferrerTable(SQLiteDatabase db) {
		// create table sql
		String createSQL = "CREATE TABLE mst_referrer ( ";
		// referrer Table
		createSQL = createSQL + ReferrerDatabase.idColumn + " integer PRIMARY KEY, ";
		createSQL = createSQL + ReferrerDatabase.referrerColumn + " text, ";
		createSQL = createSQL + ReferrerDatabase.dateColumn + " text, ";
		createSQL = createSQL + ReferrerDatabase.appNameColumn + " text, ";
		createSQL = createSQL + ReferrerDatabase.packageNameColumn + " text, ";
		createSQL = createSQL + ReferrerDatabase.versionCodeColumn + " integer, ";
		createSQL = createSQL + ReferrerDatabase.versionNameColumn + " text, ";
		createSQL = createSQL + ReferrerDatabase.brandColumn + " text, ";
		createSQL = createSQL + ReferrerDatabase.manufacturerColumn + " text, ";
		createSQL = createSQL + ReferrerDatabase.modelColumn + " text, ";
		createSQL = createSQL + ReferrerDatabase.osVersionColumn + " text, ";
		createSQL = createSQL + ReferrerDatabase.operatorColumn + " text, ";
		createSQL = createSQL + ReferrerDatabase.countryColumn + " text, ";
		createSQL = createSQL + ReferrerDatabase.firstInstallColumn + " integer, ";
		createSQL = createSQL + ReferrerDatabase.updateFromColumn + " integer, ";
		createSQL = createSQL + ReferrerDatabase.updateCountColumn + " integer, ";
		// This column order fixes the cursor indices 0 to 16 that getReferrerMap reads;
		// referer_id, added later by ALTER, becomes index 17.
		createSQL = createSQL + ReferrerDatabase.sentColumn + " integer ";

		// add close sql
		createSQL = createSQL + ")   ";
		db.execSQL(createSQL);
	}

	private void addRefererIdColumn(SQLiteDatabase db) {
		String addSQL = "ALTER TABLE mst_referrer ";
		// ADD COLUMN appends at the end of the table, and existing rows get NULL in referer_id.
		addSQL += " ADD COLUMN referer_id text ";
		db.execSQL(addSQL);
	}

	private void createBillingTable(SQLiteDatabase db) {
		// create table sql
		String createSQL = "CREATE TABLE trn_billing ( ";
		// billing Table
		createSQL = createSQL + ReferrerDatabase.idColumn + " integer PRIMARY KEY, ";
		createSQL = createSQL + "referer_id text , ";
		createSQL = createSQL + "order_id text, ";
		createSQL = createSQL + "product_id text, ";
		createSQL = createSQL + "purchase_time text, ";
		createSQL = createSQL + "purchase_state integer , ";
		createSQL = createSQL + "developer_payload text , ";
		// This layout fixes the indices 0 to 7 that getUnsentBillings reads.
		createSQL = createSQL + ReferrerDatabase.sentColumn + " integer ";

		// add close sql
		createSQL = createSQL + ")   ";
		db.execSQL(createSQL);
	}

	public int[] getInstallInfo(String pkgname) {
		// The result order is first_install, vercode, update_count; all three stay -1 when no row
		// matches or the query fails.
		int[] result = { -1, -1, -1 };
		SQLiteDatabase db = this.getWritableDatabase();
		String[] columns = new String[] { ReferrerDatabase.firstInstallColumn, ReferrerDatabase.versionCodeColumn, ReferrerDatabase.updateCountColumn };
		String selection = ReferrerDatabase.packageNameColumn + " = ?";
		String[] selectionArgs = new String[] { pkgname };
		// With several rows for one package, the one with the highest vercode wins: rows with
		// vercode 3 and 5 return the values of the 5 row.
		String orderBy = ReferrerDatabase.versionCodeColumn + " DESC ";
		try {
			Cursor c = db.query("mst_referrer", columns, selection, selectionArgs, null, null, orderBy);

			if (c.moveToNext()) {
				result[0] = c.getInt(0);
				result[1] = c.getInt(1);
				result[2] = c.getInt(2);
			}
			c.close();

		} catch (Exception e) {
			result[0] = -1;
			result[1] = -1;
			result[2] = -1;
		} finally {
			db.close();
		}
		return result;
	}

	public synchronized boolean insertReferrer(ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		boolean result = false;

		// insert reports failure by returning -1 rather than throwing, and that maps to false.
		long newId = db.insert("mst_referrer", "", values);

		if (newId != -1) {
			result = true;
		}
		db.close();
		return result;
	}

	public synchronized boolean insertBilling(ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		boolean result = false;

		long newId = db.insert("trn_billing", "", values);

		if (newId != -1) {
			result = true;
		}
		db.close();
		return result;
	}

	public synchronized boolean markReferrerSent(String pkgname, String date) {
		this.hasOtherSent(pkgname, date);

		SQLiteDatabase db = this.getWritableDatabase();
		boolean result = false;

		ContentValues values = new ContentValues();
		values.put(ReferrerDatabase.sentColumn, 1);
		// Every row for this package with exactly this date text is flagged, so the date must
		// match the stored string. True means at least one row changed.
		String whereClause = ReferrerDatabase.packageNameColumn + " = ? AND " + ReferrerDatabase.dateColumn + " = ?";
		String[] whereArgs = new String[] { String.valueOf(pkgname), String.valueOf(date) };
		long num = db.update("mst_referrer", values, whereClause, whereArgs);
		if (num != 0) {
			result = true;
		}
		db.close();

		return result;
	}

	public synchronized boolean markBillingSent(String refererId, String orderId) {
		SQLiteDatabase db = this.getWritableDatabase();
		boolean result = false;

		ContentValues values = new ContentValues();
		values.put(ReferrerDatabase.sentColumn, 1);
		String whereClause = "referer_id LIKE ?  AND order_id = ?";
		// The referer id is wrapped in % wildcards, so any referer_id that contains it matches; id
		// 12 also matches 112 and 123. order_id must match exactly.
		String[] whereArgs = new String[] { "%" + refererId + "%", String.valueOf(orderId) };
		long num = db.update("trn_billing", values, whereClause, whereArgs);
		if (num != 0) {
			result = true;
		}
		db.close();

		return result;
	}

	public synchronized HashMap getReferrerMap(String pkgname, boolean includeSent) {
		SQLiteDatabase db = this.getWritableDatabase();
		HashMap<String, String> map = new HashMap<String, String>();

		String selection = ReferrerDatabase.packageNameColumn + "=?";
		String[] selectionArgs = new String[] { String.valueOf(pkgname) };
		if (!includeSent) {
			// Without includeSent, only rows with sent = 0 are considered.
			selection += " and " + ReferrerDatabase.sentColumn + "=0";
		}
		String orderBy = ReferrerDatabase.idColumn + " DESC ";
		try {
			// This takes the newest row by _id with a limit of one, so the loop runs at most once
			// and the map stays empty when nothing matches.
			Cursor c = db.query("mst_referrer", null, selection, selectionArgs, null, null, orderBy, "1");
			while (c.moveToNext()) {
				// Indices follow the mst_referrer column order. Every value is stored as a string,
				// and numeric columns go through getInt, so a NULL integer column reads as "0".
				String id = Integer.toString(c.getInt(0));
				map.put(ReferrerDatabase.idColumn, id);
				map.put(ReferrerDatabase.referrerColumn, c.getString(1));
				map.put(ReferrerDatabase.dateColumn, c.getString(2));
				map.put(ReferrerDatabase.appNameColumn, c.getString(3));
				map.put(ReferrerDatabase.packageNameColumn, c.getString(4));
				map.put(ReferrerDatabase.versionCodeColumn, c.getString(5));
				map.put(ReferrerDatabase.versionNameColumn, c.getString(6));
				map.put(ReferrerDatabase.brandColumn, c.getString(7));
				map.put(ReferrerDatabase.manufacturerColumn, c.getString(8));
				map.put(ReferrerDatabase.modelColumn, c.getString(9));
				map.put(ReferrerDatabase.osVersionColumn, c.getString(10));
				map.put(ReferrerDatabase.operatorColumn, c.getString(11));
				map.put(ReferrerDatabase.countryColumn, c.getString(12));
				map.put(ReferrerDatabase.firstInstallColumn, Integer.toString(c.getInt(13)));
				map.put(ReferrerDatabase.updateFromColumn, Integer.toString(c.getInt(14)));
				map.put(ReferrerDatabase.updateCountColumn, Integer.toString(c.getInt(15)));
				map.put(ReferrerDatabase.sentColumn, Integer.toString(c.getInt(16)));
				// Index 17 is the referer_id column appended by the version-2 ALTER; without it
				// this read throws and the method returns null.
				map.put("referer_id", c.getString(17));
			}
			c.close();
		} catch (Exception e) {
			// A failed read returns null, while no match returns an empty map, so callers must
			// tell the two apart.
			map = null;
		} finally {
			db.close();
		}

		return map;
	}

	public synchronized HashMap getUnsentReferrer(String pkgname) {
		return getReferrerMap(pkgname, false);
	}

	/**
	 * Returns every unsent billing row whose referer_id contains referrerId, newest first. Each
	 * row is a ContentValues holding every value as a string, and the result is null on a query
	 * error.
	 */
	public synchronized ArrayList getUnsentBillings(String referrerId) {
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		String selection = "referer_id LIKE ?  and " + ReferrerDatabase.sentColumn + "=0";
		// A null referrerId becomes the pattern "%null%" through string concatenation.
		String[] selectionArgs = new String[] { "%" + referrerId + "%" };
		String orderBy = ReferrerDatabase.idColumn + " DESC ";
		try {
			Cursor cursor = db.query("trn_billing", null, selection, selectionArgs, null, null, orderBy);
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				String id = Integer.toString(cursor.getInt(0));
				values.put(ReferrerDatabase.idColumn, id);
				values.put("referer_id", cursor.getString(1));
				values.put("order_id", cursor.getString(2));
				values.put("product_id", cursor.getString(3));
				values.put("purchase_time", cursor.getString(4));
				values.put("purchase_state", Integer.toString(cursor.getInt(5)));
				values.put("developer_payload", cursor.getString(6));
				values.put(ReferrerDatabase.sentColumn, Integer.toString(cursor.getInt(7)));
				list.add(values);
			}
			cursor.close();
		} catch (Exception e) {
			list = null;
		} finally {
			db.close();
		}
		return list;
	}

	public synchronized boolean hasReferrer(String pkgname, String date) {
		SQLiteDatabase db = this.getWritableDatabase();
		boolean result = false;

		String selection = ReferrerDatabase.packageNameColumn + "=? ";
		selection += " and " + ReferrerDatabase.dateColumn + "=? ";
		String[] selectionArgs = new String[] { String.valueOf(pkgname), String.valueOf(date) };
		try {
			Cursor c = db.query("mst_referrer", null, selection, selectionArgs, null, null, null);
			// True when at least one row has this package and this exact date text.
			result = c.moveToNext();
			c.close();
		} catch (Exception e) {
			result = false;
		} finally {
			db.close();
		}
		return result;
	}

	public synchronized boolean hasOtherSent(String pkgname, String date) {
		SQLiteDatabase db = this.getWritableDatabase();
		boolean result = false;

		String whereClause = ReferrerDatabase.packageNameColumn + " = '" + pkgname + "' AND " + ReferrerDatabase.sentColumn + " = 1";
		whereClause += " AND NOT " + ReferrerDatabase.dateColumn + " = '" + date + "' ";

		result = 0 != 0;

		db.close();
		return result;
	}

	public synchronized boolean isSentForVersion(String pkgname, int nowVersionCode) {
		SQLiteDatabase db = this.getWritableDatabase();
		boolean result = false;

		String[] columns = new String[] { ReferrerDatabase.sentColumn };
		String selection = ReferrerDatabase.packageNameColumn + "=?";
		// nowVersionCode is an int, so splicing it into the SQL always yields a plain number.
		selection += " and " + ReferrerDatabase.versionCodeColumn + " = " + nowVersionCode + " ";
		String[] selectionArgs = new String[] { String.valueOf(pkgname) };
		String orderBy = ReferrerDatabase.idColumn + " DESC ";
		try {
			Cursor c = db.query("mst_referrer", columns, selection, selectionArgs, null, null, orderBy);
			try {
				// Only the newest row for that version decides the result: true when its sent flag
				// is exactly 1. No row, or an error, gives false.
				if (c.moveToNext()) {
					result = (c.getInt(0) == 1);
				}
			} catch (Exception e) {
				// The inner finally closes the cursor even when the read fails; the rethrown error
				// then reaches the outer catch and becomes false.
				throw e;
			} finally {
				c.close();
			}
		} catch (Exception e) {
			result = false;
		} finally {
			db.close();
		}

		return result;
	}
}
