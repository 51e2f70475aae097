package com.ixmelor.smartfront.newCms.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A document's detail (T_DOCDETAIL) with its items (T_CONTENT), split by kind.
 */
public class DocDetail implements Serializable {

	private static final long serialVersionUID = -6090421852930067734L;

	public String paperId;
	public String channelId;
	public String title;
	public String author;
	public String time;
	public ArrayList<DocContent> body;
	public ArrayList<DocContent> attachments;
	public ArrayList<DocContent> inscribes;
	public ArrayList<DocContent> additions;
}
