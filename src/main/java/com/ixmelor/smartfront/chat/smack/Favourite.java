/*
 * Holds one saved favourite: its id, raw message text, type, time, sender and flags, plus the
 * Content nodes parsed from the message as a JSON array. The constructor and setMessage both
 * reparse the text, so contents follows message. A parse failure is swallowed and leaves contents
 * as it was, which is null for a new object. Entries sort in descending id order and count as
 * equal when their ids match, so sorted lists and hash sets of favourites are keyed on mID alone.
 */
package com.ixmelor.smartfront.chat.smack;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class Favourite implements Comparable<Favourite> {
    public Favourite(){}
    public Favourite(String mID, String message, String mMessageType,
                     String cTime, String sender, int enabled, int status) {
        this.mID = mID;
        this.message = message;
        messageType = mMessageType;
        this.cTime = cTime;
        this.sender = sender;
        this.enabled = enabled;
        this.status = status;
        try {
            contents = JSON.parseArray(message, Content.class);
        } catch (Exception e) {
        }
    }

    /**
     * 收藏ID
     */
    private String mID;
    /**
     * 收藏内容
     */
    private String message;
    /**
     * 收藏类型
     */
    private String messageType;
    /**
     * 收藏时间
     */
    private String cTime;
    /**
     * 收藏账号
     */
    private String sender;
    /**
     * 是否可用
     */
    private int enabled;
    /**
     * 处理状态
     */
    private int status;

    /**
     * 节点内容集合
     */
    private List<Content> contents;
    private int senderType;

    private String opertype;

    public String getmID() {
        return mID;
    }

    public void setmID(String mID) {
        this.mID = mID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        try {
            contents = JSON.parseArray(message, Content.class);
        } catch (Exception e) {
        }
    }

    public String getMessgaeType() {
        return messageType;
    }

    public void setMessgaeType(String messgaeType) {
        messageType = messgaeType;
    }

    public String getcTime() {
        return cTime;
    }

    public void setcTime(String cTime) {
        this.cTime = cTime;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<Content> getContents() {
        return contents;
    }

    public int getSenderType() {
        return senderType;
    }

    public void setSenderType(int senderType) {
        this.senderType = senderType;
    }

    /**
     * Returns the first parsed node, or null when the message never parsed or parsed to an empty
     * array.
     */
    public Content getsingleContent() {
        if (contents != null && contents.size() > 0) {
            return contents.get(0);
        } else {
            return null;
        }
    }

    public String getOpertype() {
        return opertype;
    }

    public void setOpertype(String opertype) {
        this.opertype = opertype;
    }

    /**
     * Negating the string comparison gives descending lexicographic order. For ids "2" and "10",
     * "2".compareTo("10") is positive, so after negation "2" sorts first. Both ids must be
     * non-null.
     */
    @Override
    public int compareTo(Favourite another) {
        //逆序
        return -mID.compareTo(another.mID);
    }

    /**
     * Only ids are compared, which matches hashCode. The argument must be a non-null Favourite and
     * this object's mID must be non-null, or the cast or the call fails.
     */
    @Override
    public boolean equals(Object o) {
        Favourite other = (Favourite) o;
        String otherId = other.getmID();
        if (mID.equals(otherId)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, with 0 for a null id, so equal favourites always
        // hash alike.
        return mID != null ? mID.hashCode() : 0;
    }
}
