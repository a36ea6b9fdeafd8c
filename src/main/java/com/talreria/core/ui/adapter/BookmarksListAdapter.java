package com.talreria.core.ui.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.ToolsActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.resources.BookmarkManager;

import java.util.ArrayList;

/**
 * Bookmark adapter to show list of bookmarks
 *
 */
public class BookmarksListAdapter extends BaseToolsAdapter {

	private ArrayList<Bookmark> bookmarks;
	private ApplicationConfiguration ac;

	public BookmarkManager getBookmarkManager(){
		return BookmarkManager.getInstance(getToolsActivity());
	}

	/**
	 * Default constructor. 
	 * @param activity
	 * 		current activity
	 */
	public BookmarksListAdapter(ToolsActivity activity) {
		super(activity);
		// The list is taken once here and refreshed only by update.
		bookmarks = getBookmarkManager().getAllBookmarks();
		ac = activity.getApplicationConfiguration();
	}

	/** {@inheritDoc} */
	@Override
	public int getCount() {
		return bookmarks.size();
	}

	/** {@inheritDoc} */
	@Override
	public Bookmark getItem(int position) {
		return bookmarks.get(position);
	}

	/** {@inheritDoc} */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class binds the checkbox; this method only styles and fills the text fields.
		LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);

		Bookmark item = getItem(position);

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		if(tf != null){
			title.setTypeface(tf);
		}
		// A font size of 0 means no size is configured, and the layout default is kept.
		if(ac.getTableCellPrimaryFontPoints() != 0){
			title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		}
		title.setText(item.getTitle());

		TextView summary = (TextView) v.findViewById(R.id.summary);
		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if(stf != null){
			summary.setTypeface(stf);
		}
		if(ac.getTableCellSecondaryFontPoints() != 0){
			summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
		}
		summary.setText(item.getSummary());

		return v;
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Nothing - adding new bookmarks is not possible
	 */
	@Override
	public void addNew() {
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Returns false - adding new bookmarks is not possible
	 */
	@Override
	public boolean isAddingPossible() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Clicking a row clears all selections before opening the bookmark.
		super.onItemClick(parent, v, position, id);

		Bookmark b = getItem(position);
		getToolsActivity().showEntry(b.getId());
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Reloads bookmarks from the bookmark manager and notifies adapter that dataset was changed.
	 */

	@Override
	public void update() {
		bookmarks = getBookmarkManager().getAllBookmarks();
		notifyDataSetChanged();
	}

	/** {@inheritDoc} */
	@Override
	public void removeItem(Integer entryPos) {
		// The bookmark is removed from the manager by id and from the local list by object,
		// keeping both in step.
		Bookmark b = getItem(entryPos);
		getBookmarkManager().removeBookmark(b.getId());
		bookmarks.remove(b);
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Returns first selected bookmark name
	 */
	@Override
	public String getSelectedEntryName() {
		// Assumes at least one item is selected; with none, get(0) throws.
		return getItem(getCheckedItems().get(0)).getTitle();
	}

}
