/*
 * Handles the end of a purchase. When signed data and a signature are both present, it schedules
 * result handling through PurchaseResultScheduler; then it asks billingHelper to consume the
 * purchase with the activity's consumeListener.
 */
package jp.co.soltavex.gangroad;

import jp.co.soltavex.gangroad.tasks.IabResult;
import jp.co.soltavex.gangroad.tasks.PurchaseListener;
import jp.co.soltavex.gangroad.tasks.Purchase;
import jp.co.soltavex.gangroad.tasks.AppLog;

class PurchaseFinishedListener implements PurchaseListener {

	final MainActivity activity;

	PurchaseFinishedListener(MainActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onPurchaseFinished(IabResult result, Purchase purchase, String signedData, String signature) {

        AppLog.info(MainActivity.TAG, "Purchase finished: " + result + ", purchase: " + purchase);

		// Both values must be non-null to schedule; consumption below is requested on every
		// callback, whatever the result.
		if (signedData != null && signature != null) {
			PurchaseResultScheduler scheduler = new PurchaseResultScheduler(this.activity);
			scheduler.schedule(MainActivity.appContext, signedData, signature);
		}

        // 消費
        this.activity.billingHelper.consume(purchase, this.activity.consumeListener);
    }
}
