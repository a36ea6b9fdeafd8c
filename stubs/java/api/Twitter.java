// Stand-in for the sign-in/posting service's client (api.Twitter), which is not rebuilt and can't
// be reached here: showAuthorization shows a plain dialog whose dismissal signs in locally when a
// consumer key and secret are given, and post records each status in a static list
// (recordedPosts) instead of sending it. Refusals come as IllegalArgumentException carrying the
// service's JSON error reply ({"request":...,"error":"..."}).
package api;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class Twitter {

	/** A post the stand-in took in place of the service. */
	public static class Post {
		public final String endpoint;
		public final String paramName;
		public final String value;

		Post(String endpoint, String paramName, String value) {
			this.endpoint = endpoint;
			this.paramName = paramName;
			this.value = value;
		}
	}

	public static final int MAX_LENGTH = 140;

	private static final int MAX_RECORDED = 20;
	private static final List<Post> posts = new ArrayList<Post>();
	private static int lastId;

	private final Activity activity;
	private final String consumerKey;
	private final String consumerSecret;
	private final String callbackUrl;
	private boolean authorized;

	public Twitter(Activity activity, String consumerKey, String consumerSecret, String callbackUrl) {
		this.activity = activity;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callbackUrl = callbackUrl;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	private boolean hasKeys() {
		return consumerKey != null && consumerKey.length() > 0
				&& consumerSecret != null && consumerSecret.length() > 0;
	}

	/** Shows the sign-in dialog; once it is dismissed this client is authorized if it has keys. */
	public Dialog showAuthorization() {
		AlertDialog dialog = new AlertDialog(activity) {
			@Override
			protected void onStop() {
				super.onStop();
				authorized = hasKeys();
			}
		};
		dialog.setTitle("Twitter");
		dialog.setMessage(hasKeys() ? "Signed in locally; replies go to " + callbackUrl
				: "No consumer key and secret are set; signing in is not possible.");
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
				(DialogInterface.OnClickListener) null);
		dialog.show();
		return dialog;
	}

	/** Records the post and returns {"id":"<n>"}; refuses when not authorized or over 140 characters. */
	public String post(String endpoint, String paramName, String value) {
		String request = "/1/" + endpoint + ".json";
		if (!authorized) {
			throw new IllegalArgumentException(
					"{\"request\":\"" + request + "\",\"error\":\"Could not authenticate you.\"}");
		}
		if (value.codePointCount(0, value.length()) > MAX_LENGTH) {
			throw new IllegalArgumentException(
					"{\"request\":\"" + request + "\",\"error\":\"Status is over 140 characters.\"}");
		}
		synchronized (posts) {
			posts.add(new Post(endpoint, paramName, value));
			if (posts.size() > MAX_RECORDED) {
				posts.remove(0);
			}
			return "{\"id\":\"" + (++lastId) + "\"}";
		}
	}

	/** The last posts taken (at most 20), oldest first. */
	public static List<Post> recordedPosts() {
		synchronized (posts) {
			return new ArrayList<Post>(posts);
		}
	}

	public static void clearRecordedPosts() {
		synchronized (posts) {
			posts.clear();
		}
	}
}
