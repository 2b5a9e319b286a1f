/*
 * Names every back-end endpoint the app calls as a path constant, which callers pass on, as
 * LoginCtrl does with HttpUtils.asyncWithUri.
 */
package com.talvatia.pay.saas.http;

/**
 * The back end's endpoints. {@link #value} is the path, appended to the base address that the
 * request goes to (the cloud-config address, the SaaS address or the SP data address).
 */
public enum HttpUri {
    /** Cloud config: the SaaS and SP addresses for this terminal (cloud address, MD5 sign). */
    SAAS_CONFIG("/cloud/config"),
    /** QR login state: makes a verify code, then tells its state (cloud address, MD5 sign). */
    QR_LOGIN_QUERY("/cloud/qrLogin/query"),
    /** The terminal's MAC key (MD5 sign). */
    GET_KEY("/term/getKey"),
    /** Account or QR login. */
    LOGIN("/user/login"),
    /** The shop of the logged-in user. */
    SHOP_INFO("/shop/info"),
    /** The newest app version (MD5 sign). */
    APP_VERSION("/app/version"),
    /** The terminal's heartbeat while logged in. */
    HEARTBEAT("/term/heartbeat"),
    /** The terminal goes offline (logout). */
    OFFLINE("/term/offline"),
    /** Uploads the zipped log folder (SP data address). */
    LOG_UPLOAD("/sp/log/upload"),
    /** The MQTT broker, credentials and topics of the terminal. */
    MQTT_CONFIG("/mqtt/config"),
    /** The messages the server still holds unacknowledged for the terminal. */
    MQTT_MAKEUP("/mqtt/makeup"),
    /** Acknowledges one MQTT message by its id. */
    MQTT_REPLY("/mqtt/reply"),
    /** A decoration template by its id. */
    DECORATION_INFO_BY_TEMP_ID("/decoration/infoByTempId"),
    /** The merchant's decoration templates. */
    DECORATION_TEMP_LIST("/decoration/tempList"),
    /** Goods by their ids. */
    GOODS_BY_IDS("/goods/listByIds"),
    /** The shop's queue. */
    QUEUE_INFO("/queue/info"),
    /** Takes a queue number for a party size. */
    QUEUE_TAKE("/queue/take"),
    /** A spoken clip of a text. */
    SPEECH_CLIP("/speech/clip");

    /**
     * Begins with a slash and carries no host, so it is only usable once joined to a base address.
     * Changing it changes the request path for every caller.
     */
    public final String value;

    HttpUri(String value) {
        this.value = value;
    }
}
