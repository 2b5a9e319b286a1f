/*
 * Startup screen that runs three stages in order: storage access, an app version check, then
 * routing to the main screen or to QR login. On Android R and later it first sends the user to the
 * all-files access settings and continues in onResume; on older versions it asks for the
 * write-storage runtime permission. completePermissionFlow starts the version check through
 * ApkUpdateManager, and the update listener triggers routing unless a forced update is reported.
 * The boolean fields keep each stage to one run despite repeated onResume calls and several
 * callbacks. Routing waits until the screen has shown for at least MIN_DISPLAY_DURATION_MS.
 */
package com.talvatia.pay.saas.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.FULog;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.ApkUpdateManager;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public final class WelcomeActivity extends BaseActivity {

    private static final int REQUEST_STARTUP_PERMISSIONS = 100;

    private static final long MIN_DISPLAY_DURATION_MS = 2000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept in a field so onDestroy can remove this same callback from mainHandler.
     */
    private final Runnable routeRunnable = this::performRoute;

    private long welcomeStartTime;

    /**
     * Set on the first onResume so the permission request is made once, not on every return to the
     * screen.
     */
    private boolean permissionRequestStarted;

    private boolean permissionFlowComplete;

    private boolean versionCheckStarted;

    private boolean routeScheduled;

    /**
     * Set once routing begins, which blocks later route attempts from callbacks or the delayed
     * runnable.
     */
    private boolean routed;

    /**
     * True while the user is away in the all-files settings; the next onResume uses it to continue
     * the flow.
     */
    private boolean waitingAllFilesAccessSettings;

    private final ApkUpdateManager.OnApkUpdateListener apkUpdateListener =
            new ApkUpdateManager.OnApkUpdateListener() {
                // A forced update leaves the user on this screen without routing; an optional
                // update lets routing go on.
                @Override
                public void onNewVersion(boolean forceUpdate) {
                    if (!forceUpdate) {
                        routeToTargetPage();
                    }
                }

                @Override
                public void onIgnoreVersion() {
                    routeToTargetPage();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the minimum display
        // time.
        welcomeStartTime = SystemClock.elapsedRealtime();
        setContentView(R.layout.activity_welcome);
        // 未登录时重置 URL 配置
        if (!LoginCtrl.getInstance().isLogin()) {
            LMAppConfig.resetUrlInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return from the settings screen the flow continues whatever the user chose. The
        // runtime step has no permissions on Android R and later, so it completes at once.
        if (waitingAllFilesAccessSettings) {
            waitingAllFilesAccessSettings = false;
            synchronizePersistentAppSn();
            requestRuntimePermissions();
            return;
        }

        if (!permissionRequestStarted) {
            permissionRequestStarted = true;
            requestStartupPermissions();
        }

        // Checked on every resume; startVersionCheck ignores repeat calls.
        if (permissionFlowComplete) {
            startVersionCheck();
        }
    }

    private void requestStartupPermissions() {
        if (requiresAllFilesAccess() && !hasAllFilesAccess()) {
            openAllFilesAccessSettings();
            return;
        }
        synchronizePersistentAppSn();
        requestRuntimePermissions();
    }

    /**
     * On Android Q and earlier this asks for write storage; on later versions the list is empty
     * and the flow completes at once. If the request throws, the error is logged and startup
     * continues without the permission.
     */
    private void requestRuntimePermissions() {
        String[] permissions = startupPermissions();
        if (permissions.length == 0) {
            completePermissionFlow();
            return;
        }
        try {
            appRequestPermissions(permissions,
                    getString(R.string.startup_permission_prompt),
                    REQUEST_STARTUP_PERMISSIONS);
        } catch (Exception error) {
            XLog.w("无法申请可选存储权限，继续启动", error);
            completePermissionFlow();
        }
    }

    private String[] startupPermissions() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissions.toArray(new String[0]);
    }

    private boolean requiresAllFilesAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private boolean hasAllFilesAccess() {
        return !requiresAllFilesAccess() || Environment.isExternalStorageManager();
    }

    /**
     * On R and later only all-files access counts; on earlier versions only a granted
     * write-storage permission counts.
     */
    private boolean hasPersistentStorageAccess() {
        if (requiresAllFilesAccess()) {
            return hasAllFilesAccess();
        }
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void openAllFilesAccessSettings() {
        // The flag is set before launching so onResume knows to continue. The app-specific
        // settings screen is tried first, then the general all-files list; if neither opens, the
        // flag is cleared and the flow completes without access.
        waitingAllFilesAccessSettings = true;
        try {
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception packageScopedSettingError) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Exception settingsError) {
                waitingAllFilesAccessSettings = false;
                XLog.e("无法打开所有文件访问权限设置", settingsError);
                completePermissionFlow();
            }
        }
    }

    private void synchronizePersistentAppSn() {
        // Syncs only with storage access, so the call is repeated after the settings return and
        // again when the flow completes.
        if (!hasPersistentStorageAccess()) {
            return;
        }
        LMAppConfig.synchronizePersistentAppSn();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        if (requestCode != REQUEST_STARTUP_PERMISSIONS) {
            return;
        }
        // Completes only when every startup permission is held; a denial goes through
        // onPermissionsDenied, which completes the flow anyway.
        if (EasyPermissions.hasPermissions(this, startupPermissions())) {
            completePermissionFlow();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        if (requestCode != REQUEST_STARTUP_PERMISSIONS) {
            return;
        }
        completePermissionFlow();
    }

    private void completePermissionFlow() {
        // Needs this guard because several paths call it: grant, denial, an empty permission list,
        // a request error and a settings failure.
        if (permissionFlowComplete) {
            return;
        }
        synchronizePersistentAppSn();
        permissionFlowComplete = true;
        boolean publicDirectory = FULog.onStoragePermissionGranted(this);
        XLog.i("欢迎页权限流程完成，XLog目录=" + FULog.getLogDirectoryPath()
                + ", publicDirectory=" + publicDirectory);
        startVersionCheck();
    }

    private void startVersionCheck() {
        // Allows only one version check per activity, and none after routing.
        if (versionCheckStarted || routed) {
            return;
        }
        versionCheckStarted = true;
        ApkUpdateManager.getInstance().setOnApkUpdateListener(apkUpdateListener);
        ApkUpdateManager.getInstance().checkAppVersionOnStartup();
    }

    /**
     * Routes at once when the minimum display time has passed, otherwise posts performRoute for
     * the remaining time. For example, a call 500 ms after onCreate gives a 1500 ms delay, and a
     * call at 2300 ms gives -300 and routes immediately.
     */
    private void routeToTargetPage() {
        if (routeScheduled || routed || isFinishing() || isDestroyed()) {
            return;
        }
        long remainingDelay =
                MIN_DISPLAY_DURATION_MS - (SystemClock.elapsedRealtime() - welcomeStartTime);
        if (remainingDelay > 0L) {
            routeScheduled = true;
            mainHandler.postDelayed(routeRunnable, remainingDelay);
            return;
        }
        performRoute();
    }

    private void performRoute() {
        routeScheduled = false;
        if (routed || isFinishing() || isDestroyed()) {
            return;
        }
        // routed is set before the shop sync so later calls do nothing while it runs. The callback
        // checks the lifecycle and login state again before opening the main screen.
        routed = true;
        if (LoginCtrl.getInstance().isLogin()) {
            LoginCtrl.getInstance().syncShopInfoOnStartup(() -> {
                if (isFinishing() || isDestroyed() || !LoginCtrl.getInstance().isLogin()) {
                    return;
                }
                MainActivityRouter.open(this);
            });
            return;
        }
        // When not logged in, QR login opens in a new task that clears this one, and this screen
        // finishes.
        startActivity(new Intent(this, QRLoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending delayed route and detaches this activity's listener from the shared
        // update manager.
        mainHandler.removeCallbacks(routeRunnable);
        ApkUpdateManager.getInstance().setOnApkUpdateListener(null);
        super.onDestroy();
    }

    @Override
    protected boolean blockBackKey() {
        return true;
    }
}
