package com.ixmelor.smartfront.chat.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmelor.smartfront.chat.rebuild_chartparket.IMChatParket;
import com.ixmelor.smartfront.chat.smack.ChatMessage;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.stub.ImStubCodec;
import com.ixmelor.stub.ImStubServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The IM socket's framing: "ZYIM", the GB18030 length of the XML in four characters, eight zeros, the XML. */
@RunWith(AppTestRunner.class)
public class IMProtocalDecoderTest {

    private final ProtocolCodecSession session = new ProtocolCodecSession();

    @Before
    public void setUp() {
        // a stream transport like TCP, where a read may end inside a frame
        session.setTransportMetadata(new DefaultTransportMetadata("mina", "tcp", false, true,
                InetSocketAddress.class, IoSessionConfig.class, Object.class));
    }

    @Test
    public void framesJoinedOrSplitInTheStreamComeOutWholeOneByOne() throws Exception {
        String first = xml("你好");
        String second = xml("第二条");
        String third = xml("长".repeat(600));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write("xx".getBytes());
        stream.write(ImStubCodec.frame(first));
        stream.write(ImStubCodec.frame(second));
        int cut = stream.size() + 10;
        stream.write(ImStubCodec.frame(third));
        byte[] bytes = stream.toByteArray();
        // the body starts 6 bytes after the cut; its text before the first 长 is ASCII
        int middle = cut + 6 + third.indexOf('长') + 501;
        ProtocolDecoder decoder = new IMProtocalFactory().getDecoder(session);

        // bytes before a frame are skipped; two whole frames and the start of a third in one read
        assertEquals(Arrays.asList(first, second), decode(decoder, bytes, 0, cut));
        // the rest of the third comes in two reads, cut inside a two-byte character
        assertEquals(Arrays.asList(), decode(decoder, bytes, cut, middle));
        assertEquals(Arrays.asList(third), decode(decoder, bytes, middle, bytes.length));
    }

    @Test
    public void theAppsFrameGivesTheGb18030LengthOfItsXml() throws Exception {
        ChatMessage message = ChatMessage.createTxtMsg("S1", "zhangsan", "lisi",
                ImStubServer.textContent("长".repeat(600)), ChatMessage.ContentType.TXT,
                ChatMessage.ChatType.Chat.getDes());
        String frame = new IMChatParket(message, message.getIndex(), "S1").buildPocket();
        byte[] bytes = frame.getBytes(IMProtocalFactory.CHARSET);
        String xml = frame.substring(16);

        assertEquals("ZYIM" + xml.getBytes(IMProtocalFactory.CHARSET).length + "00000000", frame.substring(0, 16));
        assertTrue(xml, xml.contains("<F n=\"TOUSER\">lisi</F>") && xml.contains("长".repeat(600)));
        assertEquals(Arrays.asList(xml), decode(new IMProtocalFactory().getDecoder(session), bytes, 0, bytes.length));
    }

    private List<Object> decode(ProtocolDecoder decoder, byte[] bytes, int from, int to) throws Exception {
        decoder.decode(session, IoBuffer.wrap(bytes, from, to - from), session.getDecoderOutput());
        List<Object> decoded = new ArrayList<>(session.getDecoderOutputQueue());
        session.getDecoderOutputQueue().clear();
        return decoded;
    }

    private static String xml(String text) {
        return "<?xml version='1.0' encoding='GB18030' ?><R><H><F n=\"BUSINESS\">SendMsg</F></H><B><S>"
                + "<F n=\"CONTENT\">" + ImStubServer.textContent(text) + "</F></S><M></M></B></R>";
    }
}
