/*
 * Checks the push path: intents with the RECEIVE and REGISTRATION actions are broadcast to the
 * app, and the test runs the service that its receiver starts. A received message must leave
 * exactly one notification, replacing the earlier one, titled with the app name and opening
 * SplashActivity. A registration id must be stored by GCMRegistrar and then sent with the device
 * registration post when the game starts.
 */
package jp.co.soltavex.gangroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** A pushed message becomes a notification that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
		app = RuntimeEnvironment.getApplication();
	}

	/** The push service broadcasts to the app; the system runs the service that the app's receiver started. */
	private void push(Intent intent) {
		// The package name is added as the category before sending; idling delivers the broadcast,
		// and only then is there a started service to run.
		app.sendBroadcast(intent.addCategory("jp.co.soltavex.gangroad"));
		Host.idleFor(0);
		Host.runStartedServices();
	}

	@Test
	public void pushedMessageReplacesTheNotificationAndOpensTheApp() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Event starts"));
		Host.waitUntil(() -> shadowOf(manager).size() == 1);
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Boss appears"));
		// The second message is awaited by notification id 2, the id the app posts under.
		Host.waitUntil(() -> shadowOf(manager).getNotification(2) != null);

		// Still one notification: the second message replaced the first under the same id instead
		// of adding another.
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getNotification(2);
		assertEquals("Boss appears", shadowOf(notification).getContentText());
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals(SplashActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void registrationIdGoesWithTheDeviceRegistration() {
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		// Waiting on GCMRegistrar makes sure the id is stored before the game starts, so the
		// registration post can include it.
		Host.waitUntil(() -> "reg-1".equals(com.google.android.gcm.GCMRegistrar.getRegistrationId(app)));
		MainActivity main = Host.startGame();
		Host.waitUntil(() -> server.count("POST api.example /api/device/regist") > 0);
		// The post must begin with the uuid and carry reg_id between other parameters, hence the
		// ampersands on both sides.
		assertTrue(server.received().stream().anyMatch(
				l -> l.startsWith("POST api.example /api/device/regist uuid=" + main.uuid) && l.contains("&reg_id=reg-1&")));
	}
}
