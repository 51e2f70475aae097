/*
 * Holds one agent user as a mutable, serializable bean whose setters do no checking. loadValue
 * refreshes the profile fields from preferences stored under PREFIX. isLogonabled decides from the
 * enabled flag and the uid whether the user may log on. The logged and remembePwd flags are plain
 * state that callers set and read.
 */
package com.ixmelor.android.agents;

import android.content.SharedPreferences;

import com.ixmelor.android.utils.StringUtils;

import java.io.Serializable;

/**
 * The agent user: credentials, profile from the registration and the logon state.
 */
public class User implements Serializable {

	/**
	 * Fixes the version of the serialized form; changing it makes Users serialized before the
	 * change unreadable.
	 */
	private static final long serialVersionUID = -2519722542713186045L;

	/**
	 * Preference key prefix read by {@link #loadValue(SharedPreferences)}.
	 */
	protected static final String PREFIX = "mobdits.user.";

	private String uid;
	private String name;
	private String password;
	private String authCode;
	private String departmentId;
	private String departmentName;
	private String phonePlacae;
	private String corpId;
	private String corpName;
	private String userStatus;
	private String title;
	private String mobile;
	/**
	 * Same default as USER_REMS.STAFFTYPE, so a user without registration compares equal to a
	 * remembered one without staff type.
	 */
	private int staffType = -1;
	private boolean logged;
	private boolean remembePwd;
	/**
	 * Starts true, so a new User can log on as soon as its uid has text; only setEnabled turns it
	 * off.
	 */
	private boolean enabled = true;

	public User() {
		super();
	}

	/**
	 * Reads the user values stored under {@link #PREFIX}; a missing key keeps the current value.
	 */
	public void loadValue(SharedPreferences preferences) {
		// A null preferences object leaves every field as it was.
		if (preferences == null)
			return;
		// Each read passes the current field as the default, so an absent key keeps it; password,
		// authCode, phonePlacae, userStatus and the three flags are never read here.
		this.uid = preferences.getString(PREFIX + "uid", this.uid);
		this.name = preferences.getString(PREFIX + "name", this.name);
		this.departmentId = preferences.getString(PREFIX + "department_id", this.departmentId);
		this.departmentName = preferences.getString(PREFIX + "department_name", this.departmentName);
		this.corpId = preferences.getString(PREFIX + "corp_id", this.corpId);
		this.corpName = preferences.getString(PREFIX + "corp_name", this.corpName);
		this.title = preferences.getString(PREFIX + "title", this.title);
		this.mobile = preferences.getString(PREFIX + "mobile", this.mobile);
		// A missing staff_type keeps the current value, which is -1 for a fresh User.
		this.staffType = preferences.getInt(PREFIX + "staff_type", this.staffType);
	}

	/**
	 * A user can log on while enabled and holding a user id.
	 */
	public boolean isLogonabled() {
		// For example, an enabled user with a null uid gives false, and after setEnabled(false)
		// the result is false whatever the uid.
		return enabled && StringUtils.hasText(uid);
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getPhonePlacae() {
		return phonePlacae;
	}

	public void setPhonePlacae(String phonePlacae) {
		this.phonePlacae = phonePlacae;
	}

	public String getCorpId() {
		return corpId;
	}

	public void setCorpId(String corpId) {
		this.corpId = corpId;
	}

	public String getCorpName() {
		return corpName;
	}

	public void setCorpName(String corpName) {
		this.corpName = corpName;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	/**
	 * title and mobile have no setters, so loadValue is the only way they change.
	 */
	public String getTitle() {
		return title;
	}

	public String getMobile() {
		return mobile;
	}

	public int getStaffType() {
		return staffType;
	}

	public void setStaffType(int staffType) {
		this.staffType = staffType;
	}

	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	public boolean isRemembePwd() {
		return remembePwd;
	}

	public void setRemembePwd(boolean remembePwd) {
		this.remembePwd = remembePwd;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
