/*
 * Lets the user edit, email or delete a note handed in as a serialized extra under NOTE_PARAM.
 * onCreate wires the buttons, and only when a configuration is loaded does initUI style the screen
 * and load the note's text. Saving replaces the original: the stored copy is removed, then a fresh
 * Note stamped with the current time is saved through NotesManager. The delete menu item asks for
 * confirmation and applies the same removal rule before closing.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.Date;

public class EditNotesActivity extends BaseAppActivity implements View.OnClickListener {

	/**
	 * Intent extra key for the Note being edited; save, delete and initUI each read the same
	 * extra.
	 */
	public static final String NOTE_PARAM = "note";

	/**
	 * Looked up on each call instead of being kept in a field.
	 */
	public NotesManager getNotesManager() {
		return NotesManager.getInstance(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_notes_view);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		// With no configuration, initUI is skipped, so the text field starts empty and the layout
		// keeps its default look.
		ApplicationConfiguration config = getApplicationConfiguration();
		if (config != null) {
			initUI(config);
		}
	}

	public void onClick(View v) {

		if (v.getId() == R.id.back) {
			// Trimmed text, so input of only spaces counts as empty below.
			String noteText = ((EditText) findViewById(R.id.NoteText)).getText().toString().trim();

			if (noteText.length() > 0) {
				Note oldNote = (Note) getIntent().getSerializableExtra(NOTE_PARAM);
				// A note without a last-modified date is treated as never stored, so there is
				// nothing to remove; otherwise the stored copy goes first, so the save below
				// replaces it instead of adding a second entry.
				if (oldNote.getLastModified() != null) {
					getNotesManager().removeNote(oldNote);
				}

				// A new Note is built instead of changing the extra's copy, and it gets the
				// current time as its last-modified date.
				Note note = new Note();
				note.setLastModified(new Date());
				note.setNote(noteText);
				getNotesManager().saveNote(note);

				Toast.makeText(this, getString(R.string.noteSaved, note.getTitle()), Toast.LENGTH_LONG).show();
				finish();
			} else {
				// The activity stays open on empty text, so the user can keep typing.
				Toast.makeText(this, getString(R.string.noteEmpty), Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.email) {
			String noteText = ((EditText) findViewById(R.id.NoteText)).getText().toString().trim();
			Note note = new Note();
			note.setNote(noteText);

			// Body is note text, then the configured forwarding preamble (left out while no
			// configuration is loaded), then the share postfix, each separated by a blank line.
			ApplicationConfiguration config = getApplicationConfiguration();
			final String body = note.getNote() + "\n\n"
					+ (config != null ? config.getContentFwdPreamble() + "\n\n" : "")
					+ getString(R.string.shareTextPostfix);
			final String subject = note.getTitle();

			// The empty string leaves the recipient unset.
			Utils.sendEmail(EditNotesActivity.this, "", subject, body);
		} else if (v.getId() == R.id.cancel) {
			finish();
		}

	}

	/**
	 * Each step runs in order inside one try block, so a failure stops every later step; for
	 * example, a missing "Notes" briefcase entry means the note text is never loaded.
	 */
	public void initUI(ApplicationConfiguration aConf) {
		try {

			((RelativeLayout) findViewById(R.id.headerContainer)).setBackgroundDrawable(getNavigationBarDrawable(aConf));

			((RelativeLayout) findViewById(R.id.actionsContainer))
					.setBackgroundDrawable(getBottomNavigationBarDrawable(aConf));

			((Button) findViewById(R.id.back)).setBackgroundDrawable(getNavigationButtonsDrawable(aConf));
			((Button) findViewById(R.id.cancel)).setBackgroundDrawable(getNavigationButtonsDrawable(aConf));

			((TextView) findViewById(R.id.toolsTitle)).setText(aConf.getBriefcaseItems().get("Notes")
					.getTitle());

			Note note = (Note) getIntent().getSerializableExtra(EditNotesActivity.NOTE_PARAM);
			((EditText) findViewById(R.id.NoteText)).setText(note.getNote());

		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_tool, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item reports as handled by returning true, but only the delete item does anything.
		if (item.getItemId() == R.id.delete_menu) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.removeNoteMessage).setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Note oldNote = (Note) getIntent().getSerializableExtra(EditNotesActivity.NOTE_PARAM);
							// Same rule as saving: only a note with a last-modified date is
							// removed from storage.
							if (oldNote.getLastModified() != null) {
								getNotesManager().removeNote(oldNote);
							}
							finish();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Declining only dismisses the dialog and leaves the activity open.
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return true;
	}

}
