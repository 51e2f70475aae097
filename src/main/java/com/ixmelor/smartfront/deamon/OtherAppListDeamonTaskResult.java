/*
 * Serializable holder for a status code, a result value and an error, set through two chaining
 * setters. Unlike OADeamonTaskResult, both setters store the resultCode they receive exactly as
 * given, and setTaskError leaves result unchanged.
 */
package com.ixmelor.smartfront.deamon;

import java.io.Serializable;

public class OtherAppListDeamonTaskResult implements Cloneable, Serializable {

	private static final long serialVersionUID = -994196750661463096L;

	public static final int TASK_COMPLETE = 1;
	public static final int TASK_ERROR = 2;

	protected int resultCode;

	protected Object result;

	protected Throwable e;

	public OtherAppListDeamonTaskResult setTaskComplete(Object result,
			int resultCode) {
		this.result = result;
		this.resultCode = resultCode;
		return this;
	}

	public OtherAppListDeamonTaskResult setTaskError(int resultCode, Throwable e) {
		this.resultCode = resultCode;
		this.e = e;
		return this;
	}

	public Throwable getE() {
		return e;
	}

	public Object getResult() {
		return result;
	}

	public int getResultCode() {
		return resultCode;
	}
}
