/*
 * Stores notes in one SQLite table through a single shared helper instance. saveNote inserts a
 * row, getAllNotes reads every row back into Note objects, and removeNote deletes rows by matching
 * the last-modified time. Saving and removing therefore rely on that time staying unchanged in the
 * Note between the two calls.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.model.Note;

import java.util.ArrayList;
import java.util.Date;

/**
 * Helper over "Notes.db". Each row holds the note text and its last-modified time in epoch
 * milliseconds; that time identifies the stored note.
 */
public class NotesManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "Notes.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Notes";
	//Database columns
	private static final String NOTE_COLUMN = "note";
	private static final String LAST_MODIFIED_COLUMN = "lastModified";
	
	private static final String DB_CREATE_SQL = "create table "+TABLE_NAME+"("+
			NOTE_COLUMN+" text, "+LAST_MODIFIED_COLUMN+" integer)";
	
	private static NotesManager INSTANCE;
	private static String[] ALL_COLUMNS={NOTE_COLUMN, LAST_MODIFIED_COLUMN};
	/**
	 * Creates the helper on the first call and returns that same one afterwards, so the context
	 * passed on any later call is ignored.
	 */
	public static NotesManager getInstance(Context context){
		if (INSTANCE==null){
			INSTANCE=new NotesManager(context);
		}
		return INSTANCE;
	}
	
	private NotesManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}
	
	public ArrayList<Note> getAllNotes(){
		ArrayList<Note> result=new ArrayList<Note>();
		Cursor cursor=null;
		try{
			// No selection, grouping or ordering is given, so every row is read, in whatever order
			// SQLite returns them.
			cursor=getReadableDatabase().query(TABLE_NAME, 
					ALL_COLUMNS, 
					null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				Note next=new Note();
				next.setNote(cursor.getString(0));
				next.setLastModified(new Date(cursor.getLong(1)));
				result.add(next);
				cursor.moveToNext();
			}
		} catch (SQLiteException ex){
			Log.e("NotesManager", "getAllNotes", ex);
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return result;
	}
	
	public void saveNote(Note note){
		ContentValues newRow=new ContentValues();
		newRow.put(NOTE_COLUMN, note.getNote());
		// The date is stored as epoch milliseconds, so a note without one can't be saved. Nothing
		// checks for an existing row, so saving the same note twice stores it twice.
		newRow.put(LAST_MODIFIED_COLUMN, note.getLastModified().getTime());
		getWritableDatabase().insert(TABLE_NAME, null, newRow);
	}
	
	/**
	 * Every row whose time equals this note's to the millisecond is deleted, so two notes saved
	 * with the same time are removed together.
	 */
	public void removeNote(Note note){
		// The last-modified time is the stored identity of a note.
		getWritableDatabase().delete(TABLE_NAME, LAST_MODIFIED_COLUMN+"=?", new String[]{String.valueOf(note.getLastModified().getTime())});
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
