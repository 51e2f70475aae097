package com.ixmelor.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixmelor.android.myentity.AppMenu;
import com.ixmelor.android.myentity.Channel;
import com.ixmelor.android.myentity.ClientApp;
import com.ixmelor.android.myentity.InstalledApp;
import com.ixmelor.android.myentity.PublicNumber;
import com.ixmelor.android.utils.Assert;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads, and a few updates, of the local tables for the screens.
 */
public class DbDataQueryHelper {

	/**
	 * Columns of a remind cursor, in this order: the readers take them by index (1 AID, 3 TITL,
	 * 7 STATUS, 8 CRTM, 11 FLOWINSTANCEID, 13 HANDLE).
	 */
	public static final String[] REMIND_COLUMNS = { "_id", "AID", "UID", "TITL", "TLVL", "TFRM", "CLAZZ",
			"STATUS", "CRTM", "ENABLED", "URL", "FLOWINSTANCEID", "FNTM", "HANDLE" };

	/**
	 * Columns of a remind cursor that only locates items: 0 _id, 1 AID.
	 */
	public static final String[] REMIND_IDENTITY_COLUMNS = { "_id", "AID" };

	private static final String[] CHANNEL_COLUMNS = { "CURRENTID", "PARENTID", "CODE", "NAME", "OWNERAPP",
			"TYPELABLE", "LOGO", "FIDLIST", "HASSUBTYPE", "LOCATION", "ENABLED", "LEVL" };

	private final SQLiteDatabase db;

	/**
	 * Highest _id of the client logs read by {@link #getClientLog()}.
	 */
	private long lastClientLogId = -1;

	public DbDataQueryHelper(SQLiteDatabase db) {
		Assert.notNull(db);
		this.db = db;
	}

	/**
	 * The reminders of the user, newest first: undone ones (STATUS 0) or done ones (any other
	 * STATUS).
	 * 
	 * @param identityOnly true gives only the columns that locate an item
	 *            ({@link #REMIND_IDENTITY_COLUMNS}), else {@link #REMIND_COLUMNS}; the rows and
	 *            their order are the same
	 */
	public Cursor newRemindCursor(String owUid, boolean identityOnly, boolean onlyUndone) {
		return db.query("T_REMINDS", identityOnly ? REMIND_IDENTITY_COLUMNS : REMIND_COLUMNS,
				"OWUID = ? AND " + (onlyUndone ? "STATUS = 0" : "STATUS <> 0"), new String[] { owUid }, null,
				null, "CRTM DESC, _id DESC");
	}

	/**
	 * As {@link #newRemindCursor(String, boolean, boolean)}, limited to the titles that contain
	 * the query text.
	 */
	public Cursor newRemindCursorByTitl(String owUid, String query, boolean identityOnly, boolean onlyUndone) {
		return db.query("T_REMINDS", identityOnly ? REMIND_IDENTITY_COLUMNS : REMIND_COLUMNS,
				"OWUID = ? AND " + (onlyUndone ? "STATUS = 0" : "STATUS <> 0") + " AND TITL LIKE ?",
				new String[] { owUid, "%" + query + "%" }, null, null, "CRTM DESC, _id DESC");
	}

	/**
	 * The common phrases: _id, WORD, TIMES, the most used first.
	 */
	public Cursor buildIdiomCursor() {
		return db.query("T_IDIOM", new String[] { "_id", "WORD", "TIMES" }, null, null, null, null,
				"TIMES DESC, _id");
	}

	public void updateIdomWord(String id, String word) {
		ContentValues values = new ContentValues(1);
		values.put("WORD", word);
		db.update("T_IDIOM", values, "_id = ?", new String[] { id });
	}

