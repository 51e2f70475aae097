/*
 * Keeps the login history and the remembered session in the USER_REMS SQLite table, on top of the
 * logon and logout hooks of HttpClientLogonManager. An app-wide instance bound to the application
 * context runs afterAgentLogon and then afterLogonRegist after each logon. These clear every
 * LOGGED flag and then save the user's row with LOGGED=1 and the current time.
 * restoreRememberedLoggedSession loads a LOGGED=1 row back into the raw user.
 * getHistoryLoggedUsers lists the current user first, then the stored rows by UPT descending, and
 * beforeAgentLogout clears the flags and the stored password for that uid.
 */
package com.ixmelor.android.agents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.DateUtils;
import com.ixmelor.android.utils.DbUtils;
import com.ixmelor.android.utils.ObjectUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 上下文和用户session的管理；
 */
public class ContextLogonManager extends HttpClientLogonManager implements LocalSessionManager {

	private static final String TBNAME = "USER_REMS";
	/**
	 * Columns read back into User objects. TNAME and MOBILE are written in afterLogonRegist but
	 * are not listed here, so they are never restored.
	 */
	private static final String[] TBCOLUMNS = { "UID", "LOGGED", "WPWD", "RPWD", "UPT", "CNAME", "AUTHCODE", "DNAME",
			 "DPID", "PHONEPLACE", "CORPID", "CORPNAME", "STAFFTYPE"};
	private static ContextLogonManager __INSTANCE__ = null;
	private Context context;

	private ContextLogonManager(Context ctx) {
		super(ctx);
		this.context = ctx;
	}

	public static ContextLogonManager get(Context ctx) {
		synchronized (ContextLogonManager.class) {
			if (__INSTANCE__ == null) {
				// Stores the application context, not the one passed in, so the singleton holds no
				// shorter-lived context. Only the first caller's context is used.
				__INSTANCE__ = new ContextLogonManager(ctx.getApplicationContext());
			}
		}
		return __INSTANCE__;
	}

