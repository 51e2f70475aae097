/*
 * Runs the sync tasks of one catalog: a full sync, a sync or refresh of one data item, an
 * attachment download, and three queries of server metadata. Each task posts its stages as
 * DataDaemonTaskResult objects through postResult. A full sync picks a strategy from the meta's
 * flags in resolveKind, fetches JSON messages through NetUtils and writes rows into the agent
 * database. There, applyRows merges changed rows, while storeInitiate and initiateDatas replace
 * the local rows page by page. Column names of each table are read once and shared by all
 * instances, so only keys that name columns get stored. Cancellation is checked between pages and
 * buffer reads through the thread's status poller and surfaces as a CancellationException.
 */
package com.ixmelor.android.daemon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmelor.android.agents.AgentServiceURLs;
import com.ixmelor.android.agents.AgentServiceURLs.DataServiceURLs;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.HttpAgentHelper;
import com.ixmelor.android.agents.JsonMessageEntity;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.LocalMetaDataManager;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.LogUtils;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one catalog of local data in sync with the agent data service, on the calling
 * (background) thread, and reports every stage to its listener only.
 * <p>
 * Messages are {@link JsonMessageEntity}; the rows of a catalog carry the local table's column
 * names as keys, and a changed row carries "OPT":"D" when it is deleted. The local version of a
 * catalog and the progress of its initial load are kept by {@link LocalMetaDataManager}, so a
 * paged initial load goes on where it stopped.
 */
public class DbDataCacheSyncHelper extends AbstractDataCacheSyncHelper {

	private static final String OPT = "OPT";
	private static final String OPT_DELETE = "D";
	private static final String OWNER_COLUMN = "OWUID";
	private static final String APPMENU_TABLE = "T_APPMENU";
	private static final String APPMENU_APPID = "APP_ID";
	private static final int BUFFER_SIZE = 8192;
	/**
	 * A progress result goes out once at least this many new bytes have arrived since the last
	 * report; with full 8192-byte reads that is every eighth read, at 65536, 131072 bytes and so
	 * on.
	 */
	private static final long PROGRESS_STEP = 64 * 1024;

	// how a catalog is served, in the order AgentServiceURLs resolves its URLs
	private static final int KIND_RANGE = 0;
	private static final int KIND_ALL_BY_VERSION = 1;
	private static final int KIND_MERGE_ALL = 2;
	private static final int KIND_REPLACE_ALL = 3;
	private static final int KIND_NEW_CONTACT = 4;
	/**
	 * Used when no flag checked by resolveKind matches; the default branch of syncDatas serves it
	 * together with KIND_RANGE and KIND_NEW_CONTACT.
	 */
	private static final int KIND_COMMONS = 5;

	/**
	 * Upper-cased column names per local table.
	 */
	private static final ConcurrentHashMap<String, Set<String>> TABLE_COLUMNS = new ConcurrentHashMap<String, Set<String>>();

	public DbDataCacheSyncHelper(Context context, LocalDataMeta meta, DataDaemonTaskListener listener) {
		super(context, meta, listener);
	}

