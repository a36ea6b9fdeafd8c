/*
 * Shows a postcard's templates as a row of 300x300 thumbnails and opens `PostcardActivity` for the
 * one tapped. `onCreate` reads the postcard id from the intent, loads that content item
 * asynchronously, and splits its detail text on commas into image URLs. It loads each URL into an
 * `ImageView` and adds it to the `templates` layout.
 */
package com.talreria.core;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

public class TemplateActivity extends BaseAppActivity {

	public static final String POSTCARD_ID = "postcardId";

	/**
	 * Guards against the load callback firing more than once, which would add the thumbnails
	 * twice.
	 */
	private boolean calledOnce = false;

	private LinearLayout templates;

	private ContentItem contentItem; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.templates);
		templates = (LinearLayout) findViewById(R.id.templates);
		
		String postcardId = getIntent().getStringExtra(POSTCARD_ID);
		
		templates.removeAllViews();
		// With no postcard id the layout is left empty and nothing is loaded.
		if (postcardId!=null) {
			try {
				startLoading();
				String sessionId = getSessionId();
		    	BaseAppHelper.getResourceManager().getContentItem(sessionId, postcardId, new XmlResourceLoadedCallback<ContentItem>() {
					@Override
					public void xmlResourceLoaded(ContentItem resource) {
						contentItem = resource;
				        final String contentDetail = contentItem.getContentDetail().trim();
				        if (!calledOnce) {
				        	calledOnce = true;
	        		        // Only the whole detail string is trimmed. For "a.png, b.png" the
	        		        // second URL keeps its leading space.
	        		        final String [] imageURLs = contentDetail.split(",");
							Utils.disableThreadPolicy();
				        	runOnUiThread(new Runnable() {
								@Override
								public void run() {
						        	for (int i = 0;i<imageURLs.length;i++) {
						                final int j = i;
			        					final int width = 300, height = 300;
					        			Utils.setDrawable(imageURLs[i], width, height, new Utils.Action() {
					        				@Override
											public void action(final Drawable d) {
												// Hands the drawable to the UI thread and reuses
												// `fastAction` to build the view there.
												Utils.disableThreadPolicy();
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														fastAction(d);
													}
												});
											};
					        				@Override
											public void fastAction(Drawable d) {
					        					ImageView imageView = new ImageView(TemplateActivity.this);
					        					imageView.setImageDrawable(d);
					        					imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
					        					imageView.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														Intent intent = new Intent(TemplateActivity.this, PostcardActivity.class);
														// `j` is a per-iteration copy of the index, so each
														// thumbnail opens its own URL.
														intent.putExtra("imageURL", imageURLs[j]);
														startActivity(intent);
													}
												});
					        					
					        					templates.addView(imageView);
					        					// `finishLoading` runs once per thumbnail added, not
					        					// once after all of them.
					        					finishLoading();
											};
										});
						        	}
								}
							});
				        }
					}
		    	});
	
			} catch (Exception e) {
				Log.e("BaseAppActivity", "onCreate", e);
				Utils.sendExceptionToDeveloper(this, e);
				// Stops the loading indicator here because no callback will run after the failure.
				finishLoading();
			}
		}
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
	}
}
