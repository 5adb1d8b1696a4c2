/*
 * Stand-in for the CA Reward install-tracking SDK's set-up class (jp.co.CAReward_Ack.d), an ad
 * service that is not rebuilt: it keeps the settings the app gives it and logs the install
 * notification instead of sending it.
 */
package jp.co.CAReward_Ack;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class d {

	public static String a;
	public static String b;
	public static String c;
	public static int d;
	public static boolean e;
	public static String f;
	public static String i;

	public static void a(Context context, Intent intent) {
		Log.i("CAReward_Ack", "install tracking: appkey=" + a + " cid=" + b + " pid=" + c + " nor=" + d
				+ " mcwait=" + e + " cpi=" + f + " " + i);
	}
}
