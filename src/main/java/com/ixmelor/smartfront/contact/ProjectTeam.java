package com.ixmelor.smartfront.contact;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

/**
 * A project team as the favourite service returns it (JSON keys team_id and team_name). Teams sort
 * by name in Chinese collation order, then by id.
 */
public class ProjectTeam implements Serializable, Comparable<ProjectTeam> {

	private static final long serialVersionUID = -4185360722916734401L;

	private String team_id;// 项目组id
	private String team_name;// 项目组名称

	public ProjectTeam() {
	}

	public String getTeam_id() {
		return team_id;
	}

	public void setTeam_id(String team_id) {
		this.team_id = team_id;
	}

	public String getTeam_name() {
		return team_name;
	}

	public void setTeam_name(String team_name) {
		this.team_name = team_name;
	}

	@Override
	public int compareTo(ProjectTeam another) {
		int result = compareText(team_name, another.team_name);
		if (result == 0) {
			result = compareText(team_id, another.team_id);
		}
		return result;
	}

	/**
	 * Null sorts before any text.
	 */
	static int compareText(String lhs, String rhs) {
		if (lhs == null) {
			return rhs == null ? 0 : -1;
		}
		if (rhs == null) {
			return 1;
		}
		return Collator.getInstance(Locale.CHINA).compare(lhs, rhs);
	}
}
