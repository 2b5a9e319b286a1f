// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): reads the device's
// serial number and model from the system.
package com.talvatia.pay.device.ext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;

/**
 * Reads the device's serial number: the system serial when it may be read, else
 * {@code Build.SERIAL}, else the Android id. The result is kept after the first read and handed to
 * the listener on the main thread.
 */
public class ReadDeviceInfoAction {
    private static final String TAG = "ReadDeviceInfoAction";
    private static volatile DeviceInfo cachedInfo;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnReadDeviceListener onReadDeviceListener;

    /**
     * Told the result of a read: {@code success} false when no serial could be found.
     */
    public interface OnReadDeviceListener {
        void onReadDevice(boolean success, DeviceInfo device);
    }

    /**
     * The device's serial number (the app's serial, "appSn") and model.
     */
    public static class DeviceInfo {
        private final String appSn;
        private final String model;

        DeviceInfo(String appSn, String model) {
            this.appSn = appSn;
            this.model = model;
        }

        public String getAppSn() {
            return appSn;
        }

        public String getModel() {
            return model;
        }
    }

    public void setOnReadDeviceListener(OnReadDeviceListener listener) {
        this.onReadDeviceListener = listener;
    }

    /**
     * Reads the device info and posts it to the listener. With {@code refresh} it reads the system
     * again; otherwise an earlier result is reused.
     */
    public void init(Activity activity, boolean refresh) {
        DeviceInfo info = cachedInfo;
        if (refresh || info == null) {
            String serial = readSerial(activity);
            info = TextUtils.isEmpty(serial) ? null : new DeviceInfo(serial, Build.MODEL);
            cachedInfo = info;
        }
        XLog.tag(TAG).i("读取设备信息 sn=" + (info == null ? null : info.getAppSn()));
        DeviceInfo result = info;
        mainHandler.post(() -> {
            if (onReadDeviceListener != null) {
                onReadDeviceListener.onReadDevice(result != null, result);
            }
        });
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    private static String readSerial(Activity activity) {
        String serial = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                serial = Build.getSerial();
            } catch (RuntimeException e) {
                XLog.tag(TAG).w("无权限读取序列号：" + e.getMessage());
            }
        }
        if (!isKnown(serial)) {
            serial = Build.SERIAL;
        }
        if (!isKnown(serial)) {
            serial = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return isKnown(serial) ? serial : null;
    }

    private static boolean isKnown(String serial) {
        return !TextUtils.isEmpty(serial) && !Build.UNKNOWN.equalsIgnoreCase(serial);
    }
}
