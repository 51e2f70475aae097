package com.ixmelor.smartfront.oa.workitem.resultBean;

import java.util.List;

/**
 * One page of work items. totalCount is the number of items the server holds for the query, not
 * the size of this page.
 */
public class WorkitemResultPage extends ResultBean {
	private static final long serialVersionUID = 4794104226359818046L;

	public int totalCount;
	public List<Workitem> result;

	public WorkitemResultPage() {
	}
}
