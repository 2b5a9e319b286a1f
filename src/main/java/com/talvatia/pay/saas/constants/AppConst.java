/*
 * Holds constants used across the app; the class has no instances and only nests the MQTT
 * message-type marker interface.
 */
package com.talvatia.pay.saas.constants;

/**
 * App-wide constants.
 */
public final class AppConst {

    private AppConst() {
    }

    /**
     * The MQTT message types, told apart by a message's toObject: 00 order, 03 product count,
     * 05 desk change, 06 product sync, 09 remote action, 51 queue change, 52 menu template
     * refresh, 53 call number. Message handlers implement it.
     */
    public interface MqttMessageType {
    }
}
