/*
 * Stand-in for Google Play services' advertising id info (see a_2): a() is the id, b() whether
 * the user limited ad tracking.
 */
package com.google.android.a.a.a;

public class b_2 {

	private final String id;
	private final boolean limitAdTracking;

	b_2(String id, boolean limitAdTracking) {
		this.id = id;
		this.limitAdTracking = limitAdTracking;
	}

	public String a() {
		return id;
	}

	public boolean b() {
		return limitAdTracking;
	}
}
