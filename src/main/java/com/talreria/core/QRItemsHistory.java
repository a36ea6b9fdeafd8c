/*
 * Lists the stored QR items and lets the user open one or clear the whole history from the options
 * menu. The list, its empty view and its colours are set up from the application configuration,
 * and only when one is available. A tap sends the chosen item to ViewQRItem, marked as coming from
 * history, and passes on this screen's CONTENT_HEADER extra. Clearing removes the items from
 * QRManager's store and then empties the adapter, so the list and the store agree.
 */
package com.talreria.core;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.QRItem;
import com.talreria.core.resources.QRManager;
import com.talreria.core.ui.adapter.QRItemsHistoryListAdapter;

public class QRItemsHistory extends BaseAppActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.qr_items_history);

        ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
        if(applicationConfiguration != null) {
            initUI(applicationConfiguration);
        }
    }

	@Override
	public void initUI(ApplicationConfiguration ac) {
		 try {
	            initBaseUI(ac);
	            ListView lv = (ListView) findViewById(R.id.contentListView);
	            TextView emptyView = (TextView)findViewById(R.id.empty);

	            // The empty-view text follows the configuration's primary table text colour, font
	            // and size.
	            emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));

	            Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
	            if(tf != null) {
	                emptyView.setTypeface(tf);
	            }
	            // A size of 0 keeps the layout's own text size.
	            if(ac.getTableCellPrimaryFontPoints() != 0) {
	                emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
	            }
	            lv.setEmptyView(emptyView);
				lv.setAdapter(new QRItemsHistoryListAdapter(this, ac));
				// The same colour serves as cache hint and background, so the list shows no other
				// colour while scrolling.
				final int bgColor = Utils.getColorValue(ac.getTableCellColor());
				lv.setCacheColorHint(bgColor);
				lv.setBackgroundColor(bgColor);
				lv.setOnItemClickListener(this);
				
				emptyView.setBackgroundColor(bgColor);
	        } catch(Exception e) {
	            Log.e("bug", "init activity", e);
	        }
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v,
			int position, long id) {
		// position indexes the adapter directly, since no header views are added to this list.
		QRItemsHistoryListAdapter adapter = (QRItemsHistoryListAdapter)((ListView) findViewById(R.id.contentListView)).getAdapter();
		
		QRItem item = adapter.getItem(position);
		
		Intent viewQRItemIntent = new Intent(this, ViewQRItem.class);
		viewQRItemIntent.putExtra(ViewQRItem.QR_ITEM_PARAM_NAME, item);
		// Marks the item as opened from history; the header extra is forwarded as it is and is
		// null when this screen did not receive one.
		viewQRItemIntent.putExtra(ViewQRItem.FROM_HISTORY_PARAM_NAME, Boolean.TRUE);
		viewQRItemIntent.putExtra("CONTENT_HEADER", getIntent().getSerializableExtra("CONTENT_HEADER"));
		startActivity(viewQRItemIntent);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.qr_history, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		QRItemsHistoryListAdapter adapter = (QRItemsHistoryListAdapter)((ListView) findViewById(R.id.contentListView)).getAdapter();
		// The adapter is missing when initUI never ran or failed before setAdapter; that case
		// counts as 0.
		int count = adapter == null ? 0 : adapter.getCount();
				
		MenuItem clearItem = menu.findItem(R.id.clear_menu);
		// Clearing is disabled while the history is empty or not shown yet (no configuration).
		clearItem.setEnabled(count > 0);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.clear_menu) {
			// The stored items are cleared first and then the adapter, so the list matches the now
			// empty store.
			QRManager.getInstance(this).clearQRItems();
			
			QRItemsHistoryListAdapter adapter = (QRItemsHistoryListAdapter)((ListView) findViewById(R.id.contentListView)).getAdapter();
			adapter.clear();
		}
        
        // Returns true for every menu item, so the base class never handles a selection here.
        return true;
	}
	
    
}
