/*
 * Builds an MDelClubFile request that names a club and one of its files. Both the header INDEX and
 * the body FILEID come from the ChatFile passed in, so that object must be non-null before toXml
 * runs. A null ChatFile throws inside the try block; the error is printed and a truncated document
 * is returned.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import com.ixmelor.smartfront.chat.smack.ChatFile;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class IMMDelClubFileParket extends IMParket {
	private ChatFile mChatFile;
	private String mClubId;
	private String mUid;
	private String mSessionId;
	private final String BUSINESS="MDelClubFile";

	public IMMDelClubFileParket(String uid, String sessionId,String clubId, ChatFile chatFile) {
		super();
		this.mChatFile = chatFile;
		this.mClubId = clubId;
		this.mUid = uid;
		this.mSessionId = sessionId;
	}

	@Override
	public void setPacketType() {
	}

	@Override
	public String toXml() {
		StringWriter buf = new StringWriter();
		try {
			XmlSerializer xmlSer = Xml.newSerializer();

			xmlSer.setOutput(buf);
			xmlSer.startDocument("UTF-8", true);
			xmlSer.startTag("", "R");
			xmlSer.startTag("", "H");

			xmlSer.startTag("", "F");
			xmlSer.attribute("", "n", "SOURCE");
			xmlSer.text("MOBILE");
			xmlSer.endTag("", "F");

			xmlSer.startTag("", "F");
			xmlSer.attribute("", "n", "BUSINESS");
			xmlSer.text(BUSINESS);
			xmlSer.endTag("", "F");

			xmlSer.startTag("", "F");
			xmlSer.attribute("", "n", "SESSIONID");
			xmlSer.text(mSessionId);
			xmlSer.endTag("", "F");

			xmlSer.startTag("", "F");
			xmlSer.attribute("", "n", "USERID");
			xmlSer.text(mUid);
			xmlSer.endTag("", "F");

			xmlSer.startTag("", "F");
			xmlSer.attribute("", "n", "INDEX");
			// The index comes from the ChatFile rather than a random draw, so every serialization
			// for the same file object carries that file's index.
			xmlSer.text(String.valueOf(mChatFile.getIndex()));
			xmlSer.endTag("", "F");
			xmlSer.endTag("", "H");


			xmlSer.startTag("", "B");
			xmlSer.startTag("", "S");

			// CLUBID is written before FILEID inside S; the two together identify the file to
			// remove.
			xmlSer.startTag("", "F");
			xmlSer.attribute("", "n", "CLUBID");
			xmlSer.text(mClubId);
			xmlSer.endTag("", "F");
			
			xmlSer.startTag("", "F");
			xmlSer.attribute("", "n", "FILEID");
			xmlSer.text(mChatFile.getFileId());
			xmlSer.endTag("", "F");
			
			xmlSer.endTag("", "S");
			xmlSer.startTag("", "M");
			xmlSer.endTag("", "M");
			xmlSer.endTag("", "B");
			xmlSer.endTag("", "R");
			xmlSer.endDocument();
		} catch (Exception e) {
			// Failures are printed, and the partial buffer is returned instead of being thrown.
			e.printStackTrace();
		}
		return buf.toString();
	}

}
