package com.ixmelor.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Single-table writes and reads keyed by one column.
 */
public abstract class DbUtils {

	/**
	 * Upsert: updates the rows whose keyColumn equals the key value held in values, and inserts
	 * the values when none was updated. An empty keyColumn means a plain insert.
	 */
	public static void saveDataToTableByKeyValue(SQLiteDatabase db, String table, String keyColumn,
			ContentValues values) {
		if (StringUtils.hasText(keyColumn) && values.get(keyColumn) != null) {
			int updated = db.update(table, values, keyColumn + " = ?",
					new String[] { values.getAsString(keyColumn) });
			if (updated > 0) {
				return;
			}
		}
		db.insert(table, null, values);
	}

	/**
	 * Updates the rows whose keyColumn equals the key value held in values; inserts nothing.
	 * 
	 * @return the number of rows updated
	 */
	public static int updateDataToTableByKeyValue(SQLiteDatabase db, String table, String keyColumn,
			ContentValues values) {
		Assert.hasText(keyColumn);
		Assert.notNull(values.get(keyColumn));
		return db.update(table, values, keyColumn + " = ?", new String[] { values.getAsString(keyColumn) });
	}

	/**
	 * The rows whose keyColumn equals keyValue, with the given columns (all when null).
	 */
	public static Cursor getCursorByKeyValue(SQLiteDatabase db, String table, String keyColumn,
			String keyValue, String[] columns) {
		return db.query(table, columns, keyColumn + " = ?", new String[] { keyValue }, null, null, null);
	}

}
