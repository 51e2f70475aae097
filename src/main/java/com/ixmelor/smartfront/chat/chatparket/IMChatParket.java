/*
 * Turns one ChatMessage into the XML send request. The message's chat type chooses both the
 * BUSINESS value and the name of the target field. The header carries the given session id and the
 * login index that the caller supplies. The content is added after serialization by replacing a
 * placeholder with text escaped by escapeText. Because the constructor calls setPacketType,
 * packetType is already "chatPacket" once the object is built.
 */
package com.ixmelor.smartfront.chat.chatparket;

import android.util.Xml;

import com.ixmelor.smartfront.chat.smack.ChatMessage;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 生成聊天解析包
 */
public class IMChatParket extends IMParket {
    /**
     * Value that setPacketType copies into the inherited packetType.
     */
    private final String PACKETTYPE = "chatPacket";
    private final String BUSINESS_SENDMSG = "MSendMsg";// 单聊
    private final String BUSINESS_SENDGMSG = "MSendGMsg";// 群组
    private final String BUSINESS_SENDTMSG = "MSendTMsg";// 临时
    private ChatMessage message;// 聊天信息
    /**
     * Login index given by the caller and written as INDEX. Unlike the other builders, no random
     * value is drawn here.
     */
    private int index;
    private String sessionId;

    /**
     * @param message   消息实体
     * @param index     当前服务器登录索引
     * @param sessionId 当前会话ID
     */
    public IMChatParket(ChatMessage message, int index, String sessionId) {
        super();
        this.message = message;
        this.index = index;
        this.sessionId = sessionId;
        setPacketType();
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
            // Group chat maps to MSendGMsg and one-to-one chat to MSendMsg. Any other type falls
            // through to MSendTMsg.
            if (message.getChatType() == ChatMessage.ChatType.GroupChat.getDes())
                serializer.text(BUSINESS_SENDGMSG);
            else if (message.getChatType() == ChatMessage.ChatType.Chat.getDes())
                serializer.text(BUSINESS_SENDMSG);
            else
                serializer.text(BUSINESS_SENDTMSG);
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "SESSIONID");
            serializer.text(sessionId);
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "USERID");
            serializer.text(message.getUid());
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "INDEX");
            serializer.text(String.valueOf(index));
            serializer.endTag("", "F");
            serializer.endTag("", "H");

            serializer.startTag("", "B");
            serializer.startTag("", "S");
            serializer.startTag("", "F");
            // Uses the same three-way test as BUSINESS, so the target name matches it: TOCLUB goes
            // with MSendGMsg, TOUSER with MSendMsg and TOTHIRD with MSendTMsg. In each case commid
            // fills the chosen field.
            if (message.getChatType() == ChatMessage.ChatType.GroupChat.getDes()) {
                serializer.attribute("", "n", "TOCLUB");
                serializer.text(message.getCommid());
            } else if (message.getChatType() == ChatMessage.ChatType.Chat.getDes()) {
                serializer.attribute("", "n", "TOUSER");
                serializer.text(message.getCommid());
            } else {
                serializer.attribute("", "n", "TOTHIRD");
                serializer.text(message.getCommid());
            }
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "CONTENTTYPE");
            serializer.text(message.getContentType());
            serializer.endTag("", "F");

            serializer.startTag("", "F");
            serializer.attribute("", "n", "CONTENT");
            // 加入占位符#temp#，生成后替换为消息内容
            serializer.text("#temp#");
            serializer.endTag("", "F");
            serializer.endTag("", "S");
            serializer.startTag("", "M");
            serializer.endTag("", "M");

            serializer.endTag("", "B");

            serializer.endTag("", "R");
            serializer.endDocument();
            // The swap happens only after endDocument, when the whole document is in the writer.
            // String.replace changes every "#temp#" in that text to the escaped content, so
            // content "a<b" ends up as a&lt;b. If the content is null, escapeText returns null,
            // replace throws NullPointerException, and the catch below leads to an empty result.
            String str = writer.toString();
            // 内容替换
            str = str.replace("#temp#", escapeText(message.getContent()));
            return str;
        } catch (Exception e) {
            // Unlike the other builders, a failure here returns an empty string rather than
            // partial XML.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Escapes for element text only, and quotes are left as they are. For example, "a<b & c>"
     * becomes "a&lt;b &amp; c&gt;". Null is returned as null.
     */
    private static String escapeText(String text) {
        // Null is passed straight back, with no builder created.
        if (text == null) {
            return null;
        }
        // The builder starts at the input length. Each & adds four characters and each < or > adds
        // three, so the builder may grow.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void setPacketType() {
        // Called from the constructor, so callers never need to invoke it themselves.
        packetType = PACKETTYPE;
    }

}
