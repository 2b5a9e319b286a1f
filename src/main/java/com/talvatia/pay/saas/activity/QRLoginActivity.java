/*
 * QR-code login entry screen. onCreate sets up the banner and info texts and registers as the QR
 * listener, but the QR query starts only in continueStartup, which onResume calls and which runs
 * once; an existing login goes straight to the main screen. UserLoginManager then drives the
 * screen through onQrLoginResult, which draws the code and, after a successful scan, fills
 * loginParams and calls loginAction, and through onQrTimeChange, which clears an expired code.
 * startupContinued gates the click handlers and onStart until startup has run.
 */
package com.talvatia.pay.saas.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatia.pay.device.ext.ReadDeviceInfoAction;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.dialog.LoginBindDialog;
import com.talvatia.pay.saas.jhp.model.JhpMode;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.ApkUpdateManager;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.model.UserQrStateModel;
import com.talvatia.pay.saas.params.UserLoginParams;
import com.talvatia.pay.saas.util.QrCodeUtil;
import com.talvatia.pay.translate.I18nUtils;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.loader.ImageLoader;

import java.util.Arrays;

/**
 * 扫码登录入口。
 */
public final class QRLoginActivity extends BaseActivity
        implements UserLoginManager.OnQrLoginListener {
    private final UserLoginParams loginParams = new UserLoginParams();

    private Banner bannerView;
    private ImageView qrCodeView;
    private TextView qrLoginTv;
    private TextView qrTimeTv;
    private TextView buildTypeTv;
    private TextView appIntoTv;
    private int logoClickCount;
    /**
     * Set once by continueStartup; until then taps and onStart do nothing.
     */
    private boolean startupContinued;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_login);
        // With no login, URL info is reset before any request uses it.
        if (!LoginCtrl.getInstance().isLogin()) LMAppConfig.resetUrlInfo();
        qrCodeView = findViewById(R.id.qrCodeView);
        qrLoginTv = findViewById(R.id.qrLoginTv);
        qrTimeTv = findViewById(R.id.qrTimeTv);
        buildTypeTv = findViewById(R.id.buildTypeTv);
        buildTypeTv.setVisibility(View.GONE);
        appIntoTv = findViewById(R.id.appIntoTv);
        bannerView = findViewById(R.id.bannerView);
        findViewById(R.id.qrCodeLayout).setOnClickListener(view -> {
            // Tapping the code area restarts the QR query, but only after startup, while logged
            // out and with the activity alive.
            if (startupContinued && !LoginCtrl.getInstance().isLogin()
                    && !isFinishing() && !isDestroyed()) {
                updateLoginType();
            }
        });
        findViewById(R.id.logoIv).setOnClickListener(view -> {
            if (!startupContinued) return;
            // Taps are counted only above API level P; the fifth resets the count and re-reads the
            // device serial.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && ++logoClickCount == 5) {
                logoClickCount = 0;
                refreshDeviceSerial();
            }
        });
        appIntoTv.setEnabled(false);
        appIntoTv.setOnClickListener(view -> {
        });
        updateBanner();
        updateTestInfo();
        showDeviceInfo();
        // Registered early; updateLoginType registers again before each query start.
        UserLoginManager.getInstance().setOnQrLoginListener(this);
    }

    private void refreshAll(int count) {
        updateTestInfo();
        showDeviceInfo();
        updateLoginType();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning while still logged out resumes the banner and resyncs the QR query state.
        if (startupContinued && !LoginCtrl.getInstance().isLogin() && !isFinishing()) {
            bannerView.startAutoPlay();
            UserLoginManager.getInstance().syncQrQueryState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After startup, a login made meanwhile routes to the main screen; otherwise
        // continueStartup runs, which does nothing after its first call.
        if (startupContinued && LoginCtrl.getInstance().isLogin()) {
            MainActivityRouter.open(this);
        } else {
            continueStartup();
        }
    }

    @Override
    protected void onStop() {
        if (bannerView != null) bannerView.stopAutoPlay();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        UserLoginManager.getInstance().release();
        super.onDestroy();
    }

    @Override
    protected boolean blockBackKey() {
        return true;
    }

    private void continueStartup() {
        // Runs at most once per instance; later onResume calls return here.
        if (startupContinued || isFinishing() || isDestroyed()) return;
        startupContinued = true;
        appIntoTv.setEnabled(true);
        if (LoginCtrl.getInstance().isLogin()) {
            MainActivityRouter.open(this);
            return;
        }
        bannerView.startAutoPlay();
        updateLoginType();
    }

    private void updateLoginType() {
        // Old code and countdown are cleared so nothing stale shows while a new code is requested.
        qrCodeView.setImageDrawable(null);
        qrLoginTv.setText(R.string.qr_login_hint);
        qrTimeTv.setText("");
        UserLoginManager.getInstance().setOnQrLoginListener(this);
        UserLoginManager.getInstance().startQrQuery();
    }

    @Override
    public void onQrLoginResult(boolean isError, CharSequence hint, UserQrStateModel result) {
        // The hint is applied even when result is null, which ends handling there.
        if (hint != null) qrLoginTv.setText(hint);
        if (result == null) return;
        if (result.isQrCreate) {
            // A new code encodes the device serial together with the verify code.
            String content = QrCodeUtil.loginContent(LMAppConfig.appSn, result.getVerifyCode());
            qrCodeView.setImageBitmap(QrCodeUtil.bitmap(content, 500));
        }
        if (result.isLoginSuc()) {
            // A successful scan becomes a normal login carrying the verify and certificate codes,
            // with the cashier id as the login account.
            loginParams.loginWithQr(result.getVerifyCode(), result.getCertificateCode());
            loginParams.qrConnectMode = result.getConnectMode();
            loginParams.loginAccount = result.getLoginCashierId();
            loginAction(result.getLoginCashierId());
        }
    }

    @Override
    public void onQrTimeChange(boolean expired, CharSequence timeText) {
        qrTimeTv.setText(timeText);
        // An expired code is removed, and the countdown text just set is cleared again.
        if (expired) {
            qrCodeView.setImageDrawable(null);
            qrLoginTv.setText(R.string.qr_waiting);
            qrTimeTv.setText("");
        }
    }

    private void loginAction(String account) {
        qrLoginTv.setText(R.string.logging_in);
        UserLoginManager.getInstance().login(true, loginParams, result -> {
            if (!result.success) {
                // The dialog may retry with the same account or restart the QR query; if it does
                // not handle the result, a toast appears and a new QR query starts.
                if (LoginBindDialog.handle(this, result, loginParams,
                        () -> loginAction(account), this::updateLoginType)) return;
                Toast.makeText(this, R.string.request_failed, Toast.LENGTH_LONG).show();
                updateLoginType();
                return;
            }
            // The connect mode from the QR result is applied only for scan logins whose user model
            // screen type is JHP.
            if (loginParams.isScanLogin() && "JHP".equals(
                    LoginCtrl.getInstance().getUserModel().getScreenType())) {
                JhpMode.applyConnectMode(this, loginParams.qrConnectMode);
            }
            LoginCtrl.getInstance().setLogin(true);
            MainActivityRouter.open(this);
        });
    }

    private void updateBanner() {
        bannerView.setBannerStyle(BannerConfig.CIRCLE_INDICATOR);
        bannerView.setDelayTime(4000);
        bannerView.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Banner items are drawable resource ids, so the path is cast to Integer.
                imageView.setImageResource((Integer) path);
            }
        });
        bannerView.setImages(Arrays.asList(R.drawable.login_adv_01, R.drawable.login_adv_02));
        bannerView.start();
    }

    private void updateTestInfo() {
        // The text goes to buildTypeTv, which onCreate hides.
        buildTypeTv.setText(LMAppConfig.getEnvironmentName() + "　MQTT："
                + I18nUtils.getString(com.talvatia.translateLib.R.string.yi_qi_yong)
                + I18nUtils.getString(com.talvatia.translateLib.R.string.urlpei_zhi_b)
                + I18nUtils.getString(com.talvatia.translateLib.R.string.jie_kou));
    }

    private void showDeviceInfo() {
        appIntoTv.setText(getString(R.string.version_device_info,
                LMAppConfig.appSn,
                "1.0.1",
                ApkUpdateManager.VERSION_CODE,
                Build.MANUFACTURER + " " + Build.MODEL));
    }

    private void refreshDeviceSerial() {
        ReadDeviceInfoAction action = new ReadDeviceInfoAction();
        action.setOnReadDeviceListener((ok, device) -> {
            if (!ok) return;
            // A new serial replaces the app SN and resets URL info, then the info line and the QR
            // code, which encodes the SN, are refreshed.
            LMAppConfig.initAppSn(device.getAppSn());
            LMAppConfig.resetUrlInfo();
            showDeviceInfo();
            updateLoginType();
        });
        action.init(this, true);
    }

}
