package com.ixmelor.smartfront.oa.workitem.resultBean;

import java.io.Serializable;

/**
 * Common part of every work-item service reply: a numeric code (200 = success) and a message.
 * Mapped by fastjson, so the fields stay public and a no-argument constructor exists.
 */
public class ResultBean implements Serializable {
	private static final long serialVersionUID = -3305818318312364475L;

	public int returnCode;
	public String returnMsg;

	public ResultBean() {
	}
}
