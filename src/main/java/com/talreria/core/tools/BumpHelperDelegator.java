/*
 * Calls an optional BumpHelper class through reflection, so the app works whether or not that
 * class is present. Each method loads the class by name, creates a new instance with its
 * no-argument constructor, finds the matching public method and invokes it. A missing class is
 * logged at info level and ignored. Any other failure, such as a missing method or an exception
 * thrown inside the call, is logged as an error and swallowed.
 */
package com.talreria.core.tools;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.talreria.core.BaseAppActivityHelper;

import java.lang.reflect.Method;

/**
 * Class which uses reflection to call BumpHelper, so that nothing happens when it is not present
 *
 */
public class BumpHelperDelegator {

	private static final String TAG = "BumpHelperDelegator";

	public static void bumpLinkClicked(BaseAppActivityHelper baseAppActivityHelper, Activity activity, String contentId) {
		try {
			Class<?> clazz = Class.forName("com.bump.api.BumpHelper");
			Object bumpHelper = clazz.getConstructor().newInstance();
			// The parameter types must exactly match the declared signature, or getMethod throws
			// NoSuchMethodException.
			Method m = clazz.getMethod("bumpLinkClicked", BaseAppActivityHelper.class, Activity.class, String.class);
			m.invoke(bumpHelper, baseAppActivityHelper, activity, contentId);
		} catch (ClassNotFoundException e) {
			Log.i(TAG, "No bumpHelper class - do nothing");
		} catch (Exception e) {
			Log.e(TAG, "trying to invoke bumpLinkClicked operation failed", e);
		}
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
		try {
			Class<?> clazz = Class.forName("com.bump.api.BumpHelper");
			Object bumpHelper = clazz.getConstructor().newInstance();
			// The lookup uses int.class rather than Integer.class because it matches primitive
			// parameter types.
			Method m = clazz.getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
			m.invoke(bumpHelper, activity, requestCode, resultCode, intent);
		} catch (ClassNotFoundException e) {
			Log.i(TAG, "No bumpHelper class - do nothing");
		} catch (Exception e) {
			Log.e(TAG, "trying to invoke onActivityResult operation failed", e);
		}
	}

}
