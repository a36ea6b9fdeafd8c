/*
 * Shows a web page in a WebView. onCreate sets up the base UI, JavaScript, the app's user agent
 * and zoom, and onResume loads the URL from the "url" intent extra. Loading starts in onCreate and
 * ends when the WebViewClient reports the page finished or when the screen pauses.
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentHeader;

public class BrowseActivity extends BaseAppActivity {

	private static final String TAG = "BrowseActivity";
	
	public static final String URL_PARAM = "url";

	@Override
	public void onCreate(Bundle savedInstanceState) { // Lifecycle
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse);
		startLoading();

		// If no configuration is cached yet, initUI runs later through the callback that
		// getApplicationConfiguration hands to the helper.
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if(applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}

        WebView contentView = (WebView) findViewById(R.id.contentWebView);
        contentView.getSettings().setUserAgentString(App.userAgent);
        // enable Javascript
        contentView.getSettings().setJavaScriptEnabled(true);
        
	    // Without a CONTENT_HEADER extra, the WebView's zoom settings stay at their defaults.
	    ContentHeader contentHeader = (ContentHeader) getIntent().getSerializableExtra("CONTENT_HEADER");
		if (contentHeader != null) {
	        if (contentHeader.isForZoom()) {
	        	contentView.getSettings().setSupportZoom(true);
	        	contentView.getSettings().setBuiltInZoomControls(true);
	        } else {
	        	contentView.getSettings().setSupportZoom(false);	
	        }
	    }
        
        contentView.setWebViewClient(new WebViewClient() {
              @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) { 
            	  // The default result lets this WebView load followed links itself rather than
            	  // passing them to another app.
            	  return super.shouldOverrideUrlLoading(view, url);
              }

              @Override
              public void onPageFinished(WebView view, String url) {
                  super.onPageFinished(view, url);
                  finishLoading();
              }
        });		
        
        
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			initBaseUI(applicationConfiguration);
			
		} catch (Exception e) {
		    Log.e(TAG, "init activity", e);
		}
		
	}


	
	@Override
	protected void onResume() { // Lifecycle
		super.onResume();
		// The URL is loaded on every resume, so returning to this screen reloads the page.
		String url = getIntent().getStringExtra(URL_PARAM);


		WebView webView = (WebView) findViewById(R.id.contentWebView);
		webView.getSettings().setUserAgentString(App.userAgent);
		webView.loadUrl(url);
	}

}
