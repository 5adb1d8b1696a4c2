/*
 * Tests ReferrerSender and BillingSender against the collector host. A boot records a referrer row
 * in ReferrerDatabase, posts it once and marks it sent; a refused post leaves it unsent. A billing
 * row is posted with its fields and then drops out of the unsent list. The sent column holds the
 * strings "1" or "0", and posts counts collector requests containing a fragment.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.valdadex.BillingSender;
import com.valdadex.ReferrerDatabase;
import com.valdadex.ReferrerSender;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** Referrer and purchase records posted to the collector through ReferrerService. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

	private static final String PKG = "jp.co.soltavex.gangroad";

	private StandInServer server;
	private Application app;
	private ReferrerDatabase db;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
		app = RuntimeEnvironment.getApplication();
		// A second handle on the app's referrer database, used here to read the rows the senders
		// write and to insert a billing row.
		db = new ReferrerDatabase(app);
	}

	private long posts(String part) {
		return server.received().stream().filter(l -> l.startsWith("POST collector.example /") && l.contains(part)).count();
	}

	private String sent() {
		HashMap row = db.getReferrerMap(PKG, true);
		// An empty map means no referrer row exists yet, which is reported as null.
		return row.isEmpty() ? null : (String) row.get("sent");
	}

	/** A boot: the sender's action reaches the service, and what that starts has time to post. */
	private void boot() throws InterruptedException {
		// join waits for the sender thread, then the service it started runs; the half-second
		// sleep lets that work post, and the second run handles any service it started in turn.
		ReferrerSender sender = new ReferrerSender(app);
		sender.start();
		sender.join();
		Host.runStartedServices();
		Thread.sleep(500);
		Host.runStartedServices();
	}

	@Test
	public void bootIsRecordedPostedOnceAndMarkedSent() throws Exception {
		new ReferrerSender(app).start();
		Host.waitUntil(() -> "1".equals(sent()));
		// The first post carries the package name, version code 5 and version name 5.0.
		assertEquals(1, posts("&pkgname=" + PKG + "&vercode=5&vername=5.0&"));
		HashMap row = db.getReferrerMap(PKG, true);
		assertEquals("1", row.get("first_install"));

		// a later boot of the same version posts nothing more
		boot();
		// Still one post in total: the row is already marked sent for this version.
		assertEquals(1, posts("pkgname="));
	}

	@Test
	public void refusedPostStaysUnsent() throws Exception {
		// Dropping makes the collector refuse requests, so the post is attempted but fails.
		server.setDropping(true);
		boot();
		Host.waitUntil(() -> posts("pkgname=") > 0);
		// the dropped request reaches the service as a failed send
		Host.waitUntil(() -> ShadowLog.getLogsForTag("com.valdadex.ReferrerService").stream()
				.anyMatch(l -> l.msg.equals("com.valdadex.action.SEND_FAILED: nothing to do")));
		// sent stays "0" and the row is still listed as unsent, ready for a later boot.
		assertEquals("0", sent());
		assertFalse(db.getUnsentReferrer(PKG).isEmpty());
	}

	@Test
	public void purchaseRecordIsPostedAndMarkedSent() {
		new ReferrerSender(app).start();
		Host.waitUntil(() -> "1".equals(sent()));
		// The billing row must name the referer_id the boot created.
		String refererId = (String) db.getReferrerMap(PKG, true).get("referer_id");
		ContentValues billing = new ContentValues();
		billing.put("referer_id", refererId);
		billing.put("order_id", "GPA.5");
		billing.put("product_id", "jp.co.soltavex.gangroad.virtualmoney003");
		billing.put("purchase_time", "1700000000000");
		billing.put("purchase_state", 0);
		billing.put("developer_payload", "42");
		billing.put("sent", 0);
		assertTrue(db.insertBilling(billing));

		new BillingSender(app, null).start();
		// An empty unsent list shows the row was marked sent; the post carries each field in the
		// order it was put.
		Host.waitUntil(() -> db.getUnsentBillings(refererId).isEmpty());
		assertEquals(1, posts("referer_id=" + refererId + "&order_id=GPA.5&product_id=jp.co.soltavex.gangroad.virtualmoney003"
				+ "&purchase_time=1700000000000&purchase_state=0&developer_payload=42"));
	}
}
