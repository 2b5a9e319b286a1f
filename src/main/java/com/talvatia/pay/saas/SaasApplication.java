package com.talvatia.pay.saas;

import android.app.Application;

import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.voice.PcmDiskCache;

/**
 * The app's Application: sets up, before any screen, what the screens and managers use.
 */
public class SaasApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PcmDiskCache.cleanOnStartup(this);
        SSAppConfig.init(this);
    }
}
