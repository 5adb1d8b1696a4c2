/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (see
 * GCMBaseIntentService): keeps the registration id the push service handed over.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";

	/** The id a registration stored, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("regId", registrationId).commit();
	}
}
