package jp.co.soltavex.gangroad.tasks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it, from its signed JSON data.
 */
public class Purchase {

	final String sku;
	final String token;
	final String originalJson;

	Purchase(String originalJson) throws JSONException {
		JSONObject o = new JSONObject(originalJson);
		this.sku = o.optString("productId");
		this.token = o.optString("purchaseToken");
		this.originalJson = originalJson;
	}

	@Override
	public String toString() {
		return "Purchase:" + originalJson;
	}
}
