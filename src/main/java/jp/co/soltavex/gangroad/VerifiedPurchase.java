package jp.co.soltavex.gangroad;

/**
 * One order of a PURCHASE_STATE_CHANGED broadcast whose signature PurchaseVerifier accepted.
 */
class VerifiedPurchase {
	PurchaseState purchaseState;
	String notificationId;
	String productId;
	String orderId;
	long purchaseTime;
	String developerPayload;
}
