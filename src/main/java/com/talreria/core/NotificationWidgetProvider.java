package com.talreria.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Home screen widget that shows how many notifications are waiting, and whether the
 * notification service is running. NotificationService.updateWidgets triggers its updates.
 */
public class NotificationWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The count may arrive twice (cached and freshly loaded configuration); each result
		// redraws the widgets.
		BaseAppActivityHelper.getTotalNotificationCount(context, new BaseAppActivityHelper.NotificationCountResultHandler() {
			@Override
			public void onResult(int count) {
				// Each result builds a fresh RemoteViews, so every call sets the badge and both
				// icons in full.
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_widget);
				views.setTextViewText(R.id.badge, String.valueOf(count));
				// A count of zero hides the badge instead of showing "0".
				views.setViewVisibility(R.id.badge, count > 0 ? View.VISIBLE : View.GONE);
				// The service state is read when each count arrives, so a late second result also
				// shows the newer running state.
				boolean enabled = NotificationService.running;
				views.setViewVisibility(R.id.notify_enabled, enabled ? View.VISIBLE : View.GONE);
				views.setViewVisibility(R.id.notify_disabled, enabled ? View.GONE : View.VISIBLE);
				// Every widget id gets the same views.
				appWidgetManager.updateAppWidget(appWidgetIds, views);
			}
		});
	}
}
