/*
 * A serializable snapshot of a module's chosen state, so it can be restored or passed elsewhere.
 */
package com.ixmelor.smartfront.view.query_module;

import java.io.Serializable;
import java.util.Calendar;

public class DefaultValue implements Serializable {
	private static final long serialVersionUID = 6871965857823299103L;
	public String resultToServer;
	public String resultToShow;
	public Calendar calendar;
	public int choseIndex;
}
