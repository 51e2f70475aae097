/*
 * Stand-in for the mail library's com.fsck.k9.activity.MessageReference (the library is served
 * by no registry). Only the members the app calls.
 */
package com.fsck.k9.activity;

import java.io.Serializable;

/**
 * Names one message: the account (by UUID), the folder and the message's UID there. Serializable
 * so it can travel in an Intent.
 */
public class MessageReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public String accountUuid;

    public String folderName;

    public String uid;

    public MessageReference() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MessageReference)) {
            return false;
        }
        MessageReference other = (MessageReference) o;
        return same(accountUuid, other.accountUuid) && same(folderName, other.folderName)
                && same(uid, other.uid);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = accountUuid == null ? 0 : accountUuid.hashCode();
        result = 31 * result + (folderName == null ? 0 : folderName.hashCode());
        result = 31 * result + (uid == null ? 0 : uid.hashCode());
        return result;
    }
}
