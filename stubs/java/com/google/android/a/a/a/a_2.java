/*
 * Stand-in for Google Play services' advertising id client (com.google.android.a.a.a.a_2), which
 * no registry serves as a jar: it answers with an advertising id made once for this install and
 * kept, and with ad tracking not limited.
 */
package com.google.android.a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class a_2 {

	public static b_2 a(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new b_2(id, false);
	}
}
