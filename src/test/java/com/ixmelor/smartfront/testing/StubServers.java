package com.ixmelor.smartfront.testing;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixmelor.stub.AgentStubServer;
import com.ixmelor.stub.ImStubServer;
import com.ixmelor.stub.StubData;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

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
            mqtt = server;
        }
        if (mail == null) {
            GreenMail server = new GreenMail(new ServerSetup[] {
                    new ServerSetup(IMAP_PORT, "127.0.0.1", "imap"),
                    new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp") });
            server.start();
            mail = server;
            addMailUsers();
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

    /** The mail server, its boxes emptied. */
    public static synchronized GreenMail mail() throws Exception {
        start();
        mail.purgeEmailFromAllMailboxes();
        return mail;
    }

    private static void addMailUsers() {
        for (Map<String, String> user : StubData.load().section("users")) {
            String uid = user.get("uid");
            mail.setUser(uid + "@" + MAIL_DOMAIN, uid, user.get("password"));
        }
    }
}
