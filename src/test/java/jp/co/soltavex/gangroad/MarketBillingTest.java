/*
 * Sends the three Market billing broadcasts to a new AppReceiver and checks that each one is
 * forwarded as a service start with its extras, then lets the system run those starts. A recording
 * IntentSenderLauncher is installed as the dispatcher, so any purchase state change that reached
 * the app would be seen.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Market's billing broadcasts through AppReceiver into AppService. */
@RunWith(RobolectricTestRunner.class)
public class MarketBillingTest {

	/**
	 * One purchased order, with notification id n1 and product id p.
	 */
	private static final String DATA = "{\"nonce\":\"12\",\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"A1\","
			+ "\"packageName\":\"jp.co.soltavex.gangroad\",\"productId\":\"p\",\"purchaseState\":0,\"purchaseTime\":1}]}";

	@Test
	public void broadcastsAreHandedToAppServiceAndUnverifiedDataIsRefused() throws Exception {
		Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		List<String> dispatched = new ArrayList<String>();
		IntentSenderDispatcher.setInstance(new IntentSenderLauncher(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get(), new Handler(Looper.getMainLooper())) {
			@Override
			public void onPurchaseStateChange(PurchaseState state, String productId, int quantity, long purchaseTime, String payload) {
				dispatched.add(productId);
			}
		});
		AppReceiver receiver = new AppReceiver();

		receiver.onReceive(app, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", DATA).putExtra("inapp_signature", "c2lnbmF0dXJl"));
		// peek leaves the start in the queue, so runStartedServices below still runs it.
		Intent handed = shadowOf(app).peekNextStartedService();
		assertEquals(AppService.class.getName(), handed.getComponent().getClassName());
		assertEquals(DATA, handed.getStringExtra("inapp_signed_data"));
		assertEquals("c2lnbmF0dXJl", handed.getStringExtra("inapp_signature"));
		Host.runStartedServices();

		// IN_APP_NOTIFY is handed on as a request for the purchase information of notification n1.
		receiver.onReceive(app, new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
		handed = shadowOf(app).peekNextStartedService();
		assertEquals("com.example.dungeons.GET_PURCHASE_INFORMATION", handed.getAction());
		assertEquals("n1", handed.getStringExtra("notification_id"));
		Host.runStartedServices();

		// The response to request 5 is forwarded with its id and code unchanged.
		receiver.onReceive(app, new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", 5L).putExtra("response_code", 1));
		handed = shadowOf(app).peekNextStartedService();
		assertEquals(5L, handed.getLongExtra("request_id", -1));
		assertEquals(1, handed.getIntExtra("response_code", -1));
		Host.runStartedServices();

		// Two seconds later no purchase state change has been dispatched. PurchaseVerifier returns
		// null for this signature, and also for a missing one.
		Host.idleFor(2000);
		assertTrue(dispatched.isEmpty());
		assertNull(PurchaseVerifier.verifyPurchase(DATA, "c2lnbmF0dXJl"));
		assertNull(PurchaseVerifier.verifyPurchase(DATA, null));
	}
}
