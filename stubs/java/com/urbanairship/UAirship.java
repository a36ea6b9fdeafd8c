// Stand-in for the push service's entry point (com.urbanairship), which can't be had here: it
// only remembers the application and options given to takeOff; nothing is registered remotely.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class UAirship {

	private static UAirship shared;

	private final Application application;
	private final AirshipConfigOptions options;

	private UAirship(Application application, AirshipConfigOptions options) {
		this.application = application;
		this.options = options;
	}

	/** Remembers the application and options; a later call (a new application) replaces them. */
	public static void takeOff(Application application, AirshipConfigOptions options) {
		shared = new UAirship(application, options);
		Logger.log(Log.INFO, "takeOff, app key \"" + options.getAppKey() + "\"");
	}

	/** The instance from the last takeOff; throws when takeOff has not run. */
	public static UAirship shared() {
		if (shared == null) {
			throw new IllegalStateException("UAirship.takeOff has not been called");
		}
		return shared;
	}

	public Context getApplicationContext() {
		return application;
	}

	public AirshipConfigOptions getAirshipConfigOptions() {
		return options;
	}
}
