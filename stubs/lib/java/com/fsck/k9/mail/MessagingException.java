/*
 * Stand-in for the mail library's com.fsck.k9.mail.MessagingException (the library is served by
 * no registry). Thrown by Store and Transport when the mail server cannot be reached or refuses.
 */
package com.fsck.k9.mail;

public class MessagingException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
