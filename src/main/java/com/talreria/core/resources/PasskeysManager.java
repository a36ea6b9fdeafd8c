/*
 * Stores passkey strings in a one-table SQLite database and returns them as Passkey objects
 * through one shared instance. The full list is cached in memory after a query succeeds. Every
 * write clears that cache, so the next getAllPasskeys call queries again. savePasskey works out
 * hidden and swappable flags from the key text, and getVisiblePasskeys filters on those flags.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.model.Passkey;

import java.util.ArrayList;
import java.util.List;

public class PasskeysManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "Passkeys.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Passkeys";
	//Database columns
	private static final String KEY_COLUMN = "key";
	private static final String HIDDEN_COLUMN = "hidden";
	private static final String SWAPPABLE_COLUMN = "swap";
	
	private static final String DB_CREATE_SQL = "create table "+TABLE_NAME+"("+
			KEY_COLUMN+" text, "+HIDDEN_COLUMN+" integer, "+SWAPPABLE_COLUMN+" integer)";
	
	/**
	 * Created on the first getInstance call; later calls return it and ignore their Context.
	 */
	private static PasskeysManager INSTANCE;
	/**
	 * Null means stale; set only after a query completes without an SQLiteException.
	 */
	private List<Passkey> allPasskeysCache=null;
	public static PasskeysManager getInstance(Context context){
		if (INSTANCE==null){
			INSTANCE=new PasskeysManager(context);
		}
		return INSTANCE;
	}
	
	private PasskeysManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}
	
	public List<Passkey> getAllPasskeys(){
		// Each call returns the same list instance until a write sets the cache back to null.
		if (allPasskeysCache!=null){
			return allPasskeysCache;
		}
		List<Passkey> result=new ArrayList<Passkey>();
		Cursor cursor=null;
		try{
			cursor=getReadableDatabase().query(TABLE_NAME, 
					new String[]{KEY_COLUMN}, 
					null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				Passkey next=new Passkey();
				next.setKey(cursor.getString(0));
				result.add(next);
				cursor.moveToNext();
			}
			// On an SQLiteException this is skipped, so the partial or empty list is returned but
			// not cached, and the next call queries again.
			allPasskeysCache=result;
		} catch (SQLiteException ex){
			Log.e("PasskeysManager", "getAllPasskeys", ex);
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return result;
	}
	
	public List<Passkey> getVisiblePasskeys(){
		List<Passkey> result=new ArrayList<Passkey>();
		Cursor cursor=null;
		try{
			cursor=getReadableDatabase().query(TABLE_NAME, 
					new String[]{KEY_COLUMN}, 
					HIDDEN_COLUMN+"=0 and not ("+KEY_COLUMN+" like 'hidden%')", null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				Passkey next=new Passkey();
				next.setKey(cursor.getString(0));
				result.add(next);
				cursor.moveToNext();
			}
		} catch (SQLiteException ex){
			Log.e("PasskeysManager", "getAllPasskeys", ex);
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return result;
	}
	
	public void savePasskey(Passkey passkey){
		allPasskeysCache=null;
		ContentValues newRow=new ContentValues();
		String key=passkey.getKey();
		newRow.put(KEY_COLUMN, key);
		// Text before "||" decides the flags: "hidden1||abc" has prefix "hidden1", so it is hidden
		// and swappable; "a||b" is only swappable; a key without "||" keeps the flags the caller
		// set.
		int indx=key.indexOf("||");
		if (indx>=0){
			indx=key.substring(0, indx).contains("hidden") ? 1 : 0;
			if (indx>0){
				passkey.setHidden(true);
			}
			passkey.setSwappable(true);
		}
		// Deletes every row flagged swappable before the insert, so the new row is then the only
		// swappable row.
		if (passkey.isSwappable())
			removeSwappablePasskey();
		// Booleans are stored as 1 or 0, which the hidden=0 and swap=1 filters rely on.
		newRow.put(HIDDEN_COLUMN, passkey.isHidden());
		newRow.put(SWAPPABLE_COLUMN, passkey.isSwappable());
		getWritableDatabase().insert(TABLE_NAME, null, newRow);
	}
	
	public boolean havePasskey(String key){
		Cursor cursor=null;
		try{
			cursor=getReadableDatabase().query(TABLE_NAME, 
					new String[]{KEY_COLUMN}, 
					KEY_COLUMN+"=?", new String[]{String.valueOf(key)}, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
				return true;
		} catch (SQLiteException ex){
			Log.e("Passkeys Manager", "havePasskey", ex);
			// A failed query reports the key as present.
			return true;
		} finally {
			if (cursor!=null)
				cursor.close();
		}
		return false;
	}
	
	public void removePasskey(Passkey passkey){
		allPasskeysCache=null;
		// Deletes every row with this key, duplicates included.
		getWritableDatabase().delete(TABLE_NAME, KEY_COLUMN+"=?", new String[]{String.valueOf(passkey.getKey())});
	}
	
	public void removeSwappablePasskey(){
		allPasskeysCache=null;
		getWritableDatabase().delete(TABLE_NAME, SWAPPABLE_COLUMN+"=1", null);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
