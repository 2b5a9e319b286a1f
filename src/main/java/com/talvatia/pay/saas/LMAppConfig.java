/*
 * Holds the terminal's settings in static fields that the rest of the app reads without a context.
 * init must run first, because it sets the context that every preferences access needs. It also
 * loads the stored serial, key, addresses and environment, while merchant and shop start empty on
 * each launch. The serial can be mirrored to a hidden file at the root of external storage, so a
 * reinstall keeps it. Request addresses fall back in a chain: SP data falls back to SaaS, and SaaS
 * falls back to the environment's cloud-config address.
 */
package com.talvatia.pay.saas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvatia.pay.saas.config.AppEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

/**
 * The terminal's configuration: its serial (appSn), the merchant and shop it works for, its MAC
 * key, the back-end environment and the addresses that the cloud config gave. Loaded by
 * {@link #init(Context)} at start and kept in the app's preferences across restarts.
 */
public final class LMAppConfig {

    private static final String TAG = "LMAppConfig";
    private static final String PREFS = "lm_app_config";
    /** The file in public storage that keeps the serial across a reinstall. */
    private static final String PERSISTENT_SN_FILE = ".talvatia_screen_sn";

    /** The app type that every request names. */
    public static final String APP_TYPE = "ISCREEN";

    /** The terminal's serial. */
    public static String appSn;
    /** The merchant of the logged-in user, or null. */
    public static String mchntCd;
    /** The shop of the logged-in user, or null. */
    public static String shopId;
    /** The terminal's MAC key from the server, or null before it is fetched. */
    public static String signKey;

    private static Context appContext;
    /**
     * PROD until init reads a stored choice.
     */
    private static AppEnvironment environment = AppEnvironment.PROD;
    /**
     * Both addresses stay null until the cloud config answers or init restores saved ones.
     */
    private static String saasUrl;
    private static String spDataUrl;

    private LMAppConfig() {
    }

    /**
     * Loads the stored configuration; called once by the Application before any screen.
     */
    public static void init(Context context) {
        // Only the application context is kept, so the static fields never hold on to a screen.
        appContext = context.getApplicationContext();
        SharedPreferences prefs = prefs();
        appSn = prefs.getString("appSn", null);
        signKey = prefs.getString("signKey", null);
        saasUrl = prefs.getString("saasUrl", null);
        spDataUrl = prefs.getString("spDataUrl", null);
        // Merchant and shop are not restored from preferences; they are null after every init.
        mchntCd = null;
        shopId = null;
        try {
            // A stored name that AppEnvironment no longer has falls back to PROD instead of
            // failing start-up.
            environment = AppEnvironment.valueOf(prefs.getString("environment", AppEnvironment.PROD.name()));
        } catch (IllegalArgumentException e) {
            environment = AppEnvironment.PROD;
        }
    }

    /**
     * Sets the serial: sn when given (the device's own serial, also written to public storage
     * when that may be used), else the serial stored before, else a new one. Stored at once.
     */
    public static void initAppSn(String sn) {
        if (!TextUtils.isEmpty(sn)) {
            appSn = sn;
            // Written whenever a serial is given. A failed write is only logged, so missing
            // storage access does not stop start-up.
            writePersistentAppSn();
        } else if (TextUtils.isEmpty(appSn)) {
            // A generated serial is "SN" plus the first 14 hex digits of a random UUID in upper
            // case, 16 characters in all. One is made only when the preferences held none.
            appSn = "SN" + UUID.randomUUID().toString().replace("-", "")
                    .substring(0, 14).toUpperCase(Locale.ROOT);
        }
        // Stored even when unchanged, so a generated serial survives restarts.
        prefs().edit().putString("appSn", appSn).apply();
        XLog.tag(TAG).i("设备序列号=" + appSn);
    }

    /**
     * Keeps the serial in public storage so that it survives a reinstall: a serial found there
     * replaces the one of this install (the old key then no longer applies); otherwise this
     * install's serial is written there. Called only when storage may be used.
     */
    public static void synchronizePersistentAppSn() {
        File file = persistentSnFile();
        try {
            // A missing file, or one holding only whitespace, reads as empty text; this install's
            // serial is then written out.
            String kept = file.isFile()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
            if (!TextUtils.isEmpty(kept)) {
                // Example: preferences hold SNAAAA but the file holds SNBBBB. appSn becomes SNBBBB
                // and the stored MAC key is cleared along with it.
                if (!kept.equals(appSn)) {
                    XLog.tag(TAG).i("使用公共存储中的序列号 " + kept + "，替换 " + appSn);
                    appSn = kept;
                    saveSignKey(null);
                    prefs().edit().putString("appSn", appSn).apply();
                }
                return;
            }
            writePersistentAppSn();
        } catch (Exception e) {
            XLog.tag(TAG).w("同步公共存储序列号失败", e);
        }
    }

