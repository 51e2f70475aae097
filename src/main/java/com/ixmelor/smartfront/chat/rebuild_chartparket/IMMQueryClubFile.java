/*
 * Builds a request listing a club's files. It writes a single CLUBID field under MQueryClubFile
 * with a random message id.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMMQueryClubFile extends IMParket {
	public IMMQueryClubFile(int messageId, String version, String user,
			String business) {
		super(messageId, version, user, business);
	}

	private String mClubId;

	/**
	 * Unlike sibling packets, this constructor takes clubId first and the user last.
	 */
	public IMMQueryClubFile(String clubId, String version, String user) {
		this(RandomUtils.nextInt(99999), version, user, "MQueryClubFile");
		mClubId = clubId;
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
		serializer.attribute("", "n", "CLUBID");
		serializer.text(mClubId);
		serializer.endTag("", "F");
	}

}
