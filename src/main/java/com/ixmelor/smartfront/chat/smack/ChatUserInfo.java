/*
 * Carries one IM user's profile and two presence codes, and derives online state and a status
 * label from them. Any code other than STATUS_ONLINE counts as offline, and both codes start at 0,
 * so a fresh object reads as offline.
 */
package com.ixmelor.smartfront.chat.smack;

/**
 * IM user details as served by MGetUserInfoRet and stored in T_IM_USER. The PC and mobile status
 * codes are 1 when online.
 */
public class ChatUserInfo {
    public static final int STATUS_ONLINE = 1;

    private String uid;
    private String name;
    private String personSign;
    private String avatarStr;
    /**
     * Set from the server's PC status code and compared with STATUS_ONLINE by isPCOnline.
     */
    private int clientStatus;
    private int mobileStatus;
    private int isMe;

    public ChatUserInfo() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPersonSign() {
        return personSign;
    }

    public void setPersonSign(String personSign) {
        this.personSign = personSign;
    }

    public String getAvatarStr() {
        return avatarStr;
    }

    public void setAvatarStr(String avatarStr) {
        this.avatarStr = avatarStr;
    }

    public int getClientStatus() {
        return clientStatus;
    }

    public void setClientStatus(int clientStatus) {
        this.clientStatus = clientStatus;
    }

    public int getMobileStatus() {
        return mobileStatus;
    }

    public void setMobileStatus(int mobileStatus) {
        this.mobileStatus = mobileStatus;
    }

    public int getIsMe() {
        return isMe;
    }

    public void setIsMe(int isMe) {
        this.isMe = isMe;
    }

    /**
     * 电脑或手机在线
     */
    public boolean isOnLine() {
        // True when either device reports STATUS_ONLINE; clientStatus 0 with mobileStatus 1 gives
        // true.
        return isPCOnline() || mobileStatus == STATUS_ONLINE;
    }

    public boolean isPCOnline() {
        return clientStatus == STATUS_ONLINE;
    }

    public String getStatusStr() {
        // PC presence wins: with both codes 1 the label is the computer one, with only
        // mobileStatus 1 it is the phone one, and otherwise it is offline.
        if (isPCOnline()) {
            return "电脑在线";
        } else if (mobileStatus == STATUS_ONLINE) {
            return "手机在线";
        }
        return "离线";
    }
}
