package com.talvatia.pay.saas.jhp.model;

public final class JhpOnlineOrderRules {
    private JhpOnlineOrderRules() {
    }

    /**
     * Returns whether an incoming update may replace the current order state. An empty or "0"
     * parent means no parent. Older timestamps lose. On equal timestamps a lower rank loses. "00",
     * "99" and "06" never return to making or pickup, and pickup never returns to making.
     */
    public static boolean accept(long currentMs, String currentData, String currentStatus,
                                 long incomingMs, String incomingParent, String incomingStatus) {
        // Ignore an incoming order that names the current order as its parent.
        if (incomingParent != null && !incomingParent.isEmpty()
                && !"0".equals(incomingParent) && incomingParent.equals(currentData)) {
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

    public static boolean isMaking(String data) {
        return "03".equals(data);
    }

    public static boolean isPickup(String data) {
        return "05".equals(data);
    }

    public static boolean isTakeoutFlag(String tag) {
        return tag != null
                && ("1".equals(tag.trim()) || "01".equals(tag.trim()));
    }

    /**
     * Rank order: null 0 < "03" making 1 < "05" pickup 2 < any other status 3.
     */
    private static int rank(String data) {
        if (data == null) {
            return 0;
        }
        if (isMaking(data)) {
            return 1;
        }
        if (isPickup(data)) {
            return 2;
        }
        return 3;
    }
}
