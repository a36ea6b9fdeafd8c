package com.talreria.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.talreria.core.R;
import com.talreria.core.ToolsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for adapters which show list to choose from and that could be selected delete
 *
 */
public abstract class BaseToolsAdapter extends BaseAdapter implements ToolsAdapter, View.OnClickListener {

	private ToolsActivity toolsActivity;
	private LayoutInflater inflater;
	private List<Integer> checkedItems;
	private Context context;

	public ToolsActivity getToolsActivity() {
		return toolsActivity;
	}

	public List<Integer> getCheckedItems() {
		return checkedItems;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Default constructor.
	 * @param activity
	 * 		current activity
	 */
	public BaseToolsAdapter(ToolsActivity activity) {
		super();
		// The activity is kept both as the ToolsActivity and as the plain Context used by
		// subclasses.
		toolsActivity = activity;
		inflater = (LayoutInflater) toolsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		checkedItems = new ArrayList<Integer>();
		context = activity;
	}

	/**
	 * Inflates (or reuses) the row view and binds its selection checkbox to the given position.
	 */
	public View getView(int resId, int position, View convertView, ViewGroup parent) {

		View v;

		if (convertView != null) {
			v = convertView;
		} else {
			v = inflater.inflate(resId, parent, false);
			// The listener is set only on newly inflated rows; reused rows keep the one set here.
			v.findViewById(R.id.check).setOnClickListener(this);
		}

		CheckBox cb = (CheckBox) v.findViewById(R.id.check);
		// The tag is updated on every bind because a recycled row may now show a different
		// position.
		cb.setTag(position);
		// Checked state comes from checkedItems, not from the view, so recycled rows show the
		// right state.
		cb.setChecked(checkedItems.contains(position));
		return v;
	}

	/** {@inheritDoc} */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Clicking a row clears every selection and unchecks only the rows now on screen;
		// off-screen rows are correct through getView.
		checkedItems.clear();
		for (int i = 0; i < parent.getChildCount(); i++) {
			CheckBox cb = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
			if (cb != null) {
				cb.setChecked(false);
			}
		}
	}

	/** {@inheritDoc} */
	public void onClick(View v) {
		CheckBox cb = (CheckBox) v;

		if (cb.isChecked()) {
			// Positions are stored as boxed Integers so remove matches by value, not by index.
			checkedItems.add((Integer) cb.getTag());
		} else {
			// The cast to Integer makes this remove(Object), removing the value instead of the
			// element at that index.
			checkedItems.remove((Integer) cb.getTag());
		}
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Removing all selected entries
	 */
	public void removeSelectedEntries() {
		// Removing from the highest position down keeps the lower positions valid while items are
		// removed.
		Collections.sort(checkedItems, Collections.reverseOrder());
		for (Integer entryPos : checkedItems) {
			removeItem(entryPos);
		}
		checkedItems.clear();

		notifyDataSetChanged();
	}

	/** {@inheritDoc} */
	public int getSelectedCount() {
		// Equals the number of checked boxes, since each box click adds or removes exactly its own
		// position.
		return checkedItems.size();
	}
	/**
	 * Abstract method to remove single item.
	 * @param entryPos
	 * 		entry position in list
	 */
	public abstract void removeItem(Integer entryPos);


}
