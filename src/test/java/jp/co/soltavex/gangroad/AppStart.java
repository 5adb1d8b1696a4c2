/*
 * Drives one full app start as a console program. main runs the nested Robolectric test through
 * JUnitCore, prints any failure traces, and exits with status 0 on success or 1 otherwise. The
 * test goes from the launcher through the splash clip to the game screen and waits for the server
 * URL. It then lets time pass for the first poll and the download service, printing each step
 * along with any dialog or toast that is showing.
 */
package jp.co.soltavex.gangroad;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The start: runs the app under Robolectric from its launcher activity against the stand-in
 * server, doing only the host's part, and prints what each screen shows. README: mvn -q
 * test-compile exec:exec@start
 */
public final class AppStart {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {

		@Test
		public void start() throws Exception {
			StandInServer server = Host.prepare();
			SplashActivity splash = Host.launch();
			show("splash", splash.findViewById(R.id.view_flipper).getClass().getSimpleName() + " shown");
			MainActivity main = Host.playSplashToEnd(splash);
			show("splash", "clip ended, game screen started: " + main.getClass().getSimpleName());
			Host.waitUntil(() -> main.serverUrl != null);
			show("game", "uuid " + main.uuid);
			// Four seconds of main-looper time, which is the game screen's polling interval.
			Host.idleFor(4000);
			Host.waitUntil(() -> !DownloadService.serviceRunning);
			show("game", "page " + shadowOf(main.webView).getLastLoadedUrl());
			show("game", "requests served: " + server.received().size());
		}

		private static void show(String screen, String what) {
			System.out.println("[" + screen + "] " + what);
			// The latest dialog and toast may come from an earlier step. The dialog is printed
			// only while it still shows, but the toast is printed whenever one was ever shown.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				ShadowAlertDialog shadow = shadowOf(dialog);
				System.out.println("[" + screen + "] dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
			}
			Toast toast = ShadowToast.getLatestToast();
			if (toast != null) {
				System.out.println("[" + screen + "] toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
