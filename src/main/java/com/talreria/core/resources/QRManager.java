/*
 * Records QR items, each a type, content text and creation time, in a one-table SQLite database
 * through one shared instance. addItem appends items, getAllQRItems reads them all back together,
 * and clearQRItems erases them all together.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.model.QRItem;

import java.util.ArrayList;
import java.util.Date;

public class QRManager extends SQLiteOpenHelper{
	private static final String DB_NAME = "QRs.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "QR";
	//columns
	private static final String TYPE_COLUMN = "type";
	private static final String CONTENT_COLUMN = "content";
	private static final String CREATED_COLUMN = "created";
	
	private static final String DB_CREATE_SQL = "create table "+TABLE_NAME+"("+
			TYPE_COLUMN+" text, "+CONTENT_COLUMN+" text, "+CREATED_COLUMN+" long)";
	
	/**
	 * Created on the first getInstance call; later calls return it and ignore their Context.
	 */
	private static QRManager INSTANCE;
	/**
	 * The order here fixes cursor indexes 0, 1 and 2 as read in getAllQRItems.
	 */
	private static String[] ALL_COLUMNS={TYPE_COLUMN, CONTENT_COLUMN, CREATED_COLUMN};

	public static QRManager getInstance(Context context){
		if (INSTANCE==null){
			INSTANCE=new QRManager(context);
		}
		return INSTANCE;
	}
	
	private QRManager(Context context){
		super(context, DB_NAME, null, DB_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public ArrayList<QRItem> getAllQRItems(){
		ArrayList<QRItem> result=new ArrayList<QRItem>();
		Cursor cursor=null;
		try{
			cursor=getReadableDatabase().query(TABLE_NAME, 
					ALL_COLUMNS, 
					null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				QRItem next=new QRItem();
				next.setType(cursor.getString(0));
				next.setContent(cursor.getString(1));
				next.setCreated(new Date(cursor.getLong(2)));
				result.add(next);
				cursor.moveToNext();
			}
		} catch (SQLiteException ex){
			// On an SQLiteException the items read so far are returned, which may be none.
			Log.e("QRManager", "getAllQRItems", ex);
		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return result;
	}
	
	public void addItem(QRItem qrItem){
		ContentValues newRow=new ContentValues();
		newRow.put(TYPE_COLUMN, qrItem.getType());
		newRow.put(CONTENT_COLUMN, qrItem.getContent());
		// Stored as milliseconds since the epoch; getAllQRItems turns the value back into a Date.
		newRow.put(CREATED_COLUMN, qrItem.getCreated().getTime());
		getWritableDatabase().insert(TABLE_NAME, null, newRow);
	}
	
	public void clearQRItems(){
		// An empty where clause makes delete remove every row in the table.
		getWritableDatabase().delete(TABLE_NAME, "", null);
	}
}
