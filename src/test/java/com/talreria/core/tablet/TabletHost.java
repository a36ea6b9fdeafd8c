package com.talreria.core.tablet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.talreria.core.ContentServiceStandIn;
import com.talreria.core.PhoneHost;
import com.talreria.core.R;
import com.talreria.core.model.ContentHeader;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test support: the host's part of starting the tablet app. It launches MainActivity under
 * Robolectric (the screen size comes from the test's qualifiers) and runs the main looper while the
 * app loads from the content service stand-in.
 */
final class TabletHost {
	private TabletHost() {
	}

	/** Runs the main looper until the condition holds (PhoneHost.waitFor). */
	static void waitFor(String what, BooleanSupplier condition) {
		PhoneHost.waitFor(what, condition);
	}

	/** Taps a view the way a user can: only when it is shown. */
	static void tap(View v) {
		// performClick fires even on hidden views, so a hidden target fails here instead.
		assertTrue("tapped view is not shown", v.getVisibility() == View.VISIBLE);
		v.performClick();
	}

	static void idle() {
		// Runs the main-looper tasks that are already due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the main screen and waits until it shows the sub-group list and the default content. */
	static ActivityController<MainActivity> start() throws Exception {
		ContentServiceStandIn.ensureRunning();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity a = c.get();
		// A non-null adapter means the sub-group list has loaded.
		waitFor("the main screen", () -> rows(a, R.id.sub_groups) != null && content(a).contains("Welcome"));
		return c;
	}

	static ExpandableListView list(MainActivity a, int fragmentId) {
		View v = a.getSupportFragmentManager().findFragmentById(fragmentId).getView();
		return (ExpandableListView) v.findViewById(R.id.categoriesListView);
	}

	static ExpandableListAdapter rows(MainActivity a, int fragmentId) {
		return list(a, fragmentId).getExpandableListAdapter();
	}

	/** The HTML the content pane shows last, or "" before any. */
	static String content(MainActivity a) {
		ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) a.findViewById(R.id.contentWebView)).getLastLoadDataWithBaseURL();
		// "" rather than null, so contains checks simply fail before any content loads.
		return d == null ? "" : d.data;
	}

	/** Whether a row with this title is in a sub-group list. */
	static boolean hasRow(MainActivity a, int fragmentId, String title) {
		ExpandableListAdapter l = rows(a, fragmentId);
		// A list with no adapter yet counts as having no such row.
		for (int g = 0; l != null && g < l.getGroupCount(); g++) {
			for (int c = 0; c < l.getChildrenCount(g); c++) {
				if (title.equals(((ContentHeader) l.getChild(g, c)).getTitle())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the row with this title in a sub-group list, as a tap on it does (its group opened first). */
	static void open(MainActivity a, int fragmentId, String title) {
		// Lists load asynchronously, so the row is awaited before it is looked up.
		waitFor("row " + title, () -> hasRow(a, fragmentId, title));
		ExpandableListView list = list(a, fragmentId);
		ExpandableListAdapter l = list.getExpandableListAdapter();
		for (int g = 0; g < l.getGroupCount(); g++) {
			for (int c = 0; c < l.getChildrenCount(g); c++) {
				if (title.equals(((ContentHeader) l.getChild(g, c)).getTitle())) {
					// A child of a collapsed group has no flat position, so its group is expanded
					// first.
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					return;
				}
			}
		}
	}

	static View tab(MainActivity a, int index) {
		return ((ViewGroup) a.findViewById(R.id.tabsContent)).getChildAt(index).findViewById(R.id.tabContent);
	}

	/** What the screen shows: the tabs, the sub-group list and the content pane. */
	static String describe(MainActivity a) {
		StringBuilder b = new StringBuilder("tabs: ").append(text(a.findViewById(R.id.tabsContent)));
		b.append("\nsub-groups: ").append(text(a.findViewById(R.id.categoriesContainer))).append('\n');
		ExpandableListView list = list(a, R.id.sub_groups);
		ExpandableListAdapter l = list.getExpandableListAdapter();
		assertNotNull(l);
		for (int g = 0; g < l.getGroupCount(); g++) {
			b.append("  ").append(text(l.getGroupView(g, true, null, list))).append('\n');
			for (int c = 0; c < l.getChildrenCount(g); c++) {
				b.append("    ").append(text(l.getChildView(g, c, false, null, list))).append('\n');
			}
		}
		b.append("content pane: ").append(text(a.findViewById(R.id.actionBar))).append('\n');
		// Tags become spaces and runs of spaces collapse: "<p>Hi</p><b>x</b>" gives " Hi  x " and
		// then "Hi x".
		return b.append("  ").append(content(a).replaceAll("<[^>]+>", " ").replaceAll(" +", " ").trim()).toString();
	}

	/** The visible texts of a view, joined (PhoneHost.text). */
	static String text(View v) {
		return PhoneHost.text(v);
	}
}
