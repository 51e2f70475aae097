package com.ixmelor.smartfront.chat.smack;

/**
 * The other side of a conversation: a user, a club or an app, told apart by the chat type.
 */
public class ChatContact {
    private String uid;
    private String username;
    private String avatar;
    private int chatType;

    public ChatContact(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }
}
