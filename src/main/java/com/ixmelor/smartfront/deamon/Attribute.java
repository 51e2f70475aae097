/*
 * Serializable bean for one field's attributes, which toXml renders as an XML element. The element
 * carries name, encode, extend, id, rw, type and visible, always in that order, and each one only
 * when StringUtils.hasText accepts its value. The change flag and text are kept apart from the
 * constructor arguments and set through setters.
 */
package com.ixmelor.smartfront.deamon;

import com.ixmelor.android.utils.StringUtils;

import java.io.Serializable;

public class Attribute implements Serializable {
	private String text;
	private String name;
	private String id;
	private String type;
	private String visiable;

	private String rw;
	private String encode;
	private String extend;
	private boolean change = false;

	public Attribute() {
	}

	public Attribute(String name, String id, String type, String visiable,
			String rw, String encode, String extend) {
		super();
		this.name = name;
		this.id = id;
		this.type = type;
		this.visiable = visiable;
		this.rw = rw;
		this.encode = encode;
		this.extend = extend;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVisiable() {
		return visiable;
	}

	public void setVisiable(String visiable) {
		this.visiable = visiable;
	}

	public String getRw() {
		return rw;
	}

	public void setRw(String rw) {
		this.rw = rw;
	}

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public boolean isChange() {
		return change;
	}

	public void setChange(boolean change) {
		this.change = change;
	}

	/**
	 * Values go in single-quoted, escaped attributes, and a space is left before ">". For example,
	 * tag "field", name "a&b", isChild true and text null give "<field name='a&amp;b' ></field>".
	 * With isChild false only the opening tag is returned, so the caller writes the closing tag.
	 */
	public String toXml(String tag, boolean isChild) {
		StringBuffer xmlSB = new StringBuffer("<" + tag + " ");
		if (StringUtils.hasText(this.name))
			xmlSB.append("name='" + escapeXml(this.name) + "' ");
		if (StringUtils.hasText(this.encode))
			xmlSB.append("encode='" + escapeXml(this.encode) + "' ");
		if (StringUtils.hasText(this.extend))
			xmlSB.append("extend='" + escapeXml(this.extend) + "' ");
		if (StringUtils.hasText(this.id))
			xmlSB.append("id='" + escapeXml(this.id) + "' ");
		if (StringUtils.hasText(this.rw))
			xmlSB.append("rw='" + escapeXml(this.rw) + "' ");
		if (StringUtils.hasText(this.type))
			xmlSB.append("type='" + escapeXml(this.type) + "' ");
		if (StringUtils.hasText(this.visiable))
			xmlSB.append("visible='" + escapeXml(this.visiable) + "' ");
		xmlSB.append(">");
		if (!isChild)
			;
		else {
			xmlSB.append(this.text == null ? "" : escapeXml(this.text));
			xmlSB.append("</" + tag + ">");
		}
		return xmlSB.toString();
	}

	/**
	 * "&" is replaced first so the entities added later are not escaped again.
	 */
	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}
}
