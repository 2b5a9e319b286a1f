// Stand-in for the SaaS back end: its state, loaded from stubs/server/data/saas. Test code.
package com.talvatia.stub.saas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the back end knows: terminals and their keys, accounts, logins (sessions), QR logins, the
 * cloud config, the newest app version and the uploaded logs. The phone's side of a QR login
 * (scan, confirm, cancel) is driven through {@link #qrScan}, {@link #qrConfirm} and
 * {@link #qrCancel}. Every method holds the state's lock, which the server also holds while a
 * handler runs.
 */
public final class SaasState {

    /** A QR code stays valid this long. */
    static final long QR_VALID_MS = 180_000L;

    private final SaasServer server;
    private final Map<String, Terminal> terminals = new HashMap<>();
    private final Map<String, Integer> pendingInits = new HashMap<>();
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, QrLogin> qrLogins = new LinkedHashMap<>();
    private final List<LogUpload> logUploads = new ArrayList<>();
    private final AtomicInteger sequence = new AtomicInteger(1000);
    private JsonObject cloudConfig;
    private JsonObject version;
    private int qrFailures;

    SaasState(SaasServer server) {
        this.server = server;
        for (JsonElement account : load("accounts.json").getAsJsonArray()) {
            accounts.put(account.getAsJsonObject().get("cashierId").getAsString(), account.getAsJsonObject());
        }
        cloudConfig = load("cloud_config.json").getAsJsonObject();
        version = load("version.json").getAsJsonObject();
    }

    /** The data folder: stubs/server/data/saas, or the folder the saas.data.dir property names. */
    static Path dataDir() {
        return Paths.get(System.getProperty("saas.data.dir", "stubs/server/data/saas"));
    }

    /**
     * A data file of stubs/server/data/saas (or the folder the saas.data.dir property names),
     * with "{base}" replaced by the server's address.
     */
    public JsonElement load(String name) {
        try {
            String text = new String(Files.readAllBytes(dataDir().resolve(name)), StandardCharsets.UTF_8);
            return JsonParser.parseString(text.replace("{base}", server.baseUrl()));
        } catch (Exception e) {
            throw new IllegalStateException("SaaS stand-in data " + name, e);
        }
    }

    int nextNumber() {
        return sequence.incrementAndGet();
    }

    // ---- terminals ----

    /** A terminal known from GET_KEY. */
    public static final class Terminal {
        public final String appSn;
        public final String macKey;
        public final String termId;
        public final Set<String> boundShops = new HashSet<>();
        public final Set<String> boundMerchants = new HashSet<>();
        public boolean online;
        public int heartbeats;
        public int offlineReports;

        Terminal(String appSn, String macKey, String termId) {
            this.appSn = appSn;
            this.macKey = macKey;
            this.termId = termId;
        }
    }

    public synchronized Terminal terminal(String appSn) {
        return terminals.get(appSn);
    }

    synchronized Terminal addTerminal(String appSn) {
        Terminal terminal = new Terminal(appSn, "MK" + Long.toHexString(Double.doubleToLongBits(Math.random())),
                "TM" + nextNumber());
        terminals.put(appSn, terminal);
        return terminal;
    }

    /** The next count GET_KEY requests of appSn answer 400001 (terminal set-up not finished). */
    public synchronized void terminalInitPending(String appSn, int count) {
        pendingInits.put(appSn, count);
    }

    /** Takes one pending answer of appSn; true when there was one. */
    synchronized boolean takeInitPending(String appSn) {
        int left = pendingInits.getOrDefault(appSn, 0);
        if (left <= 0) {
            return false;
        }
        pendingInits.put(appSn, left - 1);
        return true;
    }

    // ---- accounts and logins ----

    /** An account of accounts.json, or null. Changes to it show in later replies. */
    public synchronized JsonObject account(String cashierId) {
        return accounts.get(cashierId);
    }

    /** A terminal's login. */
    public static final class Session {
        public final String appSn;
        public final String cashierId;
        public final String ticket;

        Session(String appSn, String cashierId, String ticket) {
            this.appSn = appSn;
            this.cashierId = cashierId;
            this.ticket = ticket;
        }

        /** The logged-in user's account. */
        public JsonObject account(SaasState state) {
            return state.account(cashierId);
        }
    }

    /** The login of appSn, or null. */
    public synchronized Session session(String appSn) {
        return sessions.get(appSn);
    }

    /** The terminals logged in with an account of shopId. */
    public synchronized List<String> loggedInTo(String shopId) {
        List<String> appSns = new ArrayList<>();
        for (Session session : sessions.values()) {
            JsonObject account = session.account(this);
            if (account != null && account.has("shopId")
                    && shopId.equals(account.get("shopId").getAsString())) {
                appSns.add(session.appSn);
            }
        }
        return appSns;
    }

    synchronized Session login(String appSn, String cashierId) {
        Session session = new Session(appSn, cashierId, "TK" + nextNumber());
        sessions.put(appSn, session);
        return session;
    }

    synchronized void logout(String appSn) {
        sessions.remove(appSn);
    }

    // ---- QR logins ----

    /** One QR code's login. loginState: 00 waiting, 01 scanned, 02 confirmed, 03 cancelled. */
    public static final class QrLogin {
        public final String verifyCode;
        public final String appSn;
        public final long expireAt;
        public String loginState = "00";
        public String scanCashierId;
        public String certificateCode;
        public boolean used;
        public boolean expired;

        QrLogin(String verifyCode, String appSn, long expireAt) {
            this.verifyCode = verifyCode;
            this.appSn = appSn;
            this.expireAt = expireAt;
        }
    }

    synchronized QrLogin newQr(String appSn) {
        QrLogin qr = new QrLogin("VC" + nextNumber(), appSn, System.currentTimeMillis() + QR_VALID_MS);
        qrLogins.put(qr.verifyCode, qr);
        return qr;
    }

    synchronized QrLogin qr(String verifyCode) {
        return qrLogins.get(verifyCode);
    }

    /** The newest QR code that appSn asked for, or null. */
    public synchronized QrLogin latestQr(String appSn) {
        QrLogin latest = null;
        for (QrLogin qr : qrLogins.values()) {
            if (qr.appSn.equals(appSn)) {
                latest = qr;
            }
        }
        return latest;
    }

    /** The phone of cashierId scans the code. */
    public synchronized void qrScan(String verifyCode, String cashierId) {
        QrLogin qr = qrLogins.get(verifyCode);
        qr.loginState = "01";
        qr.scanCashierId = cashierId;
    }

    /** The phone confirms the login; the code then carries a certificate code. */
    public synchronized void qrConfirm(String verifyCode) {
        QrLogin qr = qrLogins.get(verifyCode);
        qr.loginState = "02";
        qr.certificateCode = "CC" + nextNumber();
    }

    public synchronized void qrCancel(String verifyCode) {
        qrLogins.get(verifyCode).loginState = "03";
    }

    /** The code expires now (130024 on its next query). */
    public synchronized void qrExpire(String verifyCode) {
        qrLogins.get(verifyCode).expired = true;
    }

    /** The next count QR queries fail (a busy server). */
    public synchronized void failQrQueries(int count) {
        qrFailures = count;
    }

    synchronized boolean takeQrFailure() {
        if (qrFailures <= 0) {
            return false;
        }
        qrFailures--;
        return true;
    }

    // ---- config, version, logs ----

    synchronized JsonObject cloudConfig() {
        return cloudConfig;
    }

    /** The newest app version (versionCode, versionName, forceUpdate, downloadUrl). */
    public synchronized JsonObject version() {
        return version;
    }

    public synchronized void setVersion(JsonObject version) {
        this.version = version;
    }

    /** One uploaded log zip. */
    public static final class LogUpload {
        public final String appSn;
        public final String fileName;
        public final List<String> entries;

        LogUpload(String appSn, String fileName, List<String> entries) {
            this.appSn = appSn;
            this.fileName = fileName;
            this.entries = entries;
        }
    }

    public synchronized List<LogUpload> logUploads() {
        return new ArrayList<>(logUploads);
    }

    synchronized void addLogUpload(LogUpload upload) {
        logUploads.add(upload);
    }

    /** The user object of a login reply: the account without its password and binding. */
    synchronized JsonObject user(Session session, Terminal terminal) {
        JsonObject user = account(session.cashierId).deepCopy();
        user.remove("pwdMd5");
        user.remove("bind");
        user.addProperty("termId", terminal.termId);
        user.addProperty("ticket", session.ticket);
        return user;
    }

    static JsonArray array(List<String> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }
}
