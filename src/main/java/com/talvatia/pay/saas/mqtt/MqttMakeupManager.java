/*
 * Replays messages that the server still holds for this device. The request runs only while logged
 * in. Each item in the reply goes to the same default handler that MqttManager uses for live
 * messages. MqttManager calls requestNow after every completed connection. Acknowledgement happens
 * later, in the handlers, through MqttReplyManager.
 */
package com.talvatia.pay.saas.mqtt;

import com.elvishew.xlog.XLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;

/**
 * MQTT 消息补偿。
 * <p>
 * Fetches the messages the server still holds for this device unacknowledged (for example ones
 * published while the device was not connected) and hands them to the default handler as if they
 * had come over MQTT; handling acknowledges them.
 */
public final class MqttMakeupManager {
    private static final String TAG = "MqttMakeupManager";
    /**
     * Created eagerly when the class loads. It holds no state, so every caller shares it.
     */
    private static final MqttMakeupManager INSTANCE = new MqttMakeupManager();

    private MqttMakeupManager() {
    }

    public static MqttMakeupManager getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the server now; does nothing when logged out. Overlapping requests may hand a message
     * over twice; the handlers take a repeated message as one (the online order store by its
     * mqttId and send time, the others by reloading).
     */
    public void requestNow() {
        // Skipped when logged out, since the request carries the session's HTTP params.
        if (!LoginCtrl.getInstance().isLogin()) return;
        XLog.tag(TAG).i("请求MQTT补偿消息");
        HttpUtils.asyncWithUri(HttpUri.MQTT_MAKEUP, HttpUtils.getHttpParams(), new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                // The instanceof test also rejects a null obj, so only a parsed JSON reply is
                // dispatched.
                if (status.success && status.obj instanceof JsonElement) {
                    dispatch((JsonElement) status.obj);
                } else {
                    XLog.tag(TAG).w("MQTT补偿请求失败 code=" + status.code + ", msg=" + status.msg);
                }
            }
        });
    }

    /**
     * The reply is a list [{"topic":"..","content":".."}], oldest first; content is the message
     * text as it was published.
     */
    private void dispatch(JsonElement reply) {
        // A reply that is not an array is treated as an empty list, and the log shows count=0.
        JsonArray list = reply.isJsonArray() ? reply.getAsJsonArray() : new JsonArray();
        XLog.tag(TAG).i("收到MQTT补偿消息 count=" + list.size());
        // getInstance throws IllegalStateException until MqttManager.get(context) has run. The
        // handler is the same object that live MQTT messages reach.
        MessageHandlerCallBack handler = MqttManager.getInstance().getDefaultHandler();
        for (JsonElement element : list) {
            // Each element is expected to be an object with string "topic" and "content". Items
            // are handed over in list order, so the oldest is handled first.
            JsonObject item = element.getAsJsonObject();
            handler.messageSuccess(item.get("topic").getAsString(), item.get("content").getAsString());
        }
    }
}
