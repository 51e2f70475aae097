/*
 * Stand-in for the mail library's com.fsck.k9.mail.ConnectionSecurity (the library is served by
 * no registry). Only the member the app calls.
 */
package com.fsck.k9.mail;

/**
 * How a connection to a mail server is secured.
 */
public enum ConnectionSecurity {
    /** A plain connection, no TLS. */
    NONE
}
