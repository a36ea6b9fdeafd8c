/*
 * Shared per-activity helper that builds the common screen chrome from an
 * ApplicationConfiguration: the header, the category toggle buttons, and the section tabs or
 * drawer, styled with gradients derived from the configured colors. Configuration comes through
 * BaseAppHelper's callback, and results are posted back to the UI thread before the caller's
 * handler runs. The owning activity must forward onResume, onPause and onDestroy. These start and
 * stop a one-minute badge refresh timer, bind and unbind the notification service, and hand a
 * pending tab switch to the next activity through static restart fields. Clicks on tagged views,
 * and doAction's protocol-prefixed action URLs, are turned into calls, messages, downloads,
 * searches, map or list screens and similar intents.
 */
package com.talreria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talreria.core.BaseAppHelper.ApplicationConfigurationCallbackHandler;
import com.talreria.core.Utils.Action;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Note;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.tools.BumpHelperDelegator;
import com.talreria.core.tools.TwitterHelper;
import com.talreria.core.ui.SliderShape;

import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for category buttons, tab buttons, the offline button and the
 * function buttons; onClick tells them apart by view id first and then by the type of the view's
 * tag.
 */
public class BaseAppActivityHelper implements OnClickListener {
	
	private static final String TAG = "BaseAppActivityHelper";
	
	/**
	 * The three restart fields are static so they outlive the activity that set them and can be
	 * read by another helper instance in onResume; onClick sets them together for a tab click and
	 * onResume clears them together.
	 */
	private static String restartKey;
	
	private static String restartTab;
	
	private static String restartType;
	
	/**
	 * Owner activity; every view lookup, dialog and startActivity call in this helper goes through
	 * it.
	 */
	private Activity mActivity;
	
	/**
	 * Tab view currently marked active by setCurrentTab; changeCurrentTab uses it to restore the
	 * previous tab's normal look.
	 */
	private TextView currentTabButton;
	
	/**
	 * Checked, non-clickable toggle of the current category; its tag is the CategoryConfiguration
	 * returned by getCurrentCategoryConfiguration.
	 */
	private ToggleButton currentCategoryButton;
	
	/**
	 * Non-null exactly while a loading overlay created by startLoading is being tracked, which
	 * keeps repeated startLoading calls from stacking dialogs.
	 */
	private Dialog progressDialog;
	
	/**
	 * Created in onResume and cancelled and cleared in onPause, so at most one badge refresh
	 * schedule exists per helper.
	 */
	private Timer updateTabsUITimer;
	
	/**
	 * Passed as the group id to doAction when a view tagged with an action URL string is clicked.
	 */
	private String currentCategoryKey;
	
	/**
	 * Connection for the notification service binding made in onResume; cleared by onDestroy or by
	 * the delayed unbind task from onPause.
	 */
	private ServiceConnection notificationServiceConnection;
	
	private BaseAppHelper baseAppHelper;
	
	/**
	 * Cached passkey label text, filled by getPasskeyLabel or by any configuration callback routed
	 * through getApplicationConfiguration.
	 */
	private String passkeyLabel;
	
	/**
	 * Set to true while the sliding drawer is open and back to false when it closes.
	 */
	public static boolean haltTwitter = false;
	
	/**
	 * When the drawer opens, the data container below it stops taking clicks and fades from full
	 * to 30% opacity over 1.5 seconds.
	 */
	SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener() {           
        @Override
        public void onDrawerOpened() {
        	// The flag is raised before the fade starts, so it is already true during the
        	// animation.
        	haltTwitter = true;
        	
    		LinearLayout dataContainer = (LinearLayout) 
    				mActivity.findViewById(R.id.dataContainer);			
    		dataContainer.setClickable(false);
    		dataContainer.setEnabled(false);
    		
   	        // fillAfter below keeps the 0.3 alpha after the animation ends; without it the
   	        // container would snap back to full opacity while still disabled.
   	        AlphaAnimation alpha = new AlphaAnimation(1f, 0.3f);
	        alpha.setDuration(1500);
	        alpha.setInterpolator(new AccelerateInterpolator());
	        // Tell it to persist after the animation ends
	        alpha.setFillAfter(true);		    	        
	        dataContainer.startAnimation(alpha);
        }
	};  
	
	/**
	 * Reverses the open listener: re-enables the data container and fades it back from 30% to full
	 * opacity over half a second.
	 */
	SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
		
