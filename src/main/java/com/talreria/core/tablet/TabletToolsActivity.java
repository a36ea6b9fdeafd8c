/*
 * A tablet version of the tools screen with on-screen add and delete buttons; when an entry is
 * chosen, its cid is handed back to the starting activity as a result.
 */
package com.talreria.core.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talreria.core.R;
import com.talreria.core.ToolsActivity;
import com.talreria.core.model.ApplicationConfiguration;

public class TabletToolsActivity extends ToolsActivity {
	
	/**
	 * Extra key under which showEntry returns the cid; MainActivity reads the same key.
	 */
	public static final String CID = "CID";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	findViewById(R.id.add_action).setOnClickListener(this);
    	findViewById(R.id.delete_action).setOnClickListener(this);
    }
    
    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration)
	{
    	super.initUI(applicationConfiguration);
    	
        // The add button is shown only when the adapter reports that adding is possible.
        findViewById(R.id.add_action).setVisibility(adapter.isAddingPossible() ? View.VISIBLE : View.GONE);
	}

    public void showEntry(String cid) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(CID, cid);
		// RESULT_OK is needed for MainActivity to act on the cid; finishing then returns to it.
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.delete_action) {
			// Delete does nothing while no item is selected.
			if (adapter.getSelectedCount() == 0) return;
			onMenuItemSelected(R.id.delete_menu);
		}
		else if (v.getId() == R.id.add_action) {
			onMenuItemSelected(R.id.add_menu);
		}
	}
}
