/*
 * Runs on a background thread started by InitTask to register the device with the server. It
 * passes the uuid, the push registration id, the invite code, the device id, device and model
 * names, the SDK level, and a SHA-256 hash.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;

import jp.co.soltavex.gangroad.tasks.HashUtils;

/**
 * 端末情報の登録通信を行うRunnable
 *
 */
class ReportDeviceRunnable implements Runnable {

	final InitTask task;

	/**
	 * Constructor
	 *
	 * @param task the task
	 */
	ReportDeviceRunnable(final InitTask task) {
		this.task = task;
	}

	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		final TelephonyManager telephonyManager =
				(TelephonyManager) task.activity.getSystemService(Context.TELEPHONY_SERVICE);
		final String deviceId = telephonyManager.getDeviceId();
		// Unlike requestUuid, a null device id is not left out here; it enters the hash as the
		// text "null".
		final String hash = HashUtils.digest(deviceId + MainActivity.inviteCode + "YOUR_HASH_SALT", "SHA-256");
		task.activity.registerDevice(task.activity.uuid,
				GCMRegistrar.getRegistrationId(task.activity.getApplicationContext()),
				MainActivity.inviteCode, deviceId,
				Build.DEVICE + "_" + Build.MODEL, "" + Build.VERSION.SDK_INT, hash);
	}

}
