package com.talreria.core.ui.adapter;

import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Adapter for {@link android.widget.ListView} that uses raw data (e.g. entries {@link com.talreria.core.model.ToolsEntry} or {@link com.talreria.core.model.DownloadedFile}) for constructing views.
 */
public interface ToolsAdapter extends AdapterView.OnItemClickListener, ListAdapter {

	/**
	 * Adds new element to list.
	 */
	public void addNew();

	/**
	 * Checks whether it's possible to add new elements to list.
	 * @return true if it's possible, otherwise false and an appropriate UI action
	 * should be taken to allow user to add new element.
	 */
	public boolean isAddingPossible();


	/**
	 * @return Number of selected entries.
	 */
	int getSelectedCount();
	
	/**
	 * @return Name of selected entries. Can be used only if only one entry was selected.
	 */
	String getSelectedEntryName();
	
	/**
	 * Remove all selected entries.
	 */
	void removeSelectedEntries();
	
	/**
	 * Get new entries to view. 
	 */
	void update ();
}
