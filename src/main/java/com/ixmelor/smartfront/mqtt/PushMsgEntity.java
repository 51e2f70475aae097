/*
 * Bean that fastjson fills from the push JSON. sourceCode packs three parts separated by '|', and
 * the three derived getters split it again on each call, returning null when it is blank or the
 * requested part is missing.
 */
package com.ixmelor.smartfront.mqtt;

import com.ixmelor.android.utils.StringUtils;

public class PushMsgEntity {
	private String content;
	private String businessCode;
	private String sourceCode;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getBusinessCode() {
		return businessCode;
	}

	public void setBusinessCode(String businessCode) {
		this.businessCode = businessCode;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	// sourceCode is "sourceSys|sourceType|sourceId"
	public String[] splitSourceCode() {
		if (StringUtils.hasText(sourceCode)) {
			// Example: "IM|USER|u42" gives ["IM","USER","u42"]; "IM|USER|" gives only two parts
			// because split drops trailing empty strings, so getSourceId catches the index error
			// and returns null.
			return sourceCode.split("\\|");
		}
		return null;
	}

	public String getSourceType() {
		String[] strs = splitSourceCode();
		if (strs != null) {
			try {
				return strs[1];
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getSourceId() {
		String[] strs = splitSourceCode();
		if (strs != null) {
			try {
				return strs[2];
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getSourceSys() {
		String[] strs = splitSourceCode();
		if (strs != null) {
			try {
				return strs[0];
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
