/*
 * Models one chat message for both storage and sending. Factory methods fill the direction,
 * status, unread flag and conversation id (commid) for each case: local sends get a fresh
 * 32-character msgId and the current time, received and history messages take the id and time
 * passed in, and a message the user sent from elsewhere is turned into a sent, read message. The
 * content text is parsed lazily into a list of Content and cached until setContent replaces it.
 * Ordering and identity are separate: compareTo follows message time and id, while equals and
 * hashCode follow identity().
 */
package com.ixmelor.smartfront.chat.smack;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang.math.RandomUtils;

/**
 * One chat message, as stored in T_IM_MESSAGE and sent in MSendMsg packets. Two stored messages are
 * equal when they share a row id, two unstored ones when they share a msgId. They sort by msgTime,
 * then msgId, oldest first.
 */
public class ChatMessage implements Comparable<ChatMessage> {

    /**
     * 会话类型，数值存在 T_IM_CONVERSATION.CONVERSATIONTYPE 中
     */
    public enum ChatType {
        /**
         * The numbers are what callers store and pass as chatType; the int field does not check
         * that a value is one of these four.
         */
        Chat(0), GroupChat(1), AppChat(2), ServiceNumberChat(3);

        private int des;

        private ChatType(int des) {
            this.des = des;
        }

        public int getDes() {
            return des;
        }
    }

    /**
     * 消息正文类型，即 CONTENTTYPE 字段的值，服务端与客户端须一致
     */
    public static class ContentType {
        /**
         * Codes are compared as exact strings, so 1 and 01 are different types.
         */
        public static final String FILE = "1";
        public static final String TXT = "2";
        public static final String IMG = "3";
        public static final String VOICE = "4";
        public static final String LOCATION = "5";
        public static final String NEWS = "6";
        public static final String OBJECT = "7";
        public static final String OBJECTV2 = "8";
        public static final String OBJECT_URL = "9";
        public static final String MIX = "10";
        public static final String KEY = "11";
        public static final String EVENT = "12";

        private static final String[] DEFINED = {FILE, TXT, IMG, VOICE, LOCATION, NEWS, OBJECT,
                OBJECTV2, OBJECT_URL, MIX, KEY, EVENT};

