/*
 * Keeps one MQTT connection for the app. changeMqttInfo or requestConnect create a Paho client. It
 * connects, then subscribes every topic at QoS 1, and only then counts as connected and triggers a
 * makeup fetch. Every Paho callback is posted to the main thread and checked against the current
 * client, so late events from a replaced client do nothing. Failures close the client on a
 * background thread and, while wanted is true, schedule a retry. The config text is kept in
 * SharedPreferences so a restart can reconnect without asking the server.
 */
package com.talvatia.pay.saas.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设备唯一的 MQTT 连接。
 * <p>
 * The broker, credentials and topics come from the server's MQTT config
 * ({@link #changeMqttInfo}); the last one saved is kept across restarts. Every message received on
 * the topics goes, on the main thread, to the {@link Listener}s and then to the
 * {@link MqttDefaultHandler}. After a failed connect or a dropped connection a new attempt is made
 * after {@link #RECONNECT_DELAY_MS}, until {@link #disconnect()}. Each completed connection asks
 * the server for the messages it still holds ({@link MqttMakeupManager#requestNow()}). All state is
 * touched on the main thread; Paho's callbacks are posted there.
 */
public final class MqttManager {
    private static final String TAG = "MqttManager";
    private static final String PREFS = "mqtt_info";
    /**
     * The stored value is the raw config JSON, not a parsed form, and is parsed again when read.
     */
    private static final String KEY_INFO = "info";
    /** Wait before the next connection attempt after a failure or a drop. */
    static final long RECONNECT_DELAY_MS = 5000L;

    /**
     * Read and replaced only inside the synchronized static methods below.
     */
    private static MqttManager instance;

    private final Context appContext;
    private final MqttDefaultHandler defaultHandler;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener can add or remove listeners while a dispatch loop runs. Adding
     * the same listener twice has no effect.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /** Disconnects and closes clients off the main thread; its thread keeps no process alive. */
    private final ExecutorService closer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "mqtt-closer");
        thread.setDaemon(true);
        return thread;
    });
    /** One instance, so removeCallbacks cancels a pending attempt. */
    private final Runnable reconnect = this::requestConnect;

    private MqttInfo info;
    /** The client of the current attempt or connection; callbacks of any other client are ignored. */
    private MqttAsyncClient client;
    /**
     * At most one of connecting and connected is true. client is non-null exactly while one of
     * them is.
     */
    private boolean connecting;
    private boolean connected;
    /** True from requestConnect until disconnect; only then are drops followed by a new attempt. */
    private boolean wanted;

    private MqttManager(Context appContext) {
        this.appContext = appContext;
        defaultHandler = new MqttDefaultHandler(appContext);
    }

    /**
     * The one instance, bound to the application context. A process has one application; a host
     * that creates a new one (as a test runner does) gets a new manager bound to it, the old one
     * disconnected.
     */
    public static synchronized MqttManager get(Context context) {
        Context app = context.getApplicationContext();
        // Compared by identity: a different application context means a new host, so the old
        // manager is shut down first.
        if (instance == null || instance.appContext != app) {
            if (instance != null) instance.disconnect();
            instance = new MqttManager(app);
        }
        return instance;
    }

    /**
     * The instance made by {@link #get(Context)}, which the Application calls at start.
     */
    public static synchronized MqttManager getInstance() {
        if (instance == null) throw new IllegalStateException("MqttManager.get(context) must come first");
        return instance;
    }

    public MqttDefaultHandler getDefaultHandler() {
        return defaultHandler;
    }

    public void addListener(Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Takes the broker, credentials and topics from the MQTT config reply. With {@code save} the
     * text is also stored (null removes the stored one). A config that differs from the current
     * one drops the current connection and connects with the new one; the same config leaves a
     * live connection alone. Null or unreadable text clears the config and disconnects, keeping
     * the stored one unless {@code save}: a later {@link #requestConnect()} falls back to it.
     */
    public void changeMqttInfo(String json, boolean save) {
        MqttInfo newInfo = MqttInfo.parse(json);
        if (save) {
            // The text is stored only when it parsed. Putting null removes the key, so unreadable
            // text also wipes the stored config.
            prefs().edit().putString(KEY_INFO, newInfo == null ? null : json).apply();
        }
        // Comparing with a null info is false, because equals starts with instanceof. The first
        // config therefore always connects.
        if (newInfo != null && newInfo.equals(info) && (connected || connecting)) {
            XLog.tag(TAG).i("MQTT配置未变化，保持当前连接");
            return;
        }
        XLog.tag(TAG).i("MQTT配置变更：" + (newInfo == null ? "清除" : newInfo.brokerUrl));
        // The old client is closed before info changes, so its late callbacks fail the c != client
        // test.
        closeClient(newInfo == null ? "MQTT配置已清除" : "MQTT配置已变更");
        info = newInfo;
        if (info != null) requestConnect();
    }

    /**
     * Connects with the current config, or the stored one when there is none. Does nothing while
     * connected or connecting, or when no config is known.
     */
    public void requestConnect() {
        // Drops any scheduled retry, so a direct call and a pending retry cannot start two
        // attempts.
        main.removeCallbacks(reconnect);
        if (info == null) info = MqttInfo.parse(prefs().getString(KEY_INFO, null));
        if (info == null) {
            XLog.tag(TAG).w("没有MQTT配置，无法连接");
            return;
        }
        // Set even when already connected, so a later drop is still retried.
        wanted = true;
        if (connected || connecting) return;
        // Captured so this attempt's callbacks keep using its own config even if info is replaced
        // meanwhile.
        MqttInfo target = info;
        try {
            // MemoryPersistence keeps in-flight QoS state in memory only.
            MqttAsyncClient c = new MqttAsyncClient(target.brokerUrl, target.clientId, new MemoryPersistence());
            // Assigned before connect starts, so the posted callbacks can match their client
            // against this field.
            client = c;
            connecting = true;
            c.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    main.post(() -> onFailure(c, "连接断开：" + cause));
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // The payload is decoded on Paho's thread; only the resulting String crosses
                    // to the main thread.
                    String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                    main.post(() -> onMessage(c, topic, payload));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            // A clean session means every connection subscribes again from scratch in subscribe().
            options.setCleanSession(true);
            // Gives up on a connect after 10 seconds and pings the broker every 60 seconds.
            options.setConnectionTimeout(10);
            options.setKeepAliveInterval(60);
            // Empty credentials are left out rather than sent as blank values.
            if (!TextUtils.isEmpty(target.userName)) options.setUserName(target.userName);
            if (!TextUtils.isEmpty(target.password)) options.setPassword(target.password.toCharArray());
            XLog.tag(TAG).i("开始连接MQTT：" + target.brokerUrl + ", clientId=" + target.clientId);
            c.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    // Runs on Paho's thread, not posted. subscribe only uses c and target, never
                    // the shared fields.
                    subscribe(c, target);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    main.post(() -> MqttManager.this.onFailure(c, "连接失败：" + e));
                }
            });
        } catch (Exception e) {
            // Uses client, not c, because c may not exist. If the constructor threw, client is
            // still null, and onFailure(null) matches the null field. It then closes nothing and
            // schedules a retry.
            onFailure(client, "连接失败：" + e);
        }
    }

    /** Drops the connection and stops reconnecting, until the next requestConnect. */
    public void disconnect() {
        // Cleared first, so a failure posted after this point does not schedule another attempt.
        wanted = false;
        main.removeCallbacks(reconnect);
        closeClient("主动断开");
    }

    private void subscribe(MqttAsyncClient c, MqttInfo target) {
        int[] qos = new int[target.topics.length];
        // QoS 1 for every topic means at-least-once delivery, so a message can arrive twice.
        Arrays.fill(qos, 1);
        try {
            c.subscribe(target.topics, qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    // connected only becomes true after the subscription succeeds, so isConnected
                    // means messages can arrive.
                    main.post(() -> onConnected(c));
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    main.post(() -> MqttManager.this.onFailure(c, "订阅失败：" + e));
                }
            });
        } catch (Exception e) {
            main.post(() -> onFailure(c, "订阅失败：" + e));
        }
    }

    private void onConnected(MqttAsyncClient c) {
        // A late success from a client that was already replaced or closed is ignored.
        if (c != client) return;
        connecting = false;
        connected = true;
        XLog.tag(TAG).i("MQTT已连接并订阅：" + Arrays.toString(info.topics));
        for (Listener listener : listeners) listener.onConnectionChanged(true, "已连接");
        // Messages published while the device was away are fetched once the link is up.
        MqttMakeupManager.getInstance().requestNow();
    }

    private void onMessage(MqttAsyncClient c, String topic, String payload) {
        if (c != client) return;
        // Listeners see the raw message before the default handler acts on it.
        for (Listener listener : listeners) listener.onMessage(topic, payload);
        defaultHandler.messageSuccess(topic, payload);
    }

    private void onFailure(MqttAsyncClient c, String reason) {
        // Stops a failure of an old client from tearing down the current one.
        if (c != client) return;
        XLog.tag(TAG).w("MQTT" + reason + "，" + RECONNECT_DELAY_MS + "ms后重连");
        closeClient(reason);
        // Retries only while wanted; after disconnect() no retry is scheduled.
        if (wanted) main.postDelayed(reconnect, RECONNECT_DELAY_MS);
    }

    /** Forgets the current client and closes it off the main thread; tells listeners of a lost link. */
    private void closeClient(String reason) {
        // Captured before the fields are cleared, because the close runs later on the closer
        // thread.
        MqttAsyncClient c = client;
        boolean wasConnected = connected;
        client = null;
        connecting = false;
        connected = false;
        if (c != null) {
            closer.execute(() -> {
                try {
                    // No quiesce time and at most 1000 ms to send the disconnect. close(true) then
                    // releases the client even if the disconnect did not finish.
                    if (c.isConnected()) c.disconnectForcibly(0, 1000);
                    c.close(true);
                } catch (Exception e) {
                    XLog.tag(TAG).w("关闭MQTT连接异常：" + e);
                }
            });
        }
        // Listeners hear of a loss only when a link was up, so failed attempts are not reported.
        if (wasConnected) {
            for (Listener listener : listeners) listener.onConnectionChanged(false, reason);
        }
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Connection state and raw messages, on the main thread. */
    public interface Listener {
        void onConnectionChanged(boolean connected, String reason);

        void onMessage(String topic, String payload);
    }

    /**
     * The MQTT config reply: {"brokerUrl":"tcp://host:port","clientId":"..","userName":"..",
     * "password":"..","topics":[".."]}. Readable only with a broker and at least one topic.
     */
    private static final class MqttInfo {
        String brokerUrl;
        String clientId;
        String userName;
        String password;
        String[] topics;

        /**
         * optString gives "" for missing keys, so no String field is ever null and equals below
         * cannot throw.
         */
        static MqttInfo parse(String json) {
            if (TextUtils.isEmpty(json)) return null;
            try {
                JSONObject object = new JSONObject(json);
                MqttInfo info = new MqttInfo();
                info.brokerUrl = object.optString("brokerUrl");
                info.clientId = object.optString("clientId");
                info.userName = object.optString("userName");
                info.password = object.optString("password");
                JSONArray array = object.optJSONArray("topics");
                // A missing topics array gives length 0, which the check below rejects.
                info.topics = new String[array == null ? 0 : array.length()];
                for (int i = 0; i < info.topics.length; i++) info.topics[i] = array.getString(i);
                if (TextUtils.isEmpty(info.brokerUrl) || info.topics.length == 0) {
                    XLog.tag(TAG).e("MQTT配置不完整：" + json);
                    return null;
                }
                return info;
            } catch (Exception e) {
                XLog.tag(TAG).e("MQTT配置解析失败：" + json, e);
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MqttInfo)) return false;
            MqttInfo other = (MqttInfo) o;
            // Every field counts, including the password, and the topic order matters. A reordered
            // topic list therefore reconnects.
            return brokerUrl.equals(other.brokerUrl) && clientId.equals(other.clientId)
                    && userName.equals(other.userName) && password.equals(other.password)
                    && Arrays.equals(topics, other.topics);
        }

        @Override
        public int hashCode() {
            // Equal configs share brokerUrl, so hashing on it alone agrees with equals.
            return brokerUrl.hashCode();
        }
    }
}
