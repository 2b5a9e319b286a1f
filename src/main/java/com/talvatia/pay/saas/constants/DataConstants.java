/*
 * Groups fixed code tables in nested holders that have no instances; TmModelType maps printer
 * model codes to their shown names.
 */
package com.talvatia.pay.saas.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fixed codes shared by the settings and the printing code.
 */
public final class DataConstants {
    private DataConstants() {
    }

    /**
     * Ticket printer models.
     */
    public static final class TmModelType {
        private TmModelType() {
        }

        /**
         * Printer model code (DeviceConfig.ticketCompany) to the name shown to the user, in the
         * order the printer dialog lists them. An unknown code has no name.
         */
        public static final Map<String, String> DEVICE_TYPE_MAP;

        static {
            // A LinkedHashMap keeps insertion order, so keySet and values list codes and names at
            // the same positions. The printer dialog relies on this to map a spinner position back
            // to a code.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("1", "ESC/POS 58mm");
            map.put("2", "ESC/POS 80mm");
            map.put("3", "TSPL Label");
            // Wrapped read-only so that no caller can change the shared table.
            DEVICE_TYPE_MAP = Collections.unmodifiableMap(map);
        }
    }
}
