// Stand-in for the push service's client (com.urbanairship.push), which can't be had here: no
// device registration or remote delivery. It keeps the notification builder, the app's intent
// receiver and the user's push preferences, and deliver(...)/open(...) play a push locally: a
// notification built from the builder's ids, and the received/opened broadcasts to the receiver.
package com.urbanairship.push;

import java.util.Date;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;

public class PushManager {

	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

	static final String CHANNEL_ID = "push";

	private static PushManager shared;

	private CustomPushNotificationBuilder builder;
	private Class<?> intentReceiver;
	private int nextNotificationId = 1000;

	public static synchronized PushManager shared() {
		if (shared == null) {
			shared = new PushManager();
		}
		return shared;
	}

	public void setNotificationBuilder(CustomPushNotificationBuilder builder) {
		this.builder = builder;
	}

	/** The BroadcastReceiver class sent the received and opened broadcasts. */
	public void setIntentReceiver(Class<?> receiver) {
		this.intentReceiver = receiver;
	}

	public static void enablePush() {
		shared().getPreferences().setPushEnabled(true);
	}

	public static void disablePush() {
		shared().getPreferences().setPushEnabled(false);
	}

	/** The preferences of the application given to UAirship.takeOff. */
	public PushPreferences getPreferences() {
		return new PushPreferences(UAirship.shared().getApplicationContext());
	}

	/**
	 * Plays a push with the given alert text: unless push is disabled, posts a notification built
	 * from the builder's layout and ids (sound and vibration as the preferences say, none in quiet
	 * time; opening it sends NOTIFICATION_OPENED), then sends PUSH_RECEIVED to the intent receiver.
	 * Returns the notification id, or -1 when push is disabled.
	 */
	public synchronized int deliver(Context context, String alert) {
		Context app = context.getApplicationContext();
		PushPreferences prefs = new PushPreferences(app);
		if (!prefs.isPushEnabled()) {
			Logger.log(Log.INFO, "push disabled, dropped: " + alert);
			return -1;
		}
		int id = nextNotificationId++;
		CharSequence title = app.getApplicationInfo().loadLabel(app.getPackageManager());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
				NotificationManager.IMPORTANCE_DEFAULT));

		Notification.Builder nb = new Notification.Builder(app, CHANNEL_ID)
				.setContentTitle(title)
				.setContentText(alert)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
		int icon = app.getApplicationInfo().icon;
		if (builder != null) {
			if (builder.statusBarIconDrawableId != 0) {
				icon = builder.statusBarIconDrawableId;
			}
			if (builder.layout != 0) {
				RemoteViews views = new RemoteViews(app.getPackageName(), builder.layout);
				views.setImageViewResource(builder.layoutIconId, builder.layoutIconDrawableId);
				views.setTextViewText(builder.layoutSubjectId, title);
				views.setTextViewText(builder.layoutMessageId, alert);
				nb.setCustomContentView(views);
			}
		}
		nb.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat);
		if (!prefs.isInQuietTime(new Date())) {
			nb.setDefaults((prefs.isSoundEnabled() ? Notification.DEFAULT_SOUND : 0)
					| (prefs.isVibrateEnabled() ? Notification.DEFAULT_VIBRATE : 0));
		}
		if (intentReceiver != null) {
			nb.setContentIntent(PendingIntent.getBroadcast(app, id,
					receiverIntent(app, ACTION_NOTIFICATION_OPENED, alert, id),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		nm.notify(id, nb.build());

		if (intentReceiver != null) {
			app.sendBroadcast(receiverIntent(app, ACTION_PUSH_RECEIVED, alert, id));
		}
		return id;
	}

	/** Plays the user opening a push's notification; false when no intent receiver is set. */
	public synchronized boolean open(Context context, String alert) {
		if (intentReceiver == null) {
			return false;
		}
		Context app = context.getApplicationContext();
		app.sendBroadcast(receiverIntent(app, ACTION_NOTIFICATION_OPENED, alert, 0));
		return true;
	}

	private Intent receiverIntent(Context app, String action, String alert, int id) {
		return new Intent(action).setClass(app, intentReceiver)
				.putExtra(EXTRA_ALERT, alert)
				.putExtra(EXTRA_NOTIFICATION_ID, id);
	}
}
