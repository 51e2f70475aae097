package com.ixmelor.smartfront.oa.workitem.resultBean;

/**
 * Reply of the count query: result is the number of pending work items.
 */
public class WorkitemCountResult extends ResultBean {
	private static final long serialVersionUID = -6012845209843017127L;

	public int result;

	public WorkitemCountResult() {
	}
}
