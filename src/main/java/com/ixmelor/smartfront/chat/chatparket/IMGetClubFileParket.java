/*
 * Builds the XML request for the MGetClubFile business, naming one file of one club. toXml writes
 * the R root and the H header with SOURCE, BUSINESS, SESSIONID, USERID and INDEX, then CLUBID and
 * FILEID as F fields inside S, with an empty M. Every value is set in the constructor, with INDEX
 * drawn once, so calling toXml twice gives the same text.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import java.io.StringWriter;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * 获取群文件数据包
 *
 */
public class IMGetClubFileParket extends IMParket {

    /**
     * Fixed value written to the BUSINESS field.
     */
    private final String BUSINESS = "MGetClubFile";
    private String mUid;
    private String mSessionId;
    private String mClubId;
    private String mFileId;

    /**
     * There is no explicit super() call. Java still runs the superclass no-argument constructor
     * before these assignments.
     */
    public IMGetClubFileParket(String uid, String sessionId, String clubId, String fileId) {
        this.mUid = uid;
        this.mSessionId = sessionId;
        this.mClubId = clubId;
        this.mFileId = fileId;
        // INDEX is chosen once per object, from 0 to 99998.
        index = RandomUtils.nextInt(99999);
    }

    @Override
    public String toXml() {
        StringWriter writer = new StringWriter();
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "R");

            serializer.startTag("", "H");
            serializer.startTag("", "F");
            serializer.attribute("", "n", "SOURCE");
            serializer.text("MOBILE");
            serializer.endTag("", "F");
            serializer.startTag("", "F");
            serializer.attribute("", "n", "BUSINESS");
            serializer.text(BUSINESS);
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "SESSIONID");
            serializer.text(mSessionId);
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "USERID");
            serializer.text(mUid);
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "INDEX");
            serializer.text(String.valueOf(index));
            serializer.endTag("", "F");
            serializer.endTag("", "H");

            serializer.startTag("", "B");
            serializer.startTag("", "S");
            // Inside S, CLUBID comes before FILEID, and both are written exactly as passed in.
            serializer.startTag("", "F");
            serializer.attribute("", "n", "CLUBID");
            serializer.text(mClubId);
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "FILEID");
            serializer.text(mFileId);
            serializer.endTag("", "F");
            serializer.endTag("", "S");
            serializer.startTag("", "M");
            serializer.endTag("", "M");

            serializer.endTag("", "B");

            serializer.endTag("", "R");
            serializer.endDocument();
        } catch (Exception e) {
            // Errors are printed, and the text written up to that point is returned, which may be
            // incomplete XML.
            e.printStackTrace();
        }
        return writer.toString();
    }

    @Override
    public void setPacketType() {
    }

}
