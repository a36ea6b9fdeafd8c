package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test support: the host's part of starting the phone app. It launches the launcher activity under
 * Robolectric, hands each started activity on, and runs the main looper while the app loads.
 */
public final class PhoneHost {
	private PhoneHost() {
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is checked only after the condition, so a condition that holds late still
		// passes once more before the timeout.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs the work already posted to the main thread, so the condition sees
			// its effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// The sleep lets background threads such as loaders move on between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the activity started next by the app, checks its class and launches it. */
	public static <T extends Activity> T follow(Class<T> expected) {
		return followController(expected).get();
	}

	/** Like follow, handing back the controller that drives the activity's later lifecycle (pause, resume). */
	public static <T extends Activity> ActivityController<T> followController(Class<T> expected) {
		// A one-slot array lets the lambda hand back the intent it took.
		final Intent[] next = new Intent[1];
		// Each started activity is taken off the queue here, so an unexpected activity started in
		// between fails the class check instead of being skipped.
		waitFor("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, next[0]).setup();
	}

	/** Starts the app at its launcher activity and returns the home list once its rows are shown. */
	public static ListViewActivity startHome() throws Exception {
		ContentServiceStandIn.ensureRunning();
		// The device's free storage, which the first-run unpacking checks.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		ListViewActivity home = follow(ListViewActivity.class);
		waitForRows(home);
		return home;
	}

	public static ExpandableListAdapter rows(Activity activity) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.categoriesListView);
		assertNotNull(list);
		return list.getExpandableListAdapter();
	}

	public static void waitForRows(final Activity activity) {
		waitFor("list rows", () -> rows(activity) != null && rows(activity).getGroupCount() > 0);
	}

	/** Clicks the first list row whose texts contain the given text, as a tap on it does (its group opened first). */
	public static void clickRow(Activity activity, String text) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.categoriesListView);
		ExpandableListAdapter a = rows(activity);
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				// A view built without reuse, only to read its texts.
				View row = a.getChildView(g, c, false, null, list);
				if (text(row).contains(text)) {
					// The group is expanded first, since only a child of an expanded group has a
					// flat list position to click.
					list.expandGroup(g);
					list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), a.getChildId(g, c));
					return;
				}
			}
		}
		throw new AssertionError("no row with " + text + " in\n" + describe(activity));
	}

	/** What the screen shows: each visible text, by the id of its view. */
	public static String describe(Activity activity) {
		StringBuilder b = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		describe(activity.getWindow().getDecorView(), b);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.categoriesListView);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; a != null && g < a.getGroupCount(); g++) {
			b.append("  group: ").append(text(a.getGroupView(g, true, null, list))).append('\n');
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				b.append("    row: ").append(text(a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, list))).append('\n');
			}
		}
		return b.toString();
	}

	private static void describe(View v, StringBuilder b) {
		// The list's own views are skipped; its groups and rows are listed from the adapter below.
		if (v.getVisibility() != View.VISIBLE || v instanceof ExpandableListView) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Views without an id have no resource name to look up, so they get an empty label.
			String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
			b.append("  ").append(id).append(": ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	/** The visible texts of a view, joined. */
	public static String text(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			b.append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Children's texts are trimmed and empty ones dropped, then joined with " | ", as
				// in "sampletown | The harbour market opens…".
				String t = text(((ViewGroup) v).getChildAt(i)).trim();
				if (t.length() > 0) {
					b.append(b.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return b.toString();
	}
}
