/*
 * Rechecks one order with checkPurchase, using the application context, and reposts itself every 2
 * seconds until the code is "0" or "100". MainActivity.isRecheckingOrder is set while it runs and
 * cleared only on success, after the order is marked completed and the scheduler cancelled. No
 * developer payload check is made here.
 */
package jp.co.soltavex.gangroad;

import java.util.HashMap;

import jp.co.soltavex.gangroad.dao.OrderDao;
import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;

class RetryVerifyRunnable implements Runnable {
  final PurchaseInfo info;
  final PurchaseRetryScheduler owner;

  public void run()
  {
    AppLog.debug(MainActivity.TAG, "retry call... orderId:" + this.info.orderId);
    // Set again on every attempt; only the success branch resets it.
    MainActivity.isRecheckingOrder = true;

    HashMap data = this.owner.activity.checkPurchase(this.owner.activity.getApplicationContext(), this.info.orderId, this.info.productId);
    Object connectionError = data.get("connection_error_key");
    if (connectionError != null) {
      // Connection errors, "200", other codes and empty codes all repost owner.pending after 2
      // seconds.
      this.owner.handler.postDelayed(this.owner.pending, 2000L);
    } else {
      String jsonResult = (String)data.get("json_result_key");
      String resultCode = AppUtils.getCheckResult(jsonResult);
      if ((resultCode != null) && (!"".equals(resultCode))) {
        if (("0".equals(resultCode)) || ("100".equals(resultCode))) {
          AppLog.debug("-----  MainActivity  -----", "runnable OK:" + resultCode);
          OrderDao dao = new OrderDao();
          // The activity itself is passed as the DAO's context.
          dao.markCompleted(this.owner.activity, this.info.orderId);
          this.owner.cancelPending();
          MainActivity.isRecheckingOrder = false;
        }
        else if ("200".equals(resultCode)) {
          AppLog.debug("-----  MainActivity  -----", "runnable NG:" + resultCode);
          this.owner.handler.postDelayed(this.owner.pending, 2000L);
        } else {
          this.owner.handler.postDelayed(this.owner.pending, 2000L);
        }
      }
      else this.owner.handler.postDelayed(this.owner.pending, 2000L);
    }
  }

  RetryVerifyRunnable(PurchaseRetryScheduler owner, PurchaseInfo info)
  {
    this.owner = owner;
    this.info = info;
  }
}
