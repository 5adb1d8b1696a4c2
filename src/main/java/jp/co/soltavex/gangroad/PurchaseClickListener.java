/*
 * Starts an in-app purchase for one product when a dialog button is pressed. The purchase is
 * tagged with a random payload that is not already in the static MainActivity.pendingItems list.
 */
package jp.co.soltavex.gangroad;

import android.app.Activity;
import android.content.DialogInterface;

import java.security.SecureRandom;

import jp.co.soltavex.gangroad.tasks.AppLog;

class PurchaseClickListener implements DialogInterface.OnClickListener {

	private static final SecureRandom PAYLOAD_RANDOM = new SecureRandom();

	final MainActivity activity;
	final String productId;
	final String userId;

	PurchaseClickListener(MainActivity activity, String productId, String userId) {
		this.activity = activity;
		this.productId = productId;
		this.userId = userId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		AppLog.info(MainActivity.TAG, "productId:" + this.productId);
		AppLog.info(MainActivity.TAG, "userId:" + this.userId);

		MainActivity.isActive = false;

		int payload = nextPayload();

		// The scan stops at the first 0 entry, and when the index reaches maxPendingItems the
		// oldest entry is dropped. A clash with an existing payload draws a new one and rescans
		// from index 0; for example, with items 5 and 17, a draw of 17 is replaced and checked
		// again from 5.
		for (int i = 0; i < MainActivity.pendingItems.size(); i++) {
			if (i == this.activity.maxPendingItems) {
				AppLog.info("---purcahse info---", "list if full first member remove:" + MainActivity.pendingItems.get(0));
				MainActivity.pendingItems.remove(0);
				break;
			}
			if (MainActivity.pendingItems.get(i) == 0) {
				break;
			}
			if (payload == MainActivity.pendingItems.get(i)) {
				payload = nextPayload();
				// i++ の後に先頭から再確認する
				i = -1;
				continue;
			}
		}
		MainActivity.pendingItems.add(Integer.valueOf(payload));
		AppLog.info("---purcahse info---", "purchase product_id:" + productId + "devpayload:" + payload);

		this.activity.billingHelper.startPurchase((Activity) MainActivity.appContext, productId, 1003, this.activity.purchaseFinishedListener,
				Integer.toString(payload));
	}

	private static int nextPayload() {
		// nextInt(10000) gives 0 to 9999, so payloads run from 2 to 10001 and never equal the 0
		// that stops the scan.
		return PAYLOAD_RANDOM.nextInt(10000) + 2;
	}
}
