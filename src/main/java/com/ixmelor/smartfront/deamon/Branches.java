package com.ixmelor.smartfront.deamon;

import java.io.Serializable;
import java.util.List;

/**
 * One group of next branches of a work item. selection tells how many may be chosen, and each
 * branch says by ifend whether choosing it ends the flow ("yes"), leads to a further level
 * ("nextto") or needs participants (anything else).
 */
public class Branches implements Serializable {

	private static final long serialVersionUID = 3357049735838830437L;

	private String selection;
	private String name;
	private List<Branche> brancheList;

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Branche> getBrancheList() {
		return brancheList;
	}

	public void setBrancheList(List<Branche> brancheList) {
		this.brancheList = brancheList;
	}

	public static class Branche implements Serializable {

		private static final long serialVersionUID = -2286567004405862137L;

		private String id;
		private String name;
		private String ifend;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getIfend() {
			return ifend;
		}

		public void setIfend(String ifend) {
			this.ifend = ifend;
		}
	}
}
