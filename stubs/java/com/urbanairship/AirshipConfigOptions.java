// Stand-in for the push service's configuration (com.urbanairship), which can't be had here:
// the app keys and mode read from assets/airshipconfig.properties, with defaults when absent.
package com.urbanairship;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import android.content.Context;
import android.util.Log;

public class AirshipConfigOptions {

	public static final String PROPERTIES_FILE = "airshipconfig.properties";

	public String developmentAppKey = "";
	public String developmentAppSecret = "";
	public String productionAppKey = "";
	public String productionAppSecret = "";
	public boolean inProduction = false;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		AirshipConfigOptions options = new AirshipConfigOptions();
		Properties p = new Properties();
		try {
			InputStream in = context.getAssets().open(PROPERTIES_FILE);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Logger.log(Log.WARN, PROPERTIES_FILE + " not read, using defaults: " + e);
			return options;
		}
		options.developmentAppKey = p.getProperty("developmentAppKey", "").trim();
		options.developmentAppSecret = p.getProperty("developmentAppSecret", "").trim();
		options.productionAppKey = p.getProperty("productionAppKey", "").trim();
		options.productionAppSecret = p.getProperty("productionAppSecret", "").trim();
		options.inProduction = Boolean.parseBoolean(p.getProperty("inProduction", "false").trim());
		return options;
	}

	/** The key for the current mode (production or development). */
	public String getAppKey() {
		return inProduction ? productionAppKey : developmentAppKey;
	}
}
