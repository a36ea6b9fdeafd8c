/*
 * Fetches an RSS feed over HTTP, splits each item's title into a Tweet of user name and message,
 * and can show the result in a dialog. showTweets builds the dialog and its list adapter on the
 * calling thread and derives the feed address from the profile path and the service URL. It then
 * runs getTweets on a new thread and hands the list back to the UI thread to fill the adapter.
 * Failures end as an empty list and a "no entries" title instead of an exception.
 */
package com.talreria.core.tools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.model.Tweet;

/**
 * Reads tweet feeds: RSS 2.0 whose item titles read "username: message".
 */
public class TwitterHelper {

	private static final String TAG = "TwitterHelper";

	/**
	 * Fetches and parses the feed on the calling thread. Never null: a feed that can't be read
	 * gives an empty list.
	 */
	public static ArrayList<Tweet> getTweets(String feedUrl) {
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(feedUrl).openConnection();
			// Any status other than 200 ends the read early and returns the still empty list.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "getTweets " + feedUrl + ": " + conn.getResponseCode());
				return tweets;
			}
			InputStream in = conn.getInputStream();
			NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement().getElementsByTagName("item");
			// Titles are searched at any depth inside each item and the first one is used; an item
			// with no title is skipped.
			for (int i = 0; i < items.getLength(); i++) {
				NodeList titles = ((Element) items.item(i)).getElementsByTagName("title");
				if (titles.getLength() == 0) {
					continue;
				}
				String title = titles.item(0).getTextContent().trim();
				int colon = title.indexOf(':');
				Tweet tweet = new Tweet();
				// The split is at the first colon, so "news: a: b" gives username "news" and
				// message "a: b". With no colon, colon is -1, so the username is empty and
				// substring(0) keeps the whole title as the message.
				tweet.username = colon < 0 ? "" : title.substring(0, colon).trim();
				tweet.message = title.substring(colon + 1).trim();
				tweets.add(tweet);
			}
		} catch (Exception e) {
			Log.e(TAG, "getTweets " + feedUrl, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return tweets;
	}

	/**
	 * Shows a profile's tweets in a dialog. profilePath is what follows "mobile.twitter.com/" in a
	 * profile link (e.g. "someone" or "someone/"); its first segment names the feed, which the
	 * content service serves as feeds/&lt;profile&gt;.rss (R.string.service_url's host).
	 */
	public static void showTweets(final Activity activity, Context context, String profilePath) {
		// Keeps the text before the first slash, question mark or hash, so "name?x=1" gives
		// "name".
		final String profile = profilePath.split("[/?#]")[0];
		final ArrayAdapter<Tweet> adapter = new ArrayAdapter<Tweet>(activity, R.layout.twitterlistitem) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when the list offers one and inflates a new one
				// otherwise.
				View row = convertView != null ? convertView
						: activity.getLayoutInflater().inflate(R.layout.twitterlistitem, parent, false);
				Tweet tweet = getItem(position);
				((TextView) row.findViewById(R.id.username)).setText(tweet.username);
				((TextView) row.findViewById(R.id.message)).setText(tweet.message);
				return row;
			}
		};
		ListView listView = new ListView(activity);
		listView.setId(R.id.twitterListViewId);
		listView.setAdapter(adapter);
		// The dialog is shown empty at once; its list fills in when the background fetch finishes.
		final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(profile).setView(listView)
				.create();
		dialog.show();

		String feedUrl;
		try {
			// The path begins with a slash, so it replaces any path of the service URL and keeps
			// only its scheme, host and port.
			feedUrl = new URL(new URL(context.getString(R.string.service_url)), "/feeds/" + profile + ".rss")
					.toString();
		} catch (Exception e) {
			Log.e(TAG, "showTweets " + profilePath, e);
			dialog.setTitle(R.string.no_entries);
			return;
		}
		final String url = feedUrl;
		// getTweets blocks on network I/O, so it runs on its own thread; the dialog and adapter
		// are touched only inside runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<Tweet> tweets = getTweets(url);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (tweets.isEmpty()) {
							dialog.setTitle(R.string.no_entries);
						}
						// Adding an empty list changes nothing, so only the title shows that the
						// feed had no entries.
						adapter.addAll(tweets);
					}
				});
			}
		}).start();
	}
}
