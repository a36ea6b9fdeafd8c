package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.EditNotesActivity;
import com.talreria.core.R;
import com.talreria.core.ToolsActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.ArrayList;

/**
 * Notes adapter to show list of notes
 *
 */
public class NotesListAdapter extends BaseToolsAdapter {

	/**
	 * A snapshot from the notes manager. It is only replaced by update(), so changes made
	 * elsewhere show up only after that call.
	 */
	private ArrayList<Note> notes;
	private ApplicationConfiguration ac;

	public NotesManager getNotesManager(){
		return NotesManager.getInstance(getToolsActivity());
	}

	/**
	 * Default constructor. 
	 * @param activity
	 * 		current activity
	 */
	public NotesListAdapter(ToolsActivity activity) {
		super(activity);
		notes = getNotesManager().getAllNotes();
		ac = activity.getApplicationConfiguration();
	}

	/** {@inheritDoc} */
	@Override
	public int getCount() {
		return notes.size();
	}

	/** {@inheritDoc} */
	@Override
	public Note getItem(int position) {
		return notes.get(position);
	}

	/** {@inheritDoc} */
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when a note before them is removed or the list is
		// reloaded.
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on the root of tools_item being a LinearLayout.
		LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);

		Note item = getItem(position);

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		// A null typeface keeps the layout's font, and a size of 0 keeps the layout's size.
		if(tf != null){
			title.setTypeface(tf);
		}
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
		// The summary shows only the last modified time, formatted with the shared date-time
		// format.
		summary.setText(getContext().getString(R.string.noteEditedSummary,
				Utils.DATE_TIME_FORMAT.format(item.getLastModified())));

		return v;
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Opens the note editor with a new, never stored note
	 */
	@Override
	public void addNew() {
		// The new note is handed to the editor like an existing one. Only the editor can tell it
		// has not been stored yet.
		showNote(new Note());
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Returns true - new notes can be written
	 */
	@Override
	public boolean isAddingPossible() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);

		showNote(getItem(position));
	}

	private void showNote(Note note) {
		Intent editIntent = new Intent(getToolsActivity(), EditNotesActivity.class);
		// The note travels as an intent extra, so the editor gets it through the intent and not as
		// this object.
		editIntent.putExtra(EditNotesActivity.NOTE_PARAM, note);
		getToolsActivity().startActivity(editIntent);
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Reloads notes from the notes manager and notifies adapter that dataset was changed.
	 */
	@Override
	public void update() {
		notes = getNotesManager().getAllNotes();
		notifyDataSetChanged();
	}

	/** {@inheritDoc} */
	@Override
	public void removeItem(Integer entryPos) {
		// The note is taken before either removal. Removing by position afterwards could hit a
		// different note once the list has shifted.
		Note n = getItem(entryPos);
		getNotesManager().removeNote(n);
		// The note is removed by object from this snapshot, so getCount drops by one without a
		// reload. This method does not call notifyDataSetChanged.
		notes.remove(n);
	}

	/**
	 * Implementation of this method from {@link ToolsAdapter} contains:
	 * <p>Returns first selected note title
	 */
	@Override
	public String getSelectedEntryName() {
		// At least one item must be checked. When several are checked, only the first one names
		// the entry.
		return getItem(getCheckedItems().get(0)).getTitle();
	}

}
