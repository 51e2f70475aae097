/*
 * Builds the XML request for the MAnswerAddFriend business. toXml writes the R root and the H
 * header with SOURCE, BUSINESS, SESSIONID, USERID and INDEX, puts the reply data as F fields
 * inside S, and leaves M empty. Every value is fixed in the constructor, and INDEX is drawn at
 * random only once. As a result, each toXml call on the same object produces identical text.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import java.io.StringWriter;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * 生成回复添加朋友请求解析包
 *
 */
public class IMAnswerAddFriendParket extends IMParket {
    /**
     * Sender of this packet, written as the header USERID.
     */
    private String uid;
    private String sessionId;
    /**
     * Id of the user who made the request. It is written as the body USERID, which is separate
     * from the header USERID that carries uid.
     */
    private String requestUserId;
    /**
     * Sent unchanged as the ANSWER field; this class does not check its value.
     */
    private String anwser;
    /**
     * Written as the body field ID.
     */
    private String recordId;

    public IMAnswerAddFriendParket(String uid, String sessionId, String requsetUserId, String anwser, String recordId) {
        super();
        this.uid = uid;
        this.sessionId = sessionId;
        this.requestUserId = requsetUserId;
        this.anwser = anwser;
        this.recordId = recordId;
        // Picked once, from 0 to 99998, and reused by every toXml call.
        this.index = RandomUtils.nextInt(99999);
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
            serializer.text("MAnswerAddFriend");
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "SESSIONID");
            serializer.text(sessionId);
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "USERID");
            serializer.text(uid);
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "INDEX");
            serializer.text(String.valueOf(index));
            serializer.endTag("", "F");
            serializer.endTag("", "H");

            // Inside S the fields go in the order ANSWER, USERID, ID. An empty M follows S.
            serializer.startTag("", "B");
            serializer.startTag("", "S");
            serializer.startTag("", "F");
            serializer.attribute("", "n", "ANSWER");
            serializer.text(anwser);
            serializer.endTag("", "F");
            serializer.startTag("", "F");
            serializer.attribute("", "n", "USERID");
            serializer.text(requestUserId);
            serializer.endTag("", "F");
            serializer.startTag("", "F");
            serializer.attribute("", "n", "ID");
            serializer.text(recordId);
            serializer.endTag("", "F");
            serializer.endTag("", "S");
            serializer.startTag("", "M");
            serializer.endTag("", "M");

            serializer.endTag("", "B");

            serializer.endTag("", "R");
            serializer.endDocument();
        } catch (Exception e) {
            // Errors are only printed. The partial writer contents are still returned.
            e.printStackTrace();
        }
        return writer.toString();
    }

    @Override
    public void setPacketType() {
    }


}
