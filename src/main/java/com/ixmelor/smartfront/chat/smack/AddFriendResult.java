package com.ixmelor.smartfront.chat.smack;

/**
 * One row of MAddFriendRet: the user asked for and the server's result code for that request.
 */
public class AddFriendResult {
    public String userId;
    public String result;

    public AddFriendResult() {
    }
}
