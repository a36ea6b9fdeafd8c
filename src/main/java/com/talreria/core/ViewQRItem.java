/*
 * Shows the text of a scanned QR item passed in the intent and offers actions by its type. URI
 * results get email and open-in-browser buttons, and other results get email and web search. The
 * history menu item returns to the QR history list, either by finishing when opened from it or by
 * starting it.
 */
package com.talreria.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.result.ParsedResultType;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.QRItem;

public class ViewQRItem extends BaseAppActivity implements View.OnClickListener {
	/**
	 * Intent extra key under which the serialized `QRItem` is expected. `getQrItem` reads it back
	 * on every resume and click.
	 */
	public static String QR_ITEM_PARAM_NAME = "QRItem";
	public static String FROM_HISTORY_PARAM_NAME = "FromHistory";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qr_item_view);

		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.browse).setOnClickListener(this);
		findViewById(R.id.search).setOnClickListener(this);
		
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration!=null) {
			initUI(applicationConfiguration);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Content and button visibility are refreshed on each resume from the intent's item.
		QRItem item = getQrItem();
		((TextView)findViewById(R.id.content)).setText(item.getContent());
		// The stored type is compared with the zxing `ParsedResultType` name. Only URI shows
		// Browse, and every other type shows Search instead.
		if (ParsedResultType.URI.toString().equals(item.getType())) {
			findViewById(R.id.email).setVisibility(View.VISIBLE);
			findViewById(R.id.browse).setVisibility(View.VISIBLE);
			findViewById(R.id.search).setVisibility(View.GONE);
		}
		else {
			Log.i("ViewQRItem", "type: "+item.getType());
			findViewById(R.id.email).setVisibility(View.VISIBLE);
			findViewById(R.id.browse).setVisibility(View.GONE);
			findViewById(R.id.search).setVisibility(View.VISIBLE);
		}
		
	}
	
	private QRItem getQrItem() {
		return (QRItem) getIntent().getSerializableExtra(QR_ITEM_PARAM_NAME);
	}

	@Override
	public void onClick(View v) {
		QRItem qrItem = getQrItem();
		String content = qrItem.getContent();
		if (v.getId() == R.id.email) {
			// Shares the content by email with an empty recipient and the QR code string as
			// subject.
			Utils.sendEmail(this, "", getString(R.string.qrCode), content);
		}
		else
		if (v.getId() == R.id.browse) {
			final Intent browseIntent = new Intent(this, BrowseActivity.class);
			// Passes the caller's CONTENT_HEADER extra through to the browser screen unchanged.
			browseIntent.putExtra("CONTENT_HEADER", getIntent().getSerializableExtra("CONTENT_HEADER"));
			if (!content.startsWith("http://") && !content.startsWith("https://")) {
				content = "http://"+content;
			}
			browseIntent.putExtra("url", content);
			startActivity(browseIntent);
		}
		else
		if (v.getId() == R.id.search) {
			final Intent browseIntent = new Intent(this, BrowseActivity.class);
			// The content is URL-encoded so spaces and symbols survive as a single query
			// parameter.
			browseIntent.putExtra("url", "http://www.google.com/search?q="+Uri.encode(content));
			startActivity(browseIntent);
		}
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			initBaseUI(applicationConfiguration);
		} catch (Exception e) {
			Log.e("ViewQRItem", "initUI", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.qr, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		
		boolean handled = true;
		if (menuItemId == R.id.history_menu) {
			// When opened from the history list, finishing returns there instead of stacking a
			// second history screen.
			if (getIntent().getBooleanExtra(FROM_HISTORY_PARAM_NAME, false)) {
				finish();
			}
			else {
				final Intent showQRItemsHistory = new Intent(this, QRItemsHistory.class);
				startActivity(showQRItemsHistory);			
				finish();
			}
		}
		else {
			handled = false;
		}
		return handled;
	}
}
