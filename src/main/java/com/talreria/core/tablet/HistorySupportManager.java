/*
 * Tracks what a tablet screen shows (the current tab, its category list, and one content item, map
 * item or map list) and keeps a history of categories for the Back action. Public setters start
 * asynchronous loads through the resource manager. Each callback reports the network mode, checks
 * the result against the key most recently requested so that superseded results are dropped,
 * passes accepted data to the activity through DataUpdateHandler and ends the loading indicator.
 * Categories that are left go on a stack that goBack pops, and a list that holds a Twitter feed
 * gets a one-shot timer that reloads it.
 */
package com.talreria.core.tablet;

import android.util.Log;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class HistorySupportManager {
	/**
	 * Receiver for loaded data; the constructor uses the activity itself as this handler.
	 */
	public interface DataUpdateHandler {
		void updateTabConfiguration(TabConfiguration tabConf);
		void updateList(CategoryConfiguration cc, CategoryContentList ccl);
		void updateContent(ContentItem ci);
		void updateMap(CategoryContentList ccl);
		void updateMap(MapItem mi);
		void updateNetworkMode(boolean isNetworkUnreachable);
	}
	
	private static final String TAG = "HistorySupportManager";
	private TabConfiguration currentTabConfiguration;   
	private CategoryConfiguration currentCategory;
	private CategoryContentList currentCategoryContentList;
	private ContentItem currentContentItem;
	private MapItem currentMapItem;
    private CategoryContentList currentMapList;
	/**
	 * Categories that were left, most recent on top; pushCurrentCategory keeps the same category
	 * from being pushed twice in a row.
	 */
	private Stack<CategoryConfiguration> historyStack = new Stack<CategoryConfiguration>(); 
	private DataUpdateHandler updateHandler;
	private ApplicationConfiguration ac;
	/**
	 * Key of the last content item, map item or map list requested. All three kinds share it, so a
	 * result is shown only if no request of any of these kinds was made after it.
	 */
	private String currentContentItemId;
	private MainActivity activity;
	/**
	 * Pending one-shot Twitter reload, or null; every category load cancels it first, so at most
	 * one is pending.
	 */
	private Timer reloadContentListTimer;
	// Lists containing a Twitter feed are reloaded after this delay (ms)
	private final static int RELOAD_TWITTER_FEEDS_PERIOD = 3 * 60 * 1000;
	
	/**
	 * Expects at least one tab whose category list is not empty, since get(0) is called on both.
	 */
	public HistorySupportManager(ApplicationConfiguration ac, MainActivity activity) {
		this.activity = activity;
		this.updateHandler = activity;
		this.ac = ac;
		this.currentTabConfiguration = ac.getTabs().get(0);
		loadCategoryContentList(currentTabConfiguration.getCategories().get(0));
		loadCurrentContentItem(currentTabConfiguration.getDefaultContentKey());
	}
	
	/**
	 * Returns false and changes nothing when the history is empty. currentCategory is cleared
	 * before the reload so that pushCurrentCategory finds nothing to push and the category being
	 * left is not put back on the stack.
	 */
	public boolean goBack() {
		boolean result = false;
		if (!historyStack.empty()) {
			currentCategory = null;
			CategoryConfiguration conf = historyStack.pop();
			loadCategoryContentList(conf);
			String cid = conf.getKey();
			// A dashed key is matched to a tab by its part before the first dash, so "news-12" is
			// looked up as "news". A key starting with a dash (index 0) is used whole.
			if (cid.indexOf("-") > 0) {
				cid = cid.substring(0, cid.indexOf("-"));
			}
			
			// The label lets the inner loop leave both loops at the first tab holding the key; if
			// no tab holds it, the tab stays as it is.
			tabs:
			for (TabConfiguration tabConfiguration : ac.getTabs()) {
				for (CategoryConfiguration cc : tabConfiguration.getCategories()) {
					if (cid.equals(cc.getKey())) {						
						// Only the tab bar is switched; the popped category stays current.
						if (!tabConfiguration.getKey().equals(currentTabConfiguration.getKey())) {
							currentTabConfiguration = tabConfiguration;
							updateHandler.updateTabConfiguration(currentTabConfiguration);
						}			
						break tabs;
					}
				}
			}
			
			// True whenever a category was popped, even if no tab matched its key.
			result = true;
		}
		return result;
	}

	public void setListCid(CategoryConfiguration cc) {
		loadCategoryContentList(cc);
	}
	
	public void setEntryCid(String cid) {
		loadCurrentContentItem(cid);
	}
	public void setMapEntryCid(String cid){
		loadMapItem(cid);
	}
	public void setMapListCid(String cid){
		loadMapList(cid);
	}
	
	/**
	 * The handler learns the new tab before its loads start. The previous category is pushed by
	 * loadCategoryContentList, so Back can return across tabs.
	 */
	public void setTabConfiguration(TabConfiguration tabConf) {
		this.currentTabConfiguration = tabConf;
		this.updateHandler.updateTabConfiguration(currentTabConfiguration);
		loadCategoryContentList(tabConf.getCategories().get(0));
		loadCurrentContentItem(tabConf.getDefaultContentKey());
	}
	
	public void setSearchQuery(String query) {
		loadSearchQuery(query);
	}
	
	/**
	 * Re-sends the cached tab to the handler; sends nothing if none is cached. The next two
	 * methods do the same for the list and the content.
	 */
	public void getCurrentTab() {
		if (currentTabConfiguration != null) {
			this.updateHandler.updateTabConfiguration(currentTabConfiguration);
		}
	}
	
	public void getCurrentCategory() {
		if (currentCategoryContentList != null) {
			this.updateHandler.updateList(currentCategory, currentCategoryContentList);
		}
	}
	
	/**
	 * Only one of these is sent, content item first; each content load clears the other two cached
	 * values anyway.
	 */
	public void getCurrentContent() {
		if (currentContentItem != null) {
			this.updateHandler.updateContent(currentContentItem);
		} else if(currentMapItem != null) {
			this.updateHandler.updateMap(currentMapItem);
		} else if(currentMapList != null) {
			this.updateHandler.updateMap(currentMapList);
		}
	}
	
	private void loadCategoryContentList(CategoryConfiguration cc) {
	    // Cancelled before anything else, so a reload of the previous list cannot fire after the
	    // user has moved on.
	    if (reloadContentListTimer != null) {
	        reloadContentListTimer.cancel();
	        reloadContentListTimer = null;
	    }
	    
		activity.startListLoading();
		// The category being left goes on the stack, but not when it is the one being loaded, so
		// reloading the same list (for example the timed Twitter refresh) never stacks duplicates.
		if (!cc.equals(currentCategory)) {
			pushCurrentCategory();
		}
		currentCategory = cc;
		
		try {
			BaseAppHelper.getResourceManager().getCategoryContentList(ac, activity.getBaseAppActivityHelper().getSessionId(), cc.getKey(), false, null, 
					new XmlResourceLoadedCallback<CategoryContentList>() {					
						@Override
						public void xmlResourceLoaded(CategoryContentList resource) {	
						    updateHandler.updateNetworkMode(BaseAppHelper.getResourceManager().isNetworkUnreachable());
							// Drops a list whose key is not the current category's, for example
							// when the user picked another category before this one arrived.
							if (resource != null && currentCategory.getKey().equals(resource.getKey())) {
								currentCategoryContentList = resource;
								updateHandler.updateList(currentCategory, currentCategoryContentList);
							}
							activity.finishListLoading();
							// Identity check: a timer is set only for the list just accepted,
							// never for a dropped or null result.
							if (resource == null || resource != currentCategoryContentList) {
								return;
							}
							// Only one refresh timer is scheduled per list, even if several
							// Twitter feeds appear; it fires once, and the reload it triggers
							// schedules the next one. A stale result schedules none.
							for (CategoryContent categoryContent : resource.getCategoryContent()) {
	                            if ("TwitterFeed".equals(categoryContent.getType())) {
	                                reloadContentListTimer = new Timer();
	                                reloadContentListTimer.schedule(new TimerTask() {
	                                    @Override
	                                    public void run() {
	                                        Utils.disableThreadPolicy();
	                                        // TimerTask runs on the timer's own thread, so the
	                                        // reload is passed to the UI thread. At that point
	                                        // currentCategory equals the category that set the
	                                        // timer, because any other category load would have
	                                        // cancelled it, so the reload pushes nothing onto the
	                                        // history.
	                                        activity.runOnUiThread(new Runnable() {
	                                            @Override
	                                            public void run() {
	                                                loadCategoryContentList(currentCategory);
	                                            }
	                                        });
	                                    }
	                                }, RELOAD_TWITTER_FEEDS_PERIOD);
	                                break;
	                            }
                            } 
						}
					});	
		} 
		catch (Exception e) {
		    Log.e(TAG, "Unable to loadCategoryContentList", e);
		}
	}

	/** Pushes the current category, unless there is none or it already sits on top. */
	private void pushCurrentCategory() {
		if (currentCategory != null && (historyStack.empty() || !currentCategory.equals(historyStack.peek()))) {
			historyStack.push(currentCategory);
		}
	}

	private void loadMapItem(String key){
		activity.startContentLoading();
		currentContentItemId=key;
		
		try {
			BaseAppHelper.getResourceManager().getMapItem(activity.getBaseAppActivityHelper().getSessionId(), key, new XmlResourceLoadedCallback<MapItem>() {
				@Override
				public void xmlResourceLoaded(MapItem resource) {
					updateHandler.updateNetworkMode(BaseAppHelper.getResourceManager().isNetworkUnreachable());
					if (resource != null) {
					    // For the default map request the key is replaced by the cid of the item
					    // returned, so the check below passes and later comparisons use the real
					    // cid.
					    if ("Map-Default".equals(currentContentItemId)) {
					        currentContentItemId = resource.getContentHeader().getCid();
					    }
						if (currentContentItemId.equals(resource.getContentHeader().getCid())) {
							currentMapItem=resource;
                            currentMapList=null;
							currentContentItem=null;
							updateHandler.updateMap(currentMapItem);
						} 
					}
					activity.finishContentLoading();
				}
			});
		} 
		catch (Exception e) {
		    Log.e(TAG, "Unable to loadMapItem", e);
		}
	}
    /**
     * Loads a category list as map data. It leaves currentCategory, the history stack and the
     * refresh timer untouched, and shares currentContentItemId with the other content loads.
     */
    private void loadMapList(String key){
        activity.startContentLoading();
        currentContentItemId=key;
        
        try {
            BaseAppHelper.getResourceManager().getCategoryContentList(ac, activity.getBaseAppActivityHelper().getSessionId(), key, false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
                @Override
                public void xmlResourceLoaded(CategoryContentList resource) {
                    updateHandler.updateNetworkMode(BaseAppHelper.getResourceManager().isNetworkUnreachable());
                    if (resource != null) {
                        if (currentContentItemId.equals(resource.getKey())) {
                            currentMapList=resource;
                            currentContentItem=null;
                            currentMapItem=null;
                            updateHandler.updateMap(currentMapList);
                        } 
                    }
                    activity.finishContentLoading();
                }
            });
        } 
        catch (Exception e) {
            Log.e(TAG, "Unable to loadMapItem", e);
        }
    }
	private void loadCurrentContentItem(String cid) {
	    activity.startContentLoading();

	    // A view is reported to AppRater only when the key differs from the last one requested, so
	    // reloading the same item does not count twice.
	    if (!cid.equals(currentContentItemId)) {
	        AppRater.viewContent(activity, ac);
	    }

	    currentContentItemId = cid;
	    
	    try {	    
	        BaseAppHelper.getResourceManager().getContentItem(activity.getBaseAppActivityHelper().getSessionId(), cid, 
	                new XmlResourceLoadedCallback<ContentItem>() {					
	            @Override
	            public void xmlResourceLoaded(ContentItem resource) {
	                updateHandler.updateNetworkMode(BaseAppHelper.getResourceManager().isNetworkUnreachable());
	                if (resource != null) {
	                    if (currentContentItemId.equals(resource.getContentHeader().getCid())) {
	                        currentContentItem = resource;
	                        currentMapItem=null;
	                        currentMapList=null;
	                        updateHandler.updateContent(currentContentItem);
	                    } 
	                }
	                activity.finishContentLoading();
	            }
	        });
	    } 
	    catch (Exception e) {
	        Log.e(TAG, "Unable to loadCurrentContentItem", e);
	    }
	}
	
	/**
	 * Search results are not matched against any request key, so each result that arrives is
	 * shown, in arrival order. currentCategory is not changed, so getCurrentCategory still replays
	 * the category list and not the search results.
	 */
	private void loadSearchQuery(String query) {
		try {
			activity.startListLoading();
			// A search is a history step: Back returns to the category it was made from.
			pushCurrentCategory();
			BaseAppHelper.getResourceManager().search(activity.getBaseAppActivityHelper().getSessionId(), query, new XmlResourceLoadedCallback<CategoryContentList>() {					
				@Override
				public void xmlResourceLoaded(CategoryContentList resource) {	
				    updateHandler.updateNetworkMode(BaseAppHelper.getResourceManager().isNetworkUnreachable());
					if (resource != null) {
						// Search results are shown with no category and do not change
						// currentCategoryContentList.
						updateHandler.updateList(null, resource);
					}
					activity.finishListLoading();
				}
			});	
		} catch (Exception e) {
		    Log.e(TAG, "Unable to loadSearchQuery", e);
		}
	}
}