	@Override
	public List<User> getHistoryLoggedUsers() {
		List<User> resultLists = new LinkedList<User>();
		final boolean isLoggedAppended = this.isUserLogged();
		final User loggedUser = this.getLoggedUser();
		// The live logged user is placed first. Its stored row is skipped below so it is not
		// listed twice.
		if (isLoggedAppended) {
			resultLists.add(loggedUser);
		}
		AgentDataDbHelper dbHelper = AgentDataDbHelper.get(this.context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query(TBNAME, TBCOLUMNS, null, null, null, null, "UPT DESC");
		while (cursor.moveToNext()) {
			String cUid = cursor.getString(cursor.getColumnIndex("UID"));
			if (isLoggedAppended && ObjectUtils.nullSafeEquals(cUid, loggedUser.getUid()))
				continue;
			User user = new User();
			user.setUid(cUid);
			user.setName(cursor.getString(cursor.getColumnIndex("CNAME")));
			user.setAuthCode(cursor.getString(cursor.getColumnIndex("AUTHCODE")));
			user.setDepartmentName(cursor.getString(cursor.getColumnIndex("DNAME")));
			user.setPassword(cursor.getString(cursor.getColumnIndex("WPWD")));
			user.setStaffType(cursor.getInt(cursor.getColumnIndex("STAFFTYPE")));
			// History entries are always marked as not logged and enabled. Their password is
			// whatever WPWD holds, which is an empty string unless remember-password was set.
			user.setLogged(false);
			user.setEnabled(true);
			user.setPhonePlacae(cursor.getString(cursor.getColumnIndex("PHONEPLACE")));
			user.setDepartmentId(cursor.getString(cursor.getColumnIndex("DPID")));
			user.setCorpId(cursor.getString(cursor.getColumnIndex("CORPID")));
			user.setCorpName(cursor.getString(cursor.getColumnIndex("CORPNAME")));
			resultLists.add(user);
		}

		// The cursor is closed only after the loop finishes; an exception while reading rows skips
		// this close.
		cursor.close();
		return resultLists;
	}

	@Override
	public void cleanUserLocalSession(User user) {
		AgentDataDbHelper dbHelper = AgentDataDbHelper.get(this.context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(new StringBuilder("DELETE FROM ").append("USER_REMS").append(" WHERE UID = ?").toString(),
				new String[] { user.getUid() });
	}

	@Override
	public void restoreRememberedLoggedSession() {
		// Fills the raw user in place. If no row has LOGGED=1 the user is left unchanged, and if
		// several do, only the first row read is used.
		User user = this.getRawUser();
		AgentDataDbHelper dbHelper = AgentDataDbHelper.get(this.context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query(TBNAME, TBCOLUMNS, "LOGGED=1", null, null, null, null);
		if (cursor.moveToNext()) {
			user.setUid(cursor.getString(cursor.getColumnIndex("UID")));
			user.setPassword(cursor.getString(cursor.getColumnIndex("WPWD")));
			user.setRemembePwd(true);
			user.setLogged(true);
			user.setName(cursor.getString(cursor.getColumnIndex("CNAME")));
			user.setAuthCode(cursor.getString(cursor.getColumnIndex("AUTHCODE")));
			user.setStaffType(cursor.getInt(cursor.getColumnIndex("STAFFTYPE")));
			user.setDepartmentName(cursor.getString(cursor.getColumnIndex("DNAME")));
			user.setDepartmentId(cursor.getString(cursor.getColumnIndex("DPID")));
			user.setPhonePlacae(cursor.getString(cursor.getColumnIndex("PHONEPLACE")));
			user.setCorpId(cursor.getString(cursor.getColumnIndex("CORPID")));
			user.setCorpName(cursor.getString(cursor.getColumnIndex("CORPNAME")));
		}
		cursor.close();

	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * registers the logged user in the local session table.
	 */
	@Override
	protected void afterAgentLogon(final User user) {
		super.afterAgentLogon(user);
		this.afterLogonRegist(user);
	}

	@Override
	public void afterLogonRegist(final User user) {
		AgentDataDbHelper dbHelper = AgentDataDbHelper.get(this.context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Clearing LOGGED on every row before saving this user's row leaves this user as the only
		// one flagged for restoreRememberedLoggedSession.
		db.execSQL(new StringBuilder("UPDATE ").append("USER_REMS").append(" SET LOGGED = 0").toString());

		super.afterLogonRegist(user);
		ContentValues values = new ContentValues();
		values.put("UID", user.getUid());
		values.put("CNAME", user.getName());
		values.put("AUTHCODE", user.getAuthCode());
		values.put("DNAME", user.getDepartmentName());
		values.put("DPID", user.getDepartmentId());
		// The password is stored only when remember-password is set; otherwise WPWD is an empty
		// string, and RPWD records the flag.
		values.put("WPWD", user.isRemembePwd() ? user.getPassword() : "");
		values.put("RPWD", user.isRemembePwd());
		values.put("LOGGED", 1);
		values.put("UPT", DateUtils.toDateTime(DateUtils.now()));
		values.put("PHONEPLACE", user.getPhonePlacae());
		values.put("CORPID", user.getCorpId());
		values.put("CORPNAME", user.getCorpName());
		values.put("TNAME", user.getTitle());
		values.put("MOBILE", user.getMobile());
		values.put("STAFFTYPE", user.getStaffType());
		
		// The row is saved keyed on UID, so repeated logons by the same uid write the same row
		// with a new UPT.
		DbUtils.saveDataToTableByKeyValue(db, "USER_REMS", "UID", values);
		user.setLogged(true);
	}
	/**
	 * Writes only these organisational columns to the current logged user's row and does not
	 * change the in-memory User. It needs a logged user, because getLoggedUser().getUid() supplies
	 * the key.
	 */
	public void updateUserInfo( String corpId, String corpName,int staffType, String deptId, String deptName) {
		AgentDataDbHelper dbHelper = AgentDataDbHelper.get(this.context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("UID", getLoggedUser().getUid());
		values.put("STAFFTYPE", staffType);
		values.put("CORPID", corpId);
		values.put("CORPNAME", corpName);
		values.put("DPID", deptId);
		values.put("DNAME", deptName);
		DbUtils.saveDataToTableByKeyValue(db, "USER_REMS", "UID", values);
	}

	@Override
	protected void beforeAgentLogout(final User user) {
		AgentDataDbHelper dbHelper = AgentDataDbHelper.get(this.context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Runs before the superclass logout, while the user's uid is still available. It clears
		// the logged flag, the stored password and the remember flag, but keeps the row for the
		// history list.
		db.execSQL(new StringBuilder("UPDATE ").append("USER_REMS").append(" SET LOGGED=0, WPWD = '', RPWD=0 WHERE UID = ?").toString(),
				new String[] { user.getUid() });
		super.beforeAgentLogout(user);
	}

	@Override
	public void afterAgentLogout(final User loggedUser) {
		super.afterAgentLogout(loggedUser);
	}

}
