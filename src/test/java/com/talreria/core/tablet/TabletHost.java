package com.talreria.core.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talreria.core.ContentServiceStandIn;
import com.talreria.core.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support: the host's part of starting the tablet app. It launches MainActivity under
 * Robolectric (the screen size comes from the test's qualifiers) and runs the main looper while the
 * app loads from the content service stand-in.
 */
final class TabletHost {
	private TabletHost() {
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Launches the main screen and waits until it shows the tabs, the sub-group list and the content. */
	static ActivityController<MainActivity> start() throws Exception {
		ContentServiceStandIn.ensureRunning();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity a = c.get();
		waitFor("the main screen", () -> a.getHistorySupportManager() != null && rows(a, R.id.sub_groups) != null
				&& a.getContentEntryFragment().getView().findViewById(R.id.contentWebView).getVisibility() == View.VISIBLE);
		return c;
	}

	static ExpandableListAdapter rows(MainActivity a, int fragmentId) {
		View v = a.getSupportFragmentManager().findFragmentById(fragmentId).getView();
		return ((ExpandableListView) v.findViewById(R.id.categoriesListView)).getExpandableListAdapter();
	}

	/** What the screen shows: the tabs, the sub-group list and the content pane. */
	static String describe(MainActivity a) {
		StringBuilder b = new StringBuilder("tabs:");
		ViewGroup tabs = (ViewGroup) a.findViewById(R.id.tabsContent);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			b.append(" [").append(text(tabs.getChildAt(i))).append(']');
		}
		b.append("\nsub-groups:\n");
		ExpandableListAdapter l = rows(a, R.id.sub_groups);
		for (int g = 0; l != null && g < l.getGroupCount(); g++) {
			b.append("  ").append(text(l.getGroupView(g, true, null, null))).append('\n');
			for (int c = 0; c < l.getChildrenCount(g); c++) {
				b.append("    ").append(text(l.getChildView(g, c, false, null, null))).append('\n');
			}
		}
		b.append("content pane:\n  ").append(text(a.getContentEntryFragment().getView().findViewById(R.id.actionBar))).append('\n');
		android.webkit.WebView web = (android.webkit.WebView) a.findViewById(R.id.contentWebView);
		b.append("  ").append(shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data);
		return b.toString();
	}

	/** The visible texts of a view, joined. */
	static String text(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			b.append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = text(((ViewGroup) v).getChildAt(i)).trim();
				if (t.length() > 0) {
					b.append(b.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return b.toString();
	}
}
