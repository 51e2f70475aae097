/*
 * Holds one contact record used by directory search, contact details and chat, and is serializable
 * so it can travel in intents. Most text setters pass their value through trimToEmpty, so null
 * becomes an empty string and surrounding spaces are removed. setUid, setpName, setIcon, setShow,
 * setcDate, setCompanyId, setCompanyName and setLocale store values as given. Identity is userId
 * alone: equals and hashCode ignore every other field, so two records with the same userId count
 * as one in sets and maps.
 */
package com.ixmelor.smartfront.contact;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class Employee implements Serializable {

	private static final long serialVersionUID = -2685904384576439752L;
	public static String BUSSNIESS_MGetFriendRet = "MGetFriendRet";

	/**
	 * Public fields, so writing them directly skips the trimming that setName, settName, setDpID
	 * and setDpName apply.
	 */
	public String userId;// 用户id
	public String userName;// 用户名
	public String positionName;// 岗位名称

	private String email;// 邮箱
	private String fName;
	private String sName;
	private String fNum;
	private String sNum;
	public String deptId;// 部门id
	public String deptName;// 部门名称
	private String companyId;// 公司id
	private String companyName;// 公司名称
	private String telePhone;// 电话号码
	private String shortPhone;// 短号
	private String mobile;// 手机
	private String officeAddress;// 办公地点
	private String homePhone;// 家庭电话
	private String pName;
	private String icon;
	private int favour;
	private String cDate;
	private String locale;
	private String show;
	public boolean isFriend;
	/**
	 * New instances start out as work friends unless this flag is cleared.
	 */
	public boolean isWorkFriend = true;// 是否为工作好友

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public int getFavour() {
		return favour;
	}

	public void setFavour(int favour) {
		this.favour = favour;
	}

	public String getUid() {
		return userId;
	}

	public void setUid(String uid) {
		this.userId = uid;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = StringUtils.trimToEmpty(homePhone);
	}

	public String getOfficeAddress() {
		return officeAddress;
	}

	public void setOfficeAddress(String officeAddress) {
		this.officeAddress = StringUtils.trimToEmpty(officeAddress);
	}

	public String getName() {
		return userName;
	}

	public void setName(String name) {
		this.userName = StringUtils.trimToEmpty(name);
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = StringUtils.trimToEmpty(mobile);
	}

	/**
	 * gettName and settName read and write positionName.
	 */
	public String gettName() {
		return positionName;
	}

	public void settName(String tName) {
		this.positionName = StringUtils.trimToEmpty(tName);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = StringUtils.trimToEmpty(email);
	}

	public String getfName() {
		return fName;
	}

	public void setfName(String fName) {
		this.fName = StringUtils.trimToEmpty(fName);
	}

	public String getsName() {
		return sName;
	}

	public void setsName(String sName) {
		this.sName = StringUtils.trimToEmpty(sName);
	}

	public String getfNum() {
		return fNum;
	}

	public void setfNum(String fNum) {
		this.fNum = StringUtils.trimToEmpty(fNum);
	}

	public String getsNum() {
		return sNum;
	}

	public void setsNum(String sNum) {
		this.sNum = StringUtils.trimToEmpty(sNum);
	}

	/**
	 * getDpID and setDpID work on deptId, and getDpName and setDpName on deptName.
	 */
	public String getDpID() {
		return deptId;
	}

	public void setDpID(String dpID) {
		this.deptId = StringUtils.trimToEmpty(dpID);
	}

	public String getTelePhone() {
		return telePhone;
	}

	public void setTelePhone(String telePhone) {
		this.telePhone = StringUtils.trimToEmpty(telePhone);
	}

	public String getShortPhone() {
		return shortPhone;
	}

	public void setShortPhone(String shortPhone) {
		this.shortPhone = StringUtils.trimToEmpty(shortPhone);
	}

	public String getDpName() {
		return deptName;
	}

	public void setDpName(String dpName) {
		this.deptName = StringUtils.trimToEmpty(dpName);
	}

	@Override
	public String toString() {
		return userName;
	}

	public String getpName() {
		return pName;
	}

	public void setpName(String pName) {
		this.pName = pName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getShow() {
		return show;
	}

	public void setShow(String show) {
		this.show = show;
	}

	public String getcDate() {
		return cDate;
	}

	public void setcDate(String cDate) {
		this.cDate = cDate;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Employee ? userId.equals(((Employee) o).userId) : false;
	}

	@Override
	public int hashCode() {
		return userId.hashCode();
	}
}
