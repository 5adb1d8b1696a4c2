/*
 * Schedules retry runnables for one order on a handler bound to the creating thread. scheduleRetry
 * posts a RetryVerifyRunnable after 2 seconds, and scheduleRetryWithContext posts a
 * RetryPurchaseRunnable after 1 second. The runnables repost pending themselves. cancelPending and
 * cancelRetry behave identically: both stop the loop and null the handler and pending.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.os.Handler;

class PurchaseRetryScheduler {
  Handler handler;

  /**
   * Holds only the latest runnable; scheduling again overwrites it without removing the earlier
   * post.
   */
  Runnable pending;
  final MainActivity activity;

  public void scheduleRetry(PurchaseInfo info)
  {
    this.pending = new RetryVerifyRunnable(this, info);
    this.handler.postDelayed(this.pending, 2000L);
  }

  public void cancelPending() {
    if ((this.handler != null) && (this.pending != null)) {
      this.handler.removeCallbacks(this.pending);
      this.handler = null;
      this.pending = null;
    }
  }

  public void scheduleRetryWithContext(PurchaseInfo info, Context context, String developerPayload)
  {
    this.pending = new RetryPurchaseRunnable(this, context, info, developerPayload);
    this.handler.postDelayed(this.pending, 1000L);
  }

  /**
   * The null checks make a repeated cancel a no-op.
   */
  public void cancelRetry() {
    if ((this.handler != null) && (this.pending != null)) {
      this.handler.removeCallbacks(this.pending);
      this.handler = null;
      this.pending = null;
    }
  }

  PurchaseRetryScheduler(MainActivity activity) {
    this.activity = activity;
    this.handler = new Handler();
    this.pending = null;
  }
}