    	@Override
		public void onDrawerClosed() {
    		
			LinearLayout dataContainer = (LinearLayout) 
    				mActivity.findViewById(R.id.dataContainer);			
    		dataContainer.setClickable(true);
    		dataContainer.setEnabled(true);
    		
   	        AlphaAnimation alpha = new AlphaAnimation(0.3f, 1f);
	        alpha.setDuration(500);	        
	        alpha.setFillAfter(true);
	        alpha.setInterpolator(new AccelerateInterpolator());
	        dataContainer.startAnimation(alpha);
    		
    		// Cleared only after the fade-in has been started.
    		haltTwitter = false;
    	}					
	};
	
	/**
	 * The shared BaseAppHelper singleton is obtained with the application context, not the
	 * activity itself.
	 */
	public BaseAppActivityHelper(Activity activity) {
		mActivity = activity;
		baseAppHelper = BaseAppHelper.getInstance(activity.getApplicationContext());
	}
	
	/**
	 * Same as the two-argument form with forceLoad false.
	 */
	public ApplicationConfiguration getApplicationConfiguration(final ApplicationConfigurationCallbackHandler handler) {
		return getApplicationConfiguration(handler, false);
	}

	/**
	 * Lazily resolves the label; it relies on getApplicationConfiguration returning a
	 * configuration synchronously, and its own callback does nothing. When no configuration is
	 * available yet, "Passkey" is returned without caching, so a later call tries again; the
	 * wrapping callback in getApplicationConfiguration also fills the cache once the configuration
	 * arrives.
	 */
	public String getPasskeyLabel() {
		if (passkeyLabel == null) {
			ApplicationConfiguration ac = getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {

				@Override
				public void onResult(ApplicationConfiguration configuration) {
					// nothing to do
				}
			});
			if(ac != null) {
				passkeyLabel = ac.getPasskeyLabelText();
				return passkeyLabel;
			} else {
				return "Passkey";
			}
		} else {
			return passkeyLabel;
		}
	}
	
	/**
	 * Wraps the caller's handler: the wrapper caches the passkey label, then runs the handler on
	 * the UI thread and logs, rather than rethrows, any exception from it. The return value is
	 * whatever BaseAppHelper hands back at once, which callers in this class null-check before
	 * use.
	 */
	public ApplicationConfiguration getApplicationConfiguration(final ApplicationConfigurationCallbackHandler handler, final boolean forceLoad) {
		return baseAppHelper.getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {

			@Override
			public void onResult(final ApplicationConfiguration applicationConfiguration) {
				passkeyLabel = applicationConfiguration.getPasskeyLabelText();
				Utils.disableThreadPolicy();				
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {					
						try {
							handler.onResult(applicationConfiguration);
						}catch (Exception ex) {
							Log.e(TAG, "getApplicationConfiguration", ex);
						}
					}
				});				
			}
		}, forceLoad);
	
	}
	
	/**
	 * Shows a full-screen translucent dialog with the progress layout; it does nothing when one is
	 * already tracked or the activity is finishing.
	 */
	public void startLoading() {

		   if ( (progressDialog == null) && !mActivity.isFinishing()) {			   
			   progressDialog = new Dialog(mActivity,  android.R.style.Theme_Translucent_NoTitleBar);		    
			   progressDialog.setContentView(R.layout.progress_dialog);		    
			   progressDialog.show();		       
		   }
	}
	
	/**
	 * The field is cleared unless the activity is finishing, also when back has already cancelled
	 * the dialog. A dialog still up when the activity finishes is dismissed in onDestroy.
	 */
	public void finishLoading() {
		
		if ((progressDialog != null) && !mActivity.isFinishing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}	

	/**
	 * Vertical three-stop gradient (lighter, base, darker shade of the nav bar tint) with a 1 px
	 * black border, used for the header background.
	 */
	protected GradientDrawable getNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
		int navBarBgColor = Utils.getColorValue(applicationConfiguration.getNavBarTint());        
		int lighterColor = Utils.lighter(navBarBgColor);
		int darkerColor = Utils.darker(navBarBgColor);
        GradientDrawable navBarGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
        		new int[]{lighterColor, navBarBgColor, darkerColor});
        navBarGradient.setShape(GradientDrawable.RECTANGLE);					        
        navBarGradient.setStroke(1, mActivity.getResources().getColor(R.color.black));
        return navBarGradient;
	}
	
	/**
	 * Slider shape built from the section tab bar color, with the lighter shade passed for both
	 * the first and third color arguments.
	 */
	protected Drawable getSliderDrawable(ApplicationConfiguration applicationConfiguration) {
		int sliderBgColor = Utils.getColorValue(applicationConfiguration.getSectionTabBarColor());        
		int lighterColor = Utils.lighter(sliderBgColor);
		int darkerColor = Utils.darker(sliderBgColor);
		return new SliderShape(lighterColor, darkerColor,
				lighterColor, mActivity);
	}
	
	/**
	 * Darker shade of the section tab bar color; initBaseUI uses it as the drawer content
	 * background.
	 */
	protected int getSliderContentBgColor(ApplicationConfiguration applicationConfiguration) {
		
		int sliderBgColor = Utils.getColorValue(applicationConfiguration.getSectionTabBarColor());
		return Utils.darker(sliderBgColor);
	}
	
	/**
	 * With stops at top, middle and bottom of lighter, darker, darker, the color shades from
	 * lighter to darker over the top half and stays flat darker over the bottom half.
	 */
	public GradientDrawable getTabBarDrawable(ApplicationConfiguration applicationConfiguration) {
		int tabBarBgColor = Utils.getColorValue(applicationConfiguration.getSectionTabBarColor());        
		int lighterColor = Utils.lighter(tabBarBgColor);
		int darkerColor = Utils.darker(tabBarBgColor);
		GradientDrawable navBarGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
				new int[]{lighterColor, darkerColor, darkerColor});
		navBarGradient.setShape(GradientDrawable.RECTANGLE);					        
		return navBarGradient;
	}
	
	/**
	 * Returns a state list for the header function buttons: the normal look is the nav bar
	 * gradient and the pressed look runs from gray to black, both with 5 px rounded corners and a
	 * gray 1 px border.
	 */
	protected Drawable getNavigationButtonsDrawable (ApplicationConfiguration applicationConfiguration) {
		int navBarBgColor = Utils.getColorValue(applicationConfiguration.getNavBarTint());
		int darkerColor =  Utils.darker(navBarBgColor);
		int lighterColor =  Utils.lighter(navBarBgColor);
		int blackColor = mActivity.getResources().getColor(R.color.black);
		int pressedBtnColor = mActivity.getResources().getColor(R.color.gray);

    	GradientDrawable navBtnGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
    			new int[]{lighterColor, navBarBgColor, darkerColor});
        GradientDrawable pressedNavBtnGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
    			new int[]{pressedBtnColor, blackColor, blackColor});

        navBtnGradient.setShape(GradientDrawable.RECTANGLE);
        pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
        
        navBtnGradient.setCornerRadius(5);
        pressedNavBtnGradient.setCornerRadius(5);

        navBtnGradient.setStroke(1, mActivity.getResources().getColor(R.color.gray));
        pressedNavBtnGradient.setStroke(1, mActivity.getResources().getColor(R.color.gray));
		StateListDrawable sld = new StateListDrawable();
		// The normal entry is keyed on "not pressed" (negative state), so it cannot match while
		// pressed and the pressed entry below is reached.
		sld.addState(new int[]{-android.R.attr.state_pressed}, navBtnGradient);
		sld.addState(new int[]{android.R.attr.state_pressed}, pressedNavBtnGradient);

		return sld;
	}
	
	/**
	 * Only the pressed state has a drawable, so an idle tab shows no background of its own and a
	 * pressed tab gets a translucent white overlay.
	 */
	public Drawable getTabButtonsDrawable (ApplicationConfiguration applicationConfiguration) {
		int activeColor = 0x66ffffff;
        GradientDrawable pressedNavBtnGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
    			new int[]{activeColor, activeColor});
        pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{android.R.attr.state_pressed}, pressedNavBtnGradient);
		return sld;
	}
	
	/**
	 * Same translucent white overlay as the pressed tab state, but unconditional; setCurrentTab
	 * uses it to mark the active tab.
	 */
	public Drawable getActiveTabButtonsDrawable (ApplicationConfiguration applicationConfiguration) {
		int activeColor = 0x66ffffff;
        GradientDrawable pressedNavBtnGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
    			new int[]{activeColor, activeColor});
        pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
		return pressedNavBtnGradient;
	}
	
	
	/**
	 * Sets up the header: the configured header image when a URL is given, otherwise the client
	 * name as text. Also sets the header gradient and, on list screens, the drawer handle, content
	 * color and drawer listeners.
	 */
	protected void initBaseUI(ApplicationConfiguration applicationConfiguration) throws Exception {
		String logoUrl = applicationConfiguration.getHeaderImage();
		if (logoUrl != null && logoUrl.length() > 0) {
			ImageView logoImage = (ImageView) mActivity.findViewById(R.id.logoImage);
			logoImage.setVisibility(View.VISIBLE);		
			Utils.setDrawable(mActivity, logoImage, logoUrl, logoImage.getWidth(), logoImage.getHeight());
		} else {
			TextView logoText = (TextView) mActivity.findViewById(R.id.logoText);			
			logoText.setVisibility(View.VISIBLE);			
			String text = applicationConfiguration.getClientName(); 
			logoText.setText(text);	
            int color = Utils.getColorValue(applicationConfiguration.getTableCellColor());
            logoText.setTextColor(color);
			// The title starts at 24 dip and loses 1 dip per pass until its measured width fits
			// three quarters of the screen. For example, on a 480 px screen the limit is 360 px,
			// so a name measuring 400 px at 24 dip keeps shrinking until it measures 360 px or
			// less.
			float textSize = 24;
			logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			float textWidth = logoText.getPaint().measureText(text);
			float maxTextWidth =  Utils.getScreenWidth(mActivity) * 3 / 4; 				
			while (textWidth > maxTextWidth) {
				textSize--;
				logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				textWidth = logoText.getPaint().measureText(text);
			}
			
		}
		
		RelativeLayout headerContainer = (RelativeLayout) 
				mActivity.findViewById(R.id.headerContainer);			
		headerContainer.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
		
		// Only list screens carry the sliding drawer views used below.
		if (mActivity instanceof ListViewActivity) {
			
			ImageView handle = (ImageView) 
					mActivity.findViewById(R.id.handle);
			String handleImageUrl = applicationConfiguration.getSectionTabBarImageSrc();
			if (handleImageUrl != null && handleImageUrl.length() > 0) {			
				Utils.setDrawable(mActivity, handle, handleImageUrl, handle.getWidth(), handle.getHeight());
			}else {
				handle.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.handle_bg));
			}
			
			RelativeLayout content = (RelativeLayout) 
					mActivity.findViewById(R.id.content);
			content.setBackgroundColor(getSliderContentBgColor(applicationConfiguration));
			
			SlidingDrawer drawer = (SlidingDrawer) 
					mActivity.findViewById(R.id.drawer);			
			drawer.setOnDrawerOpenListener(onDrawerOpenListener);			
			drawer.setOnDrawerCloseListener(onDrawerCloseListener);
		}
	}
	
	/**
	 * Rebuilds the category toggle row for one tab and decides which bars are visible. The button
	 * whose key equals the given key, taken before its first dash, is checked, made non-clickable
	 * and remembered as the current category button.
	 */
	protected void initCategoryButtons(ApplicationConfiguration applicationConfiguration,
			TabConfiguration tabConfiguration, String currentCategoryKey) {
		
		// For example, "news-2" is reduced to "news"; a dash at index 0 is left alone because of
		// the > 0 test.
		int dashIndex = currentCategoryKey.indexOf("-");
		if (dashIndex > 0) {
			currentCategoryKey = currentCategoryKey.substring(0, dashIndex);
		}
		
		LinearLayout categoriesContainer = (LinearLayout) 
				mActivity.findViewById(R.id.categoriesContainer);
		categoriesContainer.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		int i = 0;
		CategoryConfiguration currentConfiguration = null;
		int categoryButtonColor = Utils.getColorValue(applicationConfiguration.getCategoryButtonColor());
		for (CategoryConfiguration categoryConf : tabConfiguration.getCategories()) {
			// Each button carries its CategoryConfiguration as tag, so onClick can route it; the
			// first and last flags passed below let the background drawable treat the ends of the
			// row differently.
			ToggleButton categoryButton = (ToggleButton) inflater.inflate(R.layout.category_button, null);
			categoryButton.setText(categoryConf.getTitle());
			categoryButton.setTextOff(categoryConf.getTitle());
			categoryButton.setTextOn(categoryConf.getTitle());
			categoryButton.setTag(categoryConf);
			categoryButton.setOnClickListener(this);
			if (categoryConf.getKey().equals(currentCategoryKey)) {
				currentConfiguration = categoryConf;
				categoryButton.setChecked(true);
				currentCategoryButton = categoryButton;
				currentCategoryButton.setClickable(false);				
			}
			categoryButton.setBackgroundDrawable(Utils.getCategoryButtonDrawable(mActivity.getResources(), 
					categoryButtonColor, i == 0, (i == tabConfiguration.getCategories().size() - 1)));
			categoriesContainer.addView(categoryButton);
			i++;
		}
		
		// A category's own displayGroupNav flag, when set, overrides the tab-level
		// displayGroupNavigation setting.
		if (currentConfiguration != null && currentConfiguration.getDisplayGroupNav() != null) {
			if (currentConfiguration.getDisplayGroupNav()) {
				categoriesContainer.setVisibility(View.VISIBLE);
			} else {
				categoriesContainer.setVisibility(View.GONE);
			}
		} else {
			if (tabConfiguration.isDisplayGroupNavigation()) {
				categoriesContainer.setVisibility(View.VISIBLE);
			} else {
				categoriesContainer.setVisibility(View.GONE);
			}
		}

		// Section navigation is changed only when the current category says so. Showing it reveals
		// the drawer for the "DFM-Drawer-A" style and the tab bar otherwise, without hiding the
		// other one; hiding it hides both.
		if (currentConfiguration != null && currentConfiguration.getDisplaySectionNav() != null) {
			
			RelativeLayout tabsContainer= (RelativeLayout) 
					mActivity.findViewById(R.id.tabsContainer);
			
			LinearLayout drawerHolder= (LinearLayout) 
					mActivity.findViewById(R.id.drawerHolder);		
			
			if (currentConfiguration.getDisplaySectionNav()) {
				if (applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
					drawerHolder.setVisibility(View.VISIBLE);
				} else {
					tabsContainer.setVisibility(View.VISIBLE);
				}				
			} else {
				tabsContainer.setVisibility(View.GONE);
				drawerHolder.setVisibility(View.GONE);
			}
		}
		
		// The header bar is touched only when the current category sets displayHeaderBar;
		// otherwise its visibility stays as it was.
		if (currentConfiguration != null && currentConfiguration.getDisplayHeaderBar() != null) {
			
			RelativeLayout headerContainer= (RelativeLayout) 
					mActivity.findViewById(R.id.headerContainer);				
			
			if (currentConfiguration.getDisplayHeaderBar()) {
				headerContainer.setVisibility(View.VISIBLE);				
			} else {
				headerContainer.setVisibility(View.GONE);				
			}
		}
		
	}
	
	/**
	 * The left arrow is hidden at scroll position 0; the right arrow shows while more than 20 px
	 * of the row lies past the visible right edge. For example, with the row ending at 1000,
	 * scrollX 300, width 500 and right padding 20, the remaining width is 1000-300-480 = 220 and
	 * delta 200, so the right arrow shows.
	 */
	public void processTabArrows() {
		HorizontalScrollView tabsScroll = (HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);
		
		int scrollX = tabsScroll.getScrollX();
		int width =  tabsScroll.getWidth();
		int paddingRight = tabsScroll.getPaddingRight();
		int rightEdge = width - paddingRight;
		int remainingWidth = tabsScroll.getChildAt(0).getRight() - scrollX - rightEdge;
		int delta = remainingWidth - 20;
		mActivity.findViewById(R.id.left).setVisibility((scrollX == 0) ? View.INVISIBLE : View.VISIBLE);
		mActivity.findViewById(R.id.right).setVisibility((delta > 0) ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Picks the drawer layout for the "DFM-Drawer-A" style and the horizontal tab bar for any
	 * other style, with this helper as the click listener.
	 */
	public void initTabsUI(ApplicationConfiguration applicationConfiguration) throws Exception {
		if (applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
			initDrawerUI(applicationConfiguration, this);
		} else {
			initTabsUI(applicationConfiguration, this);
		}
	}
	
	/**
	 * Builds one tab view per configured tab in the scrolling tab bar. Each tab is tagged with its
	 * TabConfiguration, which setCurrentTab and the badge update rely on.
	 */
	public void initTabsUI(ApplicationConfiguration applicationConfiguration, OnClickListener clickListener) 
		throws Exception {
		
		HorizontalScrollView tabsScroll = (HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);		
		// Arrow visibility is recomputed on every touch; returning false leaves the event to the
		// scroll view, so scrolling still works.
		tabsScroll.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				processTabArrows();
				return false;
			}			
		});
		
		RelativeLayout tabsContainer= (RelativeLayout) 
				mActivity.findViewById(R.id.tabsContainer);
		
		// On list screens the tab bar gets a fixed 55 dip height, which initDrawerUI sets to 0.
		if (mActivity instanceof ListViewActivity) {		
			tabsContainer.setLayoutParams(new LinearLayout.LayoutParams(
	    			LinearLayout.LayoutParams.FILL_PARENT, Utils.fromDipToPixels(mActivity.getBaseContext(), 55)));
		}
		
		tabsContainer.setVisibility(View.VISIBLE);
		
	    LinearLayout drawerHolder= (LinearLayout) 
				mActivity.findViewById(R.id.drawerHolder);
	    // Not every layout has a drawer holder, hence the null check.
	    if(drawerHolder != null){
	    	drawerHolder.setVisibility(View.GONE);
	    }
	    
		LinearLayout tabsContent =  (LinearLayout) tabsContainer.findViewById(R.id.tabsContent);
		
		String tabBarImage = applicationConfiguration.getSectionTabBarImageSrc();
		if (tabBarImage != null && tabBarImage.length() > 0) {
	    	ImageView imageView = (ImageView) tabsContainer.findViewById(R.id.tabBarImage);
			imageView.setVisibility(View.VISIBLE);
			Utils.setDrawable(mActivity, imageView, tabBarImage, imageView.getWidth(), imageView.getHeight());    		
	    }
		
		tabsContainer.setBackgroundDrawable(getTabBarDrawable(applicationConfiguration));
		
		tabsContent.removeAllViews();
		
		ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();
		final int iconSize = getTabIconSize();

		// Integer arithmetic: the screen width minus 22 dip is split evenly across the tabs, then
		// raised to at least 56 dip. At density 1.5 on a 480 px screen, 5 tabs get (480-33)/5 = 89
		// px; 8 tabs would get 55 px, raised to 84 px, so the row becomes wider than the screen
		// and scrolls.
		float itemWidth = (mActivity.getResources().getDisplayMetrics().widthPixels - 
				Utils.fromDipToPixels(mActivity, 22)) / tabs.size();
		
		itemWidth = Math.max(Utils.fromDipToPixels(mActivity, 56), itemWidth);
		
		float maxTextWidth = itemWidth - 10;
		
		Typeface tf = Utils.getTypeface(mActivity, applicationConfiguration.getSectionTabBarFontName());
		
		for (TabConfiguration tabConfiguration : tabs) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			View v = inflater.inflate(R.layout.tab, null);
			final TextView tabButtonTitle = (TextView) v.findViewById(R.id.tabContent);
			
			tabButtonTitle.setText(tabConfiguration.getTitle());
			if (tf != null) {
				tabButtonTitle.setTypeface(tf);
			}
			
			// Title size buckets by screen width in pixels: below 480 gives 7, 480–639 gives 9,
			// 640–799 gives 10, and 800 or more gives 11.
			if (Utils.getScreenWidth(mActivity) >= 480 && Utils.getScreenWidth(mActivity) <640) {
				tabButtonTitle.setTextSize(9);
			} else if (Utils.getScreenWidth(mActivity) <480) {
				tabButtonTitle.setTextSize(7);
			} else if (Utils.getScreenWidth(mActivity) >= 800) {
				tabButtonTitle.setTextSize(11);
			} else {
				tabButtonTitle.setTextSize(10);
			}
			
			ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams((int) itemWidth, ViewGroup.LayoutParams.FILL_PARENT);
			tabButtonTitle.setLayoutParams(lp);			
            int color = Utils.getColorValue(tabConfiguration.getTitleColor());
            tabButtonTitle.setTextColor(color);
			tabButtonTitle.setBackgroundDrawable(getTabButtonsDrawable(applicationConfiguration));
			tabButtonTitle.setTag(tabConfiguration);			
			// action() may come from another thread, so it posts fastAction to the UI thread;
			// fastAction applies the icon where it is called. Bounds must be set because
			// setCompoundDrawables draws with the drawable's own bounds, and a null drawable
			// leaves the tab without an icon.
			Utils.setDrawable(tabConfiguration.getIcon(),
					iconSize, iconSize, new Action() {
						
						@Override
						public void action(final Drawable d) {
							Utils.disableThreadPolicy();
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									fastAction(d);
								}
							});
						}

						@Override
						public void fastAction(Drawable d) {
							if (d != null) {							
								d.setBounds(0,0,iconSize,iconSize);
								tabButtonTitle.setCompoundDrawables(null, d, null, null);
							}
						}
					});
			
			tabButtonTitle.setOnClickListener(clickListener);
			tabsContent.addView(v);			
		}
		
		// Badges are filled in once the tab views exist, since the update reads the tags set
		// above.
		updateNotificationCountsInTab(applicationConfiguration);

	}
	
	
	/**
	 * Drawer variant of the tab builder: the tabs go into the drawer content with wrap-content
	 * height and no per-tab background, while the tab bar is hidden and, on list screens,
	 * collapsed to zero height.
	 */
	public void initDrawerUI(ApplicationConfiguration applicationConfiguration, 
			OnClickListener clickListener) throws Exception {
		
				
		LinearLayout drawerHolder = (LinearLayout) 
				mActivity.findViewById(R.id.drawerHolder);
		drawerHolder.setVisibility(View.VISIBLE);
		
		RelativeLayout tabsContainer= (RelativeLayout) 
				mActivity.findViewById(R.id.tabsContainer);
		if (mActivity instanceof ListViewActivity) {		
			tabsContainer.setLayoutParams(new LinearLayout.LayoutParams(
	    			LinearLayout.LayoutParams.FILL_PARENT, 0));
		}
		tabsContainer.setVisibility(View.GONE);		
					
		RelativeLayout drawerContent = (RelativeLayout) mActivity.findViewById(R.id.content);
		
		LinearLayout tabsContent = (LinearLayout) drawerContent.findViewById(R.id.tabsContent);
		
		String tabBarImage = applicationConfiguration.getSectionTabBarImageSrc();
		if (tabBarImage != null && tabBarImage.length() > 0) {
			ImageView imageView = (ImageView) drawerContent.findViewById(R.id.tabBarImage);
			imageView.setVisibility(View.VISIBLE);		
		}
		
		tabsContent.removeAllViews();
		
		ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();
		final int iconSize = getTabIconSize();

		float itemWidth = (mActivity.getResources().getDisplayMetrics().widthPixels - 
				Utils.fromDipToPixels(mActivity, 22)) / tabs.size();
		
		itemWidth = Math.max(Utils.fromDipToPixels(mActivity, 56), itemWidth);
		
		float maxTextWidth = itemWidth - 10;
		
		Typeface tf = Utils.getTypeface(mActivity, applicationConfiguration.getSectionTabBarFontName());
		
		for (TabConfiguration tabConfiguration : tabs) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			View v = inflater.inflate(R.layout.tab, null);
			final TextView tabButtonTitle = (TextView) v.findViewById(R.id.tabContent);
			
			tabButtonTitle.setText(tabConfiguration.getTitle());
			if (tf != null) {
				tabButtonTitle.setTypeface(tf);
			}
					
			// Same width buckets as the tab bar, except that 640–799 px also uses size 11.
			if (Utils.getScreenWidth(mActivity) >= 480 && Utils.getScreenWidth(mActivity) <640) {
				tabButtonTitle.setTextSize(9);
			} else if (Utils.getScreenWidth(mActivity) <480) {
				tabButtonTitle.setTextSize(7);
			} else if (Utils.getScreenWidth(mActivity) >= 800) {
				tabButtonTitle.setTextSize(11);
			} else {
				tabButtonTitle.setTextSize(11);
			}
			
			ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams((int) itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			tabButtonTitle.setLayoutParams(lp);			
            int color = Utils.getColorValue(tabConfiguration.getTitleColor());
            tabButtonTitle.setTextColor(color);
			tabButtonTitle.setTag(tabConfiguration);
			
			Utils.setDrawable(tabConfiguration.getIcon(),
					iconSize, iconSize, new Action() {
						
						@Override
						public void action(final Drawable d) {
							Utils.disableThreadPolicy();
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									fastAction(d);
								}
							});
						}

						@Override
						public void fastAction(Drawable d) {
							if (d != null) {							
								d.setBounds(0,0,iconSize,iconSize);
								tabButtonTitle.setCompoundDrawables(null, d, null, null);
							}
						}
					});
			
			tabButtonTitle.setOnClickListener(clickListener);
			tabsContent.addView(v);			
		}
		
		updateNotificationCountsInTab(applicationConfiguration);

	}
	
	/**
	 * Badges are updated where the tabs were put: in the drawer's content for the drawer style on
	 * screens that have the drawer, else under tabsContainer. Each child's tag must be its
	 * TabConfiguration.
	 */
	public void updateNotificationCountsInTab(ApplicationConfiguration applicationConfiguration) {
		// The drawer content is searched only when this layout has a drawer holder and the style
		// is "DFM-Drawer-A"; a null result skips the update.
		RelativeLayout tabsContainer= (RelativeLayout) 
				mActivity.findViewById(mActivity.findViewById(R.id.drawerHolder) != null
						&& "DFM-Drawer-A".equals(applicationConfiguration.getSectionTabBarStyle()) ? R.id.content : R.id.tabsContainer);		
		
		if (tabsContainer != null) {
			LinearLayout tabsContent =  (LinearLayout) tabsContainer.findViewById(R.id.tabsContent);
			for (int i = 0; i < tabsContent.getChildCount(); ++i) {
				View v = tabsContent.getChildAt(i);
				TextView tabButtonTitle = (TextView) v.findViewById(R.id.tabContent);
				TabConfiguration tabConfiguration = (TabConfiguration) tabButtonTitle.getTag();
				int notificationCount = getNotificationCount(tabConfiguration);
				TextView badgeView = ((TextView) v.findViewById(R.id.badge));
				// A zero count hides the badge; any other count is shown as a plain number.
				if (notificationCount != 0) {
					badgeView.setVisibility(View.VISIBLE);
					badgeView.setText(Integer.toString(notificationCount));
				} else {
					badgeView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Counts headers in the tab's notification categories that are not yet viewed and whose
	 * expiration date is now or later, read from the stored content lists. For example, two
	 * notification categories holding 3 and 2 such headers give 5. A header expiring at exactly
	 * the current instant still counts, because compareTo returns 0.
	 */
	private static int getNotificationCount(TabConfiguration tabConfiguration) {
		int result = 0;
		for (CategoryConfiguration cc : tabConfiguration.getCategories()) {
			if (cc.isNotificationGroup()) {
				// Categories with no stored list add nothing.
				CategoryContentList ccl = BaseAppHelper.getResourceManager().loadOldCategoryContentList(cc.getKey());
				if (ccl != null) {
					for (CategoryContent content : ccl.getCategoryContent()) {
						for (ContentHeader contentHeader : content.getHeaders()) {
							if (!contentHeader.isViewed() && contentHeader.getExpirationDate().compareTo(new Date()) >= 0) {
								result++;
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Receives the summed unviewed notification count from getTotalNotificationCount.
	 */
	public interface NotificationCountResultHandler {
		void onResult(int count);
	}
	
	/**
	 * Sums getNotificationCount over all tabs. When BaseAppHelper returns a configuration at once,
	 * the handler runs right away on the calling thread; the same handler is also passed to
	 * BaseAppHelper for its callback, which is not moved onto the UI thread here.
	 */
	static public void getTotalNotificationCount(Context context, final NotificationCountResultHandler ncrHandler) {
		ApplicationConfigurationCallbackHandler handler = new ApplicationConfigurationCallbackHandler() {
			
			@Override
			public void onResult(ApplicationConfiguration applicationConfiguration) {
				int sum = 0;
				for(TabConfiguration tc : applicationConfiguration.getTabs()) {
					sum += getNotificationCount(tc);
				}
				ncrHandler.onResult(sum);
			}
		};
		
		ApplicationConfiguration ac = BaseAppHelper.getInstance(context).getApplicationConfiguration(handler);
		if (ac != null) {
			handler.onResult(ac);
		}

	}
	
	/**
	 * Tab icons are 32 dip square, converted to pixels for the current display.
	 */
	private int getTabIconSize() {
		return Utils.fromDipToPixels(mActivity, 32);
	}
	
	/**
	 * Null until initCategoryButtons has found a matching category.
	 */
	public CategoryConfiguration getCurrentCategoryConfiguration() {
		
		return currentCategoryButton == null ? null : 
			(CategoryConfiguration) currentCategoryButton.getTag();
	}

	/**
	 * Routing: the offline button is recognised by id, and every other view by its tag type. A
	 * CategoryConfiguration opens that category in this tab, a TabConfiguration switches tabs, and
	 * a String is run as an action URL.
	 */
	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.offlineButton) {
			showOfflineAlert();			
		} else {
			Object tag = v.getTag();
			if (tag instanceof CategoryConfiguration) {
				CategoryConfiguration categoryConf = (CategoryConfiguration) tag;
				String type = categoryConf.getType();
				String tabKey = mActivity.getIntent().getStringExtra("tab");				
				String categoryKey = categoryConf.getKey();
				// Unknown category types fall back to the plain list; the map type ignores the
				// category key.
				if (type.equals("List")) {
					showList(tabKey, categoryKey);
				}
				else if (type.equals("Map")) {
					showOnTheMap(tabKey, null);
				}
				else if (type.equals("List:Grid")) {
					showGrid(tabKey, categoryKey);
				}
				else if (type.equals("ListMetro")) {
					showHorizontalList(tabKey, categoryKey);
				}
				else {
					showList(tabKey, categoryKey);
				}
				
				// Clicking flipped the toggle's checked state; 2 seconds later, on the UI thread,
				// it is unchecked again.
				if (v instanceof ToggleButton) {
					TimerTask timerTask = new TimerTask() {
						@Override
						public void run() {
							Utils.disableThreadPolicy();
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									((ToggleButton) v).setChecked(false);
								}
							});
						}
					};
					new Timer().schedule(timerTask, 2000);
				}
			}
			else if (tag instanceof TabConfiguration) {
				TabConfiguration tabConf = (TabConfiguration) tag;
				// A tab opens its first category, so every tab needs at least one category.
				CategoryConfiguration categoryConf = tabConf.getCategories().get(0);
				String type = categoryConf.getType();
				String tabKey = tabConf.getKey();
				String categoryKey = categoryConf.getKey();
				boolean restart = mActivity.getIntent().getBooleanExtra("start", false);
				// An activity not started with the "start" flag stores the target in the static
				// restart fields and finishes. The activity resumed next then launches it from
				// onResume once its own intent carries the flag.
				if (!restart) {
					restartKey = categoryKey;				
					restartTab = tabKey;
					restartType = type;
					mActivity.finish();
				} else {				
					Intent intent;
					if (type.equals("List")) {
						intent = getShowListIntent(tabKey, categoryKey);
					}
					else if (type.equals("Map")) {
						intent = getShowOnTheMapIntent(null);
					}
					else if (type.equals("List:Grid")) {
						intent = getShowGridIntent(tabKey, categoryKey);
					}
					else if (type.equals("ListMetro")) {
						intent = getShowHorizontalListIntent(tabKey, categoryKey);
					}
					else {
						intent = getShowListIntent(tabKey, categoryKey);
					}
					// The flag marks the new activity as one that may perform pending restarts and
					// switch tabs directly.
					intent.putExtra("start", Boolean.TRUE);
					mActivity.startActivity(intent);
					mActivity.finish();

				}
			}
			else if (tag instanceof String) {
				// Function buttons carry their action URL as tag (see updateFunctionButtons).
				String action = (String) tag;
				doAction(currentCategoryKey, null, action);
			}
		}
	}
	
	/**
	 * Modal notice that the network is unreachable; the only way out is the OK button.
	 */
	public void showOfflineAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.offlineAlert).setMessage(R.string.offlineMessage)
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
	protected void onStart() {
	}
	
	/**
	 * Dismisses any tracked dialog, even while finishing, and unbinds right away. Clearing the
	 * connection field makes a still-pending unbind task from onPause skip its unbind.
	 */
	public void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (notificationServiceConnection != null) {
			mActivity.unbindService(notificationServiceConnection);
			notificationServiceConnection = null;
		}
	}

	/**
	 * Handles a pending tab switch first: if one is stored, this activity finishes. Only an
	 * activity started with the "start" flag launches the stored target and clears the shared
	 * fields, so activities without it keep finishing until one with it resumes.
	 */
	protected void onResume() {
		Log.i(TAG, mActivity + " onResume");
		if (restartKey != null || restartTab != null) {
			boolean restart = mActivity.getIntent().getBooleanExtra("start", false);
			if (restart) {
				Intent intent;
				// restartType is set together with the other two fields in onClick, so it is
				// non-null here.
				if (restartType.equals("List")) {
					intent = getShowListIntent(restartTab, restartKey);
				}
				else if (restartType.equals("Map")) {
					intent = getShowOnTheMapIntent(null);
				}
				else if (restartType.equals("List:Grid")) {
					intent = getShowGridIntent(restartTab, restartKey);
				}
				else if (restartType.equals("ListMetro")) {
					intent = getShowHorizontalListIntent(restartTab, restartKey);
				}
				else {
					intent = getShowListIntent(restartTab, restartKey);
				}
				intent.putExtra("start", Boolean.TRUE);
				mActivity.startActivity(intent);				

				restartKey = null;
				restartTab = null;		
				restartType = null;
			}
			mActivity.finish();
		}
		
		// Refreshes the tab badges every 60 seconds, first after 60 seconds, on a Timer thread. A
		// configuration returned at once is posted to the UI thread explicitly; a later one is
		// posted there by getApplicationConfiguration's wrapper.
		if (updateTabsUITimer == null) {
			updateTabsUITimer = new Timer();
			TimerTask timerTask = new TimerTask() {			
				@Override
				public void run() {
					final ApplicationConfigurationCallbackHandler handler = new ApplicationConfigurationCallbackHandler() {
						
						@Override
						public void onResult(ApplicationConfiguration applicationConfiguration) {
							// The badge update is skipped while the activity is finishing.
							if (!mActivity.isFinishing()) {
								updateNotificationCountsInTab(applicationConfiguration);
							}
						}
					};
					final ApplicationConfiguration ac = getApplicationConfiguration(handler);
					if (ac != null) {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {					
							@Override
							public void run() {
								handler.onResult(ac);
							}
						});
					}
				}
			};
			updateTabsUITimer.schedule(timerTask, 60000L, 
					60000L);				
		}
		
			// Every screen except the splash screen binds the notification service on each resume;
			// BIND_AUTO_CREATE creates the service when needed. The connection callbacks do
			// nothing.
			if (!(mActivity instanceof SplashScreenActivity)) {
			// bind the notification service
			Intent startNotificationServiceIntent = 
					new Intent(mActivity, NotificationService.class);			
			notificationServiceConnection = new ServiceConnection() {
				
				@Override
				public void onServiceDisconnected(ComponentName name) {			
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
				}
			};
			
			mActivity.bindService(startNotificationServiceIntent, 
					notificationServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Unbinding is delayed 5 s and runs on a Timer thread. It ends the binding made before this
	 * pause, even when a resume has bound again meanwhile. The null check inside the task guards
	 * against onDestroy having already unbound.
	 */
	protected void onPause() {
		Log.i(TAG, mActivity + " onPause");
		// Stops the badge refresh; onResume creates a new timer.
		if (updateTabsUITimer != null) {
			updateTabsUITimer.cancel();
			updateTabsUITimer = null;
		}
		
		if (notificationServiceConnection != null) {
			// The connection is captured so the task unbinds this binding even if the field has
			// changed by the time it runs.
			final ServiceConnection connection = notificationServiceConnection;
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					if (notificationServiceConnection != null) {					
						mActivity.unbindService(connection);
						// When a resume has already stored a newer connection, the field keeps it
						// for onDestroy or the next pause to unbind.
						if (notificationServiceConnection == connection) {
							notificationServiceConnection = null;
						}
					}
				}
			};
			new Timer().schedule(timerTask, 5000);				
		}
	}
	
	/**
	 * Opens the list screen for a category key; tab may be null.
	 */
	protected void showList(String tab, String key) {
		mActivity.startActivity(getShowListIntent(tab, key));
	}
	
	/**
	 * The list, grid and horizontal-list intents differ only in the extra name that carries the
	 * category key: "category", "grid" or "horizontal".
	 */
	private Intent getShowListIntent(String tab, String key) {
		Intent showCategoryIntent = new Intent(mActivity, ListViewActivity.class);
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showCategoryIntent.putExtra("category", key);
		showCategoryIntent.putExtra("tab", tab);
		return showCategoryIntent;
	}	

	protected void showOnTheMap(String tab, String cid) {
		mActivity.startActivity(getShowOnTheMapIntent(cid));
	}
	
	/**
	 * The map activity is looked up by class name at runtime; if the class is absent the error is
	 * logged and null is returned.
	 */
	private Intent getShowOnTheMapIntent(String cid) {
		Intent intent = null;
		try {
			intent = new Intent(mActivity, 
					Class.forName("com.talreria.core.MapViewActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("itemId", cid);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
			intent = null;
		}
		return intent;
	}
	
	/**
	 * Like the map intent, but passes the id as "listId"; a missing class only logs.
	 */
	protected void showListOnTheMap(String tab, String cid) {
		try {
			Intent showCategoryIntent = new Intent(mActivity, 
					Class.forName("com.talreria.core.MapViewActivity"));
			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showCategoryIntent.putExtra("listId", cid);
			mActivity.startActivity(showCategoryIntent);			
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
		}
	}
		
	/**
	 * Resets the previously active tab to its normal look (clickable, normal title color,
	 * pressed-only background and normal icon), then marks the new one.
	 */
	public void changeCurrentTab(ApplicationConfiguration applicationConfiguration, 
			TabConfiguration tabConfiguration) {
		
		if (currentTabButton != null) {

			TabConfiguration oldTab = (TabConfiguration) currentTabButton.getTag();
			currentTabButton.setPressed(false);
			currentTabButton.setClickable(true);
            int color = Utils.getColorValue(oldTab.getTitleColor());
			currentTabButton.setTextColor(color);	
			currentTabButton.setBackgroundDrawable(
					getTabButtonsDrawable(applicationConfiguration));
			final int iconSize = getTabIconSize();
			// The icon may arrive after the new tab is set, so it goes to this button, not the field.
			final TextView oldTabButton = currentTabButton;
			Utils.setDrawable(oldTab.getIcon(), 
					iconSize, iconSize, new Action() {
						
						@Override
						public void action(final Drawable d) {
							Utils.disableThreadPolicy();
							mActivity.runOnUiThread(new Runnable() {					
								@Override
								public void run() {
									fastAction(d);
								}
							});
						}

						@Override
						public void fastAction(Drawable d) {
							if (d != null) {							
								d.setBounds(0,0,iconSize,iconSize);
								oldTabButton.setCompoundDrawables(null, d, null, null);
							}
						}
					});

		}
		setCurrentTab(applicationConfiguration, tabConfiguration);	
	}
	
	/**
	 * Finds the tab view by tag, which matches on equals against the TabConfiguration set in the
	 * tab builders. It marks the view pressed, non-clickable, highlighted and overlaid, and
	 * replaces its icon when a highlight icon is configured.
	 */
	public void setCurrentTab(ApplicationConfiguration applicationConfiguration, 
			final TabConfiguration currentTab) {
		
		View tabsContainer =  mActivity.findViewById(R.id.tabsContent);
        currentTabButton = (TextView) tabsContainer.findViewWithTag(currentTab);
		if (currentTabButton != null) {
			
			currentTabButton.setPressed(true);
			currentTabButton.setClickable(false);
	        int color = Utils.getColorValue(currentTab.getTitleHighlightColor());			
	        currentTabButton.setTextColor(color);	
			currentTabButton.setBackgroundDrawable(
					getActiveTabButtonsDrawable(applicationConfiguration));
			
			if (!Utils.isEmpty(currentTab.getIconHighlight())) {
				final int iconSize = getTabIconSize();
				final TextView tabButton = currentTabButton;
				Utils.setDrawable(
						currentTab.getIconHighlight(), 
						iconSize, iconSize, new Action() {
							@Override
							public void action(final Drawable d) {
								Utils.disableThreadPolicy();
								mActivity.runOnUiThread(new Runnable() {					
									@Override
									public void run() {
										fastAction(d);
									}
								});
							}

							@Override
							public void fastAction(final Drawable d) {
								if (d != null) {							
									d.setBounds(0,0,iconSize,iconSize);
									tabButton.setCompoundDrawables(null, d, null, null);
								}
							}
						});
			}
			
			// After 100 ms, on the UI thread, the row is scrolled to center the active tab. For
			// example, left 400, scroll width 480 and button width 90 give 400 - (240 - 45) = 205.
			// The task reads currentTabButton when it runs, not when it is scheduled.
			if (mActivity.findViewById(R.id.tabsScroll) != null) {
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								HorizontalScrollView tabsScroll = 
										(HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);
								int l = currentTabButton.getLeft() - 
										(tabsScroll.getWidth() / 2 - currentTabButton.getWidth() / 2);
								tabsScroll.scrollTo(l , 0);
								processTabArrows();
							}
						});
					}
				};
				new Timer().schedule(timerTask, 100);				
			}
		} else {
			// When no view carries this tag, only the arrows are refreshed.
			processTabArrows();
		}
	}
	
	protected void showGrid(String tab, String key) {
		mActivity.startActivity(getShowGridIntent(tab, key));
	}
	
	protected void showHorizontalList(String tab, String key) {
		mActivity.startActivity(getShowHorizontalListIntent(tab, key));
	}
	
	private Intent getShowGridIntent(String tab, String key) {
		Intent showCategoryIntent = new Intent(mActivity, ListViewActivity.class);
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showCategoryIntent.putExtra("grid", key);
		showCategoryIntent.putExtra("tab", tab);
		return showCategoryIntent;
	}
	
	private Intent getShowHorizontalListIntent(String tab, String key) {
		Intent showCategoryIntent = new Intent(mActivity, ListViewActivity.class);
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showCategoryIntent.putExtra("horizontal", key);
		showCategoryIntent.putExtra("tab", tab);
		return showCategoryIntent;
	}
	
	/**
	 * A screen opened for a category, grid, tab or search goes back to a fresh list screen with
	 * the "start" flag and no category extras, and finishes. Any other screen first asks whether
	 * to close.
	 */
	public void onBackPressed() {
				
		String categoryKey = mActivity.getIntent().getStringExtra("category");
		String gridKey = mActivity.getIntent().getStringExtra("grid");
		String tabKey = mActivity.getIntent().getStringExtra("tab");
		boolean search = Intent.ACTION_SEARCH.equals(
				mActivity.getIntent().getAction());
		
		if (search || categoryKey != null || gridKey != null || tabKey != null) {
			
			Intent showCategoryIntent = new Intent(mActivity, ListViewActivity.class);
			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showCategoryIntent.putExtra("start", Boolean.TRUE);
			mActivity.startActivity(showCategoryIntent);
			mActivity.finish();
			
		} else {
			AlertDialog.Builder closeWindowBuilder = new AlertDialog.Builder(mActivity);
			closeWindowBuilder
			.setMessage(mActivity.getResources().getString(R.string.alertCloseWindow))
			.setCancelable(false)
			.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mActivity.finish();
				}
			})
			.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// if this button is clicked, just close
					// the dialog box and do nothing
				}
			});
			closeWindowBuilder.show();

		}
	}
	
	public boolean doAction(String groupId, String contentId, String actionUrl) {
		
		BaseAppHelper.getResourceManager().notifyDfmp(getSessionId(), contentId, groupId, actionUrl);
		String dfmpProtocolName = "dfmp" + mActivity.getString(R.string.dfmp_postfix) + "://";
		
		if (actionUrl.startsWith("dfmp")) {
			dfmpProtocolName = actionUrl.substring(0, actionUrl.indexOf("://") + 3);
		}
		
		int l = dfmpProtocolName.length();
		if (actionUrl.startsWith("tel:")) {
			// Only tel: URLs longer than 13 characters are dialed; "tel:" plus 9 digits is exactly
			// 13 and is ignored, while 10 digits give 14 and are dialed.
			if(actionUrl.length() > 13) {
				Utils.callPhoneNumber(mActivity, Uri.parse(actionUrl));
			}
		}
		else if (actionUrl.startsWith(dfmpProtocolName 
				+ "Dial" + "/")) {			
			String phoneNum = actionUrl.substring("Dial".length() + 1 + l);
			Utils.callPhoneNumber(mActivity, Uri.parse("tel:" + phoneNum));
		}
		else if (actionUrl.startsWith(dfmpProtocolName + "Email" + "/")) {			
			String emailData = actionUrl.substring("Email".length() + 1 + l);

			// Each &-separated pair must contain "="; unknown keys are ignored. URLDecoder turns
			// "+" into a space, so subject=Hello+World becomes "Hello World".
			String[] pairs = emailData.split("&");
			String to = null;
			String subject = null;
			String body = null;
			for (String pair : pairs) {
				int indx = pair.indexOf("=");
				String key = pair.substring(0, indx);
				String value = pair.substring(indx + 1);
				if ("to".equals(key)) {
					to = URLDecoder.decode(value);
				} else if ("body".equals(key)) {
					body = URLDecoder.decode(value);
				} else if ("subject".equals(key)) {
					subject = URLDecoder.decode(value);
				}
			}

			Utils.sendEmail(mActivity, to, subject, body);
			
		} else if (actionUrl.startsWith(dfmpProtocolName + "SMS" + "/")) {			
			String smsData = actionUrl.substring("SMS".length() + 1 + l);

			// Uri.decode keeps a "+" (as in +15551234) instead of turning it into a space.
			String[] pairs = smsData.split("&");
			String to = null;
			String body = null;
			for (String pair : pairs) {
				int indx = pair.indexOf("=");
				String key = pair.substring(0, indx);
				String value = pair.substring(indx + 1);
				if ("to".equals(key)) {
					to = Uri.decode(value);
				} else if ("body".equals(key)) {
					body = Uri.decode(value);
				}
			}

			Utils.sendSMS(mActivity, to, body);

		}
		else if (actionUrl.startsWith("sms:")) {			
			// Everything after "sms:" is used as the recipient, with no body.
			String smsTo = actionUrl.substring("sms:".length());
			Utils.sendSMS(mActivity, smsTo, null);
		} else if (actionUrl.startsWith(dfmpProtocolName + "Download" + "/")) {				
			download(actionUrl.substring("Download".length() + 1 + l));
		} else if (actionUrl.startsWith(dfmpProtocolName + "Browser" + "/")) {
			// Twitter profiles are shown through TwitterHelper
			if (actionUrl.contains("mobile.twitter.com")) {
				// "mobile.twitter.com" has 18 characters, so the offset of 19 also skips the slash
				// after the host, leaving the profile name.
				String twitterProfile = 
					actionUrl.substring(actionUrl.indexOf("mobile.twitter.com") + 19);
				TwitterHelper.showTweets(mActivity, mActivity.getApplicationContext(), 
						twitterProfile);
				return true;
			}
			
			// Any other Browser target is opened with a plain view intent on the text after the
			// prefix.
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse(actionUrl.substring("Browser".length() + 1 + l))));		
		} else if (actionUrl.startsWith(dfmpProtocolName + "ContentList" + "/")) {
			showList(null, actionUrl.substring("ContentList".length() + 1 + l));
		}
		else if (actionUrl.startsWith(dfmpProtocolName + "Content" + "/")) {
			showEntry(actionUrl.substring("Content".length() + 1 + l));
		}		
		else if (actionUrl.startsWith(dfmpProtocolName + "Map" + "/")) {
			showOnTheMap(null, actionUrl.substring("Map".length() + 1 + l));
		}
		else if (actionUrl.startsWith(dfmpProtocolName + "MapList" + "/")) {
			showListOnTheMap(null, actionUrl.substring("MapList".length() + 1 + l));
		}
		else if (actionUrl.startsWith(dfmpProtocolName + "Search")) {
			if (actionUrl.equals(dfmpProtocolName + "Search") || 
				actionUrl.equals(dfmpProtocolName + "Search" + "/")) {
				mActivity.onSearchRequested();
			} else {
				String searchRequest = actionUrl.substring("Search".length() + 1 + l);
			
				Intent showCategoryIntent = new Intent(mActivity, ListViewActivity.class);
				showCategoryIntent.setAction(Intent.ACTION_SEARCH);
				showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				showCategoryIntent.putExtra(SearchManager.QUERY, searchRequest);
				mActivity.startActivity(showCategoryIntent);
			}
		}		
		else if (actionUrl.startsWith(dfmpProtocolName + "Rate")) {
			mActivity.findViewById(R.id.rateButton).performClick();		
		}
		else if (actionUrl.startsWith(dfmpProtocolName + "Bookmark")) {
			mActivity.findViewById(R.id.setBookmarkButton).performClick();		
		}
		else if (actionUrl.startsWith(dfmpProtocolName + "Note")) {
			Intent editIntent = new Intent(mActivity, EditNotesActivity.class);
			editIntent.putExtra("note", new Note());
			mActivity.startActivity(editIntent);
		} else if (actionUrl.startsWith(dfmpProtocolName + "Calendar" + "/" + "Add" + "/")) {
			// The whole URL is decoded before the values are located. Start, end and location
			// values run to the next "&", and the title runs to the end, so it has to be the last
			// parameter.
			String s = URLDecoder.decode(actionUrl);
			// A value ends at the next "&", or at the end of the string when it is the last one.
			int startTimeStart = s.indexOf("start" + "=") + ("start" + "=").length();			
			int startTimeEnd = (s + "&").indexOf("&", startTimeStart);
			int endTimeStart = s.indexOf("end" + "=") + ("end" + "=").length();			
			int endTimeEnd = (s + "&").indexOf("&", endTimeStart);
			int locationStart = s.indexOf("location" + "=") + ("location" + "=").length();			
			int locationEnd = (s + "&").indexOf("&", locationStart);
			int titleStart = s.indexOf("title" + "=") + ("title" + "=").length();		
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			// If a date fails to parse, the error is logged and the chooser still opens, without
			// the remaining begin or end time.
			try {
				intent.putExtra("beginTime", 
						Utils.parseDate2(s.substring(startTimeStart, startTimeEnd)).getTime());
				intent.putExtra("endTime", 
						Utils.parseDate2(s.substring(endTimeStart, endTimeEnd)).getTime());
			} catch (ParseException ex) {
				Log.e("EntryViewActivity", "parseTime", ex);
			}
			intent.putExtra("title", s.substring(titleStart));
			intent.putExtra("eventLocation", s.substring(locationStart, locationEnd));
			mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.addToCalendar)));
		} else if (actionUrl.startsWith(dfmpProtocolName + "Passkey" + "/" + "Add" + "/")) {
			String passkeyValue = actionUrl.substring("Passkey".length() + 1 +
					"Add".length() + 1 + l);			
			Passkey passkey = new Passkey();
			passkey.setKey(passkeyValue);
			
			// Whether the key was already stored is read before it is saved, for the toast.
			boolean known = PasskeysManager.getInstance(mActivity).havePasskey(passkeyValue);
			PasskeysManager.getInstance(mActivity).savePasskey(passkey);
			// Hidden passkeys are saved without a toast; otherwise the message says whether the
			// key was already known, swapped, or newly added.
			if (!passkey.isHidden()) {
				if (known) {
					Toast.makeText(mActivity, 
							mActivity.getString(R.string.passkeyAlreadyAdded, 
									getPasskeyLabel().toLowerCase()), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mActivity, 
							passkey.isSwappable() ? mActivity.getString(R.string.passkeySwapped, getPasskeyLabel()) : 
							mActivity.getString(R.string.passkeyAdded, getPasskeyLabel()), Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (actionUrl.startsWith(dfmpProtocolName + "Passkey")) {
			Intent editIntent = new Intent(mActivity, EditPasskeyActivity.class);
			editIntent.putExtra("passkey", new Passkey());
			mActivity.startActivity(editIntent);
		}
		
		else if (actionUrl.startsWith(dfmpProtocolName + "EmbeddedVideo" + "/")) {	
			String videoUrl = actionUrl.substring("EmbeddedVideo".length() + 1 + l);
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(videoUrl)));
		}
		
		else if (actionUrl.startsWith(dfmpProtocolName + "Briefcase")) {
			// Opens the options menu panel as if the soft-left key had been pressed.
			mActivity.getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(
		            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT));
		}
		
		else if (actionUrl.startsWith(
				dfmpProtocolName + "BumpUC9")) {
			// Content id, this helper and the activity are forwarded to the Bump delegator.
			BumpHelperDelegator.bumpLinkClicked(this, mActivity, contentId);
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Re-downloads a stored file when a newer version exists, queues a download when none is
	 * stored, and then shows a dialog either way. The message tells whether the item was queued or
	 * was already there, and "View" opens the Documents section of the tools screen.
	 */
	private void download(String path) {
		
		DownloadManager dm = DownloadManager.getInstance(mActivity);
		DownloadedFile df = dm.getDownloadedFile(path);
		if(df != null && dm.isUpdatedVersionExists(df)) {
			dm.removeFile(df);
			df = null;
		}
		
		if (df == null) {									
			dm.downloadAndSave(path);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);		
	    builder.setMessage(df == null ? R.string.item_queued : R.string.item_already_downloaded)
	    	   .setCancelable(false)
	           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   dialog.cancel();
	               }
	           })
	           .setNegativeButton(R.string.view, new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int id) {
	        		   Intent showEntryIntent = 
	        				   new Intent(mActivity, ToolsActivity.class);
	        		   showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        		   showEntryIntent.putExtra("toolsActionParam", "Documents");
	        		   mActivity.startActivity(showEntryIntent);
	        	   }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();	}
	
	/**
	 * Opens the entry screen for a content id.
	 */
	public void showEntry(String cid) {
		Intent showEntryIntent = new Intent(mActivity, EntryViewActivity.class);
		showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showEntryIntent.putExtra("entryId", cid);
		mActivity.startActivity(showEntryIntent);
	}
	
	/**
	 * While the network is unreachable only the offline button is shown, with its click routed by
	 * id to the offline alert. Otherwise each function button shows an image, a label or a
	 * default. Its tag holds its action URL, defaulting to the Search action, so a click reaches
	 * doAction through the String tag.
	 */
	public void updateFunctionButtons(ApplicationConfiguration ac) {
		final TextView primary = (TextView) mActivity.findViewById(R.id.primaryFunctionButton);
		final TextView secondary = (TextView) mActivity.findViewById(R.id.secondaryFunctionButton);
		Button offlineButton = (Button) mActivity.findViewById(R.id.offlineButton);
		
		if (BaseAppHelper.getResourceManager().isNetworkUnreachable()) {
			primary.setVisibility(View.GONE);
			secondary.setVisibility(View.GONE);
			offlineButton.setVisibility(View.VISIBLE);
			offlineButton.setOnClickListener(this);
			offlineButton.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
		} else {
			primary.setVisibility(View.VISIBLE);
			secondary.setVisibility(View.VISIBLE);
			offlineButton.setVisibility(View.GONE);
		
			final int primarySize = Utils.fromDipToPixels(mActivity, 28);			
			if (!Utils.isEmpty(ac.getPrimaryFunctionImageSrc())) {						
				Utils.setDrawable(
						ac.getPrimaryFunctionImageSrc(), primarySize, primarySize, new Action() {
							@Override
							public void action(final Drawable d) {
								Utils.disableThreadPolicy();
								mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										fastAction(d);
									}
								});
								
							}

							@Override
							public void fastAction(Drawable d) {
								if (d != null) {							
									d.setBounds(0,0,primarySize,primarySize);
									primary.setCompoundDrawables(null, d, null, null);
								}
							}
						});		
				
			} else if (!Utils.isEmpty(ac.getPrimaryFunctionLabel())) {
				primary.setText(ac.getPrimaryFunctionLabel());
				// The label shrinks by 0.5 dip per pass from 16 dip until it measures at most 32
				// dip converted to pixels. At density 1.5 the limit is 48 px, so a label measuring
				// 40 px keeps 16 dip.
				float maxTextWidth = Utils.fromDipToPixels(mActivity, 32);
				float textSize = 16;
				primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				float width = primary.getPaint().measureText(ac.getPrimaryFunctionLabel());
				while (width > maxTextWidth) {
					textSize -= .5f;				
					primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
					width = primary.getPaint().measureText(ac.getPrimaryFunctionLabel());
				}
			} else {
				Drawable d = mActivity.getResources().getDrawable(R.drawable.search);
				d.setBounds(0,0,primarySize,primarySize);
				primary.setCompoundDrawables(null, d, null, null);
				
				//default behavior
				primary.setText("");
			}
			
			if (!Utils.isEmpty(ac.getPrimaryFunctionUrl())) {			
				primary.setTag(ac.getPrimaryFunctionUrl());
			}else {
				String dfmpProtocolName = "dfmp" + mActivity.getString(R.string.dfmp_postfix) + "://";
				primary.setTag(dfmpProtocolName + "Search");
			}
			primary.setOnClickListener(this);
			primary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
			
			
			// The secondary button is hidden when it has neither image nor label, but it still
			// gets a tag, a listener and a background below.
			if (!Utils.isEmpty(ac.getSecondaryFunctionImageSrc())) {
				
				Utils.setDrawable(
						ac.getSecondaryFunctionImageSrc(),primarySize, primarySize, new Action() {							
							@Override
							public void action(final Drawable d) {
								Utils.disableThreadPolicy();
								mActivity.runOnUiThread(new Runnable() {					
									@Override
									public void run() {
										fastAction(d);
									}
								});
							}

							@Override
							public void fastAction(Drawable d) {
								if (d != null) {							
									d.setBounds(0,0,primarySize,primarySize);
									secondary.setCompoundDrawables(null, d, null, null);
								}
							}
						});		
			
			} else if (!Utils.isEmpty(ac.getSecondaryFunctionLabel())) {
				secondary.setText(ac.getSecondaryFunctionLabel());
				float maxTextWidth = Utils.fromDipToPixels(mActivity, 32);
				float textSize = 16;
				secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				float width = secondary.getPaint().measureText(ac.getSecondaryFunctionLabel());
				while (width > maxTextWidth) {
					textSize -= .5f;				
					secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
					width = secondary.getPaint().measureText(ac.getSecondaryFunctionLabel());
				}
			}else {
				//default behavior
				secondary.setVisibility(View.GONE);
			}
			
			if (!Utils.isEmpty(ac.getSecondaryFunctionUrl())) {			
				secondary.setTag(ac.getSecondaryFunctionUrl());			
			}else {
				String dfmpProtocolName = "dfmp" + mActivity.getString(R.string.dfmp_postfix) + "://";
				secondary.setTag(dfmpProtocolName + "Search");
			}
			secondary.setOnClickListener(this);			
			secondary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));		
		}		
	}
	
	public String getServiceUrl() {
		return baseAppHelper.getServiceUrl();
	}
	
	public String getSessionId() {
		return baseAppHelper.getSessionId();
	}	
	
	public String getInstanceId() throws Exception {
		return baseAppHelper.getInstanceId();
	}
	
	/**
	 * Key used as the group id when a function button's action URL runs through onClick.
	 */
	public void setCurrentCategoryKey(String categoryKey) {
		this.currentCategoryKey = categoryKey;
	}
	
	/**
	 * Activity results are passed on to the Bump delegator.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BumpHelperDelegator.onActivityResult(mActivity, requestCode, resultCode, data);
	}

}
