/*
 * Receives the result of a purchase consumption from the billing helper and only logs it: the
 * purchase and the result, an extra note when the result reports success, and the end of the flow.
 * Nothing is provisioned and no state changes here.
 */
package jp.co.soltavex.gangroad;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.BillingResult;
import jp.co.soltavex.gangroad.tasks.ConsumeListener;
import jp.co.soltavex.gangroad.tasks.Purchase;

/**
 * アイテム消費終了時に呼び出されるリスナ
 *
 */
class ConsumeFinishedListener implements ConsumeListener {

	final MainActivity activity;

	/**
	 * Constructor
	 *
	 * @param activity the activity
	 */
	ConsumeFinishedListener(final MainActivity activity) {
		this.activity = activity;
	}

	/* (非 Javadoc)
	 * @see jp.co.soltavex.gangroad.tasks.ConsumeListener#onConsumeFinished(jp.co.soltavex.gangroad.tasks.Purchase, jp.co.soltavex.gangroad.BillingResult)
	 */
	@Override
	public void onConsumeFinished(final Purchase purchase, final BillingResult result) {
		AppLog.debug(MainActivity.TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

		// Success and failure both fall through to the final log; only the extra message differs.
		if (result.isSuccess()) {
			AppLog.debug(MainActivity.TAG, "Consumption successful. Provisioning.");
		}

		AppLog.debug(MainActivity.TAG, "End consumption flow.");
	}
}
