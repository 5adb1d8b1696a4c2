package jp.co.soltavex.gangroad.tasks;

import jp.co.soltavex.gangroad.BillingResult;

/**
 * Told when the inventory query has finished.
 */
public interface ProgressListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