	/**
	 * Full sync: the initial load when the catalog has no local version, else the changes since
	 * the local version. Ends with 71, 70 (error, with the rows stored) or 72 (cancelled).
	 */
	public void syncDatas() {
		LocalDataMeta meta = getLocalDataMeta();
		// Single-element array, so the paging helpers can update the stored count and the catch
		// block can still report it after a failure or a cancel.
		int[] stored = { 0 };
		// Stays 0 when the failure comes before the server version is read, and for the merge-all
		// and replace-all kinds, which never set it.
		int version = 0;
		try {
			LocalMetaDataManager metaDataManager = LocalMetaDataManager.get(context);
			// Runs before meta.getUpdateTime and meta.getVersion are read below.
			metaDataManager.restoreMetaData(meta);
			ContextLogonManager.get(context).keepAliveLogged();
			postResult(new DataDaemonTaskResult(meta).setDataSyncTasking(meta));
			DataServiceURLs urls = resolveURLs(meta);
			SQLiteDatabase db = getDatabase();
			String owner = resolveOwner(meta);
			// -1 when the catalog was never synced
			int localVersion = meta.getUpdateTime() != null ? meta.getVersion() : -1;
			// The first match in resolveKind decides the branch; the default branch picks an
			// initial load or a paged increment from the local version.
			switch (resolveKind(meta)) {
			case KIND_ALL_BY_VERSION: {
				// Asked with version 0 when the catalog was never synced. Example: local 12,
				// server answers 15, so the changes from 12 are fetched and reported as 12 to 15;
				// if the server answers 12, nothing is fetched and version 12 is saved again with
				// 0 rows.
				JSONObject vmeta = requireItem(getMessage(urls.getvVersionURL(Math.max(localVersion, 0))));
				version = intValue(vmeta, "version");
				if (localVersion < 0) {
					postResult(new DataDaemonTaskResult(meta).setDataInitiateSynchronizing(0, 0, meta.getPageSize(),
							0, new Date()));
					storeInitiate(db, meta, owner, getMessage(urls.getAllURL()), version, stored);
				} else if (version != localVersion) {
					applyChanges(db, meta, owner, getMessage(urls.getVupdateURL(localVersion)), localVersion, version,
							stored);
				}
				break;
			}
			case KIND_MERGE_ALL:
				// The whole list is merged as changes instead of replacing the table, so local
				// rows missing from it stay.
				applyChanges(db, meta, owner, getMessage(urls.getAllURL()), Math.max(localVersion, 0), 0, stored);
				break;
			case KIND_REPLACE_ALL:
				// Clears the local rows and stores the whole list; the saved version is 0.
				storeInitiate(db, meta, owner, getMessage(urls.getAllURL()), 0, stored);
				break;
			default:
				if (localVersion < 0) {
					version = initiateDatas(db, meta, owner, urls, stored);
				} else {
					version = incrementDatas(db, meta, owner, urls, localVersion, stored);
				}
				break;
			}
			// Reached only on success; the version and stored count are saved before the
			// completion result is posted.
			metaDataManager.saveMetaDataVersion(meta, version, stored[0]);
			postResult(new DataDaemonTaskResult(meta).setCompleteSynchronization(version, stored[0]));
		} catch (Throwable e) {
			// Any failure while the poller reports cancellation counts as a cancel, not an error,
			// whatever exception it raised.
			if (e instanceof CancellationException || isTaskCancelled()) {
				postResult(new DataDaemonTaskResult(meta).setCancelCompleteCount(stored[0]));
			} else {
				LogUtils.error("同步数据[" + meta.getDataCode() + "]出错: " + e.getMessage(), e);
				postResult(new DataDaemonTaskResult(meta).setCompleteSynchronization(version, stored[0]).setE(e));
			}
		}
	}

	/**
	 * Sync of one data item: the menus of one third-party app into T_APPMENU, else the row of the
	 * identity. Ends with 262147, or 262146 on error.
	 */
	public void syncDatas(String id) {
		LocalDataMeta meta = getLocalDataMeta();
		try {
			ContextLogonManager.get(context).keepAliveLogged();
			postResult(new DataDaemonTaskResult(meta).setDataSyncWithIdTasking(id));
			DataServiceURLs urls = resolveURLs(meta);
			int count;
			// Third-party apps fetch their menus instead of a data row, whatever their kind.
			if (meta.isThirdApp()) {
				count = storeAppMenus(id, getMessage(urls.getThirdMenuUrl(id)));
			} else {
				count = storeDataById(meta, urls, id);
			}
			postResult(new DataDaemonTaskResult(meta).setCompleteSynchronizationWithId(count, id));
		} catch (Throwable e) {
			LogUtils.error("同步数据[" + meta.getDataCode() + "/" + id + "]出错: " + e.getMessage(), e);
			postResult(new DataDaemonTaskResult(meta).setErrorSyncDataWithId(id, e));
		}
	}

	/**
	 * Reads the row of the identity and stores it. Ends with 262147, or 262146 on error.
	 */
	public void identityUpdateData(String id) {
		LocalDataMeta meta = getLocalDataMeta();
		try {
			ContextLogonManager.get(context).keepAliveLogged();
			// Same as the non-app branch of syncDatas(String), but posts no starting result and
			// has no third-party-app case.
			int count = storeDataById(meta, resolveURLs(meta), id);
			postResult(new DataDaemonTaskResult(meta).setCompleteSynchronizationWithId(count, id));
		} catch (Throwable e) {
			LogUtils.error("获取数据[" + meta.getDataCode() + "/" + id + "]出错: " + e.getMessage(), e);
			postResult(new DataDaemonTaskResult(meta).setErrorSyncDataWithId(id, e));
		}
	}

