/*
 * Builds the XML request for the MGetAddFriendREQ business, with paging values in the body. toXml
 * writes the R root and the H header with SOURCE, BUSINESS, SESSIONID, USERID and INDEX, then
 * PAGEID and PAGEMAX inside S, with M left empty. The constructor fixes every value, including a
 * random INDEX, so repeated toXml calls return the same text.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import java.io.StringWriter;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * 待添加朋友请求解析包
 *
 */
public class IMGetAddFriendREQParket extends IMParket {

    private String uid;
    private String sessionId;
    /**
     * Written as PAGEID through String.valueOf. Nothing checks it, so zero or negative values are
     * sent as they are.
     */
    private int pageId;
    /**
     * Written as PAGEMAX in the same unchecked way.
     */
    private int pageMax;

    public IMGetAddFriendREQParket(String uid, String sessionId,
                                   int pageId, int pageMax) {
        super();
        this.uid = uid;
        this.sessionId = sessionId;
        this.pageId = pageId;
        this.pageMax = pageMax;
        // INDEX is drawn once, from 0 to 99998.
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
            serializer.text("MGetAddFriendREQ");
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

            // PAGEID comes before PAGEMAX. For pageId 2 and pageMax 20 the two F fields hold "2"
            // and "20".
            serializer.startTag("", "B");
            serializer.startTag("", "S");
            serializer.startTag("", "F");
            serializer.attribute("", "n", "PAGEID");
            serializer.text(String.valueOf(pageId));
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "PAGEMAX");
            serializer.text(String.valueOf(pageMax));
            serializer.endTag("", "F");
            serializer.endTag("", "S");
            serializer.startTag("", "M");
            serializer.endTag("", "M");

            serializer.endTag("", "B");

            serializer.endTag("", "R");
            serializer.endDocument();
        } catch (Exception e) {
            // The failure is printed, and the partial XML in the writer is still returned.
            e.printStackTrace();
        }
        return writer.toString();
    }

    @Override
    public void setPacketType() {
    }

}
