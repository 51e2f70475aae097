/*
 * Takes each parsed incoming packet; IMMinaClientHandler calls it once per received message.
 */
package com.ixmelor.smartfront.chat.smack;

public interface IMReceivePacketListener {
    public void onReceivePacket(IMRecEntity entity);
}
