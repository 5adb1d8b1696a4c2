/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (see
 * GCMBaseIntentService): the app declares it in its manifest, and it hands the push service's
 * RECEIVE and REGISTRATION broadcasts on to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
	}
}
