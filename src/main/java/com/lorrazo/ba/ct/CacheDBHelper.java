package com.lorrazo.ba.ct;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite file of the local cache. Its tables (one per cache table name) are created by
 * CacheUtil on first use, so there is nothing to create or upgrade here.
 */
public class CacheDBHelper extends SQLiteOpenHelper {
	// suffix of the database file name (ba_cache<suffix>.db)
	public static String DATABASE_EXTRANAME = "";
	public static final String DATABASE_NAME = "ba_cache";
	public static final int DATABASE_VERSION = 1;

	public CacheDBHelper(Context ctx) {
		super(ctx, getDatabaseFileName(), null, DATABASE_VERSION);
	}

	public static String getDatabaseFileName() {
		String ext = DATABASE_EXTRANAME == null ? "" : DATABASE_EXTRANAME;
		return DATABASE_NAME + ext + ".db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
