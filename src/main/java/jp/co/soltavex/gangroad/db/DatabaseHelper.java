/*
 * SQLCipher open helper for the database file gangroad at schema version 1. When the database is
 * first created, it builds the schema from the bundled asset create_table.sql; onUpgrade does
 * nothing. EncryptedDatabase passes the key when it asks this helper for a readable or writable
 * handle.
 */
package jp.co.soltavex.gangroad.db;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.soltavex.gangroad.tasks.AppLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Kept so that executeScript can open the asset.
	 */
	public Context context;
	private static final String DATABASE_NAME = "gangroad";
	private static final String tag = DatabaseHelper.class.getSimpleName();

	public DatabaseHelper(Context c) {
		super(c, DATABASE_NAME, null, 1);
		context = c;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file is first created. An IOException while reading is logged and
		// swallowed, so creation goes on with whatever statements ran before it.
		executeScript(db, "create_table.sql");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// Runs each non-empty line of the asset file as one SQL statement.
	@SuppressWarnings("resource")
	private void executeScript(SQLiteDatabase db, String path) {
		InputStreamReader reader = null;
		BufferedReader br = null;
		String line;
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			reader = new InputStreamReader(in, "UTF-8");
			
			br = new BufferedReader(reader);
			// A statement split across several lines would be run as separate fragments; lines
			// that hold only whitespace are empty after trim and are skipped.
			while ((line = br.readLine()) != null) {
				String sql = line.trim();
				if (sql.length() > 0) {
					// SQL errors from execSQL are not caught here and propagate to the code
					// creating the database.
					db.execSQL(sql);
				}
			}
		} catch (IOException e) {
			AppLog.error(tag, e.getMessage(), e);
		} finally {
			// in, reader and br are each closed in their own try, so a failure closing one still
			// lets the others be attempted.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					AppLog.error(tag, e.getMessage(), e);
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					AppLog.error(tag, e.getMessage(), e);
				}
			}
		}

	}
}
