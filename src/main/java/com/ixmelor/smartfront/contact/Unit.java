package com.ixmelor.smartfront.contact;

import java.io.Serializable;

/**
 * One organisation unit (department) of the contact tree. The third constructor argument is kept
 * as it is given: callers pass either the unit's full name (FNAME) or its path name (PNAME).
 * Position and offset hold the list scroll state saved when the user drills into a sub-unit.
 */
public class Unit implements Serializable {

	private static final long serialVersionUID = 3817465529078124466L;

	private String dpID;// 部门id
	private String cName;// 部门名称
	private String fName;
	private String parent_dpid;// 上级部门id
	private int position;
	private int offset;

	public Unit(String dpID, String cName) {
		this.dpID = dpID;
		this.cName = cName;
	}

	public Unit(String dpID, String cName, String fName) {
		this(dpID, cName);
		this.fName = fName;
	}

	public String getDpID() {
		return dpID;
	}

	public String getcName() {
		return cName;
	}

	public String getfName() {
		return fName;
	}

	/**
	 * Same field as setParent_dpid.
	 */
	public void setParentId(String parentId) {
		this.parent_dpid = parentId;
	}

	public void setParent_dpid(String parent_dpid) {
		this.parent_dpid = parent_dpid;
	}

	public String getParent_dpid() {
		return parent_dpid;
	}

	/**
	 * First visible list position when the user left this unit for a sub-unit.
	 */
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Top offset of the first visible row, in pixels, used with setSelectionFromTop.
	 */
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
