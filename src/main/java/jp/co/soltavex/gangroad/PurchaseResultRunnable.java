/*
 * Verifies a signed purchase with MainActivity.verifyPurchase; on code "0" it parses the purchase
 * JSON and confirms the order with checkPurchase. A connection error during verification reposts
 * the scheduler's pending runnable after 2 seconds. Errors or unclear results from the check hand
 * the order to a new PurchaseRetryScheduler. A good check must also match the developer payload to
 * an entry of MainActivity.pendingItems and remove it; then the order is marked completed, the
 * activity refreshed, a toast shown and the purchase tracked. AppReceiver.hasError is set true
 * when a retry is scheduled and false after success.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

import jp.co.soltavex.gangroad.dao.OrderDao;
import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseResultRunnable implements Runnable {
  final PurchaseResultScheduler owner;
  final Context context;
  final String signedData;
  final String signature;
  
  public void run()
  {
    // The result map holds either a "connection_error_key" entry or a "json_result_key" string.
    HashMap data = this.owner.activity.verifyPurchase(this.context, this.signedData, this.signature);
    Object connectionError = data.get("connection_error_key");
    if (connectionError != null) {
      // owner.pending is this runnable unless schedule was called again, so verification repeats
      // with the same data every 2 seconds while the connection error lasts.
      this.owner.handler.postDelayed(this.owner.pending, 2000L);
    } else {
      String jsonResult = (String)data.get("json_result_key");
      try {
        JSONObject json = new JSONObject(jsonResult);
        String resultCode = json.getString("code");
        AppLog.debug("--------- kakin.ninsyo --------", "kakin.verify.result:" + resultCode);
        // Only "0" counts as verified. Any other code cancels the scheduler, which drops its
        // handler and pending runnable. A JSON error is logged and nothing is retried.
        if ("0".equals(resultCode)) {
          completePurchase(this.context, this.signedData);
        } else {
          AppLog.debug("--------- kakin.ninsyo NG -------------", "kakin.verify.NG");
          this.owner.cancel();
        }
      } catch (JSONException e) {
        AppLog.error(MainActivity.TAG, e.getMessage(), e);
      }
    }
  }
  
  private void completePurchase(Context context, String purchaseData) {
    try {
      // Any parse failure lands in the outer catch and is only logged.
      JSONObject jo = new JSONObject(purchaseData);

      if ((purchaseData != null) && (purchaseData.length() > 0)) {
        String orderId = jo.getString("orderId");
        String purchaseState = jo.getString("purchaseState");
        String productId = jo.getString("productId");
        String packageName = jo.getString("packageName");
        String developerPayload = jo.getString("developerPayload");

        // isActive is set once the fields parse, before the package and state checks.
        MainActivity.isActive = true;

        // A purchase for a different package name is skipped with no message.
        if (packageName.equals(context.getPackageName()))
        {
          // Only purchaseState "0" continues; any other state shows a failure toast and logs the
          // state.
          if ("0".equals(purchaseState)) {
            OrderDao dao = new OrderDao();
            PurchaseInfo info = new PurchaseInfo();
            info.orderId = orderId;
            info.productId = productId;

            // The returned map is read with the same two keys as the verification result.
            HashMap data = this.owner.activity.checkPurchase(context, orderId, productId);
            Object connectionError = data.get("connection_error_key");
            if (connectionError != null) {
              // Each retry gets a fresh scheduler whose runnable rechecks the order at one-second
              // intervals.
              PurchaseRetryScheduler scheduler = new PurchaseRetryScheduler(this.owner.activity);
              scheduler.scheduleRetryWithContext(info, context, developerPayload);

              AppReceiver.hasError = true;
            } else {
              String jsonResult = (String)data.get("json_result_key");
              // "0" and "100" mean success. "200", any other nonempty code, and a null or empty
              // code each schedule the same retry and set hasError.
              String resultCode = AppUtils.getCheckResult(jsonResult);
              if ((resultCode != null) && (!"".equals(resultCode))) {
                if (("0".equals(resultCode)) || ("100".equals(resultCode)))
                {
                  // The payload must match one of the pending request ids.
                  boolean isOk = false;
                  // The payload is compared with each int entry's decimal form, so "42" matches 42
                  // but "042" does not; the first match is removed and the loop stops. The log
                  // line calls Integer.valueOf, so with a nonempty list a non-numeric payload
                  // throws, and the outer catch logs it.
                  for (int i = 0; i < MainActivity.pendingItems.size(); i++) {
                    AppLog.debug("---purchase send devpay info---", "send0" + i + ":" + MainActivity.pendingItems.get(i));
                    AppLog.debug("---purchase send devpay info---", "get response devpayload:" + Integer.valueOf(developerPayload));
                    if (developerPayload.equals(Integer.toString(MainActivity.pendingItems.get(i)))) {
                      MainActivity.pendingItems.remove(i);
                      AppLog.debug("----purchase devloperPayload check----", "find devpayload!!");
                      isOk = true;
                      break;
                    }
                  }

                  // Without a match the method returns without marking the order, scheduling a
                  // retry or changing hasError.
                  if (!isOk) {
                    AppLog.debug("----purchase devloperPayload check----", "illegal devpayload!!");
                    return;
                  }
                  AppLog.debug(MainActivity.TAG, "kakin ok");
                  // The order is marked completed before the refresh and the toast.
                  dao.markCompleted(context, orderId);

                  this.owner.activity.refreshAfterPurchase(context);

                  Toast.makeText(context, "Purchase Complete", Toast.LENGTH_SHORT).show();
                  try
                  {
                    // A tracking failure is printed and does not undo the completion.
                    this.owner.activity.trackPurchase(context, productId);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }

                  AppReceiver.hasError = false;
                }
                else if ("200".equals(resultCode)) {
                  AppLog.debug(MainActivity.TAG, "kakin NG");
                  PurchaseRetryScheduler scheduler = new PurchaseRetryScheduler(this.owner.activity);
                  scheduler.scheduleRetryWithContext(info, context, developerPayload);
                  AppReceiver.hasError = true;
                }
                else
                {
                  PurchaseRetryScheduler scheduler = new PurchaseRetryScheduler(this.owner.activity);
                  scheduler.scheduleRetryWithContext(info, context, developerPayload);
                  AppReceiver.hasError = true;
                }
              }
              else
              {
                PurchaseRetryScheduler scheduler = new PurchaseRetryScheduler(this.owner.activity);
                scheduler.scheduleRetryWithContext(info, context, developerPayload);
                AppReceiver.hasError = true;
              }

            }

          }
          else
          {
            Toast.makeText(context, "Unable to complete purchase", Toast.LENGTH_SHORT).show();
            AppLog.debug(MainActivity.TAG + ":purchase end NG", "purchaseState:" + purchaseState);
          }
        }
      }

    }
    catch (Exception e)
    {
      Log.e(MainActivity.TAG, getClass().getSimpleName(), e);
    }
  }

  PurchaseResultRunnable(PurchaseResultScheduler owner, Context context, String signedData, String signature) {
    this.owner = owner;
    this.context = context;
    this.signedData = signedData;
    this.signature = signature;
  }
}