	/**
	 * Downloads one attachment into its file of {@link AttachmentsDirectoryHelper}: 258 when the
	 * transfer starts, 259 as it goes, then 263, 264 (cancelled) or 262 (error).
	 */
	public void downloadAttachment(String dataId, String attName) {
		LocalDataMeta meta = getLocalDataMeta();
		long finished = 0;
		HttpGet request = null;
		File cachedFile = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			ContextLogonManager.get(context).keepAliveLogged();
			DataServiceURLs urls = resolveURLs(meta);
			File finishedFile = AttachmentsDirectoryHelper.get(context, meta).getAttachmentFile(dataId, attName);
			// downloaded into a ".tmp" sibling, so a broken transfer never stands at the final name
			cachedFile = new File(finishedFile.getPath() + ".tmp");
			request = NetUtils.buildHttpGet(urls.getAttachmentURL(dataId, attName));
			HttpResponse response = NetUtils.executeRequest(context, getHttpClient(), request);
			NetUtils.dealHttpStatus(context, response);
			HttpEntity entity = response.getEntity();
			// Negative when the server sends no length, as HttpEntity reports it; it is passed on
			// unchanged to the start and progress results.
			long length = entity.getContentLength();
			postResult(new DataDaemonTaskResult(meta).setStartDownloadAttachment(dataId, attName, length));
			in = entity.getContent();
			out = new FileOutputStream(cachedFile);
			byte[] buffer = new byte[BUFFER_SIZE];
			long reported = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Checked after each read and before the write, so a cancel leaves the current
				// buffer unwritten and throws into the catch below.
				checkTaskCancelled();
				out.write(buffer, 0, read);
				finished += read;
				if (finished - reported >= PROGRESS_STEP) {
					reported = finished;
					postResult(new DataDaemonTaskResult(meta).setAttachmentDownloadProgress(dataId, attName, length,
							finished));
				}
			}
			// Closed and cleared before the move, so the file is complete on disk and the finally
			// block does not close it again.
			out.close();
			out = null;
			// Any earlier copy at the final name is removed first; then the temporary file takes
			// its place.
			FileUtils.deleteQuietly(finishedFile);
			FileUtils.moveFile(cachedFile, finishedFile);
			postResult(new DataDaemonTaskResult(meta).setCompleteAttachmentDownload(dataId, attName, finished));
		} catch (Throwable e) {
			// Aborting releases the HTTP connection of a transfer stopped midway; the temporary
			// file is then deleted, so no partial download remains. The bytes written so far go
			// with the cancel result.
			if (request != null) {
				request.abort();
			}
			IOUtils.closeQuietly(out);
			out = null;
			FileUtils.deleteQuietly(cachedFile);
			if (e instanceof CancellationException || isTaskCancelled()) {
				postResult(new DataDaemonTaskResult(meta).setCancelAttachmentDownload(dataId, attName, finished));
			} else {
				LogUtils.error("下载附件[" + dataId + "/" + attName + "]出错: " + e.getMessage(), e);
				postResult(new DataDaemonTaskResult(meta).setErrorAttachmentDownload(dataId, attName, e));
			}
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Asks whether the data item exists on the server: 4099, or 4102 on error.
	 */
	public void testRemoteDataExisted(String id) {
		LocalDataMeta meta = getLocalDataMeta();
		try {
			ContextLogonManager.get(context).keepAliveLogged();
			JSONObject item = requireItem(getMessage(resolveURLs(meta).getIdExisted(id)));
			// A missing value, or any value other than "true", counts as absent; the comparison
			// ignores case. Unlike the sync methods, failures here are not logged.
			postResult(new DataDaemonTaskResult(meta).setDataItemExisted(id, "true".equalsIgnoreCase(item
					.optString("exist"))));
		} catch (Throwable e) {
			postResult(new DataDaemonTaskResult(meta).setErrorDataItemExisted(id, e));
		}
	}

	/**
	 * Reads the server's last version and count: 16387, or 16390 on error.
	 */
	public void getRemoteLastMetaData() {
		LocalDataMeta meta = getLocalDataMeta();
		try {
			ContextLogonManager.get(context).keepAliveLogged();
			JSONObject item = requireItem(getMessage(resolveURLs(meta).getMetaURL()));
			// A key missing from the reply reads as 0 through intValue.
			postResult(new DataDaemonTaskResult(meta).setLastMetaDataReturned(intValue(item, "version"), intValue(
					item, "count")));
		} catch (Throwable e) {
			postResult(new DataDaemonTaskResult(meta).setErrorLastMetaData(e));
		}
	}

	/**
	 * Reads what changed on the server since the version: 65539, or 65542 on error.
	 */
	public void getRemoteMetaDataUpdate(int version) {
		LocalDataMeta meta = getLocalDataMeta();
		try {
			ContextLogonManager.get(context).keepAliveLogged();
			JSONObject item = requireItem(getMessage(resolveURLs(meta).getUpdateMetaURL(version)));
			postResult(new DataDaemonTaskResult(meta).setVersionMetaDataReturned(intValue(item, "fromVersion"),
					intValue(item, "version"), intValue(item, "count")));
		} catch (Throwable e) {
			postResult(new DataDaemonTaskResult(meta).setErrorVersionMetaData(version, e));
		}
	}

	/**
	 * Initial load of a paged (or, for the group contacts, compressed whole) catalog: 66, 75, then
	 * 67 per page stored.
	 */
	private int initiateDatas(SQLiteDatabase db, LocalDataMeta meta, String owner, DataServiceURLs urls,
			int[] stored) throws Exception {
		int pageSize = meta.getPageSize();
		// Posted with zeros before the server metadata is known.
		postResult(new DataDaemonTaskResult(meta).setDataInitiateSynchronizing(0, 0, pageSize, 0, new Date()));
		JSONObject lastMeta = requireItem(getMessage(urls.getMetaURL()));
		int version = intValue(lastMeta, "version");
		int count = intValue(lastMeta, "count");
		// The group contacts come as one compressed whole and are never resumed; storeInitiate
		// clears the table first.
		if (resolveKind(meta) == KIND_NEW_CONTACT) {
			storeInitiate(db, meta, owner, getCompressedMessage(urls.getBaseContactURL()), version, stored);
			return version;
		}
		// Resumes at the saved row count when an earlier load of the same server version stopped
		// midway. Example: saved progress 400 of 1000 at version 15 and the server still at 15, so
		// the next request is the range from 400. If the server has moved to 16, the table is
		// cleared and loading starts at 0.
		int since = beginInitiate(db, meta, owner, version, count, true);
		stored[0] = since;
		postResult(new DataDaemonTaskResult(meta).setDataInitiateStart(version, count, pageSize, since));
		while (since < count) {
			checkTaskCancelled();
			JsonMessageEntity page = getMessage(urls.getRangeURL(since, pageSize));
			int rows = page.getDataCount();
			// An empty page ends the load even when fewer than count rows have arrived, so a
			// server that returns less than it announced cannot keep the loop going.
			if (rows == 0) {
				break;
			}
			db.beginTransaction();
			try {
				for (int i = 0; i < rows; i++) {
					insertRow(db, meta, owner, page.getDataItem(i));
				}
				// Saved inside the page's transaction, before it is marked successful, so a
				// failure while saving rolls back the page too.
				LocalMetaDataManager.get(context).saveMetaDataInitiating(meta, version, count, since + rows);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			since += rows;
			stored[0] = since;
			postResult(new DataDaemonTaskResult(meta).setDataInitiateSynchronized(version, count, pageSize, since,
					new Date()));
		}
		return version;
	}

	/**
	 * Changes since the local version, page by page: 69 per page, then 68.
	 */
	private int incrementDatas(SQLiteDatabase db, LocalDataMeta meta, String owner, DataServiceURLs urls,
			int localVersion, int[] stored) throws Exception {
		int pageSize = meta.getPageSize();
		JSONObject versionMeta = requireItem(getMessage(urls.getUpdateMetaURL(localVersion)));
		int version = intValue(versionMeta, "version");
		int count = intValue(versionMeta, "count");
		// Starts at 0 on every call; an incremental sync is never resumed. Example: count 250 with
		// page size 100 gives pages at 0, 100 and 200, so three 69 results and then one 68, which
		// is posted even when count is 0.
		int since = 0;
		while (since < count) {
			checkTaskCancelled();
			JsonMessageEntity page = getMessage(urls.getUpdateRangeURL(localVersion, since, pageSize));
			int rows = page.getDataCount();
			if (rows == 0) {
				break;
			}
			applyRows(db, meta, owner, page);
			since += rows;
			stored[0] = since;
			postResult(new DataDaemonTaskResult(meta).setDataIncrementalSynchronizing(localVersion, version, count,
					pageSize, since, new Date()));
		}
		postResult(new DataDaemonTaskResult(meta).setDataIncrementalSynchronized(localVersion, version, count,
				pageSize, since, new Date()));
		return version;
	}

	/**
	 * Replaces the local rows by the rows of the message, stored by pages: 75, then 67 per page.
	 */
	private void storeInitiate(SQLiteDatabase db, LocalDataMeta meta, String owner, JsonMessageEntity entity,
			int version, int[] stored) throws JSONException {
		int count = entity.getDataCount();
		// At least 1, so a page size of 0 still advances. Example: count 250 with page size 100
		// stores rows 0 to 99, 100 to 199 and 200 to 249, one transaction each.
		int pageSize = Math.max(meta.getPageSize(), 1);
		// Not resumable: the local rows are always cleared and the progress reset to 0 first.
		beginInitiate(db, meta, owner, version, count, false);
		postResult(new DataDaemonTaskResult(meta).setDataInitiateStart(version, count, pageSize, 0));
		int since = 0;
		while (since < count) {
			checkTaskCancelled();
			int end = Math.min(since + pageSize, count);
			db.beginTransaction();
			try {
				for (int i = since; i < end; i++) {
					insertRow(db, meta, owner, entity.getDataItem(i));
				}
				LocalMetaDataManager.get(context).saveMetaDataInitiating(meta, version, count, end);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			since = end;
			stored[0] = since;
			postResult(new DataDaemonTaskResult(meta).setDataInitiateSynchronized(version, count, pageSize, since,
					new Date()));
		}
	}

	/**
	 * Applies the changed rows of the message: 69, then 68.
	 */
	private void applyChanges(SQLiteDatabase db, LocalDataMeta meta, String owner, JsonMessageEntity entity,
			int localVersion, int version, int[] stored) throws JSONException {
		int count = entity.getDataCount();
		applyRows(db, meta, owner, entity);
		// Counts every row of the message, deletes and skipped null items included.
		stored[0] = count;
		postResult(new DataDaemonTaskResult(meta).setDataIncrementalSynchronizing(localVersion, version, count,
				count, count, new Date()));
		postResult(new DataDaemonTaskResult(meta).setDataIncrementalSynchronized(localVersion, version, count,
				count, count, new Date()));
	}

	/**
	 * Applies the rows in one transaction: "OPT":"D" deletes the row of the identity, any other
	 * row is updated, or inserted when missing.
	 */
	private void applyRows(SQLiteDatabase db, LocalDataMeta meta, String owner, JsonMessageEntity entity)
			throws JSONException {
		String table = meta.getLocalName();
		String identity = meta.getIdentityName();
		// Looked up once for the whole message.
		boolean owned = isOwned(db, table, owner);
		db.beginTransaction();
		try {
			for (int i = 0; i < entity.getDataCount(); i++) {
				JSONObject item = entity.getDataItem(i);
				if (item == null) {
					continue;
				}
				// A missing or JSON-null identity cannot be matched, so such a row is only
				// inserted.
				String id = item.isNull(identity) ? null : item.optString(identity);
				if (id == null) {
					insertRow(db, meta, owner, item);
					continue;
				}
				// With an owner column, the match also requires this user's OWUID, so another
				// user's row with the same identity is left alone.
				String where = owned ? identity + "=? AND " + OWNER_COLUMN + "=?" : identity + "=?";
				String[] whereArgs = owned ? new String[] { id, owner } : new String[] { id };
				// The delete flag is compared ignoring case, so "d" also deletes.
				if (OPT_DELETE.equalsIgnoreCase(item.optString(OPT))) {
					db.delete(table, where, whereArgs);
				} else {
					ContentValues values = toValues(db, table, item);
					if (owned) {
						values.put(OWNER_COLUMN, owner);
					}
					// Update first; when no row matched, insert, replacing any row that conflicts
					// on a key.
					if (db.update(table, values, where, whereArgs) == 0) {
						db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private int storeDataById(LocalDataMeta meta, DataServiceURLs urls, String id) throws Exception {
		JsonMessageEntity entity = getMessage(urls.getDataByIdURL(id));
		SQLiteDatabase db = getDatabase();
		applyRows(db, meta, resolveOwner(meta), entity);
		// Counts all rows of the message, including any skipped as null.
		return entity.getDataCount();
	}

	/**
	 * Replaces the menus of the app.
	 */
	private int storeAppMenus(String appId, JsonMessageEntity entity) throws JSONException {
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			// The app's menus are deleted and the message's menus inserted in one transaction, so
			// an exception leaves the old menus in place.
			db.delete(APPMENU_TABLE, APPMENU_APPID + "=?", new String[] { appId });
			for (int i = 0; i < entity.getDataCount(); i++) {
				JSONObject item = entity.getDataItem(i);
				if (item != null) {
					ContentValues values = toValues(db, APPMENU_TABLE, item);
					// Set after the item's values, so APP_ID always names this app.
					values.put(APPMENU_APPID, appId);
					db.insert(APPMENU_TABLE, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return entity.getDataCount();
	}

	private void insertRow(SQLiteDatabase db, LocalDataMeta meta, String owner, JSONObject item) {
		if (item == null) {
			return;
		}
		String table = meta.getLocalName();
		ContentValues values = toValues(db, table, item);
		if (isOwned(db, table, owner)) {
			values.put(OWNER_COLUMN, owner);
		}
		// CONFLICT_REPLACE makes an insert over an existing key replace that row instead of
		// failing.
		db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The values of the item that are columns of the table.
	 */
	private ContentValues toValues(SQLiteDatabase db, String table, JSONObject item) {
		Set<String> columns = getColumns(db, table);
		ContentValues values = new ContentValues();
		Iterator<String> keys = item.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Keys match columns ignoring case but are stored under the item's own spelling, which
			// SQLite accepts because column names ignore case. Keys that name no column, such as
			// OPT unless the table has it, are dropped.
			if (!columns.contains(key.toUpperCase(Locale.ROOT))) {
				continue;
			}
			if (item.isNull(key)) {
				values.putNull(key);
			} else {
				// Every non-null value is stored as its string form.
				values.put(key, item.optString(key));
			}
		}
		return values;
	}

	private Set<String> getColumns(SQLiteDatabase db, String table) {
		// Read once per table name and kept for every instance. A table with no columns, or no
		// table by that name, yields an empty set that is cached too, so all its values are
		// dropped.
		Set<String> columns = TABLE_COLUMNS.get(table);
		if (columns == null) {
			columns = new HashSet<String>();
			Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			try {
				int nameIndex = cursor.getColumnIndex("name");
				while (cursor.moveToNext()) {
					columns.add(cursor.getString(nameIndex).toUpperCase(Locale.ROOT));
				}
			} finally {
				cursor.close();
			}
			TABLE_COLUMNS.put(table, columns);
		}
		return columns;
	}

	/**
	 * Rows of the user's own data are marked with the user where the table has an owner column.
	 */
	private boolean isOwned(SQLiteDatabase db, String table, String owner) {
		// An empty owner, as resolveOwner gives for other catalogs or for a user without a uid,
		// turns ownership off even where OWUID exists.
		return StringUtils.hasText(owner) && getColumns(db, table).contains(OWNER_COLUMN);
	}

	/**
	 * Starts an initial load: resumes the one of the same version when resumable, else clears the
	 * local rows and records a new one. Returns the rows already stored.
	 */
	private int beginInitiate(SQLiteDatabase db, LocalDataMeta meta, String owner, int version, int count,
			boolean resumable) {
		LocalMetaDataManager metaDataManager = LocalMetaDataManager.get(context);
		int[] initiating = resumable ? metaDataManager.getMetaDataInitiating(meta) : null;
		// Index 0 is compared with the server version and index 2 is returned as the rows already
		// stored; a null array or a different version starts over.
		if (initiating != null && initiating[0] == version) {
			return initiating[2];
		}
		db.beginTransaction();
		try {
			// In an owned table only this user's rows are cleared; otherwise the whole table is.
			if (isOwned(db, meta.getLocalName(), owner)) {
				db.delete(meta.getLocalName(), OWNER_COLUMN + "=?", new String[] { owner });
			} else {
				db.delete(meta.getLocalName(), null, null);
			}
			metaDataManager.saveMetaDataInitiating(meta, version, count, 0);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	private static int resolveKind(LocalDataMeta meta) {
		// Checked in this order, and the first match wins: a meta flagged both user-owned and
		// third-party app is served as a range.
		if (meta.isUserOwner() || meta.isAppendUserId()) {
			return KIND_RANGE;
		} else if (meta.isAppendClientApp() || meta.isAppendAppCode() || meta.isAppendCcode()) {
			return KIND_ALL_BY_VERSION;
		} else if (meta.isDocument() || meta.isChannelInfo()) {
			return KIND_MERGE_ALL;
		} else if (meta.isThirdApp()) {
			return KIND_REPLACE_ALL;
		} else if (meta.isNewContact()) {
			return KIND_NEW_CONTACT;
		}
		return KIND_COMMONS;
	}

	/**
	 * The logged user for a user's own catalog, as LocalMetaDataManager keeps its state; empty for
	 * the others.
	 */
	private String resolveOwner(LocalDataMeta meta) {
		if (meta.isUserOwner() || meta.isAppendUserId()) {
			String uid = ContextLogonManager.get(context).getLoggedUser().getUid();
			// Mapped to empty, so isOwned treats the catalog as unowned.
			return uid == null ? "" : uid;
		}
		return "";
	}

	private DataServiceURLs resolveURLs(LocalDataMeta meta) throws IOException {
		DataServiceURLs urls = AgentServiceURLs.get(context).getDataServiceURLs(meta);
		// Thrown as an ordinary IOException, which the tasks report as an error.
		if (urls == null) {
			throw new IOException("没有数据[" + meta.getDataCode() + "]的服务地址");
		}
		return urls;
	}

	private SQLiteDatabase getDatabase() {
		return AgentDataDbHelper.get(context).getWritableDatabase();
	}

	private HttpClient getHttpClient() {
		return HttpAgentHelper.get(context).getHttpClient();
	}

	private JsonMessageEntity getMessage(String url) throws Exception {
		return NetUtils.getRemoteDataMessage(context, getHttpClient(), url);
	}

	/**
	 * Reads a message that may come gzip-compressed.
	 */
	private JsonMessageEntity getCompressedMessage(String url) throws Exception {
		HttpGet request = NetUtils.buildHttpGet(url);
		HttpResponse response = NetUtils.executeRequest(context, getHttpClient(), request);
		NetUtils.dealHttpStatus(context, response);
		InputStream in = new BufferedInputStream(response.getEntity().getContent());
		try {
			// Two bytes are peeked and the stream reset, so the JSON reader still sees them when
			// the body is plain. The first byte is the low one: a gzip body starting 0x1f 0x8b
			// gives 0x8b1f, GZIP_MAGIC. At end of stream read gives -1, so magic is negative and
			// the body is read as plain.
			in.mark(2);
			int magic = in.read() | (in.read() << 8);
			in.reset();
			if (magic == GZIPInputStream.GZIP_MAGIC) {
				in = new GZIPInputStream(in);
			}
			return new JsonMessageEntity(in);
		} finally {
			// Closing the outer stream also closes the gzip wrapper and the response body beneath
			// it.
			IOUtils.closeQuietly(in);
		}
	}

	private static JSONObject requireItem(JsonMessageEntity entity) throws IOException, JSONException {
		// Callers read their metadata from the first item only.
		JSONObject item = entity.getDataItem(0);
		if (item == null) {
			throw new IOException("数据服务没有返回数据");
		}
		return item;
	}

	private static int intValue(JSONObject item, String key) throws IOException {
		try {
			// A missing key reads as 0 and surrounding spaces are trimmed, so " 15 " gives 15,
			// while "abc" becomes an IOException naming the key.
			return Integer.parseInt(item.optString(key, "0").trim());
		} catch (NumberFormatException e) {
			throw new IOException("错误的数值 " + key + ": " + item.optString(key));
		}
	}

}
