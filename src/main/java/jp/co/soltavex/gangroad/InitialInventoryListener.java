/*
 * After the startup inventory query, finds the first owned item among six virtual-money product
 * ids. That item goes to the billing helper for consumption, with the activity's consume listener
 * receiving the result. A failed query only logs and returns.
 */
package jp.co.soltavex.gangroad;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.BillingResult;
import jp.co.soltavex.gangroad.tasks.Inventory;
import jp.co.soltavex.gangroad.tasks.InventoryListener;

/**
 * 在庫照会完了後、未消費のアイテムがあれば消費処理を実行する
 *
 */
class InitialInventoryListener implements InventoryListener {

	final MainActivity activity;

	/**
	 * Constructor
	 *
	 * @param activity the activity
	 */
	InitialInventoryListener(final MainActivity activity) {
		this.activity = activity;
	}

	/* (非 Javadoc)
	 * @see jp.co.soltavex.gangroad.tasks.InventoryListener#onQueryInventoryFinished(jp.co.soltavex.gangroad.BillingResult, jp.co.soltavex.gangroad.tasks.Inventory)
	 */
	@Override
	public void onQueryInventoryFinished(final BillingResult result, final Inventory inventory) {
		AppLog.debug(MainActivity.TAG, "Query inventory finished.");
		if (result.isFailure()) {
			AppLog.debug(MainActivity.TAG, "Failed to query inventory: " + result);
			return;
		} else {
			AppLog.debug(MainActivity.TAG, "Query inventory was successful.");

			// 消費処理
			final String[] ids =
					{
							"jp.co.soltavex.gangroad.virtualmoney001", "jp.co.soltavex.gangroad.virtualmoney002",
							"jp.co.soltavex.gangroad.virtualmoney003", "jp.co.soltavex.gangroad.virtualmoney004",
							"jp.co.soltavex.gangroad.virtualmoney005", "jp.co.soltavex.gangroad.virtualmoney006"
					};

			// The loop returns after starting one consumption, so when several items are owned
			// only the first in this order is consumed per query. The closing log runs only when
			// none of them is owned.
			for (int i = 0; ids.length > i; i++) {
				if (inventory.getPurchase(ids[i]) != null) {
					AppLog.debug(MainActivity.TAG, "We have gas. Consuming it.");
					activity.billingHelper.consume(inventory
							.getPurchase(ids[i]),
							activity.consumeListener);
					return;
				}
			}

			AppLog.debug(MainActivity.TAG, "Initial inventory query finished; enabling main UI.");
		}
	}

}
