package com.ixmelor.smartfront.testing;

import com.ixmelor.stub.ImStubCodec;
import com.ixmelor.stub.ImStubServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Another user's IM client on another device: a bare socket to the IM stand-in that logs in, sends packets and reads
 * what the server sends it, in the app's framing ("ZYIM" frames, GB18030 XML).
 */
public final class ImPeer implements Closeable {

    private static final Pattern FIELD = Pattern.compile("<F n=\"([^\"]*)\">([^<]*)</F>");

    private final String uid;
    private final String source;
    private final Socket socket;
    private final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
    private String sessionId = "";
    private int index;

    private ImPeer(String uid, String source) throws IOException {
        this.uid = uid;
        this.source = source;
        socket = new Socket("127.0.0.1", ImStubServer.DEFAULT_PORT);
        Thread reader = new Thread(this::read, "im-peer-" + uid);
        reader.setDaemon(true);
        reader.start();
    }

    /** Logs the user in from a device of the given kind (SOURCE, e.g. MOBILE or PC). */
    public static ImPeer logIn(String uid, String source) throws IOException {
        ImPeer peer = new ImPeer(uid, source);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("VERSION", "1.2");
        fields.put("USERID", uid);
        fields.put("LOGININFO", "{}");
        peer.send("MLogin", fields);
        Map<String, String> answer = peer.await("MLoginRet");
        if (!"0".equals(answer.get("RESULTCODE"))) {
            throw new IOException("log-in of " + uid + " refused: " + answer.get("RESULTINFO"));
        }
        peer.sessionId = answer.get("SESSIONID");
        return peer;
    }

    /** Sends a packet with the single fields given; returns its INDEX. */
    public String send(String business, Map<String, String> fields) throws IOException {
        return send(business, fields, "");
    }

    /** Asks another user to become a friend, as the app does (MAddFriend, a row per user). */
    public void addFriend(String toUid) throws IOException {
        send("MAddFriend", new LinkedHashMap<>(), "<L><F n=\"USERID\">" + toUid + "</F></L>");
    }

    private synchronized String send(String business, Map<String, String> fields, String rows) throws IOException {
        String packetIndex = String.valueOf(++index);
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='GB18030' ?><R><H>");
        field(xml, "SOURCE", source);
        field(xml, "BUSINESS", business);
        field(xml, "SESSIONID", sessionId);
        field(xml, "USERID", uid);
        field(xml, "INDEX", packetIndex);
        xml.append("</H><B><S>");
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            field(xml, entry.getKey(), entry.getValue());
        }
        xml.append("</S><M>").append(rows).append("</M></B></R>");
        OutputStream out = socket.getOutputStream();
        out.write(ImStubCodec.frame(xml.toString()));
        out.flush();
        return packetIndex;
    }

    /** Sends a text message to another user, as the app does. */
    public void sendText(String toUid, String text) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("TOUSER", toUid);
        fields.put("CONTENTTYPE", ImStubServer.CONTENTTYPE_TXT);
        fields.put("CONTENT", ImStubServer.textContent(text));
        send("MSendMsg", fields);
    }

    /**
     * The next packet of the business the server sent (head and single fields in one map), skipping others; fails
     * after 20 s.
     */
    public Map<String, String> await(String business) {
        long end = System.currentTimeMillis() + 20000;
        try {
            for (long left = 20000; left > 0; left = end - System.currentTimeMillis()) {
                Map<String, String> packet = received.poll(left, TimeUnit.MILLISECONDS);
                if (packet != null && business.equals(packet.get("BUSINESS"))) {
                    return packet;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new AssertionError(uid + " got no " + business);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[16];
            while (true) {
                in.readFully(header);
                byte[] body = new byte[Integer.parseInt(new String(header, 4, 4, ImStubCodec.CHARSET).trim())];
                in.readFully(body);
                Map<String, String> packet = new LinkedHashMap<>();
                Matcher matcher = FIELD.matcher(new String(body, ImStubCodec.CHARSET));
                while (matcher.find()) {
                    packet.putIfAbsent(matcher.group(1), unescape(matcher.group(2)));
                }
                received.add(packet);
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static void field(StringBuilder xml, String name, String value) {
        xml.append("<F n=\"").append(name).append("\">").append(value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;")).append("</F>");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
