/*
 * Runs a background service that polls content for each notification-group category on its own
 * Timer, and refreshes the home-screen widgets whenever stored content changes. onCreate waits for
 * the application configuration, either as the return value or through the callback, and passes it
 * to startNotificationListeners. That method cancels the current timers and schedules one per
 * notification-group category. Each timer task loads the category list, merges it into the saved
 * copy, and saves and broadcasts a widget update only on a first load or a change. onDestroy
 * clears the static running flag and cancels every timer.
 */
package com.talreria.core;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

	private static final String TAG = "NotificationService";

    /**
     * Static, so the configuration callback can read it and it is visible outside the instance;
     * set true in onCreate and false in onDestroy.
     */
    public static boolean running = false;

    /**
     * One Timer per scheduled notification group; startNotificationListeners replaces the whole
     * set and onDestroy empties it.
     */
    private HashSet<Timer> listeners = new HashSet<Timer>();
    private BaseAppHelper baseAppHelper;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        running = true;
        baseAppHelper = BaseAppHelper.getInstance(this);

        //network data is loaded synchronously from the timer tasks
        Utils.disableThreadPolicy();

        //start listeners once the application configuration is available,
        //either right away or later through the callback (not once the service is destroyed)
        ApplicationConfiguration ac = baseAppHelper.getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {

            public void onResult(ApplicationConfiguration applicationConfiguration) {
                // The callback can fire after onDestroy, and this check keeps it from scheduling
                // timers for a stopped service.
                if (running) {
                    startNotificationListeners(applicationConfiguration);
                }
            }
        });
        // A cached configuration is used at once; if the callback also fires later,
        // startNotificationListeners cancels these timers first, so no group is polled twice.
        if(ac != null) {
            startNotificationListeners(ac);
        }
        updateWidgets(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Cleared before the timers are cancelled so that a late configuration callback no longer
        // starts listeners.
        running = false;
        for(Timer listener : listeners) {
            listener.cancel();
        }
        listeners.clear();
        // Refreshes the widgets after the timers are gone, so they redraw once the service has
        // stopped.
        updateWidgets(getApplicationContext());
    }

    public static void updateWidgets(Context context) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, NotificationWidgetProvider.class);
        // Only widgets of NotificationWidgetProvider are asked to update; with none placed, for
        // example an empty array, no broadcast is sent.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);
        if(appWidgetIds != null && appWidgetIds.length > 0) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Synchronized because both onCreate and the configuration callback can call it; cancelling
     * before scheduling keeps at most one timer per notification group.
     */
    public synchronized void startNotificationListeners(ApplicationConfiguration ac) {
        //cancel all running listeners and clean list
        for(Timer t : listeners) {
            t.cancel();
        }
        listeners.clear();

        //now schedule new ones
        for(TabConfiguration t : ac.getTabs()) {
            for(CategoryConfiguration cc : t.getCategories()) {
                // Only categories flagged as notification groups get a timer; the other categories
                // of every tab are skipped.
                if(cc.isNotificationGroup()) {
                    scheduleNotificationGroup(cc);
                }
            }
        }
    }

    private void scheduleNotificationGroup(final CategoryConfiguration cc) {
        //from secs to msecs
        int periodMillis = cc.getNotificationCadence() * 1000;
        Log.i(TAG, "scheduleNotificationGroup " + cc.getKey() + " " + periodMillis);
        TimerTask updateCategoryTask = new TimerTask() {
            public void run() {
                try {
                    Log.i(TAG, "load data for " + cc.getKey());
                    // Runs on this group's Timer thread, not the main thread.
                    BaseAppHelper.getResourceManager().loadCategoryContentList(baseAppHelper.getSessionId(), cc.getKey(),
                            true, null, new XmlResourceLoadedCallback<CategoryContentList>() {

                        public void xmlResourceLoaded(CategoryContentList ccl) {
                            // A null list is ignored, so a failed load leaves the saved copy and
                            // the widgets as they were.
                            if (ccl != null) {

                                //retrieve old data first since new data is merged with it
                                CategoryContentList oldData = BaseAppHelper.getResourceManager().loadOldCategoryContentList(cc.getKey());

                                //if this is the first time we try to get data for this
                                //category then just save it and ignore
                                if (oldData == null) {
                                    //use new content
                                    BaseAppHelper.getResourceManager().saveCategoryContentList(cc.getKey(), ccl);
                                    updateWidgets(getApplicationContext());
                                    Log.i(TAG, "first time - ignore");
                                } else {
                                    //merge new data with old one
                                    boolean changed = BaseAppHelper.getResourceManager().merge(oldData, ccl);
                                    Log.i(TAG, "new data received changed=" + changed);
                                    if (changed) {
                                        BaseAppHelper.getResourceManager().saveCategoryContentList(cc.getKey(), oldData);
                                        updateWidgets(getApplicationContext());
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catching here keeps the Timer alive, because an exception escaping a
                    // TimerTask ends the Timer's thread and stops every later run for this group.
                    Log.e(TAG, "scheduleNotificationGroup", e);
                }
            }
        };
        Timer listener = new Timer();
        //wait 1 second before the first run
        listener.schedule(updateCategoryTask, 1000, periodMillis);
        listeners.add(listener);
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Returning null means the service cannot be bound; it runs only when started.
        return null;
    }

}
