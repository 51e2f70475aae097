package com.ixmelor.smartfront.contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The members of one project team loaded so far, with the server's total count (pagertotal).
 * The member list stays null until one is set or added.
 */
public class TeamMemberPage implements Serializable {

	private static final long serialVersionUID = -1473016255930856217L;

	private List<TeamMember> teamMembers;
	private int totalCount;

	public TeamMemberPage() {
	}

	public List<TeamMember> getTeamMembers() {
		return teamMembers;
	}

	public void setTeamMembers(List<TeamMember> teamMembers) {
		this.teamMembers = teamMembers;
	}

	/**
	 * Appends a further page; the list is created on the first call.
	 */
	public void addTeamMembers(List<TeamMember> members) {
		if (teamMembers == null) {
			teamMembers = new ArrayList<TeamMember>();
		}
		if (members != null) {
			teamMembers.addAll(members);
		}
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * True while fewer members are loaded than the server reported. A page without a member list
	 * has nothing more to load.
	 */
	public boolean hasMoreData() {
		if (teamMembers == null) {
			return false;
		}
		return teamMembers.size() < totalCount;
	}
}
