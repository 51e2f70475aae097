package com.ixmelor.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.utils.Assert;

import java.util.Date;

/**
 * Keeps the synchronisation state of the data catalogs in the local database:
 * <ul>
 * <li>DATA_VER: one row per catalog (SID = data code) and owner (OWUID = the logged uid for the
 * catalogs of a user, empty for shared ones) with the local version (LCV), the row count the
 * server gave with it (RDT) and the time of the synchronisation (UPT, epoch milliseconds);</li>
 * <li>DATA_INITS: present while an initial load is under way (DID = data code, OWUID), with the
 * version being loaded (VS), the server's row count (CT) and the number of rows stored so far
 * (LI), so that an interrupted load resumes where it stopped.</li>
 * </ul>
 */
public class LocalMetaDataManager {

	private static LocalMetaDataManager __INSTANCE__;

	private final Context context;

	private LocalMetaDataManager(Context context) {
		this.context = context;
	}

	public static LocalMetaDataManager get(Context context) {
		synchronized (LocalMetaDataManager.class) {
			if (__INSTANCE__ == null) {
				__INSTANCE__ = new LocalMetaDataManager(context.getApplicationContext());
			}
			return __INSTANCE__;
		}
	}

	/**
	 * Fills the version, the update time and the "initial load under way" flag of the meta from
	 * the database; without rows they go back to 0, null and false.
	 * 
	 * @return the same meta
	 */
	public LocalDataMeta restoreMetaData(LocalDataMeta meta) {
		Assert.notNull(meta);
		SQLiteDatabase db = AgentDataDbHelper.get(context).getReadableDatabase();
		String[] args = new String[] { meta.getDataCode(), resolveOwner(meta) };
		int version = 0;
		Date updateTime = null;
		Cursor cursor = db.query("DATA_VER", new String[] { "LCV", "UPT" }, "SID = ? AND OWUID = ?", args, null,
				null, "_id DESC", "1");
		try {
			if (cursor.moveToFirst()) {
				version = cursor.getInt(0);
				updateTime = cursor.isNull(1) ? null : new Date(cursor.getLong(1));
			}
		} finally {
			cursor.close();
		}
		boolean initiating;
		cursor = db.query("DATA_INITS", new String[] { "_id" }, "DID = ? AND OWUID = ?", args, null, null, null);
		try {
			initiating = cursor.moveToFirst();
		} finally {
			cursor.close();
		}
		meta.setVersion(version);
		meta.setUpdateTime(updateTime);
		meta.setDataLocalUpdating(initiating);
		return meta;
	}

	/**
	 * Records a completed synchronisation at the given version with the server's row count:
	 * writes DATA_VER, ends any initial load (DATA_INITS) and updates the meta.
	 */
	public void saveMetaDataVersion(LocalDataMeta meta, int version, int count) {
		Assert.notNull(meta);
		SQLiteDatabase db = AgentDataDbHelper.get(context).getWritableDatabase();
		String[] args = new String[] { meta.getDataCode(), resolveOwner(meta) };
		Date now = new Date();
		ContentValues values = new ContentValues();
		values.put("LCV", version);
		values.put("RDT", count);
		values.put("UPT", now.getTime());
		db.beginTransaction();
		try {
			if (db.update("DATA_VER", values, "SID = ? AND OWUID = ?", args) == 0) {
				values.put("SID", args[0]);
				values.put("OWUID", args[1]);
				db.insert("DATA_VER", null, values);
			}
			db.delete("DATA_INITS", "DID = ? AND OWUID = ?", args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		meta.setVersion(version);
		meta.setUpdateTime(now);
		meta.setDataLocalUpdating(false);
	}

	/**
	 * Records the progress of an initial load: loading version, server row count and rows stored
	 * so far. Marks the meta as under way.
	 */
	public void saveMetaDataInitiating(LocalDataMeta meta, int version, int count, int lastIndex) {
		Assert.notNull(meta);
		SQLiteDatabase db = AgentDataDbHelper.get(context).getWritableDatabase();
		String[] args = new String[] { meta.getDataCode(), resolveOwner(meta) };
		ContentValues values = new ContentValues();
		values.put("VS", version);
		values.put("CT", count);
		values.put("LI", lastIndex);
		values.put("UPT", System.currentTimeMillis());
		if (db.update("DATA_INITS", values, "DID = ? AND OWUID = ?", args) == 0) {
			values.put("DID", args[0]);
			values.put("OWUID", args[1]);
			db.insert("DATA_INITS", null, values);
		}
		meta.setDataLocalUpdating(true);
	}

	/**
	 * The progress of an unfinished initial load as {version, count, lastIndex}, or null when none
	 * is under way.
	 */
	public int[] getMetaDataInitiating(LocalDataMeta meta) {
		Assert.notNull(meta);
		SQLiteDatabase db = AgentDataDbHelper.get(context).getReadableDatabase();
		Cursor cursor = db.query("DATA_INITS", new String[] { "VS", "CT", "LI" }, "DID = ? AND OWUID = ?",
				new String[] { meta.getDataCode(), resolveOwner(meta) }, null, null, "_id DESC", "1");
		try {
			if (cursor.moveToFirst()) {
				return new int[] { cursor.getInt(0), cursor.getInt(1), cursor.getInt(2) };
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The OWUID of the meta's rows: the logged uid for a user's own catalog (the same catalogs
	 * whose URLs carry the uid), empty for shared ones.
	 */
	protected String resolveOwner(LocalDataMeta meta) {
		if (meta.isUserOwner() || meta.isAppendUserId()) {
			String uid = ContextLogonManager.get(context).getLoggedUser().getUid();
			return uid == null ? "" : uid;
		}
		return "";
	}

}
