/*
 * Holds one pickup order's fields and classifies its status string: "03" making, "05" calling,
 * "06" picked up.
 */
package com.talvatia.pay.saas.jhp.model;

import android.text.TextUtils;

/**
 * 在线取餐明细，mealCode 为取餐码。
 */
public class OrderItem {
    public String mealCode;
    public String channelType;
    public String orderType;
    public String status;
    public boolean isTakeOut;
    public String orderNo;

    public OrderItem() {
    }

    public OrderItem(String mealCode, String channelType) {
        this.mealCode = mealCode;
        this.channelType = channelType;
    }

    public boolean isMaking() {
        return "03".equals(status);
    }

    public boolean isCalling() {
        return "05".equals(status);
    }

    public boolean isPickedUp() {
        return "06".equals(status);
    }

    public String getDisplayCode() {
        // Falls back to orderNo when mealCode is null or empty, so an order without a meal code
        // still shows its order number.
        return TextUtils.isEmpty(mealCode) ? orderNo : mealCode;
    }
}
