package com.ixmelor.smartfront.oa.workitem.resultBean;

import java.util.List;

/**
 * Reply listing the source systems work items can come from.
 */
public class WorkitemAppResult extends ResultBean {
	private static final long serialVersionUID = 2620393936104367331L;

	public List<WorkitemApp> result;

	public WorkitemAppResult() {
	}
}
