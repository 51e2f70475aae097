package com.ixmelor.smartfront.chat.socket;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec of the IM socket. Both ways a packet is "ZYIM", the body length in GB18030 bytes as four
 * characters (padded with a leading space), eight more header characters, then the XML body.
 */
public class IMProtocalFactory implements ProtocolCodecFactory {
    public static final Charset CHARSET = Charset.forName("GB18030");

    public IMProtocalFactory() {
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return new IMProtocalEncoder(CHARSET);
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return new IMProtocalDecoder(CHARSET);
    }
}
