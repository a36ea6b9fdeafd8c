/*
 * Shows the content of one category (or of a search) in an ExpandableListView, through a plain
 * list, grid or horizontal adapter. onCreate counts visits in the "macroview" preferences, may ask
 * about location on first run, then loads the application configuration asynchronously and runs
 * initUI followed by init. init picks the tab and category from the intent extras, and
 * initCategoryContent fetches the category list and applies it on the UI thread. Clicks on content
 * headers are dispatched by content data type to other screens, downloads, calls or messages.
 * While the activity is resumed, a background thread posts tweets every five seconds to mHandler,
 * which rotates the text shown in list rows tagged "Animate".
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.BaseAppHelper.ApplicationConfigurationCallbackHandler;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.QRItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.Tweet;
import com.talreria.core.qr.QRCodeScanActivity;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.QRManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the child-click listener and both adapters' header-click callbacks, so clicks from
 * all three adapter kinds end in contentHeaderClick.
 */
public class ListViewActivity extends BaseAppActivity
		implements ExpandableListView.OnChildClickListener,
		CategoriesContentListGridAdapter.ContentHeaderClickListener,
		CategoriesContentHorizontalListAdapter.HorizontalContentHeaderClick {

    /**
     * Set in onCreate and read again in onPause to reach the same "macroview" preferences, so
     * onPause depends on onCreate having run.
     */
    private Context mContext;
	private static final String TAG = "ListViewActivity";
	/**
	 * Intent extra naming the tab to open; CATEGORY_PARAM, GRID_PARAM and HORIZONTAL_LIST_PARAM
	 * name a category and also decide which adapter class shows it.
	 */
	public static final String TAB_PARAM = "tab";
	public static final String CATEGORY_PARAM = "category";
	public static final String GRID_PARAM = "grid";
	public static final String HORIZONTAL_LIST_PARAM = "horizontal";
	public static final String CATEGORY_PARAM_NOTIFICATON = "category_notification";
	public static final String START_PARAM = "start";

	/**
	 * Assigned only in initCategoryContent once a list has loaded, so onResume reloads nothing
	 * until the first load completes; contentHeaderClick saves the viewed state under this key.
	 */
	private String categoryKey;
	/**
	 * One of three adapter classes, chosen in initCategories or in init for a search; onDestroy
	 * sets it to null, and the load callbacks check for null before using it.
	 */
	private CategoriesContentListAdapter mCategoriesContentListAdapter;
	private Animation leftToRightAnimation;
	private Handler mHandler;
	/**
	 * Kept by the listener of leftToRightAnimation; mHandler skips a whole update while it is
	 * true.
	 */
	private boolean isAnimationRunning = false;
	/**
	 * Parsed from a string resource in onCreate; only it decides whether onCreateOptionsMenu adds
	 * the Notifications item.
	 */
	private boolean hasNotifications = false;
	/**
	 * Request code that onActivityResult matches to tell a QR scan result from other results.
	 */
	private final static int SCAN_QR_CODE_REQUEST = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view);

        mContext = this.getBaseContext();
        // The same preferences file holds app_visited, content_visited, app_rated and
        // app_install_time, which together drive the rating prompt below.
        SharedPreferences prefs = mContext.getSharedPreferences("macroview", Context.MODE_PRIVATE);
        final int appVisits;
        int appVisited = prefs.getInt("app_visited", 0);

        // Both branches store the previous count plus one: a missing value 0 becomes 1, and a
        // stored 3 becomes 4.
        if (0 == appVisited) {
            prefs.edit().putInt("app_visited", 1).commit();
        } else {
            appVisited ++;
            prefs.edit().putInt("app_visited", appVisited).commit();
        }
        // Copied into a final local so the anonymous configuration callback can read the count
        // taken at this launch.
        appVisits = appVisited;

        String hasNotificationsString = getResources().getString(R.string.hasNotifications);
		if(hasNotificationsString != null){
			// parseBoolean ignores case, so the upper-casing has no effect; any text other than
			// "true" gives false.
			hasNotifications = Boolean.parseBoolean(hasNotificationsString.trim().toUpperCase());
		}
        // The location question appears only on first run, and the app is marked initialised right
        // after the dialog is shown, without waiting for a button press.
        if(Utils.isFirstRun(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.useLocation)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.setSendLocation(ListViewActivity.this, true);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.setSendLocation(ListViewActivity.this, false);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            Utils.setInitialised(this);
        }
		// The configuration arrives through a callback; initUI must precede init, because init
		// sets the adapter on a list view whose listeners and empty view initUI prepares.
		getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {
			@Override
			public void onResult(ApplicationConfiguration result) {
				try {
					initUI(result);
					init(result);

                    // If app_install_time was never stored, the default 0 makes the elapsed time
                    // the whole epoch time, so the age condition holds.
                    long timeElapsedSinceInstall = new Date().getTime() - prefs.getLong("app_install_time",0);
                    // The 1000L factor keeps the product in long arithmetic; 2,592,000 seconds,
                    // for example, gives 2,592,000,000 ms, which is beyond int range.
                    long thirtyDayTimePeriodInMiliSecs = BaseAppHelper.thirtyDayTimePeriod*1000L;

                    boolean appRated = prefs.getBoolean("app_rated",false);
                    int contentVisited = prefs.getInt("content_visited", 0);
                    // All five conditions must hold. Only "Rate Now" stores app_rated, so after
                    // Cancel the prompt can show again on a later launch.
                    if (false == appRated
                            && result.isAppStoreRatingPrompt()
                            && appVisits >= result.getAppStoreRatingPromptSessionCountTrigger()
                            && contentVisited >= result.getAppStoreRatingPromptContentCountTrigger()
                            && timeElapsedSinceInstall >= thirtyDayTimePeriodInMiliSecs) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListViewActivity.this);
                        builder.setMessage(result.getAppStoreRatingPromptMessage())
                                .setCancelable(false)
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The rated flag is stored before the store page is
                                        // opened, so the prompt stays off even if the user never
                                        // rates.
                                        prefs.edit().putBoolean("app_rated",true).commit();
                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("market://details?id=" + getApplicationContext().getPackageName()));
                                        startActivity(goToMarket);
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
				} catch (Exception ex) {
					// Any failure while building the UI or the prompt is handed to
					// Utils.sendExceptionToDeveloper instead of crashing the callback.
					Utils.sendExceptionToDeveloper(ListViewActivity.this, ex);
				}
			}
		});

		// Loaded once; the same Animation instance is started on every tweet row that changes.
		leftToRightAnimation = AnimationUtils.loadAnimation(
				ListViewActivity.this.getBaseContext(), R.anim.lefttoright); 

		leftToRightAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation arg0) {
				isAnimationRunning = true;
			}
			public void onAnimationRepeat(Animation arg0) {
				// Not Used
			}
			public void onAnimationEnd(Animation arg0) {
				isAnimationRunning = false;
			}
		});

		// Built with no Looper argument in onCreate, so it is bound to the main thread and
		// handleMessage runs there, even though startTwitterThread sends it messages from a
		// background thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// No row changes while an animation is running, so a new tweet never replaces text
				// in the middle of a slide.
				if(!isAnimationRunning){
					ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);

					if (categoriesListView != null) {
						// Only the list's currently visible child views are walked, not all
						// adapter positions.
						for(int i = 0 ; categoriesListView.getChildCount() > i ; i++){
							boolean animateFlag = false;
							try{
								// A row with no tag makes toString throw; the catch skips that
								// row.
								animateFlag = categoriesListView.getChildAt(i).getTag().toString().equals("Animate");
							}catch(Exception ex){
								continue;
							}
							try {
								if(animateFlag){
									// The section title is read from the row above at fixed child
									// positions. For i = 0 that row does not exist, so the
									// exception is swallowed and the first visible row is never
									// updated.
									String categoryHeader = (String) ((TextView)((RelativeLayout)((LinearLayout)categoriesListView.getChildAt(i-1)).getChildAt(1)).getChildAt(2)).getText();
									// The match ignores case and only needs "twitter" somewhere in
									// the header text, e.g. "Our Twitter".
									if(categoryHeader != null && categoryHeader.toLowerCase().contains("twitter")){
										// msg.obj stays null when the list has no TwitterFeed
										// content; tweets.size() then throws and the catch skips
										// the row.
										ArrayList<Tweet> tweets = (ArrayList<Tweet>) msg.obj;
										// The shared index may be past a shorter list; it starts over.
										if(tweetNumber >= tweets.size()){
											tweetNumber = 0;
										}
										// The username label is found by fixed child indexes in
										// the row layout; if the row layout changes, this cast
										// fails silently because the exception is swallowed.
										TextView headerLabel = (TextView) ((RelativeLayout)((LinearLayout)((LinearLayout)categoriesListView.getChildAt(i)).getChildAt(2)).getChildAt(0)).getChildAt(0);
										// The display name is cut at the first "&"; for a username
										// "news&amp;co" only "news" is shown.
										if(tweets.get(tweetNumber).username.contains("&")){
											headerLabel.setText(tweets.get(tweetNumber).username.substring(0, tweets.get(tweetNumber).username.indexOf("&")));
										}else{
											headerLabel.setText(tweets.get(tweetNumber).username);
										}
										// The message label is the second child of the same inner
										// layout that holds the username label.
										TextView summaryLabel = (TextView) ((LinearLayout)((LinearLayout)categoriesListView.getChildAt(i)).getChildAt(2)).getChildAt(1);
										summaryLabel.setText(tweets.get(tweetNumber).message);
										summaryLabel.setMaxLines(2);
										// Clearing first lets the slide restart on a row that is
										// still animating from an earlier tick.
										categoriesListView.getChildAt(i).clearAnimation();
										categoriesListView.getChildAt(i).startAnimation(leftToRightAnimation);
										categoriesListView.getChildAt(i).setId(100);
										// tweetNumber is a static index shared by every animated
										// row and every instance of this activity. With three
										// tweets, successive rows and ticks show 0, 1, 2, 0, and
										// so on.
										tweetNumber++;
										if(tweetNumber >= tweets.size()){
											tweetNumber = 0;
										}
									}
								}
							} catch (Exception ex) {
							}
						}
					}
				}
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// Nothing is reloaded until a first category load has set categoryKey.
		if ( categoryKey != null ) {
			getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {
				@Override
				public void onResult(final ApplicationConfiguration ac) {
					try {
						// When Utils.getAndroidVersion() is below 8.0 and a grid is shown, a fresh
						// grid adapter is built and given the list already held by the old one,
						// with no new fetch.
						if(8.0 > Utils.getAndroidVersion() && (mCategoriesContentListAdapter instanceof CategoriesContentListGridAdapter)){
							// The loaded list is read before clean() is called on the old adapter,
							// then handed to the new adapter on the UI thread.
							final CategoryContentList resource = mCategoriesContentListAdapter.getCategoryContentList();
							mCategoriesContentListAdapter.clean();
							CategoryConfiguration cc = getBaseAppActivityHelper().getCurrentCategoryConfiguration();
							ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
							mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(ListViewActivity.this, ListViewActivity.this, ac, cc);
							mCategoriesContentListAdapter.resume(categoriesListView);
							categoriesListView.setAdapter(mCategoriesContentListAdapter);
							Utils.disableThreadPolicy();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mCategoriesContentListAdapter.setCategoryContentList(resource);
									CategoryConfiguration cc = getBaseAppActivityHelper().getCurrentCategoryConfiguration();
									// All groups are expanded unless the category config asks for
									// collapsed display; a single group is always expanded.
									// Collapse on with three groups leaves them closed, and with
									// one group it opens.
									if(cc == null || ! cc.isDisplayCollapse() || mCategoriesContentListAdapter.getGroupCount() == 1){
										ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView); 
										for(int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++){
											categoriesListView.expandGroup(i);
										}
									}
								}
							});
						}else{
							// Any other adapter fetches the category again, with the same
							// arguments initCategoryContent uses.
							BaseAppHelper.getResourceManager().getCategoryContentList(ac, 
									getSessionId(), 
									categoryKey, 
									false, 
									null, 
									new XmlResourceLoadedCallback<CategoryContentList>() {
								@Override
								public void xmlResourceLoaded(CategoryContentList resource) {
									// A null result keeps the content already shown.
									if (mCategoriesContentListAdapter != null && resource != null) {
										Utils.disableThreadPolicy();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													mCategoriesContentListAdapter.setCategoryContentList(resource);
													CategoryConfiguration cc = getBaseAppActivityHelper().getCurrentCategoryConfiguration();
													if(cc == null || ! cc.isDisplayCollapse() || mCategoriesContentListAdapter.getGroupCount() == 1){
														ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView); 
														for(int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++){
															categoriesListView.expandGroup(i);
														}
													}
													// With only one group, the group click listener
													// returns true to consume the click, so the lone
													// group cannot be collapsed.
													if(mCategoriesContentListAdapter.getGroupCount() == 1) {
														ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
														categoriesListView.setOnGroupClickListener(new OnGroupClickListener() {
															@Override
															public boolean onGroupClick(ExpandableListView parent, View v,
																						int groupPosition, long id) {
																return true;
															}
														});
													}
												} catch (Exception e) {
												}
											}
										});
									}
								}
							});
						}

						// Runs after either branch starts; in the grid branch the new list is
						// applied later, on the UI thread.
						getBaseAppActivityHelper().updateNotificationCountsInTab(ac);
					} catch (Exception e) {
						Log.e(TAG, "reload error", e);
					}
				}
			});
		}
		// Each resume starts a new twitter thread; onPause ends the one running.
		if(mCategoriesContentListAdapter!=null) {
			ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
			mCategoriesContentListAdapter.resume(categoriesListView);
			// Assigning twitterThread anew makes any older thread's loop condition false, so at
			// most one loop keeps posting after its next wake-up.
			startTwitterThread();
     	}
	}

	@Override
	protected void onPause() {
        // Each pause counts as one content visit: 0 becomes 1, and 5 becomes 6. The rating check
        // in onCreate compares this count with its trigger.
        SharedPreferences prefs = mContext.getSharedPreferences("macroview", Context.MODE_PRIVATE);
        int contentVisited = prefs.getInt("content_visited",0);

        if (0 == contentVisited) {
            prefs.edit().putInt("content_visited", 1).commit();
        } else {
            contentVisited ++;
            prefs.edit().putInt("content_visited",contentVisited).commit();
        }

        super.onPause();
		if(mCategoriesContentListAdapter!=null)
			mCategoriesContentListAdapter.clean();
		// interrupt wakes the thread from sleep; clearing the field makes twitterThread == this
		// false, so the loop exits instead of sleeping again.
		if(twitterThread != null) {
			twitterThread.interrupt();
			twitterThread = null;
		}
	}
	@Override
	public void onDestroy(){	
		// After the adapter reference is dropped, a late load callback finds null and skips its
		// update.
		if(mCategoriesContentListAdapter!=null){
			mCategoriesContentListAdapter = null;
		}
		super.onDestroy();
		unbindDrawables(findViewById(R.id.relLayout1));
		System.gc();
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
		// Base and tab UI come first, then the container background, then the list styling that
		// init depends on.
		initBaseUI(applicationConfiguration);
		initTabsUI(applicationConfiguration);

		LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categoriesContainer);
		Double opacity = applicationConfiguration.getBackgroundOpacity();
		// The configured background color is combined with the configured opacity into one color
		// value for the categories container.
		int categoriesBgColor = Utils.getColorValue(applicationConfiguration.getBackgroundColor(), opacity.doubleValue());
		categoriesContainer.setBackgroundColor(categoriesBgColor);

		initCategoriesListUI(applicationConfiguration);
	}

	/**
	 * A search intent shows results in a plain list adapter with no category config and hides the
	 * categories container. Any other intent resolves a tab and a category.
	 */
	private void init(ApplicationConfiguration ac) throws Exception {
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			String searchRequest = getIntent().getStringExtra(SearchManager.QUERY);
			LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categoriesContainer);
			categoriesContainer.setVisibility(View.GONE);
			ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
			// The null category config means the expand and notification checks driven by it do
			// not apply to search results.
			mCategoriesContentListAdapter = new CategoriesContentListAdapter(this, ac, null);
			mCategoriesContentListAdapter.setSearch(true);
			mCategoriesContentListAdapter.resume(categoriesListView);
			categoriesListView.setAdapter(mCategoriesContentListAdapter);
			initSearchContent(ac, searchRequest);
		} else {
			String tabKey = getIntent().getStringExtra(TAB_PARAM);
			TabConfiguration currentTab = null;
			if (tabKey != null) {
				for (TabConfiguration tc : ac.getTabs()) {
					if ( tc.getKey().equals(tabKey) ) {
						currentTab = tc;
						break;
					}
				}
				// A tab no longer in the configuration falls back to the first tab.
				if (currentTab == null) {
					// ac.getTabs().get(0) assumes the configuration has at least one tab.
					currentTab = ac.getTabs().get(0);
				}
			} else {
				// This local shadows the field; the field is only set when content finishes
				// loading.
				String categoryKey = getIntent().getStringExtra(CATEGORY_PARAM);
				String gridKey = getIntent().getStringExtra(GRID_PARAM);
				String horizontalListKey = getIntent().getStringExtra(HORIZONTAL_LIST_PARAM);
				if (categoryKey == null) {
					// When no category extra is given, the grid key takes precedence over the
					// horizontal list key.
					categoryKey = gridKey != null ? gridKey : horizontalListKey;
				}
				currentTab = ac.getTabs().get(0);
				if (categoryKey != null) {
					// Only text before the first dash is used to find the tab: "news-2" becomes
					// "news". A key starting with a dash is kept whole, because the index must be
					// above 0.
					int dashIndex = categoryKey.indexOf("-");
					if (dashIndex > 0) {
						categoryKey = categoryKey.substring(0, dashIndex);
					}
					// The labeled break stops at the first tab containing the category; if none
					// does, the first tab stays selected.
					tabs: for (TabConfiguration tc : ac.getTabs()) {
						for(CategoryConfiguration cat : tc.getCategories()) {
							if ( categoryKey.equals(cat.getKey()) ) {
								currentTab = tc;
								break tabs;
							}
						}
					}
				}
			}

			// The categories are built before the tab is made current in the helper.
			initCategories(ac, currentTab);
			getBaseAppActivityHelper().setCurrentTab(ac, currentTab);
		}

		updateNetworkMode(ac);
	}

	private void updateNetworkMode(ApplicationConfiguration ac) {
		getBaseAppActivityHelper().updateFunctionButtons(ac);
	}

	/**
	 * The extras are read raw here, so a key cut at its dash in init is used uncut for the buttons
	 * and the load.
	 */
	private void initCategories(ApplicationConfiguration ac, TabConfiguration tabConfiguration) throws Exception {
		CategoryConfiguration cc;
		String categoryKey = getIntent().getStringExtra(CATEGORY_PARAM);
		String gridKey = getIntent().getStringExtra(GRID_PARAM);
		String horizontalListKey = getIntent().getStringExtra(HORIZONTAL_LIST_PARAM);
		// With no extra, the tab's first category decides the adapter by its type: "List:Grid"
		// gives a grid, "ListMetro" a horizontal list, and anything else a plain list.
		if (categoryKey == null && gridKey == null && horizontalListKey == null) {
			cc = tabConfiguration.getCategories().get(0);
			if ("List:Grid".equals(cc.getType())) {
				gridKey = cc.getKey();
			} else if("ListMetro".equals(cc.getType())) {
                horizontalListKey = cc.getKey();
            } else {
				categoryKey = cc.getKey();
			}
		}
		if (categoryKey != null) {
			initCategoryButtons(tabConfiguration, categoryKey);
		} else if (gridKey != null) {
			initCategoryButtons(tabConfiguration, gridKey);
		} else if (horizontalListKey != null) {
			initCategoryButtons(tabConfiguration, horizontalListKey);
		}

		// Read from the helper after initCategoryButtons has run, and passed to the adapter built
		// below.
		cc = getBaseAppActivityHelper().getCurrentCategoryConfiguration();
		ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
		// The precedence is category, then grid, then horizontal. The grid and horizontal adapters
		// draw their own separators, so list dividers are set to zero height.
		if (categoryKey != null) {
			mCategoriesContentListAdapter = new CategoriesContentListAdapter(this, ac, cc);
			mCategoriesContentListAdapter.resume(categoriesListView);
		} else if (gridKey != null) {
			mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(this, this, ac, cc);
			mCategoriesContentListAdapter.resume(categoriesListView);
			categoriesListView.setDividerHeight(0);
		} else if (horizontalListKey != null) {
			mCategoriesContentListAdapter = new CategoriesContentHorizontalListAdapter(this, this, ac, cc);
			mCategoriesContentListAdapter.resume(categoriesListView);
			categoriesListView.setDividerHeight(0);
		}
		categoriesListView.setAdapter(mCategoriesContentListAdapter);
		// The three possible keys collapse into the single key used to load content.
		if(categoryKey==null){
			if(gridKey!=null){
				categoryKey = gridKey;
			}else{
				categoryKey = horizontalListKey;
			}
		}
		initCategoryContent(ac, categoryKey);
	}

	private void initCategoryContent(final ApplicationConfiguration ac, final String key) throws Exception {
		// startLoading is paired with finishLoading inside the callback, which is reached only
		// while the adapter is not null.
		this.startLoading();

		BaseAppHelper.getResourceManager().getCategoryContentList(ac, 
				this.getSessionId(), 
				key, 
				false, 
				null,
				new XmlResourceLoadedCallback<CategoryContentList>() {
			@Override
			public void xmlResourceLoaded(final CategoryContentList resource) {
				Utils.disableThreadPolicy();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mCategoriesContentListAdapter != null) {
							mCategoriesContentListAdapter.setCategoryContentList(resource);

							CategoryConfiguration cc = getBaseAppActivityHelper().getCurrentCategoryConfiguration();
							if(cc == null || ! cc.isDisplayCollapse() || mCategoriesContentListAdapter.getGroupCount() == 1){
								ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView); 
								for(int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++){
									categoriesListView.expandGroup(i);
								}
							}

							if(mCategoriesContentListAdapter.getGroupCount() == 1) {
								ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
								categoriesListView.setOnGroupClickListener(new OnGroupClickListener() {
									@Override
									public boolean onGroupClick(ExpandableListView parent, View v,
																int groupPosition, long id) {
										return true;
									}
								});
							}

							// If the loaded key belongs to a category in a tab and the current
							// category is a notification group, the tabs are rebuilt and that tab
							// is selected; a failure here is logged and loading still finishes.
							tabs:
							for(TabConfiguration tabConfiguration : ac.getTabs()){
								for (CategoryConfiguration cat : tabConfiguration.getCategories()) {
									if (cat.getKey().equals(key) && cc !=null && cc.isNotificationGroup()) {
										try {
											initTabsUI(ac);
											getBaseAppActivityHelper().setCurrentTab(ac,tabConfiguration);
										} catch (Exception ex) {
											Log.e(TAG, "initCategoryContent - update tabs", ex);
										}
										break tabs;
									}
								}
							}

							finishLoading();

							// The field is set only after a successful apply, so onResume and
							// contentHeaderClick see a key whose content is on screen.
							categoryKey = key;
							getBaseAppActivityHelper().setCurrentCategoryKey(categoryKey);
							// The background image is applied after the list, using the list's own
							// image source.
							initListBackground(resource);
						}
					}
				});
			}
		});
	}

	private void initSearchContent(final ApplicationConfiguration ac,final String request) throws Exception {
		((TextView)findViewById(R.id.empty)).setText("");
		this.startLoading();

		BaseAppHelper.getResourceManager().search(
				this.getSessionId(),
				request,
				new XmlResourceLoadedCallback<CategoryContentList>() {
					@Override
					public void xmlResourceLoaded(final CategoryContentList resource) {
						Utils.disableThreadPolicy();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A null result leaves the list as it is and refreshes the
								// function buttons through updateNetworkMode. Search results are
								// always fully expanded, whatever the configuration says.
								if (resource != null) {
									if (mCategoriesContentListAdapter != null) {
										mCategoriesContentListAdapter.setCategoryContentList(resource);
										ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView); 
										for(int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++){
											categoriesListView.expandGroup(i);
										}
									}

									initListBackground(resource);
								} else {
									updateNetworkMode(ac);
								}

								try {
									((TextView)findViewById(R.id.empty)).setText(R.string.no_results);
								} catch (Exception ex) {}

								finishLoading();
							}
						});
					}
				}
		);
	}

	private void initCategoriesListUI(ApplicationConfiguration ac) {
		ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
		// Removing the group indicator hides the default expand arrows.
		categoriesListView.setGroupIndicator(null);

		int bgColor = Utils.getColorValue(ac.getTableCellColor());

		// A transparent cache color hint keeps the list from filling its background with a solid
		// color while scrolling.
		categoriesListView.setCacheColorHint(Color.TRANSPARENT);
		View dataContainer = findViewById(R.id.dataContainer);
		dataContainer.setBackgroundColor(bgColor);

		TextView emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
		if ( tf != null ) {
			emptyView.setTypeface(tf);
		}
		// A size of 0 means none is configured, and the layout's text size is kept.
		if (ac.getTableCellPrimaryFontPoints() != 0d) {
			emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		}
		categoriesListView.setEmptyView(emptyView);

		// Outside search the empty view stays blank; only initSearchContent sets "no results".
		if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			emptyView.setText("");
		}

		categoriesListView.setSelector(new PaintDrawable(getResources().getColor(R.color.selector_color)));
		categoriesListView.setOnChildClickListener(this);
	}

	@Override
	public void onContentHeaderClick(final ContentHeader cch) {
        contentHeaderClick(cch);
	}

    @Override
    public void onHorizontalContentHeaderClick(ContentHeader cch) {
        contentHeaderClick(cch);
    }
    /**
     * For notification lists, the header is first marked viewed, the list is saved under
     * categoryKey and the widgets are refreshed. The header is then dispatched on its content data
     * type.
     */
    public void contentHeaderClick(final ContentHeader cch){
        if (!cch.isViewed() && mCategoriesContentListAdapter!=null && mCategoriesContentListAdapter.getCategoryContentList().isNotification()) {
            cch.setViewed(true);
            BaseAppHelper.getResourceManager().saveCategoryContentList(categoryKey, mCategoriesContentListAdapter.getCategoryContentList());
            NotificationService.updateWidgets(getApplicationContext());
        }
        // Stays true for exactly six types (Phone, Email, GeoPosition, GeoList, QR and SMS); for
        // these the item is fetched again on a new thread and the result is ignored.
        boolean isNeedNotify = true;

        if ("List".equals(cch.getContentDataType())) {
            showList(getIntent().getStringExtra(TAB_PARAM), cch.getCid());
            isNeedNotify = false;
        } else if ("ListMetro".equals(cch.getContentDataType())) {
            showHorizontalList(getIntent().getStringExtra(TAB_PARAM), cch.getCid());
            isNeedNotify = false;
        } else if ("GroupList".equals(cch.getContentDataType())) {
            try {
                BaseAppHelper.getResourceManager().getContentItem(
                        getSessionId(),
                        cch.getCid(),
                        new XmlResourceLoadedCallback<ContentItem>() {
                            // Kept per callback object, so a second delivery with the same content
                            // detail key is ignored and does not open the screen twice.
                            private String oldKey;

                            @Override
                            public void xmlResourceLoaded(ContentItem resource) {
                                String key = resource.getContentDetail();

                                if (oldKey == null) {
                                    oldKey = key;
                                } else if (oldKey.equals(key)) {
                                    return;
                                }

                                String tabKey = getIntent().getStringExtra(TAB_PARAM);
                                String categoryType = null;

                                // Finds the tab and type of the target category. If no tab
                                // contains it, the type stays null, the tab key from the intent is
                                // kept, and a plain list opens.
                                cat:
                                for(TabConfiguration tc : getApplicationConfiguration().getTabs()) {
                                    for (CategoryConfiguration cc : tc.getCategories()) {
                                        if (key.equals(cc.getKey())) {
                                            categoryType = cc.getType();
                                            tabKey = tc.getKey();
                                            break cat;
                                        }
                                    }
                                }

                                if ("List:Grid".equals(categoryType)) {
                                    showGrid(tabKey, key);
                                } else if ("ListMetro".equals(categoryType)) {
                                    showHorizontalList(tabKey, key);
                                } else {
                                    showList(tabKey, key);
                                }
                            }
                        }
                );
            } catch (Exception ex) {
                Log.e(TAG, "init data", ex);
            }
            isNeedNotify = false;
        } else if ("HTML".equals(cch.getContentDataType())) {
            showEntry(cch.getCid());
            isNeedNotify = false;
        } else if ("Phone".equals(cch.getContentDataType())) {
            boolean useTitle = true;
            // Parentheses, spaces and dashes are removed before the check. "(555) 123-4567"
            // becomes "5551234567", which is all dialable, so the title is called; a title such as
            // "Call us" fails, so the summary is called.
            String num = cch.getTitle().replaceAll("[() -]", "");
            for(char c : num.toCharArray()) {
                if(!PhoneNumberUtils.isDialable(c)) {
                    useTitle = false;
                    break;
                }
            }
            // The unstripped title is passed on, so its formatting characters reach the tel: URI.
            callByPhone(useTitle ? cch.getTitle() : cch.getSummary());
        } else if ("Email".equals(cch.getContentDataType())) {
            Utils.sendEmail(this, cch.getTitle());
        } else if ("GeoPosition".equals(cch.getContentDataType())) {
            showOnTheMap(getIntent().getStringExtra(TAB_PARAM), cch.getCid());
        } else if ("GeoList".equals(cch.getContentDataType())) {
            showListOnTheMap(getIntent().getStringExtra(TAB_PARAM), cch.getCid());
        } else if ("QR".equals(cch.getContentDataType())) {
            scanQRCode(cch);
        } else if ("SMS".equals(cch.getContentDataType())) {
            sendSMS(cch.getTitle(), cch.getSummary());
        } else if ("Document".equals(cch.getContentDataType())) {
            download(cch.getCid(), null);
            isNeedNotify = false;
        } else if ("Audio".equals(cch.getContentDataType())) {
            download(cch.getCid(), "audio");
            isNeedNotify = false;
        } else if ("Video".equals(cch.getContentDataType())) {
            download(cch.getCid(), "video");
            isNeedNotify = false;
        } else if ("VirtualPostcards".equals(cch.getContentDataType())) {
            showPostcard(cch.getCid());
            isNeedNotify = false;
        } else if ("GameTotalBlast".equals(cch.getContentDataType())) {
            openTotalBlast();
            isNeedNotify = false;
        } else {
            showEntry(cch.getCid());
            isNeedNotify = false;
        }

        if (isNeedNotify) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        BaseAppHelper.getResourceManager().getContentItem(
                                getSessionId(),
                                cch.getCid(),
                                new XmlResourceLoadedCallback<ContentItem>() {
                                    @Override
                                    public void xmlResourceLoaded(ContentItem resource) {

                                    }
                                }
                        );
                    } catch (Exception ex) {
                        Log.e(TAG, "init data", ex);
                    }
                }
            }.start();
        }
	}

	/**
	 * A well-formed title is used as the address with the summary as the body; otherwise a
	 * well-formed summary is used as the address with no body; if neither is well-formed, nothing
	 * is sent.
	 */
	public void sendSMS(String title, String summary) {
		if (PhoneNumberUtils.isWellFormedSmsAddress(title)) {
			Utils.sendSMS(this, title, summary);
		} else if (PhoneNumberUtils.isWellFormedSmsAddress(summary)) {
			Utils.sendSMS(this, summary, null);
		}
	}

	private void scanQRCode(ContentHeader cch) {
		Intent intent = new Intent(this, QRCodeScanActivity.class);
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		// The header travels with the scan request, and onActivityResult reads it back from the
		// result intent.
		intent.putExtra("CONTENT_HEADER", cch);
		startActivityForResult(intent, SCAN_QR_CODE_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful result for this request code is handled. The scan is stored as a new
		// QRItem through QRManager and then opened in ViewQRItem together with the returned
		// header.
		if (requestCode == SCAN_QR_CODE_REQUEST && resultCode == RESULT_OK) {
			QRItem item = new QRItem();
			item.setContent(intent.getStringExtra("SCAN_RESULT"));
			item.setType(intent.getStringExtra("SCAN_RESULT_FORMAT"));
			item.setCreated(new Date());
			QRManager.getInstance(this).addItem(item);

			Intent viewQRItemIntent = new Intent(this, ViewQRItem.class);
			viewQRItemIntent.putExtra("CONTENT_HEADER", intent.getSerializableExtra("CONTENT_HEADER"));
			viewQRItemIntent.putExtra(ViewQRItem.QR_ITEM_PARAM_NAME, item);
			startActivity(viewQRItemIntent);
		}
	}

	/**
	 * The content item's detail is the file URL. A stored copy is opened unless a newer version
	 * exists; in that case it is removed and downloaded again like a missing file.
	 */
	private void download(final String cid, final String contentType) {
		try {
			BaseAppHelper.getResourceManager().getContentItem(
					getSessionId(),
					cid,
					new XmlResourceLoadedCallback<ContentItem>() {
						@Override
						public void xmlResourceLoaded(final ContentItem document) {
							if (document != null) {
								Utils.disableThreadPolicy();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String url = document.getContentDetail();
										DownloadManager dm = DownloadManager.getInstance(ListViewActivity.this);
										DownloadedFile df = dm.getDownloadedFile(url);
										if (df != null) {
											if(dm.isUpdatedVersionExists(df)) {
												dm.removeFile(df);
												df = null;
											}
										}
										if (df != null) {
											Utils.viewDownloadedFile(ListViewActivity.this, df);
										} else {
											// A null contentType means a document and shows the
											// open-automatically message; "audio" or "video" shows
											// the play-automatically message.
											Toast.makeText(ListViewActivity.this,
															contentType == null ? R.string.fileWillOpenAutomatically
																	: R.string.willPlayAutomatically,
													Toast.LENGTH_LONG)
													.show();
											dm.downloadAndSave(url, cid, contentType);
											// The list is refreshed right after the download
											// starts, so rows can reflect the download.
											mCategoriesContentListAdapter.notifyDataSetChanged();
										}
									}
								});
							} else {
								Log.e(TAG, "Unable to load content item: " + cid);
							}
						}
					}
			);
		} catch (Exception ex) {
			Log.e(TAG, "init data", ex);
		}
	}

	private void callByPhone(String number) {
		// ACTION_CALL dials immediately instead of opening the dialer, and needs the CALL_PHONE
		// permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		startActivity(intent);
	}


	private void initListBackground(final CategoryContentList resource) {
		// Nothing changes when the list has no background image source.
		if (resource != null && !Utils.isEmpty(resource.getBackgroundImageSrc())) {
			final View dataContainer = findViewById(R.id.dataContainer);
			// The current container size is passed to Utils.setDrawable. Both the container and
			// the empty view get the drawable, so an empty list shows the same background.
			Utils.setDrawable(
					resource.getBackgroundImageSrc(),
					dataContainer.getWidth(),
					dataContainer.getHeight(),
					new Utils.Action() {
						@Override
						public void fastAction(Drawable d) {
							findViewById(R.id.dataContainer).setBackgroundDrawable(d);
							findViewById(R.id.empty).setBackgroundDrawable(d);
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
					}
			);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Items are added inside the configuration callback, while true is returned at once.
		getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {
			@Override
			public void onResult(ApplicationConfiguration ac) {
				addBriefcaseMenuItem(ac, menu, "Bookmarks", R.drawable.ic_menu_bookmarks);
				addBriefcaseMenuItem(ac, menu, "Notes", R.drawable.ic_menu_notes);
				addBriefcaseMenuItem(ac, menu, "Documents", R.drawable.ic_menu_documents);
				addBriefcaseMenuItem(ac, menu, "Passkeys", R.drawable.ic_menu_passkeys);
				if(hasNotifications){
					addMenuItem(menu, "Notifications", R.drawable.ic_menu_preferences);
				}

			}
		});

		return true;
	}

	private void addBriefcaseMenuItem(ApplicationConfiguration ac,Menu menu, String itemName, int iconResourceId) {
		// Briefcase items are looked up by fixed names; a name missing from the configuration map
		// adds no menu entry.
		BriefcaseItem briefcaseItem = ac.getBriefcaseItems().get(itemName);
		if (briefcaseItem != null) {
			// The configured title, not the lookup name, labels the entry, while the name is what
			// ToolsActivity receives.
			MenuItem mi = menu.add(briefcaseItem.getTitle());
			mi.setIcon(iconResourceId);

			Intent showEntryIntent = new Intent(this, ToolsActivity.class);
			showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showEntryIntent.putExtra("toolsActionParam", itemName);
			mi.setIntent(showEntryIntent);
		}
	}

	private void addMenuItem(Menu menu, String itemName, int iconResourceId) {
		MenuItem mi = menu.add(itemName);
		mi.setIcon(iconResourceId);

		// Unlike the briefcase items, this entry opens PushPreferencesActivity and uses itemName
		// itself as its title.
		Intent showEntryIntent = new Intent(this, PushPreferencesActivity.class);
		showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showEntryIntent.putExtra("toolsActionParam", itemName);
		mi.setIntent(showEntryIntent);

	}
	/**
	 * Static, so the tweet position is shared by all instances and survives the activity being
	 * recreated.
	 */
	private static int tweetNumber = 0;
	/**
	 * Volatile because the UI thread writes it in onResume and onPause while the loop in
	 * startTwitterThread reads it.
	 */
	private volatile Thread twitterThread;

	/**
	 * Opens a blocking connection and decodes the stream; it returns null on an IOException, and
	 * also when the data cannot be decoded into a bitmap.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap myBitmap = null;
		try {
			Log.e("src",src);
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			Log.e("Bitmap","returned");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception",e.getMessage());
		}
		return myBitmap;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The clicked child header goes through the same path as grid and horizontal header
		// clicks; returning true marks the click handled.
		ContentHeader ch = mCategoriesContentListAdapter.getChild(groupPosition, childPosition);
		onContentHeaderClick(ch);
		return true;
	}

	private void startTwitterThread(){
		twitterThread = new Thread(){
			public void run() {
				// Loops until onPause interrupts it and clears twitterThread, or an exception in the
				// inner block breaks it, e.g. when the adapter has no content list.
				while(twitterThread == this) {
					try {
						// An interrupt from onPause ends this sleep with an exception, which the
						// outer catch logs; the loop condition then ends the thread.
						Thread.sleep(5000);

						try{//if tweet on screen change it
							Message msg = new Message();

							CategoryContentList resource = mCategoriesContentListAdapter.getCategoryContentList();
							// Only the first content of type TwitterFeed supplies tweets; without
							// one, msg.obj stays null.
							for(CategoryContent cc : resource.getCategoryContent()){
								if(cc.getType().equals("TwitterFeed")){
									msg.obj = cc.getTweets();
									break;
								}
							}

							// While the static haltTwitter flag is set, no message is sent, but
							// the loop keeps waking every five seconds.
							if(!BaseAppActivityHelper.haltTwitter){
								mHandler.sendMessage(msg);
							}

						}catch(Exception ex){
							// Any failure in gathering tweets, such as a null content list, ends
							// the thread for good, until the next onResume starts a new one.
							break;
						}
					} catch (Exception e) {
						Log.e("bug", "unable to rate", e);
					}
				}
			}
		};
		twitterThread.start();
	}
}
