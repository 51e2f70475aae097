package com.ixmelor.smartfront.chat.socket;

import android.util.Log;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Splits the server's byte stream into packets: a 16-byte header ("ZYIM", the body length as four
 * characters, eight reserved characters) followed by the body. Each body is passed on as one
 * String decoded from the charset. Partial packets wait for more bytes; several packets in one
 * read are all passed on.
 */
public class IMProtocalDecoder extends CumulativeProtocolDecoder {
    private static final String TAG = "IMProtocalDecoder";
    private static final String FLAG = "ZYIM";
    private static final int HEADER_LENGTH = 16;

    private final Charset charset;

    public IMProtocalDecoder(Charset charset) {
        this.charset = charset;
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
            throws Exception {
        if (in.remaining() < HEADER_LENGTH) {
            return false;
        }
        int start = in.position();
        byte[] header = new byte[HEADER_LENGTH];
        in.get(header);
        String flag = new String(header, 0, 4, "US-ASCII");
        int length;
        try {
            length = Integer.parseInt(new String(header, 4, 4, "US-ASCII").trim());
        } catch (NumberFormatException e) {
            length = -1;
        }
        if (!FLAG.equals(flag) || length < 0) {
            // Not at a packet start: drop bytes up to the next "ZYIM" and try again.
            Log.e(TAG, "包头错误，丢弃至下一个包头");
            in.position(start + 1);
            skipToFlag(in);
            return in.remaining() >= HEADER_LENGTH;
        }
        if (in.remaining() < length) {
            in.position(start);
            return false;
        }
        byte[] body = new byte[length];
        in.get(body);
        out.write(new String(body, charset));
        return true;
    }

    private static void skipToFlag(IoBuffer in) {
        byte[] flag = {'Z', 'Y', 'I', 'M'};
        while (in.remaining() >= flag.length) {
            int position = in.position();
            boolean match = true;
            for (int i = 0; i < flag.length; i++) {
                if (in.get(position + i) != flag[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return;
            }
            in.position(position + 1);
        }
    }
}
