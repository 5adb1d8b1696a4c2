/*
 * Exercises MainActivity's in-app purchase path under Robolectric. A page action opens a confirm
 * dialog, the billing service returns a buy intent, and the activity result is fed back to the
 * game. Before each buy, a test sets up the billing service, the server's accepted signature and
 * paid orders, and the local orders table. It then checks the server's request log, the pending
 * items, the owned purchases and the page that was loaded. Orders written straight into the table
 * play the part of purchases an earlier run never finished.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.soltavex.gangroad.dao.OrderDao;
import jp.co.soltavex.gangroad.db.EncryptedDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Purchase through the billing helper, its checks, and the orders left pending. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * Product id used by every buy and by every row insertOrder writes; it reaches the app as the
	 * item_id of the kakin action.
	 */
	private static final String ITEM = "jp.co.soltavex.gangroad.virtualmoney001";

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// Host.prepare hands back the server for this test; assertions read its request log
		// through count and received.
		server = Host.prepare();
	}

	/** The page's kakin action, the confirm dialog, and the purchase screen handing back its result. */
	private void buy(MainActivity main) {
		// Drives the purchase as the page would: an action: URL goes through the WebViewClient,
		// the positive button is clicked, and idling lets the buy intent request go out before its
		// request code is read.
		shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView,
				"action:kakin?item_id=" + ITEM + "&user_id=7");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleFor(0);
		// The started intent is the answer the billing service packed into the buy intent, so
		// passing it back with RESULT_OK still delivers whatever RESPONSE_CODE it carries; an
		// unpaid buy therefore arrives as code 1 (cancelled).
		ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
		Intent screen = shadowOf(main).getNextStartedActivity();
		shadowOf(main).callOnActivityResult(request.requestCode, Activity.RESULT_OK, screen);
	}

	private static void insertOrder(String orderId) {
		// Writes a row with completion_flg 0 straight into the orders table, so getPendingOrders
		// and the start-up recheck treat that order as pending.
		EncryptedDatabase db = new EncryptedDatabase(RuntimeEnvironment.getApplication(), true);
		ContentValues order = new ContentValues();
		order.put("order_id", orderId);
		order.put("product_id", ITEM);
		order.put("completion_flg", 0);
		db.database.insert("orders", null, order);
		db.close();
	}

	/**
	 * Counts purchases the billing service still holds; a purchase leaves this list only when
	 * consumePurchase removes its token.
	 */
	private static int owned() {
		return InAppBillingService.getPurchases(3, "jp.co.soltavex.gangroad", "inapp")
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
	}

	@Test
	public void unpaidPurchaseComesBackCancelled() {
		MainActivity main = Host.startGame();
		buy(main);
		// Right after the cancelled answer, the item is still listed as pending.
		assertEquals(1, MainActivity.pendingItems.size());
		Host.idleFor(3000);
		// Three seconds of idle time give any verify request the chance to go out; a cancelled
		// purchase sends none and leaves nothing owned.
		assertEquals(0, server.count("POST api.example /api/kakin/androidVerify"));
		assertEquals(0, owned());
	}

	@Test
	public void paidPurchaseIsVerifiedCheckedCompletedAndTracked() throws Exception {
		MainActivity main = Host.startGame();
		insertOrder("GPA.1");
		// GPA.1 is paid on every side: the billing service answers paid, the server accepts the
		// signature that answer carries, and the server reports the order paid.
		InAppBillingService.payNextPurchaseForTest("GPA.1");
		server.acceptSignature("stand-in-signature");
		server.payOrder("GPA.1");
		buy(main);
		// Nothing is owned once onActivityResult returns, so the purchase is consumed before the
		// idle time lets verification run.
		assertEquals(0, owned());
		Host.idleFor(1000);
		Host.waitUntil(() -> shadowOf(main.webView).getLastLoadedUrl().contains("/game/kakin/complete/"));

		// The complete URL carries the uuid, the server's key for it, and a trailing language
		// code, en under the default locale.
		String key = StandInServer.deviceKey(main.uuid);
		assertEquals("https://api.example/game/kakin/complete/" + main.uuid + "/" + key + "/169/en",
				shadowOf(main.webView).getLastLoadedUrl());
		// Verification posts the signature with the raw purchase JSON exactly once; the android
		// post that follows carries the uuid and key.
		assertEquals(1, server.count("POST api.example /api/kakin/androidVerify signature=stand-in-signature&signedData={\"orderId\":\"GPA.1\""));
		assertEquals(1, server.count("POST api.example /api/kakin/android uuid=" + main.uuid + "&key=" + key));
		assertEquals("Purchase Complete", ShadowToast.getTextOfLatestToast());
		assertTrue(MainActivity.pendingItems.isEmpty());
		// getPendingOrders answers null, not an empty list, when no order is left.
		assertNull(new OrderDao().getPendingOrders(main));
		// A conversion request must also go out, carrying a price of 100 and the uuid.
		assertTrue(server.received().stream().anyMatch(l -> l.startsWith("GET sp.ca-mpr.jp /s/101/?cv=3&")
				&& l.contains("&prc=100&ex1=" + main.uuid + "&")));
	}

	@Test
	public void completePageLoadsWithoutALanguageCode() throws Exception {
		MainActivity main = Host.startGame();
		Locale locale = Locale.getDefault();
		// Locale.ROOT has an empty language, so the URL ends in a bare slash; the finally block
		// restores the default so later tests keep en.
		Locale.setDefault(Locale.ROOT);
		try {
			// notifyPageLoad alone loads the complete page; no purchase is needed.
			new AppReceiver().notifyPageLoad(main);
			Host.idleFor(0);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("https://api.example/game/kakin/complete/" + main.uuid + "/" + StandInServer.deviceKey(main.uuid) + "/169/",
				shadowOf(main.webView).getLastLoadedUrl());
	}

	@Test
	public void refusedSignatureCompletesNothing() {
		MainActivity main = Host.startGame();
		// No acceptSignature call here, so the server refuses the signature the billing service
		// sends.
		InAppBillingService.payNextPurchaseForTest("GPA.2");
		server.payOrder("GPA.2");
		buy(main);
		Host.idleFor(1000);
		Host.waitUntil(() -> server.count("POST api.example /api/kakin/androidVerify") == 1);
		Host.idleFor(3000);
		// The trailing space keeps this prefix from also matching androidVerify lines; after the
		// single verify request, no android post follows and the item stays pending.
		assertEquals(0, server.count("POST api.example /api/kakin/android "));
		assertEquals(1, MainActivity.pendingItems.size());
	}

	@Test
	public void ownedLeftoversAreConsumedAtSetUp() {
		InAppBillingService.payNextPurchaseForTest("GPA.0");
		// Calling getBuyIntent directly leaves a paid, unconsumed purchase of another product, as
		// a run cut off after paying would.
		InAppBillingService.getBuyIntent(RuntimeEnvironment.getApplication(), "jp.co.soltavex.gangroad.virtualmoney002", "5");
		assertEquals(1, owned());
		Host.startGame();
		// Starting the game consumes that leftover purchase.
		assertEquals(0, owned());
	}

	@Test
	public void pendingOrdersAreCheckedAgainAtStart() {
		// Two stored orders, only GPA.9 paid on the server; after the start-up recheck, GPA.8
		// alone stays pending.
		insertOrder("GPA.8");
		insertOrder("GPA.9");
		server.payOrder("GPA.9");
		MainActivity main = Host.startGame();
		Host.idleFor(2000);
		Host.idleFor(2000);
		ArrayList pending = new OrderDao().getPendingOrders(main);
		assertEquals(1, pending.size());
		assertEquals("GPA.8", ((PurchaseInfo) pending.get(0)).orderId);
		// The assertion only needs at least three android posts for the two orders.
		assertTrue(server.count("POST api.example /api/kakin/android uuid=") >= 3);
	}
}
