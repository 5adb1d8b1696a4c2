/*
 * Posts one PurchaseResultRunnable 1 second after schedule, on the looper of the thread that
 * created the scheduler. cancel removes the pending runnable and nulls both fields, so after
 * cancel, schedule needs a new instance.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.os.Handler;

class PurchaseResultScheduler {
  Handler handler;
  Runnable pending;
  final MainActivity activity;
  
  public void schedule(Context context, String signedData, String signature)
  {
    this.pending = new PurchaseResultRunnable(this, context, signedData, signature);
    this.handler.postDelayed(this.pending, 1000L);
  }
  
  /**
   * A second cancel does nothing, because the null checks fail.
   */
  public void cancel() {
    if ((this.handler != null) && (this.pending != null)) {
      this.handler.removeCallbacks(this.pending);
      this.handler = null;
      this.pending = null;
    }
  }

  PurchaseResultScheduler(MainActivity activity) {
    this.activity = activity;
    this.handler = new Handler();
    this.pending = null;
  }
}
