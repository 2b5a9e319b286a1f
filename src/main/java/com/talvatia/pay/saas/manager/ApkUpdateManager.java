/*
 * Checks for a newer app version: checkAppVersion sends a request built by
 * HttpUtils.getMD5HttpParams to the cloud config address, and onVersion reads versionCode,
 * forceUpdate, versionName and downloadUrl from the reply and compares versionCode with
 * VERSION_CODE. The outcome goes to the one listener of the single instance, and a later
 * setOnApkUpdateListener call replaces it. init must run before a check for the toasts and the
 * forced download to happen; without a context both are skipped, but the listener still hears the
 * result.
 */
package com.talvatia.pay.saas.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;

/**
 * Asks the server for the newest app version and tells the listener whether there is a newer
 * one than this app's. The user is told of a newer version; a forced one's downloadUrl is
 * opened for the system to fetch and install.
 */
public final class ApkUpdateManager {

    private static final String TAG = "ApkUpdateManager";
    /** This app's version code. */
    public static final long VERSION_CODE = 2026112400L;
    private static final ApkUpdateManager INSTANCE = new ApkUpdateManager();

    private Context appContext;
    private OnApkUpdateListener listener;

    public static ApkUpdateManager getInstance() {
        return INSTANCE;
    }

    private ApkUpdateManager() {
    }

    /** Keeps the context that the result toasts use; called by the Application. */
    public void init(Context context) {
        // The application context is kept rather than the caller's, so this long-lived singleton
        // does not hold on to an Activity.
        appContext = context.getApplicationContext();
    }

    public void setOnApkUpdateListener(OnApkUpdateListener listener) {
        // A null listener is allowed: onVersion checks for null before every callback, so results
        // then go unheard.
        this.listener = listener;
    }

    /**
     * The check at start: the listener hears onNewVersion(force) for a newer version, else
     * onIgnoreVersion, also when the check fails, so start-up goes on.
     */
    public void checkAppVersionOnStartup() {
        // With false, a failed or up-to-date check shows no toast; only a newer version is shown.
        checkAppVersion(false);
    }

    /**
     * Asks the server for the newest version and tells the listener; with showResult the user
     * also sees the result in a toast (a newer version is always shown).
     */
    public void checkAppVersion(boolean showResult) {
        // Asked at the environment's address, which answers before any login.
        HttpUtils.asyncWithUri(LMAppConfig.getCloudConfigUrl(), HttpUri.APP_VERSION,
                HttpUtils.getMD5HttpParams(), new HttpCallback() {
                    @Override
                    public void onResponse(HttpStatus status) {
                        onVersion(status, showResult);
                    }
                });
    }

    private void onVersion(HttpStatus status, boolean showResult) {
        // The reply counts only when the call succeeded and its payload is a JSON object; a
        // missing payload, an array or a primitive leaves version null and takes the failure path.
        JsonObject version = status.success && status.obj instanceof JsonElement
                && ((JsonElement) status.obj).isJsonObject()
                ? ((JsonElement) status.obj).getAsJsonObject() : null;
        // A reply without versionCode is handled as a failure as well, so the listener still hears
        // onIgnoreVersion and start-up is not held up.
        if (version == null || !version.has("versionCode")) {
            XLog.tag(TAG).w("版本检查失败：" + status.code + " " + status.msg);
            // A null msg becomes "" so that the format argument does not print the word null.
            toast(showResult, R.string.update_check_failed, status.msg == null ? "" : status.msg);
            if (listener != null) {
                listener.onIgnoreVersion();
            }
            return;
        }
        long code = version.get("versionCode").getAsLong();
        boolean force = version.has("forceUpdate") && version.get("forceUpdate").getAsBoolean();
        String name = version.has("versionName") ? version.get("versionName").getAsString() : "";
        XLog.tag(TAG).i("服务器版本 " + name + "(" + code + ")，当前 " + VERSION_CODE + "，强制=" + force);
        // Only a strictly greater code counts as newer: VERSION_CODE + 1 is newer, while an equal
        // or lower code takes the up-to-date branch.
        if (code > VERSION_CODE) {
            // Shown even when showResult is false, so a newer version is never silent.
            toast(true, R.string.update_new_version, name);
            // A forced update that lacks downloadUrl or a context starts no download; the listener
            // is still told with force true.
            if (force && appContext != null && version.has("downloadUrl")) {
                Uri download = Uri.parse(version.get("downloadUrl").getAsString());
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an
                // application context rather than from an Activity.
                appContext.startActivity(new Intent(Intent.ACTION_VIEW, download)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            if (listener != null) {
                listener.onNewVersion(force);
            }
        } else {
            toast(showResult, R.string.update_latest);
            if (listener != null) {
                listener.onIgnoreVersion();
            }
        }
    }

    /**
     * args fill the string resource's format placeholders; nothing is shown when show is false or
     * init has not run.
     */
    private void toast(boolean show, int resId, Object... args) {
        if (show && appContext != null) {
            Toast.makeText(appContext, appContext.getString(resId, args), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The outcome of a version check.
     */
    public interface OnApkUpdateListener {

        /** A newer version exists; force tells whether it must be installed before going on. */
        void onNewVersion(boolean forceUpdate);

        /** No newer version, or the check failed. */
        void onIgnoreVersion();
    }
}
