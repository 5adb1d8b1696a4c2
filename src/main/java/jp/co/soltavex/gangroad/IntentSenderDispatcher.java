/*
 * Keeps one process-wide IntentSenderLauncher and forwards purchase updates to it from a new
 * thread. The forwarding uses the same class lock that setInstance takes.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;

public class IntentSenderDispatcher
{
  static IntentSenderLauncher instance;
  
  public static synchronized void setInstance(IntentSenderLauncher launcher)
  {
    instance = launcher;
  }
  
  /**
   * Each call starts its own thread, which receives the state, product id, time and payload.
   */
  public static void dispatchAsync(Context context, PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload)
  {
    new Thread(new SenderDispatchRunnable(purchaseState, productId, purchaseTime, developerPayload)).start();
  }
}
