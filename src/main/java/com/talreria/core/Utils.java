/*
 * Static helpers shared by the app: they map resource URLs to local file names and paths, parse
 * colors and dates, keep first-run, location and map-mode flags in one private preference store,
 * build category button backgrounds, and launch email, SMS, call and view intents. Fonts and
 * images are fetched through the resource manager and kept in static maps (typefaces, imagesCache,
 * imagesMap, colorsCache), so every caller shares them. An image request goes from setDrawable to
 * loadData, then through the callback to decodeFile, then into the cache and the caller's Action.
 * decodeFile falls back to screenWidth and screenHeight, which initScreenParams fills.
 */
package com.talreria.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DataLoadCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Every member is static, so all state lives in class-level fields shared by every caller.
 */
public final class Utils {

	private static final String TAG = "Utils";
	
	private static final String APP_FOLDER = "dfc";

	/**
	 * API level numbers stored as doubles. getAndroidVersion returns the running level as a float
	 * that can be compared with them.
	 */
	public static final double DONUT_VERSION_CODE = 4f;
	public static final double ECLAIR_VERSION_CODE = 5f;
	public static final double FROYO_VERSION_CODE = 8f;
	public static final double GINGERBREAD_VERSION_CODE = 9f;
	public static final double CUPCACE_VERSION_CODE = 3f;

	public static final String PERFORMANCE_TAG = "PERF";

	public final static boolean DEBUG_MODE = true;

	public static final int BUFFER_SIZE_8K = 8192;

	/**
	 * Set by initScreenParams and read by decodeFile when a caller passes a width or height below
	 * 1. Both stay 0 until initScreenParams runs.
	 */
	private static int screenWidth;
	private static int screenHeight;

	/**
	 * Both parse formats expect separators already turned into spaces. parseDate and parseDate2
	 * replace every non-digit with a space first, so input shaped like yyyy-MM-ddTHH:mm:ssZ
	 * becomes space-separated digit groups.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH mm ss ");
	private static SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMddyyyy HH mm ss ");

	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
	/**
	 * Unlike the two parse formats, this public format keeps the device's default time zone.
	 */
	public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MMM dd,yyyy hh:mma");

