/*
 * Extends the user profile with a club member's id, type and in-club name, and makes it Parcelable
 * so it can travel in an Intent or Bundle. writeToParcel and CREATOR move the same ten values in
 * the same order, so a field added to one must be added to the other at the same position.
 */
package com.ixmelor.smartfront.chat.smack;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of a club (MGetClubUserRet row). The member id is also the user's uid.
 */
public class ClubUser extends ChatUserInfo implements Parcelable {
    private String clubUserId;
    private int clubUserType;
    private String clubUserName;

    public ClubUser() {
    }

    public String getClubUserId() {
        return clubUserId;
    }

    public void setClubUserId(String clubUserId) {
        this.clubUserId = clubUserId;
        // Keeps uid equal to the member id, so code that reads getUid sees the member.
        setUid(clubUserId);
    }

    public void setClubUserType(int clubUserType) {
        this.clubUserType = clubUserType;
    }

    /**
     * The member's name in the club, or the user name when none was given.
     */
    public String getClubUserName() {
        // Example: a null club name with the user name set returns the user name; an empty string
        // is not null and is returned as is.
        return clubUserName != null ? clubUserName : getName();
    }

    public void setClubUserName(String clubUserName) {
        this.clubUserName = clubUserName;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getUid());
        dest.writeString(getName());
        dest.writeString(getPersonSign());
        dest.writeString(getAvatarStr());
        dest.writeInt(getClientStatus());
        dest.writeInt(getMobileStatus());
        dest.writeInt(getIsMe());
        dest.writeString(clubUserId);
        dest.writeInt(clubUserType);
        dest.writeString(clubUserName);
    }

    public static final Parcelable.Creator<ClubUser> CREATOR = new Parcelable.Creator<ClubUser>() {
        @Override
        public ClubUser createFromParcel(Parcel source) {
            ClubUser user = new ClubUser();
            user.setUid(source.readString());
            user.setName(source.readString());
            user.setPersonSign(source.readString());
            user.setAvatarStr(source.readString());
            user.setClientStatus(source.readInt());
            user.setMobileStatus(source.readInt());
            user.setIsMe(source.readInt());
            // Fields are assigned directly instead of through setClubUserId, so uid keeps the
            // value read first from the parcel and is not overwritten.
            user.clubUserId = source.readString();
            user.clubUserType = source.readInt();
            user.clubUserName = source.readString();
            return user;
        }

        @Override
        public ClubUser[] newArray(int size) {
            return new ClubUser[size];
        }
    };
}
