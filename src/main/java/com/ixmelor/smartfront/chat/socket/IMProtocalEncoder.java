/*
 * Turns each outgoing message into bytes by calling toString and encoding the result with the
 * given charset into an auto-expanding buffer. It adds no delimiter or length prefix, so the text
 * itself must carry any framing.
 */
package com.ixmelor.smartfront.chat.socket;

import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class IMProtocalEncoder extends ProtocolEncoderAdapter{
    private final Charset charset;
    public IMProtocalEncoder(Charset charset){
        this.charset = charset;
    }

    @Override
    public void encode(IoSession session, Object message,ProtocolEncoderOutput out) throws Exception {
        String  value = message.toString();
        // A fresh encoder per call means no encoder state is shared between sessions or threads.
        CharsetEncoder encoder = charset.newEncoder();
        IoBuffer buf = IoBuffer.allocate(1024);
        buf.setAutoExpand(true);
        if(value!=null){
            buf.put(encoder.encode(CharBuffer.wrap(value)));
        }
        // flip sets the limit to the bytes written and the position to 0. For "abc" in UTF-8 that
        // is limit 3, so exactly those 3 bytes are sent.
        buf.flip();
        out.write(buf);
    }
    public void dispose() throws Exception{}
}
