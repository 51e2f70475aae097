/*
 * Builds a request to delete a club file. It writes CLUBID and then the ChatFile's id as FILEID.
 * The caller supplies the packet id instead of receiving a random one, and the business code is
 * MDelClubFile.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import com.ixmelor.smartfront.chat.smack.ChatFile;

import org.xmlpull.v1.XmlSerializer;

public class IMMDelClubFileParket extends IMParket {

	private final String BUSINESS = "MDelClubFile";

	private ChatFile mChatFile;
	private String mClubId;

	public IMMDelClubFileParket(int messageId, String version, String user,
			String business) {
		super(messageId, version, user, business);
	}

	public IMMDelClubFileParket(String business, String version, String clubId,
			ChatFile file, int packetId) {
		// packetId becomes the message id as given, and business fills the user slot.
		this(packetId, version, business, "MDelClubFile");
		mChatFile = file;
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

		serializer.startTag("", "F");
		serializer.attribute("", "n", "FILEID");
		// mChatFile must be non-null when building; only its file id is sent.
		serializer.text(mChatFile.getFileId());
		serializer.endTag("", "F");
	}

}
