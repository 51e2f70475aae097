package com.ixmelor.android.apps;

/**
 * An application of the main page (tables T_MAIN_APPINSTALL and T_USER_APPINSTALL, loaded from
 * res/xml/main_config). icon is the name of a drawable; linkStyle tells how link opens the
 * application; location is its place on the page. count and hasNewData drive the badge of the
 * icon.
 */
public class AppInstallInfo {

	private String appid;

	private String title;

	private String icon;

	private int install;

	private String appversion;

	private String linkStyle;

	private String link;

	private String linkConfig;

	private int location;

	private int count;

	private boolean hasNewData;

	public AppInstallInfo() {
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getInstall() {
		return install;
	}

	public void setInstall(int install) {
		this.install = install;
	}

	public String getAppversion() {
		return appversion;
	}

	public void setAppversion(String appversion) {
		this.appversion = appversion;
	}

	public String getLinkStyle() {
		return linkStyle;
	}

	public void setLinkStyle(String linkStyle) {
		this.linkStyle = linkStyle;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLinkConfig() {
		return linkConfig;
	}

	public void setLinkConfig(String linkConfig) {
		this.linkConfig = linkConfig;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isHasNewData() {
		return hasNewData;
	}

	public void setHasNewData(boolean hasNewData) {
		this.hasNewData = hasNewData;
	}

}
