/*
 * One attempt to confirm a purchase with the server, posted by RetryScheduler and reposted every
 * 1000 ms until it completes or stops. A connection error, an empty result code or any code other
 * than 0 or 100 reposts scheduler.pendingRunnable. On 0 or 100, the developer payload must match
 * an entry of MainActivity.pendingItems. On a match, OrderDao marks the order completed, retries
 * are cancelled, the page load is notified, a toast is shown and the product is recorded.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

import jp.co.soltavex.gangroad.dao.OrderDao;
import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;

class PurchaseRetryRunnable implements Runnable {
    final RetryScheduler scheduler;
    final Context context;
    final PurchaseInfo request;
    final String payload;

    PurchaseRetryRunnable(RetryScheduler scheduler, Context context, PurchaseInfo request, String payload){
        this.scheduler = scheduler;
        this.context = context;
        this.request = request;
        this.payload = payload;
    }

    @Override
    public void run() {
        // hasError stays true across reposts. Only the completion path resets it.
        AppReceiver.hasError = true;
        AppLog.debug("AppReceiver", "retry call...");

        HashMap<String, String> result = scheduler.receiver.sendPurchaseRequest(context, request.orderId, request.productId);

        if (result.get("connection_error_key") != null) {
            // pendingRunnable is this runnable as set by scheduleRetry, so the same request is
            // retried one second later; there is no attempt counter.
            scheduler.handler.postDelayed(scheduler.pendingRunnable, 1000L);
            return;
        }

        String resultCode = AppUtils.getCheckResult(result.get("json_result_key"));
        if ((resultCode == null) || ("".equals(resultCode))) {
            scheduler.handler.postDelayed(scheduler.pendingRunnable, 1000L);
            return;
        }

        if (("0".equals(resultCode)) || ("100".equals(resultCode))) {
            boolean matched = false;
            int i;
            for (i = 0; i < MainActivity.pendingItems.size(); i++) {
                AppLog.debug("---purchase send devpay info---", "send0" + i + ":" + MainActivity.pendingItems.get(i));									//pendingDevloperPayloadの中の各アイテムの表示
                AppLog.debug("---purchase send devpay info---", "get response devpayload:" + Integer.valueOf(payload));		//レスポンスで返ってきたdevelopperPayloadの表示

                // The payload is compared as a decimal string: payload 42 matches an entry 42 but
                // not 042.
                if (payload.equals(Integer.toString(MainActivity.pendingItems.get(i)))) {

                    // Only the first match is removed, so a duplicate entry stays pending;
                    // breaking right after remove avoids the index shift.
                    MainActivity.pendingItems.remove(i);
                    matched = true;
                    AppLog.debug("----purchase devloperPayload check----", "find devpayload!!");

                    break;
                }
            }
            // No repost here, so an unmatched payload ends the retries. hasError stays true.
            if (!matched) {
                AppLog.debug("----purchase devloperPayload check----", "illegal devpayload!!");
                return;
            }

            AppLog.debug("AppReceiver", "runnable OK:" + resultCode);

            // 購入完了フラグを更新処理
            OrderDao dao = new OrderDao();
            dao.markCompleted(context, request.orderId);

            // 購入完了処理
            scheduler.cancelRetry();
            scheduler.receiver.notifyPageLoad(context);
            Toast.makeText(context, "Purchase Complete", Toast.LENGTH_SHORT).show();

            // A delivery failure is only logged. The order is already marked completed and
            // hasError is still reset.
            try {
                scheduler.receiver.recordPurchase(context, request.productId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppReceiver.hasError = false;
        } else {
            if ("200".equals(resultCode)) {
                // Code 200 only gets its own log line; it is reposted like any other failing code.
                AppLog.debug("AppReceiver", "runnable NG:" + resultCode);
            }
            scheduler.handler.postDelayed(scheduler.pendingRunnable, 1000L);
        }
    }
}
