/*
 * Holds one conversation's row from a message-count reply as the text the parser set, and turns
 * that text into numbers and a chat type only when a getter is called. Setters store strings as
 * given. getChatType combines chatType with commType, while getNewRowCount and getSort parse their
 * text and fall back to a default when it is missing or not a number.
 */
package com.ixmelor.smartfront.chat.smack;

/**
 * One row of MGetMsgCountARet: the unread count and newest message of a conversation. Fields
 * arrive as text; the chat type is worked out when read, since COMMTYPE may follow MSGTYPE.
 */
public class ChatMsgCount {
    /**
     * SORT of a conversation that is not stuck to the top.
     */
    public static final int SORT_DEFAULT = 99;

    /**
     * Raw type text such as CMSG or TMSG; read only through getChatType, which returns a
     * ChatMessage.ChatType code instead of this string.
     */
    private String chatType;
    private String commType;
    private String commId;
    private String rowCount;
    private String newRowCount;
    private String sort;
    private String maxId;
    private String newestContent;
    private String newestContentType;
    private String senderId;
    private String sendDate;

    public ChatMsgCount() {
    }

    /**
     * PMSG gives Chat, CMSG GroupChat, TMSG AppChat, or ServiceNumberChat when COMMTYPE is "2".
     */
    public int getChatType() {
        // Any other value, null included, falls through to Chat. commType is consulted only for
        // TMSG, so a CMSG row with commType "2" is still GroupChat.
        if ("CMSG".equals(chatType)) {
            return ChatMessage.ChatType.GroupChat.getDes();
        } else if ("TMSG".equals(chatType)) {
            if ("2".equals(commType)) {
                return ChatMessage.ChatType.ServiceNumberChat.getDes();
            }
            return ChatMessage.ChatType.AppChat.getDes();
        }
        return ChatMessage.ChatType.Chat.getDes();
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public String getCommType() {
        return commType;
    }

    public void setCommType(String commType) {
        this.commType = commType;
    }

    public String getCommId() {
        return commId;
    }

    public void setCommId(String commId) {
        this.commId = commId;
    }

    public void setRowCount(String rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * 未读消息数
     */
    public int getNewRowCount() {
        // Example: " 3 " trims to 3; null or "3a" gives 0.
        return parseInt(newRowCount, 0);
    }

    public void setNewRowCount(String newRowCount) {
        this.newRowCount = newRowCount;
    }

    public int getSort() {
        // A missing or unparsable SORT becomes SORT_DEFAULT, 99.
        return parseInt(sort, SORT_DEFAULT);
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getMaxId() {
        return maxId;
    }

    public void setMaxId(String maxId) {
        this.maxId = maxId;
    }

    public String getNewestContent() {
        return newestContent;
    }

    public void setNewestContent(String newestContent) {
        this.newestContent = newestContent;
    }

    public String getNewestContentType() {
        return newestContentType;
    }

    public void setNewestContentType(String newestContentType) {
        this.newestContentType = newestContentType;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    /**
     * Trims before parsing so padded digits still count. A null text throws NullPointerException
     * on trim and, like a non-number or an int overflow, lands in the catch and yields
     * defaultValue.
     */
    private static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
