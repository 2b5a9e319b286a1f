// Stand-in for the SaaS back end: MQTT config, publishing to a terminal's topic, keeping each
// message until acknowledged, the makeup and acknowledgement endpoints. Test code.
package com.talvatia.stub.saas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.stub.saas.SaasServer.Sign;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The back end's MQTT side. MQTT_CONFIG answers the broker named by the {@value #BROKER_PROPERTY}
 * system property (set by com.talvatia.stub.mqtt.MosquittoBroker) and the terminal's own topic.
 * {@link #publish} sends a message to a terminal's topic and keeps it until MQTT_REPLY names its
 * mqttId; MQTT_MAKEUP answers the terminal's kept messages, oldest first. Messages are also
 * published on request through POST {@value #PUBLISH_PATH} with {"appSn", "message"}.
 */
public final class MqttEndpoints {

    /** The setting (a system property) that holds the broker's address, tcp://127.0.0.1:port. */
    public static final String BROKER_PROPERTY = "mqtt.broker.url";
    public static final String PUBLISH_PATH = "/stub/mqtt/publish";

    private final Map<String, Held> held = new LinkedHashMap<>();
    private final List<String> acked = new ArrayList<>();
    private final AtomicInteger sequence = new AtomicInteger(1);
    private MqttClient publisher;

    private MqttEndpoints() {
    }

    static MqttEndpoints register(SaasServer server) {
        MqttEndpoints mqtt = new MqttEndpoints();
        server.route(HttpUri.MQTT_CONFIG, Sign.LOGGED_IN, request -> {
            String broker = System.getProperty(BROKER_PROPERTY);
            if (broker == null) return SaasReply.fail("MQTT001", "MQTT服务未配置");
            JsonObject config = new JsonObject();
            config.addProperty("brokerUrl", broker);
            config.addProperty("clientId", "screen_" + request.appSn());
            config.addProperty("userName", "");
            config.addProperty("password", "");
            JsonArray topics = new JsonArray();
            topics.add(topic(request.appSn()));
            config.add("topics", topics);
            return SaasReply.ok(config);
        });
        server.route(HttpUri.MQTT_REPLY, Sign.MAC, request -> {
            mqtt.acknowledge(request.str("mqttId"));
            return SaasReply.ok();
        });
        server.route(HttpUri.MQTT_MAKEUP, Sign.LOGGED_IN, request -> SaasReply.ok(mqtt.kept(request.appSn())));
        server.route(PUBLISH_PATH, Sign.NONE, request -> SaasReply.ok(
                mqtt.publish(request.str("appSn"), request.body.getAsJsonObject("message"))));
        return mqtt;
    }

    /** The MQTT side of a server. */
    public static MqttEndpoints of(SaasServer server) {
        return server.mqtt;
    }

    /** The topic a terminal subscribes to. */
    public static String topic(String appSn) {
        return "saas/screen/" + appSn;
    }

    /**
     * Publishes message (QoS 1) to the terminal's topic, with an mqttId and an mqttSendTime (now)
     * unless it has them, and keeps it until acknowledged. Without a reachable broker the message
     * is only kept. Returns the mqttId.
     */
    public synchronized String publish(String appSn, JsonObject message) {
        JsonObject copy = message.deepCopy();
        if (!copy.has("mqttId")) copy.addProperty("mqttId", "M" + sequence.getAndIncrement());
        if (!copy.has("mqttSendTime")) copy.addProperty("mqttSendTime", System.currentTimeMillis());
        String mqttId = copy.get("mqttId").getAsString();
        held.put(mqttId, new Held(appSn, copy.toString()));
        try {
            publisher().publish(topic(appSn), copy.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            System.err.println("MQTT stand-in: not published, kept for makeup: " + e);
        }
        return mqttId;
    }

    /** The mqttIds acknowledged so far, in order. */
    public synchronized List<String> acked() {
        return new ArrayList<>(acked);
    }

    /** The messages kept for a terminal, oldest first. */
    public synchronized List<JsonObject> held(String appSn) {
        List<JsonObject> out = new ArrayList<>();
        for (Held item : held.values()) {
            if (item.appSn.equals(appSn)) out.add(JsonParser.parseString(item.content).getAsJsonObject());
        }
        return out;
    }

    private synchronized void acknowledge(String mqttId) {
        held.remove(mqttId);
        acked.add(mqttId);
    }

    private synchronized JsonArray kept(String appSn) {
        JsonArray list = new JsonArray();
        for (Held item : held.values()) {
            if (!item.appSn.equals(appSn)) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("topic", topic(appSn));
            entry.addProperty("content", item.content);
            list.add(entry);
        }
        return list;
    }

    private MqttClient publisher() throws Exception {
        String broker = System.getProperty(BROKER_PROPERTY);
        if (broker == null) throw new IllegalStateException("no broker");
        if (publisher == null || !publisher.isConnected() || !publisher.getServerURI().equals(broker)) {
            closePublisher();
            publisher = new MqttClient(broker, "saas_standin_" + System.nanoTime(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setConnectionTimeout(5);
            publisher.connect(options);
        }
        return publisher;
    }

    private synchronized void closePublisher() {
        if (publisher == null) return;
        try {
            if (publisher.isConnected()) publisher.disconnectForcibly(0, 500);
            publisher.close(true);
        } catch (Exception ignored) {
            // the broker is gone already
        }
        publisher = null;
    }

    private static final class Held {
        final String appSn;
        final String content;

        Held(String appSn, String content) {
            this.appSn = appSn;
            this.content = content;
        }
    }
}
