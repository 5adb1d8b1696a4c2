package jp.co.soltavex.gangroad.tasks;

import jp.co.soltavex.gangroad.BillingResult;

/**
 * Told when a consumption has finished.
 */
public interface ConsumeListener {
	void onConsumeFinished(Purchase purchase, BillingResult result);
}
