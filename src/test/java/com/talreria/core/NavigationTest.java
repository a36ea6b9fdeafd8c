package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.ui.VerticalTextView;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;
import com.talreria.core.ui.adapter.CategoriesGridAdapter;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's jobs: first-run unpacking, tabs and categories, list modes, search, rating prompt, notifications. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	private static final String LOGO = "http://localhost:8765/media/logo.png";

	@Test
	public void firstRunUnpacksTheBundledData() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The stores outlive one test: forget what an earlier start put there.
		DownloadManager dm = DownloadManager.getInstance(app);
		if (dm.getDownloadedFile(LOGO) != null) {
			dm.removeFile(dm.getDownloadedFile(LOGO));
		}
		// Removing the passkey first makes the check below prove that the unpacking added it.
		Passkey key = new Passkey();
		key.setKey("SAMPLETOWN");
		PasskeysManager.getInstance(app).removePasskey(key);

		ListViewActivity home = PhoneHost.startHome();

		DownloadedFile logo = dm.getDownloadedFile(LOGO);
		assertNotNull(logo);
		assertEquals("image", logo.getContentType());
		assertEquals("\"77720868\"", logo.getEtag());
		assertTrue(new File(logo.getLocalPath()).isFile());
		// The logo sits in the download store, and no resource file is left under its converted
		// path.
		assertFalse(Utils.getResourceFile(app, Utils.convertUrlToFilePath(LOGO)).exists());
		assertTrue(PasskeysManager.getInstance(app).havePasskey("SAMPLETOWN"));
		assertTrue(PhoneHost.describe(home).contains("row: Welcome to Sample Town"));

		// Resumed again after it opened the list, the start screen opens the list once more.
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// getNextStartedActivity pops each start, so taking the first start here leaves only the
		// one caused by the resume for the check below.
		PhoneHost.waitFor("the list", () -> shadowOf(app).getNextStartedActivity() != null);
		splash.pause().resume();
		assertEquals(ListViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tabAndCategoryButtonsOpenTheirLists() throws Exception {
		ListViewActivity home = PhoneHost.startHome();
		tap(home, R.id.tabsContent, "Places");
		ActivityController<MapViewActivity> map = PhoneHost.followController(MapViewActivity.class);
		PhoneHost.waitFor("category buttons", () -> texts(map.get(), R.id.categoriesContainer).equals("[Map, Places]"));
		tap(map.get(), R.id.categoriesContainer, "Places");
		ListViewActivity places = PhoneHost.follow(ListViewActivity.class);
		PhoneHost.waitForRows(places);
		String screen = PhoneHost.describe(places);
		assertTrue(screen, screen.contains("group: Sights") && screen.contains("row: Town museum"));
		assertFalse(screen, screen.contains("Welcome to Sample Town"));

		// A tab tapped on an inner screen closes it; the start screen, back in front, opens that tab.
		tap(places, R.id.tabsContent, "News");
		assertTrue(places.isFinishing());
		map.pause().resume();
		ListViewActivity news = PhoneHost.follow(ListViewActivity.class);
		PhoneHost.waitForRows(news);
		assertTrue(PhoneHost.describe(news).contains("row: Welcome to Sample Town"));
		assertTrue(map.get().isFinishing());

		// Switched while the old tab's icon still loads, the old tab gets its icon back.
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.tabsContent);
		TextView newsTab = (TextView) tabs.getChildAt(0).findViewById(R.id.tabContent);
		String icon = ((TabConfiguration) newsTab.getTag()).getIcon();
		// Dropping the icon from the cache makes its load still pending when the tab changes.
		Utils.imagesCache.remove(icon);
		home.getBaseAppActivityHelper().changeCurrentTab(home.getApplicationConfiguration(), (TabConfiguration) tabs.getChildAt(1).findViewById(R.id.tabContent).getTag());
		// The identity check with the cache proves the tab holds the freshly loaded drawable; the
		// null check stops a missing icon and a missing cache entry from matching as null == null.
		PhoneHost.waitFor("the news icon", () -> newsTab.getCompoundDrawables()[1] != null && newsTab.getCompoundDrawables()[1] == Utils.imagesCache.get(icon));
	}

	@Test
	public void listGridAndHorizontalModes() throws Exception {
		ListViewActivity home = PhoneHost.startHome();
		CategoriesContentListAdapter news = (CategoriesContentListAdapter) PhoneHost.rows(home);
		CategoryContent twitter = news.getGroup(news.getGroupCount() - 1);
		assertEquals("Twitter", twitter.getName());
		assertEquals(3, twitter.getTweets().size());
		assertTrue(PhoneHost.describe(home), PhoneHost.describe(home).contains("row: sampletown | The harbour market opens at 9:00 this Saturday."));
		// Opened, the Twitter row turns to the feed's next tweet every five seconds.
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.categoriesListView);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(news.getGroupCount() - 1)), 0);
		// Either of the other two tweets passes, since several five-second turns may come between
		// two checks.
		PhoneHost.waitFor("the next tweet", () -> PhoneHost.text(list.findViewWithTag("Animate")).matches("(sampletown \\| Museum|harbourmaster \\| Ferry).*"));
		// A feed now shorter than the rotation's place starts over at its first tweet.
		PhoneHost.waitFor("a tweet before the last", () -> PhoneHost.text(list.findViewWithTag("Animate")).startsWith("sampletown | "));
		// With three tweets and the loop on index 0 or 1, clearing two leaves one; the next index,
		// 1 or 2, is past the end, so the row only shows the ferry tweet if the loop wraps to
		// index 0.
		twitter.getTweets().subList(0, 2).clear();
		PhoneHost.waitFor("the one tweet left", () -> PhoneHost.text(list.findViewWithTag("Animate")).startsWith("harbourmaster | Ferry"));

		tap(home, R.id.categoriesContainer, "Gallery");
		ListViewActivity gallery = PhoneHost.follow(ListViewActivity.class);
		PhoneHost.waitForRows(gallery);
		assertTrue(PhoneHost.rows(gallery) instanceof CategoriesContentListGridAdapter);
		GridView grid = (GridView) child(gallery).findViewById(R.id.dataGrid);
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			cells.add(PhoneHost.text(grid.getAdapter().getView(i, null, grid)));
		}
		assertEquals("[Send a postcard, Total Blast, Visitor guide, Events]", cells.toString());
		// A cell without an image shows its type's icon at the icon's size; a List cell shows none,
		// not even a recycled cell's.
		ContentHeader document = new ContentHeader();
		document.setContentDataType("Document");
		ContentHeader listRow = new ContentHeader();
		listRow.setContentDataType("List");
		CategoryContent noImages = new CategoryContent();
		noImages.setHeaders(new ArrayList<ContentHeader>(Arrays.asList(document, listRow)));
		CategoriesGridAdapter icons = new CategoriesGridAdapter(gallery, gallery.getLayoutInflater(), gallery.getApplicationConfiguration(), noImages, 64, 64);
		TextView cell = (TextView) icons.getView(0, null, grid);
		assertFalse(cell.getCompoundDrawables()[1].getBounds().isEmpty());
		// The view made for the Document cell, which holds an icon, is recycled into the List
		// cell; a null drawable proves the old icon was cleared.
		assertNull(((TextView) icons.getView(1, cell, grid)).getCompoundDrawables()[1]);
		// A cell bound again before its image arrives keeps the look of the header it shows now.
		String card = "http://localhost:8765/media/card2.png";
		// Dropping the card from the cache makes the load run in the background instead of
		// finishing inside getView.
		Utils.imagesCache.remove(card);
		ContentHeader pictured = new ContentHeader();
		pictured.setImageSrc(card);
		noImages.getHeaders().add(pictured);
		// The view made for index 2 starts loading the card, then is reused for index 0, the
		// Document header, before the load ends.
		TextView reused = (TextView) icons.getView(0, icons.getView(2, null, grid), grid);
		PhoneHost.waitFor("the image", () -> Utils.imagesCache.containsKey(card));
		// The image load hands its drawable over through the main looper after the cache is
		// filled, so a short sleep and an idle let that hand-over run before the check; without
		// them the check could pass before the late image lands.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(Utils.imagesCache.get(card), reused.getCompoundDrawables()[1]);
		// A first image zero pixels wide still gives its grid.
		CategoriesContentListGridAdapter noWidth = new CategoriesContentListGridAdapter(gallery, gallery, gallery.getApplicationConfiguration(),
				gallery.getBaseAppActivityHelper().getCurrentCategoryConfiguration());
		noWidth.ccl = new CategoryContentList(new HashMap<String, Object>());
		noWidth.ccl.getCategoryContent().add(noImages);
		assertNotNull(noWidth.getChildView(0, 0, true, null, (ViewGroup) gallery.findViewById(R.id.categoriesListView)).findViewById(R.id.dataGrid));

		// Loops running before this screen are recorded so the count below sees only the ones
		// started later.
		Set<Thread> loops = tweetLoops();
		tap(gallery, R.id.categoriesContainer, "Events");
		ActivityController<ListViewActivity> eventsScreen = PhoneHost.followController(ListViewActivity.class);
		ListViewActivity events = eventsScreen.get();
		PhoneHost.waitForRows(events);
		assertTrue(PhoneHost.rows(events) instanceof CategoriesContentHorizontalListAdapter);
		View row = child(events);
		assertEquals("This week", ((VerticalTextView) row.findViewById(R.id.categoryHeader)).getText().toString());
		String cards = PhoneHost.text(row.findViewById(R.id.categoryHeaderList));
		assertTrue(cards, cards.contains("Harbour concert | Saturday evening on the quay | Welcome to Sample Town"));

		// A second Twitter row gets the tweets; a Twitter row bound again to cards shows them, and one bound
		// to a category without headers shows nothing of them. Cleaned, the adapter's threads end.
		ListView eventsList = (ListView) events.findViewById(R.id.categoriesListView);
		// The threads alive before resume are subtracted from those alive after it, giving the
		// threads the adapter started; these must all end after clean.
		Set<Thread> running = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		CategoriesContentHorizontalListAdapter metro = new CategoriesContentHorizontalListAdapter(events, events, events.getApplicationConfiguration(), null);
		metro.resume(eventsList);
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(running);
		CategoryContent none = new CategoryContent();
		none.setHeaders(new ArrayList<ContentHeader>());
		metro.ccl = new CategoryContentList(new HashMap<String, Object>());
		metro.ccl.getCategoryContent().addAll(Arrays.asList(twitter, ((CategoriesContentListAdapter) PhoneHost.rows(events)).getGroup(0), none));
		// This Twitter view is reused below for a card category and an empty one, so what it held
		// must not linger.
		View first = metro.getChildView(0, 0, true, null, eventsList);
		// A fresh Twitter view holds exactly one child in its twitter area.
		assertEquals(1, ((ViewGroup) metro.getChildView(0, 0, true, null, eventsList).findViewById(R.id.twitterView)).getChildCount());
		assertTrue(PhoneHost.text(metro.getChildView(1, 0, true, first, eventsList)).contains("Harbour concert"));
		assertEquals("", PhoneHost.text(metro.getChildView(2, 0, true, first, eventsList)));
		metro.clean();
		PhoneHost.waitFor("the adapter's threads to end", () -> started.stream().noneMatch(Thread::isAlive));

		// Left and opened again, the screen keeps one tweet loop.
		eventsScreen.pause().resume().pause().resume();
		PhoneHost.waitFor("one tweet loop", () -> {
			Set<Thread> now = tweetLoops();
			now.removeAll(loops);
			return now.size() == 1;
		});
	}

	/** The threads running the list screen's tweet loop. */
	private static Set<Thread> tweetLoops() {
		Set<Thread> res = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : t.getValue()) {
				if (f.getClassName().startsWith(ListViewActivity.class.getName() + "$") && f.getMethodName().equals("run")) {
					res.add(t.getKey());
				}
			}
		}
		return res;
	}

	@Test
	public void searchShowsMatchesOrNoResults() throws Exception {
		ListViewActivity home = PhoneHost.startHome();
		View search = home.findViewById(R.id.primaryFunctionButton);
		assertEquals("dfmp71://Search", search.getTag());
		search.performClick();
		// The bare Search action asks the system for its search box; it starts nothing itself.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Each query keeps its own cached reply, so no other query's rows show first.
		ListViewActivity none = search("zeppelin");
		TextView empty = (TextView) none.findViewById(R.id.empty);
		// Both the message and an empty list are awaited, since either can come first.
		PhoneHost.waitFor("no rows", () -> empty.getText().length() > 0 && PhoneHost.rows(none).getGroupCount() == 0);
		assertEquals(none.getString(R.string.no_results), empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());

		ListViewActivity results = search("museum");
		PhoneHost.waitFor("museum results", () -> PhoneHost.describe(results).contains("group: Results for museum"));
		assertTrue(PhoneHost.describe(results), PhoneHost.describe(results).contains("row: Town museum"));
		// Search results show no category buttons.
		assertEquals(View.GONE, results.findViewById(R.id.categoriesContainer).getVisibility());

		// Repeated within the 30 s the service is not asked again: its own cached reply shows.
		ListViewActivity again = search("zeppelin");
		TextView emptyAgain = (TextView) again.findViewById(R.id.empty);
		PhoneHost.waitFor("the reply", () -> emptyAgain.getText().length() > 0);
		assertEquals(0, PhoneHost.rows(again).getGroupCount());
	}

	@Test
	public void ratingPromptFollowsItsTriggers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(BaseAppHelper.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// One hour past the period; thirtyDayTimePeriod counts seconds, hence the 1000 to reach
		// milliseconds.
		long monthAgo = System.currentTimeMillis() - (BaseAppHelper.thirtyDayTimePeriod + 3600) * 1000L;
		// Second session, third content seen, but installed just now: not due yet.
		prefs.edit().putLong(BaseAppHelper.APP_INSTALL_TIMESTAMP, System.currentTimeMillis())
				.putInt(BaseAppHelper.APP_VISITED, 1).putInt(BaseAppHelper.CONTENT_VISITED, 3).commit();
		ListViewActivity home = PhoneHost.startHome();
		assertNull(ratingPrompt());

		// Installed a month ago: the next content view (tools.AppRater) asks; Cancel leaves it unrated.
		prefs.edit().putLong(BaseAppHelper.APP_INSTALL_TIMESTAMP, monthAgo).commit();
		PhoneHost.clickRow(home, "Welcome to Sample Town");
		PhoneHost.follow(EntryViewActivity.class);
		PhoneHost.waitFor("the rating prompt", () -> ratingPrompt() != null);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(ratingPrompt());
		assertFalse(prefs.getBoolean(BaseAppHelper.APP_RATED, false));

		// The list screen's own prompt: "Rate Now" opens the store page and ends the prompting.
		home = startedList();
		PhoneHost.waitFor("the rating prompt", () -> ratingPrompt() != null);
		press(AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
		assertTrue(prefs.getBoolean(BaseAppHelper.APP_RATED, false));
		PhoneHost.clickRow(home, "Welcome to Sample Town");
		PhoneHost.follow(EntryViewActivity.class);
		// Once rated, a further content view shows no prompt.
		assertNull(ratingPrompt());
	}

	@Test
	public void alertsRefreshCountsNewItemsInTabBadgeAndWidget() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The widget exists before the app starts, so the refresh has a widget to update.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NotificationWidgetProvider.class, R.layout.notification_widget);
		ListViewActivity home = PhoneHost.startHome();
		// The resource cache outlives a test in this process: forget an earlier test's alerts (its request
		// and its copy, kept under the address without query), as on a fresh install.
		String cached = app.getString(R.string.service_url) + "ContentList/alerts";
		StringBuilder pk = new StringBuilder();
		for (Passkey p : PasskeysManager.getInstance(app).getAllPasskeys()) {
			// The passkeys are URL-encoded and joined by commas after one "&pk=", e.g. keys A and
			// B give "&pk=A,B"; the cleared address must match the request's exactly.
			pk.append(pk.length() == 0 ? "&pk=" : ",").append(URLEncoder.encode(p.getKey(), "UTF-8"));
		}
		BaseAppHelper.getResourceManager().clearResource(cached + "?hash=" + home.getSessionId() + pk);
		BaseAppHelper.getResourceManager().clearResource(cached);
		// The screen binds the refresh service; the host creates it as the system does.
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		PhoneHost.waitFor("the widget count", () -> "1".equals(widgetBadge(widget)));

		tap(home, R.id.categoriesContainer, "Alerts");
		ActivityController<ListViewActivity> alerts = PhoneHost.followController(ListViewActivity.class);
		PhoneHost.waitForRows(alerts.get());
		// The badge's "1" comes between the two tab names because collect walks views in layout
		// order.
		assertEquals("[News, 1, Places]", texts(alerts.get(), R.id.tabsContent));
		// In the drawer style the tabs, and so their badges, are in the drawer.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> drawerStyle = (HashMap<String, Object>) ModelLayerTest.parseFile("App/Config.plist");
		drawerStyle.put("SectionTabBarStyle", "DFM-Drawer-A");
		alerts.get().getBaseAppActivityHelper().initTabsUI(new ApplicationConfiguration(drawerStyle));
		View drawerTab = ((ViewGroup) alerts.get().findViewById(R.id.content).findViewById(R.id.tabsContent)).getChildAt(0);
		assertEquals(View.VISIBLE, drawerTab.findViewById(R.id.badge).getVisibility());
		assertEquals("1", ((TextView) drawerTab.findViewById(R.id.badge)).getText().toString());
		// The configured tab style is put back so the checks below see the tab bar and not the
		// drawer.
		alerts.get().getBaseAppActivityHelper().initTabsUI(alerts.get().getApplicationConfiguration());
		assertEquals(View.VISIBLE, child(alerts.get()).findViewById(R.id.newIcon).getVisibility());
		// Opening the new item marks it seen: the widget and, on the next refresh, the tab drop it.
		PhoneHost.clickRow(alerts.get(), "Half-price ferry");
		PhoneHost.waitFor("the widget count to clear", () -> widgetBadge(widget) == null);
		// Resumed within five seconds, the screen keeps its new binding to the service and ends the old one.
		List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
		// The latest bound connection before the resume; after it, the latest one is the new
		// binding.
		ServiceConnection old = bound.get(bound.size() - 1);
		alerts.pause().resume();
		bound = shadowOf(app).getBoundServiceConnections();
		ServiceConnection now = bound.get(bound.size() - 1);
		PhoneHost.waitFor("the tab badge to clear", () -> texts(alerts.get(), R.id.tabsContent).equals("[News, Places]"));
		PhoneHost.waitFor("the old binding to end", () -> shadowOf(app).getUnboundServiceConnections().contains(old));
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(now));

		// Destroying the service must mark the refresh as off in the widget.
		service.destroy();
		PhoneHost.waitFor("the widget to show the refresh off", () -> shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
				.findViewById(R.id.notify_disabled).getVisibility() == View.VISIBLE);
	}

	/** The widget's count, or null while it is hidden. */
	private static String widgetBadge(int widget) {
		TextView badge = (TextView) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget).findViewById(R.id.badge);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
	}

	private static AlertDialog ratingPrompt() {
		// Dialogs dismissed since can still be on the shown list, so only one still showing
		// counts.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& "Enjoying Sample Town? Please rate the app.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static void press(int button) {
		ratingPrompt().getButton(button).performClick();
		// Idling lets the click's work, such as saving the rated flag, run before the caller
		// checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list screen as the start screen opens it. */
	private static ListViewActivity startedList() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class);
		intent.putExtra(ListViewActivity.START_PARAM, Boolean.TRUE);
		ListViewActivity res = Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();
		PhoneHost.waitForRows(res);
		return res;
	}

	private static ListViewActivity search(String query) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();
	}

	/** The first row of the list's first group. */
	private static View child(Activity activity) {
		ExpandableListAdapter a = PhoneHost.rows(activity);
		return a.getChildView(0, 0, true, null, (ViewGroup) activity.findViewById(R.id.categoriesListView));
	}

	private static String texts(Activity activity, int containerId) {
		List<String> res = new ArrayList<String>();
		collect(activity.findViewById(containerId), res);
		return res.toString();
	}

	private static void collect(View v, List<String> res) {
		// An invisible view hides its whole subtree; a TextView's own children, as in a Button,
		// are not walked.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		} else if (v instanceof TextView) {
			res.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), res);
			}
		}
	}

	/** Taps the button with the given text inside the container. */
	private static void tap(Activity activity, int containerId, String text) {
		View v = find(activity.findViewById(containerId), text);
		// On failure the message lists the container's visible texts.
		assertNotNull(text + " in " + texts(activity, containerId), v);
		v.performClick();
	}

	/**
	 * Depth-first, first match wins; unlike collect, visibility is not checked.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View res = find(((ViewGroup) v).getChildAt(i), text);
			if (res != null) {
				return res;
			}
		}
		return null;
	}
}
