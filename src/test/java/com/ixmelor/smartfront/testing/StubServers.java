package com.ixmelor.smartfront.testing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixmelor.stub.AgentStubServer;
import com.ixmelor.stub.ImStubServer;
import com.ixmelor.stub.StubData;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The stand-in servers, started once per JVM on the ports the app's settings name, and reset for each test: the
 * agent and IM stand-ins, the MQTT broker (moquette) and the mail server (GreenMail, IMAP and SMTP), whose users are
 * those of the data file, each with the address {@code uid@corp.example}. The broker admits the agent's users with
 * their passwords; the IM stand-in pushes the messages of a receiver without an IM socket through it.
 */
public final class StubServers {

    public static final int MQTT_PORT = 18830;
    public static final int IMAP_PORT = 18143;
    public static final int SMTP_PORT = 18025;
    public static final String MAIL_DOMAIN = "corp.example";

    private static AgentStubServer agent;
    private static ImStubServer im;
    private static Server mqtt;
    private static final Map<String, Integer> MQTT_DISCONNECTS = new HashMap<>();
    private static final Map<String, List<String>> MQTT_SUBSCRIPTIONS = new HashMap<>();
    private static GreenMail mail;

    private StubServers() {
    }

    /** Starts every stand-in server that is not running yet. */
    public static synchronized void start() throws IOException {
        if (agent == null) {
            AgentStubServer server = new AgentStubServer();
            server.start(AgentStubServer.DEFAULT_PORT);
            agent = server;
        }
        if (im == null) {
            ImStubServer server = new ImStubServer();
            server.start(ImStubServer.DEFAULT_PORT);
            im = server;
            // the user info tells the friendships the IM server keeps
            agent.setFriendSource(server::isFriend);
        }
        if (mqtt == null) {
            Properties settings = new Properties();
            settings.setProperty("host", "127.0.0.1");
            settings.setProperty("port", String.valueOf(MQTT_PORT));
            settings.setProperty("websocket_port", "disabled");
            settings.setProperty("allow_anonymous", "false");
            settings.setProperty("persistence_enabled", "false");
            Server server = new Server();
            // a client logs in with a user's id and the password the agent holds for the user now
            final AgentStubServer users = agent;
            server.startServer(new MemoryConfig(settings), null, null, (clientId, username, password) -> password != null
                    && new String(password, StandardCharsets.UTF_8).equals(users.password(username)), null);
            server.addInterceptHandler(new AbstractInterceptHandler() {
                @Override
                public String getID() {
                    return "disconnects";
                }

                @Override
                public void onDisconnect(InterceptDisconnectMessage message) {
                    synchronized (MQTT_DISCONNECTS) {
                        MQTT_DISCONNECTS.merge(message.getClientID(), 1, Integer::sum);
                    }
                }

                @Override
                public void onSubscribe(InterceptSubscribeMessage message) {
                    synchronized (MQTT_SUBSCRIPTIONS) {
                        MQTT_SUBSCRIPTIONS.computeIfAbsent(message.getClientID(), id -> new ArrayList<>())
                                .add(message.getTopicFilter() + "@" + message.getRequestedQos().value());
                    }
                }

                @Override
                public void onSessionLoopError(Throwable error) {
                }
            });
            mqtt = server;
            // The IM server pushes a message whose receiver has no IM socket through the broker, to the receiver's
            // topic (at most once: nothing waits for a receiver that is not connected).
            im.setOfflineListener((uid, message) -> publish(server, uid, imPush(message)));
        }
        if (mail == null) {
            GreenMail server = new GreenMail(new ServerSetup[] {
                    new ServerSetup(IMAP_PORT, "127.0.0.1", "imap"),
                    new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp") });
            server.start();
            mail = server;
            addMailUsers();
            // The password a user changes on the agent opens the mailbox too.
            agent.setPasswordListener((uid, password) -> mail.setUser(uid + "@" + MAIL_DOMAIN, uid, password));
        }
    }

    /** The agent server, its state reset to the data file. */
    public static synchronized AgentStubServer agent() throws IOException {
        start();
        agent.reset();
        return agent;
    }

    /** The IM server, its state reset to the data file. */
    public static synchronized ImStubServer im() throws IOException {
        start();
        im.reset();
        return im;
    }

    /** The MQTT broker. */
    public static synchronized Server mqtt() throws IOException {
        start();
        return mqtt;
    }

    /** The ids of the clients connected to the MQTT broker now. */
    public static synchronized Set<String> mqttClients() throws IOException {
        start();
        Set<String> ids = new HashSet<>();
        for (ClientDescriptor client : mqtt.listConnectedClients()) {
            ids.add(client.getClientID());
        }
        return ids;
    }

    /**
     * How many times a client of this id has left the MQTT broker by a DISCONNECT (a client taken over or cut off
     * does not count).
     */
    public static int mqttDisconnects(String clientId) {
        synchronized (MQTT_DISCONNECTS) {
            return MQTT_DISCONNECTS.getOrDefault(clientId, 0);
        }
    }

    /**
     * The topic filters a client of this id has subscribed to, oldest first, each with the QoS it asked for
     * ({@code topic@qos}).
     */
    public static List<String> mqttSubscriptions(String clientId) {
        synchronized (MQTT_SUBSCRIPTIONS) {
            return new ArrayList<>(MQTT_SUBSCRIPTIONS.getOrDefault(clientId, new ArrayList<>()));
        }
    }

    /** Publishes a UTF-8 text to a topic of the MQTT broker, as a push server does (at most once). */
    public static void mqttPublish(String topic, String payload) throws IOException {
        start();
        publish(mqtt, topic, payload);
    }

    private static void publish(Server server, String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
                .build(), "push");
    }

    /**
     * The push of an IM message: {@code {"businessCode":"IMpush","content":...,"sourceCode":"IM|<type>|<id>"}}, the
     * source being the sender (USER), the club (CLUB) or the app (APP), the content the title of the message's first
     * content (a text, a file's name), else its CONTENT.
     */
    private static String imPush(Map<String, String> message) {
        String type = message.get("MSGTYPE");
        String source = ImStubServer.CMSG.equals(type) ? "CLUB|" + message.get("TARGET")
                : ImStubServer.TMSG.equals(type) ? "APP|" + message.get("APPID") : "USER|" + message.get("SENDER");
        String content = message.get("CONTENT");
        try {
            Object contents = JSON.parse(content);
            if (contents instanceof JSONArray && !((JSONArray) contents).isEmpty()
                    && ((JSONArray) contents).get(0) instanceof JSONObject
                    && ((JSONArray) contents).getJSONObject(0).getString("title") != null) {
                content = ((JSONArray) contents).getJSONObject(0).getString("title");
            }
        } catch (RuntimeException e) {
            // not JSON: the CONTENT as it is
        }
        JSONObject push = new JSONObject(true);
        push.put("businessCode", "IMpush");
        push.put("content", content);
        push.put("sourceCode", "IM|" + source);
        return push.toJSONString();
    }

    /** The mail server, its boxes emptied and its users' passwords those of the data file. */
    public static synchronized GreenMail mail() throws Exception {
        start();
        mail.purgeEmailFromAllMailboxes();
        addMailUsers();
        return mail;
    }

    private static void addMailUsers() {
        for (Map<String, String> user : StubData.load().section("users")) {
            String uid = user.get("uid");
            mail.setUser(uid + "@" + MAIL_DOMAIN, uid, user.get("password"));
        }
    }
}
