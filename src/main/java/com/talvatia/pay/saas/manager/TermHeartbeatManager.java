/*
 * Keeps the terminal reported as online: start runs beat at once, and each beat sends a heartbeat
 * request and posts itself to the main-thread handler again after INTERVAL_MS. The single beat
 * Runnable instance is what removeCallbacks matches, so start and stop can cancel the pending
 * beat. The loop ends by itself at the first beat that finds no login, so start has to be called
 * again after a later login.
 */
package com.talvatia.pay.saas.manager;

import android.os.Handler;
import android.os.Looper;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;

/**
 * Tells the server that the terminal is online: a heartbeat at once on start and then every
 * {@link #INTERVAL_MS} while logged in; reportOffline tells it the terminal left.
 */
public final class TermHeartbeatManager {

    private static final String TAG = "TermHeartbeat";
    /** 60,000 ms between heartbeats. */
    static final long INTERVAL_MS = 60_000L;
    private static final TermHeartbeatManager INSTANCE = new TermHeartbeatManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One stored Runnable is needed, because removeCallbacks only removes the very instance that
     * was posted.
     */
    private final Runnable beat = this::beat;

    public static TermHeartbeatManager getInstance() {
        return INSTANCE;
    }

    private TermHeartbeatManager() {
    }

    /** Starts the heartbeat; a running one starts over, so there is never more than one. */
    public void start() {
        // The pending beat is removed before beating now; without this, a second start would run
        // two chains side by side.
        handler.removeCallbacks(beat);
        XLog.tag(TAG).i("启动心跳");
        beat();
    }

    public void stop() {
        handler.removeCallbacks(beat);
        XLog.tag(TAG).i("停止心跳");
    }

    /** Tells the server that the terminal goes offline; the outcome is only logged. */
    public void reportOffline() {
        HttpUtils.asyncWithUri(HttpUri.OFFLINE, HttpUtils.getHttpParams(), new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                XLog.tag(TAG).i("离线上报结果 success=" + status.success + ", code=" + status.code);
            }
        });
    }

    private void beat() {
        // Returning without posting again stops the chain.
        if (!LoginCtrl.getInstance().isLogin()) {
            XLog.tag(TAG).i("未登录，停止心跳");
            return;
        }
        HttpUtils.asyncWithUri(HttpUri.HEARTBEAT, HttpUtils.getHttpParams(), new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                if (!status.success) {
                    XLog.tag(TAG).w("心跳失败：" + status.code + " " + status.msg);
                }
            }
        });
        // The next beat is scheduled whatever the outcome of this request; failures are only
        // logged.
        handler.postDelayed(beat, INTERVAL_MS);
    }
}
