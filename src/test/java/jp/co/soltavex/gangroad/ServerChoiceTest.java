/*
 * With SplashActivity.forceUpdate set, the splash asks for a server after its delay, and the
 * choice decides the environment AppUtils reports and where later calls go. Item 3 asks for a host
 * and port, after which every API call, from uuid creation to the top page URL, goes there. Item 0
 * stores a fixed host in default preferences. Pausing and resuming the splash must not show the
 * prompt twice.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The server choice of SplashActivity.forceUpdate. */
@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
		// Set before any launch so that the splash offers the choice.
		SplashActivity.forceUpdate = true;
	}

	@Test
	public void localServerTakesEveryApiCall() {
		SplashActivity splash = Host.launch();
		// 3.5 seconds of idle lets the splash reach the point where the choice dialog shows.
		Host.idleFor(3500);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(3);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		// The input dialog's view is the EditText itself.
		EditText text = (EditText) shadowOf(input).getView();
		text.setText(server.localHostPort());
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleFor(0);
		assertEquals(3, jp.co.soltavex.gangroad.tasks.AppUtils.getServerEnv());

		MainActivity main = Host.playSplashToEnd(splash);
		Host.waitUntil(() -> main.serverUrl != null);
		// The request log names the local server by host alone, without the port, as the uuid
		// count shows.
		String local = server.localHostPort().replaceFirst(":\\d+$", "");
		assertTrue(main.serverUrl.startsWith("http://" + server.localHostPort() + "/game/userid/top/" + main.uuid));
		assertEquals(1, server.count("GET " + local + " /api/uuid/create/"));
		// No request may reach api.example; the spaces around it match only the host field of a
		// line.
		assertTrue(server.received().stream().noneMatch(l -> l.contains(" api.example ")));
	}

	@Test
	public void pauseAndResumeAskForTheHostOnce() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Host.idleFor(1000);
		// Pausing and resuming after one second must not schedule a second prompt, so exactly one
		// dialog shows once the delay has passed.
		splash.pause().resume();
		Host.idleFor(3500);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void chosenHostIsStored() {
		SplashActivity splash = Host.launch();
		Host.idleFor(3500);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("dev.game-server.example",
				PreferenceManager.getDefaultSharedPreferences(splash).getString("host", null));
		// Item 0 maps to environment 0.
		assertEquals(0, jp.co.soltavex.gangroad.tasks.AppUtils.getServerEnv());
	}
}
