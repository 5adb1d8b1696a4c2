/*
 * Rechecks one order with MainActivity.checkPurchase and reposts itself through its scheduler
 * every second until the check succeeds and the developer payload matches a pending item. On
 * success it marks the order completed, cancels the scheduler, refreshes the activity, shows a
 * toast, tracks the purchase and clears AppReceiver.hasError.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

import jp.co.soltavex.gangroad.dao.OrderDao;
import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;

class RetryPurchaseRunnable implements Runnable {
  final PurchaseRetryScheduler owner;
  final Context context;
  final PurchaseInfo info;
  final String payload;

  public void run()
  {
    // Set at the start of each attempt, so the flag stays true between retries.
    AppReceiver.hasError = true;
    AppLog.debug(MainActivity.TAG, "retry call...");
    HashMap data = this.owner.activity.checkPurchase(this.context, this.info.orderId, this.info.productId);
    Object connectionError = data.get("connection_error_key");
    if (connectionError != null) {
      // A connection error retries after 1 second, with no attempt limit.
      this.owner.handler.postDelayed(this.owner.pending, 1000L);
    } else {
      String jsonResult = (String)data.get("json_result_key");
      String resultCode = AppUtils.getCheckResult(jsonResult);
      if ((resultCode != null) && (!"".equals(resultCode))) {
        // "0" and "100" succeed; "200", any other code, and a null or empty code all repost after
        // 1 second.
        if (("0".equals(resultCode)) || ("100".equals(resultCode))) {
          // The payload must match one of the pending request ids.
          boolean isOk = false;
          // The payload must equal an entry's decimal form, so "42" matches 42, and the matched
          // entry is removed. With a nonempty list, Integer.valueOf in the log line needs a
          // numeric payload.
          for (int i = 0; i < MainActivity.pendingItems.size(); i++) {
            AppLog.debug("---purchase send devpay info---", "send0" + i + ":" + MainActivity.pendingItems.get(i));
            AppLog.debug("---purchase send devpay info---", "get response devpayload:" + Integer.valueOf(this.payload));
            if (this.payload.equals(Integer.toString(MainActivity.pendingItems.get(i)))) {
              MainActivity.pendingItems.remove(i);
              AppLog.debug("----purchase devloperPayload check----", "find devpayload!!");
              isOk = true;
              break;
            }
          }

          // Without a match nothing is reposted, so retries end here while hasError stays true.
          if (!isOk) {
            AppLog.debug("----purchase devloperPayload check----", "illegal devpayload!!");
            return;
          }
          AppLog.debug(MainActivity.TAG, "runnable OK:" + resultCode);
          OrderDao dao = new OrderDao();
          dao.markCompleted(this.context, this.info.orderId);
          // cancelRetry removes any queued copy and nulls the scheduler's handler, so this
          // scheduler cannot repost afterwards.
          this.owner.cancelRetry();

          this.owner.activity.refreshAfterPurchase(this.context);

          Toast.makeText(this.context, "Purchase Complete", Toast.LENGTH_SHORT).show();
          try
          {
            // A tracking failure is printed and does not affect the completion.
            this.owner.activity.trackPurchase(this.context, this.info.productId);
          } catch (Exception e) {
            e.printStackTrace();
          }
          AppReceiver.hasError = false;
        }
        else if ("200".equals(resultCode)) {
          AppLog.debug(MainActivity.TAG, "runnable NG:" + resultCode);
          this.owner.handler.postDelayed(this.owner.pending, 1000L);
        } else {
          this.owner.handler.postDelayed(this.owner.pending, 1000L);
        }
      } else
        this.owner.handler.postDelayed(this.owner.pending, 1000L);
    }
  }

  RetryPurchaseRunnable(PurchaseRetryScheduler owner, Context context, PurchaseInfo info, String payload)
  {
    this.owner = owner;
    this.context = context;
    this.info = info;
    this.payload = payload;
  }
}
