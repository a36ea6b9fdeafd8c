/*
 * Keeps running counts of sessions and content views in the app's private preferences, and checks
 * after each increment whether to show a rate-the-app dialog. Both public entry points bump their
 * own counter first and then run the same check. That check reads both counters, the install time
 * and the rated flag from the same preferences file.
 */
package com.talreria.core.tools;

import java.util.Date;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.model.ApplicationConfiguration;

/**
 * Counts sessions and content views and asks the user to rate the app once the configured
 * triggers are met, the same way ListViewActivity does inline.
 */
public class AppRater {

	public static void newSession(Activity activity, ApplicationConfiguration ac) {
		count(activity, BaseAppHelper.APP_VISITED);
		showPromptIfDue(activity, ac);
	}

	public static void viewContent(Activity activity, ApplicationConfiguration ac) {
		count(activity, BaseAppHelper.CONTENT_VISITED);
		showPromptIfDue(activity, ac);
	}

	private static SharedPreferences prefs(Activity activity) {
		return activity.getSharedPreferences(BaseAppHelper.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the current count, defaulting to 0, and writes it back plus one; commit saves it
	 * synchronously before the check that follows.
	 */
	private static void count(Activity activity, String key) {
		SharedPreferences prefs = prefs(activity);
		prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();
	}

	private static void showPromptIfDue(final Activity activity, ApplicationConfiguration ac) {
		final SharedPreferences prefs = prefs(activity);
		// No stored install time counts as installed at the epoch, as in ListViewActivity.
		long timeElapsedSinceInstall = new Date().getTime()
				- prefs.getLong(BaseAppHelper.APP_INSTALL_TIMESTAMP, 0);
		// All five conditions must hold: not yet rated, prompting enabled, both counters at or
		// above their triggers, and the install time at least thirtyDayTimePeriod, scaled by 1000
		// to milliseconds, in the past. For example, with triggers 3 and 5, the third session
		// shows the dialog only if five content views were already counted.
		if (!prefs.getBoolean(BaseAppHelper.APP_RATED, false)
				&& ac.isAppStoreRatingPrompt()
				&& prefs.getInt(BaseAppHelper.APP_VISITED, 0) >= ac.getAppStoreRatingPromptSessionCountTrigger()
				&& prefs.getInt(BaseAppHelper.CONTENT_VISITED, 0) >= ac.getAppStoreRatingPromptContentCountTrigger()
				&& timeElapsedSinceInstall >= BaseAppHelper.thirtyDayTimePeriod * 1000L) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(ac.getAppStoreRatingPromptMessage())
					.setCancelable(false)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						// Cancel leaves APP_RATED unset, so the dialog returns on the next counted
						// session or view while the other conditions still hold.
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Set before the store page is opened, so from then on the first
							// condition fails and the prompt is not shown again.
							prefs.edit().putBoolean(BaseAppHelper.APP_RATED, true).commit();
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
									"market://details?id=" + activity.getApplicationContext().getPackageName())));
						}
					});
			builder.create().show();
		}
	}
}
