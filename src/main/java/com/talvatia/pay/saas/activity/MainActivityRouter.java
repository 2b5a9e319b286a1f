/*
 * Opens the main screen chosen by the stored screenType and manages the logged-in background
 * services. open launches the screen, then starts MQTT configuration and the terminal heartbeat,
 * which startLoginServices does only when logged in. switchMode relaunches with the heartbeat
 * stopped in between, and logoutToQrLogin tears down heartbeat, MQTT and login state before
 * returning to QR login. Every launch clears the task and finishes the calling activity.
 */
package com.talvatia.pay.saas.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.talvatia.pay.pdp.activity.PDPMainActivity;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.test.TestActivity;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.TermHeartbeatManager;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.mqtt.MqttManager;

/**
 * 按 screenType 决定首屏 Activity。
 */
public final class MainActivityRouter {

    private MainActivityRouter() {
    }

    public static void open(Context context) {
        launchCurrentMode(context);
        startLoginServices();
    }

    public static void startLoginServices() {
        if (!LoginCtrl.getInstance().isLogin()) return;
        UserLoginManager.getInstance().mqttConfig(false, null);
        TermHeartbeatManager.getInstance().start();
    }

    /**
     * 按当前 screenType 重新打开主界面，期间暂停心跳。
     */
    public static void switchMode(Context context) {
        TermHeartbeatManager.getInstance().stop();
        launchCurrentMode(context);
        TermHeartbeatManager.getInstance().start();
    }

    private static boolean launchCurrentMode(Context context) {
        String screenType = LoginCtrl.getInstance().getScreenType();
        Class<?> target;
        if ("CDP".equals(screenType)) {
            target = CDPMainActivity.class;
        } else if ("JHP".equals(screenType)) {
            target = JHPMainActivity.class;
        } else if ("PDP".equals(screenType)) {
            target = PDPMainActivity.class;
        } else {
            // Any other value, including null, shows a toast naming it and opens TestActivity
            // instead.
            Toast.makeText(context, context.getString(R.string.unknown_screen_type, screenType),
                    Toast.LENGTH_LONG).show();
            target = TestActivity.class;
        }
        Intent intent = new Intent(context, target);
        // CLEAR_TASK with NEW_TASK replaces the whole task, and NEW_TASK also allows starting from
        // a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) ((Activity) context).finish();
        return true;
    }

    public static void logoutToQrLogin(Context context) {
        TermHeartbeatManager.getInstance().stop();
        // Offline is reported before logout() clears the login state.
        TermHeartbeatManager.getInstance().reportOffline();
        MqttManager.get(context).disconnect();
        LoginCtrl.getInstance().logout();
        LMAppConfig.resetUrlInfo();
        Intent intent = new Intent(context, QRLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) ((Activity) context).finish();
    }
}
