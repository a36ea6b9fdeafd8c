/*
 * Holds the instance id, session id, resource manager and application configuration for the whole
 * process, all in static fields behind one lazily created instance. getInstance must run first,
 * because it stores the context that every other member reads, including the static
 * getResourceManager. The ids and the configuration come from the CachingResourceManager. The
 * instance id is also saved in the "macroview" shared preferences per app version, and the
 * configuration arrives through a callback and is cached for later calls.
 */
package com.talreria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.Date;

public class BaseAppHelper {
	
	private static final String TAG = "BaseAppHelper";
	private static Context mContext;
	private static final String INSTANCE_ID_PREF = "instanceId";
	
	public static final String APP_INSTALL_TIMESTAMP = "app_install_time";
	public static final String APP_RATED = "app_rated";
	public static final String APP_VISITED = "app_visited";
	public static final String CONTENT_VISITED = "content_visited";
	
	private static BaseAppHelper instance;
	public static final String PREFERENCES_NAME = "macroview";
	
	SharedPreferences prefs;
	private static String sessionId;
	private static CachingResourceManager rm;
	/**
	 * Equals 2,592,000, the number of seconds in thirty days.
	 */
	public static long thirtyDayTimePeriod = 30 * 24 * 60 * 60;
	
	private static ApplicationConfiguration applicationConfiguration;
	
	private BaseAppHelper(Context context) {
		// Keeps the application context rather than the caller's, so the static field never holds
		// an activity.
		mContext = context.getApplicationContext();
	}
	
	public static BaseAppHelper getInstance(Context context) {
		if(instance == null) {
			instance = new BaseAppHelper(context);
		}
		return instance;
	}
	
	protected String getServiceUrl() {
		return mContext.getString(R.string.service_url);
	}
	
	/**
	 * Looks up the stored id under "instanceId" followed by the app version, so a new version
	 * fetches a new id; for version "and-2.1" the key is "instanceIdand-2.1". A null fetch result
	 * is not stored, so the next call tries again.
	 */
	public synchronized String getInstanceId() throws Exception {
		prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String appVersion = mContext.getString(R.string.app_version);
		String instanceId = prefs.getString(INSTANCE_ID_PREF + appVersion, null);
		if(instanceId == null) {
			instanceId = getResourceManager().getInstanceId(mContext.getString(R.string.instance_id), appVersion);
			if(instanceId != null) {
				prefs.edit().putString(INSTANCE_ID_PREF + appVersion, instanceId).commit();
			}
		}
		
		// Records the install time, in milliseconds, only while the stored value is still zero.
		long installTimestamp = prefs.getLong(APP_INSTALL_TIMESTAMP, 0);
		if(installTimestamp == 0) {
			prefs.edit().putLong(APP_INSTALL_TIMESTAMP, new Date().getTime()).commit();
		}
		
		return instanceId;
	}
	

	/**
	 * Fetched once and cached. If fetching throws, the error is logged, null is returned and the
	 * next call retries.
	 */
	public synchronized String getSessionId() {
		if(sessionId == null) {
			try {
				sessionId = getResourceManager().getSessionId(getInstanceId());
			} catch (Exception e) {
				Log.e(TAG, "getSessionId", e);
			}
		}
		return sessionId;
	}
	
	public static CachingResourceManager getResourceManager() {
		if(rm == null) {
			rm = new CachingResourceManager(mContext, mContext.getString(R.string.service_url));
		}
		return rm;
	}
	
	public interface ApplicationConfigurationCallbackHandler {
		public void onResult(ApplicationConfiguration applicationConfiguration);
	}
		
    public synchronized ApplicationConfiguration getApplicationConfiguration(final ApplicationConfigurationCallbackHandler handler) {
    	return getApplicationConfiguration(handler, false);
    }
    
    /**
     * Without forceLoad, a cached configuration is returned at once and the handler is not called.
     * Otherwise a load is requested and the method returns the current cache: null on first use,
     * or the old configuration when forcing. The callback keeps only non-null results, replacing
     * the cache before calling the handler, and logs any exception the handler throws.
     */
    public synchronized ApplicationConfiguration getApplicationConfiguration(final ApplicationConfigurationCallbackHandler handler, boolean forceLoad) {
   	
    	if(applicationConfiguration == null || forceLoad) {
	    	try {
				getResourceManager().getApplicationConfiguration(getSessionId(), new XmlResourceLoadedCallback<ApplicationConfiguration>() {
	
					@Override
					public void xmlResourceLoaded(ApplicationConfiguration applicationConfiguration) {
						if(applicationConfiguration != null) {
					    	BaseAppHelper.applicationConfiguration = applicationConfiguration;
							try {
								handler.onResult(applicationConfiguration);
							} catch (Exception e) {
								Log.e(TAG, "getApplicationConfiguration", e);
							}							
						}
					}
				}, forceLoad);
			} catch (Exception e) {
				Log.e(TAG, "getApplicationConfiguration", e);
			}
    	}  
    	
    	return applicationConfiguration;
    }	
}
