package com.ixmelor.smartfront.deamon;

import java.io.Serializable;
import java.util.List;

/**
 * The people a work item can be sent to on a branch. selection "multi" allows several; a
 * participant of type "0" stands for "pick someone from the address book".
 */
public class Participants implements Serializable {

	private static final long serialVersionUID = -5398834434785271190L;

	private String selection;
	private List<Participant> participantList;

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public List<Participant> getParticipantList() {
		return participantList;
	}

	public void setParticipantList(List<Participant> participantList) {
		this.participantList = participantList;
	}

	public static class Participant implements Serializable {

		private static final long serialVersionUID = 8408064386766380931L;

		private String type;
		private String id;
		private String name;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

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
	}
}
