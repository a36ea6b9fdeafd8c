// Stand-in for the sign-in/posting service's client (com.facebook.android), which is not rebuilt
// and can't be reached here: authorize signs in locally (a local token, no dialog) when an app id
// is given, and request records each call in a static list (recordedPosts) instead of sending it,
// answering {"id":"<n>"}.
package com.facebook.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

	/** A request the stand-in took in place of the service. */
	public static class Post {
		public final String graphPath;
		public final String httpMethod;
		public final Bundle params;

		Post(String graphPath, String httpMethod, Bundle params) {
			this.graphPath = graphPath;
			this.httpMethod = httpMethod;
			this.params = params;
		}
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final int MAX_RECORDED = 20;
	private static final List<Post> posts = new ArrayList<Post>();
	private static int lastId;

	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Calls back at once: onError without an app id, else onComplete with a local token in
	 * "access_token" (also kept for getAccessToken).
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (appId == null || appId.length() == 0) {
			listener.onError(new DialogError("no Facebook app id"));
			return;
		}
		accessToken = "local-" + appId + "-" + System.currentTimeMillis();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Records the request (a copy of params) and returns {"id":"<n>"}; without an access token
	 * (in params or from authorize) nothing is recorded and an error reply is returned.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		String token = params.getString("access_token", accessToken);
		if (token == null || token.length() == 0) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An access token is required\"}}";
		}
		synchronized (posts) {
			posts.add(new Post(graphPath, httpMethod, new Bundle(params)));
			if (posts.size() > MAX_RECORDED) {
				posts.remove(0);
			}
			return "{\"id\":\"" + (++lastId) + "\"}";
		}
	}

	/** The last requests taken (at most 20), oldest first. */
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
