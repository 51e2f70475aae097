/*
 * Builds an MQueryClubFile request for one club. The header identifies the session and the user,
 * and the body's S section carries only the club id. The constructor takes its arguments in the
 * order clubId, sessionId, uid, unlike the other packets, which take the user id first. Swapped
 * arguments would land in the wrong fields without any error.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import java.io.StringWriter;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

public class IMMQueryClubFile extends IMParket {
	private String mClubId;
	private String mSessionId;
	private String mUid;
	
	private final String BUSINESS="MQueryClubFile";

	public IMMQueryClubFile(String clubId, String sessionId, String uid) {
		super();
		this.mClubId = clubId;
		this.mSessionId = sessionId;
		this.mUid = uid;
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
			// A fresh index from 0 to 99998 is drawn on each call.
			xmlSer.text(String.valueOf(RandomUtils.nextInt(99999)));
			xmlSer.endTag("", "F");
			xmlSer.endTag("", "H");

			xmlSer.startTag("", "B");
			xmlSer.startTag("", "S");

			xmlSer.startTag("", "F");
			xmlSer.attribute("", "n", "CLUBID");
			xmlSer.text(mClubId);
			xmlSer.endTag("", "F");

			xmlSer.endTag("", "S");
			xmlSer.startTag("", "M");
			xmlSer.endTag("", "M");
			xmlSer.endTag("", "B");
			xmlSer.endTag("", "R");
			xmlSer.endDocument();
		} catch (Exception e) {
			// Errors are printed, and the text written so far is returned.
			e.printStackTrace();
		}
		return buf.toString();
	}

}
