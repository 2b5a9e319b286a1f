/*
 * Turns a decoration component's order-type setup into a set of channel types, preferring its
 * icons and otherwise reading JSON arrays from its content. Icon types 11 to 17 map to two-digit
 * channel types "01" to "07".
 */
package com.talvatia.pay.saas.jhp.model;

import android.text.TextUtils;

import com.talvatia.pay.saas.model.DecorationData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Resolves decoration order-type configuration into channel types.
 */
public final class OrderTypeSelection {
    private OrderTypeSelection() {}

    public static Set<String> allowedChannelTypes(DecorationData.Component component) {
        Set<String> channelTypes = new HashSet<>();
        if (!component.icons.isEmpty()) {
            // If any mappable icon has an open flag, the flags decide and only icons flagged "01"
            // count; if none has one, every mappable icon counts. This branch may return an empty
            // set but never null.
            boolean hasConfiguredOrderType = false;
            for (DecorationData.IconData icon : component.icons) {
                if (!TextUtils.isEmpty(channelTypeFromIcon(icon.iconType))
                        && !TextUtils.isEmpty(icon.iconOpenFlag)) {
                    hasConfiguredOrderType = true;
                    break;
                }
            }
            for (DecorationData.IconData icon : component.icons) {
                String channelType = channelTypeFromIcon(icon.iconType);
                if (TextUtils.isEmpty(channelType)) {
                    continue;
                }
                if (!hasConfiguredOrderType || "01".equals(icon.iconOpenFlag)) {
                    channelTypes.add(channelType);
                }
            }
            return channelTypes;
        }

        JsonObject content = component.content;
        JsonElement orderTypes = content.get("orderTypes");
        // defaultOrderTypes is used only when orderTypes is missing or not an array; content is
        // dereferenced without a check, so it must be non-null when there are no icons.
        if (orderTypes == null || !orderTypes.isJsonArray()) {
            orderTypes = content.get("defaultOrderTypes");
        }
        if (orderTypes == null || !orderTypes.isJsonArray()) {
            return null;
        }
        for (JsonElement orderType : orderTypes.getAsJsonArray()) {
            if (!orderType.isJsonPrimitive()) {
                continue;
            }
            String value = orderType.getAsString();
            String channelType = channelTypeFromIcon(value);
            // Unmappable values pass through unchanged, so "12" becomes "02" while "03" stays
            // "03".
            channelTypes.add(TextUtils.isEmpty(channelType) ? value : channelType);
        }
        return channelTypes.isEmpty() ? null : channelTypes;
    }

    public static String channelTypeFromIcon(String iconType) {
        if (TextUtils.isEmpty(iconType)) {
            return "";
        }
        try {
            int value = Integer.parseInt(iconType);
            if (value >= 11 && value <= 17) {
                return String.format(Locale.US, "%02d", value - 10);
            }
        } catch (NumberFormatException ignored) {
        }
        return "";
    }
}
