/*
 * Drives the app under Robolectric the way a user reaches its screens. Each test starts the home
 * screen through PhoneHost, then taps tabs, rows and menu entries, and uses follow to pick up the
 * activity that was started. It then checks what the map overlays, list rows, dialogs, toasts and
 * managers hold. Loading that happens later is handled by polling with waitFor, so each assertion
 * after a waitFor relies on the condition it waited for. The static helpers at the end find views
 * by tag and text, read list rows whether or not they are laid out, confirm dialogs and count
 * route overlays.
 */
package com.talreria.core;

import static com.talreria.core.PhoneHost.follow;
import static com.talreria.core.PhoneHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.talreria.core.driving.RouteOverlay;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.Pin;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.qr.QRCodeScanActivity;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.PinManager;
import com.talreria.core.resources.QRManager;
import com.sun.net.httpserver.HttpServer;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen, the tools screens, QR scanning and the push preferences, reached as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MapAndToolsTest {
	/**
	 * The Robolectric application context, used for system services and for the singleton managers
	 * the tests seed and inspect.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void mapShowsTheListThenAnItemWithPinsLayersOwnLocationAndRoute() throws Exception {
		// The route step at the end of this test asks the directions service for a path, so that
		// service has to be running before the map is reached.
		ContentServiceStandIn.ensureDirectionsRunning();
		// A GPS fix at 54.31, 10.12 is set as the last known location with the provider enabled,
		// so the map finds an own position. Later it is expected as GeoPoint(54310000, 10120000),
		// which is the degrees times one million.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(54.31);
		here.setLongitude(10.12);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		// The Places tab opens its map category: every point of the configured map list.
		ListViewActivity home = PhoneHost.startHome();
		tap(home, TabConfiguration.class, "Places");
		// follow returns the activity that the previous one just started.
		final MapViewActivity list = follow(MapViewActivity.class);
		// Centred between the harbour and the museum.
		waitFor("the list's points", () -> titles(list).containsAll(Arrays.asList("Harbour", "Town museum"))
				&& ((MapView) list.findViewById(R.id.mapView)).getMapCenter().equals(new GeoPoint(
						(point(list, "Harbour").getLatitudeE6() + point(list, "Town museum").getLatitudeE6()) / 2,
						(point(list, "Harbour").getLongitudeE6() + point(list, "Town museum").getLongitudeE6()) / 2)));
		// Read only after the wait, since the overlay items arrive after the activity is created;
		// it is used later to check centring and to tap the marker.
		GeoPoint harbour = point(list, "Harbour");

		// Its Places list opens one point on the map, centred there with its marker and the own position.
		tap(list, CategoryConfiguration.class, "Places");
		ListViewActivity places = follow(ListViewActivity.class);
		// The rows load after the activity starts, so clickRow must wait for the adapter to fill.
		PhoneHost.waitForRows(places);
		PhoneHost.clickRow(places, "Harbour");
		final MapViewActivity map = follow(MapViewActivity.class);
		final MapView mv = (MapView) map.findViewById(R.id.mapView);
		// Both the marker and the centring can land after creation, so the condition polls for
		// both together.
		waitFor("the harbour", () -> titles(map).contains("Harbour") && harbour.equals(mv.getMapCenter()));
		// Only the chosen point is shown, not the rest of the list.
		assertFalse(titles(map).contains("Town museum"));
		// The own position is an overlay item titled with the currentLocation string.
		GeoPoint me = point(map, map.getString(R.string.currentLocation));
		assertEquals(new GeoPoint(54310000, 10120000), me);

		// The "me" menu entry re-centres on the own position at zoom level 18.
		shadowOf(map).clickMenuItem(R.id.mapMe);
		assertEquals(me, mv.getMapCenter());
		assertEquals(18, mv.getZoomLevel());

		// A pin dropped at the own position is stored and shown (one without a title is not); tapping it
		// offers to delete it.
		int pins = map.pinsOverlay.size();
		// A title of only spaces is refused with a toast, and the overlay count stays at pins.
		assertEquals(pins, dropPin(map, "  "));
		assertEquals(map.getString(R.string.drop_pin_text_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(pins + 1, dropPin(map, "Meet here"));
		assertTrue(pinTitles().contains("Meet here"));
		// Deleting a pin keeps another of the same title elsewhere.
		Location there = new Location(here);
		there.setLatitude(54.4);
		map.onLocationChanged(there);
		assertEquals(pins + 2, dropPin(map, "Meet here"));
		map.onLocationChanged(here);
		assertTrue(mv.tap(me));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(pins + 1, map.pinsOverlay.size());
		assertEquals(1, Collections.frequency(pinTitles(), "Meet here"));

		// Layers: satellite and traffic on, applied to the map and kept.
		shadowOf(map).clickMenuItem(R.id.mapLayers);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Entries 0 and 2 are toggled. The asserts map them to satellite and traffic, with entry 1
		// as street view. Utils.getMapMode stores them in that order, so the stored value is
		// {true, false, true}.
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(2);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(mv.isSatellite() && !mv.isStreetView() && mv.isTraffic());
		assertArrayEquals(new boolean[] {true, false, true}, Utils.getMapMode(app));
		// Cancel leaves the layers as they were.
		shadowOf(map).clickMenuItem(R.id.mapLayers);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Entry 1 is toggled and then cancelled, so the activity's layers array keeps the values
		// saved by the previous dialog.
		shadowOf(dialog).clickOnItem(1);
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new boolean[] {true, false, true}, map.layers);

		// Tapping the harbour and choosing the path asks the directions service for the route.
		assertTrue(mv.tap(harbour));
		// Entry 0 of the marker's dialog asks for the path from the own position.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The route is drawn as two RouteOverlay segments, and a toast reports the distance ending
		// in " km".
		waitFor("the route", () -> routeSegments(mv) == 2);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" km"));
	}

	@Test
	public void geoListMapWithoutOwnLocationSaysSo() throws Exception {
		// Robolectric gives each test fresh shadows, so no last known location is set here and the
		// own position stays unknown.
		ListViewActivity home = PhoneHost.startHome();
		tap(home, TabConfiguration.class, "Places");
		tap(follow(MapViewActivity.class), CategoryConfiguration.class, "Places");
		ListViewActivity places = follow(ListViewActivity.class);
		PhoneHost.waitForRows(places);
		// This row opens the map with every point of the list rather than a single one.
		PhoneHost.clickRow(places, "All places on the map");
		final MapViewActivity map = follow(MapViewActivity.class);
		waitFor("the list's points", () -> titles(map).containsAll(Arrays.asList("Harbour", "Town museum")));
		String unknown = map.getString(R.string.ownLocationUnknown);
		shadowOf(map).clickMenuItem(R.id.mapMe);
		assertEquals(unknown, ShadowToast.getTextOfLatestToast());
		// Reset so that the next assertion sees the toast raised by the pin entry, not the one
		// left over from the "me" entry.
		ShadowToast.reset();
		shadowOf(map).clickMenuItem(R.id.mapPin);
		assertEquals(unknown, ShadowToast.getTextOfLatestToast());
		MapView mv = (MapView) map.findViewById(R.id.mapView);
		mv.tap(point(map, "Harbour"));
		// Choosing the second entry with no own position ends in the pathUnavailable toast and
		// adds no route overlay.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("no path", () -> map.getString(R.string.pathUnavailable).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, routeSegments(mv));
	}

	@Test
	public void toolsListAndRemoveBookmarks() throws Exception {
		// The bookmark is saved directly through the manager before the tools screen opens, so the
		// list reads it on creation.
		Bookmark b = new Bookmark();
		b.setId("museum");
		b.setTitle("Town museum");
		b.setSummary("Local history");
		BookmarkManager.getInstance(app).saveBookmark(b);
		ToolsActivity tools = tools(PhoneHost.startHome(), "Bookmarks").get();
		assertTrue(rows(tools).toString(), rows(tools).contains("Town museum | Local history"));
		remove(tools, "Town museum");
		// Removing the row goes through to the stored bookmarks as well as the list.
		assertFalse(BookmarkManager.getInstance(app).isBookmarked("museum"));

		// A briefcase key without a list of its own shows no menu.
		Intent other = new Intent(app, ToolsActivity.class).putExtra(ToolsActivity.TOOLS_ACTION_PARAM, "Notifications");
		// Built directly with the extra rather than through the home menu; a false return from
		// onCreateOptionsMenu means no options menu is shown.
		ToolsActivity none = Robolectric.buildActivity(ToolsActivity.class, other).setup().get();
		assertFalse(none.onCreateOptionsMenu(new RoboMenu(none)));
	}

	@Test
	public void toolsAddAndDeleteNotes() throws Exception {
		ActivityController<ToolsActivity> c = tools(PhoneHost.startHome(), "Notes");
		ToolsActivity tools = c.get();
		// Add opens the note editor. The controller is paused to stand for the list going into the
		// background, and resumed after the editor finishes so the list reloads.
		shadowOf(tools).clickMenuItem(R.id.add_menu);
		c.pause();
		EditNotesActivity edit = follow(EditNotesActivity.class);
		((EditText) edit.findViewById(R.id.NoteText)).setText(" \n ");
		edit.findViewById(R.id.back).performClick();
		assertEquals(edit.getString(R.string.noteEmpty), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.NoteText)).setText("Bring an umbrella\nIt rains at the harbour");
		edit.findViewById(R.id.back).performClick();
		assertTrue(edit.isFinishing());
		c.resume();
		// The row starts with the note's first line and " | Edited ", so the match is by prefix
		// rather than the full text.
		int at = indexOf(tools, "Bring an umbrella | Edited ");

		// Opened again from the list, the note is deleted from its own screen.
		ListView lv = (ListView) tools.findViewById(R.id.contentListView);
		// performItemClick needs a row view, so the adapter builds one at that position.
		lv.performItemClick(lv.getAdapter().getView(at, null, lv), at, at);
		c.pause();
		edit = follow(EditNotesActivity.class);
		assertEquals("Bring an umbrella\nIt rains at the harbour", ((EditText) edit.findViewById(R.id.NoteText)).getText().toString());
		// Mailed while the configuration is not loaded (a loader thread may bring it back meanwhile), the note still goes.
		Field cached = BaseAppHelper.class.getDeclaredField("applicationConfiguration");
		cached.setAccessible(true);
		Object ac = cached.get(null);
		// The static field is nulled through reflection and put back in finally, so later tests
		// still see the loaded configuration even if the click throws.
		cached.set(null, null);
		try {
			edit.findViewById(R.id.email).performClick();
		} finally {
			cached.set(null, ac);
		}
		// The mail is started as a chooser, and the real mail intent travels as its EXTRA_INTENT.
		Intent mail = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body is the note text, a blank line, and then the shareTextPostfix string.
		assertTrue(body, body.startsWith("Bring an umbrella\nIt rains at the harbour\n\n") && body.endsWith(edit.getString(R.string.shareTextPostfix)));
		shadowOf(edit).clickMenuItem(R.id.delete_menu);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		c.resume();
		assertFalse(rows(tools).toString().contains("Bring an umbrella"));
	}

	@Test
	public void toolsAddPasskeysButListOnlyVisibleOnes() throws Exception {
		ActivityController<ToolsActivity> c = tools(PhoneHost.startHome(), "Passkeys");
		ToolsActivity tools = c.get();
		// SAMPLETOWN is listed before anything is added.
		assertTrue(rows(tools).toString(), rows(tools).contains("SAMPLETOWN"));
		// Each key is added through the editor; the one containing "||" is stored but kept out of
		// the list.
		for (String key : new String[] {"HARBOUR7", "hidden-trail||GULL"}) {
			shadowOf(tools).clickMenuItem(R.id.add_menu);
			c.pause();
			EditPasskeyActivity edit = follow(EditPasskeyActivity.class);
			((EditText) edit.findViewById(R.id.KeyText)).setText(key);
			edit.findViewById(R.id.back).performClick();
			assertTrue(edit.isFinishing());
			c.resume();
		}
		PasskeysManager pm = PasskeysManager.getInstance(app);
		assertTrue(pm.havePasskey("hidden-trail||GULL"));
		// The stored "||" key does not appear in any row, while havePasskey still finds it.
		assertFalse(rows(tools).toString(), rows(tools).toString().contains("GULL"));
		remove(tools, "HARBOUR7");
		assertFalse(pm.havePasskey("HARBOUR7"));
		// Clears the swappable passkey held by the manager before the test ends.
		pm.removeSwappablePasskey();
	}

	@Test
	public void documentsListFilesAndShowADownloadInProgress() throws Exception {
		// The latch holds the server in the middle of a response. Each request announces 2048
		// bytes, sends and flushes 1024, then blocks until release or 20 seconds before sending
		// the rest.
		final CountDownLatch release = new CountDownLatch(1);
		// Port 0 binds a free port on loopback; base reads the real port back from the server.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 2048);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[1024]);
				out.flush();
				release.await(20, TimeUnit.SECONDS);
				out.write(new byte[1024]);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort() + "/docs/";
			ListViewActivity home = PhoneHost.startHome();
			final DownloadManager dm = DownloadManager.getInstance(app);
			// Two downloads are queued. The first stalls at 1024 of 2048 bytes, which shows as
			// 50%, and the second waits behind it.
			dm.downloadAndSave(base + "timetable.pdf");
			dm.downloadAndSave(base + "walks.pdf");
			waitFor("half the timetable", () -> dm.getAlreadyDownloaded() == 1024);
			// The tools screen opens only once the first half has arrived, so the progress row can
			// reach 50%.
			final ToolsActivity tools = tools(home, "Documents").get();
			// The bundled logo is listed with the download under way and the one waiting.
			waitFor("the progress", () -> rows(tools).contains("timetable.pdf | Downloading… 50%"));
			// logo.png is the bundled file and is listed next to the downloads.
			assertTrue(rows(tools).toString(), rows(tools).contains("logo.png"));
			assertTrue(rows(tools).toString(), rows(tools).contains("walks.pdf | Waiting for download"));
			// Releasing the latch lets the stalled response finish, and then the queued one.
			release.countDown();
			waitFor("both downloaded", () -> rows(tools).containsAll(Arrays.asList("timetable.pdf", "walks.pdf")));
			remove(tools, "timetable.pdf");
			// Removing the row deletes the downloaded file, so the manager no longer returns one
			// for that URL.
			assertEquals(null, dm.getDownloadedFile(base + "timetable.pdf"));
			// walks.pdf is removed directly so it does not outlive the test.
			dm.removeFile(dm.getDownloadedFile(base + "walks.pdf"));
		} finally {
			// Counted down again in finally so that a failing test does not leave the handler
			// blocked for the full timeout before the server stops.
			release.countDown();
			server.stop(0);
		}
	}

	@Test
	public void qrScanIsViewedByTypeAndKeptInTheHistory() throws Exception {
		// The history is cleared first, so the two scans below make exactly two rows.
		QRManager.getInstance(app).clearQRItems();
		ListViewActivity home = PhoneHost.startHome();
		ViewQRItem uri = scan(home, "http://example.com/x");
		assertEquals("http://example.com/x", ((TextView) uri.findViewById(R.id.content)).getText().toString());
		// A URL result shows browse and hides search; plain text below shows the reverse, and
		// shows email as well.
		assertEquals(View.VISIBLE, uri.findViewById(R.id.browse).getVisibility());
		assertEquals(View.GONE, uri.findViewById(R.id.search).getVisibility());
		ViewQRItem text = scan(home, "Harbour trail stop 3");
		assertEquals(View.GONE, text.findViewById(R.id.browse).getVisibility());
		assertEquals(View.VISIBLE, text.findViewById(R.id.search).getVisibility());
		assertEquals(View.VISIBLE, text.findViewById(R.id.email).getVisibility());

		shadowOf(text).clickMenuItem(R.id.history_menu);
		QRItemsHistory history = follow(QRItemsHistory.class);
		// Both scans are kept, the URL one among them.
		assertEquals(2, rows(history).size());
		assertTrue(rows(history).toString(), rows(history).toString().contains("http://example.com/x"));
		// Clearing empties both the list and the stored QR items.
		shadowOf(history).clickMenuItem(R.id.clear_menu);
		assertEquals(0, rows(history).size());
		assertEquals(0, QRManager.getInstance(app).getAllQRItems().size());
	}

	@Test
	public void pushPreferencesAreSavedAndAnOpenedPushStartsTheApp() throws Exception {
		ListViewActivity home = PhoneHost.startHome();
		// The Notifications entry opens the push preferences screen.
		menu(home, "Notifications");
		ActivityController<PushPreferencesActivity> c = PhoneHost.followController(PushPreferencesActivity.class);
		CheckBox push = (CheckBox) c.get().findViewById(R.id.push_enabled);
		CheckBox sound = (CheckBox) c.get().findViewById(R.id.sound_enabled);
		CheckBox quiet = (CheckBox) c.get().findViewById(R.id.quiet_time_enabled);
		// By default push and sound are on and quiet time is off.
		assertTrue(push.isChecked() && sound.isChecked() && !quiet.isChecked());
		sound.performClick();
		quiet.performClick();
		// Turning quiet time on enables its start time field.
		assertTrue(c.get().findViewById(R.id.start_time).isEnabled());
		// Pausing writes the checkboxes into the push library's preferences, which are read back
		// below.
		c.pause();
		PushPreferences prefs = PushManager.shared().getPreferences();
		assertTrue(prefs.isPushEnabled() && !prefs.isSoundEnabled() && prefs.isVibrateEnabled() && prefs.isQuietTimeEnabled());
		assertNotNull(prefs.getQuietTimeInterval());

		// Delivering the message returns a positive value, and opening it starts the app at the
		// splash screen.
		assertTrue(PushManager.shared().deliver(app, "The market opens at 9:00") > 0);
		assertTrue(PushManager.shared().open(app, "The market opens at 9:00"));
		follow(SplashScreenActivity.class);
	}

	/**
	 * Opens the scanner from the home row, feeds it a camera frame holding the code, and returns
	 * the screen that shows the result.
	 */
	private static ViewQRItem scan(ListViewActivity home, String code) throws Exception {
		PhoneHost.clickRow(home, "Scan a code");
		final QRCodeScanActivity scan = follow(QRCodeScanActivity.class);
		// The code becomes a 200 by 200 module matrix drawn into a 320 by 240 frame of one byte
		// per pixel, row by row. The background is white (255) and set modules are black (0).
		BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
		byte[] frame = new byte[320 * 240];
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				// Offsets 60 and 20 centre the 200-pixel square in the frame: 60 + 200 + 60 = 320
				// across and 20 + 200 + 20 = 240 down.
				frame[(20 + y) * 320 + 60 + x] = m.get(x, y) ? 0 : (byte) 255;
			}
		}
		// A true return means the frame decoded; the scanner then finishes with its result.
		assertTrue(scan.decodeFrame(frame, 320, 240));
		waitFor("the scan's result", scan::isFinishing);
		// Robolectric does not route the result back by itself, so it is handed to the home
		// screen, which then starts ViewQRItem.
		shadowOf(home).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		return follow(ViewQRItem.class);
	}

	/** Picks the options-menu entry with the title as the framework does: the activity's handler, else the entry's intent. */
	private static void menu(Activity activity, String title) {
		final RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Polls the same RoboMenu filled by the single onCreateOptionsMenu call until an entry
		// with the title is in it.
		waitFor("the menu entry " + title, () -> menu.findMenuItem(title) != null);
		MenuItem item = menu.findMenuItem(title);
		if (!activity.onOptionsItemSelected(item)) {
			activity.startActivity(item.getIntent());
		}
	}

	/**
	 * Opens the tools entry by title, checks that the screen shows the same title, and returns the
	 * controller so tests can pause and resume it around editors.
	 */
	private static ActivityController<ToolsActivity> tools(ListViewActivity home, String title) {
		menu(home, title);
		ActivityController<ToolsActivity> c = PhoneHost.followController(ToolsActivity.class);
		assertEquals(title, ((TextView) c.get().findViewById(R.id.toolsTitle)).getText().toString());
		return c;
	}

	/** Each row's texts, as the list shows them. */
	private static List<String> rows(Activity activity) {
		ListView lv = (ListView) activity.findViewById(R.id.contentListView);
		List<String> rows = new ArrayList<String>();
		// A list with no adapter yet gives an empty result, so waits can poll before loading
		// finishes.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			rows.add(PhoneHost.text(row(lv, i)));
		}
		return rows;
	}

	/**
	 * Reuses the laid-out child when the row is on screen, otherwise has the adapter build a
	 * detached view. For example, with the first visible position at 3, row 5 is child 2.
	 */
	private static View row(ListView lv, int i) {
		View v = lv.getChildAt(i - lv.getFirstVisiblePosition());
		return v != null ? v : lv.getAdapter().getView(i, null, lv);
	}

	/**
	 * Returns the first row that starts with the text and fails with the rows listed when there is
	 * none.
	 */
	private static int indexOf(Activity activity, String text) {
		List<String> rows = rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not in " + rows);
	}

	/** Checks the row's box, picks delete and confirms; the row is gone after. */
	private static void remove(ToolsActivity tools, String text) {
		ListView lv = (ListView) tools.findViewById(R.id.contentListView);
		row(lv, indexOf(tools, text)).findViewById(R.id.check).performClick();
		shadowOf(tools).clickMenuItem(R.id.delete_menu);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation must name the row, through removeEntryDialogTitle formatted with the
		// text.
		assertEquals(tools.getString(R.string.removeEntryDialogTitle, text), shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(rows(tools).toString(), rows(tools).toString().contains(text));
	}

	/**
	 * Returns the overlay size after confirming, so callers compare it with the count before to
	 * tell whether a pin was added.
	 */
	private static int dropPin(MapViewActivity map, String title) {
		shadowOf(map).clickMenuItem(R.id.mapPin);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.pinTitle)).setText(title);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		return map.pinsOverlay.size();
	}

	private static List<String> titles(MapViewActivity map) {
		List<String> titles = new ArrayList<String>();
		// A map without its overlay yet gives no titles, so conditions can poll before the map is
		// loaded.
		for (int i = 0; map.itemizedOverlay != null && i < map.itemizedOverlay.size(); i++) {
			titles.add(map.itemizedOverlay.getItem(i).getTitle());
		}
		return titles;
	}

	private static GeoPoint point(MapViewActivity map, String title) {
		// Callers use it only once the title is shown; indexOf gives -1 for a missing title.
		return map.itemizedOverlay.getItem(titles(map).indexOf(title)).getPoint();
	}

	/**
	 * Titles of the stored pins with duplicates kept, so callers can count how many share a title.
	 */
	private List<String> pinTitles() {
		List<String> titles = new ArrayList<String>();
		for (Pin p : PinManager.getInstance(app).getAllPins()) {
			titles.add(p.getTitle());
		}
		return titles;
	}

	/**
	 * Counts only RouteOverlay instances among the map's overlays; each route segment is one of
	 * them.
	 */
	private static int routeSegments(MapView mv) {
		int n = 0;
		for (Overlay o : mv.getOverlays()) {
			n += o instanceof RouteOverlay ? 1 : 0;
		}
		return n;
	}

	private static void click(AlertDialog dialog, int button) {
		// Fails clearly when no dialog was shown, rather than with a null dereference.
		assertNotNull(dialog);
		dialog.getButton(button).performClick();
		// Passes through waitFor once after the click, before the caller reads what the answer
		// changed.
		waitFor("the dialog's answer", () -> true);
	}

	/** Clicks the view showing the title whose tag is a tagType (a tab or category button). */
	private static void tap(Activity activity, Class<?> tagType, String title) {
		View v = find(activity.getWindow().getDecorView(), tagType, title);
		assertNotNull(title + " in " + PhoneHost.text(activity.getWindow().getDecorView()), v);
		v.performClick();
	}

	/**
	 * Depth-first search in child order that returns the first view whose tag is of tagType and
	 * whose text equals the title, or null.
	 */
	private static View find(View v, Class<?> tagType, String title) {
		if (tagType.isInstance(v.getTag()) && v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), tagType, title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
