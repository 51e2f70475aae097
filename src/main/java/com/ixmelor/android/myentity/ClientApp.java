package com.ixmelor.android.myentity;

/**
 * A client application of the document service (table T_CLIENTAPP).
 */
public class ClientApp {

	private String appCode;

	public ClientApp() {
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

}
