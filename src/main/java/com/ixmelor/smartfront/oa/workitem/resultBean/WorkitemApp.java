package com.ixmelor.smartfront.oa.workitem.resultBean;

import java.io.Serializable;

/**
 * A source system of work items. Lists of these are ordered by sort, smallest first.
 */
public class WorkitemApp implements Serializable, Comparable<WorkitemApp> {
	private static final long serialVersionUID = -1830364719203540961L;

	public String code;
	public String name;
	public int sort;

	public WorkitemApp() {
	}

	@Override
	public int compareTo(WorkitemApp another) {
		return sort < another.sort ? -1 : (sort == another.sort ? 0 : 1);
	}
}