	static {
	    // Parsed digits are read as GMT, so the Dates returned by parseDate and parseDate2 do not
	    // depend on the device's zone. timeFormat keeps the default zone.
	    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
    
	/**
	 * A single 40 KB array used by every call to copy. IO_BUFFER_SIZE is declared further down,
	 * but it is a compile-time constant, so its value is already available here.
	 */
	private static final byte[] ioBuffer = new byte[Utils.IO_BUFFER_SIZE];
	/**
	 * Keyed by the color string for opaque colors, and by the string plus the opacity text for
	 * translucent ones.
	 */
	private static final Map<String, Integer> colorsCache = new HashMap<String, Integer>();

	public static String urlToFileName(String url) {
		url = url.substring(url.indexOf("/", 10));
		if (url.contains("?")) {
			int hashStart = url.indexOf("hash=");
			if (hashStart >= 0) {
				// The cut runs from hash= up to, but not including, the next '&'. When hash is the
				// last parameter, everything from hash= on is removed.
				int hashEnd = url.indexOf("&",hashStart);
				String hash = "";
				if (hashEnd > 0) {
					hash = url.substring(hashEnd);
				}
				url = url.substring(0,hashStart) + hash;
			}
		}
		return url.replaceAll("[\\/\\?\\&]", "_");
	}
	
	public static String convertUrlToFilePath(String url) {
		if (url.contains("?")) {
			String pk = null;
			int pkStart = url.indexOf("pk=");
			// The check is > 0, not >= 0; index 0 could only occur in a URL with no path before
			// the query.
			if (pkStart > 0) {
				pkStart += 3;
				int pkEnd = url.indexOf("&", pkStart);
				if (pkEnd > 0) {
					pk = url.substring(pkStart, pkEnd);
				} else {
					pk = url.substring(pkStart);
				}
			}
			url = convertUrlToFilePathWithoutPk(url) + (pk == null ? "" : ("_"+ "pk" + "_" + pk));
			return url;
		} else {
			return url;
		}
	}
	
	/**
	 * Everything from '?' on is dropped unless the query starts with search=. A query such as
	 * ?a=1&search=x therefore keeps nothing, because only the text "?search=" is looked for.
	 */
	public static String convertUrlToFilePathWithoutPk(String url) {
		if (url.contains("?")) {
			// A search's reply is kept under its own query: the "search=" value joins the name.
			String search = url.contains("?search=") ? "_search_" + url.substring(url.indexOf("?search=") + 8).split("&")[0] : "";
			return url.substring(0, url.indexOf("?")) + search;
		} else {
			return url;
		}
	}

	/**
	 * Reads until end of stream and flushes, but closes neither stream; the caller owns both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		int bytesRead;
		while ((bytesRead = in.read(ioBuffer)) != -1) {
			out.write(ioBuffer, 0, bytesRead);
		}
		out.flush();
	}
	
	
	
	/**
	 * Expects a leading marker character followed by hex digits. For example, "#336699" becomes
	 * 0xFF336699, with the alpha forced to opaque. Null or empty input gives 0. Non-hex text, or
	 * eight hex digits above 7FFFFFFF, throws NumberFormatException, and nothing is cached.
	 */
	public static int getColorValue(String colorString){
		if(colorString == null || colorString.length() == 0){
			return 0;
		}
		Integer color = colorsCache.get(colorString);
		if(color == null){
			color = 0xff000000|Integer.parseInt(colorString.substring(1),16);

			colorsCache.put(colorString, color);
		}
		return color;
	}
	
	/**
	 * The cache key appends the opacity's text, for example "#336699" + 0.5 gives "#3366990.5", so
	 * each opacity gets its own entry. An opacity of 1.0 gives 0xFF000000, the same alpha as the
	 * one-argument version.
	 */
	public static int getColorValue(String colorString,double opacity){
		if(colorString == null || colorString.length() == 0){
			return 0;
		}
		Integer color = colorsCache.get(colorString+opacity);
		if(color == null){
			// opacity is a fraction from 0 to 1. For example, 0.5 gives 127 << 24, which is
			// 0x7F000000. A string that already carries alpha bits would be ORed with this.
			int alpha = (int) (opacity*255f) << 24;
			color = alpha|Integer.parseInt(colorString.substring(1),16);
			
			colorsCache.put(colorString+opacity, color);
		}
		return color;
	}
	
	private static final String DEEP_FIELD_PREFERENCES = "DEEP_FIELD";
	
	private static final String INITIALIZED_TIME_PREF = "initializedTime";
	
	/**
	 * Stays true until setInitialised has stored a nonzero timestamp in the DEEP_FIELD
	 * preferences.
	 */
	public static boolean isFirstRun(Context context) {
        SharedPreferences defaultSettings = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return defaultSettings.getLong(INITIALIZED_TIME_PREF, 0) == 0;
	}
	
	public static void setInitialised(Context context) {
        SharedPreferences defaultSettings = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        // commit writes synchronously, so a following isFirstRun call on this process sees false.
        defaultSettings.edit().putLong(INITIALIZED_TIME_PREF, System.currentTimeMillis()).commit();
	}
	
	private static final String SEND_LOCATION_PREF = "sendLocation";
	
	public static boolean isSendLocation(Context context) {
        SharedPreferences defaultSettings = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return defaultSettings.getBoolean(SEND_LOCATION_PREF, false);
	}
	
	public static void setSendLocation(Context context,boolean sendLocation) {
        SharedPreferences defaultSettings = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        defaultSettings.edit().putBoolean(SEND_LOCATION_PREF, sendLocation).commit();
	}
	
	/**
	 * Before setInitialised has run, this returns the epoch (new Date(0)).
	 */
	public static Date getInitializedTime(Context context) {
        SharedPreferences defaultSettings = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return new Date(defaultSettings.getLong(INITIALIZED_TIME_PREF, 0));
	}
	
	private static final String SATELLITE_PREF = "mapMode";
	
	private static final String TRAFFIC_PREF = "traffic";
	
	private static final String STREET_VIEW_PREF = "streetView";
	
	private static final String MAP_MODE_INITIALISED_PREF = "mapModeInitialised";
	
	/**
	 * Storing MAP_MODE_INITIALISED_PREF is what makes getMapMode return an array instead of null.
	 */
	public static void setMapMode(Context context, boolean satelliteMode,boolean streetViewMode,boolean trafficMode) {
        SharedPreferences defaultSettings = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = defaultSettings.edit();
        editor.putBoolean(SATELLITE_PREF, satelliteMode);
        editor.putBoolean(TRAFFIC_PREF, trafficMode);
        editor.putBoolean(STREET_VIEW_PREF, streetViewMode);
        editor.putBoolean(MAP_MODE_INITIALISED_PREF, true);
        editor.commit();
	}
	
	/**
	 * Returns null until setMapMode has run once. Otherwise it returns {satellite, streetView,
	 * traffic}, in the same order as setMapMode's parameters.
	 */
	public static boolean[] getMapMode(Context context) {
        SharedPreferences defaultSettings = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        boolean[] res = null;
        boolean mapModeInitialised = defaultSettings.getBoolean(MAP_MODE_INITIALISED_PREF, false);
        if(mapModeInitialised){
            res = new boolean[3];
            // If the "mapMode" key holds a value that is not a boolean, getBoolean throws
            // ClassCastException, and satellite mode is then taken as on.
            try {
            	res[0] = defaultSettings.getBoolean(SATELLITE_PREF, false);
            } catch (ClassCastException cce) {
            	res[0] = true;
            }
            res[1] = defaultSettings.getBoolean(STREET_VIEW_PREF, false);
        	res[2] = defaultSettings.getBoolean(TRAFFIC_PREF, false);
        } 
        return res;
	}
	
	private static final int GRAY = 0xFF666666;
	
	private static float COLOR_CHANGE_MULTIPLIER = 1.5f;
	
	private static float CATEGORY_BUTTON_CORNER = 5f;
	
	/**
	 * Scales each channel by 1.5 and caps it at 255. For example, 0x336699 becomes
	 * rgb(76,153,229). Black, which stays 0 under scaling, returns GRAY instead. Color.rgb drops
	 * the input alpha, so the result is always opaque.
	 */
	public static int lighter(int color) {
		if ((color & 0xFFFFFF) == 0) {
            return GRAY;
        }
		
		int r = (int) (Color.red(color) * COLOR_CHANGE_MULTIPLIER);
		int g = (int) (Color.green(color) * COLOR_CHANGE_MULTIPLIER);
		int b = (int) (Color.blue(color) * COLOR_CHANGE_MULTIPLIER);

        return Color.rgb(Math.min(r,255), Math.min(g,255), Math.min(b,255));
	}
	
	/**
	 * Divides each channel by 1.5 and truncates, so 0x336699 becomes rgb(34,68,102). As with
	 * lighter, the result is opaque whatever the input alpha was.
	 */
	public static int darker(int color) {
		int r = (int) (Color.red(color) / COLOR_CHANGE_MULTIPLIER);
		int g = (int) (Color.green(color) / COLOR_CHANGE_MULTIPLIER);
		int b = (int) (Color.blue(color) / COLOR_CHANGE_MULTIPLIER);

        return Color.rgb(Math.min(r,255), Math.min(g,255), Math.min(b,255));
	}
	
	/**
	 * The unchecked state fades from lighter to color, and the checked state from color to darker.
	 * Radii are pairs for top-left, top-right, bottom-right and bottom-left. First rounds the left
	 * corners, last rounds the right, both round all four, and neither leaves square corners.
	 */
	public static StateListDrawable getCategoryButtonDrawable(Resources resources,int color,boolean first,boolean last) {
		int lighter = lighter(color);
		int darker = darker(color);
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{lighter,color,color});
		GradientDrawable darkGD = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{color,darker,darker});
		gd.setShape(GradientDrawable.RECTANGLE);
		darkGD.setShape(GradientDrawable.RECTANGLE);
		if(first && last){
			gd.setCornerRadii(new float[]{CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER});
			darkGD.setCornerRadii(new float[]{CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER});
		}else if(first){
			gd.setCornerRadii(new float[]{CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,0,0,0,0,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER});
			darkGD.setCornerRadii(new float[]{CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,0,0,0,0,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER});
		}else if(last){
			gd.setCornerRadii(new float[]{0,0,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,0,0});
			darkGD.setCornerRadii(new float[]{0,0,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,CATEGORY_BUTTON_CORNER,0,0});
		}
		gd.setStroke(1, GRAY);
		darkGD.setStroke(1, GRAY);
		StateListDrawable sld = new StateListDrawable();
		// The two state sets are mutually exclusive, so the order of addState calls does not
		// change which drawable is shown.
		sld.addState(new int[]{-android.R.attr.state_checked}, gd);
		sld.addState(new int[]{android.R.attr.state_checked}, darkGD);
		return sld;
	}
	
	/**
	 * Logs the exception, then opens a chooser for a send intent. Its body is the full stack
	 * trace, and its recipient and subject come from string resources.
	 */
	public static void sendExceptionToDeveloper(Context context,Exception ex){
		Log.e(TAG, "Error:", ex);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
				new String[] {context.getString(R.string.send_error_info_email_address)});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.send_error_info_subject));
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sw.toString());
		context.startActivity(Intent.createChooser(emailIntent, "Force Close: Mail to developer"));
	}

	/**
	 * Null input gives null instead of throwing. Any other text that does not match the pattern
	 * throws ParseException.
	 */
	public static Date parseDate(String string) throws ParseException{
		return string == null ? null : dateFormat.parse(string.replaceAll("\\D", " "));
	}
	
	/**
	 * The pattern expects month, day and year as one eight-digit run, followed by the hour, minute
	 * and second fields.
	 */
	public static Date parseDate2(String string) throws ParseException{
		return string == null ? null : dateFormat2.parse(string.replaceAll("\\D", " "));
	}
	
	/**
	 * Formats as 24-hour HH:mm in the device's default zone.
	 */
	public static String getTime(Date date){
		return timeFormat.format(date);
	}
	
	/**
	 * Accepts null and swallows any IOException from close.
	 */
	public static void safeClose(InputStream is){
		try{
			if(is != null){
				is.close();
			}
		}catch(IOException e){
			// skip
		}
	}
	
	public static void safeClose(OutputStream os){
		try{
			if(os != null){
				os.close();
			}
		}catch(IOException e){
			// skip
		}
	}
	
	public static final int IO_BUFFER_SIZE = 40*1024;
	
    /**
     * Compares the two streams byte by byte and appends every byte of input1 to input1Buffer, even
     * after a mismatch, by draining input1 in the second loop. For example, with input1 "abc" and
     * input2 "abd", the buffer ends as "abc" and the result is false. Neither stream is closed,
     * and input2 is not drained after a mismatch.
     */
    public static boolean contentEquals(InputStream input1, InputStream input2, ByteArrayBuffer input1Buffer) throws IOException {
        boolean res = true;
        if (!(input1 instanceof BufferedInputStream)) {
            input1 = new BufferedInputStream(input1, BUFFER_SIZE_8K);
        }
        if (!(input2 instanceof BufferedInputStream)) {
            input2 = new BufferedInputStream(input2, BUFFER_SIZE_8K);
        }

        int ch = input1.read();
        while (-1 != ch) {
            int ch2 = input2.read();
            if (ch != ch2) {
            	res = false;
                break;
            }
            input1Buffer.append(ch);
            ch = input1.read();
        }

        if(!res){
        	while (-1 != ch) {
        		input1Buffer.append(ch);
                ch = input1.read();
        	}
        }else{
        	// input1 has ended here, so input2 must also be at end; input2 "abcd" against "abc"
        	// therefore yields false.
        	int ch2 = input2.read();
        	if (ch2 != ch) {
                res = false;
            }
        }
        return res;
    }
    
    /**
     * Sends with an empty subject and an empty body.
     */
    public static void sendEmail(Context context, String email){
    	sendEmail(context, email, "", "");
    }
    
    public static void sendEmail(Context context, String emailAddress, String subject, String text){
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailAddress});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

		context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_mail_title)));
    }
    
    /**
     * The number is appended to the sms: URI as given, and the body travels in the sms_body extra.
     */
    public static void sendSMS(Context context, String phoneNumber, String text){
    	Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
    			Uri.parse("sms:" + phoneNumber));
    	smsIntent.putExtra("sms_body", text);
    	context.startActivity(Intent.createChooser(smsIntent, context.getString(R.string.send_sms_title)));
    }
    
    /**
     * ACTION_CALL dials straight away, which on Android needs the CALL_PHONE permission.
     */
    public static void callPhoneNumber(Context context, Uri phoneNumber){
    	Intent call = new Intent(Intent.ACTION_CALL,
    			phoneNumber);
    	context.startActivity(Intent.createChooser(call, context.getString(R.string.call_title)));
    }
    
    /**
     * Resets the shared DisplayMetrics density to screen width / 320, but converts with the
     * density read before that write. For example, a 480 px wide screen at density 2.0 gives 20 px
     * for 10 dip on the first call. The density is then set to 1.5, so later calls give 15.
     */
    public static int fromDipToPixels(Context context, int dip){
    	final float scale = context.getResources().getDisplayMetrics().density;
    	float densityFromSize = getScreenWidth(context)/320f;
    	if(scale != densityFromSize){
    		context.getResources().getDisplayMetrics().density = densityFromSize;
    	}
        return (int) ((dip * scale) + 0.5f);
    }
    
    /**
     * Builds a file URI from the local path. The chooser title is R.string.open formatted with the
     * content type, or with R.string.document when the content type is null.
     */
    public static void viewDownloadedFile(Context context, DownloadedFile file){
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	Uri uri = Uri.fromFile(new File(file.getLocalPath()));
    	intent.setDataAndType(uri, file.getMimeType());
    	context.startActivity(Intent.createChooser(intent, context.getString(R.string.open,file.getContentType() == null ? context.getString(R.string.document) : file.getContentType())));
    }
    
    public static File getResourceFile(Context context, String path){
        File resourceDir = context.getFilesDir();
        String surl = context.getString(com.talreria.core.R.string.service_url);
        if(path.startsWith(surl)){
            resourceDir = new File(resourceDir, "ContentServiceRest.svc");
            path = path.substring(surl.length());
        }else{
            resourceDir = new File(resourceDir, "http");
            if(path.startsWith("http://")){
                path = path.substring("http://".length());
            }
        }
        File resourceFile;
        int lastIndexOfSlash = path.lastIndexOf("/");
        // A path with no '/' at all is logged and yields null, so callers must handle a null file.
        if(lastIndexOfSlash < 0){
            Log.e("ResourceManager", "wrong file path - probably relative: "+path);
            resourceFile = null;
        }else{
            resourceDir = new File(resourceDir,path.substring(0,lastIndexOfSlash));
            if(!resourceDir.exists()){
                resourceDir.mkdirs();
            }
            resourceFile = new File(resourceDir,path.substring(lastIndexOfSlash+1));
        }
        return resourceFile;
    }
    
    /**
     * Parses the SDK level string, for example "8" gives 8.0.
     */
    public static float getAndroidVersion(){
		return Float.valueOf(Build.VERSION.SDK);
	}
	
	/**
	 * A null value means the asset load failed and a server load has been started.
	 * Typeface.DEFAULT is stored once neither source produced a font.
	 */
	private final static Map<String,Typeface> typefaces = new HashMap<String, Typeface>();
	
	/**
	 * Returns null for a null or empty name. It tries the asset fontname.ttf (lower-cased) first,
	 * then the fonts_url server. A name already in the map is returned without any new load
	 * attempt.
	 */
	public static Typeface getTypeface(final Context context,final String fontName) {
		Typeface result = null;
		if(fontName != null && !"".equals(fontName)){
			result = typefaces.get(fontName);
			if(result == null && !typefaces.containsKey(fontName)){
				try{
					result = Typeface.createFromAsset(context.getAssets(), fontName.toLowerCase()+".ttf");
					typefaces.put(fontName, result);
				}catch(Exception e){
					Log.w(Utils.class.getSimpleName(), "unable to use font "+fontName+" will load from server");
					typefaces.put(fontName, null);
				}
				if(result == null){
					try{
						BaseAppHelper.getResourceManager().loadData(context.getString(R.string.fonts_url)+"/"+fontName.toLowerCase()+".ttf", 
								new DataLoadCallback(){
		
							@Override
							public void onLoad(InputStream data, File file,Date lastModified, boolean newlyLoaded) throws Exception {
								try{
									BufferedReader br = new BufferedReader(new InputStreamReader(data));
									String line = br.readLine();
									if(!line.contains("Request Error")){
										com.talreria.core.Utils.safeClose(data);
										if(file != null && file.exists()){
											Log.i(Utils.class.getSimpleName(), "font loaded from server "+fontName);
											typefaces.put(fontName, Typeface.createFromFile(file));
										}
									}
								}catch(Exception e){
									Log.e(Utils.class.getSimpleName(),"incorrect font");
								}
							}
		
							@Override
							public void inaccessible() {
								// unused
							}
		
							@Override
							public void finish() {
								// unused
							}
						},false);
					}catch(Exception e){
						Log.e(Utils.class.getSimpleName(),"unable to download font");
					}
					// If the callback has already run, this picks up the server font. Otherwise
					// this call returns null and DEFAULT is stored, which stops later calls from
					// loading again until a late callback replaces it.
					result = typefaces.get(fontName);
					if(result == null){
						typefaces.put(fontName, Typeface.DEFAULT);
					}
				}
			}
		}
		return result;
	}
	
	public static boolean isEmpty(String string){
		return string == null || string.length() == 0;
	}
	
	public static String getDefault(String string){
		return string == null ? "" : string;
	}
	
	/**
	 * A null date becomes the epoch.
	 */
	public static Date getDefault(Date date){
		return date == null ? new Date(0) : date;
	}
	
	/**
	 * Math.round gives a long and the division is by a long, so the result is whole. For example,
	 * v=12 gives 2*12*0.89=21.36, which rounds to 21, and 21/2 gives 10.0.
	 */
	public static double toFontPoints(double v) {
		return Math.round(2f * v * 0.89)/2l;
	}
	
	/**
	 * Falls back to 240 if the metrics cannot be read; getScreenHeight falls back to 320.
	 */
	public static int getScreenWidth(Context context){
		int width = 240;
    	try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			width = dm.widthPixels;
		} catch (Throwable e) {
		}
		return width;
	}
	
	public static int getScreenHeight(Context context){
		int height = 320;
    	try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			height = dm.heightPixels;
		} catch (Throwable e) {
		}
		return height;
	}
	
	/**
	 * Decodes with the platform default charset and reads to the end without closing the stream.
	 */
	public static final String toString(InputStream is) throws IOException {
		StringWriter sw = new StringWriter();
		InputStreamReader reader = new InputStreamReader(is);
		char[] buffer = new char[BUFFER_SIZE_8K];
		int n = 0;
		while (-1 != (n = reader.read(buffer))) {
			sw.write(buffer, 0, n);
		}
		return sw.toString();
	}
	
	/**
	 * Fills the fields decodeFile uses for width or height below 1. If the metrics cannot be read,
	 * it uses 240x320.
	 */
	public static void initScreenParams(Context context){
    	try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		} catch (Throwable e) {
		    screenWidth = 240;
            screenHeight = 320;
		}
	}

	/**
	 * Creates the dfc folder under the given external storage root when it is missing.
	 */
	private static File getAppDir(Context context,File sdcard){
        File folder = new File(sdcard, APP_FOLDER);
        if(!folder.exists()){
            folder.mkdir();
        }
        return folder;
    }
    
    /**
     * Returns a file in the app folder on external storage and creates it empty if absent. It
     * returns null when there is no storage directory or creation fails.
     */
    public static File getFile(Context context, String name){
        File file = null;
        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard == null){
            Log.e(TAG, "no sdcard");
        } else {
            File folder = getAppDir(context,sdcard);
            file = new File(folder, name);
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        file = null;
                        Log.e(TAG, "file creation error");
                    }
                } catch (IOException e) {
                    file = null;
                    Log.e(TAG, "file creation error");
                }
            }
        }
        return file;
    }
    
    /**
     * action receives a drawable that had to be fetched. fastAction receives one already cached,
     * called directly on the caller's thread.
     */
    public interface Action{
    	void action(Drawable drawable);
    	void fastAction(Drawable drawable);
    }
    
    public static void setDrawable(final String url,final int width,final int height,final Action action){
    	setDrawable(imagesCache, url, width, height, action);
    }
    
    public static void setDrawable(final Map<String,Drawable> cache, final String url,final int width,final int height,final Action action){
    	setDrawable(cache, url, width, height, action, 5);
    }
    
    /**
     * A decode that gives null or a negative intrinsic size clears the resource and reloads it
     * with counter-1. From the default 5, this means reloads at 4, 3, 2, 1 and 0. The load at 0 is
     * only logged, so no action is called for it.
     */
    public static void setDrawable(final Map<String,Drawable> cache, final String url,final int width,final int height,final Action action,final int counter){
		final Drawable res = cache.get(url);
		if(res == null){
			try {
				BaseAppHelper.getResourceManager().loadData(url, new DataLoadCallback() {
					
					@Override
					public void onLoad(InputStream data, File file,
							Date lastModified, boolean newlyLoaded) {
						try {
							// The drawable is decoded from the cached file, not from the stream,
							// so the stream is closed first. The second close in finally is
							// harmless through safeClose.
							com.talreria.core.Utils.safeClose(data);
							Drawable d = decodeFile(file,width,height);
							Log.i("CachingResourceManager", "loadImage finished "+url+d);
							if(counter == 0){
								Log.e(TAG, "setDrawable - unable to load file: " + url);
							}else{
								if(d == null || d.getIntrinsicHeight() < 0 || d.getIntrinsicWidth() < 0){
									BaseAppHelper.getResourceManager().clearResource(url);
									setDrawable(imagesCache, url, width, height, action,counter-1);
								}else{
									cache.put(url, d);
									action.action(d);
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "setDrawable", e);
						} finally{
						    com.talreria.core.Utils.safeClose(data);
						}
					}
					
					@Override
					public void inaccessible() {
						//ignore
					}
					
					@Override
					public void finish() {
						//ignore
					}
				}, false);
			} catch (Exception e) {
				Log.e(TAG, "image loading problems",e);
			}
		}else{
			action.fastAction(res);
		}
    }
    
    public static void setDrawable(final Activity activity, final ImageView image,final String src,final int width,final int height){
    	setDrawable(activity, image, imagesCache, src, width, height);
    }
    
    public static void setDrawable(final Activity activity, final ImageView image,final Map<String,Drawable> cache,final String src,final int width,final int height){
    	// Records the latest src for this view, keyed by its toString. fastAction applies a
    	// drawable only when the recorded src is absent or equal to its own, so a load for an
    	// earlier src does not replace a newer request's image.
    	imagesMap.put(image.toString(), src);
		setDrawable(cache, src, width, height,new Action() {
			@Override
			public void action(final Drawable d) {
				disableThreadPolicy();
				// The action callback may run off the UI thread, so setting the image is posted to
				// the activity's UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fastAction(d);
					}
				});
			}
			
			public void fastAction(Drawable d){
				String latestSrc = imagesMap.get(image.toString());
				if(latestSrc == null || latestSrc.equals(src)){
					image.setImageDrawable(d);
					imagesMap.remove(image.toString());
				}
			}
		});
    }
    
	/**
	 * Default cache for the overloads that take no map; entries are keyed by URL.
	 */
	static HashMap<String,Drawable> imagesCache = new HashMap<String,Drawable>();
	
	static HashMap<String,String> imagesMap = new HashMap<String,String>();

	/**
	 * Two passes over the file. The first reads only the bounds. The second decodes with a
	 * power-of-two sample size, halving while both halves stay at or above the target. For
	 * example, 2000x1600 toward 480x400 gives scale 4. Only a missing file makes it return null.
	 */
	private static Drawable decodeFile(File f, int width,int height){
	    BitmapDrawable b = null;
	    try {
	        if(width < 1){
	        	width = screenWidth;
	        }
	        if(height < 1){
	        	height = screenHeight;
	        }
	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // With only bounds decoded, outWidth and outHeight are filled without allocating
	        // pixels.
	        o.inJustDecodeBounds = true;

	        InputStream in = new FileInputStream(f);
	        BitmapFactory.decodeStream(in, null, o);
	        safeClose(in);

	        //Find the correct scale value. It should be the power of 2.
	        int width_tmp=o.outWidth, height_tmp=o.outHeight;
	        int scale=1;
	        while(true){
	            if(width_tmp/2 < width || height_tmp/2 < height)
	                break;
	            width_tmp/=2;
	            height_tmp/=2;
	            scale*=2;
	        }

	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        in = new FileInputStream(f);
	        b = new BitmapDrawable(BitmapFactory.decodeStream(in, null, o2));
	        safeClose(in);
	    } catch (FileNotFoundException e) {}
	    return b;
	}
	
	/**
	 * Applies permitAll to the calling thread's StrictMode policy. Throwable is caught too, so an
	 * error such as NoClassDefFoundError on a platform without StrictMode is also swallowed.
	 */
	public static void disableThreadPolicy(){
		try{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		} catch(Exception e){
			// ignore
		} catch(Throwable t){
			// ignore
		}
    }
}
