package com.talvatia.pay.saas.mqtt;

/**
 * 接收 MQTT 消息的处理器。
 * <p>
 * MqttManager hands every message received on a subscribed topic, and MqttMakeupManager every
 * message fetched by the makeup request, to its default handler through this callback, always on
 * the main thread.
 */
public interface MessageHandlerCallBack {

    /**
     * @param topic the topic the message came on
     * @param msg   the message payload as UTF-8 text
     */
    void messageSuccess(String topic, String msg);
}
