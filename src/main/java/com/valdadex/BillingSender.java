/*
 * Background thread that either announces an app boot or posts one purchase record to the
 * collector URL, then reports the outcome to ReferrerService by starting it with an action intent.
 * run picks the boot path when no BillingInfo was given, and the send path otherwise. postBilling
 * sends the record as a form body and maps the reply to a completed or failed action. Any
 * exception that escapes either path becomes the NONE action. The first non-null context and
 * record are kept, and later ones are ignored.
 */
package com.valdadex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class BillingSender extends Thread {
	static String logTag = BillingSender.class.getCanonicalName();
	/**
	 * Static and not final, so one assignment changes the target for every later send from every
	 * instance.
	 */
	static String serverUrl = "http://collector.example/";
	private final String billingCompletedAction = "com.valdadex.action.SEND_BILLING_COMPLETED";
	private final String billingFailedAction = "com.valdadex.action.SEND_BILLING_FAILED";

	private final String billingBootedAction = "com.valdadex.action.APP_BILLING_BOOTED";

	private final String noneAction = "com.valdadex.action.NONE";

	private Context context = null;
	private BillingInfo billingInfo = null;

	private void logMessage(String message) {
		Log.v(BillingSender.logTag, message);
	}

	public BillingSender(Context context, BillingInfo info) {
		this.setContext(context);
		this.setBillingInfo(info);
	}

	public void setContext(Context context) {
		// Only the first non-null context is kept; later calls, even with a different context, are
		// ignored.
		if( context!=null && this.context==null ){
			this.context = context;
		}
	}

	public BillingInfo getBillingInfo() {
		return billingInfo;
	}

	public void setBillingInfo(BillingInfo info) {
		// A null info leaves billingInfo null, which makes run take the boot path instead of
		// sending.
		if(info != null && this.billingInfo==null ){
			this.billingInfo = info;
		}
	}

	public boolean isBillingDone(){
		boolean result = false;
		// With no record held this returns false, so a missing record counts as still needing
		// billing.
		if(this.billingInfo != null){
			try {
				result = this.billingInfo.isPurchased();
			} catch (Exception e) {

			}
		}
		return result;
	}

	@Override
	public void run() {
		// Looper.prepare throws if the calling thread already has a looper, so run is meant to
		// execute on this thread via start; the quit at the end releases the loop it prepared.
		Looper.prepare();
		try {
			if (this.billingInfo == null) {
				this.sendBootedAction();
			} else {
				this.sendBilling();
			}
		} catch (Exception e) {
			// A failure in either path is logged and still reported to the service as the NONE
			// action; a failure while doing that is swallowed.
			try {
				Log.e("ERROR", e.toString());
				Context con = this.context;
				Intent intent = new Intent(con, ReferrerService.class);
				intent.setAction(this.noneAction);
				con.startService(intent);

			} catch (Exception e1) {
			}
		}
		Looper.myLooper().quit();
	}

	public void sendBilling() {
		// A record already marked purchased (purchased == 1) is reported as failed without
		// contacting the server.
		if (!this.needsBilling()) {

			sendBillingFailedAction();
		} else {
			// The body is BillingInfo.toString, for example "referer_id=...&order_id=...", posted
			// to the shared serverUrl.
			this.postBilling(BillingSender.serverUrl, this.billingInfo.toString());
		}
	}

	private boolean needsBilling() {
		return !this.isBillingDone();
	}

	public void postBilling(String url, String params) {
		this.logMessage("postBilling, params=" + params);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams httpParam = client.getParams();
			// Connect and read timeouts are both 10 000 ms; a timeout throws and ends in the
			// failed action.
			HttpConnectionParams.setConnectionTimeout(httpParam, 10 * 1000);
			HttpConnectionParams.setSoTimeout(httpParam, 10 * 1000);
			client.setParams(httpParam);
			StringEntity entity = new StringEntity(params, "UTF-8");
			// The body is sent with a fixed length, not chunked, and typed as form data to match
			// the key=value&... string built by toString.
			entity.setChunked(false);
			entity.setContentType("application/x-www-form-urlencoded");

			httpPost.setEntity(entity);

			HttpResponse response = client.execute(httpPost);

			int statuscode = response.getStatusLine().getStatusCode();
			String str = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Success needs HTTP 200 and a body of exactly "correct!". Anything else, a failed
			// request included, reaches the catch below, which reports failure.
			if (statuscode == HttpStatus.SC_OK && this.isCorrectResponse(str)) {
				this.sendBillingCompletedAction();
			} else {
				throw new Exception("sending billing is faild.");
			}
		} catch (Exception e) {
			this.sendBillingFailedAction();
		}
	}

	private boolean isCorrectResponse(String str) {
		// The match is exact and case-sensitive, so a trailing newline or space in the reply makes
		// the send count as failed.
		return str.equals("correct!");
	}

	@SuppressWarnings("deprecation")
	private void sendBootedAction() {
		Context con = this.context;
		PackageManager pm = con.getPackageManager();
		// This looks up this app's own package; if it is not found, no intent is sent at all,
		// while other exceptions reach run and become the NONE action.
		try {
			PackageInfo packageInfo = pm.getPackageInfo(con.getPackageName(), PackageManager.GET_META_DATA);
			pm.getApplicationInfo(packageInfo.packageName, 0);
			String packageName = packageInfo.packageName;
			Intent intent = new Intent(con, ReferrerService.class);
			intent.setAction(this.billingBootedAction);
			intent.putExtra("pkgName", packageName);
			con.startService(intent);
		} catch (PackageManager.NameNotFoundException e) {
		}

	}

	private void sendBillingCompletedAction() {
		Context con = this.context;
		Intent intent = new Intent(con, ReferrerService.class);
		intent.setAction(this.billingCompletedAction);
		// Both result intents carry the package name, which is null unless it was set on the
		// record, and the order id. getBillingInfo is dereferenced here, and the run path reaches
		// these methods only with a record set.
		intent.putExtra("pkgName", this.getBillingInfo().getPackageName());
		intent.putExtra("orderId", this.getBillingInfo().getOrderId());
		con.startService(intent);
	}

	private void sendBillingFailedAction() {
		Context con = this.context;
		Intent intent = new Intent(con, ReferrerService.class);
		intent.setAction(this.billingFailedAction);
		intent.putExtra("pkgName", this.getBillingInfo().getPackageName());
		intent.putExtra("orderId", this.getBillingInfo().getOrderId());
		con.startService(intent);
	}
}
