/*
 * Holds one message row fetched from history, with getters and setters and no checks; commid and
 * chatType can be set but are not read back here. compareTo orders rows by msgId text, treating a
 * null id as empty.
 */
package com.ixmelor.smartfront.chat.smack;

/**
 * One row of MGetMsgARet. Rows sort by message id as text, ascending.
 */
public class ChatHistoryMsg implements Comparable<ChatHistoryMsg> {
    /**
     * The only field compareTo reads.
     */
    private String msgId;
    private String senderId;
    private String content;
    private String contentType;
    private String msgTime;
    private String logType;
    private String sendName;
    private String commid;
    private String chatType;
    private int flag;

    /**
     * Leaves every field null and flag 0 until the setters fill them.
     */
    public ChatHistoryMsg() {
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getSendName() {
        return sendName;
    }

    public void setSendName(String sendName) {
        this.sendName = sendName;
    }

    public void setCommid(String commid) {
        this.commid = commid;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public int compareTo(ChatHistoryMsg another) {
        String a = msgId == null ? "" : msgId;
        String b = another.msgId == null ? "" : another.msgId;
        // Comparison is by characters, not numbers: ids 9 and 10 sort as 10 then 9, while
        // equal-length numeric ids sort numerically; a null id sorts before any non-empty one.
        return a.compareTo(b);
    }
}
