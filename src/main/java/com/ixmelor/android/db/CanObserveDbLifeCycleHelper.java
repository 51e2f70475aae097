package com.ixmelor.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The base of the app's database helpers: subclasses build and upgrade their schema, then call super,
 * which ends the life cycle step.
 */
public abstract class CanObserveDbLifeCycleHelper extends SQLiteOpenHelper {

	public CanObserveDbLifeCycleHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
