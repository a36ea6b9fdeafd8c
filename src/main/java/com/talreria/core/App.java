/*
 * Runs once when the application process starts. It builds the shared user-agent string, probes
 * the device's hardware through the package manager, and adds the results into the static
 * deviceFeatures bit mask. It then starts the Airship library and sets up push notifications. The
 * static fields ccHashMap, userAgent and deviceFeatures are filled here, so code that reads them
 * relies on onCreate having run. Each capability constant is a distinct power of two, so adding
 * the matching ones gives the same value as OR-ing them.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import com.talreria.core.model.CategoryContentList;
import com.talreria.core.push.IntentReceiver;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.CustomPushNotificationBuilder;
import com.urbanairship.push.PushManager;

import java.util.HashMap;

public class App extends Application {

	private static String TAG = "App";
	/**
	 * Created fresh in onCreate and null until then.
	 */
	public static HashMap<String, CategoryContentList> ccHashMap;
	public static String userAgent = "";
	/**
	 * Built with += in onCreate, so it holds the correct mask only if it is zero when onCreate
	 * starts.
	 */
	public static int deviceFeatures = 0;
	
	/**
	 * Bit values for deviceFeatures, doubling from 1 up to 8192. Each value appears once, so no
	 * two capabilities share a bit.
	 */
	private int MVDeviceCapabilityPhoneSupport = 1;
	private int MVDeviceCapabilityTablet = 2;
	private int MVDeviceCapabilityGyroSensor = 4;
	private int MVDeviceCapabilityGSensor = 8; 
	private int MVDeviceCapabilityDigitalCompass = 16; 
	private int MVDeviceCapabilityProximitySensor = 32; 
	private int MVDeviceCapabilityAmbientLightSensor = 64; 
	private int MVDeviceCapabilityFrontCamera = 128; 
	private int MVDeviceCapabilityBackCamera = 256; 
	private int MVDeviceCapabilityFlashSupport = 512; 
	private int MVDeviceCapabilityARInstalled = 1024; 
    private int MVDeviceCapabilityQRInstalled = 2048; 
    private int MVDeviceCapabilityPDFSupport = 4096; 	
    private int MVDeviceCapabilityVideoEmbbedSupport = 8192;
	
    
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		ccHashMap = new HashMap<String, CategoryContentList>();
		
		// Removes every space and apostrophe from the app name and lowercases it, and removes
		// every "and-" from the version. A name "Tom's City" with version "and-2.1" gives
		// "mvl-tomscity/2.1/aphone".
		userAgent = "mvl-"+getString(R.string.app_name).replaceAll(" ", "").replaceAll("'", "").toLowerCase()+"/"+getString(R.string.app_version).replaceAll("and-", "")+"/aphone";
		
 	    Log.i(TAG, "userAgent = "+userAgent);
 	    
 	    
        // Loads the Airship settings from the app's default configuration for takeOff below.
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        
        PackageManager packageManager = getPackageManager();

        boolean isTablet = isTablet(this);
        
        // Probed flags start false and become true only through a successful probe. The last four
        // start true and are never probed, so their bits are always set.
        boolean gyroSensor = false;
        boolean frontCamera = false;
        boolean backCamera = false;
        boolean phoneSupport = false;
        boolean gSensor = false;
        boolean digitalCompass = false;
        boolean proximitySensor = false;
        boolean ambientLightSensor = false;
        boolean cameraFlash = false;
        boolean arInstalled = true;
        boolean qrInstalled = true;
        boolean pdfSupport = true;
        boolean videoSupport = true; 
        
        // Each probe has its own catch, so a Throwable from one leaves only that flag false and
        // the later probes still run.
        try{
        gyroSensor =  packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        }catch(Throwable t){}
        
        try{
        	frontCamera =  packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }catch(Throwable t){}

        try{
        	backCamera =  packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }catch(Throwable t){}

        try{
        	phoneSupport =  packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }catch(Throwable t){}

        try{
        	gSensor =  packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        }catch(Throwable t){}

        try{
        	digitalCompass =  packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        }catch(Throwable t){}
        
        try{
        	proximitySensor =  packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
        }catch(Throwable t){}

        try{
        	ambientLightSensor =  packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
        }catch(Throwable t){}

        try{
        	cameraFlash =  packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }catch(Throwable t){}
        
        
        // Worked example: a phone with a back camera and flash gives 1 + 256 + 512 = 769. Adding
        // the four always-set bits, 1024 + 2048 + 4096 + 8192 = 15360, gives 16129.
        if (phoneSupport) deviceFeatures+=MVDeviceCapabilityPhoneSupport;
        if (isTablet) deviceFeatures+=MVDeviceCapabilityTablet;
        if (gyroSensor) deviceFeatures+=MVDeviceCapabilityGyroSensor;
        if (gSensor) deviceFeatures+=MVDeviceCapabilityGSensor;
        if (digitalCompass) deviceFeatures+=MVDeviceCapabilityDigitalCompass;
        if (proximitySensor) deviceFeatures+=MVDeviceCapabilityProximitySensor;
        if (ambientLightSensor) deviceFeatures+=MVDeviceCapabilityAmbientLightSensor;
        if (frontCamera) deviceFeatures+=MVDeviceCapabilityFrontCamera;
        if (backCamera) deviceFeatures+=MVDeviceCapabilityBackCamera;
        if (cameraFlash) deviceFeatures+=MVDeviceCapabilityFlashSupport;
        if (arInstalled) deviceFeatures+=MVDeviceCapabilityARInstalled;
        if (qrInstalled) deviceFeatures+=MVDeviceCapabilityQRInstalled;
        if (pdfSupport) deviceFeatures+=MVDeviceCapabilityPDFSupport;
        if (videoSupport) deviceFeatures+=MVDeviceCapabilityVideoEmbbedSupport;
        
        
         // Starts Airship with the loaded options before the notification builder and intent
         // receiver are set on PushManager.
         UAirship.takeOff(this, options);
         Logger.logLevel = Log.VERBOSE;
         // Notifications use the three-line layout, and the ids tell the builder which views get
         // the icon, subject and message.
         CustomPushNotificationBuilder nb = new CustomPushNotificationBuilder();

         nb.statusBarIconDrawableId = R.drawable.icon;
         
         nb.layout = R.layout.notification_three_lines;
         nb.layoutIconDrawableId = R.drawable.icon;
         nb.layoutIconId = R.id.icon;
         nb.layoutSubjectId = R.id.subject;
         nb.layoutMessageId = R.id.message;
         
         // Set the notification builder

         PushManager.shared().setNotificationBuilder(nb);

 

         // Set the intent receiver
         PushManager.shared().setIntentReceiver(IntentReceiver.class);
         // Push is enabled last, after the builder and the intent receiver are in place.
         PushManager.enablePush();

		
		
	}
	
	
	@SuppressLint({"NewApi", "NewApi"})
	public boolean isTablet(Context context) {
	    boolean xlarge = false;
	    try{
	        xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    }catch(Throwable t){}
	    
	    boolean large = false;
	    try{
	        large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    }catch(Throwable t){}
	    return (xlarge || large);
	}	
	
}
