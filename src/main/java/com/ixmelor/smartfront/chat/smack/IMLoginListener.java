/*
 * Single callback, afterIMLogonSuccess, with no arguments and no result.
 */
package com.ixmelor.smartfront.chat.smack;

public interface IMLoginListener {
    void afterIMLogonSuccess();
}
