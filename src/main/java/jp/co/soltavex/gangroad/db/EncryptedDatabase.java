/*
 * Opens the SQLCipher database through DatabaseHelper with a key derived from the device MAC
 * address, in read or write mode chosen at construction. The constructor opens the database at
 * once, and callers use the public database field. close releases the handle and clears the field.
 */
package jp.co.soltavex.gangroad.db;

import android.content.Context;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;
import jp.co.soltavex.gangroad.tasks.HashUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class EncryptedDatabase {

	private Context context;
	private final DatabaseHelper helper;
	/**
	 * Set once in the constructor; it decides whether openDatabase asks for a writable or a
	 * readable handle.
	 */
	private boolean writable = false;
	public SQLiteDatabase database;

	private static final String tag = EncryptedDatabase.class.getSimpleName();

	public EncryptedDatabase(Context context, boolean writable) {
		this.context = context;
		this.writable = writable;
		helper = new DatabaseHelper(context);
		openDatabase();
	}

	// The database key is the SHA-256 hash of the upper-cased MAC address.
	private void openDatabase() {
		String macAddress = null;
		macAddress = AppUtils.getMacAddress(context);
		AppLog.debug(tag, "macAddress loaded");
		// A null or empty address is not upper-cased and reaches the digest unchanged.
		if (macAddress != null && !"".equals(macAddress)) {
			macAddress = macAddress.toUpperCase();
		}

		// On the constructor path database is still null, so a handle is always requested here.
		if (database == null) {
			if (writable) {
				AppLog.debug(tag + ":establishDb() writable db", "");
				database = helper.getWritableDatabase(HashUtils.digest(macAddress,
						"SHA-256"));
			} else {
				AppLog.debug(tag + ":establishDb() Readable db", "");
				database = helper.getReadableDatabase(HashUtils.digest(macAddress,
						"SHA-256"));
			}
		}
	}

	public void close() {
		if (database != null) {
			if (database.isOpen()) {
				database.close();
			}
			// Clearing the field makes repeat calls to close harmless; after it, database is null
			// to callers.
			database = null;
		}
	}

}
