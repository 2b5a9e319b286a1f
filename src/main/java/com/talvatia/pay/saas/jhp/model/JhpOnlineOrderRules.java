package com.talvatia.pay.saas.jhp.model;

public final class JhpOnlineOrderRules {
    private JhpOnlineOrderRules() {
    }

    /**
     * Returns whether an incoming update may replace the current order state. An empty or "0"
     * incoming mqttId is not compared. Older timestamps lose. On equal timestamps a lower rank
     * loses. "00", "99" and "06" never return to making or pickup, and pickup never returns to
     * making.
     */
    public static boolean accept(long currentMs, String currentMqttId, String currentStatus,
                                 long incomingMs, String incomingMqttId, String incomingStatus) {
        // Ignore a message that repeats the mqttId of the stored order state.
        if (incomingMqttId != null && !incomingMqttId.isEmpty()
                && !"0".equals(incomingMqttId) && incomingMqttId.equals(currentMqttId)) {
            return false;
        }
        if (incomingMs < currentMs) {
            return false;
        }
        if (incomingMs == currentMs && rank(incomingStatus) < rank(currentStatus)) {
            return false;
        }
        if (("00".equals(currentStatus)
                || "99".equals(currentStatus)
                || "06".equals(currentStatus))
                && (isMaking(incomingStatus) || isPickup(incomingStatus))) {
            return false;
        }
        return !isPickup(currentStatus) || !isMaking(incomingStatus);
    }

    public static boolean isMaking(String status) {
        return "03".equals(status);
    }

    public static boolean isPickup(String status) {
        return "05".equals(status);
    }

    public static boolean isTakeoutFlag(String takeoutFlag) {
        return takeoutFlag != null
                && ("1".equals(takeoutFlag.trim()) || "01".equals(takeoutFlag.trim()));
    }

    /**
     * Rank order: null 0 < "03" making 1 < "05" pickup 2 < any other status 3.
     */
    private static int rank(String status) {
        if (status == null) {
            return 0;
        }
        if (isMaking(status)) {
            return 1;
        }
        if (isPickup(status)) {
            return 2;
        }
        return 3;
    }
}
