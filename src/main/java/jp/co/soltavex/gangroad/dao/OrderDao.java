/*
 * Data access for the orders table of the encrypted database. It lists orders whose completion_flg
 * is 0 and marks one order as completed by its order_id. Each call opens a fresh EncryptedDatabase
 * and closes it in finally, and exceptions are logged rather than thrown.
 */
package jp.co.soltavex.gangroad.dao;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import jp.co.soltavex.gangroad.PurchaseInfo;
import jp.co.soltavex.gangroad.db.EncryptedDatabase;

import net.sqlcipher.database.SQLiteStatement;

public class OrderDao {

	public static String[] columns = {
		"_id", 
		"order_id",
		"product_id",
		"completion_flg"
	};
	
	/**
	 * Returns PurchaseInfo objects for rows with completion_flg 0, in cursor order, or null rather
	 * than an empty list when nothing matches or the query fails.
	 */
	public ArrayList getPendingOrders(Context context) {
		Cursor cursor = null;
		EncryptedDatabase db = null;
		ArrayList result = null;
		try {
			db = new EncryptedDatabase(context, false);
			// columns[3] is completion_flg, so the selection reads "completion_flg = ? " with the
			// argument "0".
			cursor = db.database.query("orders", columns, columns[3]+" = ? ", new String[] {"0"}, null, null, null);
			if(cursor!=null && cursor.getCount()>0) {
				result = new ArrayList();
				cursor.moveToFirst();
				for(int i=0;i<cursor.getCount();i++) {
					PurchaseInfo record = new PurchaseInfo();
					// Columns are read by projection index (0 _id, 1 order_id, 2 product_id, 3
					// completion_flg) and assigned in that order to status, orderId, productId and
					// retryCount.
					record.status = cursor.getInt(0);
					record.orderId = cursor.getString(1);
					record.productId = cursor.getString(2);
					record.retryCount = cursor.getInt(3);
					
					result.add(record);
					
					// The loop runs exactly getCount times, so each advance stays within the rows
					// and the last one moves just past the end.
					cursor.moveToNext();
				}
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

	private static final String tag = OrderDao.class.getSimpleName();

	/**
	 * Sets completion_flg to 1 on every row with the given order_id in one transaction; if no row
	 * matches, nothing changes and no error is raised.
	 */
	public void markCompleted(Context context, String orderId) {
		EncryptedDatabase db = null;
		try {
			db = new EncryptedDatabase(context, true);
			db.database.beginTransaction();
			SQLiteStatement sqlStatement = db.database
					.compileStatement("update orders set completion_flg = ? where order_id = ?");
			sqlStatement.bindLong(1,1);
			sqlStatement.bindString(2, orderId);
			sqlStatement.execute();
			// Without this mark, the endTransaction in finally rolls the update back, which is
			// what happens when execute throws.
			db.database.setTransactionSuccessful();
		} catch (Exception e) {
			if (e != null) {
				Log.e(getClass().getName(), e.getMessage());
				e.printStackTrace();
			}
		} finally {
			if (db != null) {
				db.database.endTransaction();
				db.close();
			}
		}
	}

}
