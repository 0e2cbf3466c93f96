package com.dalnezo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper which creates the database for the app.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
    // name of the database file
    public static final String DATABASE_NAME = "dalnezo";
    // version of the database schema
	public static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		// Null selects the default cursor factory.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE "
			      	+ "dalnezo (id INTEGER PRIMARY KEY autoincrement,"
			      	+ "weibo INTEGER not null,"
			      	+ "name text not null,"
			      	+ "pwd text not null);";
		 db.execSQL(sql);
		 
		 sql = "CREATE TABLE "
		      	+ "weibo (id INTEGER PRIMARY KEY autoincrement,"
		      	+ "which INTEGER not null);";
		 db.execSQL(sql);
		 
		 // Seeds one row with which set to 0; onCreate runs only when the database file is first
		 // created, so this row is inserted once.
		 sql="insert into weibo(which) values(0)";
		 db.execSQL(sql);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
		//do nothing
	}
}
