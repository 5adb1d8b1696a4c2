/*
 * Stand-in for the Google Play in-app billing service (version 3 of its interface), which cannot
 * be had here. It answers unpaid: nothing is owned, and a purchase comes back cancelled. Only a
 * test's own call to payNextPurchaseForTest makes the next purchase come back paid, with purchase
 * data made from that request; its signature is no Google Play signature.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingService {

	private static final String SIGNATURE = "stand-in-signature";

	private static String nextOrderId = null;
	/** purchase token to purchase data, for purchases not yet consumed */
	private static final Map<String, String> ownedPurchases = new LinkedHashMap<String, String>();

	/** Test use only: the next purchase comes back paid under this order id. */
	public static synchronized void payNextPurchaseForTest(String orderId) {
		nextOrderId = orderId;
	}

	public static int isBillingSupported(int apiVersion, String packageName, String type) {
		return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
	}

	public static synchronized Bundle getPurchases(int apiVersion, String packageName, String type) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String purchase : ownedPurchases.values()) {
			try {
				skus.add(new JSONObject(purchase).getString("productId"));
				data.add(purchase);
				signatures.add(SIGNATURE);
			} catch (JSONException e) {
				// written by getBuyIntent, always parsable
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	/**
	 * The buy intent stands for the purchase screen: the result it carries is what that screen
	 * hands back to the app's onActivityResult.
	 */
	public static synchronized Bundle getBuyIntent(Context context, String sku, String developerPayload) {
		Intent answer = new Intent("com.android.vending.billing.PURCHASE");
		if (nextOrderId == null) {
			answer.putExtra("RESPONSE_CODE", 1); // cancelled
		} else {
			String token = UUID.randomUUID().toString();
			String purchase;
			try {
				purchase = new JSONObject().put("orderId", nextOrderId)
						.put("packageName", context.getPackageName()).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			ownedPurchases.put(token, purchase);
			nextOrderId = null;
			answer.putExtra("RESPONSE_CODE", 0);
			answer.putExtra("INAPP_PURCHASE_DATA", purchase);
			answer.putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** 0 when the purchase was owned and is now consumed, 8 (item not owned) otherwise. */
	public static synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return ownedPurchases.remove(purchaseToken) != null ? 0 : 8;
	}
}
