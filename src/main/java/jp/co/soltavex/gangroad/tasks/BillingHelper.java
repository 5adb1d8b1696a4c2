/*
 * Runs each billing step as a direct call into InAppBillingService and reports the outcome to the
 * listener passed in before the method returns. The one exception is a purchase. startPurchase
 * stores the request code and listener, then launches the service's buy intent from the caller's
 * activity. The activity must pass its onActivityResult arguments to handleActivityResult, which
 * reads the signed purchase data, parses it into a Purchase and hands both to the stored listener.
 * Only one purchase can be pending at a time: a second start replaces the stored code and
 * listener.
 */
package jp.co.soltavex.gangroad.tasks;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;

import jp.co.soltavex.gangroad.BillingResult;

import org.json.JSONException;

/**
 * In-app billing over the Google Play billing service (version 3): set-up, inventory query,
 * purchase and consumption. A purchase opens the service's purchase screen; its result comes back
 * through handleActivityResult.
 */
public class BillingHelper {

	private static final String TAG = BillingHelper.class.getSimpleName();
	private static final int API_VERSION = 3;

	final Context context;
	int purchaseRequestCode;
	PurchaseListener purchaseListener;

	public BillingHelper(Context context) {
		// Only the application context is kept, so the helper never holds on to an activity.
		this.context = context.getApplicationContext();
	}

	public void startSetup(SetupListener listener) {
		int response = InAppBillingService.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
		AppLog.debug(TAG, "isBillingSupported:" + response);
		listener.onSetupFinished(new IabResult(response, "Setup"));
	}

	public void queryInventory(InventoryListener listener) {
		Bundle owned = InAppBillingService.getPurchases(API_VERSION, context.getPackageName(), "inapp");
		int response = owned.getInt("RESPONSE_CODE");
		Inventory inventory = new Inventory();
		if (response == BillingResult.RESULT_OK.ordinal()) {
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			try {
				for (int i = 0; i < data.size(); i++) {
					Purchase purchase = new Purchase(data.get(i));
					// Purchases are keyed by sku, so two entries with the same product id leave
					// only the last one in the map.
					inventory.purchases.put(purchase.sku, purchase);
				}
			} catch (JSONException e) {
				AppLog.error(TAG, e.getMessage(), e);
				// On bad JSON the listener still gets the inventory with every purchase parsed
				// before the failing entry, but with an error result.
				response = BillingResult.RESULT_ERROR.ordinal();
			}
		}
		listener.onQueryInventoryFinished(BillingResult.fromIndex(response), inventory);
	}

	public void startPurchase(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
		Bundle buy = InAppBillingService.getBuyIntent(context, sku, payload);
		int response = buy.getInt("RESPONSE_CODE");
		if (response != BillingResult.RESULT_OK.ordinal()) {
			listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null, null, null);
			return;
		}
		// These are stored only after the service returned a buy intent, so a refused request
		// leaves any earlier pending purchase in place.
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
		try {
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so that a late activity result for this request code is ignored by
			// handleActivityResult.
			purchaseListener = null;
			listener.onPurchaseFinished(new IabResult(BillingResult.RESULT_ERROR.ordinal(), "Failed to send intent"),
					null, null, null);
		}
	}

	/**
	 * Hands the purchase screen's result to the purchase listener. Returns false when the result
	 * is not that of a purchase this helper started.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		PurchaseListener listener = purchaseListener;
		// Cleared before calling back, so each started purchase is reported at most once even if
		// the result is delivered again.
		purchaseListener = null;
		int response = (data == null) ? BillingResult.RESULT_ERROR.ordinal() : data.getIntExtra("RESPONSE_CODE", 0);
		// The screen closed without RESULT_OK even though the response code says success, as when
		// the user backs out, so the purchase is counted as a user cancel.
		if (resultCode != Activity.RESULT_OK && response == BillingResult.RESULT_OK.ordinal()) {
			response = BillingResult.RESULT_USER_CANCELED.ordinal();
		}
		String signedData = (data == null) ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = (data == null) ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (response != BillingResult.RESULT_OK.ordinal() || signedData == null || signature == null) {
			listener.onPurchaseFinished(new IabResult(response, "Purchase not completed"), null, null, null);
			return true;
		}
		try {
			listener.onPurchaseFinished(new IabResult(response, "Success"), new Purchase(signedData),
					signedData, signature);
		} catch (JSONException e) {
			AppLog.error(TAG, e.getMessage(), e);
			listener.onPurchaseFinished(new IabResult(BillingResult.RESULT_ERROR.ordinal(), "Bad purchase data"),
					null, null, null);
		}
		return true;
	}

	public void consume(Purchase purchase, ConsumeListener listener) {
		// A null purchase is answered with a developer error, without calling the service.
		int response = (purchase == null) ? BillingResult.RESULT_DEVELOPER_ERROR.ordinal()
				: InAppBillingService.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
		listener.onConsumeFinished(purchase, BillingResult.fromIndex(response));
	}
}
