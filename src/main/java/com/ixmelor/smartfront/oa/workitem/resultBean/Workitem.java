package com.ixmelor.smartfront.oa.workitem.resultBean;

import java.io.Serializable;

/**
 * One work item of the unified to-do service. state is 1 for pending and 2 for finished items,
 * sendTime and dealTime are milliseconds. mportal tells how the item is handled on the phone.
 */
public class Workitem implements Serializable {
	private static final long serialVersionUID = -4514683811359519651L;

	/**
	 * The portal url is a web page.
	 */
	public static final String PROTOCOL_HTTP = "http";
	/**
	 * The portal url is "flowinstanceId/workitemId" of the native OA pages.
	 */
	public static final String PROTOCOL_HNZY = "hnzy";

	public String title;
	public String system;
	public int state;
	public long sendTime;
	public long dealTime;
	public Portal mportal;

	public Workitem() {
	}

	/**
	 * True when the phone can handle the item: a web portal with a url, or a native portal whose
	 * url holds at least a flow instance id and a work item id.
	 */
	public boolean canOpen() {
		if (mportal == null || mportal.url == null || mportal.url.trim().length() == 0) {
			return false;
		}
		if (PROTOCOL_HTTP.equals(mportal.protocol)) {
			return true;
		}
		if (PROTOCOL_HNZY.equals(mportal.protocol)) {
			return mportal.url.split("/").length >= 2;
		}
		return false;
	}

	public static class Portal implements Serializable {
		private static final long serialVersionUID = 6640591946049011539L;

		public String protocol;
		public String url;
		/**
		 * "yes" when the item may only be read.
		 */
		public String readonly;

		public Portal() {
		}
	}
}
