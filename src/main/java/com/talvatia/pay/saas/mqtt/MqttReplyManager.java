/*
 * Acknowledges handled MQTT messages to the server by id with a one-shot HTTP request. It keeps no
 * state and does no retry; the makeup fetch recovers any message whose acknowledgement was lost.
 */
package com.talvatia.pay.saas.mqtt;

import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;

/**
 * MQTT 消息应答。
 * <p>
 * The server keeps every message it sends to the device until the device acknowledges it, and
 * hands the unacknowledged ones back to {@link MqttMakeupManager}.
 */
public final class MqttReplyManager {
    private static final String TAG = "MqttReplyManager";

    private MqttReplyManager() {
    }

    /**
     * Tells the server that the message with this id was handled. An empty id sends nothing. A
     * failed acknowledgement is only logged: the server keeps the message and the next makeup
     * request brings it back.
     */
    public static void acknowledge(String mqttId) {
        if (TextUtils.isEmpty(mqttId)) return;
        // Starts from the shared request params and adds only mqttId.
        HttpParams params = HttpUtils.getHttpParams();
        params.put("mqttId", mqttId);
        // Fire-and-forget: the caller gets no result, and the callback only logs.
        HttpUtils.asyncWithUri(HttpUri.MQTT_REPLY, params, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                if (status.success) {
                    XLog.tag(TAG).d("MQTT消息应答成功 mqttId=" + mqttId);
                } else {
                    XLog.tag(TAG).w("MQTT消息应答失败 mqttId=" + mqttId + ", code=" + status.code
                            + ", msg=" + status.msg);
                }
            }
        });
    }
}
