/*
 * Keeps two settings groups in memory as objects that are replaced only by init. Callers change
 * them through the returned objects and then call saveLocal. Each group is stored as Gson JSON
 * under its own key in one SharedPreferences file. Both init and saveLocal push the printer
 * connection to SSDeviceManager, so the SDK always matches the latest loaded or saved values.
 */
package com.talvatia.pay.saas.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.saas.setting.model.BaseConfig;
import com.talvatia.pay.saas.setting.model.DeviceConfig;
import com.talvatia.pay.saas.setting.model.TicketPrintConfig;
import com.talvatia.pay.saas.utils.ObjectJsonMapper;

/**
 * The app's local settings: the ticket print settings and the printer connection. They are read
 * once at start by {@link #init(Context)}, changed in place through the getters, and written back
 * by {@link #saveLocal()}, so they survive a restart. Loading and saving also tell the device
 * SDK which ticket printer is set up.
 */
public final class SSAppConfig {
    private static final String TAG = "SSAppConfig";
    private static final String PREFS = "ss_app_config";
    private static final String KEY_TICKET = "ticket_config";
    private static final String KEY_DEVICE = "device_config";
    private static final Gson GSON = new Gson();

    /**
     * Null until init, which is how saveLocal tells that there is nowhere to write.
     */
    private static Context appContext;
    /**
     * volatile so another thread sees the objects that init swaps in. Before init, the
     * default-constructed groups are used.
     */
    private static volatile TicketPrintConfig ticketConfig = new TicketPrintConfig();
    private static volatile DeviceConfig deviceConfig = new DeviceConfig();

    private SSAppConfig() {
    }

    /**
     * Loads the stored settings. A group that was never stored, or whose JSON cannot be read,
     * starts from its defaults.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each group falls back on its own, so a broken ticket group still lets the device group
        // load.
        ticketConfig = read(prefs, KEY_TICKET, TicketPrintConfig.class, new TicketPrintConfig());
        deviceConfig = read(prefs, KEY_DEVICE, DeviceConfig.class, new DeviceConfig());
        // Runs after both groups are loaded, so the SDK gets the stored printer rather than the
        // defaults.
        applyPrinter();
        XLog.tag(TAG).i("本地配置已加载");
    }

    public static TicketPrintConfig getTicketConfig() {
        // Returns the live object: changing it changes the settings at once, but they are only
        // written by saveLocal.
        return ticketConfig;
    }

    public static DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    /**
     * Writes both groups back and hands the printer to the device SDK. Before
     * {@link #init(Context)} there is nowhere to write, so the changes stay in memory only.
     */
    public static synchronized void saveLocal() {
        // Runs before the init check, so the SDK follows in-memory changes even when nothing can
        // be stored.
        applyPrinter();
        if (appContext == null) {
            XLog.tag(TAG).w("未初始化，配置未保存");
            return;
        }
        // apply() writes asynchronously. Both keys go in one edit, so they are committed together.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_TICKET, GSON.toJson(ticketConfig))
                .putString(KEY_DEVICE, GSON.toJson(deviceConfig))
                .apply();
    }

    /**
     * Gives the device SDK each connection's printer address and the connection that tickets
     * print on; an unknown connect type means no ticket printer.
     */
    private static void applyPrinter() {
        // Reads the volatile field once, so all four values come from the same object.
        DeviceConfig config = deviceConfig;
        SSDeviceManager.getInstance().setTicketPrinter(
                DeviceConnectType.getDeviceConnectType(config.getTicketDevice()),
                config.getUsbTicket(), config.getBlTicket(), config.getNetTicket());
    }

    private static <T extends BaseConfig> T read(SharedPreferences prefs, String key, Class<T> type,
                                                 T defaults) {
        // prefs gives null for a key never stored. A null result from the parser, for that or for
        // unreadable JSON, falls back to defaults.
        T config = ObjectJsonMapper.parseJsonObject(prefs.getString(key, null), type);
        return config == null ? defaults : config;
    }
}
