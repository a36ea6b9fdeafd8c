// Stand-in for the push service's logger (com.urbanairship), which can't be had here: the other
// push stand-ins log through it, only at logLevel (an android.util.Log priority) and above.
package com.urbanairship;

import android.util.Log;

public class Logger {

	public static int logLevel = Log.INFO;

	private static final String TAG = "UAirship";

	public static void log(int priority, String message) {
		if (priority >= logLevel) {
			Log.println(priority, TAG, message);
		}
	}
}
