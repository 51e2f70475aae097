package com.ixmelor.smartfront.cms;

import java.io.Serializable;

/**
 * One item of a CMS / to-do list. OAServiceHelper.queryCMSItem fills it by reflection: every
 * declared field takes the item's value under the field name in upper case (TID, TITL, CRTM, FID,
 * STATUS, HANDLE) through its setter, so server-filled fields are String or int only. dataItem
 * keeps the item's raw JSON.
 */
@SuppressWarnings("serial")
public class CMSData implements Serializable {
	private String tid;// 条目id
	private String titl;// 标题
	private String crtm;// 创建时间
	private int fid;// 所属栏目，-1 为待办一级目录
	private int status;// 0 未办，1 已办
	private int handle;// 0 不能在移动端办理
	private boolean canOpen;// 能否打开办理页面
	private String dataItem;

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getTitl() {
		return titl;
	}

	public void setTitl(String titl) {
		this.titl = titl;
	}

	public String getCrtm() {
		return crtm;
	}

	public void setCrtm(String crtm) {
		this.crtm = crtm;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setHandle(int handle) {
		this.handle = handle;
	}

	public boolean isCanOpen() {
		return canOpen;
	}

	public void setCanOpen(boolean canOpen) {
		this.canOpen = canOpen;
	}

	public void setDataItem(String dataItem) {
		this.dataItem = dataItem;
	}
}
