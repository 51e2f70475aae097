package com.ixmelor.smartfront.chat.smack;

/**
 * A failed IM operation, e.g. a login the server refused; the message is the server's reason.
 */
public class MyChatException extends Exception {
    private static final long serialVersionUID = 1L;

    public MyChatException(String msg) {
        super(msg);
    }
}
