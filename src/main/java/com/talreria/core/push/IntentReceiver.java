package com.talreria.core.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the push library's intents. An opened notification brings up the app at its launcher
 * activity; the other intents are only logged.
 */
public class IntentReceiver extends BroadcastReceiver {
	private static final String TAG = "IntentReceiver";
	private static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "Received intent: " + action);
		if (ACTION_NOTIFICATION_OPENED.equals(action)) {
			// Gives null when the package has no launcher activity; then nothing is started.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (launch != null) {
				// A receiver's context is not an activity, so starting an activity from it needs a
				// new task.
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launch);
			}
		}
	}
}
