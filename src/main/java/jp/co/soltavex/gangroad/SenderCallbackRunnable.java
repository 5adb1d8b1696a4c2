/*
 * Carries one purchase-state change onto the launcher's handler thread. There it passes each
 * captured value unchanged to the launcher's onPurchaseStateChange. The values are final fields
 * fixed at construction.
 */
package jp.co.soltavex.gangroad;

class SenderCallbackRunnable
  implements Runnable
{
  final IntentSenderLauncher owner;
  final PurchaseState purchaseState;
  final String productId;
  final int quantity;
  final long purchaseTime;
  final String developerPayload;

  public void run()
  {
    this.owner.onPurchaseStateChange(this.purchaseState, this.productId, this.quantity, this.purchaseTime, this.developerPayload);
  }

  SenderCallbackRunnable(IntentSenderLauncher owner, PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload)
  {
    this.owner = owner;
    this.purchaseState = purchaseState;
    this.productId = productId;
    this.quantity = quantity;
    this.purchaseTime = purchaseTime;
    this.developerPayload = developerPayload;
  }
}
