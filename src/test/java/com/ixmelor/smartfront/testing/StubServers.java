package com.ixmelor.smartfront.testing;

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

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The stand-in servers, started once per JVM on the ports the app's settings name, and reset for each test: the
 * agent and IM stand-ins, the MQTT broker (moquette) and the mail server (GreenMail, IMAP and SMTP), whose users are
 * those of the data file, each with the address {@code uid@corp.example}.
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
        }
        if (mqtt == null) {
            Properties settings = new Properties();
            settings.setProperty("host", "127.0.0.1");
            settings.setProperty("port", String.valueOf(MQTT_PORT));
            settings.setProperty("websocket_port", "disabled");
            settings.setProperty("allow_anonymous", "true");
            settings.setProperty("persistence_enabled", "false");
            Server server = new Server();
            server.startServer(new MemoryConfig(settings));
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
                public void onSessionLoopError(Throwable error) {
                }
            });
            mqtt = server;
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
