/*
 * Builds a request for a single club file. It writes CLUBID and then FILEID as single-line fields,
 * uses a random message id and has no multi-line rows.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMGetClubFileParket extends IMParket {
	public IMGetClubFileParket(int messageId, String version, String user,
			String business) {
		super(messageId, version, user, business);
	}

	private String  mClubId , mFileId;

	/**
	 * The first argument fills the user slot. clubId and fileId are stored as given and passed
	 * straight to serializer.text, so they must be set before building.
	 */
	public IMGetClubFileParket(String business, String version, String clubId ,String fileId) {
		this(RandomUtils.nextInt(99999), version, business, "MGetClubFile");
		mClubId = clubId;
		mFileId = fileId;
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
		
		serializer.startTag("", "F");
		serializer.attribute("", "n", "FILEID");
		serializer.text(mFileId);
		serializer.endTag("", "F");
	}

}
