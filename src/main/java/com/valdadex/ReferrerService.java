/*
 * Handles four intent actions, each with a fresh ReferrerDatabase. A boot action records a row for
 * a new install or version, then starts a ReferrerSender for the unsent row. A billing boot starts
 * one BillingSender per unsent purchase under the package's referer id. The two completed actions
 * mark the row or purchase sent. The resulting status string is posted on the Handler as a
 * ResultNotifier, and onResult logs it.
 */
package com.valdadex;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Receives the actions of ReferrerSender and BillingSender. It records each boot in
 * ReferrerDatabase, hands the unsent referrer and purchases to new senders, marks what the
 * collector accepted, and stops itself one minute after starting (ServiceStopper).
 */
public class ReferrerService extends Service implements ResultListener {
	private static final String logTag = ReferrerService.class.getCanonicalName();

	/**
	 * Set to the newest service in onCreate; nothing in this class resets it.
	 */
	static ReferrerService instance = null;

	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Created in onCreate, so it is bound to the thread running the service callbacks, and
		// posted notifiers run there.
		handler = new Handler();
		new ServiceStopper(this).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// handleAction runs synchronously first, and its result becomes the message, e.g.
			// "com.valdadex.action.SEND_COMPLETED: marked sent: ...". A null intent is skipped.
			handler.post(new ResultNotifier(this, intent.getAction() + ": " + handleAction(intent)));
		}
		// Not sticky, so after the process is killed the system does not restart the service with
		// a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onResult(final String message) {
		Log.i(logTag, message);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private String handleAction(Intent intent) {
		String action = intent.getAction();
		String pkgName = intent.getStringExtra("pkgName");
		ReferrerDatabase db = new ReferrerDatabase(this);
		if ("com.valdadex.action.APP_BOOTED".equals(action)) {
			// Recording comes before the lookup, so a row just inserted for a first boot or a new
			// version can be found as unsent in the same call.
			recordBoot(db, intent);
			HashMap unsent = db.getUnsentReferrer(pkgName);
			if (unsent == null || unsent.isEmpty()) {
				return "nothing to send";
			}
			// The unsent row's date is passed along with the package name, and the database's
			// answer travels inside the ReferrerInfo to the sender.
			ReferrerInfo info = new ReferrerInfo(unsent, db.hasOtherSent(pkgName, (String) unsent.get("date")));
			new ReferrerSender(this, info).start();
			return "sending referrer";
		} else if ("com.valdadex.action.SEND_COMPLETED".equals(action)) {
			return "marked sent: " + db.markReferrerSent(pkgName, intent.getStringExtra("installDate"));
		} else if ("com.valdadex.action.APP_BILLING_BOOTED".equals(action)) {
			// Purchases are found by the referer id of the package's referrer row, not by package
			// name. With no such row the id is the empty string.
			ArrayList billings = db.getUnsentBillings(refererId(db, pkgName));
			for (int i = 0; billings != null && i < billings.size(); i++) {
				ContentValues values = (ContentValues) billings.get(i);
				BillingInfo info = new BillingInfo();
				info.setRefererId(values.getAsString("referer_id"));
				info.setOrderId(values.getAsString("order_id"));
				info.setProductId(values.getAsString("product_id"));
				info.setPurchaseTime(values.getAsString("purchase_time"));
				info.setPurchaseState(values.getAsInteger("purchase_state"));
				info.setDeveloperPayload(values.getAsString("developer_payload"));
				info.setPackageName(pkgName);
				new BillingSender(this, info).start();
			}
			// The count equals the number of senders started, e.g. three unsent rows give "sending
			// billings: 3", and a null list gives 0.
			return "sending billings: " + (billings == null ? 0 : billings.size());
		} else if ("com.valdadex.action.SEND_BILLING_COMPLETED".equals(action)) {
			return "marked sent: " + db.markBillingSent(refererId(db, pkgName), intent.getStringExtra("orderId"));
		}
		// SEND_FAILED, SEND_BILLING_FAILED and NONE: what was not sent stays unsent for the next boot.
		return "nothing to do";
	}

	/**
	 * A first boot, or the first boot of another version, adds a row that is not yet sent.
	 */
	private void recordBoot(ReferrerDatabase db, Intent intent) {
		String pkgName = intent.getStringExtra("pkgName");
		int verCode = intent.getIntExtra("verCode", 0);
		int[] installInfo = db.getInstallInfo(pkgName);
		// installInfo[1] holds the stored version code. When it equals verCode this version has
		// already booted and nothing is inserted; e.g. stored 12 and verCode 12 return at once.
		if (installInfo[1] == verCode) {
			return;
		}
		// installInfo[0] of -1 marks a package with no recorded install.
		boolean firstInstall = installInfo[0] == -1;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		ContentValues values = new ContentValues();
		values.put("referrer", intent.getStringExtra("referrer"));
		values.put("date", intent.getStringExtra("installDate"));
		values.put("appname", intent.getStringExtra("appName"));
		values.put("pkgname", pkgName);
		values.put("vercode", verCode);
		values.put("vername", intent.getStringExtra("verName"));
		values.put("brand", Build.BRAND);
		values.put("manufacturer", Build.MANUFACTURER);
		values.put("model", Build.MODEL);
		values.put("osver", Build.VERSION.RELEASE);
		values.put("operator", tm == null ? "" : tm.getNetworkOperatorName());
		values.put("country", Locale.getDefault().getCountry());
		values.put("first_install", firstInstall ? 1 : 0);
		// Worked example: an update to 13 from stored version 12 with update count 2 stores
		// update_from 12 and update_count 3. A first install stores 0 and 0.
		values.put("update_from", firstInstall ? 0 : installInfo[1]);
		values.put("update_count", firstInstall ? 0 : installInfo[2] + 1);
		values.put("sent", 0);
		// A first install gets a new random id; later versions reuse the existing row's id, so
		// billing lookups through refererId keep finding the same id after updates.
		values.put("referer_id", firstInstall ? UUID.randomUUID().toString() : refererId(db, pkgName));
		db.insertReferrer(values);
	}

	private String refererId(ReferrerDatabase db, String pkgName) {
		HashMap row = db.getReferrerMap(pkgName, true);
		// Falls back to the empty string when there is no row or no id, so callers never receive
		// null.
		return (row == null || row.get("referer_id") == null) ? "" : (String) row.get("referer_id");
	}
}
