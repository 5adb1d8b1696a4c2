package jp.co.soltavex.gangroad.tasks;

import jp.co.soltavex.gangroad.BillingResult;

/**
 * Told when the inventory query has finished.
 */
public interface InventoryListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
