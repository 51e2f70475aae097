/*
 * Plain holder of one recent-conversation row: an unread count, a summary of the newest message,
 * pin and enable values, and the ChatContact it is with. Setters store values as given; nothing
 * here checks ranges or keeps the fields consistent with each other.
 */
package com.ixmelor.smartfront.chat.smack;

/**
 * One row of the recent conversation list (T_IM_CONVERSATION).
 */
public class ChatConversation {
    /**
     * No bound is enforced; callers decide when it grows or resets.
     */
    private int unreadMsgCount;
    private String newestMsgContent;
    private String newestSenderId;
    private String newestMsgTime;
    /**
     * Kept as text; nothing in this class parses or compares it.
     */
    private String maxMsgId;
    private String contentType;
    /**
     * 置顶
     */
    private boolean stick;
    private int enable;
    /**
     * The contact's chat type tells whether the conversation is with a user, a club or an app.
     */
    private ChatContact opposite;

    /**
     * Starts with 0 unread, not pinned and no opposite contact.
     */
    public ChatConversation() {
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public String getNewestMsgContent() {
        return newestMsgContent;
    }

    public void setNewestMsgContent(String newestMsgContent) {
        this.newestMsgContent = newestMsgContent;
    }

    public String getNewestSenderId() {
        return newestSenderId;
    }

    public void setNewestSenderId(String newestSenderId) {
        this.newestSenderId = newestSenderId;
    }

    public String getNewestMsgTime() {
        return newestMsgTime;
    }

    public void setNewestMsgTime(String newestMsgTime) {
        this.newestMsgTime = newestMsgTime;
    }

    public String getMaxMsgId() {
        return maxMsgId;
    }

    public void setMaxMsgId(String maxMsgId) {
        this.maxMsgId = maxMsgId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isStick() {
        return stick;
    }

    public void setStick(boolean stick) {
        this.stick = stick;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public ChatContact getOpposite() {
        return opposite;
    }

    public void setOpposite(ChatContact opposite) {
        this.opposite = opposite;
    }
}
