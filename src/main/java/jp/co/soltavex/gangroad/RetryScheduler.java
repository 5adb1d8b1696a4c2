/*
 * Owns a Handler bound to the Looper of the thread that constructs this object, plus the current
 * retry runnable. scheduleRetry replaces pendingRunnable and posts it after 1000 ms; cancelRetry
 * removes it and clears both fields.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.os.Handler;

class RetryScheduler {
    final AppReceiver receiver;
    Handler handler;
    Runnable pendingRunnable;

    RetryScheduler(AppReceiver receiver){
        this.receiver = receiver;
        this.handler = new Handler();
        this.pendingRunnable = null;
    }

    public void scheduleRetry(PurchaseInfo info, Context context, String payload) {
        pendingRunnable = new PurchaseRetryRunnable(this, context, info, payload);
        handler.postDelayed(pendingRunnable, 1000L);
    }

    public void cancelRetry(){
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
    }
}
