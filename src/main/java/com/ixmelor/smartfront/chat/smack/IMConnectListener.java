/*
 * Connect and disconnect callbacks; IMConnection calls onConnection after each successful connect.
 */
package com.ixmelor.smartfront.chat.smack;

public interface IMConnectListener {
    void onConnection();
    void onDisConnection();
}
