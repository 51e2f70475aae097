package com.ixmelor.android.myentity;

/**
 * A document of a channel, as the document search returns it (paper id, channel id, title,
 * creation time, address of its page).
 */
public class Document {

	private String pageId;

	private String channelId;

	private String titl;

	private String crtm;

	private String url;

	public Document() {
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
