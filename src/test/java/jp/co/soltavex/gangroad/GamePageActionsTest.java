/*
 * Feeds action: URLs, page-finished events and load errors straight into the game screen's
 * WebViewClient, as the WebView would, on a game already started against the StandInServer. Each
 * test then checks what the app did. That is the URL last loaded, the activity started, the dialog
 * shown, the players and preferences for sound, or the conversion requests the server received.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The action URLs of the game page, its CAMP conversions and its load errors. */
@RunWith(RobolectricTestRunner.class)
public class GamePageActionsTest {

	private StandInServer server;
	private MainActivity main;
	private WebView web;
	private WebViewClient client;
	private String ids;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
		main = Host.startGame();
		web = main.webView;
		// The client the app installed on the WebView, taken from its shadow so that its callbacks
		// can be called directly.
		client = shadowOf(web).getWebViewClient();
		// The suffix the app adds to game page paths: uuid, device key, 169 and en.
		ids = main.uuid + "/" + StandInServer.deviceKey(main.uuid) + "/169/en";
	}

	@Test
	public void pageMovesAndOpenings() {
		// true means the app handled the URL itself, so the WebView does not load it.
		assertTrue(client.shouldOverrideUrlLoading(web, "action:nextPage/quest/list"));
		assertEquals("https://api.example/game/quest/list/" + ids, shadowOf(web).getLastLoadedUrl());
		// nextPagePlus keeps the query string and moves it after the ids suffix, so
		// quest/detail?id=3 becomes quest/detail/<ids>?id=3.
		assertTrue(client.shouldOverrideUrlLoading(web, "action:nextPagePlus/quest/detail?id=3"));
		assertEquals("https://api.example/game/quest/detail/" + ids + "?id=3", shadowOf(web).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, "action:nextPage/callbackMovePagelegend"));
		assertEquals("https://api.example/game/legend/top/" + ids, shadowOf(web).getLastLoadedUrl());

		assertTrue(client.shouldOverrideUrlLoading(web, "action:openurl/https://example.org/news"));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/news", browser.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(web, "action:careward/token42"));
		// The offerwall is started from work posted to the main looper, which runs only once the
		// looper is idled.
		Host.idleFor(0);
		Intent offerwall = shadowOf(main).getNextStartedActivity();
		assertEquals("jp.co.CAReward_Media.CARMIntent", offerwall.getComponent().getClassName());
		assertEquals("token42", offerwall.getStringExtra("user_id"));

		assertTrue(client.shouldOverrideUrlLoading(web, "action:kakin?item_id=jp.co.soltavex.gangroad.virtualmoney001&user_id=7"));
		// A purchase request fills AppReceiver.priceList, which prepare had cleared, and asks the
		// user to confirm the item.
		assertEquals(6, AppReceiver.priceList.size());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertTrue(shadowOf(confirm).getMessage().toString().contains("virtualmoney001"));
	}

	@Test
	public void soundActions() {
		assertTrue(client.shouldOverrideUrlLoading(web, "action:playBGM/theme"));
		assertTrue(main.bgmPlayer.isPlaying());
		assertEquals("music_006", main.currentBgmPath);
		// The chosen BGM is remembered under last_play_local_filename in the play_bgm_setting
		// preferences.
		assertEquals("music_006", main.getSharedPreferences("play_bgm_setting", 0).getString("last_play_local_filename", null));
		// a name neither in the assets nor downloaded plays music_006 too; a downloaded one plays its file
		assertTrue(client.shouldOverrideUrlLoading(web, "action:playBGM/unknown"));
		assertEquals("music_006", main.currentBgmPath);
		assertTrue(client.shouldOverrideUrlLoading(web, "action:playBGM/legend_001"));
		// The downloaded file's name is read from legendPrefs under the BGM name.
		assertTrue(main.currentBgmPath.endsWith("/download/gangroad/info/" + main.legendPrefs.getString("legend_001", "?")));

		assertTrue(client.shouldOverrideUrlLoading(web, "action:playSE/effect/3000"));
		assertTrue(client.shouldOverrideUrlLoading(web, "action:playSE/se/1000"));
		assertEquals(2, main.sePlayers.size());
		// Players are kept in start order, so index 0 is the effect started first; the test
		// expects its source to be effect_1300.
		assertEquals("effect_1300", main.sePlayers.get(0).getSource());
		assertTrue(client.shouldOverrideUrlLoading(web, "action:stopAndPlaySEInDocuments/se/1100"));
		// stopAndPlaySEInDocuments stops every playing effect before starting the new one, which
		// leaves a single player.
		assertEquals(1, main.sePlayers.size());
		assertEquals("se_1100", main.sePlayers.get(0).getSource());
		assertTrue(client.shouldOverrideUrlLoading(web, "action:stopAllSE"));
		assertEquals(0, main.sePlayers.size());

		// a movie page loads in the WebView itself, with the BGM paused
		assertFalse(client.shouldOverrideUrlLoading(web, "https://api.example/game/movie?playMovieType=1"));
		assertFalse(main.bgmPlayer.isPlaying());
	}

	@Test
	public void finishedPagesSendTheirConversions() {
		client.onPageFinished(web, "https://api.example/game/regist/complete/" + ids);
		client.onPageFinished(web, "https://api.example/game/tutorial/complete/" + ids);
		// Conversions are sent in the background, so the test waits for both requests.
		Host.waitUntil(() -> server.count("GET sp.ca-mpr.jp /s/101/?cv=") == 2);
		assertTrue(server.received().contains("GET sp.ca-mpr.jp /s/101/?cv=1&i4sa="
				+ jp.co.b.a.tracking.CampCvTracking.getI4saParam(main).substring(5) + "&ex1=" + main.uuid
				+ "&ver=2.1&method=sendConversionWithOptions"));
		assertEquals(1, server.count("GET sp.ca-mpr.jp /s/101/?cv=2&"));
	}

	@Test
	public void loadErrorShowsOfflinePageAndRetryReloadsTop() {
		// The error is reported for a quest page, yet the retry below reloads the top page.
		client.onReceivedError(web, -2, "net::ERR", "https://api.example/game/quest/list/" + ids);
		assertEquals("file:///android_asset/time_out.html", shadowOf(web).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.dialog_msg_conection_timout), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reload triggered by the retry button runs on the main looper, hence the idle.
		Host.idleFor(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://api.example/game/userid/top/" + ids + "/"));
	}
}
