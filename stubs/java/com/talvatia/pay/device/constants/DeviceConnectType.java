// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): how a printer is connected.
package com.talvatia.pay.device.constants;

import android.text.TextUtils;

import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

/**
 * The connection of a ticket printer: the device's built-in printer, USB, Bluetooth or network.
 * Stored settings keep the constant's name.
 */
public enum DeviceConnectType {
    IN_DEVICE(R.string.dev_connect_in_device),
    USB(R.string.dev_connect_usb),
    BLTTOCH(R.string.dev_connect_bluetooth),
    NETWORK(R.string.dev_connect_network);

    private final int titleId;

    DeviceConnectType(int titleId) {
        this.titleId = titleId;
    }

    /**
     * Returns the name shown for this connection, in the app's language.
     */
    public String getTitle() {
        return I18nUtils.getString(titleId);
    }

    /**
     * Returns the connection whose name is {@code value} (case ignored), or null for a blank or
     * unknown value.
     */
    public static DeviceConnectType getDeviceConnectType(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        for (DeviceConnectType type : values()) {
            if (type.name().equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        return null;
    }
}
