package com.ixmelor.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A SQLiteOpenHelper whose creation, upgrade and opening of the database can be observed.
 * Subclasses build their schema and then call super, which tells the observers.
 */
public abstract class CanObserveDbLifeCycleHelper extends SQLiteOpenHelper {

	/**
	 * Told of the life cycle of the database, inside the helper's own calls (and so, for create
	 * and upgrade, inside their transaction).
	 */
	public interface DbLifeCycleObserver {

		void onCreate(SQLiteDatabase db);

		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

		void onOpen(SQLiteDatabase db);
	}

	private final List<DbLifeCycleObserver> observers = new CopyOnWriteArrayList<DbLifeCycleObserver>();

	public CanObserveDbLifeCycleHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public void registerObserver(DbLifeCycleObserver observer) {
		observers.add(observer);
	}

	public void unregisterObserver(DbLifeCycleObserver observer) {
		observers.remove(observer);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (DbLifeCycleObserver observer : observers) {
			observer.onCreate(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (DbLifeCycleObserver observer : observers) {
			observer.onUpgrade(db, oldVersion, newVersion);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		for (DbLifeCycleObserver observer : observers) {
			observer.onOpen(db);
		}
	}

}
