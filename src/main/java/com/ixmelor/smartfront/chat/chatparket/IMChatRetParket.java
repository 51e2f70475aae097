/*
 * Builds an XML return packet for a chat message. retType becomes BUSINESS, and the body always
 * reports RESULTCODE 0 with an empty RESULTINFO. The body also echoes the message id and commid
 * given to the constructor. No index is stored: toXml draws a new random INDEX on each call, so
 * two calls on the same object give different text.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import java.io.StringWriter;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * 生成聊天返回解析包
 *
 */
public class IMChatRetParket extends IMParket {
    /**
     * These are the BUSINESS names this class defines for retType. The constructor accepts any
     * string, not only these three.
     */
    public static String SENDMSGRET = "SendMsgRet";
    public static String SENDGMSGRET = "SendGMsgRet";
    public static String SENDTMSGRET = "SendTMsgRet";
    /**
     * Copied into packetType only when setPacketType is called. The constructor does not call it.
     */
    private final String PACKETTYPE = "IMChatRetParket";
    private final String SOURCE = "MOBILE";
    /**
     * Written as-is into the BUSINESS field.
     */
    private String retType;// 返回类型
    private String msgId;
    private String commid;
    private String sessionId;
    private String uid;

    /**
     * No explicit super() call is made. Java still runs the superclass no-argument constructor
     * first.
     */
    public IMChatRetParket(String retType, String msgId, String commid, String sessionId, String uid) {
        this.retType = retType;
        this.msgId = msgId;
        this.commid = commid;
        this.sessionId = sessionId;
        this.uid = uid;
    }

    @Override
    public void setPacketType() {
        packetType = PACKETTYPE;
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
            serializer.text(SOURCE);
            serializer.endTag("", "F");
            serializer.startTag("", "F");
            serializer.attribute("", "n", "BUSINESS");
            serializer.text(retType);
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
            // A new value from 0 to 99998 is drawn on every call, because this packet keeps no
            // index.
            serializer.text(String.valueOf(RandomUtils.nextInt(99999)));
            serializer.endTag("", "F");
            serializer.endTag("", "H");

            serializer.startTag("", "B");
            serializer.startTag("", "S");
            serializer.startTag("", "F");
            serializer.attribute("", "n", "RESULTCODE");
            // The result is fixed: the code is always "0" and the info, written next, is always
            // empty.
            serializer.text("0");
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "RESULTINFO");
            serializer.text("");
            serializer.endTag("", "F");

            // MESSAGEID and COMMID come straight from the constructor arguments, in that order,
            // inside S. M stays empty.
            serializer.startTag("", "F");
            serializer.attribute("", "n", "MESSAGEID");
            serializer.text(msgId);
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "COMMID");
            serializer.text(commid);
            serializer.endTag("", "F");
            serializer.endTag("", "S");
            serializer.startTag("", "M");
            serializer.endTag("", "M");

            serializer.endTag("", "B");

            serializer.endTag("", "R");
            serializer.endDocument();
        } catch (Exception e) {
            // Errors are printed, and the text written so far is returned.
            e.printStackTrace();
        }
        return writer.toString();
    }

}
