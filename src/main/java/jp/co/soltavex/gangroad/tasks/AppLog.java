/*
 * Thin wrappers over android.util.Log. Each method writes at its level only while the shared
 * static enabled flag is true, so clearing that flag silences all of the app's logging at once.
 */
package jp.co.soltavex.gangroad.tasks;

import android.util.Log;

/**
 * Log output of the app over android.util.Log. Nothing is written while enabled is false.
 */
public class AppLog {

	public static boolean enabled = true;

	public static void debug(String tag, String msg) {
		if (enabled) {
			// Concatenating with "" turns a null msg into the text "null" instead of handing null
			// to Log.
			Log.d(tag, "" + msg);
		}
	}

	public static void debug(String tag, String msg, Throwable tr) {
		if (enabled) {
			Log.d(tag, "" + msg, tr);
		}
	}

	public static void info(String tag, String msg) {
		if (enabled) {
			Log.i(tag, "" + msg);
		}
	}

	public static void warn(String tag, String msg, Throwable tr) {
		if (enabled) {
			Log.w(tag, "" + msg, tr);
		}
	}

	public static void error(String tag, String msg) {
		if (enabled) {
			Log.e(tag, "" + msg);
		}
	}

	public static void error(String tag, String msg, Throwable tr) {
		if (enabled) {
			Log.e(tag, "" + msg, tr);
		}
	}
}
