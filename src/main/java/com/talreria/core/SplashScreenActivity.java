/*
 * Unpacks the app's bundled data archive into internal storage on first run, then forwards to the
 * category list. `onResume` starts a background thread that runs `extractData` when needed.
 * `extractData` checks free space, unzips every entry with a progress bar, and retries after
 * failures. It then runs `handleMedia` and `handlePasskeys` on the extracted files. After that the
 * thread creates the manager singletons, loads the configuration and calls `initUI`, which starts
 * `ListViewActivity` once, guarded by `init`.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlDataLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SplashScreenActivity extends BaseAppActivity {
	private static final String TAG = "SplashScreenActivity";
	private ProgressBar mProgress;
	/**
	 * Created along with the activity, so the handler uses the main thread's looper. Runnables
	 * posted from the extraction thread therefore touch the progress bar on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Set by `initUI` once the list activity has been started. If `onResume` sees it true, it
	 * forwards immediately instead of initialising again.
	 */
	private boolean init = false;

	/**
	 * Returns false only when free space is too low. It returns true after a full extraction or
	 * after giving up on retries. Any exception is logged and the loop runs again, resuming after
	 * `lastSucceedFile`.
	 */
	private boolean extractData() {
		String lastSucceedFile = null;
		int tries = 0;
		while (true) {
			tries++;
			try {
				// After 40 attempts it shows a warning and returns true, so startup continues with
				// whatever was extracted.
				if (tries>40) {
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SplashScreenActivity.this, "Unable to initialise app correctly. Possibly data file corrupted. If the app will work incorrectly please reinstall the app.", Toast.LENGTH_LONG).show();
						}
					});
					return true;					
				}
				else {
					InputStream fis = getResources().openRawResource(R.raw.data);
					// This first pass reads the whole stream to get the entry count and total
					// size. That is why the resource is opened again before unzipping.
					final int[] fileCounts = getFilesToExtractCount(fis);
					File path = Environment.getDataDirectory();
		            StatFs stat = new StatFs(path.getPath());
		            long blockSize = stat.getBlockSize();
		            long availableBlocks = stat.getAvailableBlocks();
					long requiredSize = fileCounts[1];
		            long availableSize = blockSize * availableBlocks;
		            Log.i(TAG, "Needed: "+requiredSize+" available:"+availableSize);
		            // Free space must be at least twice the unpacked size. For example, 50 MB of
		            // entries needs 100 MB free. On false, `onResume` skips all further setup and
		            // the dialog's Ok button closes the activity.
		            if (availableSize<requiredSize*2) {
		            	Utils.disableThreadPolicy();
		        		runOnUiThread(new Runnable() {
							@Override
							public void run() {
		    		    		if (!isFinishing()) {
				    	    		AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
				    				builder.setMessage("You do not have enough memory to run this app. Please free memory by removing unused apps and try again.")
				    				       .setCancelable(false)
				    				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				    				           public void onClick(DialogInterface dialog, int id) {
				    				        	   SplashScreenActivity.this.finish();
				    				           }
				    				       });
				    				AlertDialog alert = builder.create();
				    				alert.show();
		    		    		}
							}
		        		});
		            	return false;
		            }

					fis = getResources().openRawResource(R.raw.data);
					
					// The bar is set up only on the first attempt. On a retry it keeps counting
					// from where the failed pass stopped.
					if (lastSucceedFile==null) {
						mProgress = (ProgressBar) findViewById(R.id.progress);
						mHandler.post(new Runnable() {
							public void run() {
								mProgress.setVisibility(View.VISIBLE);
								mProgress.setMax(fileCounts[0]);
								mProgress.setProgress(0);
							}
						});
					}
		            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis, Utils.BUFFER_SIZE_8K));
		            ZipEntry entry;
		            // after a failed attempt, skip entries up to the last one extracted successfully
		            boolean needToSkip = lastSucceedFile!=null;
		            while ((entry = zis.getNextEntry()) != null) {
		            	if (needToSkip) {
		            		if (entry.getName().equals(lastSucceedFile)) {
		            			needToSkip = false;
		            		}
		            		continue;
		            	}
		            	// Entry names are used as paths relative to the app's private files
		            	// directory.
		            	File currentFile = new File(getFilesDir(), entry.getName());
						if (entry.isDirectory()) {
							currentFile.mkdirs();
						}
						else {
							currentFile.getParentFile().mkdirs();
							FileOutputStream fos = new FileOutputStream(currentFile);
							Utils.copy(zis, fos);
							fos.close();
							// Keeps the archive's timestamp on the extracted file.
							currentFile.setLastModified(entry.getTime());
						}
						mHandler.post(new Runnable() {
							public void run() {
								mProgress.incrementProgressBy(1);
							}
						});
						// This is updated only after the file is written and progress is posted. A
						// retry therefore skips this entry and resumes with the next one.
						lastSucceedFile = entry.getName();
		            }
					zis.close();
					// Both steps read files written by the loop above, so they must run after
					// extraction completes.
					handleMedia();
					handlePasskeys();
					mHandler.post(new Runnable() {
						public void run() {
							mProgress.setVisibility(View.GONE);
						}
					});
		            // Space is measured again only for the log line.
		            stat = new StatFs(path.getPath());
		            blockSize = stat.getBlockSize();
		            availableBlocks = stat.getAvailableBlocks();
		            availableSize = blockSize * availableBlocks;
					Log.i(TAG, "Finished: free space available:"+availableSize);
					return true;
				}
			}
			catch(Exception e) {
				Log.e(TAG, "init error", e);
			}
		}
	}

	/**
	 * Reads the extracted index, a map from file name to its ETag and Content-Type. Each listed
	 * file is stored through `DownloadManager` and then its extracted copy is deleted.
	 */
	private void handleMedia() throws FileNotFoundException, Exception {
		File indexFile = new File(getFilesDir(), "index.plist");
		InputStream is = new FileInputStream(indexFile);
		XmlDataLoader xmlLoader = new XmlDataLoader();
		HashMap<String, ?> data = xmlLoader.parse(is);
		Utils.safeClose(is);
		DownloadManager dm = DownloadManager.getInstance(getApplicationContext());
        for (Map.Entry<String, ?> el : data.entrySet()) {
        	String fileName = el.getKey();
        	HashMap<String, ?> elData = (HashMap<String, ?>) el.getValue();
        	String etag = (String) elData.get("ETag");
        	String contentType = (String) elData.get("Content-Type");
        	// Keeps only the major type, so "image/jpeg" becomes "image". A value without a slash,
        	// or null, passes through unchanged.
        	if (contentType!=null  &&  contentType.contains("/")) {
        		contentType = contentType.substring(0, contentType.indexOf("/"));
        	}
        	String filePath = Utils.convertUrlToFilePath(fileName);
			File file = Utils.getResourceFile(getApplicationContext(), filePath);
        	dm.save(fileName, contentType, etag, file);
        	// The extracted copy is removed right after `save`, because `DownloadManager` now
        	// holds the stored version.
        	file.delete();
        }
	}

	/**
	 * The passkeys file is optional. Each `<string>` element directly inside an `<array>` is saved
	 * as one `Passkey`, whose key is the string element's text node.
	 */
	private void handlePasskeys() throws FileNotFoundException, Exception {
		File passkeysFile = new File(getFilesDir(), "Passkeys.plist");
		if (passkeysFile.exists()) {
			InputStream is = new FileInputStream(passkeysFile);
			XmlDataLoader xmlLoader = new XmlDataLoader();
			NodeList arrays = xmlLoader.loadXmlResourceContent(is).getElementsByTagName("array");
			// The whole file is read by now, so the stream is closed before the keys are stored.
			Utils.safeClose(is);
			PasskeysManager pm = PasskeysManager.getInstance(getApplicationContext());
			for (int i = 0; i < arrays.getLength(); i++) {
				Node node = arrays.item(i);
				String nodeName = node.getNodeName();
				if ("array".equals(nodeName)) {
					NodeList childNodes = node.getChildNodes();
					for (int j = 0; j < childNodes.getLength(); j++) {
						Node innerNode = childNodes.item(j);
						String innerNodeName = innerNode.getNodeName();
						if ("string".equals(innerNodeName)) {
							String key = innerNode.getFirstChild().getNodeValue();
							Passkey passkey = new Passkey();
							passkey.setKey(key);
				        	pm.savePasskey(passkey);
						}
					}
				}
			}
		}
	}

    /**
     * Returns {entry count, sum of uncompressed sizes}. The sum is kept in an int. Counting stops
     * early if the activity is finishing, so the totals can be partial.
     */
    private int[] getFilesToExtractCount(InputStream fis) throws Exception {
        ZipEntry ze;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis, Utils.BUFFER_SIZE_8K));
        int[] res = new int[] {0, 0};
		while ((ze = zis.getNextEntry()) != null  &&  !isFinishing()) {
        	res[0]++;
        	res[1] = (int) (res[1] + ze.getSize());
		}
		zis.close();
        return res;
    }

    @Override
    protected void onCreate(final android.os.Bundle savedInstanceState) {
		try {
	        super.onCreate(savedInstanceState);
	        Log.i(TAG, getString(R.string.app_name)+"_v2.1");
			// Screen tuning failures are swallowed so the content view is still set.
			try {
				// Forces density to screen width over 320. For example, a 640-pixel-wide screen
				// gets density 2.0.
				getResources().getDisplayMetrics().density = Utils.getScreenWidth(this)/320f;
		        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
				Utils.initScreenParams(this);
			} catch (Throwable e) {
			}
	        setContentView(R.layout.splash_screen);
		}
		catch(Exception e) {
			Utils.sendExceptionToDeveloper(this, e);
		}
    }
    
    @Override
    protected void onResume() {
		try {
	        super.onResume();
	        if (!init) {
				BaseAppHelper.getResourceManager();
				// Extraction and manager setup do disk work, so they run off the UI thread.
				new Thread() {
					public void run() {
			    		boolean initedSuccessfully = true;
			            final boolean firstRun = Utils.isFirstRun(SplashScreenActivity.this);
		                if (firstRun) {
		                	// On later runs nothing is extracted and `initedSuccessfully` stays
		                	// true.
		                	initedSuccessfully = extractData();
		                }
		                if (initedSuccessfully) {
		                	BookmarkManager.getInstance(SplashScreenActivity.this);
							DownloadManager.getInstance(SplashScreenActivity.this);
							NotesManager.getInstance(SplashScreenActivity.this);
							PasskeysManager.getInstance(SplashScreenActivity.this);
				        	// This is reached only when extraction did not report low space. A
				        	// null configuration leaves the splash screen showing.
				        	final ApplicationConfiguration ac = getApplicationConfiguration(firstRun);
				            if (ac!=null) {
				        		initUI(ac);
				            }
		                }
					};
				}.start();
	        }
	        else {
				// Reached on resume after `initUI` already ran. It forwards straight to the list
				// without a new thread.
				Intent showCategoryIntent = new Intent(SplashScreenActivity.this, ListViewActivity.class);
				showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				showCategoryIntent.putExtra("start", Boolean.TRUE);		            
				startActivity(showCategoryIntent);
				finish();
	        }
		}
		catch(Exception e) {
			Utils.sendExceptionToDeveloper(this, e);
		}
    }
    
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		// The `init` flag makes sure the list is started only once, and never while the activity
		// is already closing.
		if (!init  &&  !isFinishing()) {
			 init = true;
			Intent showCategoryIntent = new Intent(SplashScreenActivity.this, ListViewActivity.class);
			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showCategoryIntent.putExtra("start", Boolean.TRUE);		            
			startActivity(showCategoryIntent);
			finish();
		}
	}

}
