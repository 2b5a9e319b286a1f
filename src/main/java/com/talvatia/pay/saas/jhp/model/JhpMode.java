/*
 * Persists whether the app runs online or offline as one boolean in the "jhp_mode" preferences,
 * always through the application context. isOnline defaults to false, so the mode is offline until
 * one is stored; applyConnectMode maps the login connectMode "1" to online and "0" to offline.
 */
package com.talvatia.pay.saas.jhp.model;

import android.content.Context;

import com.elvishew.xlog.XLog;

/**
 * 运行模式：离线局域网 vs 在线 MQTT。
 * <p>
 * 使用扫码登录返回的 connectMode：
 * <ul>
 *   <li>1 = 在线 MQTT</li>
 *   <li>0 = 离线局域网</li>
 * </ul>
 */
public final class JhpMode {
    private JhpMode() {
    }

    private static final String PREFS = "jhp_mode";
    private static final String KEY_ONLINE = "online";

    public static boolean isOnline(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ONLINE, false);
    }

    public static void setOnline(Context context, boolean online) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ONLINE, online)
                .apply();
    }

    /**
     * 根据扫码登录返回的 connectMode 同步本地模式；未知则保持不变。
     */
    public static void applyConnectMode(Context context, String connectMode) {
        // Any other value, including null, leaves the stored mode untouched and only logs a
        // warning.
        if ("1".equals(connectMode)
                || "0".equals(connectMode)) {
            boolean online = "1".equals(connectMode);
            setOnline(context, online);
            XLog.tag("JhpMode").i("同步扫码登录叫号模式 connectMode=" + connectMode
                    + ", mode=" + (online ? "在线MQTT" : "离线局域网"));
        } else {
            XLog.tag("JhpMode").w("扫码登录未返回有效 connectMode，保留本地模式");
        }
    }
}
