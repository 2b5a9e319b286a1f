/*
 * Not a stand-in: starts the real MQTT broker, Debian's mosquitto, on a free port of 127.0.0.1 for
 * the tests and the start command (the SaaS stand-in's MQTT config points the app at it). Test code.
 */
package com.talvatia.stub.mqtt;

import com.talvatia.stub.saas.MqttEndpoints;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** One mosquitto process listening on 127.0.0.1 only, anonymous, without persistence. */
public final class MosquittoBroker implements AutoCloseable {
    public final int port;
    private final Process process;
    private final File config;

    private MosquittoBroker(int port, Process process, File config) {
        this.port = port;
        this.process = process;
        this.config = config;
    }

    /** Starts mosquitto on a free port and returns once it accepts connections (at most 5 s). */
    public static MosquittoBroker start() throws IOException, InterruptedException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        return start(port);
    }

    /** Starts mosquitto on port (again, after a stop) and returns once it accepts connections. */
    public static MosquittoBroker start(int port) throws IOException, InterruptedException {
        File config = File.createTempFile("mosquitto", ".conf");
        Files.writeString(config.toPath(),
                "listener " + port + " 127.0.0.1\nallow_anonymous true\npersistence false\n");
        String binary = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        Process process = new ProcessBuilder(binary, "-c", config.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        MosquittoBroker broker = new MosquittoBroker(port, process, config);
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return broker;
            } catch (IOException notYet) {
                if (!process.isAlive()) break;
                Thread.sleep(50);
            }
        }
        broker.close();
        throw new IOException("mosquitto did not start on port " + port);
    }

    /**
     * Starts mosquitto and points the SaaS stand-in's MQTT config at it (the
     * {@value MqttEndpoints#BROKER_PROPERTY} system property); {@link #close()} clears it again.
     */
    public static MosquittoBroker startForApp() throws IOException, InterruptedException {
        MosquittoBroker broker = start();
        System.setProperty(MqttEndpoints.BROKER_PROPERTY, broker.url());
        return broker;
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        if (url().equals(System.getProperty(MqttEndpoints.BROKER_PROPERTY))) {
            System.clearProperty(MqttEndpoints.BROKER_PROPERTY);
        }
        process.destroy();
        try {
            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
        config.delete();
    }
}
