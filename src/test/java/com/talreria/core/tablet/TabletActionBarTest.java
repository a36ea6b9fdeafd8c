/*
 * Drives the content pane's action bar on the tablet main screen in landscape on an xlarge
 * display: function buttons, bookmarking through the briefcase, rating and sharing. Each test
 * starts the screen with TabletHost.start and presses controls through TabletHost.tap, which fails
 * on hidden views. Outcomes are read from Robolectric shadows: started intents, the latest popup
 * or dialog, and recorded posts. Screens the app only asks to start are built from the captured
 * intent with Robolectric.buildActivity, and their results are passed back by hand with
 * receiveResult.
 */
package com.talreria.core.tablet;

import static com.talreria.core.tablet.TabletHost.content;
import static com.talreria.core.tablet.TabletHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.EditNotesActivity;
import com.talreria.core.MapViewActivity;
import com.talreria.core.R;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.resources.BookmarkManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import api.Twitter;
import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The content pane's action bar on the tablet main screen, acting on the entry it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletActionBarTest {
	/**
	 * Opening of the shared text expected in both the Twitter and the Facebook post; each post
	 * adds its own trailing label.
	 */
	private static final String BODY = "Welcome to Sample Town - ";

	/**
	 * Each call takes one recorded intent from the queue, so calls must follow the taps in order;
	 * it returns null if none was started.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Reads from the most recently shown popup, so it must come after the tap that opened that
	 * popup.
	 */
	private static View popupItem(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void functionButtonRunsItsAction() throws Exception {
		// As on a first start: the configuration is not cached yet and arrives on a loader thread.
		Field cached = BaseAppHelper.class.getDeclaredField("applicationConfiguration");
		cached.setAccessible(true);
		// The instance argument is ignored because the field is static; clearing it sets up the
		// first-start path the comment above describes.
		cached.set(null, null);
		MainActivity a = TabletHost.start().get();
		View secondary = a.findViewById(R.id.secondaryFunctionButton);
		// Polls for a listener instead of waiting a fixed time, since the configuration is loaded
		// on another thread.
		waitFor("the function buttons", () -> secondary.hasOnClickListeners());
		TabletHost.tap(secondary);
		Intent map = started();
		assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("map", map.getStringExtra("listId"));

		// With no secondary image or label configured, the secondary button stays hidden while online.
		ApplicationConfiguration ac = a.getApplicationConfiguration();
		Field image = ApplicationConfiguration.class.getDeclaredField("secondaryFunctionImageSrc");
		Field label = ApplicationConfiguration.class.getDeclaredField("secondaryFunctionLabel");
		image.setAccessible(true);
		label.setAccessible(true);
		// The configured values are saved so they can be restored before the assertion; a failing
		// check then still leaves the configuration object as it was loaded.
		Object configuredImage = image.get(ac), configuredLabel = label.get(ac);
		image.set(ac, "");
		label.set(ac, "");
		ActionBarWidget bar = (ActionBarWidget) a.findViewById(R.id.actionBar);
		bar.initFunctionButtonsUi(ac);
		// initFunctionButtonsUi rebuilds the buttons from the blanked fields, and
		// updateNetworkStatus reapplies their visibility for the connection state. Both run before
		// the values are restored, so the GONE checked below comes from these two calls.
		bar.updateNetworkStatus();
		image.set(ac, configuredImage);
		label.set(ac, configuredLabel);
		assertEquals(View.GONE, secondary.getVisibility());

		// An action bar with no entry shown yet hands a click on once: Offline answers with one alert.
		ActionBarWidget noEntry = new ActionBarWidget(a);
		// A bar built directly shows no entry; setMainActivity gives it the activity it hands
		// clicks to.
		noEntry.setMainActivity(a);
		// Counting before and after checks for exactly one new dialog, not merely any dialog shown
		// earlier in the test.
		int dialogs = ShadowDialog.getShownDialogs().size();
		noEntry.findViewById(R.id.offlineButton).performClick();
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void bookmarkIsKeptInTheBriefcaseAndOpensFromIt() throws Exception {
		BookmarkManager bookmarks = BookmarkManager.getInstance(RuntimeEnvironment.getApplication());
		// Removed first, so the tap below starts from an unbookmarked welcome entry whatever an
		// earlier run stored.
		bookmarks.removeBookmark("welcome");
		MainActivity a = TabletHost.start().get();
		TabletHost.tap(a.findViewById(R.id.setBookmarkButton));
		assertTrue(bookmarks.isBookmarked("welcome"));
		// Once the entry is bookmarked, the remove button is shown.
		assertEquals(View.VISIBLE, a.findViewById(R.id.removeBookmarkButton).getVisibility());

		TabletHost.open(a, R.id.sub_groups, "Opening hours");
		// Another entry is shown first, so opening the bookmark must visibly change the pane back
		// to the welcome content.
		waitFor("another entry", () -> content(a).contains("Mon-Fri"));
		TabletToolsActivity tools = briefcase(a, R.id.bookmarks);
		ListView rows = (ListView) tools.findViewById(R.id.contentListView);
		// The position is looked up by bookmark id, since the row order is not fixed by this test.
		rows.performItemClick(null, position(rows, "welcome"), 0);
		assertTrue(tools.isFinishing());
		// Robolectric does not pass a result between screens built separately, so the tools
		// screen's result code and intent are delivered to the main activity here.
		shadowOf(a).receiveResult(tools.getIntent(), shadowOf(tools).getResultCode(), shadowOf(tools).getResultIntent());
		waitFor("the bookmarked entry", () -> content(a).contains("Find events, places and offers"));

		// The tablet tools screen deletes the selected entries from an on-screen button.
		tools = briefcase(a, R.id.bookmarks);
		rows = (ListView) tools.findViewById(R.id.contentListView);
		// getView is called with no view to reuse, and its check box is tapped to select the
		// welcome row for deletion.
		TabletHost.tap(rows.getAdapter().getView(position(rows, "welcome"), null, rows).findViewById(R.id.check));
		TabletHost.tap(tools.findViewById(R.id.delete_action));
		TabletHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Deletion waits for the OK in the alert; idle runs the main looper's queued tasks before
		// the store is checked.
		TabletHost.idle();
		assertFalse(bookmarks.isBookmarked("welcome"));

		TabletHost.tap(a.findViewById(R.id.show_briefcase_popup));
		TabletHost.tap(popupItem(R.id.notes));
		// Notes is read from the application's started intents, while bookmarks go through the
		// activity's start-for-result queue in briefcase.
		Intent notes = started();
		assertEquals("Notes", notes.getStringExtra("toolsActionParam"));
		tools = Robolectric.buildActivity(TabletToolsActivity.class, notes).setup().get();
		TabletHost.tap(tools.findViewById(R.id.add_action));
		// The add action starts the note editor.
		assertEquals(EditNotesActivity.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());

		// The options menu's Bookmarks entry opens them whatever its configured title.
		BriefcaseItem item = a.getApplicationConfiguration().getBriefcaseItems().get("Bookmarks");
		Field title = BriefcaseItem.class.getDeclaredField("title");
		title.setAccessible(true);
		// The menu is built while the item carries another title and is restored before selection,
		// so selecting the entry must lead to bookmarks even though the menu was built with a
		// different label.
		title.set(item, "Favourites");
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		title.set(item, "Bookmarks");
		// getItem(0) assumes Bookmarks is the first entry of the built menu.
		a.onOptionsItemSelected(menu.getItem(0));
		assertEquals("Bookmarks", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("toolsActionParam"));
	}

	/** Opens the briefcase popup, picks an item and starts the tools screen it asks for. */
	private static TabletToolsActivity briefcase(MainActivity a, int item) {
		TabletHost.tap(a.findViewById(R.id.show_briefcase_popup));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		TabletHost.tap(popupItem(item));
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// The tools screen is expected to be started with request code 0.
		assertEquals(0, r.requestCode);
		// setup runs the lifecycle up to a resumed, visible screen, so its views can be found and
		// tapped.
		return Robolectric.buildActivity(TabletToolsActivity.class, r.intent).setup().get();
	}

	private static int position(ListView rows, String cid) {
		// The cast assumes every adapter item is a Bookmark; if no row matches, the test fails.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (cid.equals(((Bookmark) rows.getAdapter().getItem(i)).getId())) {
				return i;
			}
		}
		throw new AssertionError("no bookmark " + cid);
	}

	/** How often the content service stand-in has recorded this line (its Test/Recorded list). */
	private static int recorded(Context c, String line) {
		try (InputStream in = new URL(c.getString(R.string.service_url) + "Test/Recorded").openStream()) {
			// Counts matches by splitting the whole response on the line. Pattern.quote keeps
			// regex characters in the line literal, and the -1 limit keeps trailing empty parts: a
			// body "aLbL" with line L splits into a, b and an empty part, 3 - 1 = 2 matches, where
			// the default limit would give 1.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).split(Pattern.quote(line), -1).length - 1;
		} catch (IOException e) {
			// Turned into an unchecked failure so the BooleanSupplier given to waitFor can call
			// this.
			throw new AssertionError(e);
		}
	}

	@Test
	public void rateSendsTheChosenRating() throws Exception {
		MainActivity a = TabletHost.start().get();
		// The session id ties the expected line to this screen, so lines recorded from other
		// sessions are not counted.
		String line = "RATING cid=welcome rating=4 session=" + a.getBaseAppActivityHelper().getSessionId();
		// Counting first means the test waits for the count to grow, so lines left from earlier
		// runs do not make it pass.
		int before = recorded(a, line);
		TabletHost.tap(a.findViewById(R.id.rateButton));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.rateBar)).setRating(4);
		TabletHost.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("the rating at the service", () -> recorded(a, line) > before);
	}

	@Test
	public void sharesByEmailTwitterAndFacebook() throws Exception {
		MainActivity a = TabletHost.start().get();
		TabletHost.tap(a.findViewById(R.id.shareButton));
		TabletHost.tap(popupItem(R.id.toEmail));
		Intent mail = (Intent) started().getParcelableExtra(Intent.EXTRA_INTENT);
		// The email share is wrapped in a chooser whose EXTRA_INTENT carries the mail intent with
		// its subject.
		assertEquals("Sample Town: Welcome to Sample Town", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		TabletHost.tap(a.findViewById(R.id.shareButton));
		TabletHost.tap(popupItem(R.id.toTwitter));
		TabletPostToTwitterActivity twitter = Robolectric.buildActivity(TabletPostToTwitterActivity.class, started()).setup().get();
		// Posts recorded earlier are cleared so the wait below sees only this one.
		Twitter.clearRecordedPosts();
		TabletHost.tap(twitter.findViewById(R.id.post));
		// Closing the sign-in dialog posts; Post need not be pressed again.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		waitFor("the post", () -> !Twitter.recordedPosts().isEmpty());
		List<Twitter.Post> tweets = Twitter.recordedPosts();
		// The last recorded post must be BODY followed by "Reading:".
		assertEquals(BODY + "Reading:", tweets.get(tweets.size() - 1).value);

		TabletHost.tap(a.findViewById(R.id.shareButton));
		TabletHost.tap(popupItem(R.id.toFacebook));
		TabletPostToFacebookActivity facebook = Robolectric.buildActivity(TabletPostToFacebookActivity.class, started()).setup().get();
		TabletHost.tap(facebook.findViewById(R.id.post));
		// Facebook posts are read right after the tap, without clearing, so the last one is
		// checked.
		List<Facebook.Post> posts = Facebook.recordedPosts();
		assertEquals(BODY + "Shared from Sample Town:", posts.get(posts.size() - 1).params.getString("message"));
		// Both post screens finish after posting.
		assertTrue(twitter.isFinishing() && facebook.isFinishing());
	}
}