        /**
         * true when the type is one of the constants above.
         */
        public static boolean isDefinedMsg(String contentType) {
            // A null or unknown type gives false, since each constant's equals returns false for
            // them.
            for (String type : DEFINED) {
                if (type.equals(contentType)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 消息方向，数值存在 T_IM_MESSAGE.SENDTYPE 中
     */
    public enum Direct {
        SEND(0), RECEIVE(1);

        private int des;

        private Direct(int des) {
            this.des = des;
        }

        public int getDes() {
            return des;
        }
    }

    /**
     * 发送状态，数值存在 T_IM_MESSAGE.DELIVERYSTATE 中（1 为成功）
     */
    public enum Status {
        CREATE(0), SUCCESS(1), FAIL(2);

        private int des;

        private Status(int des) {
            this.des = des;
        }

        public int getDes() {
            return des;
        }

        /**
         * The status stored under the given number; an unknown number gives CREATE.
         */
        public static Status valueOf(int des) {
            // Overloads the enum's built-in valueOf(String); e.g. 1 gives SUCCESS and 7 gives
            // CREATE.
            for (Status status : values()) {
                if (status.des == des) {
                    return status;
                }
            }
            return CREATE;
        }
    }

    /**
     * Set on the local error row shown when the server refuses a message (result code 121).
     */
    public boolean authorError;
    /**
     * Same value as getDirect().
     */
    public int direct = Direct.RECEIVE.getDes();
    /**
     * Same value as getStatus(), as an enum.
     */
    public Status status = Status.CREATE;

    /**
     * A local UUID text for sends, the given id for received and history messages; it is also the
     * identity until _id is set, and the second sort key.
     */
    private String msgId;
    /**
     * 0 until the row is stored; once positive it replaces msgId as the identity used by equals
     * and hashCode.
     */
    private long _id;
    private long conversationId;
    /**
     * Holds a ChatType number, set from the caller's chatType or left at 0 by the receive
     * factories that take no chatType parameter.
     */
    private int chatType;
    /**
     * 会话对方：单聊为对方 uid，群聊为群 id，应用为应用 key
     */
    private String commid;
    private String chatAgnet;
    /**
     * 自己的 uid，发包时写入 USERID
     */
    private String uid;
    private String sender;
    private String senderName;
    private String content;
    private String contentType;
    private String msgTime;
    /**
     * 发送图片、文件、语音时的本地路径
     */
    private String remark;
    /**
     * 1 marks a gap in the history before this message.
     */
    private int flag;
    /**
     * Random in 0 to 99998 for each new instance, so values can repeat between messages.
     */
    private int index = RandomUtils.nextInt(99999);
    private String sessionId;
    private boolean unread;
    /**
     * Cache for getContents; contentsParsed tells a cached null (not parseable) apart from not yet
     * parsed.
     */
    private List<Content> contents;
    private boolean contentsParsed;

    public ChatMessage() {
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getCommid() {
        return commid;
    }

    public void setCommid(String commid) {
        this.commid = commid;
    }

    public String getChatAgnet() {
        return chatAgnet;
    }

    public void setChatAgnet(String chatAgnet) {
        this.chatAgnet = chatAgnet;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getContent() {
        return content;
    }

    /**
     * Also drops the contents parsed from the old text.
     */
    public void setContent(String content) {
        this.content = content;
        this.contents = null;
        this.contentsParsed = false;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        // Only the value 1 counts; any other flag, such as 2, reads as false.
        return flag == 1;
    }

    public int getStatus() {
        // Returns the number, not the enum; the public status field holds the enum.
        return status.getDes();
    }

    public void setStatus(int status) {
        // Goes through Status.valueOf(int), so an unknown number such as 9 is stored as CREATE.
        this.status = Status.valueOf(status);
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isFromMe() {
        // Compares with the SEND number, so any direct value other than 0 reads as not from me.
        return direct == Direct.SEND.getDes();
    }

    /**
     * 第三方（图文、对象）消息
     */
    public boolean isThirdMsg() {
        return ContentType.NEWS.equals(contentType) || ContentType.OBJECT.equals(contentType)
                || ContentType.OBJECTV2.equals(contentType) || ContentType.OBJECT_URL.equals(contentType);
    }

    /**
     * The content read as a JSON array of Content, or null when it is not such an array (plain
     * text or an old XML body).
     */
    public List<Content> getContents() {
        if (!contentsParsed) {
            // Set before parsing so a failed parse is not retried on each call; only setContent
            // clears it.
            contentsParsed = true;
            try {
                contents = JSON.parseArray(content, Content.class);
            } catch (Exception e) {
                contents = null;
            }
        }
        return contents;
    }

    /**
     * The first element of getContents(), or null.
     */
    public Content getsingleContent() {
        List<Content> list = getContents();
        // An empty array gives null, the same as unparseable content.
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 文本类消息（文本、位置、指令、事件等，类型由调用方给出）
     */
    public static ChatMessage createTxtMsg(String sessionId, String uid, String oppositeUid,
            String content, String contentType, int chatType) {
        // Passes a null remark, since text-like messages have no local file.
        return createSendMsg(sessionId, uid, oppositeUid, content, contentType, chatType, null);
    }

    public static ChatMessage createSendImageMsg(String sessionId, String uid, String oppositeUid,
            String content, int chatType, String remark) {
        // The image, file and voice factories differ only in the content type code, and all keep
        // the local path in remark.
        return createSendMsg(sessionId, uid, oppositeUid, content, ContentType.IMG, chatType, remark);
    }

    public static ChatMessage createSendFileMsg(String sessionId, String uid, String oppositeUid,
            String content, int chatType, String remark) {
        return createSendMsg(sessionId, uid, oppositeUid, content, ContentType.FILE, chatType, remark);
    }

    public static ChatMessage createSendVoiceMsg(String sessionId, String uid, String oppositeUid,
            String content, int chatType, String remark) {
        return createSendMsg(sessionId, uid, oppositeUid, content, ContentType.VOICE, chatType, remark);
    }

    private static ChatMessage createSendMsg(String sessionId, String uid, String oppositeUid,
            String content, String contentType, int chatType, String remark) {
        ChatMessage message = new ChatMessage();
        message.setSessionId(sessionId);
        message.setUid(uid);
        // The sender of a local message is the user, and the conversation is with oppositeUid.
        message.setSender(uid);
        message.setCommid(oppositeUid);
        message.setContent(content);
        message.setContentType(contentType);
        message.setChatType(chatType);
        message.setRemark(remark);
        message.setDirect(Direct.SEND.getDes());
        // Starts as CREATE, the not-yet-sent state stored under 0.
        message.setStatus(Status.CREATE.getDes());
        message.setMsgId(newLocalMsgId());
        message.setMsgTime(now());
        return message;
    }

    /**
     * 收到的单聊或应用消息。自己在其他终端发出的消息（sender 为自己）归入 to 的会话。
     */
    public static ChatMessage creatReceiveMsg(String my, String msgId, String sender, String to,
            String content, String sendTime, String msgType, int chatType, String logType) {
        // Fills the common receive fields first, then adds the chat type and the self-sent
        // correction.
        ChatMessage message = creatReceiveMsg(my, msgId, sender, content, sendTime, msgType);
        message.setChatType(chatType);
        // Self-sent echo: with my u1, sender u1 and to u2, the message goes to conversation u2 as
        // a sent, successful, read message; otherwise commid stays the sender.
        if (sender != null && sender.equals(my)) {
            message.setCommid(to);
            message.setDirect(Direct.SEND.getDes());
            message.setStatus(Status.SUCCESS.getDes());
            message.setUnread(false);
        }
        return message;
    }

    /**
     * 收到的消息，会话对方为发送者
     */
    public static ChatMessage creatReceiveMsg(String my, String msgId, String sender,
            String content, String sendTime, String msgType) {
        ChatMessage message = new ChatMessage();
        message.setUid(my);
        message.setMsgId(msgId);
        message.setSender(sender);
        // For one-to-one and app messages the conversation is the sender; status is left at its
        // CREATE default.
        message.setCommid(sender);
        message.setContent(content);
        message.setMsgTime(sendTime);
        message.setContentType(msgType);
        message.setDirect(Direct.RECEIVE.getDes());
        message.setUnread(true);
        return message;
    }

    /**
     * 收到的群消息。会话类型与群 id 由调用方设置。
     */
    public static ChatMessage creatReceiveClubMsg(String my, String msgId, String sender,
            String content, String sendTime, String msgType) {
        ChatMessage message = creatReceiveMsg(my, msgId, sender, content, sendTime, msgType);
        // Unlike the one-to-one variant, commid is not switched here, so a self-sent club message
        // keeps the sender as commid until the caller sets the club id.
        if (sender != null && sender.equals(my)) {
            message.setDirect(Direct.SEND.getDes());
            message.setStatus(Status.SUCCESS.getDes());
            message.setUnread(false);
        }
        return message;
    }

    /**
     * 从服务器取回的历史消息，已发送成功且已读
     */
    public static ChatMessage creatHistoryMsg(String uid, long conversationId, String msgId,
            String senderId, String commId, int chatType, String content, String msgTime,
            int flag, String msgType, String logType) {
        ChatMessage message = new ChatMessage();
        message.setUid(uid);
        message.setConversationId(conversationId);
        message.setMsgId(msgId);
        message.setSender(senderId);
        message.setCommid(commId);
        message.setChatType(chatType);
        message.setContent(content);
        message.setMsgTime(msgTime);
        message.setFlag(flag);
        message.setContentType(msgType);
        // Direction is derived by comparing uid with senderId; a null uid always gives RECEIVE.
        message.setDirect(uid != null && uid.equals(senderId) ? Direct.SEND.getDes()
                : Direct.RECEIVE.getDes());
        // History rows are always SUCCESS and read, whichever direction they have.
        message.setStatus(Status.SUCCESS.getDes());
        message.setUnread(false);
        return message;
    }

    private static String newLocalMsgId() {
        // A random UUID without hyphens, 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        // A new formatter is built on each call, so no SimpleDateFormat is shared between threads;
        // the text uses the device time zone and sorts by time because every field is fixed width.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    @Override
    public int compareTo(ChatMessage another) {
        // Both sort keys are compared as text, so the order is right only while msgTime values
        // share the now() format.
        int result = compareText(msgTime, another.msgTime);
        if (result == 0) {
            // Equal times fall back to msgId, so messages in the same second keep a stable order.
            result = compareText(msgId, another.msgId);
        }
        return result;
    }

    private static int compareText(String a, String b) {
        // Null sorts before any value; two nulls are equal.
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatMessage)) {
            return false;
        }
        // A stored and an unstored message are never equal, since their identities carry different
        // prefixes.
        return identity().equals(((ChatMessage) o).identity());
    }

    @Override
    public int hashCode() {
        // Changes when set_id or setMsgId changes identity, so a message used as a HashSet or
        // HashMap key must be taken out before those calls and put back after.
        return identity().hashCode();
    }

    /**
     * The row id once stored, so a copy whose msgId was replaced by the server receipt still
     * matches; the msgId before that.
     */
    private String identity() {
        // E.g. row 42 gives _id:42 and unstored msgId abc gives msgId:abc; two unstored messages
        // with null msgId both give msgId:null and count as equal.
        return _id > 0 ? "_id:" + _id : "msgId:" + msgId;
    }
}
