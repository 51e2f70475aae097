package com.ixmelor.smartfront.contact;

import java.io.Serializable;

/**
 * A member of a project team as the favourite service returns it (JSON keys user_id, user_name,
 * position_name, dept_name and photocrc, the avatar id). Members sort by name in Chinese collation
 * order, then by user id.
 */
public class TeamMember implements Serializable, Comparable<TeamMember> {

	private static final long serialVersionUID = 6254193157824077392L;

	private String user_id;// 用户id
	private String user_name;// 用户名
	private String position_name;// 岗位名称
	private String dept_name;// 部门名称
	private String photocrc;// 头像id

	public TeamMember() {
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getPosition_name() {
		return position_name;
	}

	public void setPosition_name(String position_name) {
		this.position_name = position_name;
	}

	public String getDept_name() {
		return dept_name;
	}

	public void setDept_name(String dept_name) {
		this.dept_name = dept_name;
	}

	public String getPhotocrc() {
		return photocrc;
	}

	public void setPhotocrc(String photocrc) {
		this.photocrc = photocrc;
	}

	@Override
	public int compareTo(TeamMember another) {
		int result = ProjectTeam.compareText(user_name, another.user_name);
		if (result == 0) {
			result = ProjectTeam.compareText(user_id, another.user_id);
		}
		return result;
	}
}
