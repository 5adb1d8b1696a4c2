package jp.co.soltavex.gangroad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.VideoView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/**
 * The device's and the host's part of a run under Robolectric: mounted storage, media playback,
 * the system starting the app's services, the launcher, the clip reaching its end, and time
 * passing. The app's own code does the rest.
 */
final class Host {

	private static final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();

	/** A device as after install, and the stand-in server in its first state. */
	static StandInServer prepare() throws Exception {
		StandInServer server = StandInServer.start();
		server.reset();
		services.clear();
		// what a previous run left in the app's statics (one process per run on a device)
		MainActivity.isGameStarted = false;
		MainActivity.downloadCompleted = false;
		MainActivity.pendingItems.clear();
		MainActivity.inviteCode = null;
		SplashActivity.forceUpdate = false;
		SplashActivity.splashMode = 2;
		AppReceiver.priceList = null;
		AppReceiver.hasError = false;
		DownloadService.serviceRunning = false;

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		// this device has no Market billing service (version 2)
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		Intent download = new Intent(app, DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(download,
				new ComponentName(app, DownloadService.class), service(download).get().onBind(download));
		return server;
	}

	/** The launcher starts the app: SplashActivity, with the host dialog when forceUpdate is set. */
	static SplashActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/**
	 * The splash runs until its clip plays, then the clip reaches its end; the system opens the
	 * game screen from the intent that the splash started.
	 */
	static MainActivity playSplashToEnd(SplashActivity splash) {
		idleFor(3500 + 3000);
		VideoView video = (VideoView) splash.findViewById(R.id.video_view);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("the splash opened no game screen: " + next);
		}
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** From the launcher to the game screen with its top page loaded. */
	static MainActivity startGame() {
		MainActivity main = playSplashToEnd(launch());
		waitUntil(() -> main.serverUrl != null);
		return main;
	}

	/** The system runs the services the app started, each kept alive across its intents. */
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			service(intent).withIntent(intent).startCommand(0, 1);
		}
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<?> service(Intent intent) {
		String name = intent.getComponent().getClassName();
		if (!services.containsKey(name)) {
			try {
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return services.get(name);
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets background threads work and the main looper run until the condition holds (10 s at most). */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
