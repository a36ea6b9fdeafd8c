/*
 * Shows one content entry in a WebView. onCreate sets up the WebView and its client, hooks the
 * action buttons and share popup to onClick, then asks the resource manager for the item by entry
 * and session id. The callback stores the item in contentItem and runs initData on the UI thread.
 * initData either opens the item as a downloaded document through openDocument, or cleans its
 * HTML, loads it and chooses which rate, share and bookmark controls to show from the item header
 * and the app's content toolbar settings. onClick then serves those controls from the same
 * contentItem, and tempDetails keeps the last loaded HTML for reuse.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.ContentToolBar;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;

import java.lang.reflect.Method;

public class EntryViewActivity extends BaseAppActivity {

	/**
	 * In shouldOverrideUrlLoading, a URL whose last path segment ends with one of these suffixes
	 * is handed to another app with ACTION_VIEW. The test is case-sensitive, so a segment ending
	 * in .MP4 does not match.
	 */
	public static final String[] IGNORED_URLS = new String[]{".mp3", ".mp4", ".avi", ".wmv", ".mov"};
	/**
	 * Matched the same way as IGNORED_URLS, but a match is opened through openDocument and this
	 * activity stays open.
	 */
	public static final String[] DOCUMENT_URLS = new String[]{".pdf"};
	
	/**
	 * Checked with endsWith against the host in onPageStarted. A match opens the URL in another
	 * app and finishes this activity; for example, m.youtube.com matches.
	 */
	public static final String[] IGNORED_HOSTS = new String[]{"youtube.com"};
	private static final String TAG = "EntryViewActivity";
	/**
	 * The intent extra that holds the entry id. Without it, onCreate loads nothing. The rating
	 * handlers in onClick read it again as the content id.
	 */
	public static final String ENTRY_ID_PARAM = "entryId";
	/**
	 * This extra is optional. A null or empty value falls back to getSessionId().
	 */
	public static final String SESSION_ID_PARAM = "sessionId";
	/**
	 * Filled by the loader callback in onCreate and read by initData and onClick. It stays null
	 * until the callback runs, and also when loading fails.
	 */
	private ContentItem contentItem;
	private PopupWindow sharePopup;
	/**
	 * The HTML that initData last passed to the WebView, after its rewrites. onPageStarted reloads
	 * it when a game link is blocked, and the email share uses it as the body.
	 */
	private String tempDetails = "";
	/**
	 * Set when the game alert is shown. The next page start whose URL does not match the game test
	 * clears it, so two matching URLs in a row never show two alerts.
	 */
	private boolean isGameAlertDisplayed = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those calls find nothing.
		setContentView(R.layout.entry_view);
		
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		// Without a configuration, the themed UI is skipped and the views keep the layout's
		// defaults.
		if (applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}
		
		WebView contentView = (WebView) findViewById(R.id.contentWebView);
		
		contentView.getSettings().setUserAgentString(App.userAgent);
		// The value is read back after setting it, so correctAgentString is the string the WebView
		// actually reports. onPageStarted restores it after the mobile Twitter override.
		final String correctAgentString = contentView.getSettings().getUserAgentString();
		contentView.getSettings().setJavaScriptEnabled(true);
		if (Utils.getAndroidVersion() >= 8.0) {
		}
		contentView.getSettings().setAllowFileAccess(true);
		contentView.getSettings().setLoadsImagesAutomatically(true);
		
		contentView.clearCache(true);
		
		contentView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// This stops the loading indicator that onPageStarted or onCreate started.
				finishLoading();
			}
			
			@Override
			@TargetApi(Build.VERSION_CODES.FROYO)
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
		               SslError error) {
				// Cancelling the handler aborts the load on every SSL error, so such pages never
				// show.
				handler.cancel();
		    }
			
			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg,
					Message continueMsg) {
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
			public void onPageStarted(final WebView view, String url, Bitmap favicon) {
				
				// The links that handleVideoTags builds start with dfmp, so they land in this
				// branch. Reloading tempDetails puts the last entry back in place of the
				// unsupported page.
				if ((url.toLowerCase().contains("dfmp71:") || url.toLowerCase().contains("dfmp64:") || url.toLowerCase().startsWith("dfmp")) && !isGameAlertDisplayed) {
					//game is not supported
					view.loadDataWithBaseURL(null, tempDetails, "text/html", "UTF-8", null);
					isGameAlertDisplayed = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(EntryViewActivity.this);
		    		builder.setMessage(R.string.game_not_available)
		    		       .setCancelable(false)
		    		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		           public void onClick(DialogInterface dialog, int id) {
		    		                dialog.dismiss();
		    		           }
		    		       });
		    		AlertDialog alert = builder.create();
		    		alert.show();
				}
				else {
					isGameAlertDisplayed = false;
					Uri uri = Uri.parse(url);
					String host = uri.getHost();
					// URLs without a host, such as about: or data: pages, skip the host check and
					// never start the loading indicator.
					if (host != null) {
						for (String ignoredHost : IGNORED_HOSTS) {
							if (host.endsWith(ignoredHost)) { 
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								EntryViewActivity.this.finish();
								return;
							}
						}
						// This is reached only when no ignored host matched. A match has already
						// returned after finishing the activity.
						startLoading();
					}
					
					// Pages on the mobile Twitter host get the fixed agent string mvl. Every other
					// page start puts back the agent captured in onCreate, so the override lasts
					// only while such pages load.
					if (url.startsWith("http://mobile.twitter.com") || url.startsWith("https://mobile.twitter.com")) {
						contentView.getSettings().setUserAgentString("mvl");
					}
					else {
						contentView.getSettings().setUserAgentString(correctAgentString);
					}
					super.onPageStarted(view, url, favicon);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The helper may handle app-specific URLs using the current item's cid. A true
				// result means it consumed the URL, and the WebView does not load it.
				boolean result = getBaseAppActivityHelper().doAction(null, contentItem.getContentHeader().getCid(), url);
				if (result) {
					return result;
				}
				Uri uri = Uri.parse(url);
				// This is the last path segment only, without the query. For example,
				// /media/clip.mp4?x=1 gives clip.mp4, which matches .mp4.
				String postFix = uri.getLastPathSegment();
				if (postFix != null) {
					for (String urlPostfix : IGNORED_URLS) {
						if (postFix.endsWith(urlPostfix)) {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							return true;
						}
					}
					for (String urlPostfix : DOCUMENT_URLS) {
						if (postFix.endsWith(urlPostfix)) {
							openDocument(url, false);
							return true;
						}
					}
				}
				// Returning false lets the WebView load the URL itself.
				return false;
			}
		});

		// These ids are dispatched in this activity's onClick.
		findViewById(R.id.rateButton).setOnClickListener(this);
		findViewById(R.id.shareButton).setOnClickListener(this);
		findViewById(R.id.setBookmarkButton).setOnClickListener(this);
		findViewById(R.id.removeBookmarkButton).setOnClickListener(this);
		
		View popupView = getLayoutInflater().inflate(R.layout.share_popup, null, false);
		// The popup takes focus. With a background drawable set, touches outside it dismiss it.
		sharePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		sharePopup.setBackgroundDrawable(new BitmapDrawable());
		sharePopup.setOutsideTouchable(true);
		// The share entries use the same onClick. Their visibility is set later in initData.
		popupView.findViewById(R.id.toEmail).setOnClickListener(this);
		popupView.findViewById(R.id.toTwitter).setOnClickListener(this);
		popupView.findViewById(R.id.toFacebook).setOnClickListener(this);
		
		final String entryId = getIntent().getStringExtra(ENTRY_ID_PARAM);
		// With no entry id, the screen keeps its layout and the loading indicator is never
		// started.
		if (entryId != null) {
			try {
				startLoading();
				String sessionId = getIntent().getStringExtra(SESSION_ID_PARAM);
				if (sessionId == null || sessionId.equals("")) {
					sessionId = getSessionId();
				}
				// The item arrives through a callback, so its UI work is posted with runOnUiThread
				// before it touches views.
				BaseAppHelper.getResourceManager().getContentItem(sessionId, entryId, new XmlResourceLoadedCallback<ContentItem>() {
					
					@Override
					public void xmlResourceLoaded(ContentItem resource) {
						contentItem = resource;
						Utils.disableThreadPolicy();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								initData();	
							}
						});
					}
				});
			}
			catch (Exception e) {
				// When the request cannot be started, the error is logged and reported and the
				// indicator stops. contentItem stays null and initData never runs.
				Log.e(TAG, "onCreate", e);
				Utils.sendExceptionToDeveloper(this, e);
				finishLoading();
			}
		}
			
		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			// Any exception here is logged and ignored, which can leave the themed UI partly
			// applied.
			initBaseUI(applicationConfiguration);
			
			((LinearLayout) findViewById(R.id.actionsContainer)).setBackgroundDrawable(getBottomNavigationBarDrawable(applicationConfiguration));
			
			AppRater.viewContent(this, applicationConfiguration);
		}
		catch (Exception e) {
			Log.e(TAG,  "init activity", e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		WebView contentView = (WebView) findViewById(R.id.contentWebView);
		// This restores the shared user agent from App, which onPageStarted may have changed. Then
		// it loads an empty page, unbinds drawables under the root layout and requests a
		// collection.
		contentView.getSettings().setUserAgentString(App.userAgent);
		if (contentView != null) { 
			contentView.loadData("", "text/html", "utf-8");
		}
		unbindDrawables(findViewById(R.id.relLayout1));       
		System.gc();
	}
	/**
	 * Builds the screen from contentItem. A null item shows the styled empty view. A Document item
	 * is handed to openDocument. Any other item has its HTML rewritten and loaded, and the toolbar
	 * is configured after that.
	 */
	private void initData() {
		WebView webView = (WebView) findViewById(R.id.contentWebView);
		if (contentItem == null) {
			webView.setVisibility(View.GONE);
			findViewById(R.id.actionsContainer).setVisibility(View.GONE);
			TextView emptyView = (TextView) findViewById(R.id.empty);
			emptyView.setVisibility(View.VISIBLE);
			ApplicationConfiguration ac = getApplicationConfiguration();
			if (ac == null) {
				// The argument true asks for the configuration to be fetched. Until then, the
				// existing comment below applies.
				getApplicationConfiguration(true);
			}
			// Until the configuration is loaded, the empty view keeps the layout's style.
			else {
				emptyView.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor()));
				emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
				Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
				if (tf != null) {
					emptyView.setTypeface(tf);
				}
				if (ac.getTableCellPrimaryFontPoints() != 0) {
					emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
				}
			}
			finishLoading();
			// This retries once. The first call sets trialCount to 1 and calls itself; the second
			// call, with the configuration possibly present now, sees 1 and stops. A later
			// successful load resets the count.
			if (trialCount == 0) {
				trialCount++;
				initData();
			}
		}
		else {
			trialCount = 0;
			String detail = contentItem.getContentDetail();
			
			// For Document items, the detail text is the document URL, and this activity finishes
			// once the file is shown.
			if ("Document".equals(contentItem.getContentHeader().getContentDataType())) {
				openDocument(detail, true);
			}
			else {
				// A viewport meta tag is cut out from its start up to its closing > (or />), both
				// removed. A tag at index 0 is left alone because the test is greater than 0.
				int mvInd = detail.indexOf("<meta name=\"viewport\"");
				if (mvInd > 0) {
					int endInd = detail.indexOf(">", mvInd);
					detail = detail.substring(0, mvInd) + detail.substring(endInd + 1);
				}
				// Below version 8, embedded object blocks are rewritten into links that
				// onPageStarted intercepts.
				if (Utils.getAndroidVersion() < 8.0) {
					detail = handleVideoTags(this, detail);
				}
				if (Utils.getAndroidVersion() > 5.0) {
					// The method is looked up by reflection. If the lookup or the call fails, the
					// exception is swallowed and scrollbars keep their default fading.
					try {
						Method setScrollbarFadingEnabledMethod;
						setScrollbarFadingEnabledMethod = WebView.class.getMethod("setScrollbarFadingEnabled", new Class[]{boolean.class});
						setScrollbarFadingEnabledMethod.invoke(webView, true);
					} catch (Exception e1) {
					}
				}
				
				if (webView != null) {
					detail = detail.replaceAll("\\'www.", "\\'http://www.");
					// Escaped angle brackets and quotes are decoded so that escaped markup renders
					// as HTML. Other entities are left as they are.
					detail = detail.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"");
					webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					webView.setMapTrackballToArrowKeys(false); // use trackball directly
					// With a null base URL, relative links in the detail do not resolve against
					// any site.
					webView.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
					finishLoading();
					// The header decides zoom. Built-in controls are turned on only when zoom is
					// allowed.
					if (contentItem.getContentHeader().isForZoom()) {
						webView.getSettings().setSupportZoom(true);
						webView.getSettings().setBuiltInZoomControls(true);
					}
					else {
						webView.getSettings().setSupportZoom(false);
					}
				}
				tempDetails = detail;
				// Any exception in the toolbar setup below is swallowed, so the controls stay as
				// far as setup got.
				try {
					// A null toolbar selects the layout's fixed buttons. A non-null toolbar
					// selects the configured buttons further down.
					ContentToolBar contentToolBar = getApplicationConfiguration().getContentToolBar();
					boolean isShared = contentItem.getContentHeader().isForTellFriend()
						|| contentItem.getContentHeader().isForFacebook()
						|| contentItem.getContentHeader().isForTwitter();
					boolean showContentToolBar = true;
				
					// When the header allows no bookmark, rating or sharing, the action bar is
					// hidden and the WebView fills the parent.
					if (!contentItem.getContentHeader().isForBookmark() && !contentItem.getContentHeader().isForRating() && !isShared) {
						showContentToolBar = false;
						findViewById(R.id.actionsContainer).setVisibility(View.GONE);
						ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
						webView.setLayoutParams(params);
					}
				
					if (contentToolBar == null && showContentToolBar) {
						LinearLayout actionsContainer = ((LinearLayout) findViewById(R.id.actionsContainer));
						actionsContainer.setVisibility(View.VISIBLE);
						actionsContainer.setPadding(Utils.fromDipToPixels(this, 10), 0, 0, 0);
						actionsContainer.setBackgroundDrawable(getBottomNavigationBarDrawable(getApplicationConfiguration()));
						
						
						if (contentItem.getContentHeader().isForBookmark()) {
							// The stored bookmark state picks which one of the set and remove
							// buttons is visible.
							boolean isBookmarked = BookmarkManager.getInstance(this).isBookmarked(contentItem.getContentHeader().getCid());
							findViewById(R.id.setBookmarkButton).setVisibility(isBookmarked ? View.GONE : View.VISIBLE);
							findViewById(R.id.removeBookmarkButton).setVisibility(!isBookmarked ? View.GONE : View.VISIBLE);
						}
						else {
							findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
							findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
						}
						findViewById(R.id.setBookmarkButton).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						findViewById(R.id.removeBookmarkButton).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						
						findViewById(R.id.rateButton).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						findViewById(R.id.rateButton).setVisibility(contentItem.getContentHeader().isForRating() ? View.VISIBLE : View.GONE);
						isShared = contentItem.getContentHeader().isForTellFriend()
							|| contentItem.getContentHeader().isForFacebook()
							|| contentItem.getContentHeader().isForTwitter();
						findViewById(R.id.shareButton).setVisibility(isShared ? View.VISIBLE : View.GONE);
						findViewById(R.id.shareButton).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ?
								View.VISIBLE : View.GONE);
						sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(contentItem.getContentHeader().isForFacebook() ?
								View.VISIBLE : View.GONE);
						sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(contentItem.getContentHeader().isForTwitter() ?
								View.VISIBLE : View.GONE);
						// The share link in onClick is this service URL with the cid appended.
						// When the URL is empty, both the Facebook and Twitter entries are hidden.
						if (getApplicationConfiguration().getSharingLinkServiceURL().equals("")) {
							sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);
							sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);
						}
						// Twitter also needs a consumer key, and Facebook needs an app id. If
						// either is empty, that entry is hidden even when the header allows it.
						if (getApplicationConfiguration().getTwitterConsumerKey().equals("")) {
							sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);
						}
						if (getApplicationConfiguration().getFacebookAppId().equals("")) {
							sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);
						}
						if (!contentItem.getContentHeader().isForBookmark() && !contentItem.getContentHeader().isForRating() && !isShared) {
							findViewById(R.id.actionsContainer).setVisibility(View.GONE);
							ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
							webView.setLayoutParams(params);
						}
					
					}
					if (contentToolBar != null && showContentToolBar) {
						LinearLayout actionsContainer = ((LinearLayout) findViewById(R.id.actionsContainer));
						actionsContainer.setVisibility(View.VISIBLE);
						actionsContainer.setBackgroundDrawable(getContentToolbarDrawable(getApplicationConfiguration(), contentToolBar.getOpacity()));
						// The inline rating bar replaces the rate button, and a 20 by 1 pixel
						// spacer follows it.
						if (contentToolBar.isRateControl()) {
							findViewById(R.id.rateButton).setVisibility(View.GONE);
							findViewById(R.id.rateBarInline).setVisibility(View.VISIBLE);
							LinearLayout spacer = new LinearLayout(this);
							spacer.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
							actionsContainer.addView(spacer);
						}
						if (contentToolBar.getButtonList() != null) {
							// Each configured button becomes an ImageView with the id of the
							// matching built-in control, so onClick handles it in the same branch.
							// A button of any other type gets no id and is not added.
							for (int i = 0; i < contentToolBar.getButtonList().size(); i++) {
								ContentToolBar.ToolbarButton button = contentToolBar.getButtonList().get(i);
								String imgSrc = button.getImg();
								final ImageView iv = new ImageView(this);
								iv.setOnClickListener(this);
								if (button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK)) {
									iv.setId(R.id.toFacebook);
								}
								else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE)) {
									// A configured rate button hides both built-in rate controls,
									// so only this ImageView remains.
									findViewById(R.id.rateButton).setVisibility(View.GONE);
									findViewById(R.id.rateBarInline).setVisibility(View.GONE);
									iv.setId(R.id.rateButton);
								}
								else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER)) {
									iv.setId(R.id.toTwitter);
								}
								else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
									iv.setId(R.id.toEmail);
								}
								else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_BOOKMARK) && contentItem.getContentHeader().isForBookmark()) {
									// A bookmark button gets no image and no ImageView; the
									// layout's set and remove buttons are toggled instead.
									imgSrc = null;
									if (!BookmarkManager.getInstance(this).isBookmarked(contentItem.getContentHeader().getCid())) {
										ImageView setBookmarkButton = (ImageView) findViewById(R.id.setBookmarkButton);
										setBookmarkButton.setVisibility(View.VISIBLE);
										ImageView removeBookmarkButton = (ImageView) findViewById(R.id.removeBookmarkButton);
										removeBookmarkButton.setVisibility(View.GONE);
									}
									else {
										ImageView setBookmarkButton = (ImageView) findViewById(R.id.setBookmarkButton);
										setBookmarkButton.setVisibility(View.GONE);
										ImageView removeBookmarkButton = (ImageView) findViewById(R.id.removeBookmarkButton);
										removeBookmarkButton.setVisibility(View.VISIBLE);
									}
								}
								if (imgSrc != null) {
									// fastAction sizes the view at 1.5 times the drawable. For
									// example, a 48 by 48 drawable gives 72 by 72 layout params.
									// action runs fastAction on the UI thread.
									Utils.setDrawable(imgSrc, 48, 48, new Utils.Action() {
										
										@Override
										public void fastAction(Drawable d) {
											iv.setImageDrawable(d);
											iv.setLayoutParams(new LinearLayout.LayoutParams(d.getIntrinsicWidth() * 3 / 2, d.getIntrinsicHeight() * 3 / 2));
										}
										@Override
										public void action(final Drawable d) {
											Utils.disableThreadPolicy();
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													fastAction(d);	
												}
											});
										}
									});
									// A button is added only when the header also allows that
									// share type or rating. Bookmark buttons get no image here and
									// use the layout's set/remove buttons instead.
									if ((button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE) && contentItem.getContentHeader().isForRating())
											|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) && contentItem.getContentHeader().isForFacebook())
											|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) && contentItem.getContentHeader().isForTwitter())
											|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) && contentItem.getContentHeader().isForTellFriend())) {
										actionsContainer.addView(iv);
										LinearLayout spacer = new LinearLayout(this);
										spacer.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
										actionsContainer.addView(spacer);
									}
								}
							}
						}
					}
					// Menu entries control the share popup. Each entry of a known type is shown
					// only if the header allows that type.
					if (contentToolBar.getMenuList() != null && contentToolBar.getMenuList().size() > 0) {
						findViewById(R.id.shareButton).setVisibility(isShared ? View.VISIBLE : View.GONE);
						for (int k = 0; k < contentToolBar.getMenuList().size(); k++) {
							ContentToolBar.ToolbarMenu menu = contentToolBar.getMenuList().get(k);
							for (int m = 0; m < menu.getButtonList().size(); m++) {
								ContentToolBar.ToolbarButton menuButton = menu.getButtonList().get(m);
								if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK)) {
									sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(contentItem.getContentHeader().isForFacebook() ?
											View.VISIBLE : View.GONE);
								}
								else if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER)) {
									sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(contentItem.getContentHeader().isForTwitter() ?
											View.VISIBLE : View.GONE);
								}
								else if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
									sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ?
											View.VISIBLE : View.GONE);
								}
							}
						}
					}
				}
				catch (Exception e) {
					
				}
			}
		}
	}
	/**
	 * Counts retries of initData's null-item branch. It stays 0 or 1.
	 */
	int trialCount = 0;
	
	/**
	 * Shows the document at url, downloading it first if needed. A cached copy that has a newer
	 * version is removed, so it is fetched again. The finish flag closes this activity after the
	 * file is shown, and is true only when the whole entry is a document.
	 */
	private void openDocument(String url, final boolean finishThisActivity) {
		final DownloadManager dm = DownloadManager.getInstance(this);
		DownloadedFile df = dm.getDownloadedFile(url);
		if (df != null && dm.isUpdatedVersionExists(df)) {
			dm.removeFile(df);
			df = null;
		}
		if (df != null) {
			//show file
			Utils.viewDownloadedFile(this, df);
			if (finishThisActivity)
				finish();
		}
		else {
			//download file
			final ProgressDialog progressDialog = new ProgressDialog(this);

			// The dialog cannot be cancelled. It stays up until the matching download finishes.
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// The listener is registered before downloadAndSave is called.
			dm.addDownloadListener(new DownloadManager.DownloadListener() {
				@Override
				public void onDownloadStarted(String fileUrl) {
				}
				
				@Override
				public void onDownloadProgress(DownloadedFile df, long totalSize, long downloadedSize) {
					// The bar's maximum is set from the total size on every update, so the bar
					// follows the sizes the download manager reports.
					progressDialog.setProgress((int) downloadedSize);
					progressDialog.setMax((int) totalSize);
				}
				
				@Override
				public void onDownloadFinished(final DownloadedFile df) {
					// The manager reports every download. One whose path differs from url belongs
					// to another request and is ignored.
					if (!url.equals(df.getPath())) {
						return;
					}
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							Utils.viewDownloadedFile(EntryViewActivity.this, df);
							if (finishThisActivity)
								finish();
						}
					});
					// Only this document's download opens it; the listener then removes itself.
					dm.removeDownloadListener(this);
				}
			});
			dm.downloadAndSave(url);
		}
		
	}
	/**
	 * Rewrites embedded object blocks as links into the dfmp scheme. The scheme name includes a
	 * string resource, but it always starts with dfmp, which is the prefix onPageStarted tests.
	 */
	public static String handleVideoTags(Context context, String detail) {
		String dfmpProtocolName = "dfmp" + context.getString(R.string.dfmp_postfix) + "://";
		String videoPrefix = dfmpProtocolName + "EmbeddedVideo/";
		// Each pass replaces the first <object ...>...</object> block with a link to the dfmp
		// EmbeddedVideo scheme, so the loop stops once no <object remains or a block has no movie
		// param or no closing tag; that block is left as it is. For example, a block with movie
		// value abc becomes a link to dfmp<postfix>://EmbeddedVideo/abc wrapped around a poster
		// table.
		while (detail.contains("<object")) {
			// Both the search for the closing tag and the param lookups start at this object, so
			// each pass works on the first remaining block.
			int objInd = detail.indexOf("<object");
			int objEnd = detail.indexOf("</object>", objInd);
			String url = getParamValue(detail, "movie", objInd);
			if (url == null || objEnd < 0) {
				break;
			}
			
			String preview = getParamValue(detail, "preview", objInd);
			// Without a preview param, the bundled default poster asset is used as the table
			// background.
			if (preview == null) {
				preview = "file:///android_asset/default_video_poster.png";
			}
			StringBuilder sb = new StringBuilder(detail.substring(0, objInd));
			if (preview == null) {
				sb.append("<a href=\"").append(videoPrefix).append(url).append("\"><img src=\"file:///android_asset/default_video_poster.png\" /></a>");
			}
			else {
				sb.append("<a href=\"").append(videoPrefix).append(url);
				sb.append("\"><table background=\"").append(preview);
				
				// These are the first width and height attributes after the object start. If one
				// is missing, appending null writes the text null into the markup.
				String w = getAttribute(detail, "width", objInd);
				String h = getAttribute(detail, "height", objInd);
				
				
				sb.append("\" width=").append(w).append(" height=").append(h).append("><tr><td align=\"center\" valign=\"center\"><img src=\"file:///android_asset/default_video_poster.png\" /></td></tr></table></a>");
			}
			// The text after the closing tag is kept, so the next pass finds the next object.
			sb.append(detail.substring(objEnd + "</object>".length()));
			detail = sb.toString();
		}
		
		return detail;
	}
	
	private static String getParamValue(String detail, String paramName, int indexToStart) {
		// indexOf returns -1 when the param is absent, and null is returned then. The returned
		// value runs from just after value=" up to the next "> after it.
		int valueStart = detail.indexOf("<param name=\"" + paramName + "\" value=\"", indexToStart);
		int valueEnd;
		if (valueStart < 0) {
			return null;
		}
		else {
			// The search pattern is skipped so the value starts right after its opening quote. For
			// example, <param name="movie" value="abc"> gives abc.
			valueStart += ("<param name=\"" + paramName + "\" value=\"").length();
			valueEnd = detail.indexOf("\">", valueStart);
			return detail.substring(valueStart, valueEnd);
		}
	}
	private static String getAttribute(String detail, String attrName, int indexToStart) {
		// As with getParamValue, an absent attribute gives null. The end index below includes
		// the closing quote, so for width="320" the value returned is 320" and the markup built
		// from it carries that trailing quote.
		int valueStart = detail.indexOf(attrName + "=\"", indexToStart);
		int valueEnd;
		if (valueStart < 0) {
			return null;
		}
		else {
			// For width="320", valueStart moves just past the opening quote, onto the 3.
			valueStart += (attrName + "=\"").length();
			valueEnd = detail.indexOf("\"", valueStart) + "\"".length();
			return detail.substring(valueStart, valueEnd);
		}
	}
	@Override
	public void onClick(View v) {
		// Every branch below, including the inherited one, first reads contentItem's header.
		// Configured toolbar ImageViews reuse these ids, so they arrive here too.
		final ContentHeader contentItemHeader = contentItem.getContentHeader();

		if (v.getId() == R.id.rateButton) {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View rateDialogView = inflater.inflate(R.layout.rate_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.rateThis)
    		       .setCancelable(false)
    		       .setPositiveButton(R.string.rateButton, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
    		        	   // The float rating is truncated, so 3.5 stars is sent as 3. The request
    		        	   // runs on its own thread, and failures are only logged.
    		        	   final int rating = (int) ((RatingBar) rateDialogView.findViewById(R.id.rateBar)).getRating();
    		        	   new Thread() {
    		        		   public void run() {
    		        			   try {
    		        				   BaseAppHelper.getResourceManager().rate(getSessionId(), contentId, rating);
    		        			   } catch (Exception e) {
    		        				   Log.e("bug", "unable to rate", e);
    		        			   }
    		        		   };
    		        	   }.start();
    		           }
    		       })
    		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       });
    		builder.setView(rateDialogView);
    		AlertDialog alert = builder.create();
    		alert.show();
		}
		else if (v.getId() == R.id.rateBarInline) {
			// Called on the bar itself, findViewById returns the bar, since a view matches its own
			// id.
			final int rating = (int) ((RatingBar) v.findViewById(R.id.rateBarInline)).getRating();
			final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
			new Thread() {
				public void run() {
					try {
						BaseAppHelper.getResourceManager().rate(getSessionId(), contentId, rating);
					} catch (Exception e) {
						Log.e("bug", "unable to rate", e);
					}
				};
			}.start();
		}
		else if (v.getId() == R.id.shareButton) {
			View view = sharePopup.getContentView();
			// Measuring with unspecified specs gives the popup's natural size. The offsets line
			// the popup's right edge up with the button's right edge and put its bottom at the
			// button's top. For example, with a 100 by 50 button and a 200 by 150 popup, the
			// offsets are -100 and -200.
			view.measure(0, 0);
			sharePopup.showAsDropDown(v, v.getWidth() - view.getMeasuredWidth(), -v.getHeight() - view.getMeasuredHeight());
		}
		else if (v.getId() == R.id.toEmail) {
			sharePopup.dismiss();
			Intent emailIntent   = new Intent (android.content.Intent.ACTION_SEND);
			
			
			
			emailIntent.setType("text/html");

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": " + contentItemHeader.getTitle());
			
			String newTempDetails = tempDetails;
			// Content that contains locationUpdateFunction loses everything up to and including
			// its first semicolon. For example, f();text becomes text.
			if (newTempDetails.contains("locationUpdateFunction")) {
				newTempDetails = newTempDetails.substring(newTempDetails.indexOf(";") + 1);
			}
			
			// Html.fromHtml turns the HTML into styled text, and the concatenation keeps only its
			// plain characters.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble() + "\n\n" + getString(R.string.shareTextPostfix) + "\n\n"
					+ Html.fromHtml(newTempDetails)
					);
			
			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_title)));
		}
		else if (v.getId() == R.id.toTwitter) {
			sharePopup.dismiss();
			Intent twitterIntent = new Intent(this, PostToTwitterActivity.class);
			// The link is the sharing service URL followed by the item's cid, and the message is
			// the title, the Twitter preamble and then the link.
			String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItemHeader.getCid();
			twitterIntent.putExtra("body", contentItemHeader.getTitle() + " - " + getApplicationConfiguration().getTwitterFwdPreamble() + "\n\n" + shareLink);
			startActivity(twitterIntent);
			
		}
		else if (v.getId() == R.id.toFacebook) {
			sharePopup.dismiss();
			Intent facebookIntent = new Intent(this, PostToFacebookActivity.class);
			String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItemHeader.getCid();
			
			// Same layout as the Twitter message, but with the Facebook preamble.
			facebookIntent.putExtra("body", contentItemHeader.getTitle() + " - " + getApplicationConfiguration().getFacebookFwdPreamble() + "\n\n" + shareLink);
			startActivity(facebookIntent);
			
		}
		else if (v.getId() == R.id.setBookmarkButton) {
			// An item that is already bookmarked only gets a toast. Otherwise the header's id,
			// title and summary are saved and the buttons swap.
			boolean isBookmarked = BookmarkManager.getInstance(this).isBookmarked(contentItemHeader.getCid());

			if (isBookmarked) {
				Toast.makeText(this, R.string.bookmarkAlreadyAdded, Toast.LENGTH_LONG).show();
			}
			else {
				Bookmark bookmark = new Bookmark();
				bookmark.setId(contentItemHeader.getCid());
				bookmark.setTitle(contentItemHeader.getTitle());
				bookmark.setSummary(contentItemHeader.getSummary());
				BookmarkManager.getInstance(this).saveBookmark(bookmark);
				findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
				findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);
				Toast.makeText(this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
			}
			
		}
		else if (v.getId() == R.id.removeBookmarkButton) {
			// The item is removed without checking first, and the set button shows again.
			BookmarkManager.getInstance(this).removeBookmark(contentItemHeader.getCid());
			findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
			findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
			Toast.makeText(this, R.string.bookmarkRemoved, Toast.LENGTH_LONG).show();
		}
		else {
			super.onClick(v);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
