package com.ixmelor.smartfront.chat.messagebody;

/**
 * The body of a voice message: a file body plus the length in seconds.
 */
public class VoiceMessageBody extends NormalFileMessageBody {
    private String len;

    public VoiceMessageBody() {
    }

    public String getLen() {
        return len;
    }

    public void setLen(String len) {
        this.len = len;
    }
}
