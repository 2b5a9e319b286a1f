/*
 * Runs the configuration and login jobs of UserLoginManager, LogUploadManager and ApkUpdateManager
 * the way the screens call them, checked against the SaaS server the StandIns rule provides and
 * against the requests that server records. Account, binding, key-retry and QR logins each leave
 * app state (LMAppConfig, LoginCtrl) that the assertions read afterwards. The QR tests register a
 * listener that appends every message, model and expiry flag to the three lists, so created() and
 * last() can see what the manager has reported so far. The managers are singletons, so the version
 * test detaches its listener at the end.
 */
package com.talvatia.pay.saas.manager;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.Await;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.StandIns;
import com.talvatia.pay.saas.TestLogin;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.UserQrStateModel;
import com.talvatia.pay.saas.params.UserLoginParams;
import com.talvatia.stub.saas.SaasServer;
import com.talvatia.stub.saas.SaasState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of configuration and login, through UserLoginManager and the managers as the screens
 * call them, against the SaaS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Every message the QR listener hears, in order; tests search it for the expected strings.
     */
    private final List<String> qrTexts = new ArrayList<>();
    /**
     * Every non-null model the QR listener receives; cleared between QR rounds so that created()
     * only sees the current round.
     */
    private final List<UserQrStateModel> qrModels = new ArrayList<>();
    /**
     * The isTimeOver flag of each countdown callback; a true entry means a code has run out.
     */
    private final List<Boolean> qrExpired = new ArrayList<>();

    @Rule
    public final StandIns standIns = StandIns.saas();

    @Test
    public void accountLoginFetchesConfigKeyAndUser() {
        HttpStatus status = TestLogin.as("cdp01");
        assertTrue(status.msg, status.success);
        // The SaaS URL read from configuration is the server's, so config was fetched from it
        // before the later calls.
        assertEquals(server().baseUrl(), LMAppConfig.getSaasUrl(false));
        // The sign key kept by the app is the MAC key the server issued to this terminal.
        assertEquals(server().state().terminal(LMAppConfig.appSn).macKey, LMAppConfig.signKey);
        assertEquals("CDP", LoginCtrl.getInstance().getScreenType());
        assertEquals("T1001", LoginCtrl.getInstance().getTemplateId());
        assertEquals("演示门店", LoginCtrl.getInstance().getUserModel().getShopName());
        assertEquals("S20001", LMAppConfig.shopId);
        assertEquals("cdp01", server().state().session(LMAppConfig.appSn).cashierId);
        // Exactly one config request and one key request per login; extra retries would show up in
        // these counts.
        assertEquals(1, server().requests(HttpUri.SAAS_CONFIG).size());
        assertEquals(1, server().requests(HttpUri.GET_KEY).size());
    }

    @Test
    public void loginRefusesWrongPasswordAndAsksForBinding() {
        // The wrong password is refused with a code and leaves no one logged in.
        assertEquals("SAAS100003", TestLogin.login("cdp01", "654321").code);
        assertFalse(LoginCtrl.getInstance().isLogin());
        // As the bind dialog's confirm does: the retry carries the binding.
        UserLoginParams params = new UserLoginParams();
        // The password is sent as its MD5, as the login form sends it.
        params.loginWithAccount("shop01", com.talvatia.pay.http.HttpParams.md5("123456"));
        assertEquals("SAAS100001", TestLogin.login(params).code);
        // After SAAS100001, setting the first flag makes the same login succeed; after SAAS100002,
        // the second flag does.
        params.setParams(true, false);
        assertTrue(TestLogin.login(params).success);
        params.loginWithAccount("mer01", com.talvatia.pay.http.HttpParams.md5("123456"));
        assertEquals("SAAS100002", TestLogin.login(params).code);
        params.setParams(false, true);
        assertTrue(TestLogin.login(params).success);
        assertEquals("三号门店", LoginCtrl.getInstance().getUserModel().getShopName());
    }

    @Test
    public void termKeyRetriesOnceWhileTerminalInitIsPending() {
        // One pending reply: the login sends GET_KEY twice, the pending one and one retry, and
        // then succeeds.
        server().state().terminalInitPending(LMAppConfig.appSn, 1);
        assertTrue(TestLogin.as("jhp01").success);
        assertEquals(2, server().requests(HttpUri.GET_KEY).size());
        // Pending twice: one retry, then the listener hears the code.
        server().state().terminalInitPending(LMAppConfig.appSn, 2);
        HttpStatus[] reply = new HttpStatus[1];
        UserLoginManager.getInstance().getKeyNoCheck(false, true, false, status -> reply[0] = status);
        Await.until(() -> reply[0] != null);
        assertEquals("400001", reply[0].code);
        assertEquals(4, server().requests(HttpUri.GET_KEY).size());
        // The manager takes requests again.
        reply[0] = null;
        UserLoginManager.getInstance().getKeyNoCheck(false, true, false, status -> reply[0] = status);
        Await.until(() -> reply[0] != null);
        assertTrue(reply[0].success);
    }

    @Test
    public void qrLoginPollsScanConfirmLogsInAndRefreshesExpiredCode() {
        listenToQr();
        UserLoginManager.getInstance().startQrQuery();
        Await.until(() -> created() != null);
        String code = created().getVerifyCode();
        assertEquals(server().state().latestQr(LMAppConfig.appSn).verifyCode, code);
        // The countdown text for 180 seconds, matching the 180 s the expiry round below idles for.
        assertTrue(qrTexts.contains(RuntimeEnvironment.getApplication()
                .getString(com.talvatia.translateLib.R.string.miao_hou_er_wei_ma_shi_xiao_2, 180)));
        // The phone scans: the screen names the account that must confirm.
        server().state().qrScan(code, "jhp01");
        // After the scan, the screen reports which account must confirm.
        Await.until(() -> last().isZzbScan());
        assertTrue(qrTexts.stream().anyMatch(text -> text.contains("jhp01")));
        server().state().qrConfirm(code);
        Await.until(() -> last().isLoginSuc());
        UserQrStateModel done = last();
        // As QRLoginActivity logs in with the confirmed code.
        UserLoginParams params = new UserLoginParams();
        // The confirmed model supplies the codes, connect mode and cashier id for the login, as
        // the QR screen passes them.
        params.loginWithQr(done.getVerifyCode(), done.getCertificateCode());
        params.qrConnectMode = done.getConnectMode();
        params.loginAccount = done.getLoginCashierId();
        assertTrue(TestLogin.login(params).success);
        assertEquals("JHP", LoginCtrl.getInstance().getUserModel().getScreenType());
        assertEquals("T2001", LoginCtrl.getInstance().getTemplateId());
        assertEquals("1", params.qrConnectMode);
        // A new round whose code runs out: the screen hears it and gets a new code.
        qrModels.clear();
        UserLoginManager.getInstance().startQrQuery();
        Await.until(() -> created() != null);
        String first = created().getVerifyCode();
        // Cleared again so that the created() below only matches the code issued after expiry.
        qrModels.clear();
        // Advancing the main looper 180 s runs the countdown out, which reports expiry and starts
        // a new query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertTrue(qrExpired.contains(true));
        Await.until(() -> created() != null);
        assertNotEquals(first, created().getVerifyCode());
    }

    @Test
    public void qrFailureBudgetRefreshesAfterTwentyFailures() {
        listenToQr();
        String failed = RuntimeEnvironment.getApplication().getString(R.string.request_failed);
        // The server fails exactly QR_MAX_COUNT queries, then answers normally.
        server().state().failQrQueries(UserLoginManager.QR_MAX_COUNT);
        UserLoginManager.getInstance().startQrQuery();
        // Waits for each of the first QR_MAX_COUNT - 1 failure messages in turn, advancing the
        // main looper 2 s after each before the next is awaited.
        for (int i = 1; i < UserLoginManager.QR_MAX_COUNT; i++) {
            int count = i;
            Await.until(() -> qrTexts.stream().filter(failed::equals).count() == count);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // The last failure refreshes at once, and the new query gets a code.
        Await.until(() -> created() != null);
        assertTrue(qrTexts.contains(RuntimeEnvironment.getApplication().getString(
                com.talvatia.translateLib.R.string.er_wei_ma_huo_qu_shi_bai_dzheng_zai_zi_dong_shua_xin)));
        // QR_MAX_COUNT failed queries plus the one after the refresh; with 20 failures that is 21
        // requests.
        assertEquals(UserLoginManager.QR_MAX_COUNT + 1, server().requests(HttpUri.QR_LOGIN_QUERY).size());
    }

    @Test
    public void logUploadSendsTheLogFolderOnce() {
        assertTrue(TestLogin.as("pdp01").success);
        HttpStatus[] reply = new HttpStatus[1];
        // A first upload starts and returns true; a second call made while the first is running
        // returns false and is not sent.
        assertTrue(LogUploadManager.getInstance().appLogUpload(status -> reply[0] = status));
        assertFalse(LogUploadManager.getInstance().appLogUpload(status -> { }));
        Await.until(() -> reply[0] != null);
        assertTrue(reply[0].msg, reply[0].success);
        SaasState.LogUpload upload = server().state().logUploads().get(0);
        assertEquals(LMAppConfig.appSn, upload.appSn);
        // The upload's first entry is a .log file from the log folder.
        assertTrue(upload.entries.get(0).endsWith(".log"));
    }

    @Test
    public void versionCheckTellsListenerAndUser() {
        List<String> heard = new ArrayList<>();
        ApkUpdateManager manager = ApkUpdateManager.getInstance();
        manager.setOnApkUpdateListener(new ApkUpdateManager.OnApkUpdateListener() {
            @Override
            public void onNewVersion(boolean forceUpdate) {
                heard.add("new force=" + forceUpdate);
            }

            @Override
            public void onIgnoreVersion() {
                heard.add("ignore");
            }
        });
        // The server's version is this app's: nothing to do.
        manager.checkAppVersionOnStartup();
        // A version equal to the app's reaches onIgnoreVersion, which is the first entry expected
        // at the end.
        Await.until(() -> heard.size() == 1);
        // A newer, forced version: the check from Settings also tells the user.
        JsonObject newer = server().state().version().deepCopy();
        newer.addProperty("versionCode", 2026112500L);
        newer.addProperty("versionName", "1.0.2");
        newer.addProperty("forceUpdate", true);
        server().state().setVersion(newer);
        // Passing true also shows the update toast, checked below.
        manager.checkAppVersion(true);
        Await.until(() -> heard.size() == 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_new_version, "1.0.2"),
                ShadowToast.getTextOfLatestToast());
        // A failed check lets start-up go on.
        server().stop();
        manager.checkAppVersionOnStartup();
        Await.until(() -> heard.size() == 3);
        assertEquals(List.of("ignore", "new force=true", "ignore"), heard);
        // The manager is a singleton, so the listener is removed to keep it from collecting events
        // in later tests.
        manager.setOnApkUpdateListener(null);
    }

    /** The SaaS stand-in of this test. */
    private SaasServer server() {
        return standIns.server();
    }

    private void listenToQr() {
        UserLoginManager.getInstance().setOnQrLoginListener(new UserLoginManager.OnQrLoginListener() {
            @Override
            public void onQrLoginResult(boolean isError, CharSequence msg, UserQrStateModel model) {
                qrTexts.add(String.valueOf(msg));
                if (model != null) {
                    qrModels.add(model);
                }
            }

            @Override
            public void onQrTimeChange(boolean isTimeOver, CharSequence msg) {
                qrTexts.add(String.valueOf(msg));
                qrExpired.add(isTimeOver);
            }
        });
    }

    /** The newest model that marks a new code, or null. */
    private UserQrStateModel created() {
        // reduce((a, b) -> b) keeps the last model flagged as a new code, or gives null if there
        // is none.
        return qrModels.stream().filter(model -> model.isQrCreate).reduce((a, b) -> b).orElse(null);
    }

    private UserQrStateModel last() {
        // An empty list gives a new model, so the Await conditions can call its getters before any
        // callback has arrived.
        return qrModels.isEmpty() ? new UserQrStateModel() : qrModels.get(qrModels.size() - 1);
    }
}
