/*
 * Stand-in for the Facebook SDK's install notification (com.b.ad), an ad service that is not
 * rebuilt: it logs the install instead of publishing it.
 */
package com.b;

import android.content.Context;
import android.util.Log;

public class ad {

	public static void a(Context context, String applicationId) {
		Log.i("ad", "publish install: " + applicationId + " " + context.getPackageName());
	}
}
