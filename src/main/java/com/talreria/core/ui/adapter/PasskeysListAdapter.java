package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.EditPasskeyActivity;
import com.talreria.core.R;
import com.talreria.core.ToolsActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.util.List;

/**
 * Passkeys adapter to show list of the passkeys that are not hidden
 *
 */
public class PasskeysListAdapter extends BaseToolsAdapter {

	/**
	 * Only passkeys that are not hidden. Positions, counts and removals all refer to this visible
	 * list.
	 */
	private List<Passkey> passkeys;
	private ApplicationConfiguration ac;

	public PasskeysManager getPasskeysManager(){
		return PasskeysManager.getInstance(getToolsActivity());
	}

	/**
	 * Default constructor. 
	 * @param activity
	 * 		current activity
	 */
	public PasskeysListAdapter(ToolsActivity activity) {
		super(activity);
		// Read once here and re-read only by update().
		passkeys = getPasskeysManager().getVisiblePasskeys();
		ac = activity.getApplicationConfiguration();
	}

	/** {@inheritDoc} */
	@Override
	public int getCount() {
		return passkeys.size();
	}

	/** {@inheritDoc} */
	@Override
	public Passkey getItem(int position) {
		return passkeys.get(position);
	}

	/** {@inheritDoc} */
	@Override
	public long getItemId(int position) {
		// Ids are positions and change when an earlier passkey is removed.
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);

		Passkey item = getItem(position);

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		if(tf != null){
			title.setTypeface(tf);
		}
		if(ac.getTableCellPrimaryFontPoints() != 0){
			title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		}
		// The key serves as the row text and as the selected entry name.
		title.setText(item.getKey());

		// A passkey has no second line.
		v.findViewById(R.id.summary).setVisibility(View.GONE);

		return v;
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Opens the passkey editor with a new passkey
	 */
	@Override
	public void addNew() {
		showPasskey(new Passkey());
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Returns true - new passkeys can be entered
	 */
	@Override
	public boolean isAddingPossible() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);

		showPasskey(getItem(position));
	}

	private void showPasskey(Passkey passkey) {
		Intent editIntent = new Intent(getToolsActivity(), EditPasskeyActivity.class);
		// The passkey reaches the editor as an intent extra, not as this object.
		editIntent.putExtra(EditPasskeyActivity.PASSKEY_PARAM, passkey);
		getToolsActivity().startActivity(editIntent);
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Reloads passkeys from the passkeys manager and notifies adapter that dataset was changed.
	 */
	@Override
	public void update() {
		passkeys = getPasskeysManager().getVisiblePasskeys();
		notifyDataSetChanged();
	}

	/** {@inheritDoc} */
	@Override
	public void removeItem(Integer entryPos) {
		// The passkey is looked up before it is removed from the manager and the list, so both
		// removals act on the same object.
		Passkey p = getItem(entryPos);
		getPasskeysManager().removePasskey(p);
		passkeys.remove(p);
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Returns first selected passkey
	 */
	@Override
	public String getSelectedEntryName() {
		// At least one item must be checked. Only the first checked passkey is named.
		return getItem(getCheckedItems().get(0)).getKey();
	}

}
