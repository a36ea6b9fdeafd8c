/*
 * Runs the tablet main screen: a tab bar, a content fragment and two sub-group list fragments, one
 * docked in the layout and one inside a popup window. Setup happens in onResult, which onCreate
 * calls when the helper already has an application configuration; onResult creates the
 * HistorySupportManager, which then owns navigation. Tab clicks, searches, the back key and
 * bookmark results are passed to that manager. Its update callbacks are posted to the UI thread
 * and pushed into the fragments. In portrait the docked list is hidden, and a button in the
 * content fragment opens the popup list instead.
 */
package com.talreria.core.tablet;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talreria.core.BaseAppActivityHelper;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.ViewQRItem;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.QRItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.QRManager;
import com.talreria.core.tablet.fragment.ContentEntryFragment;
import com.talreria.core.tablet.fragment.SubGroupsFragment;
import com.talreria.core.tools.AppRater;

import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends FragmentActivity implements BaseAppHelper.ApplicationConfigurationCallbackHandler, View.OnClickListener, HistorySupportManager.DataUpdateHandler
{
 	private static final String TAG = MainActivity.class.getSimpleName();
 	
 	/**
 	 * Request codes given to startActivityForResult; onActivityResult switches on them to tell
 	 * which kind of result came back.
 	 */
 	public static final int SHOW_BOOKMARKS_REQUEST_CODE = 0;
 	public static final int SCAN_QR_CODE_REQUEST_CODE = 1;
 	
 	private BaseAppActivityHelper mBaseAppActivityHelper;
	private ContentEntryFragment contentEntryFragment;
	private SubGroupsFragment subGroupsFragment;
	private SubGroupsFragment subGroupsPopupFragment;
	/**
	 * Holds the sub-group list in portrait, where the docked list is hidden; it drops down from
	 * the showSubGroups button and is closed in onPause.
	 */
	private PopupWindow subgroupsPopup;
	/**
	 * Created in onResult; each call there replaces it with a new manager.
	 */
	private HistorySupportManager historySupportManager;
	private ApplicationConfiguration applicationConfiguration;
	/**
	 * True while the network is reachable. Starting at true means the first report of an
	 * unreachable network triggers the alert, while a first report of reachable does nothing.
	 */
	private boolean lastNetworkStatus = true;
	/**
	 * Kept so onOptionsItemSelected can recognise the Bookmarks entry by identity; it is set again
	 * each time the menu is built.
	 */
	private MenuItem bookmarksMenuItem;
	
	public BaseAppActivityHelper getBaseAppActivityHelper()
	{
		return mBaseAppActivityHelper;
	}
	
	public HistorySupportManager getHistorySupportManager() {
		return historySupportManager;
	}
	
	public ContentEntryFragment getContentEntryFragment() 
	{
		return contentEntryFragment;
	}
	
	public ApplicationConfiguration getApplicationConfiguration() 
	{
		return applicationConfiguration;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features can't be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The screen size is what images asked for at size 0 are decoded to, as on the phone's start.
		Utils.initScreenParams(this);
		// Created before the configuration lookup at the end of onCreate, which goes through this
		// helper.
		mBaseAppActivityHelper = new BaseAppActivityHelper(this);
		
		setContentView(R.layout.main);
		
		// The popup is 320 dp wide, converted to pixels for this screen's density, and fills the
		// full height.
		int popupWidth = Utils.fromDipToPixels(this, 320);
		View popupView = getLayoutInflater().inflate(R.layout.subgroups_popup, null, false);
		subgroupsPopup = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // This background, together with setOutsideTouchable, lets a touch outside the popup close
        // it; the focusable flag in the constructor lets the popup take key input.
        subgroupsPopup.setBackgroundDrawable(new BitmapDrawable());
        subgroupsPopup.setOutsideTouchable(true);
        
        // Asks once whether location may be sent. setInitialised is called right after the dialog
        // is shown, not when it is answered, so the question is not repeated on a later launch
        // even if it was left unanswered.
        if (Utils.isFirstRun(this)) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.useLocation)
    		       .setCancelable(false)
    		       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		           		Utils.setSendLocation(MainActivity.this, true);
    		           }
    		       })
    		       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		           		Utils.setSendLocation(MainActivity.this, false);
    		           }
    		       });
    		
    		AlertDialog alert = builder.create();
    		alert.show();
    		Utils.setInitialised(this);
        }
        
        // The fragments must be found before onResult runs below, because onConfigurationChanged,
        // called from onResult, reaches into the content fragment's view.
        contentEntryFragment = (ContentEntryFragment)getSupportFragmentManager().findFragmentById(R.id.content);
		subGroupsFragment = (SubGroupsFragment)getSupportFragmentManager().findFragmentById(R.id.sub_groups);
		subGroupsPopupFragment = (SubGroupsFragment)getSupportFragmentManager().findFragmentById(R.id.sub_groups_popup);
		
		// When this is null, onResult is not called here and the tabs and lists stay unbuilt.
		ApplicationConfiguration configuration = getBaseAppActivityHelper().getApplicationConfiguration(this);
		if (configuration != null) {
			onResult(configuration);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshed on each resume so the fields match the fragments currently attached to the
		// fragment manager.
		contentEntryFragment = (ContentEntryFragment)getSupportFragmentManager().findFragmentById(R.id.content);
		subGroupsFragment = (SubGroupsFragment)getSupportFragmentManager().findFragmentById(R.id.sub_groups);
		subGroupsPopupFragment = (SubGroupsFragment)getSupportFragmentManager().findFragmentById(R.id.sub_groups_popup);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A shown popup is closed whenever the activity is paused.
		if (subgroupsPopup != null && subgroupsPopup.isShowing()) {
			subgroupsPopup.dismiss();
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// Stored so that later getIntent calls return this intent rather than the one that started
		// the activity.
		setIntent(intent);

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Search results are routed through the history manager, so a search becomes a
			// navigable history step. Before the configuration has arrived there is no manager to run it.
			if (historySupportManager != null)
			{
				historySupportManager.setSearchQuery(query);
			}
		}
	}
	
	public void onResult(ApplicationConfiguration applicationConfiguration)
	{
		try
		{
			// Applies the portrait or landscape layout for the current orientation before any
			// fragment is filled.
			onConfigurationChanged(getResources().getConfiguration());
			
			this.applicationConfiguration = applicationConfiguration;
			historySupportManager = new HistorySupportManager(applicationConfiguration, this);
			// Tabs are built only now, after the manager exists, so onClick can use the manager
			// without a null check.
			initTabsUI(applicationConfiguration, getBaseAppActivityHelper());
			subGroupsFragment.initUI(applicationConfiguration);
			subGroupsPopupFragment.initUI(applicationConfiguration);
			
			Log.i(TAG, "onResult");
			historySupportManager.getCurrentTab();
			historySupportManager.getCurrentCategory();
			historySupportManager.getCurrentContent();
			
			AppRater.newSession(this, applicationConfiguration);
		}
		catch (Exception e)
		{
			// Any failure stops setup where it happened and is only logged. If initTabsUI throws,
			// for example, the sub-group fragments are left uninitialised and no rater session
			// starts.
			Log.e(TAG, "init ui error", e);
		}
	}
	
	public void onClick(View v)
	{
		Object tag = v.getTag();
		// Only tab buttons carry a TabConfiguration tag; clicks on any other view are ignored.
		if(tag instanceof TabConfiguration)
		{
			historySupportManager.setTabConfiguration((TabConfiguration)tag);
		}
	}

	public void showSubGroupsDialog() 
	{
	    // The anchor button is visible only in portrait, which is when the docked list is hidden.
	    subgroupsPopup.showAsDropDown(contentEntryFragment.getView().findViewById(R.id.showSubGroups));
	}

	@Override
	public void updateTabConfiguration(final TabConfiguration tab) 
	{
		// Updates are dropped once the activity is finishing. The fragment work goes through
		// runOnUiThread, which runs it at once when already on the UI thread and posts it
		// otherwise, so these callbacks may arrive on any thread. The same pattern recurs in the
		// update and loading methods below.
		if(!isFinishing())
		{
			Utils.disableThreadPolicy();
	
			runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
		        	// The helper switches the tab first. Both sub-group lists then get the same
		        	// tab, so the docked and popup lists stay in step.
		        	getBaseAppActivityHelper().changeCurrentTab(applicationConfiguration, tab);
					subGroupsFragment.setTabConfiguration(applicationConfiguration, tab);
					subGroupsPopupFragment.setTabConfiguration(applicationConfiguration, tab);
		        }
	        });
		}
	}

	@Override
	public void updateList(final CategoryConfiguration cc, final CategoryContentList list) 
	{
		// list must be non-null, because it is read for this log line before the finishing check.
		Log.i(TAG, "updateList " + list.getKey());
		if(!isFinishing())
		{
			Utils.disableThreadPolicy();
			runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
					subGroupsFragment.setCategoryContentList(applicationConfiguration, cc, list);
					subGroupsPopupFragment.setCategoryContentList(applicationConfiguration, cc, list);
		        }
	        });
		}
	}

	@Override
	public void updateMap(final MapItem mapItem) 
	{
		// mapItem and its content header must be non-null, because they are read for logging
		// before the finishing check.
		Log.i(TAG, "updateMap " + mapItem.getContentHeader().getCid());
		
		if(!isFinishing())
		{
			Utils.disableThreadPolicy();
			runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
		        	contentEntryFragment.setMapItem(mapItem);
		        }
	        });
		}
	}

	/**
	 * Overload for a whole list of map items rather than a single one; the list is handed to the
	 * content fragment as it is.
	 */
	@Override
	public void updateMap(final CategoryContentList mapItems) 
	{
		Log.i(TAG, "updateMap " + mapItems.getKey());
		if(!isFinishing())
		{
			Utils.disableThreadPolicy();
			runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
		        	contentEntryFragment.setMapItems(mapItems);
		        }
	        });
		}
	}

	@Override
	public void updateContent(final ContentItem contentItem) 
	{
		Log.i(TAG, "updateContent:" + contentItem.getContentHeader().getCid());
		if(!isFinishing())
		{
			Utils.disableThreadPolicy();
			runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
		        	contentEntryFragment.setContentItem(contentItem);
		        }
	        });
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		boolean result;
		// Back is always consumed here. If the manager stepped back nothing more happens;
		// otherwise the close dialog is shown. super.onKeyDown is skipped for this key, so the
		// default back handling does not start from here.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
    		// goBack returns false when there is no earlier history step, and there is none while the
    		// configuration is still loading. Only then is the user asked whether to close the window.
    		if(historySupportManager == null || !historySupportManager.goBack())
    		{
		       	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		       	builder.setMessage(getResources().getString(R.string.alertCloseWindow))
			           .setCancelable(false)
			           .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			           {
			    		  public void onClick(DialogInterface dialog, int id) 
			    		  {
			    			  // Yes finishes the activity. The No handler is empty, so the dialog
			    			  // just closes and the screen stays.
			    			  finish();
			    		  }
			    	   })
			    	   .setNegativeButton("No", new DialogInterface.OnClickListener() 
			    	   {
			               public void onClick(DialogInterface dialog, int id) 
			               {
			                    
			               }
			           });   
		       	builder.show();
    		}
			
            result = false;
        } 
		else 
        {
            // Every other key goes to the default handling.
            result = super.onKeyDown(keyCode, event);
        }
		return result;
    }
	

	public void startListLoading()
	{
		if(!isFinishing())
		{
			Utils.disableThreadPolicy();
	
			runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
					// Both lists show their progress view. Each fragment's view must already
					// exist, or getView returns null here.
					subGroupsFragment.getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
					subGroupsPopupFragment.getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
		        }
	        });
		}
	}

	public void finishListLoading() 
	{
		if(!isFinishing())
		{
			Utils.disableThreadPolicy();
	
			runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
					subGroupsFragment.getView().findViewById(R.id.progress).setVisibility(View.GONE);
					subGroupsPopupFragment.getView().findViewById(R.id.progress).setVisibility(View.GONE);
		        }
	        });
		}
	}

	public void startContentLoading() 
	{
		if(!isFinishing())
		{
			Utils.disableThreadPolicy();
	
			runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
					// Only the content fragment's progress view is toggled, separately from the
					// list progress, so list loads and content loads can overlap.
					contentEntryFragment.getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
		        }
	        });
		}
	}

	public void finishContentLoading() 
	{
		if(!isFinishing())
		{
			Utils.disableThreadPolicy();
	
			runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
					contentEntryFragment.getView().findViewById(R.id.progress).setVisibility(View.GONE);
		        }
	        });
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    // Any orientation other than portrait, including undefined, is treated as landscape and
	    // shows the docked list.
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
	    {
	    	// In portrait the docked list is hidden, and the button that opens the popup list is
	    	// shown instead.
	    	findViewById(R.id.sub_groups).setVisibility(View.GONE);
	    	contentEntryFragment.getView().findViewById(R.id.showSubGroups).setVisibility(View.VISIBLE);
	    } 
	    else 
	    {
	    	findViewById(R.id.sub_groups).setVisibility(View.VISIBLE);
	    	contentEntryFragment.getView().findViewById(R.id.showSubGroups).setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Rebuilds the tab bar from the configuration in this order: an optional bar image, the bar
	 * background, then one equal-width tab per TabConfiguration.
	 */
	public void initTabsUI(final ApplicationConfiguration applicationConfiguration, final View.OnClickListener clickListener) throws Exception
	{
	    final RelativeLayout tabsContainer = (RelativeLayout)findViewById(R.id.tabsContainer);
	    final LinearLayout tabsContent = (LinearLayout)tabsContainer.findViewById(R.id.tabsContent);
	    
	    String tabBarImage = applicationConfiguration.getSectionTabBarImageSrc();
	    if(tabBarImage!=null && tabBarImage.length() > 0)
	    {
	    	ImageView tabBarImageView = (ImageView)tabsContainer.findViewById(R.id.tabBarImage);
	    	tabBarImageView.setVisibility(View.VISIBLE);
	    	// Uses the image view's current size. Before the first layout pass this size is 0, so
	    	// the image is decoded at screen size.
	    	Utils.setDrawable(this, tabBarImageView, tabBarImage, tabBarImageView.getWidth(), tabBarImageView.getHeight());
	    }
	    
	    tabsContainer.setBackgroundDrawable(getBaseAppActivityHelper().getTabBarDrawable(applicationConfiguration));
	    
	    // Cleared first so that a repeated onResult does not append a second set of tabs.
	    tabsContent.removeAllViews();
	    ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();
	    final int iconSize = Utils.fromDipToPixels(this, 32);
	    for(final TabConfiguration tabConfiguration : tabs)
	    {
	    	View v = getLayoutInflater().inflate(R.layout.tab_tablet, null);
	    	// Width 0 with weight 1 gives every tab an equal share of the row; four tabs, for
	    	// example, each take a quarter of it.
	    	v.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
	    	
	    	final TextView tabButtonTitle = (TextView)v.findViewById(R.id.tabContent);
	    	tabButtonTitle.setText(tabConfiguration.getTitle());
		    
			int textColor = Utils.getColorValue(tabConfiguration.getTitleColor());
			tabButtonTitle.setTextColor(textColor);
			tabButtonTitle.setBackgroundDrawable(getBaseAppActivityHelper().getTabButtonsDrawable(applicationConfiguration));
	    	// The tag is how onClick recovers which tab was pressed.
	    	tabButtonTitle.setTag(tabConfiguration);
	    	
	    	// The callback has two entry points. action may be called off the UI thread and posts
	    	// the work there, while fastAction applies the drawable directly and so must only be
	    	// called on the UI thread.
	    	Utils.setDrawable(tabConfiguration.getIcon(), iconSize, iconSize, new Utils.Action()
	    	{
				@Override
				public void action(final Drawable d) 
				{
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() 
					{
                        public void run() 
                        {
        					fastAction(d);
                        }
                    });
				}

				@Override
				public void fastAction(Drawable d) 
				{
					if (d != null)
					{
	    				// Needed because setCompoundDrawables draws with the drawable's bounds as
	    				// they are; without them the icon would have zero size. A null drawable
	    				// leaves the tab with text only.
	    				d.setBounds(0, 0, iconSize, iconSize);
	    				tabButtonTitle.setCompoundDrawables(null, d, null, null);
	    			}
				}
	    	});
	    	tabButtonTitle.setOnClickListener(this);
	    	tabsContent.addView(v);
	    }
	    
	    // Called after all tabs have been added.
	    getBaseAppActivityHelper().updateNotificationCountsInTab(applicationConfiguration);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // A menu entry is added only for the briefcase items present in the configuration. Each
        // item's title becomes the entry's label. Before the configuration has arrived no menu is
        // shown, and it is asked for again on the next press.
        if (applicationConfiguration == null)
        {
            return false;
        }
        addBriefcaseMenuItem(menu, "Bookmarks", R.drawable.ic_menu_bookmarks);
        addBriefcaseMenuItem(menu, "Notes", R.drawable.ic_menu_notes);
        addBriefcaseMenuItem(menu, "Documents", R.drawable.ic_menu_documents);
        addBriefcaseMenuItem(menu, "Passkeys", R.drawable.ic_menu_passkeys);
        return true;
    }
    
    
    /**
     * Adds one entry for the briefcase item found under a fixed key; a key missing from the
     * configuration adds nothing. Bookmarks gets no intent and is handled in onOptionsItemSelected
     * so that its result comes back. The other entries carry an intent that the menu starts
     * itself, with no result.
     */
    private void addBriefcaseMenuItem(Menu menu, String itemName, int iconResourceId) 
    {
        BriefcaseItem briefcaseItem = applicationConfiguration.getBriefcaseItems().get(itemName);
        if (briefcaseItem != null) 
        {
            MenuItem mi = menu.add(briefcaseItem.getTitle());
            mi.setIcon(iconResourceId);
            if (itemName.equals("Bookmarks")) 
            {
                bookmarksMenuItem = mi;
            }
            else
            {
                Intent showEntryIntent = new Intent(this, TabletToolsActivity.class);
                showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Tells TabletToolsActivity which briefcase list to open.
                showEntryIntent.putExtra("toolsActionParam", itemName);
                mi.setIntent(showEntryIntent);
            }
        }
    }
    
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	  	boolean handled;
		// The Bookmarks entry itself is matched, whatever its configured title.
		if (item == bookmarksMenuItem)
		{
				Intent showEntryIntent = new Intent(this, TabletToolsActivity.class);
				showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				showEntryIntent.putExtra("toolsActionParam", "Bookmarks");
				startActivityForResult(showEntryIntent, SHOW_BOOKMARKS_REQUEST_CODE); 
				handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    if (resultCode == RESULT_OK) {
	      switch (requestCode) {
	        case SHOW_BOOKMARKS_REQUEST_CODE:
	        	// The cid is the one set by TabletToolsActivity.showEntry; it is handed to the
	        	// manager.
	        	String cid = intent.getExtras().getString(TabletToolsActivity.CID);
	        	historySupportManager.setEntryCid(cid);
	        	break;
	        case SCAN_QR_CODE_REQUEST_CODE: {
	        	// A scan result becomes a QRItem holding its text, its format and the current
	        	// time. The item is stored through QRManager and then opened in the viewer.
	        	QRItem item = new QRItem();
	        	item.setContent(intent.getStringExtra("SCAN_RESULT"));
	        	item.setType(intent.getStringExtra("SCAN_RESULT_FORMAT"));
	        	item.setCreated(new Date());
	        	
	        	QRManager.getInstance(this).addItem(item);
	        	
	        	Intent viewQRItemIntent = new Intent(this, TabletViewQRItem.class);
	        	// The content header extra of the result intent is passed on to the viewer.
	        	viewQRItemIntent.putExtra("CONTENT_HEADER", intent.getSerializableExtra("CONTENT_HEADER"));
	        	viewQRItemIntent.putExtra(ViewQRItem.QR_ITEM_PARAM_NAME, item);
	        	startActivity(viewQRItemIntent);
	        	break;
	        }
	      }
	    }
	  }
	  
	  /**
	   * synchronized makes the compare and the flip one step across threads. Example: with the
	   * flag true, a report of unreachable flips it to false and shows the alert. A second
	   * unreachable report then finds false, which is not equal to true, and is ignored. A later
	   * reachable report flips the flag back and only refreshes the content fragment.
	   */
	  @Override
	  public synchronized void updateNetworkMode(final boolean isNetworkUnreachable) 
	  {
		  // lastNetworkStatus is true while the network is reachable; react only when the state changes
		  if(lastNetworkStatus == isNetworkUnreachable) 
		  {
			  // The flag is updated at once, before the UI change is posted, so repeated reports of
			  // the same state that arrive meanwhile do nothing.
			  lastNetworkStatus = !isNetworkUnreachable;
			  Utils.disableThreadPolicy();
			  runOnUiThread(new Runnable() 
			  {
				  public void run() 
				  {
					  // The alert appears only when the network is lost; changes in either
					  // direction refresh the content fragment.
					  if (isNetworkUnreachable) 
					  {
						  getBaseAppActivityHelper().showOfflineAlert();
					  }
					  contentEntryFragment.updateNetworkStatus();
				  }
			  });
		  }
	  }
}
