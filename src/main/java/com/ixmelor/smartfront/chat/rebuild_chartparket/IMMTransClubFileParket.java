/*
 * Builds a club file transfer request. It writes CLUBID and then the ChatFile's name, size and uid
 * as single-line fields. The caller supplies the packet id, and the business code is
 * MTransClubFile.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import com.ixmelor.smartfront.chat.smack.ChatFile;

import org.xmlpull.v1.XmlSerializer;

public class IMMTransClubFileParket extends IMParket {

	private ChatFile mChatFile;
	private String mClubId;

	public IMMTransClubFileParket(int messageId, String version, String user,
			String business) {
		super(messageId, version, user, business);
	}

	public IMMTransClubFileParket(String business, String version,
			String clubId, ChatFile file, int packetId) {
		// packetId is used as the message id unchanged, and business fills the user slot.
		this(packetId, version, business, "MTransClubFile");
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
		serializer.attribute("", "n", "FILENAME");
		serializer.text(mChatFile.getFileName());
		serializer.endTag("", "F");

		serializer.startTag("", "F");
		serializer.attribute("", "n", "FILESIZE");
		// getFileSize is passed to text(String), so it yields the size as a string, sent
		// unformatted.
		serializer.text(mChatFile.getFileSize());
		serializer.endTag("", "F");

		serializer.startTag("", "F");
		serializer.attribute("", "n", "FILEUID");
		serializer.text(mChatFile.getFileUid());
		serializer.endTag("", "F");
	}
	
	

}
