/*
 * Follows the splash from launch to the game. The first launch checks the terminal list, records
 * install tracking and LTV data, and opens MainActivity on a touch of the clip; a later launch
 * relies on the stored check and opens the game when the clip ends. The other tests cover launches
 * that close early: the game already running, an unreachable server, an accelerometer named as an
 * emulator's, and an image cache version below 5.0, which wipes app files.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;

import jp.co.quanenix.sdk.util.storage.LocalFileStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The splash and the work it starts. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
	}

	@Test
	public void everyLaunchOpensGame() {
		// first launch: terminal check and set-up, then a touch on the clip
		SplashActivity first = Host.launch();
		// Both stored OK values show the first-launch work is done; the next launch relies on
		// device_chk.
		Host.waitUntil(() -> "OK".equals(first.getSharedPreferences("terminal_chk", 0).getString("device_chk", null))
				&& "OK".equals(first.getSharedPreferences("start_careward", 0).getString("install_tracking", "")));
		assertTrue(LocalFileStore.isInternalFileAvailable(first, "KEY_LTV_PARAMETER"));
		// After 3.5 seconds the clip is playing, and a single ACTION_DOWN at (10, 10) on the video
		// view is enough to skip it.
		Host.idleFor(3500);
		long now = SystemClock.uptimeMillis();
		first.findViewById(R.id.video_view).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(MainActivity.class.getName(),
				shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());

		// a later launch: the stored check registers no sensor listener; the clip's end opens the game
		SplashActivity later = Host.launch();
		MainActivity main = Host.playSplashToEnd(later);
		assertTrue(later.isFinishing());
		Host.waitUntil(() -> main.serverUrl != null);
	}

	@Test
	public void launchWhileGameRunsReturnsToIt() {
		Host.startGame();
		// isGameStarted is static, so a new splash sees the running game and sends the user back
		// to it within 300 ms.
		Host.waitUntil(() -> MainActivity.isGameStarted);
		SplashActivity splash = Host.launch();
		Host.idleFor(300);
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void unreachableTerminalListClosesSplash() {
		server.setDropping(true);
		SplashActivity splash = Host.launch();
		Host.waitUntil(splash::isFinishing);
		// The failure shows as a toast and no device_chk is stored, so the check runs again on the
		// next launch.
		assertEquals("Unable to connect to server.", ShadowToast.getTextOfLatestToast());
		assertNull(splash.getSharedPreferences("terminal_chk", 0).getString("device_chk", null));
	}

	@Test
	public void emulatorSensorClosesSplash() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensor).setName("BlueStacks Accelerometer");
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(sensor);
		// A sensor with an emulator's name makes the splash finish during the launch itself.
		assertTrue(Host.launch().isFinishing());
	}

	@Test
	public void imageCacheVersionBelowFiveClearsAppData() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File kept = new File(app.getFilesDir(), "kept");
		kept.createNewFile();
		// With version 5.0 the files are kept; 4.9 is below five, so that launch deletes the app's
		// files, kept among them.
		app.getSharedPreferences("gangroad_contents_img_cash", 0).edit().putString("version", "5.0").commit();
		Host.launch();
		assertTrue(kept.exists());

		app.getSharedPreferences("gangroad_contents_img_cash", 0).edit().putString("version", "4.9").commit();
		Host.launch();
		assertFalse(kept.exists());
	}
}
