/*
 * Tests the start-up and login screens against the SaaS server and the MQTT broker, following the
 * screens each step starts through Robolectric's queue of started intents. Screens are built with
 * Robolectric; open then takes the next started intent, checks its class and builds that screen.
 * runUntil advances the main-looper clock in half-second steps, so delayed jobs such as the
 * welcome delay, countdowns and polls run while server replies arrive. QR login is driven from the
 * server side: the test reads the latest code for the device serial, marks it scanned, confirmed
 * or expired in the server state, and watches the screen react.
 */
package com.talvatia.pay.saas.activity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.talvatia.pay.pdp.activity.PDPMainActivity;
import com.talvatia.pay.saas.Await;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.StandIns;
import com.talvatia.pay.saas.Started;
import com.talvatia.pay.saas.TestLogin;
import com.talvatia.pay.saas.activity.test.TestActivity;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.stub.saas.SaasServer;
import com.talvatia.stub.saas.SaasState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the start and login screens, from the launcher on, against the SaaS stand-in and
 * the MQTT broker.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The screens stay open: what they started is stopped with the stand-ins. */
    @Rule
    public final StandIns standIns = StandIns.saasAndBroker();

    @Before
    public void setUp() {
        // The host's device has shared storage, which all-files access is asked for.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @Test
    public void loggedOutStartGetsStorageChecksVersionAndShowsQrCodeWithCountdown() {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // Access starts denied, so the welcome screen must send the user to the system grant
        // screen.
        allFilesAccess(appOps, AppOpsManager.MODE_IGNORED);
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Android 11 and later grant all-files access on a system settings screen.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(app).getNextStartedActivity().getAction());
        allFilesAccess(appOps, AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming mimics the user's return from the settings screen; with access now
        // allowed, the file gets written.
        welcome.pause().resume();
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".talvatia_screen_sn").isFile());
        // The version check answers, and the QR login opens once the welcome has shown for 2 s.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Exactly one version request is made before routing.
        assertEquals(1, server().requests(HttpUri.APP_VERSION).size());
        QRLoginActivity qr = open(QRLoginActivity.class);
        Await.until(() -> qrCode(qr) != null);
        TextView time = qr.findViewById(R.id.qrTimeTv);
        // The countdown starts at 180 seconds and shows 179 after one idle second of the main
        // looper.
        assertEquals(countdown(180), time.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(countdown(179), time.getText().toString());
    }

    @Test
    public void forcedUpdateIsToldAndFetchedAndTheWelcomeStays() {
        // deepCopy leaves the server's current version object untouched, and the copy with a
        // higher code and forceUpdate set then replaces it.
        JsonObject newer = state().version().deepCopy();
        newer.addProperty("versionCode", 2026112500L);
        newer.addProperty("versionName", "1.0.2");
        newer.addProperty("forceUpdate", true);
        state().setVersion(newer);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.update_new_version, "1.0.2"), ShadowToast.getTextOfLatestToast());
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The update intent views the server's download path, built from its base URL.
        assertEquals(server().baseUrl() + "/app/download", download.getDataString());
        // No route: start-up stays on the welcome screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void scanAndConfirmOpensTheMainScreenOfTheUsersType() {
        QRLoginActivity qr = Robolectric.buildActivity(QRLoginActivity.class).setup().get();
        scanAndConfirm(qr, "pdp01");
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(PDPMainActivity.class.getName(), Started.nextActivity());
        assertTrue(LoginCtrl.getInstance().isLogin());
        // A screen type this app does not know opens the test page and says so.
        MainActivityRouter.logoutToQrLogin(qr);
        qr = open(QRLoginActivity.class);
        scanAndConfirm(qr, "other01");
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(TestActivity.class.getName(), Started.nextActivity());
        // The toast names XYZ, the unknown screen type of other01.
        assertEquals(app.getString(R.string.unknown_screen_type, "XYZ"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unboundShopOrMerchantAsksToBindAndConfirmRetries() {
        QRLoginActivity qr = Robolectric.buildActivity(QRLoginActivity.class).setup().get();
        scanAndConfirm(qr, "shop01");
        // A shop account not yet bound gets the bind question first; confirming logs in again and
        // routes to the CDP screen.
        AlertDialog dialog = awaitDialog(R.string.login_bind_shop_message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(CDPMainActivity.class.getName(), Started.nextActivity());
        // The last login request is the one sent after confirm, and it must carry bindToShop true.
        assertTrue(server().requests(HttpUri.LOGIN).get(server().requests(HttpUri.LOGIN).size() - 1)
                .get("bindToShop").getAsBoolean());
        // The merchant's dialog; cancel shows a new code instead.
        MainActivityRouter.logoutToQrLogin(qr);
        QRLoginActivity again = open(QRLoginActivity.class);
        // The used code is kept so the wait can tell a fresh code from it.
        String used = scanAndConfirm(again, "mer01");
        dialog = awaitDialog(R.string.login_bind_merchant_message);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After cancel, a new verify code must differ from the used one, and the user stays logged
        // out.
        Await.until(() -> qrCode(again) != null && !used.equals(state().latestQr(LMAppConfig.appSn).verifyCode));
        assertFalse(LoginCtrl.getInstance().isLogin());
    }

    @Test
    public void expiredCodeIsReplaced() {
        QRLoginActivity qr = Robolectric.buildActivity(QRLoginActivity.class).setup().get();
        Await.until(() -> qrCode(qr) != null);
        Drawable first = qrCode(qr);
        String code = state().latestQr(LMAppConfig.appSn).verifyCode;
        // Expiring the code on the server makes the screen fetch another; the drawable is compared
        // by identity because a new image replaces the old one.
        state().qrExpire(code);
        runUntil(() -> qrCode(qr) != null && qrCode(qr) != first);
        assertNotEquals(code, state().latestQr(LMAppConfig.appSn).verifyCode);
        // The countdown starts again from 180.
        assertEquals(countdown(180), ((TextView) qr.findViewById(R.id.qrTimeTv)).getText().toString());
    }

    @Test
    public void accountLoginFromTheTestPageRemembersThePassword() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        test.findViewById(R.id.loginButton).performClick();
        LoginActivity login = open(LoginActivity.class);
        TextView message = login.findViewById(R.id.messageText);
        TextView account = login.findViewById(R.id.accountEdit);
        TextView password = login.findViewById(R.id.passwordEdit);
        // With both fields empty, the form is rejected locally with the required-fields message.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(app.getString(R.string.required_fields), message.getText().toString());
        account.setText("cdp01");
        // The wrong password 654321 gets the request-failed message once the server answers.
        password.setText("654321");
        login.findViewById(R.id.loginButton).performClick();
        Await.until(() -> message.getText().toString().equals(app.getString(R.string.request_failed)));
        password.setText("123456");
        ((android.widget.CheckBox) login.findViewById(R.id.rememberCheck)).setChecked(true);
        login.findViewById(R.id.loginButton).performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(CDPMainActivity.class.getName(), Started.nextActivity());
        // Next time the account and the remembered password are filled in, and log in again;
        // the password itself is not stored.
        assertFalse(app.getSharedPreferences("mxi_login", Context.MODE_PRIVATE).getAll().containsValue("123456"));
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("cdp01", ((TextView) next.findViewById(R.id.accountEdit)).getText().toString());
        // Pressing login without typing anything still succeeds, so what was remembered is enough
        // to log in.
        next.findViewById(R.id.loginButton).performClick();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(CDPMainActivity.class.getName(), Started.nextActivity());
    }

    @Test
    public void loggedInStartSyncsShopThenOpensStoredScreenWithMqttAndHeartbeat() {
        assertTrue(TestLogin.as("jhp01").success);
        // The shop name changes on the server after login, so seeing it locally proves that
        // start-up synced the account.
        state().account("jhp01").addProperty("shopName", "新店名");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The screen type stored for jhp01 routes to the JHP main screen.
        assertEquals(JHPMainActivity.class.getName(), Started.nextActivity());
        assertEquals("新店名", LoginCtrl.getInstance().getUserModel().getShopName());
        // This start path alone brings up MQTT and at least one heartbeat.
        Await.until(() -> MqttManager.getInstance().isConnected()
                && state().terminal(LMAppConfig.appSn).heartbeats > 0);
    }

    /** Sets the all-files access that the user grants on the system's settings screen. */
    private void allFilesAccess(ShadowAppOpsManager appOps, int mode) {
        // The mode is set for this app's uid and package under the manage-external-storage op.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), mode);
    }

    /** The phone of account scans the screen's code and confirms; returns the code. */
    private String scanAndConfirm(QRLoginActivity qr, String account) {
        // The code is read from the server only once the screen shows one.
        Await.until(() -> qrCode(qr) != null);
        String code = state().latestQr(LMAppConfig.appSn).verifyCode;
        state().qrScan(code, account);
        TextView hint = qr.findViewById(R.id.qrLoginTv);
        // The hint must name the scanning account before confirm, so the screen's scanned state is
        // seen on its own.
        runUntil(() -> hint.getText().toString().contains(account));
        state().qrConfirm(code);
        return code;
    }

    private AlertDialog awaitDialog(int message) {
        // Looper time runs until a dialog shows; its message view must then carry the expected
        // text.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static Drawable qrCode(QRLoginActivity qr) {
        return ((ImageView) qr.findViewById(R.id.qrCodeView)).getDrawable();
    }

    private String countdown(int seconds) {
        // The countdown text is the shared translated string with the seconds as its argument.
        return app.getString(com.talvatia.translateLib.R.string.miao_hou_er_wei_ma_shi_xiao_2, seconds);
    }

    /** Creates the next started screen, which must be of type screen. */
    private <T extends Activity> T open(Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, and that same intent, with its
        // extras, builds the screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The SaaS stand-in of this test. */
    private SaasServer server() {
        return standIns.server();
    }

    /** The SaaS stand-in's state. */
    private SaasState state() {
        return server().state();
    }

    /**
     * Lets the app's clock run on, half a second a step, with the stand-ins' answers arriving in
     * between, until condition holds; fails after 10 s of real time.
     */
    private static void runUntil(BooleanSupplier condition) {
        // Each check first idles 500 ms of looper time, and Await.until repeats the step, so the 2
        // s welcome delay needs at least four steps.
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }
}
