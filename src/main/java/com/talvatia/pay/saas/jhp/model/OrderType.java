/*
 * Maps the call-number board's channel codes to order types and their fallback icons, and works
 * out the type of an incoming order from its codes.
 */
package com.talvatia.pay.saas.jhp.model;

import android.text.TextUtils;

import com.talvatia.pay.saas.R;

/**
 * Order types of the call-number board. channelType ("01".."07") is the code that the board's
 * order icons, the pickup announcement and the pickup component's order-type filter share
 * (see OrderTypeSelection.channelTypeFromIcon); defaultIconRes is drawn until the decoration's own
 * icon for that type has loaded.
 */
public enum OrderType {
    DINE_IN("01", R.drawable.ic_order_dine_in),
    TAKE_OUT("02", R.drawable.ic_order_take_out),
    DELIVERY("03", R.drawable.ic_order_delivery),
    MEITUAN("04", R.drawable.ic_order_meituan),
    DOUYIN("05", R.drawable.ic_order_douyin),
    ELEME("06", R.drawable.ic_order_eleme),
    OTHER("07", R.drawable.ic_order_other);

    public final String channelType;
    public final int defaultIconRes;

    OrderType(String channelType, int defaultIconRes) {
        this.channelType = channelType;
        this.defaultIconRes = defaultIconRes;
    }

    /**
     * The type with this channel code; any other code, empty included, gives OTHER.
     */
    public static OrderType fromChannelType(String channelType) {
        OrderType type = find(channelType);
        // Never returns null, so callers can always pick an icon.
        return type == null ? OTHER : type;
    }

    /**
     * The type of an order as the main cashier (or the online order message) describes it. The
     * channel code wins; when it is empty, orderType is read as a channel code; when both are
     * empty the order is the shop's own dine-in order, and an unknown code is OTHER. A dine-in
     * order packed to take away (isTakeOut) counts as TAKE_OUT, so it gets the take-out icon and
     * announcement.
     */
    public static OrderType fromCashierChannel(String channelType, boolean isTakeOut, String orderType) {
        // For example, channelType "" with orderType "03" gives DELIVERY, while channelType "04"
        // ignores orderType and gives MEITUAN.
        String code = !TextUtils.isEmpty(channelType) ? channelType : orderType;
        // When both are empty this gives DINE_IN, whereas fromChannelType alone would give OTHER
        // for an empty code.
        OrderType type = TextUtils.isEmpty(code) ? DINE_IN : fromChannelType(code);
        // Only DINE_IN turns into TAKE_OUT; for example, channelType "03" with isTakeOut stays
        // DELIVERY.
        return type == DINE_IN && isTakeOut ? TAKE_OUT : type;
    }

    private static OrderType find(String channelType) {
        if (TextUtils.isEmpty(channelType)) return null;
        for (OrderType type : values()) {
            // Only the compared code is trimmed, so " 02 " matches TAKE_OUT. A code of only spaces
            // passes the empty check, matches nothing and ends as OTHER.
            if (type.channelType.equals(channelType.trim())) return type;
        }
        return null;
    }
}
