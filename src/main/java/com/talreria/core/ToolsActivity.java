/*
 * Lists one briefcase tool (bookmarks, notes, documents or passkeys), chosen by an intent extra.
 * `initUI` picks the title, background and matching `ToolsAdapter`, and `initContentListUI` binds
 * that adapter to the list and styles the list and its empty view. The options menu offers add and
 * delete. Delete is enabled only when entries are selected, and it asks for confirmation before
 * removing them through the adapter.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.ui.adapter.BookmarksListAdapter;
import com.talreria.core.ui.adapter.FilesListAdapter;
import com.talreria.core.ui.adapter.NotesListAdapter;
import com.talreria.core.ui.adapter.PasskeysListAdapter;
import com.talreria.core.ui.adapter.ToolsAdapter;

public class ToolsActivity extends BaseAppActivity {
	public static final String TOOLS_ACTION_PARAM = "toolsActionParam";

	/**
	 * This is null until `initUI` builds it, and it stays null for an unknown tool. `onResume`
	 * uses it to tell first display from a refresh.
	 */
	protected ToolsAdapter adapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tools_view);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// The first resume builds the UI from configuration. Later resumes only refresh the
    	// existing adapter's data.
    	if (adapter==null) {
    		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
    		if (applicationConfiguration!=null) {
    			initUI(applicationConfiguration);
    		}
    	}
    	else {
    		adapter.update();
    	}
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

	@Override
	public void initUI(final ApplicationConfiguration applicationConfiguration) {
		try {
			RelativeLayout header = (RelativeLayout) findViewById(R.id.headerContainer);
			Drawable navigationBarDrawable = getNavigationBarDrawable(applicationConfiguration);
			header.setBackgroundDrawable(navigationBarDrawable);
			
			String toolsAction = getIntent().getStringExtra(TOOLS_ACTION_PARAM);
			if (toolsAction==null) {
				// The extra defaults to the bookmarks tool when absent.
				toolsAction = "Bookmarks";
			}

			TextView toolsTitle = (TextView)findViewById(R.id.toolsTitle);
	        // The action string is also the key into the briefcase items for the title here and
	        // the background below.
	        String title = applicationConfiguration.getBriefcaseItems().get(toolsAction).getTitle();
			toolsTitle.setText(title);
	
			// An unrecognised action leaves adapter null; the list then has no adapter and no
			// menu is shown.
			if (toolsAction.equals("Bookmarks")) {
				adapter = new BookmarksListAdapter(this);
			}
			else if (toolsAction.equals("Notes")) {
				adapter = new NotesListAdapter(this);
			}
			else if (toolsAction.equals("Documents")) {
				adapter = new FilesListAdapter(this);
			}
			else if (toolsAction.equals("Passkeys")) {
				adapter = new PasskeysListAdapter(this);
			}
			
			String backgroundUrl = applicationConfiguration.getBriefcaseItems().get(toolsAction).getBackgroundImageSrc();
			
			initContentListUI(applicationConfiguration, backgroundUrl);
		} catch (Exception e) {
			// Any failure during setup is logged, leaving the screen partly initialised.
			Log.e("bug", "init activity", e);
		}
	}

	private void initContentListUI(ApplicationConfiguration ac, String backgroundUrl) {
		final ListView contentListView = (ListView) findViewById(R.id.contentListView);
        int bgColor = Utils.getColorValue(ac.getTableCellColor());
        contentListView.setCacheColorHint(bgColor);
        contentListView.setBackgroundColor(bgColor);
		contentListView.setSelector(new PaintDrawable(getResources().getColor(R.color.selector_color)));
		contentListView.setAdapter(adapter);
		// The adapter also serves as the item click listener, so taps go to the same object that
		// holds the selection.
		contentListView.setOnItemClickListener(adapter);

		final TextView emptyView = (TextView) findViewById(R.id.empty);
			emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
			Typeface tf = Utils.getTypeface(ToolsActivity.this, ac.getTableCellPrimaryFontName());
			if (null != tf) {
				emptyView.setTypeface(tf);
			}
			// A point size of 0 means none is configured, and the default text size is kept.
			if(ac.getTableCellPrimaryFontPoints() != 0) {
				emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
			}
	        emptyView.setBackgroundColor(bgColor);
		
		contentListView.setEmptyView(emptyView);

        // A background image is loaded only for a non-empty URL. Otherwise the solid cell colour
        // set above stays.
        if (backgroundUrl!=null  &&  backgroundUrl.length()>0) {
        	// The list's current width and height are passed as the target size.
        	Utils.setDrawable(backgroundUrl, contentListView.getWidth(), contentListView.getHeight(), new Utils.Action() {
        		@Override
				public void action(final Drawable d) {
        			Utils.disableThreadPolicy();
        			runOnUiThread(new Runnable() {
						@Override
						public void run() {
		        			contentListView.setBackgroundDrawable(d);
		        			// A transparent cache colour hint is needed once the background
		        			// is an image, otherwise scrolling paints over it with the solid
		        			// colour.
		        			contentListView.setCacheColorHint(Color.TRANSPARENT);
		        			emptyView.setBackgroundDrawable(d);
						}
					});
				}
        		@Override
				public void fastAction(Drawable d) {
        			// Same updates as `action`, made directly when the caller is already able to
        			// touch views.
        			contentListView.setBackgroundDrawable(d);
        			contentListView.setCacheColorHint(Color.TRANSPARENT);
        			emptyView.setBackgroundDrawable(d);
				}
			});
        }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tools, menu);
		final ListView contentListView = (ListView) findViewById(R.id.contentListView);
		ToolsAdapter adapter = (ToolsAdapter) contentListView.getAdapter();
		// Without an adapter (an unknown tool, or no configuration yet) there is no menu.
		if (adapter == null) {
			return false;
		}
		if (!adapter.isAddingPossible()) {
			// The add entry is dropped for tools whose adapter does not allow new items.
			menu.removeItem(R.id.add_menu);
		}
		return true;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	        super.onPrepareOptionsMenu(menu);
	        // Delete is greyed out until at least one entry is selected. This runs before each
	        // display of the menu.
	        menu.findItem(R.id.delete_menu).setEnabled(adapter.getSelectedCount()!=0);
	        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
	    return onMenuItemSelected(menuItemId);
	}
	
	/**
	 * Returns false for ids it does not handle, so other handlers can act on them.
	 */
	protected boolean onMenuItemSelected(int menuItemId) {
    	boolean handled = true;
    	final ListView contentListView = (ListView) findViewById(R.id.contentListView);
		final ToolsAdapter adapter = (ToolsAdapter) contentListView.getAdapter();
		if (menuItemId == R.id.add_menu) {
			adapter.addNew();
	    } else
	    // Handle item selection
	    if (menuItemId == R.id.delete_menu) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	String title;
		    // One selection names the entry in the prompt. Otherwise the count is shown, for
		    // example "3" when three are selected.
		    if (adapter.getSelectedCount() == 1) {
		    	title = getString(R.string.removeEntryDialogTitle, adapter.getSelectedEntryName());
		    }else {
		    	title = getString(R.string.removeEntriesDialogTitle, adapter.getSelectedCount());
		    }
			builder.setMessage(title)
			       .setCancelable(false)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               // Entries are removed only on Yes. No just closes the dialog.
			               adapter.removeSelectedEntries();
			           }
			       })
			       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
	    } else {
	    	handled = false;
	    }
		return handled;
	}
}
