package jp.co.soltavex.gangroad;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the purchase data of Market's PURCHASE_STATE_CHANGED broadcast: its signature against the
 * app's public key and its nonce against the nonces this app issued.
 */
class PurchaseVerifier {

	private static final String TAG = PurchaseVerifier.class.getSimpleName();

	/** The app's Base64 public key from the publisher console. */
	private static final String PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	static boolean isKnownNonce(long nonce) {
		return knownNonces.contains(nonce);
	}

	/**
	 * Returns the orders of signedData, or null when the signature does not verify against the
	 * public key or the nonce is unknown.
	 */
	static ArrayList verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null) {
			return null;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.w(TAG, "signature does not match data.");
				return null;
			}
			JSONObject json = new JSONObject(signedData);
			long nonce = json.optLong("nonce");
			if (!isKnownNonce(nonce)) {
				Log.w(TAG, "nonce not found: " + nonce);
				return null;
			}
			knownNonces.remove(nonce);
			ArrayList purchases = new ArrayList();
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase purchase = new VerifiedPurchase();
				purchase.purchaseState = PurchaseState.fromIndex(order.getInt("purchaseState"));
				purchase.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
				purchase.productId = order.getString("productId");
				purchase.orderId = order.optString("orderId", "");
				purchase.purchaseTime = order.getLong("purchaseTime");
				purchase.developerPayload = order.optString("developerPayload", null);
				purchases.add(purchase);
			}
			return purchases;
		} catch (Exception e) {
			Log.w(TAG, "purchase data refused: " + e);
			return null;
		}
	}
}
