/*
 * Runs on a dispatcher's worker thread and forwards the change to the current launcher with a
 * quantity of 1. It holds the IntentSenderDispatcher class lock while doing so. When no launcher
 * is set, the change is dropped.
 */
package jp.co.soltavex.gangroad;

final class SenderDispatchRunnable
  implements Runnable
{
  final PurchaseState purchaseState;
  final String productId;
  final long purchaseTime;
  final String developerPayload;
  
  public void run()
  {

    // Uses the same lock as setInstance, so the launcher cannot be replaced between the null check
    // and the call.
    synchronized (IntentSenderDispatcher.class) {
      if (IntentSenderDispatcher.instance != null) {
        IntentSenderDispatcher.instance.dispatch(this.purchaseState, this.productId, 1, this.purchaseTime, this.developerPayload);
      }
    }
  }
  
  SenderDispatchRunnable(PurchaseState purchaseState, String productId, long purchaseTime, String developerPayload) {
    this.purchaseState = purchaseState;
    this.productId = productId;
    this.purchaseTime = purchaseTime;
    this.developerPayload = developerPayload;
  }
}
