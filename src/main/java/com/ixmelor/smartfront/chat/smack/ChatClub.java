/*
 * Plain holder of one club's id, name, note, rootUid, icon and type, with a getter and setter per
 * field and no logic or checks, so any value, null included, is kept as given.
 */
package com.ixmelor.smartfront.chat.smack;

/**
 * A club (group or team) as served by MGetClubInfoRet and stored in T_IM_GROUP.
 */
public class ChatClub {
    /**
     * Used as the conversation id (commid) of a group chat, per ChatMessage.
     */
    private String clubId;
    private String clubName;
    private String clubNote;
    private String rootUid;
    private String icon;
    /**
     * 1 群组 / 2 团队
     */
    private int clubType;

    /**
     * Leaves every field null or 0, including clubType, which is neither of its two documented
     * values until set.
     */
    public ChatClub() {
    }

    public String getClubId() {
        return clubId;
    }

    public void setClubId(String clubId) {
        this.clubId = clubId;
    }

    public String getClubName() {
        return clubName;
    }

    public void setClubName(String clubName) {
        this.clubName = clubName;
    }

    public String getClubNote() {
        return clubNote;
    }

    public void setClubNote(String clubNote) {
        this.clubNote = clubNote;
    }

    public String getRootUid() {
        return rootUid;
    }

    public void setRootUid(String rootUid) {
        this.rootUid = rootUid;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getClubType() {
        return clubType;
    }

    public void setClubType(int clubType) {
        this.clubType = clubType;
    }
}
