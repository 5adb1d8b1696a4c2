/*
 * Receives push messages and shows each one as a notification that opens SplashActivity; error and
 * registration callbacks are only logged. Notification ids are kept in the default preferences and
 * advanced by one per message. The previous id is cancelled first, so each new message replaces
 * the one before it.
 */
package jp.co.soltavex.gangroad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import jp.co.soltavex.gangroad.tasks.AppLog;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String TAG = GCMIntentService.class.getSimpleName();
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String errorId) {
        AppLog.info(TAG, "gcm.onError().message:" + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // A message without this extra gives null text.
        String message = intent.getStringExtra("message");
        AppLog.info(TAG, "gcm.onMessage().message:" + message);
        showNotification(message);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        AppLog.info(TAG, "gcm.onRegistered().registrationId:" + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        AppLog.info(TAG, "gcm.onUnregistered().registrationId:" + registrationId);
    }

    private void showNotification(String msg) {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// With no stored id the previous id is 0, so the first message cancels 0 and posts 1; a
    	// stored 4 cancels 4 and posts 5.
    	int prevNmId = pref.getInt("notification_id", 0);
    	int nmId = prevNmId + 1;
    	AppLog.info(TAG, "gcm.nmId:" + nmId);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        // FLAG_CANCEL_CURRENT with request code 0 replaces the earlier pending intent, so only the
        // newest tap intent stays valid.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 
                PendingIntent.FLAG_CANCEL_CURRENT);
        String title = getApplicationContext().getString(R.string.app_name);
        Notification notification = new NotificationCompat.Builder(this)
        		.setSmallIcon(R.drawable.ic_launcher)
        		.setTicker(title)
        		.setWhen(System.currentTimeMillis())
        		.setContentTitle(title)
        		.setContentText(msg)
        		.setContentIntent(pendingIntent)
        		.getNotification();
        // The notification is dismissed automatically when the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.cancel(prevNmId);
        notificationManager.notify(nmId, notification);
        pref.edit().putInt("notification_id", nmId).commit();
    }
}
