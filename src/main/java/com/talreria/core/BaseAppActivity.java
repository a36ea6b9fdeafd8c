/*
 * Base for the app's screens, forwarding most work to one lazily created BaseAppActivityHelper.
 * Lifecycle callbacks, clicks and activity results reach the helper after the framework call.
 * Subclasses implement initUI, which runs when getApplicationConfiguration() delivers a
 * configuration, either right away or through the callback handed to the helper. The class also
 * builds gradient toolbar drawables and starts the entry, postcard and TotalBlast screens. It also
 * routes the back key for screens opened with the "start" extra and strips views and drawable
 * callbacks when a layout is torn down.
 */
package com.talreria.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talreria.core.BaseAppHelper.ApplicationConfigurationCallbackHandler;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;

public abstract class BaseAppActivity extends Activity  implements View.OnClickListener{
	
    private BaseAppActivityHelper mBaseAppActivityHelper;
    
    /**
     * Creates the helper on first use and keeps it for the life of this activity, so every
     * forwarding method shares one helper.
     */
    public BaseAppActivityHelper getBaseAppActivityHelper() {
		if(mBaseAppActivityHelper == null) {
			mBaseAppActivityHelper = new BaseAppActivityHelper(this);
		}
		return mBaseAppActivityHelper;
	}
	
