/*
 * Callback pair for connect and disconnect events, neither taking arguments.
 */
package com.ixmelor.smartfront.chat.smack;

public interface IMEventListener {
    void onIMConnect();
    void onIMDisconnect();
}
