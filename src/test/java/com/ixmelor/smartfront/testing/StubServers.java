package com.ixmelor.smartfront.testing;

import com.ixmelor.stub.AgentStubServer;

import java.io.IOException;

/** The stand-in servers, started once per JVM on the ports the app's settings name, and reset for each test. */
public final class StubServers {

    private static AgentStubServer agent;

    private StubServers() {
    }

    /** Starts every stand-in server that is not running yet. */
    public static synchronized void start() throws IOException {
        if (agent == null) {
            AgentStubServer server = new AgentStubServer();
            server.start(AgentStubServer.DEFAULT_PORT);
            agent = server;
        }
    }

    /** The agent server, its state reset to the data file. */
    public static synchronized AgentStubServer agent() throws IOException {
        start();
        agent.reset();
        return agent;
    }
}
