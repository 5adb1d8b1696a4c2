package jp.co.soltavex.gangroad.tasks;

/**
 * Told when a purchase has finished. signedData and signature are the purchase's signed JSON data
 * and its signature, both null when nothing was bought.
 */
public interface PurchaseListener {
	void onPurchaseFinished(IabResult result, Purchase purchase, String signedData, String signature);
}
