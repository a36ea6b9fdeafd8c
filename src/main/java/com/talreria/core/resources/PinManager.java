/*
 * Keeps map pins, each a title with an integer latitude and longitude, in a one-table SQLite
 * database reached through one shared instance. addPin appends pins, getAllPins reads them all
 * back, and dropPin removes the rows whose three values all match.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.model.Pin;

import java.util.ArrayList;

public class PinManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "Pin.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Pin";
	//Database columns
	private static final String TITLE_COLUMN = "title";
	private static final String LATITUDE_COLUMN = "latitude";
	private static final String LONGITUDE_COLUMN = "longitude";
	
	private static final String DB_CREATE_SQL = "create table "+TABLE_NAME+"("+
			TITLE_COLUMN+" text, "+LATITUDE_COLUMN+" integer, "+LONGITUDE_COLUMN+" integer)";
	
	/**
	 * Created on the first getInstance call; later calls return it and ignore their Context.
	 */
	private static PinManager INSTANCE;
	/**
	 * The order here fixes cursor indexes 0, 1 and 2 as read in getAllPins.
	 */
	private static String[] ALL_COLUMNS={TITLE_COLUMN, LATITUDE_COLUMN, LONGITUDE_COLUMN};
	public static PinManager getInstance(Context context){
		if (INSTANCE==null){
			INSTANCE=new PinManager(context);
		}
		return INSTANCE;
	}
	
	private PinManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}
	
	public ArrayList<Pin> getAllPins(){
		ArrayList<Pin> result=new ArrayList<Pin>();
		Cursor cursor=null;
		try{
			cursor=getReadableDatabase().query(TABLE_NAME, 
					ALL_COLUMNS, 
					null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				Pin next=new Pin();
				next.setTitle(cursor.getString(0));
				next.setLatitude(cursor.getInt(1));
				next.setLongitude(cursor.getInt(2));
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
	
	public void addPin(Pin pin){
		ContentValues newRow=new ContentValues();
		newRow.put(TITLE_COLUMN, pin.getTitle());
		newRow.put(LATITUDE_COLUMN, pin.getLatitude());
		newRow.put(LONGITUDE_COLUMN, pin.getLongitude());
		// No uniqueness is enforced, so adding the same pin twice stores two rows, and dropPin
		// then deletes both.
		getWritableDatabase().insert(TABLE_NAME, null, newRow);
	}
	
	public void dropPin(Pin pin){
		// Removes only the pin with this title and position, not others of the same title.
		getWritableDatabase().delete(TABLE_NAME, TITLE_COLUMN+"=? and "+LATITUDE_COLUMN+"=? and "+LONGITUDE_COLUMN+"=?",
				new String[]{String.valueOf(pin.getTitle()), String.valueOf(pin.getLatitude()), String.valueOf(pin.getLongitude())});
	}
	
	/**
	 * Empty, and DB_VERSION is 1, so no migration runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
