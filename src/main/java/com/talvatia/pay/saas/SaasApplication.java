/*
 * Sets up the app's singletons and static settings in a fixed order when the process starts,
 * before any screen is created. LMAppConfig is loaded before its serial is set, so the serial
 * exists before the login, update and MQTT managers are set up.
 */
package com.talvatia.pay.saas;

import android.app.Application;

import com.talvatia.pay.baselibrary.FULog;
import com.talvatia.pay.saas.jhp.voice.VoiceSpeaker;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.ApkUpdateManager;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.voice.PcmDiskCache;
import com.talvatia.pay.saas.ws.WsServerScanner;
import com.talvatia.pay.translate.I18nUtils;

/**
 * The app's Application: sets up, before any screen, what the screens and managers use.
 */
public class SaasApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Logging first: every other part logs through XLog.
        FULog.init(this);
        I18nUtils.init(this);
        PcmDiskCache.cleanOnStartup(this);
        VoiceSpeaker.getInstance().init(this);
        SSAppConfig.init(this);
        LMAppConfig.init(this);
        // Passing null keeps the stored serial or makes a new one; this call does not write to
        // external storage.
        LMAppConfig.initAppSn(null);
        LoginCtrl.getInstance().init(this);
        ApkUpdateManager.getInstance().init(this);
        // The system property jhp.scan.subnet, when set, overrides the shipped setting.
        WsServerScanner.get().setSubnet(
                System.getProperty("jhp.scan.subnet", getString(R.string.jhp_scan_subnet)));
        // Made here so that MqttManager.getInstance() works from anywhere.
        MqttManager.get(this);
    }
}
