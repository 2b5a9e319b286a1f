/*
 * A plain data holder for one pickup call. Gson fills its public fields by name, and isValid is
 * the only check made on it.
 */
package com.talvatia.pay.saas.jhp.voice;

import android.text.TextUtils;

/**
 * One pickup announcement: the order whose meal code is called and how to call it. The main
 * cashier sends it as "voiceCallInfo" (read with Gson, so the field names are the JSON keys); the
 * online store builds it from an MQTT order message. VoiceSpeaker reads it to compose the clips.
 */
public class VoiceCallInfo {
    public String orderNo;
    /** The number called out. */
    public String mealCode;
    /** Channel code "01".."07", see OrderType.fromCashierChannel. */
    public String channelType;
    /**
     * Read as a channel code when channelType is empty; see OrderType.fromCashierChannel.
     */
    public String orderType;
    /**
     * When the JSON leaves it out it stays false, so the order does not count as packed to take
     * away.
     */
    public boolean isTakeOut;
    /** Order status; "05" is ready for pickup. */
    public String status;
    /** Voice package: sound, en_sound, jp_sound, id_sound, yueyu_sound; empty means sound. */
    public String callVoiceType;
    /** Picks the closing prompt number_get_goods_<autoCallMsg>; empty means 0. */
    public String autoCallMsg;
    /** How many times the announcement plays; 0 or less plays once. */
    public int callCount;
    /** The cashier's voice compatibility switch; null keeps the stored one. */
    public Boolean voiceCompatMode;

    /**
     * An announcement needs a meal code to call.
     */
    public boolean isValid() {
        // A null or empty meal code is invalid; the other fields may be missing.
        return !TextUtils.isEmpty(mealCode);
    }
}
