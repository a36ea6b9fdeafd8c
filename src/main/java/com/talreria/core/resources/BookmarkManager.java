/*
 * Keeps bookmarks in a single-table SQLite database reached through a helper cached in a static
 * field. saveBookmark and removeBookmark write, while getAllBookmarks and isBookmarked read, and
 * every lookup matches rows on the id column. A SQLiteException during a read is logged and gives
 * an empty list or false instead of propagating.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.model.Bookmark;

import java.util.ArrayList;

/**
 * Helper over "Bookmarks.db". Each row holds the content id, title and summary of a bookmarked
 * entry; the content id identifies the bookmark.
 */
public class BookmarkManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "Bookmarks.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Bookmarks";
	//Database columns
	private static final String ID_COLUMN = "id";
	private static final String TITLE_COLUMN = "title";
	private static final String SUMMARY_COLUMN = "summary";
	
	/**
	 * The id column has no key or unique constraint, so saving the same id twice stores two rows,
	 * and removeBookmark deletes every row with that id.
	 */
	private static final String DB_CREATE_SQL = "create table "+TABLE_NAME+"("+
			ID_COLUMN+" text, "+TITLE_COLUMN+" text, "+SUMMARY_COLUMN+" text)";
	
	/**
	 * Created by the first getInstance call; later calls return it and ignore their context
	 * argument.
	 */
	private static BookmarkManager INSTANCE;
	private static String[] ALL_COLUMNS={ID_COLUMN, TITLE_COLUMN, SUMMARY_COLUMN};
	public static BookmarkManager getInstance(Context context){
		if (INSTANCE==null){
			INSTANCE=new BookmarkManager(context);
		}
		return INSTANCE;
	}
	
	private BookmarkManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}
	
	public ArrayList<Bookmark> getAllBookmarks(){
		ArrayList<Bookmark> result=new ArrayList<Bookmark>();
		Cursor cursor=null;
		try{
			// No ordering is given, so rows come back in whatever order SQLite returns them.
			// Fields are read by index 0, 1 and 2 in ALL_COLUMNS order, so reordering that array
			// changes which field gets which value.
			cursor=getReadableDatabase().query(TABLE_NAME, 
					ALL_COLUMNS, 
					null, null, null, null, null);
			// On an empty table the cursor is already after the last row, so the loop is skipped
			// and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				Bookmark next=new Bookmark();
				next.setId(cursor.getString(0));
				next.setTitle(cursor.getString(1));
				next.setSummary(cursor.getString(2));
				result.add(next);
				cursor.moveToNext();
			}
		} catch (SQLiteException ex){
			Log.e("BookmarkManager", "getAllBookmarks", ex);
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return result;
	}
	
	public boolean isBookmarked(String cid){
		Cursor cursor=null;
		try{
			cursor=getReadableDatabase().query(TABLE_NAME, 
					new String[]{ID_COLUMN}, 
					ID_COLUMN+"=?", new String[]{String.valueOf(cid)}, null, null, null);
			// True as soon as at least one matching row exists.
			return cursor.moveToFirst();
		} catch (SQLiteException ex){
			Log.e("BookmarkManager", "isBookmarked", ex);
			return false;
		} finally{
			if (cursor!=null)
				cursor.close();
		}
	}
	
	public void saveBookmark(Bookmark bookmark){
		ContentValues newRow=new ContentValues();
		newRow.put(ID_COLUMN, bookmark.getId());
		newRow.put(TITLE_COLUMN, bookmark.getTitle());
		newRow.put(SUMMARY_COLUMN, bookmark.getSummary());
		getWritableDatabase().insert(TABLE_NAME, null, newRow);
	}
	
	public void removeBookmark(String cid){
		getWritableDatabase().delete(TABLE_NAME, ID_COLUMN+"=?", new String[]{String.valueOf(cid)});
	}
	
	/**
	 * SQLiteOpenHelper calls this only when the stored version is below DB_VERSION. With an empty
	 * body, raising DB_VERSION leaves the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
