/*
 * A JUnit rule that owns the SaasServer and the optional MosquittoBroker of a test. Two flags, set
 * by the factory methods, decide whether the broker is used and whether before starts the servers
 * or the test calls start itself. after always stops the app's clients first, then whichever
 * servers were started.
 */
package com.talvatia.pay.saas;

import com.talvatia.pay.saas.manager.TermHeartbeatManager;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.stub.mqtt.MosquittoBroker;
import com.talvatia.stub.saas.SaasServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the SaaS stand-in, and the MQTT broker if asked, for each test; afterwards stops what
 * the app started against them (QR polling, heartbeat, MQTT) and then the stand-ins.
 */
public final class StandIns extends ExternalResource {
    private final boolean withBroker;
    private final boolean atStart;
    /**
     * server and broker stay null until start runs, so server() returns null before then and after
     * skips whatever was never started.
     */
    private SaasServer server;
    private MosquittoBroker broker;

    private StandIns(boolean withBroker, boolean atStart) {
        this.withBroker = withBroker;
        this.atStart = atStart;
    }

    /** The SaaS stand-in, started before each test. */
    public static StandIns saas() {
        return new StandIns(false, true);
    }

    /** The SaaS stand-in and the MQTT broker, started before each test. */
    public static StandIns saasAndBroker() {
        return new StandIns(true, true);
    }

    /** The SaaS stand-in and the MQTT broker, started only by tests that call {@link #start()}. */
    public static StandIns saasAndBrokerOnDemand() {
        return new StandIns(true, false);
    }

    /** The SaaS stand-in, started only by tests that call {@link #start()}. */
    public static StandIns saasOnDemand() {
        return new StandIns(false, false);
    }

    @Override
    protected void before() throws Throwable {
        // On-demand rules start nothing here, and the test calls start at the point it chooses.
        if (atStart) start();
    }

    /** Starts the stand-ins and points the app at them. */
    public void start() throws Exception {
        server = SaasServer.startForApp();
        if (withBroker) broker = MosquittoBroker.startForApp();
    }

    /** The running SaaS stand-in. */
    public SaasServer server() {
        return server;
    }

    @Override
    protected void after() {
        // Each call is a no-op when the app started nothing.
        UserLoginManager.getInstance().release();
        TermHeartbeatManager.getInstance().stop();
        MqttManager.getInstance().disconnect();
        if (server != null) server.stop();
        if (broker != null) broker.close();
    }
}
