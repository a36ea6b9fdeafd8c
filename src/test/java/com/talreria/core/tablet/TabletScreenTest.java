/*
 * Runs the tablet main screen in landscape through its jobs on the sample content: tabs and
 * category buttons, opening entries of each data type, the map and its tools, search, and Back
 * through the navigation history. Every test starts through TabletHost.start and waits with
 * waitFor, because lists, content and images arrive from other threads; rows are found by their
 * titles in the sub-group pane. Private fields are read or cleared by reflection, to check that
 * timers and pollers stop and to build a screen that has no configuration. Intents the app starts
 * are read from Robolectric's shadows.
 */
package com.talreria.core.tablet;

import static com.talreria.core.tablet.TabletHost.content;
import static com.talreria.core.tablet.TabletHost.hasRow;
import static com.talreria.core.tablet.TabletHost.open;
import static com.talreria.core.tablet.TabletHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.qr.QRCodeScanActivity;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.tablet.fragment.SubGroupsFragment;
import com.talreria.core.tools.ShowPointsOverlay;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The tablet main screen in landscape, doing its jobs on the sample content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletScreenTest {
	/**
	 * Fragment id of the sub-group pane, which shows the lists in landscape.
	 */
	private static final int LIST = R.id.sub_groups;

	private static void back(MainActivity a) {
		// Only a key-down event is sent, straight to the activity; no key-up follows.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static Intent started() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A chooser is unwrapped to the intent it offers, so the phone, mail and SMS checks see
		// the intent itself either way.
		return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
	}

	@Test
	public void tabsSwitchTheSubGroupsBesideTheContent() throws Exception {
		ActivityController<MainActivity> c = TabletHost.start();
		MainActivity a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.sub_groups).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.showSubGroups).getVisibility());
		// The news category asks for collapsed groups; its background image is decoded at screen size.
		ExpandableListView list = TabletHost.list(a, LIST);
		assertFalse(list.isGroupExpanded(0));
		View data = a.findViewById(R.id.sub_groups).findViewById(R.id.dataContainer);
		// The background is set only after decoding, so the test polls until it is a
		// BitmapDrawable.
		waitFor("the list background", () -> data.getBackground() instanceof BitmapDrawable);
		assertEquals(16, ((BitmapDrawable) data.getBackground()).getBitmap().getWidth());

		TabletHost.tap(TabletHost.tab(a, 1));
		waitFor("the places tab", () -> hasRow(a, LIST, "Town museum") && content(a).contains("Boats, the Saturday market"));
		// After the switch, tab 1 is no longer clickable and tab 0 is.
		assertFalse(TabletHost.tab(a, 1).isClickable());
		assertTrue(TabletHost.tab(a, 0).isClickable());

		// The tab's second category button opens that category's list.
		TabletHost.tap(((ViewGroup) a.findViewById(R.id.categoriesContainer)).getChildAt(1));
		// Category buttons are counted from 0, so child 1 is the second.
		waitFor("the places list", () -> hasRow(a, LIST, "All places on the map"));
		// After the one-group map list, a group header closes its group again.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
		// The click on group 0's flat position toggles it, so the group was open and is now
		// closed.
		assertFalse(list.isGroupExpanded(0));

		// The events pager turns its cards on a timer, which stops when the screen is closed.
		TabletHost.tap(TabletHost.tab(a, 0));
		TabletHost.tap(((ViewGroup) a.findViewById(R.id.categoriesContainer)).getChildAt(2));
		waitFor("the events pager", () -> TabletHost.rows(a, LIST) instanceof CategoriesContentHorizontalListAdapter);
		Field timer = CategoriesContentHorizontalListAdapter.class.getDeclaredField("timer");
		timer.setAccessible(true);
		// The adapter is kept in a variable so the same object can be checked after the screen is
		// destroyed.
		Object events = TabletHost.rows(a, LIST);
		assertNotNull(timer.get(events));
		c.pause().stop().destroy();
		// The timer was set while the pager ran and is null after pause, stop and destroy.
		assertNull(timer.get(events));
	}

	@Test
	public void opensItemsOfEachDataType() throws Exception {
		ActivityController<MainActivity> c = TabletHost.start();
		MainActivity a = c.get();
		open(a, LIST, "Opening hours");
		waitFor("HTML content", () -> content(a).contains("Mon-Fri"));

		open(a, LIST, "Front desk");
		// These rows start phone, mail and SMS intents instead of changing the content pane.
		assertEquals("tel:+15551234", started().getDataString());
		open(a, LIST, "info@example.com");
		assertEquals("info@example.com", started().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		open(a, LIST, "+15551234");
		Intent sms = started();
		assertEquals("sms:+15551234", sms.getDataString());
		assertEquals("Please call me back", sms.getStringExtra("sms_body"));

		// A QR row scans; the scan's result is kept and shown in the tablet QR screen.
		open(a, LIST, "Scan a code");
		IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(QRCodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scanner's result is delivered by hand with the scanned text, its format and the
		// CONTENT_HEADER taken from the launching intent.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://example.com/trail")
				.putExtra("SCAN_RESULT_FORMAT", "URI").putExtra("CONTENT_HEADER", scan.intent.getSerializableExtra("CONTENT_HEADER")));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(TabletViewQRItem.class.getName(), view.getComponent().getClassName());
		TabletViewQRItem qr = Robolectric.buildActivity(TabletViewQRItem.class, view).setup().get();
		assertEquals("http://example.com/trail", ((TextView) qr.findViewById(R.id.content)).getText().toString());

		// The news list's adapter is kept so it can be checked after the group list replaces it.
		Object news = TabletHost.rows(a, LIST);
		open(a, LIST, "More events");
		waitFor("the group list", () -> hasRow(a, LIST, "Harbour concert"));
		// The list replaced stops its download poller, so it opens no finished file again.
		Field poller = CategoriesContentListAdapter.class.getDeclaredField("downloadStatusUpdateThread");
		poller.setAccessible(true);
		// A null poller on the replaced adapter shows its thread reference was cleared.
		assertNull(poller.get(news));
		// Back returns to the news list before the gallery row is opened.
		back(a);
		open(a, LIST, "Photo gallery");
		DownloadManager downloads = DownloadManager.getInstance(a);
		String guide = "http://localhost:8765/docs/guide.pdf";
		// Any earlier download of the guide is removed, so opening it must download again and show
		// the toast.
		if (downloads.getDownloadedFile(guide) != null) {
			downloads.removeFile(downloads.getDownloadedFile(guide));
		}
		open(a, LIST, "Visitor guide");
		waitFor("the document download", () -> downloads.getDownloadedFile(guide) != null);
		assertEquals(a.getString(R.string.fileWillOpenAutomatically), ShadowToast.getTextOfLatestToast());

		// The screen is left while a document's item and a list background still load: it closes
		// without either of them.
		Field images = Utils.class.getDeclaredField("imagesCache");
		images.setAccessible(true);
		Map<?, ?> decoded = (Map<?, ?>) images.get(null);
		CategoryContentList newsList = ((CategoriesContentListAdapter) news).getCategoryContentList();
		// Removing the news background from the decoded-image cache forces it to be decoded again;
		// its return to the cache marks the end of that load below.
		decoded.remove(newsList.getBackgroundImageSrc());
		open(a, LIST, "Visitor guide");
		((SubGroupsFragment) a.getSupportFragmentManager().findFragmentById(LIST)).setCategoryContentList(a.getApplicationConfiguration(), null, newsList);
		a.finish();
		// Sleeps on the real clock because the cache is filled off the main looper; a further
		// pause follows to let the remaining work reach the finished screen.
		while (!decoded.containsKey(newsList.getBackgroundImageSrc())) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		c.pause().stop().destroy();
		// Idling after destroy runs any queued callbacks against the destroyed screen; the test
		// passes if none of them throws.
		TabletHost.idle();
	}

	@Test
	public void showsTheMapWithItsTools() throws Exception {
		ActivityController<MainActivity> c = TabletHost.start();
		MainActivity a = c.get();
		TabletHost.tap(TabletHost.tab(a, 1));
		open(a, LIST, "Town museum");
		final MapView map = (MapView) a.findViewById(R.id.mapView);
		// The map replaces the web view once its center reaches the museum.
		waitFor("the museum on the map", () -> map.getVisibility() == View.VISIBLE && map.getMapCenter().getLatitudeE6() == 54322000);
		assertEquals(View.GONE, a.findViewById(R.id.contentWebView).getVisibility());

		// Away from the screen no location updates are asked for; back on it they are again, and
		// the map marks only the place it shows.
		LocationManager locations = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		c.pause();
		// While paused the location manager has no update listeners; after resume it has at least
		// one.
		assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
		c.resume();
		assertFalse(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
		open(a, LIST, "Harbour");
		waitFor("the harbour on the map", () -> map.getMapCenter().getLatitudeE6() == 54329000);
		int markers = 0;
		for (Overlay o : map.getOverlays()) {
			// Only ShowPointsOverlay layers add points; other overlays count zero, so a total of 1
			// means only the harbour is marked.
			markers += o instanceof ShowPointsOverlay ? ((ShowPointsOverlay) o).size() : 0;
		}
		assertEquals(1, markers);

		TabletHost.tap(a.findViewById(R.id.mapTools));
		PopupWindow tools = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(tools.isShowing());
		TabletHost.tap(tools.getContentView().findViewById(R.id.mapHome));
		// mapHome returns the map to its default center.
		waitFor("the default map", () -> map.getMapCenter().getLatitudeE6() == 54325000);

		TabletHost.tap(tools.getContentView().findViewById(R.id.mapLayers));
		AlertDialog layers = ShadowAlertDialog.getLatestAlertDialog();
		layers.getListView().performItemClick(null, 0, 0);
		TabletHost.tap(layers.getButton(DialogInterface.BUTTON_POSITIVE));
		TabletHost.idle();
		// Checking item 0 and pressing OK turns satellite on; idle lets the OK handling finish
		// first.
		assertTrue(map.isSatellite());
		// A cancelled dialog's checks are not kept: the next OK applies none of them.
		TabletHost.tap(tools.getContentView().findViewById(R.id.mapLayers));
		layers = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 is checked and then cancelled, and the next OK must still leave traffic off.
		layers.getListView().performItemClick(null, 2, 2);
		TabletHost.tap(layers.getButton(DialogInterface.BUTTON_NEGATIVE));
		TabletHost.tap(tools.getContentView().findViewById(R.id.mapLayers));
		TabletHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		TabletHost.idle();
		assertTrue(map.isSatellite() && !map.isTraffic());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(54.33);
		here.setLongitude(10.15);
		// A fix is fed to the content fragment directly instead of through the location manager.
		a.getContentEntryFragment().onLocationChanged(here);
		TabletHost.tap(tools.getContentView().findViewById(R.id.mapMe));
		// mapMe centers on that fix: 54.33 and 10.15 degrees become the GeoPoint microdegrees
		// 54330000 and 10150000, at zoom 18.
		assertEquals(new GeoPoint(54330000, 10150000).toString(), map.getMapCenter().toString());
		assertEquals(18, map.getZoomLevel());
	}

	@Test
	public void searchListsWhatMatches() throws Exception {
		ActivityController<MainActivity> c = TabletHost.start();
		MainActivity a = c.get();
		// newIntent delivers the search to the running activity instead of starting another one.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "museum"));
		waitFor("the search results", () -> hasRow(a, LIST, "Town museum") && !hasRow(a, LIST, "Opening hours"));
		ExpandableListView list = TabletHost.list(a, LIST);
		// Rows in search results hide their new icon.
		assertEquals(View.GONE, list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.newIcon).getVisibility());
		open(a, LIST, "Town museum");
		waitFor("the result on the map", () -> a.findViewById(R.id.mapView).getVisibility() == View.VISIBLE);
		// The search is a step: Back returns to the list it was made from.
		back(a);
		waitFor("the news again", () -> hasRow(a, LIST, "Opening hours"));

		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zeppelin"));
		// A query without matches leaves zero groups, and the pane's empty view shows the
		// no_results text.
		waitFor("no results", () -> list.getExpandableListAdapter().getGroupCount() == 0);
		TextView empty = (TextView) a.findViewById(R.id.sub_groups).findViewById(R.id.empty);
		assertEquals(a.getString(R.string.no_results), empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void backWalksTheNavigationHistory() throws Exception {
		MainActivity a = TabletHost.start().get();
		open(a, LIST, "Photo gallery");
		waitFor("the gallery", () -> hasRow(a, LIST, "Visitor guide"));
		// Category button 3 opens the alerts list within the current tab.
		TabletHost.tap(((ViewGroup) a.findViewById(R.id.categoriesContainer)).getChildAt(3));
		waitFor("the alerts", () -> hasRow(a, LIST, "Half-price ferry"));
		TabletHost.tap(TabletHost.tab(a, 1));
		waitFor("the map list", () -> hasRow(a, LIST, "Harbour"));
		View places = ((ViewGroup) a.findViewById(R.id.categoriesContainer)).getChildAt(1);
		TabletHost.tap(places);
		waitFor("the places", () -> hasRow(a, LIST, "All places on the map"));
		// Reloading the list shown (the timed Twitter refresh) adds no step.
		a.getHistorySupportManager().setListCid((CategoryConfiguration) places.getTag());

		// Back across the tab switches only the tab bar, each list shown once.
		back(a);
		// One Back leaves the places list for the map list it was opened from.
		waitFor("the map list again", () -> hasRow(a, LIST, "Harbour") && !hasRow(a, LIST, "All places on the map"));
		back(a);
		waitFor("the alerts again", () -> hasRow(a, LIST, "Half-price ferry"));
		// Back across the tab switch makes tab 0 the selected, unclickable tab again.
		assertFalse(TabletHost.tab(a, 0).isClickable());
		back(a);
		waitFor("the gallery again", () -> hasRow(a, LIST, "Visitor guide"));
		back(a);
		waitFor("the news again", () -> hasRow(a, LIST, "Opening hours"));

		// With no step left, Back asks before closing.
		back(a);
		AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(close.isShowing());
		TabletHost.tap(close.getButton(DialogInterface.BUTTON_POSITIVE));
		TabletHost.idle();
		assertTrue(a.isFinishing());

		// Before the configuration has arrived there is no menu yet, and Back asks before closing.
		MainActivity early = Robolectric.buildActivity(MainActivity.class).create().get();
		for (String name : new String[] {"historySupportManager", "applicationConfiguration"}) {
			Field f = MainActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(early, null);
		}
		// false from onCreateOptionsMenu means no menu is shown.
		assertFalse(early.onCreateOptionsMenu(new RoboMenu(early)));
		back(early);
		// A new dialog, not the one already confirmed above, must be showing.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != close && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
