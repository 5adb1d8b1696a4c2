/*
 * Stand-in for Google Play services' advertising id client (AdvertisingIdClient), which no
 * registry serves as a jar: it answers with an advertising id made once for this install and
 * kept, and with ad tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

	public static Info getAdvertisingIdInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new Info(id, false);
	}

	/** The advertising id and whether the user limited ad tracking. */
	public static final class Info {

		private final String id;
		private final boolean limitAdTrackingEnabled;

		Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
