package com.ixmelor.smartfront.newCms.entity;

import java.io.Serializable;

/**
 * One item of a document (a row of T_CONTENT): body text, attachment, inscription or addition.
 * type is a MIME-like kind ("text/html", "application/pdf", "image", or for additions a key such
 * as "mark" or "meetingtime"); for attachments and images value is the file's address.
 */
public class DocContent implements Serializable {

	private static final long serialVersionUID = 2749083716625301874L;

	public String contentId;
	public String type;
	public String name;
	public String value;
	public String description;
}
