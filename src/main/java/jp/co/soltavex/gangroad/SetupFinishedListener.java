/*
 * Continues billing setup: on success it queries the inventory with the activity's
 * inventoryListener; on failure it only logs, with no retry and no inventory query.
 */
package jp.co.soltavex.gangroad;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.IabResult;
import jp.co.soltavex.gangroad.tasks.SetupListener;

class SetupFinishedListener implements SetupListener {

	final MainActivity activity;

	SetupFinishedListener(MainActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onSetupFinished(IabResult result) {

        AppLog.info(MainActivity.TAG, "Setup finished.");

        if (result.isSuccess()) {
			AppLog.info(MainActivity.TAG, "Setup successful. Querying inventory.");
			this.activity.billingHelper.queryInventory(this.activity.inventoryListener);
			return;
		}

        AppLog.info(MainActivity.TAG, "課金承認失敗");
    }
}
