/*
 * Part of the stand-in for the IM server (see ImStubServer): the framing of the IM socket, the
 * same both ways. A frame is "ZYIM", the body length in GB18030 bytes as four characters (a
 * leading space below 1000), "0000" (encryption), "0000" (remark), then the XML body.
 */
package com.ixmelor.stub;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Codec of the IM stand-in: the encoder frames an XML string, the decoder passes on the XML of
 * each whole frame as a String (partial frames wait for more bytes, several frames of one read
 * are all passed on).
 */
public class ImStubCodec implements ProtocolCodecFactory {

	public static final Charset CHARSET = Charset.forName("GB18030");

	static final String FLAG = "ZYIM";
	static final int HEADER_LENGTH = 16;

	/**
	 * A body must stay below this many bytes: the length field has four characters.
	 */
	public static final int MAX_BODY = 10000;

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return new Encoder();
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return new Decoder();
	}

	/**
	 * The frame of a body, as bytes.
	 * 
	 * @throws IllegalArgumentException when the body has {@link #MAX_BODY} bytes or more
	 */
	public static byte[] frame(String xml) {
		byte[] body = xml.getBytes(CHARSET);
		if (body.length >= MAX_BODY) {
			throw new IllegalArgumentException("IM packet of " + body.length + " bytes is too long");
		}
		byte[] header = String.format("%s%4d%s%s", FLAG, body.length, "0000", "0000").getBytes(CHARSET);
		byte[] frame = new byte[header.length + body.length];
		System.arraycopy(header, 0, frame, 0, header.length);
		System.arraycopy(body, 0, frame, header.length, body.length);
		return frame;
	}

	static class Encoder extends ProtocolEncoderAdapter {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
			out.write(IoBuffer.wrap(frame(message.toString())));
		}
	}

	static class Decoder extends CumulativeProtocolDecoder {
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
			if (in.remaining() < HEADER_LENGTH) {
				return false;
			}
			int start = in.position();
			byte[] header = new byte[HEADER_LENGTH];
			in.get(header);
			int length = -1;
			if (FLAG.equals(new String(header, 0, 4, CHARSET))) {
				try {
					length = Integer.parseInt(new String(header, 4, 4, CHARSET).trim());
				} catch (NumberFormatException e) {
					length = -1;
				}
			}
			if (length < 0) {
				// not at the start of a frame: drop bytes up to the next flag
				System.err.println("[IM stand-in] bad frame header, skipping to the next \"ZYIM\"");
				in.position(start + 1);
				while (in.remaining() >= 4 && !(in.get(in.position()) == 'Z' && in.get(in.position() + 1) == 'Y'
						&& in.get(in.position() + 2) == 'I' && in.get(in.position() + 3) == 'M')) {
					in.position(in.position() + 1);
				}
				return in.remaining() >= HEADER_LENGTH;
			}
			if (in.remaining() < length) {
				in.position(start);
				return false;
			}
			byte[] body = new byte[length];
			in.get(body);
			out.write(new String(body, CHARSET));
			return true;
		}
	}
}
