package com.ixmelor.android.myentity;

/**
 * A client application as the installer sees it; hasPms is non-zero when the user may install
 * applications.
 */
public class InstalledApp {

	private int hasPms;

	public InstalledApp() {
	}

	public int getHasPms() {
		return hasPms;
	}

	public void setHasPms(int hasPms) {
		this.hasPms = hasPms;
	}

}
