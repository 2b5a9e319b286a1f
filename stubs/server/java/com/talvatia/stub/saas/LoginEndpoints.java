// Stand-in for the SaaS back end: cloud config, terminal key, login, QR login, shop info, app
// version, heartbeat, offline and log upload endpoints. Test code.
package com.talvatia.stub.saas;

import com.google.gson.JsonObject;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.stub.saas.SaasServer.Sign;
import com.talvatia.stub.saas.SaasState.QrLogin;
import com.talvatia.stub.saas.SaasState.Session;
import com.talvatia.stub.saas.SaasState.Terminal;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The endpoints of configuration and login.
 */
final class LoginEndpoints {

    /** The MD5 key of the cloud-config address and of the terminal key request. */
    static final String CLOUD_KEY = "<SIGN_KEY>";
    /** The MD5 key of requests signed before any key is known (the version check). */
    static final String APP_KEY = "YOUR_MD5_SIGN_KEY";

    private LoginEndpoints() {
    }

    static void register(SaasServer server) {
        SaasState state = server.state();
        server.route(HttpUri.SAAS_CONFIG, Sign.md5(CLOUD_KEY), request -> SaasReply.ok(state.cloudConfig()));
        server.route(HttpUri.GET_KEY, Sign.md5(CLOUD_KEY), request -> getKey(state, request));
        server.route(HttpUri.LOGIN, Sign.MAC, request -> login(state, request));
        server.route(HttpUri.QR_LOGIN_QUERY, Sign.md5(CLOUD_KEY), request -> qrQuery(state, request));
        server.route(HttpUri.APP_VERSION, Sign.md5(APP_KEY), request -> SaasReply.ok(state.version()));
        server.route(HttpUri.SHOP_INFO, Sign.LOGGED_IN, request -> {
            JsonObject account = request.session().account(state);
            JsonObject shop = new JsonObject();
            for (String field : new String[]{"mchntCd", "mchntName", "shopId", "shopName",
                    "currencySign", "currencyPosition", "businessStartTime"}) {
                shop.add(field, account.get(field));
            }
            return SaasReply.ok(shop);
        });
        server.route(HttpUri.HEARTBEAT, Sign.LOGGED_IN, request -> {
            Terminal terminal = request.terminal();
            terminal.online = true;
            terminal.heartbeats++;
            return SaasReply.ok();
        });
        server.route(HttpUri.OFFLINE, Sign.MAC, request -> {
            Terminal terminal = request.terminal();
            terminal.online = false;
            terminal.offlineReports++;
            state.logout(terminal.appSn);
            return SaasReply.ok();
        });
        server.route(HttpUri.LOG_UPLOAD, Sign.NONE, request -> logUpload(state, request));
    }

    /** A terminal's key; an unknown terminal is registered on its first request. */
    private static SaasReply getKey(SaasState state, SaasRequest request) {
        String appSn = request.appSn();
        Terminal terminal = state.terminal(appSn);
        if (state.takeInitPending(appSn)) {
            return SaasReply.fail("400001", "终端初始化未完成");
        }
        if (terminal == null) {
            terminal = state.addTerminal(appSn);
        }
        return SaasReply.ok().with("macKey", terminal.macKey).with("termId", terminal.termId);
    }

    /**
     * Account login (cashierId and MD5 pwd) or QR login (verifyCode and certificateCode of a
     * confirmed code). An account bound by shop or merchant needs the terminal bound to its shop
     * (SAAS100001) or merchant (SAAS100002) first; bindToShop / bindToMer binds it.
     */
    private static SaasReply login(SaasState state, SaasRequest request) {
        Terminal terminal = request.terminal();
        JsonObject account;
        String verifyCode = request.str("verifyCode");
        if (!verifyCode.isEmpty()) {
            QrLogin qr = state.qr(verifyCode);
            if (qr == null || qr.used || !"02".equals(qr.loginState) || !qr.appSn.equals(terminal.appSn)
                    || !request.str("certificateCode").equals(qr.certificateCode)) {
                return SaasReply.fail("130025", "扫码登录凭证无效");
            }
            account = state.account(qr.scanCashierId);
        } else {
            account = state.account(request.str("cashierId"));
            if (account == null || !account.get("pwdMd5").getAsString().equals(request.str("pwd"))) {
                return SaasReply.fail("SAAS100003", "账号或密码错误");
            }
        }
        String bind = account.has("bind") ? account.get("bind").getAsString() : "";
        String shopId = account.get("shopId").getAsString();
        String mchntCd = account.get("mchntCd").getAsString();
        if ("shop".equals(bind) && !terminal.boundShops.contains(shopId)) {
            if (!request.bool("bindToShop")) {
                return SaasReply.fail("SAAS100001", "终端未绑定该门店");
            }
            terminal.boundShops.add(shopId);
        }
        if ("mer".equals(bind) && !terminal.boundMerchants.contains(mchntCd)) {
            if (!request.bool("bindToMer")) {
                return SaasReply.fail("SAAS100002", "终端未绑定该商户");
            }
            terminal.boundMerchants.add(mchntCd);
        }
        if (!verifyCode.isEmpty()) {
            state.qr(verifyCode).used = true;
        }
        Session session = state.login(terminal.appSn, account.get("cashierId").getAsString());
        return SaasReply.ok(state.user(session, terminal));
    }

    /**
     * Without a verifyCode: a new code, waiting. With one: its state; 130024 when it expired or
     * is unknown. A confirmed code carries the account's screen type, template and connect mode.
     */
    private static SaasReply qrQuery(SaasState state, SaasRequest request) {
        if (state.takeQrFailure()) {
            return SaasReply.fail("130099", "系统繁忙");
        }
        String verifyCode = request.str("verifyCode");
        QrLogin qr = verifyCode.isEmpty() ? state.newQr(request.appSn()) : state.qr(verifyCode);
        if (qr == null || qr.expired || System.currentTimeMillis() > qr.expireAt
                || !qr.appSn.equals(request.appSn())) {
            return SaasReply.fail("130024", "二维码已失效");
        }
        JsonObject model = new JsonObject();
        model.addProperty("loginState", qr.loginState);
        model.addProperty("verifyCode", qr.verifyCode);
        model.addProperty("expireTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date(qr.expireAt)));
        model.addProperty("loginAppSn", qr.appSn);
        if (qr.scanCashierId != null) {
            model.addProperty("scanCashierId", qr.scanCashierId);
        }
        if ("02".equals(qr.loginState)) {
            JsonObject account = state.account(qr.scanCashierId);
            model.addProperty("loginCashierId", qr.scanCashierId);
            model.addProperty("certificateCode", qr.certificateCode);
            model.add("screenType", account.get("screenType"));
            model.add("templateId", account.get("templateId"));
            model.add("connectMode", account.get("connectMode"));
        }
        return SaasReply.ok(model);
    }

    /** A zip of log files from a logged-in terminal (loginId and ticket of its login). */
    private static SaasReply logUpload(SaasState state, SaasRequest request) throws Exception {
        Session session = request.session();
        if (session == null || !session.cashierId.equals(request.str("loginId"))
                || !session.ticket.equals(request.str("ticket"))) {
            return SaasReply.notLoggedIn();
        }
        List<String> entries = new ArrayList<>();
        byte[] zip = Base64.getDecoder().decode(request.str("fileContent"));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        if (entries.isEmpty()) {
            return SaasReply.fail("SP000001", "日志文件为空");
        }
        state.addLogUpload(new SaasState.LogUpload(session.appSn, request.str("fileName"), entries));
        return SaasReply.ok();
    }
}
