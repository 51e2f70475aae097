/*
 * Callback interface with one no-argument method, beKick, that returns nothing.
 */
package com.ixmelor.smartfront.chat.smack;

public interface IMBeKickListener {
    void beKick();
}
