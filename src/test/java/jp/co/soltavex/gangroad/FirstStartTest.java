/*
 * Runs the app from the launcher against a freshly reset StandInServer. It checks the first start,
 * a later start that shares the same app database, and a start while the server drops connections.
 * Request counts from server.count show which API calls the app made and how often.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.soltavex.gangroad.dao.InfoDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** First start, later starts, and the start without a server. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
	}

	@Test
	public void firstStartStoresUuidLoadsTopPageAndReportsDevice() throws Exception {
		MainActivity main = Host.startGame();
		String uuid = new InfoDao().getFirstInfo(main);
		assertEquals(main.uuid, uuid);
		String key = StandInServer.deviceKey(uuid);
		assertTrue(shadowOf(main.webView).getLastLoadedUrl()
				.startsWith("https://api.example/game/userid/top/" + uuid + "/" + key + "/169/"));
		// Device details, registration and the first poll are sent in the background, so the test
		// waits for all three.
		Host.waitUntil(() -> server.count("GET api.example /api/dinf/" + uuid + "/" + key + "/169/") == 1
				&& server.count("POST api.example /api/device/regist uuid=" + uuid + "&key=" + key) == 1
				&& server.count("GET api.example /api/poll/" + uuid) == 1);
		// A uuid was created exactly once during this start.
		assertEquals(1, server.count("GET api.example /api/uuid/create/169/"));

		// the polling asks every 4 s and ends with the action it is given
		server.queuePollAction(uuid, "action:nextPage/quest/list");
		Host.idleFor(4000);
		assertEquals("https://api.example/game/quest/list/" + uuid + "/" + key + "/169/en",
				shadowOf(main.webView).getLastLoadedUrl());
		Host.idleFor(8000);
		// The extra 8 seconds bring no third poll, so the count is the first poll plus the one
		// answered with the action.
		assertEquals(2, server.count("GET api.example /api/poll/" + uuid));
	}

	@Test
	public void laterStartReadsUuidFromDatabase() throws Exception {
		String uuid = Host.startGame().uuid;
		// prepare resets the server and the app's statics but not the database, so the second
		// start finds the stored uuid.
		Host.prepare();
		MainActivity again = Host.startGame();
		assertEquals(uuid, again.uuid);
		// Only the start of the request line is given, so the count covers any create request;
		// server.reset has already cleared the earlier one.
		assertEquals(0, server.count("GET api.example /api/uuid/create/"));
	}

	@Test
	public void noServerShowsOfflinePageAndRetryStartsAgain() {
		// The server drops every connection, so the start cannot reach the API.
		server.setDropping(true);
		MainActivity main = Host.playSplashToEnd(Host.launch());
		Host.waitUntil(() -> main.offlineMode);
		assertEquals("file:///android_asset/time_out.html", shadowOf(main.webView).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.dialog_title_connection_timout), shadowOf(dialog).getTitle());

		server.setDropping(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the retried start has a uuid and the reload dialog is gone.
		Host.waitUntil(() -> main.uuid != null && !main.reloadDialogShown);
		assertTrue(shadowOf(main.webView).getLastLoadedUrl().contains("/game/userid/top/" + main.uuid + "/"));
		assertFalse(new InfoDao().getFirstInfo(main).isEmpty());
	}
}
