package com.ixmelor.android.myentity;

/**
 * A third-party app that talks to the user as a chat partner (table T_THIRDAPP). Its chat uid is
 * the app's key.
 */
public class PublicNumber {

	public String appId;

	public String appName;

	public String logo;

	public String key;

	public PublicNumber() {
	}

}
