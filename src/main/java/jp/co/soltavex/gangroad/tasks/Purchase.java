package jp.co.soltavex.gangroad.tasks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it: its signed JSON data and signature.
 */
public class Purchase {

	final String orderId;
	final String sku;
	final String token;
	final String developerPayload;
	final String originalJson;
	final String signature;

	Purchase(String originalJson, String signature) throws JSONException {
		JSONObject o = new JSONObject(originalJson);
		this.orderId = o.optString("orderId");
		this.sku = o.optString("productId");
		this.token = o.optString("purchaseToken");
		this.developerPayload = o.optString("developerPayload");
		this.originalJson = originalJson;
		this.signature = signature;
	}

	@Override
	public String toString() {
		return "Purchase:" + originalJson;
	}
}