    private static void writePersistentAppSn() {
        File file = persistentSnFile();
        try {
            // String.valueOf writes the text "null" when appSn is unset, rather than throwing.
            Files.write(file.toPath(), String.valueOf(appSn).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            XLog.tag(TAG).w("序列号写入公共存储失败：" + file, e);
        }
    }

    private static File persistentSnFile() {
        // A dot file directly under the external storage root, outside the app's own directories.
        return new File(Environment.getExternalStorageDirectory(), PERSISTENT_SN_FILE);
    }

    /** Stores the terminal's MAC key; null or "" forgets it. */
    public static void saveSignKey(String key) {
        // Empty text is stored as null, so every check treats the two the same way.
        signKey = TextUtils.isEmpty(key) ? null : key;
        // Putting null removes the entry, so init reads null again on the next start.
        prefs().edit().putString("signKey", signKey).apply();
    }

    public static AppEnvironment getEnvironment() {
        return environment;
    }

    /** Switches the environment, kept across restarts; the cloud config must be asked again. */
    public static void setEnvironment(AppEnvironment env) {
        environment = env;
        prefs().edit().putString("environment", env.name()).apply();
        // The old addresses belonged to the previous environment. Dropping them makes getSaasUrl
        // fall back to the new cloud-config address until the cloud config answers.
        resetUrlInfo();
    }

    public static String getEnvironmentName() {
        return environment.title;
    }

    /** Where the cloud config and the QR login state are asked for: the environment's address. */
    public static String getCloudConfigUrl() {
        return environment.getCloudConfigUrl();
    }

    /**
     * Takes the SaaS and SP data addresses from the cloud-config reply (saasUrl, spDataUrl);
     * save keeps them across restarts.
     */
    public static void configUrlInfo(JsonObject json, boolean save) {
        // A missing or JSON-null field becomes null and clears that address; the SP data address
        // then follows the SaaS one.
        saasUrl = text(json, "saasUrl");
        spDataUrl = text(json, "spDataUrl");
        XLog.tag(TAG).i("云端配置 saasUrl=" + saasUrl + ", spDataUrl=" + spDataUrl);
        if (save) {
            // Without save, the addresses last only for this process, and init restores the last
            // saved pair.
            prefs().edit().putString("saasUrl", saasUrl).putString("spDataUrl", spDataUrl).apply();
        }
    }

    /** Whether the cloud config has given a SaaS address. */
    public static boolean isInitCloudConfig() {
        // Only the SaaS address counts; an SP data address on its own does not.
        return !TextUtils.isEmpty(saasUrl);
    }

    /** Forgets the addresses of the cloud config, here and in storage. */
    public static void resetUrlInfo() {
        saasUrl = null;
        spDataUrl = null;
        prefs().edit().remove("saasUrl").remove("spDataUrl").apply();
    }

    /** The SaaS address, or the cloud-config address while the cloud config gave none. */
    public static String getSaasUrl() {
        return getSaasUrl(true);
    }

    /**
     * The SaaS address from the cloud config; when there is none, the cloud-config address if
     * orCloudUrl is true, else "".
     */
    public static String getSaasUrl(boolean orCloudUrl) {
        if (!TextUtils.isEmpty(saasUrl)) {
            return saasUrl;
        }
        // Example: before any cloud config, getSaasUrl() gives the environment's cloud-config
        // address and getSaasUrl(false) gives "".
        return orCloudUrl ? getCloudConfigUrl() : "";
    }

    /** The SP data address from the cloud config, or the SaaS address when it gave none. */
    public static String getSpDataUrl() {
        // With no cloud config at all, SP data requests therefore also go to the cloud-config
        // address.
        return TextUtils.isEmpty(spDataUrl) ? getSaasUrl() : spDataUrl;
    }

    /** The MD5 key that signs QR-login state queries to the cloud-config address. */
    public static String getQrQueryKey() {
        return "<SIGN_KEY>";
    }

    private static String text(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Primitive values such as numbers are returned as their text.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static SharedPreferences prefs() {
        // Needs appContext, which only init sets, so every read and write here depends on init
        // having run.
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
