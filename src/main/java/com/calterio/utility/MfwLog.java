/*
 * Static error and debug logging that forwards to android.util.Log under the given tag.
 */
package com.calterio.utility;

import android.util.Log;

/**
 * Log wrapper; a null message is logged as "null" instead of failing.
 */
public class MfwLog {

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		// The throwable's stack trace is logged along with the message.
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