	/**
	 * The client logs not yet uploaded (STATUS 0), each row with all its columns.
	 */
	public List<ContentValues> getClientLog() {
		List<ContentValues> logs = new ArrayList<ContentValues>();
		Cursor cursor = db.query("T_CLIENTLOG", null, "STATUS = 0", null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				lastClientLogId = Math.max(lastClientLogId, values.getAsLong("_id"));
				logs.add(values);
			}
		} finally {
			cursor.close();
		}
		return logs;
	}

	/**
	 * Deletes the client logs that the last {@link #getClientLog()} returned; logs written since
	 * stay for the next upload.
	 */
	public void deleteClientLog() {
		db.delete("T_CLIENTLOG", "STATUS = 0 AND _id <= ?", new String[] { String.valueOf(lastClientLogId) });
	}

	/**
	 * The third-party app whose KEY (its chat uid) is given, or null.
	 */
	public PublicNumber getThirdAppByKey(String key) {
		Cursor cursor = db.query("T_THIRDAPP", new String[] { "APP_ID", "APP_NAME", "LOGO", "KEY" }, "KEY = ?",
				new String[] { key }, null, null, null, "1");
		try {
			if (cursor.moveToFirst()) {
				PublicNumber number = new PublicNumber();
				number.appId = cursor.getString(0);
				number.appName = cursor.getString(1);
				number.logo = cursor.getString(2);
				number.key = cursor.getString(3);
				return number;
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The menus of the app as a tree: the entries whose parent is not a menu of the app, each
	 * with its sub-menus, in ORDER_NUM order.
	 */
	public List<AppMenu> getAppMenu(String appId) {
		Map<String, AppMenu> menus = new LinkedHashMap<String, AppMenu>();
		Map<String, String> parents = new LinkedHashMap<String, String>();
		Cursor cursor = db.query("T_APPMENU",
				new String[] { "MENU_ID", "PARENT_MENU_ID", "MENU_NAME", "MENU_TYPE", "MENU_VALUE" }, "APP_ID = ?",
				new String[] { appId }, null, null, "CAST(ORDER_NUM AS INTEGER), _id");
		try {
			while (cursor.moveToNext()) {
				AppMenu menu = new AppMenu();
				menu.menuId = cursor.getString(0);
				menu.menuName = cursor.getString(2);
				menu.menuType = cursor.getString(3);
				menu.menuValue = cursor.getString(4);
				menus.put(menu.menuId, menu);
				parents.put(menu.menuId, cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		List<AppMenu> roots = new ArrayList<AppMenu>();
		for (AppMenu menu : menus.values()) {
			AppMenu parent = menus.get(parents.get(menu.menuId));
			if (parent == null || parent == menu) {
				roots.add(menu);
			} else {
				if (parent.subMenu == null) {
					parent.subMenu = new ArrayList<AppMenu>();
				}
				parent.subMenu.add(menu);
			}
		}
		return roots;
	}

	/**
	 * The channel of the code, or null.
	 */
	public Channel getChannelByCode(String code) {
		Cursor cursor = db.query("T_CHANNEL", CHANNEL_COLUMNS, "CODE = ?", new String[] { code }, null, null,
				null, "1");
		try {
			return cursor.moveToFirst() ? toChannel(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The channel a document's channel id belongs to: the channel of that id, else a channel
	 * whose folder list holds it; null when none.
	 */
	public Channel getChannelByDocChannelId(String channelId) {
		Cursor cursor = db.rawQuery("SELECT " + TextUtils.join(", ", CHANNEL_COLUMNS)
				+ " FROM T_CHANNEL WHERE CURRENTID = ? OR (',' || FIDLIST || ',') LIKE ?"
				+ " ORDER BY CASE WHEN CURRENTID = ? THEN 0 ELSE 1 END, _id LIMIT 1",
				new String[] { channelId, "%," + channelId + ",%", channelId });
		try {
			return cursor.moveToFirst() ? toChannel(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The channels by LOCATION, only the enabled ones (ENABLED 1) when asked.
	 */
	public List<Channel> getChannelList(boolean enabledOnly) {
		List<Channel> channels = new ArrayList<Channel>();
		Cursor cursor = db.query("T_CHANNEL", CHANNEL_COLUMNS, enabledOnly ? "ENABLED = 1" : null, null, null,
				null, "LOCATION, _id");
		try {
			while (cursor.moveToNext()) {
				channels.add(toChannel(cursor));
			}
		} finally {
			cursor.close();
		}
		return channels;
	}

	/**
	 * The client applications, only the enabled ones (ENABLED 1) when asked.
	 */
	public List<ClientApp> getClientAppList(boolean enabledOnly) {
		List<ClientApp> apps = new ArrayList<ClientApp>();
		Cursor cursor = db.query("T_CLIENTAPP", new String[] { "CODE" }, enabledOnly ? "ENABLED = 1" : null, null,
				null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				ClientApp app = new ClientApp();
				app.setAppCode(cursor.getString(0));
				apps.add(app);
			}
		} finally {
			cursor.close();
		}
		return apps;
	}

	/**
	 * The client applications (T_CLIENTAPP) as the installer sees them.
	 */
	public List<InstalledApp> getInstalledAppsFromClientApp() {
		List<InstalledApp> apps = new ArrayList<InstalledApp>();
		Cursor cursor = db.query("T_CLIENTAPP", new String[] { "HASPMS" }, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				InstalledApp app = new InstalledApp();
				app.setHasPms(cursor.getInt(0));
				apps.add(app);
			}
		} finally {
			cursor.close();
		}
		return apps;
	}

	/**
	 * Sets one column of the user's row of the application on the main page.
	 */
	public void updateAppInstall(String column, int value, String appId) {
		ContentValues values = new ContentValues(1);
		values.put(column, value);
		db.update("T_USER_APPINSTALL", values, "APPID = ?", new String[] { appId });
	}

	private Channel toChannel(Cursor cursor) {
		Channel channel = new Channel();
		channel.setCurrentId(cursor.getString(0));
		channel.setParentId(cursor.getString(1));
		channel.setCode(cursor.getString(2));
		channel.setName(cursor.getString(3));
		channel.setOwnerApp(cursor.getString(4));
		channel.setTypeLable(cursor.getString(5));
		channel.setLogo(cursor.getString(6));
		channel.setFidList(cursor.getString(7));
		channel.setHasSubType(cursor.getInt(8));
		channel.setLocation(cursor.getInt(9));
		channel.setEnabled(cursor.getInt(10));
		channel.setLevl(cursor.getInt(11));
		return channel;
	}

}
