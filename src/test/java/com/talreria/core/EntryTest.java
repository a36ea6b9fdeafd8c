/*
 * Exercises the app end to end under Robolectric against the local content service: opening each
 * kind of list row, downloads, the entry screen's toolbar, links handled inside page content, the
 * browse screen, postcards and mails to the developer. Helpers find rows, grid cells and toolbar
 * controls, wait through PhoneHost for asynchronous results, and read started intents from the
 * application's shadow, unwrapping choosers. Effects on the service are checked by counting
 * recorded lines before and after an action, so lines left by earlier runs do not matter. Tests
 * clear bookmarks, passkeys and downloaded files they rely on before acting.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.talreria.core.model.ContentItem;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.QRItem;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.tools.LoggerManager;
import com.talreria.core.tools.SendDebugInfoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Opening items of each type, the entry view with its toolbar and in-content actions, browse, postcards, developer mails. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

	/** The next intent the app started (the one inside a chooser when it offered one). */
	private static Intent started() {
		// The one-element array lets the lambda store the intent it found, since a lambda may only
		// read effectively final locals.
		final Intent[] next = new Intent[1];
		// Polls the application's queue of started activities until one appears; each call
		// consumes that intent, so successive calls see successive launches.
		PhoneHost.waitFor("an intent", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// When the app wrapped its intent in a chooser, the inner intent from EXTRA_INTENT is
		// returned so assertions see the real action and data.
		return Intent.ACTION_CHOOSER.equals(next[0].getAction()) ? (Intent) next[0].getParcelableExtra(Intent.EXTRA_INTENT) : next[0];
	}

	private static String target(Intent i) {
		// Drops everything up to the last dot, e.g. com.talreria.core.EntryViewActivity gives
		// EntryViewActivity.
		return i.getComponent().getClassName().replaceAll(".*\\.", "");
	}

	/** How often the content service stand-in recorded the line (AddRating, AddAction). */
	private static int recorded(String line) {
		String all;
		try (InputStream in = new URL("http://localhost:8765/ContentServiceRest.svc/Test/Recorded").openStream()) {
			all = new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Splitting with limit -1 keeps trailing empty pieces, so n occurrences always give n + 1
		// pieces even when the line ends the text; e.g. "a X b X" split on "X" gives three pieces,
		// a count of 2. Pattern.quote makes characters such as = and . match literally.
		return all.split(java.util.regex.Pattern.quote(line), -1).length - 1;
	}

	private static EntryViewActivity openEntry(ListViewActivity list, String row) {
		PhoneHost.clickRow(list, row);
		final EntryViewActivity entry = PhoneHost.follow(EntryViewActivity.class);
		// The entry is only ready once its WebView has been given data, which happens after an
		// asynchronous load.
		PhoneHost.waitFor("content", () -> shadowOf(web(entry)).getLastLoadDataWithBaseURL() != null);
		return entry;
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.contentWebView);
	}

	/** A toolbar control shown in the entry's actions bar. */
	private static View tool(Activity a, int id) {
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.actionsContainer);
		for (int i = 0; i < bar.getChildCount(); i++) {
			View v = bar.getChildAt(i);
			// Only visible children count, so the bookmark test can tell which of the set and
			// remove buttons is currently shown.
			if (v.getId() == id && v.getVisibility() == View.VISIBLE) {
				return v;
			}
		}
		throw new AssertionError("no toolbar control " + a.getResources().getResourceEntryName(id));
	}

	private static ListViewActivity gallery(ListViewActivity home) {
		ViewGroup buttons = (ViewGroup) home.findViewById(R.id.categoriesContainer);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			// Every button labelled Gallery is clicked; the loop does not stop after the first
			// match.
			if ("Gallery".equals(PhoneHost.text(buttons.getChildAt(i)))) {
				buttons.getChildAt(i).performClick();
			}
		}
		ListViewActivity grid = PhoneHost.follow(ListViewActivity.class);
		PhoneHost.waitForRows(grid);
		return grid;
	}

	private static void clickCell(ListViewActivity grid, int position) {
		ExpandableListView list = (ExpandableListView) grid.findViewById(R.id.categoriesListView);
		// The grid sits in the child view of group 0, child 0, obtained from the expandable list's
		// adapter; performItemClick calls the grid's item listener with the position as both
		// position and id.
		GridView cells = (GridView) PhoneHost.rows(grid).getChildView(0, 0, true, null, list).findViewById(R.id.dataGrid);
		cells.performItemClick(null, position, position);
	}

	@Test
	public void eachItemTypeOpensItsScreen() throws Exception {
		ListViewActivity home = PhoneHost.startHome();
		PhoneHost.clickRow(home, "Welcome to Sample Town");
		Intent i = started();
		assertEquals("EntryViewActivity", target(i));
		assertEquals("welcome", i.getStringExtra("entryId"));

		PhoneHost.clickRow(home, "Front desk");
		i = started();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:+15551234", i.getDataString());

		PhoneHost.clickRow(home, "info@example.com");
		i = started();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("info@example.com", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		PhoneHost.clickRow(home, "Please call me back");
		i = started();
		assertEquals("sms:+15551234", i.getDataString());
		assertEquals("Please call me back", i.getStringExtra("sms_body"));

		PhoneHost.clickRow(home, "Scan a code");
		assertEquals("QRCodeScanActivity", target(started()));
		// The scanner is started for a result, with request code 1.
		assertEquals(1, shadowOf(home).getNextStartedActivityForResult().requestCode);

		PhoneHost.clickRow(home, "More events");
		assertEquals("events", started().getStringExtra(ListViewActivity.HORIZONTAL_LIST_PARAM));

		ListViewActivity grid = gallery(home);
		clickCell(grid, 0);
		i = started();
		assertEquals("TemplateActivity", target(i));
		assertEquals("postcards", i.getStringExtra(TemplateActivity.POSTCARD_ID));
		clickCell(grid, 1);
		assertEquals("TotalBlastActivity", target(started()));

		// The places list is opened directly with its category and tab extras instead of through
		// the home screen.
		Intent places = new Intent(home, ListViewActivity.class).putExtra("category", "places").putExtra("tab", "places-tab");
		ListViewActivity placesList = Robolectric.buildActivity(ListViewActivity.class, places).setup().get();
		PhoneHost.waitForRows(placesList);
		PhoneHost.clickRow(placesList, "Harbour");
		i = started();
		assertEquals("MapViewActivity", target(i));
		assertEquals("harbour", i.getStringExtra("itemId"));
		PhoneHost.clickRow(placesList, "All places on the map");
		assertEquals("map", started().getStringExtra("listId"));
	}

	@Test
	public void aDocumentDownloadsThenOpens() throws Exception {
		ListViewActivity grid = gallery(PhoneHost.startHome());
		final String url = "http://localhost:8765/docs/guide.pdf";
		final DownloadManager dm = DownloadManager.getInstance(grid);
		// A file left by an earlier run is removed, so the first click has to start a download.
		if (dm.getDownloadedFile(url) != null) {
			dm.removeFile(dm.getDownloadedFile(url));
		}
		clickCell(grid, 2);
		// The first click only queues the download and toasts that the file will open; the second
		// click, once the file exists, opens it with a view intent.
		PhoneHost.waitFor("a toast", () -> grid.getString(R.string.fileWillOpenAutomatically).equals(ShadowToast.getTextOfLatestToast()));
		PhoneHost.waitFor("the download", () -> dm.getDownloadedFile(url) != null);
		clickCell(grid, 2);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(new File(view.getData().getPath()).length() > 0);
	}

	@Test
	public void entryToolbarBookmarksRatesAndShares() throws Exception {
		// Starting without the bookmark makes the set button the visible one.
		BookmarkManager.getInstance(RuntimeEnvironment.getApplication()).removeBookmark("welcome");
		EntryViewActivity entry = openEntry(PhoneHost.startHome(), "Welcome to Sample Town");
		BookmarkManager bookmarks = BookmarkManager.getInstance(entry);

		tool(entry, R.id.setBookmarkButton).performClick();
		assertTrue(bookmarks.isBookmarked("welcome"));
		tool(entry, R.id.removeBookmarkButton).performClick();
		assertFalse(bookmarks.isBookmarked("welcome"));
		// After removal the set button must be visible again; tool throws if it is not.
		tool(entry, R.id.setBookmarkButton);

		final String rating = "RATING cid=welcome rating=4 ";
		// The count before rating is the baseline; the wait passes once the service has recorded
		// one more identical line.
		final int ratings = recorded(rating);
		tool(entry, R.id.rateButton).performClick();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) rate.findViewById(R.id.rateBar)).setRating(4);
		// The rating sent is the bar's value at the moment the positive button is pressed.
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PhoneHost.waitFor("the rating", () -> recorded(rating) > ratings);

		tool(entry, R.id.toEmail).performClick();
		Intent mail = started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Sample Town: Welcome to Sample Town", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Find events, places and offers here."));

		// Posts are recorded in static state, so they are cleared first and the first recorded
		// post is this test's.
		com.facebook.android.Facebook.clearRecordedPosts();
		tool(entry, R.id.toFacebook).performClick();
		PostToFacebookActivity fb = PhoneHost.follow(PostToFacebookActivity.class);
		fb.findViewById(R.id.post).performClick();
		assertEquals("me/feed", com.facebook.android.Facebook.recordedPosts().get(0).graphPath);
		assertTrue(com.facebook.android.Facebook.recordedPosts().get(0).params.getString("message")
				.endsWith("ContentServiceRest.svc/Content/welcome"));
		assertTrue(fb.isFinishing());

		api.Twitter.clearRecordedPosts();
		tool(entry, R.id.toTwitter).performClick();
		PostToTwitterActivity tw = PhoneHost.follow(PostToTwitterActivity.class);
		tw.findViewById(R.id.post).performClick();
		// Closing the sign-in dialog posts; Post need not be pressed again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The post is made asynchronously after the dialog closes, hence the wait.
		PhoneHost.waitFor("the post", () -> !api.Twitter.recordedPosts().isEmpty());
		assertTrue(api.Twitter.recordedPosts().get(0).value.startsWith("Welcome to Sample Town - Reading:"));
		assertTrue(tw.isFinishing());
	}

	@Test
	public void inContentActionsTakeEffect() throws Exception {
		ListViewActivity home = PhoneHost.startHome();
		EntryViewActivity entry = openEntry(home, "Welcome to Sample Town");
		WebView web = web(entry);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Removing the passkey first makes the first Add link give the added toast.
		PasskeysManager.getInstance(entry).removePasskey(key("SPRING"));
		final String ping = "ACTION cid=welcome gid= dfmp=dfmp71://Note ";
		// Baseline for the line the Note link records on the service, checked at the end of the
		// test.
		final int pings = recorded(ping);

		// Links in the app's own scheme are consumed, returning true, and each launches its
		// matching intent; the plain http link below returns false so the WebView loads it itself.
		assertTrue(client.shouldOverrideUrlLoading(web, "dfmp71://Dial/5551234"));
		assertEquals("tel:5551234", started().getDataString());
		client.shouldOverrideUrlLoading(web, "dfmp71://Email/to=info@example.com&subject=Hello&body=Hi");
		Intent i = started();
		assertEquals("info@example.com", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello", i.getStringExtra(Intent.EXTRA_SUBJECT));
		client.shouldOverrideUrlLoading(web, "dfmp71://Content/hours");
		assertEquals("hours", started().getStringExtra("entryId"));
		client.shouldOverrideUrlLoading(web, "dfmp71://Map/harbour");
		assertEquals("harbour", started().getStringExtra("itemId"));
		client.shouldOverrideUrlLoading(web, "dfmp71://ContentList/events");
		assertEquals("events", started().getStringExtra("category"));
		client.shouldOverrideUrlLoading(web, "dfmp71://Note");
		assertEquals("EditNotesActivity", target(started()));
		client.shouldOverrideUrlLoading(web, "dfmp71://Browser/http://example.com/page");
		assertEquals("http://example.com/page", started().getDataString());
		assertFalse(client.shouldOverrideUrlLoading(web, "http://example.com/page"));

		// A passkey is added once; the second tap says it is already there.
		client.shouldOverrideUrlLoading(web, "dfmp71://Passkey/Add/SPRING");
		assertTrue(PasskeysManager.getInstance(entry).havePasskey("SPRING"));
		assertEquals(entry.getString(R.string.passkeyAdded, "Passkey"), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(web, "dfmp71://Passkey/Add/SPRING");
		assertEquals(entry.getString(R.string.passkeyAlreadyAdded, "passkey"), ShadowToast.getTextOfLatestToast());
		// Removed again so later tests and runs start without it.
		PasskeysManager.getInstance(entry).removePasskey(key("SPRING"));

		final String pdf = "http://localhost:8765/docs/guide.pdf";
		final DownloadManager dm = DownloadManager.getInstance(entry);
		if (dm.getDownloadedFile(pdf) != null) {
			dm.removeFile(dm.getDownloadedFile(pdf));
		}
		client.shouldOverrideUrlLoading(web, "dfmp71://Download/" + pdf);
		// A Download link queues the file and says so in a dialog.
		assertEquals(entry.getString(R.string.item_queued), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		PhoneHost.waitFor("the download", () -> dm.getDownloadedFile(pdf) != null);
		// A .pdf link downloads with progress and opens its own file, not another one finishing first.
		dm.removeFile(dm.getDownloadedFile(pdf));
		String other = "http://localhost:8765/media/bg.png";
		if (dm.getDownloadedFile(other) != null) {
			dm.removeFile(dm.getDownloadedFile(other));
		}
		// The other download is held at its start until the link is tapped, so it ends first.
		final CountDownLatch tapped = new CountDownLatch(1);
		// Blocking onDownloadStarted on the latch keeps the PNG download from finishing before the
		// PDF link is tapped; the wait is capped at 10 seconds.
		DownloadManager.DownloadListener hold = new DownloadManager.DownloadListener() {
			public void onDownloadStarted(String url) {
				try {
					tapped.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}

			public void onDownloadProgress(DownloadedFile df, long totalSize, long downloadedSize) {
			}

			public void onDownloadFinished(DownloadedFile df) {
			}
		};
		dm.addDownloadListener(hold);
		dm.downloadAndSave(other);
		// A bare link ending in .pdf is consumed by the client instead of loaded in the page.
		assertTrue(client.shouldOverrideUrlLoading(web, pdf));
		tapped.countDown();
		// The opened file must be the PDF, not the PNG released just before it.
		assertEquals("application/pdf", started().getType());
		dm.removeDownloadListener(hold);

		// The Bump link and activity results are handed to the optional Bump library (absent here).
		int bumps = ShadowLog.getLogsForTag("BumpHelperDelegator").size();
		assertTrue(client.shouldOverrideUrlLoading(web, "dfmp71://BumpUC9"));
		entry.onActivityResult(7, Activity.RESULT_OK, null);
		// The link and the activity result each add one line under that tag, hence two more than
		// before.
		assertEquals(bumps + 2, ShadowLog.getLogsForTag("BumpHelperDelegator").size());

		BookmarkManager.getInstance(entry).removeBookmark("welcome");
		// The Bookmark link bookmarks the item that is open, welcome.
		client.shouldOverrideUrlLoading(web, "dfmp71://Bookmark");
		assertTrue(BookmarkManager.getInstance(entry).isBookmarked("welcome"));
		BookmarkManager.getInstance(entry).removeBookmark("welcome");
		client.shouldOverrideUrlLoading(web, "dfmp71://Rate");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rateBar));

		// Location and title arrive URL-encoded with %20 and must reach the calendar intent
		// decoded; of the times only their order is checked.
		client.shouldOverrideUrlLoading(web, "dfmp71://Calendar/Add/start=01052013T19:30:00Z&end=01052013T21:30:00Z&location=The%20quay&title=Harbour%20concert");
		i = started();
		assertEquals(Intent.ACTION_EDIT, i.getAction());
		assertEquals("Harbour concert", i.getStringExtra("title"));
		assertEquals("The quay", i.getStringExtra("eventLocation"));
		assertTrue(i.getLongExtra("beginTime", 0) < i.getLongExtra("endTime", 0));
		// Without a title the location comes last and ends the link.
		client.shouldOverrideUrlLoading(web, "dfmp71://Calendar/Add/start=01052013T19:30:00Z&end=01052013T21:30:00Z&location=The%20quay");
		assertEquals("The quay", started().getStringExtra("eventLocation"));
		client.shouldOverrideUrlLoading(web, "dfmp71://SMS/to=+15551234&body=Two%20tickets%20please");
		i = started();
		assertEquals("sms:+15551234", i.getDataString());
		assertEquals("Two tickets please", i.getStringExtra("sms_body"));

		// The Note link tapped earlier reports to the service asynchronously, so the test waits
		// for that line.
		PhoneHost.waitFor("the action ping", () -> recorded(ping) > pings);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pageMarkupIsPreparedAndAnEmptyItemSaysSo() throws Exception {
		EntryViewActivity entry = openEntry(PhoneHost.startHome(), "Welcome to Sample Town");
		// A viewport tag written without "/>" is cut out alone.
		HashMap<String, Object> data = (HashMap<String, Object>) ModelLayerTest.parseFile("Content/welcome.plist");
		((HashMap<String, Object>) data.get("ContentDetail")).put("Detail", "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>Hi</body></html>");
		// show replaces the item and reruns initData, so the rewritten detail goes through the
		// same markup preparation as a loaded item.
		show(entry, new ContentItem(data));
		// Only the meta tag is cut; the rest of the markup is left as it was.
		assertEquals("<html><head></head><body>Hi</body></html>", shadowOf(web(entry)).getLastLoadDataWithBaseURL().data);

		// A video object becomes a link to its movie; one without a movie param or its closing tag stays as it is.
		String video = "<object width=\"320\" height=\"240\"><param name=\"movie\" value=\"abc\"></object>";
		// The movie param's value becomes the path of an EmbeddedVideo link that wraps a table.
		assertTrue(EntryViewActivity.handleVideoTags(entry, video + "<p>Hi</p>").startsWith("<a href=\"dfmp71://EmbeddedVideo/abc\"><table"));
		String noMovie = video.replace("movie", "src");
		// Without a movie param the markup comes back unchanged.
		assertEquals(noMovie, EntryViewActivity.handleVideoTags(entry, noMovie));
		String open = video.replace("</object>", "<p>Hi</p>");
		// Without a closing object tag the markup likewise comes back unchanged.
		assertEquals(open, EntryViewActivity.handleVideoTags(entry, open));

		// An item that comes back empty before the configuration is loaded shows the empty text.
		Field cached = BaseAppHelper.class.getDeclaredField("applicationConfiguration");
		cached.setAccessible(true);
		// The cached configuration is kept and cleared through reflection, then restored in
		// finally so later tests still see it even if show fails.
		Object ac = cached.get(null);
		cached.set(null, null);
		try {
			show(entry, null);
		} finally {
			cached.set(null, ac);
		}
		// The empty view must show even though no configuration is loaded.
		assertEquals(View.VISIBLE, entry.findViewById(R.id.empty).getVisibility());
	}

	/** Shows the item as the entry screen does when its load returns (null when nothing came). */
	private static void show(EntryViewActivity entry, ContentItem item) throws Exception {
		// Reflection sets the private field and calls the private initData, the same steps the
		// load callback takes.
		Field field = EntryViewActivity.class.getDeclaredField("contentItem");
		field.setAccessible(true);
		field.set(entry, item);
		Method initData = EntryViewActivity.class.getDeclaredMethod("initData");
		initData.setAccessible(true);
		initData.invoke(entry);
	}

	private static Passkey key(String k) {
		Passkey p = new Passkey();
		p.setKey(k);
		return p;
	}

	@Test
	public void browseLoadsTheScannedLink() throws Exception {
		ListViewActivity home = PhoneHost.startHome();
		QRItem item = new QRItem();
		item.setContent("example.com/x");
		item.setType("URI");
		Intent view = new Intent(home, ViewQRItem.class).putExtra(ViewQRItem.QR_ITEM_PARAM_NAME, item);
		ViewQRItem qr = Robolectric.buildActivity(ViewQRItem.class, view).setup().get();
		qr.findViewById(R.id.browse).performClick();
		BrowseActivity browse = PhoneHost.follow(BrowseActivity.class);
		assertEquals("http://example.com/x", shadowOf(web(browse)).getLastLoadedUrl());
	}

	@Test
	public void postcardIsComposedAndMailed() throws Exception {
		ListViewActivity grid = gallery(PhoneHost.startHome());
		clickCell(grid, 0);
		final TemplateActivity templates = PhoneHost.follow(TemplateActivity.class);
		final ViewGroup shown = (ViewGroup) templates.findViewById(R.id.templates);
		// The templates load asynchronously; two are expected.
		PhoneHost.waitFor("templates", () -> shown.getChildCount() == 2);
		shown.getChildAt(0).performClick();
		PostcardActivity card = PhoneHost.follow(PostcardActivity.class);
		final ImageView template = (ImageView) card.findViewById(R.id.overlayImage);
		PhoneHost.waitFor("the template", () -> template.getDrawable() != null);
		ViewGroup buttons = (ViewGroup) card.findViewById(R.id.buttonLayout);
		// The last button in the bar is the one that mails the card.
		buttons.getChildAt(buttons.getChildCount() - 1).performClick();
		Intent mail = started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/png", mail.getType());
		// The attachment must be a non-empty file on disk.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void debugInfoAndCrashReportsAreMailed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// This entry must come back in the zipped log as the text "entry opened".
		LoggerManager.getInstance(activity).log("entry", "opened");
		SendDebugInfoHelper.sendDebugInfo(activity);
		Intent mail = started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(activity.getString(R.string.send_error_info_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		StringBuilder names = new StringBuilder();
		String log = null;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				names.append(e.getName()).append(' ');
				// Only the entry whose name starts with dfc_ is read as the log; all names are
				// gathered for the failure message.
				if (e.getName().startsWith("dfc_")) {
					log = new String(in.readAllBytes(), "UTF-8");
				}
			}
		}
		assertNotNull(names.toString(), log);
		assertTrue(log, log.contains("entry opened"));

		Utils.sendExceptionToDeveloper(activity, new IllegalStateException("boom"));
		mail = started();
		assertEquals(activity.getString(R.string.send_error_info_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The mail body begins with the exception's string form, class name then message.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("java.lang.IllegalStateException: boom"));
	}
}
