/*
 * Builds the XML request for the MDelFriend business. It has the same layout as the add-friend
 * packet: the R root and the H header with SOURCE, BUSINESS, SESSIONID, USERID and INDEX, then a B
 * body with an empty S and an M that holds one L entry per user id to remove. All values,
 * including a random INDEX, are fixed at construction, so toXml output does not change between
 * calls.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import java.io.StringWriter;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * 生成删除朋友解析包
 *
 */
public class IMDelFriendParket extends IMParket {

    private String uid;
    private String sessionId;
    /**
     * Ids to remove. The constructor keeps the caller's list reference, so the output reflects the
     * list's contents at the time toXml runs.
     */
    private List<String> userIds;

    public IMDelFriendParket(String uid, String sessionId, List<String> deluids) {
        super();
        this.uid = uid;
        this.sessionId = sessionId;
        this.userIds = deluids;
        // Chosen once, from 0 to 99998.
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
            serializer.text("MDelFriend");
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

            serializer.startTag("", "B");
            serializer.startTag("", "S");
            serializer.endTag("", "S");
            serializer.startTag("", "M");
            // With a null or empty list, M is still written, but with no L rows.
            if (userIds != null && userIds.size() > 0) {
                // Each id gets its own L wrapper. For ids "a" and "b" the result is two L
                // elements, each holding one USERID field.
                for (String userId : userIds) {
                    serializer.startTag("", "L");
                    serializer.startTag("", "F");
                    serializer.attribute("", "n", "USERID");
                    serializer.text(userId);
                    serializer.endTag("", "F");
                    serializer.endTag("", "L");
                }
            }
            serializer.endTag("", "M");
            serializer.endTag("", "B");

            serializer.endTag("", "R");
            serializer.endDocument();
        } catch (Exception e) {
            // The stack trace is printed, and whatever XML was produced before the failure is
            // returned.
            e.printStackTrace();
        }
        return writer.toString();
    }

    @Override
    public void setPacketType() {
    }

}