	protected static final String TAG = "BaseAppActivity";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// In onStart, onResume, onPause and onDestroy, super runs before the helper, so the helper
		// acts after the framework has updated the activity's state.
		getBaseAppActivityHelper().onStart();
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getBaseAppActivityHelper().onDestroy();
	}

	
	protected String getServiceUrl() {
		return getBaseAppActivityHelper().getServiceUrl();
	}

	public String getSessionId() {
		return getBaseAppActivityHelper().getSessionId();
	}
	
	public String getInstanceId() throws Exception {
		return getBaseAppActivityHelper().getInstanceId();
	}	
	
	protected void initBaseUI(ApplicationConfiguration applicationConfiguration) throws Exception {
		getBaseAppActivityHelper().initBaseUI(applicationConfiguration);
	}

	
	protected GradientDrawable getNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
		return getBaseAppActivityHelper().getNavigationBarDrawable(applicationConfiguration);
    }

	/**
	 * Builds a vertical gradient from a lighter shade of the configured toolbar tint to the tint
	 * itself. The tint is listed twice, so the three colors sit at 0, half and full height: the
	 * light shade fades over the top half and the lower half stays solid. A 1 px black stroke
	 * outlines the rectangle.
	 */
	protected GradientDrawable getBottomNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
    	int color = Utils.getColorValue(applicationConfiguration.getContentToolbarTintColor());
    	int startColor = Utils.lighter(color);
    	GradientDrawable shape =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, color, color});
    	shape.setShape(GradientDrawable.RECTANGLE);
    	shape.setStroke(1, getResources().getColor(R.color.black));
    	return shape;
    }
	
	/**
	 * Uses the same gradient as the bottom bar, but the tint is read with the given opacity, so
	 * the drawable can be partly transparent.
	 */
	protected GradientDrawable getContentToolbarDrawable(ApplicationConfiguration applicationConfiguration, int opacity) {
    	int color = Utils.getColorValue(applicationConfiguration.getContentToolbarTintColor(), opacity);
    	int startColor = Utils.lighter(color);
    	GradientDrawable shape =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, color, color});
    	shape.setShape(GradientDrawable.RECTANGLE);
    	shape.setStroke(1, getResources().getColor(R.color.black));
    	return shape;
    }

	protected Drawable getNavigationButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
		return getBaseAppActivityHelper().getNavigationButtonsDrawable(applicationConfiguration);
    }
	
	
	protected void initTabsUI(ApplicationConfiguration applicationConfiguration) throws Exception {
		getBaseAppActivityHelper().initTabsUI(applicationConfiguration);
	}

	protected void showGrid(String config, String groupId) {
		getBaseAppActivityHelper().showGrid(config, groupId);
	}
	
	protected void showHorizontalList(String config, String groupId) {
		getBaseAppActivityHelper().showHorizontalList(config, groupId);
	}
	
	protected void showList(String config, String groupId) {
		getBaseAppActivityHelper().showList(config, groupId);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		getBaseAppActivityHelper().onResume();
	}
	
	protected void showOnTheMap(String config, String cid) {
		getBaseAppActivityHelper().showOnTheMap(config, cid);
	}
	
	protected void showListOnTheMap(String config, String categoryKey) {
		getBaseAppActivityHelper().showListOnTheMap(config, categoryKey);
	}

	protected void startLoading() {
		getBaseAppActivityHelper().startLoading();
	}
	
	protected void finishLoading() {
		getBaseAppActivityHelper().finishLoading();
	}
	
	public ApplicationConfiguration getApplicationConfiguration() {
		return getApplicationConfiguration(false);
	}
	
	/**
	 * Returns whatever configuration the helper has now, which may be null, and passes a callback
	 * that calls initUI when a configuration is delivered. Exceptions from initUI are only logged.
	 * With forceLoad true the helper is asked to load again.
	 */
	public ApplicationConfiguration getApplicationConfiguration(boolean forceLoad) {
    	return getBaseAppActivityHelper().getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {

			@Override
			public void onResult(ApplicationConfiguration applicationConfiguration) {
				try {
					initUI(applicationConfiguration);
				}
				catch (Exception e) {
                    Log.e(TAG, "initUI", e);		    
				}
			}
    		
    	}, forceLoad);
    }
	
    /**
     * The handler is called here only when the helper returns a configuration straight away.
     * Otherwise it runs only if the helper delivers a result later.
     */
    public void getApplicationConfiguration(ApplicationConfigurationCallbackHandler handler) {
    	ApplicationConfiguration ac = getBaseAppActivityHelper().getApplicationConfiguration(handler);
    	if(ac != null) {
    		handler.onResult(ac);
    	}
    }
    
	protected void initCategoryButtons(TabConfiguration tabConfiguration, String mode) {
		// Goes through getApplicationConfiguration(), which also hands the initUI callback to the
		// helper.
		getBaseAppActivityHelper().initCategoryButtons(getApplicationConfiguration(), tabConfiguration, mode);
	}	
	
	
    abstract public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception ;

    /**
     * Each of these three starters opens its screen with FLAG_ACTIVITY_RESET_TASK_IF_NEEDED. The
     * entry and postcard starters pass the id under the extra keys "entryId" and "postcardId".
     */
    public void showEntry(String cid) {
    	Intent showEntryIntent = new Intent(this,EntryViewActivity.class);
    	showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    	showEntryIntent.putExtra("entryId", cid);
		startActivity(showEntryIntent);    	
    }
    
    public void showPostcard(String cid) {
    	Intent showPostcardIntent = new Intent(this,TemplateActivity.class);
    	showPostcardIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    	showPostcardIntent.putExtra("postcardId", cid);
		startActivity(showPostcardIntent);    	
    }    
    public void openTotalBlast() {
    	Intent totalBlastIntent = new Intent(this,TotalBlastActivity.class);
    	totalBlastIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(totalBlastIntent);    	
    }
	
    @Override
    protected void onPause() {
    	super.onPause();
    	getBaseAppActivityHelper().onPause();
    	
		// Ends the loading state after the helper has handled the pause, so the screen does not
		// resume with a loading display still showing.
		finishLoading();    			
    	
    }     
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always reported as handled. When the screen was started with the "start" extra,
		// the helper decides what back does; otherwise the default handling runs. Other keys go
		// straight to the default handling.
		boolean handled = false;
	   	if (keyCode == KeyEvent.KEYCODE_BACK) {	
    		boolean start = getIntent().getBooleanExtra("start", false);
	   		if(start) {
	   			getBaseAppActivityHelper().onBackPressed();
	   		}
	   		else {
	   			super.onKeyDown(keyCode, event);
	   		}
	   		handled = true;
	   	}	
	   	
	   	if(!handled) {
	   		handled = super.onKeyDown(keyCode, event);
	   	}
	   	return handled;
	}		

	@Override
	public void onClick(View v) {
		getBaseAppActivityHelper().onClick(v);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    mBaseAppActivityHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Walks the view tree depth-first, detaching each background's callback so drawables stop
	 * referring to their views. Each ViewGroup is emptied only after all its children have been
	 * processed.
	 */
	protected void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	    	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	    	// Some groups throw UnsupportedOperationException from removeAllViews. The fallback
	    	// then tries to empty a child group instead and ignores any failure.
	    	try{
	    	((ViewGroup) view).removeAllViews();
	    	} // catch an UnsupportedOperationException if the AdapterView is backed by an AdapterViewAnimator
	    	catch(UnsupportedOperationException uoe) {
		    	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		    		try{
			    	((ViewGroup) ((ViewGroup) view).getChildAt(0)).removeAllViews();
			    	} catch(UnsupportedOperationException uoe2) {
			    		//AdapterViewAnimator#removeAllViews is unsupported
			    	} catch (Exception e) {
			    		//Unhandled exception on AdapterViewAnimator#removeAllViews
			    	} 
		        }    		
	    	}
	    }
	}	
	
}
