/*
 * Runs a call-number display screen that shows in-progress and ready-for-pickup order lists on a
 * decoration board and announces pickups by voice. The data comes over one of two channels chosen
 * by JhpMode. In online mode, order lists arrive through JhpOnlineOrderStore callbacks and are
 * reloaded every 60 seconds. In LAN mode, a TCP client on port 46969 connects to a cashier found
 * from a saved IP, a network scan, a selection dialog or manual input. onStart registers the
 * listeners and runs applyDataMode, which rebuilds the channel state only on the first start or
 * when the mode has changed; onStop removes the listeners. The status bar shows a PageState worked
 * out from whichever channel is active.
 */
package com.talvatia.pay.saas.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.dialog.CashierSelectionDialog;
import com.talvatia.pay.saas.dialog.WsIpDialog;
import com.talvatia.pay.saas.jhp.model.JhpMode;
import com.talvatia.pay.saas.jhp.model.JhpOnlineOrderStore;
import com.talvatia.pay.saas.jhp.model.OrderItem;
import com.talvatia.pay.saas.jhp.model.OrderType;
import com.talvatia.pay.saas.jhp.model.OrderTypeSelection;
import com.talvatia.pay.saas.jhp.view.JhpDecorationBoardView;
import com.talvatia.pay.saas.jhp.voice.VoiceCallInfo;
import com.talvatia.pay.saas.jhp.voice.VoiceSpeaker;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.DecorationData;
import com.talvatia.pay.saas.mqtt.MqttDefaultHandler;
import com.talvatia.pay.saas.mqtt.MqttMakeupManager;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.tcp.JhpTcpClient;
import com.talvatia.pay.saas.ws.WsServerScanner;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 叫号大屏主页（装修版）
 */
public final class JHPMainActivity extends BaseDecorationActivity
        implements MqttDefaultHandler.Listener, JhpTcpClient.Listener, JhpOnlineOrderStore.Listener {

    private static final String TAG = "JHPMainActivity";
    /**
     * A TCP CONNECTED state must still hold when showConnectedTask runs this long afterwards
     * before the green status appears, so a link that drops within one second never shows as
     * connected.
     */
    private static final long CONNECTION_STABLE_DELAY_MS = 1000L;

    // ---- 页面状态 ----
    private enum PageState {
        /**
         * setPageState maps these to the status dot: SCANNING, SELECTING, CONNECTING and
         * RECONNECTING are yellow, CONNECTED is green and DISCONNECTED is red.
         */
        SCANNING,
        SELECTING,
        CONNECTING,
        RECONNECTING,
        CONNECTED,
        DISCONNECTED,
    }

    private DecorationData decorationData;
    private JhpDecorationBoardView decorationBoard;
    private TextView decorationPlaceholder;
    private boolean usingDecoration;
    private View statusDot;
    private TextView statusText;

    /**
     * Both lists are cleared and refilled in place on every update and never reassigned;
     * refreshDisplay passes them to the board.
     */
    private final List<OrderItem> makingOrders = new ArrayList<>();
    private final List<OrderItem> pickupOrders = new ArrayList<>();

    private final Gson gson = new Gson();
    /**
     * Main-looper handler. TCP callbacks are posted here so that state and views change on the UI
     * thread. It also runs the delayed scan, the scan timeout, the connected check and the online
     * refresh, and onDestroy drops all of them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Together with lastVoiceTime, this holds the key and elapsedRealtime of the last LAN
     * announcement, so trySpeakVoice can skip repeats within 3 seconds.
     */
    private String lastVoiceKey;
    private long lastVoiceTime;
    private WsIpDialog ipConfigDialog;
    /**
     * Read only by updatePageState, which does not re-arm showConnectedTask when the page already
     * shows CONNECTED.
     */
    private PageState pageState = PageState.CONNECTING;
    private boolean pageStarted;
    private CashierSelectionDialog cashierSelectionDialog;

    private boolean versionCheckedAfterEnter;
    private boolean onlineMode;
    /**
     * Stays false until the first applyDataMode, so the first start always sets up a channel, even
     * though onlineMode starts as false.
     */
    private boolean channelInitialized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jhp_main);
        // Views are looked up before requestDecoration because the decoration callbacks write to
        // decorationPlaceholder and decorationBoard.
        initViews();
        setPoweredBy();
        requestDecoration(true);
    }

    /**
     * Runs on every onStart but returns early unless this is the first call or the mode has
     * flipped. A real switch cancels pending tasks, stops the scanner, dismisses both dialogs and
     * empties the lists, so nothing from the old channel lingers. Then it starts the new channel.
     */
    private void applyDataMode() {
        boolean newOnlineMode = JhpMode.isOnline(this);
        if (channelInitialized && onlineMode == newOnlineMode) return;
        onlineMode = newOnlineMode;
        // The status bar acts differently per mode (settings screen or IP dialog), so its
        // accessibility description is switched to match.
        findViewById(R.id.statusBar).setContentDescription(getString(onlineMode ? R.string.jhp_data_mode : R.string.jhp_ip_config));
        channelInitialized = true;
        handler.removeCallbacks(showConnectedTask);
        handler.removeCallbacks(onlineRefresh);
        handler.removeCallbacks(scanTimeout);
        WsServerScanner.get().stop();
        lanScanning = false;
        lanScanAttempted = false;
        pendingScannedIp = null;
        if (cashierSelectionDialog != null) cashierSelectionDialog.dismiss();
        if (ipConfigDialog != null) ipConfigDialog.dismiss();

        makingOrders.clear();
        pickupOrders.clear();
        refreshDisplay();
        if (onlineMode) {
            // Going online stops the LAN TCP client and asks the MQTT makeup manager for an
            // immediate request instead of waiting.
            JhpTcpClient.get().stop();
            MqttMakeupManager.getInstance().requestNow();
        } else {
            // Reset so that a failure on the new LAN channel can show the manual IP dialog again.
            ipDialogShown = false;
            initLanChannel();
        }
    }

    private void setPoweredBy() {
        TextView poweredByTv = findViewById(R.id.powered_by);
        // The format string receives the fixed version text and LMAppConfig.appSn.
        poweredByTv.setText(getString(R.string.pdp_powered_by, "1.0.1", LMAppConfig.appSn));
    }

    // =========================================================================
    //  局域网（JHP）通道
    // =========================================================================

    private boolean ipDialogShown;         // 是否已弹出过 IP 输入框（防重复）
    private boolean lanScanning;           // 是否正在扫描中
    private boolean lanScanAttempted;      // 本次页面会话是否已执行过扫描
    private String pendingScannedIp;       // 扫描到的待确认 IP
    /**
     * Kept as one Runnable instance so that removeCallbacks can cancel exactly the pending timeout
     * before a new one is armed.
     */
    private final Runnable scanTimeout = this::onScanTimeout;

    /**
     * 初始化局域网通道：
     * <ol>
     *   <li>本地有缓存的收银机 IP → 直接连接</li>
     *   <li>无缓存 → 先扫描局域网内主收银</li>
     *   <li>扫描失败 → 弹 IP 输入框让用户手动输入</li>
     * </ol>
     */
    private void initLanChannel() {
        String savedIp = WsIpDialog.getSavedIp(this);
        if (!TextUtils.isEmpty(savedIp)) {
            // 已有缓存的 IP，直接连接
            XLog.tag(TAG).i("自动连接上次保存的服务端 IP=" + savedIp);
            // The same port, 46969, is used for the saved IP, the scan, scanned candidates and
            // manual input.
            JhpTcpClient.get().connect(savedIp, 46969);
        } else {
            // 无缓存，启动局域网扫描
            handler.postDelayed(this::scanLanServer, 300);
        }
    }

    /**
     * 扫描超时：停止扫描并打开手动 IP 配置。
     */
    private void onScanTimeout() {
        // The scan result callback normally cancels this task. The guard covers a run after the
        // scan already ended, after a switch to online mode or while the activity is closing. It
        // also ends a scan that never started because the scanner was busy.
        if (!lanScanning || onlineMode || isFinishing() || isDestroyed()) return;
        XLog.tag(TAG).w("扫描主收银等待超过8秒，停止扫描并打开手动IP配置");
        WsServerScanner.get().stop();
        lanScanning = false;
        updatePageState();
        showIpConfigDialog();
    }

    /**
     * 启动局域网扫描。
     */
    private void scanLanServer() {
        // Refuses to start while a scan is running, while the selection dialog is open or when TCP
        // is already connected, so repeated FAILED callbacks cannot stack scans.
        if (onlineMode) return;
        if (lanScanning || isFinishing() || isDestroyed()
                || cashierSelectionDialog != null || JhpTcpClient.get().isConnected()) {
            return;
        }
        lanScanning = true;
        // Reset so that an empty scan result can open the manual IP dialog again, even if it was
        // shown earlier.
        ipDialogShown = false;
        handler.removeCallbacks(scanTimeout);
        handler.postDelayed(scanTimeout, 8000);
        // Once set, later FAILED states go straight to the manual dialog instead of scanning
        // again; only applyDataMode clears it.
        lanScanAttempted = true;
        setPageState(PageState.SCANNING);
        XLog.tag(TAG).i("开始扫描局域网主收银，端口=46969");
        String savedIp = WsIpDialog.getSavedIp(this);
        // The callback cancels the timeout and clears lanScanning first. It drops the result if
        // the mode changed, the page is closing or a connection appeared meanwhile. Then it
        // branches on the count: one device connects directly, two or more open the selection
        // dialog, and zero updates the status and offers manual input.
        boolean started = WsServerScanner.get().scanAll(46969, savedIp, devices -> {
            handler.removeCallbacks(scanTimeout);
            lanScanning = false;
            if (onlineMode || isFinishing() || isDestroyed() || JhpTcpClient.get().isConnected()) return;

            if (devices.size() == 1) {
                // 只找到1台，直接连接
                connectScannedCashier(devices.get(0));
            } else if (devices.size() > 1) {
                // 多台，弹选择窗口
                showCashierSelection(devices);
            } else {
                // 没找到，弹 IP 输入框
                XLog.tag(TAG).w("未扫描到局域网主收银，转为手动设置 IP");
                updatePageState();
                maybeShowIpDialog();
            }
        });
        // When the scanner is busy, lanScanning stays true and the page stays on SCANNING until
        // scanTimeout fires after 8 seconds.
        if (!started) {
            XLog.tag(TAG).w("扫描器忙碌，等待扫描总超时后转手动配置");
        }
    }

    /**
     * 连接到选中的候选收银机。
     */
    private void connectScannedCashier(String ip) {
        if (onlineMode) return;
        XLog.tag(TAG).i("连接扫描候选收银机 IP=" + ip + "，端口=46969");
        // The candidate is remembered rather than saved; confirmScannedServer saves it only after
        // a message proves the host is the main cashier.
        pendingScannedIp = ip;
        setPageState(PageState.CONNECTING);
        JhpTcpClient.get().connect(ip, 46969);
    }

    /**
     * 弹出收银机选择对话框（多台同时响应时）。
     */
    private void showCashierSelection(List<String> devices) {
        // Each callback nulls the field before acting, because scanLanServer and maybeShowIpDialog
        // both refuse to run while cashierSelectionDialog is non-null.
        cashierSelectionDialog = new CashierSelectionDialog(this, devices, 46969, new CashierSelectionDialog.Listener() {
            @Override
            public void onSelected(String ip) {
                cashierSelectionDialog = null;
                connectScannedCashier(ip);
            }

            @Override
            public void onRescan() {
                cashierSelectionDialog = null;
                scanLanServer();
            }

            @Override
            public void onManualInput() {
                cashierSelectionDialog = null;
                // Cleared so that the explicit request for manual input is not blocked by an
                // earlier dialog.
                ipDialogShown = false;
                maybeShowIpDialog();
            }
        });
        cashierSelectionDialog.setOnDismissListener(dialog -> {
            // Clears the field only if it still points at the dismissed dialog, so a dialog
            // created later is not forgotten.
            if (cashierSelectionDialog == dialog) cashierSelectionDialog = null;
            if (!isFinishing() && !isDestroyed()) updatePageState();
        });
        cashierSelectionDialog.show();
        setPageState(PageState.SELECTING);
    }

    /** 若本次页面未曾弹过且当前未连接，则弹出 IP 输入框。 */
    private void maybeShowIpDialog() {
        if (onlineMode) return;
        // Shows the dialog at most once until ipDialogShown is reset. It never opens during a scan
        // or over the selection dialog.
        if (ipDialogShown || isFinishing() || isDestroyed() || lanScanning || cashierSelectionDialog != null) return;
        if (JhpTcpClient.get().isConnected()) return;
        showIpConfigDialog();
    }

    /** 强制弹出 IP 输入框（手动修改 IP，不检查是否弹过）。 */
    private void showIpConfigDialog() {
        // Skips the ipDialogShown check but still will not stack on the selection dialog or on an
        // IP dialog already showing.
        if (onlineMode) return;
        if (isFinishing() || isDestroyed()) return;
        if (cashierSelectionDialog != null) return;
        if (ipConfigDialog != null) return; // 已在显示
        // 终止正在进行的扫描
        if (lanScanning) {
            WsServerScanner.get().stop();
            lanScanning = false;
            handler.removeCallbacks(scanTimeout);
            updatePageState();
        }
        // Marks the dialog as shown, so later maybeShowIpDialog calls stay quiet until a scan or
        // FAILED state resets the flag.
        ipDialogShown = true;
        ipConfigDialog = WsIpDialog.show(this, JhpTcpClient.get().getServerIp(), ip -> {
            XLog.tag(TAG).i("手动设置服务端 IP=" + ip);
            // Clears any scanned candidate so confirmScannedServer cannot save that earlier IP
            // once the manually entered host starts sending orders.
            pendingScannedIp = null;
            JhpTcpClient.get().connect(ip, 46969);
        });
        ipConfigDialog.setOnDismissListener(dialog -> {
            if (ipConfigDialog == dialog) ipConfigDialog = null;
        });
    }

    // =========================================================================
    //  页面初始化
    // =========================================================================

    private void initViews() {
        decorationBoard = findViewById(R.id.jhpDecorationBoard);
        statusDot = findViewById(R.id.statusDot);
        statusText = findViewById(R.id.statusText);
        View statusBar = findViewById(R.id.statusBar);

        // Clicking the status bar opens settings with the JHP mode option in online mode, or the
        // manual IP dialog in LAN mode.
        statusBar.setOnClickListener(v -> {
            if (onlineMode) {
                startActivity(new Intent(this, SettingsActivity.class).putExtra("showJhpMode", true));
            } else {
                showIpConfigDialog();
            }
        });
        // 覆盖装修区域后抬升，确保始终可点击
        statusBar.bringToFront();

        decorationPlaceholder = findViewById(R.id.decorationPlaceholder);
    }

    @Override
    protected String decorationScreenName() {
        return "叫号屏";
    }

    @Override
    protected void onDecorationLoading() {
        decorationPlaceholder.setText(R.string.jhp_decoration_loading);
        decorationPlaceholder.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDecorationLoaded(DecorationData data) {
        // Storing the data turns on component-based voice filtering in isPickupVoiceEnabled. The
        // current orders are pushed at once so the new board is not empty until the next update.
        decorationData = data;
        usingDecoration = true;
        decorationBoard.setDecoration(data);
        decorationBoard.setOrders(makingOrders, pickupOrders);
        updateDecorationVisibility();
        updatePageState();
        XLog.tag(TAG).i("叫号屏装修加载成功 componentCount=" + data.components.size());
    }

    @Override
    protected void onDecorationNotConfigured() {
        clearDecorationBoard();
        XLog.tag(TAG).w("当前叫号屏模板没有可显示的装修组件");
    }

    @Override
    protected void onDecorationTemplateIdEmpty() {
        clearDecorationBoard();
        XLog.tag(TAG).e("叫号屏模板ID为空，等待装修配置");
    }

    @Override
    protected void onDecorationLoadFailed(String msg, boolean usingCachedDecoration) {
        // If a cached decoration is still shown, it is kept; only without a cache is the board
        // cleared and a failure text shown.
        if (!usingCachedDecoration) {
            clearDecorationBoard();
            decorationPlaceholder.setText(R.string.jhp_decoration_failed);
        }
    }

    private void clearDecorationBoard() {
        decorationData = null;
        // With usingDecoration false, isPickupVoiceEnabled lets every valid call be announced.
        usingDecoration = false;
        decorationPlaceholder.setText(R.string.jhp_decoration_empty);
        decorationBoard.setDecoration(null);
        updateDecorationVisibility();
        updatePageState();
    }

    private void updateDecorationVisibility() {
        // The placeholder and the board are shown one at a time, and media plays only while the
        // board is visible and the page is started.
        decorationPlaceholder.setVisibility(usingDecoration ? View.GONE : View.VISIBLE);
        decorationBoard.setVisibility(usingDecoration ? View.VISIBLE : View.GONE);
        if (usingDecoration && pageStarted) {
            decorationBoard.startMedia();
        } else {
            decorationBoard.pauseMedia();
        }
        XLog.tag(TAG).i("更新装修显示 usingDecoration=" + usingDecoration + ", foreground=" + pageStarted);
    }

    // =========================================================================
    //  MQTT 消息
    // =========================================================================

    @Override
    public void onOnlineOrders(List<OrderItem> makingList, List<OrderItem> pickupList, VoiceCallInfo info) {
        // Ignored unless online mode is on and the page is in the foreground. The voice package is
        // chosen from the locale and overwrites any incoming value: en gives en_sound, ja gives
        // jp_sound, id or in gives id_sound, and anything else gives sound. Playback goes through
        // JhpOnlineOrderStore, and this path has no 3-second repeat check.
        if (!onlineMode || !pageStarted) {
            if (info != null) {
                XLog.tag(TAG).i("在线叫号跳过：非在线模式或页面不在前台 orderNo=" + info.orderNo
                        + ", online=" + onlineMode + ", foreground=" + pageStarted);
            }
            return;
        }
        makingOrders.clear();
        makingOrders.addAll(makingList);
        pickupOrders.clear();
        pickupOrders.addAll(pickupList);
        refreshDisplay();
        if (info != null && info.isValid()) {
            String lang = getResources().getConfiguration().locale.getLanguage();
            info.callVoiceType = "en".equals(lang) ? "en_sound" : "ja".equals(lang) ? "jp_sound" : isIndonesianLocale() ? "id_sound" : "sound";
            boolean pickupAllowed = isPickupVoiceEnabled(info);
            XLog.tag(TAG).i("在线叫号播报判断 orderNo=" + info.orderNo
                    + ", mealCode=" + info.mealCode
                    + ", channelType=" + info.channelType
                    + ", takeout=" + info.isTakeOut
                    + ", voicePackage=" + info.callVoiceType
                    + ", pickupComponentAllowed=" + pickupAllowed);
            if (pickupAllowed) JhpOnlineOrderStore.get(this).playPickupVoice(info);
        }
    }

    @Override
    public void onMenuTemplateRefresh(String topic, JSONObject payload) {
        XLog.tag(TAG).i("收到叫号屏装修刷新通知，重新获取模板详情 templateId=" + LoginCtrl.getInstance().getTemplateId());
        requestDecoration(false);
    }

    // =========================================================================
    //  JhpTcpClient.Listener（局域网通道回调）
    // =========================================================================

    @Override
    public void onStateChanged(JhpTcpClient.State state, String info) {
        // The TCP client reports on its own thread, so the work is posted to the main handler.
        // CONNECTED closes a leftover selection dialog. FAILED triggers one rescan per session
        // and, after that, the manual dialog, with ipDialogShown reset so it can appear again.
        handler.post(() -> {
            if (onlineMode || isFinishing() || isDestroyed()) return;
            if (state == JhpTcpClient.State.CONNECTED && cashierSelectionDialog != null) {
                cashierSelectionDialog.dismiss();
            }
            updatePageState();
            if (state == JhpTcpClient.State.FAILED) {
                XLog.tag(TAG).i("局域网通道重连超限：" + info);
                // 重连超限 → 尝试重新扫描（仅本次会话首次）
                if (!lanScanAttempted) {
                    scanLanServer();
                } else {
                    // 扫描已执行过仍失败，直接弹手动配置
                    ipDialogShown = false; // 重置，允许重新弹
                    maybeShowIpDialog();
                }
            }
        });
    }

    @Override
    public void onMessage(String json) {
        handler.post(() -> {
            if (onlineMode) return;
            // Confirmation runs before the order update, so the first order message from a scanned
            // host both saves its IP and fills the board.
            confirmScannedServer(json);
            handleOrderUpdate(json);
        });
    }

    /**
     * IP 来自扫描/选择时，收到含订单列表的消息即确认该 IP 是主收银，保存并清理状态。
     */
    private void confirmScannedServer(String json) {
        // Returns at once when no scanned IP is waiting. A message counts as confirmation only if
        // it is a JSON object with both workList and getList; unparsable messages are ignored, and
        // the candidate waits for the next message.
        if (TextUtils.isEmpty(pendingScannedIp)) return;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("workList") && root.has("getList")) {
                XLog.tag(TAG).i("扫描目标已确认为主收银，保存 IP=" + pendingScannedIp);
                WsIpDialog.saveIp(this, pendingScannedIp);
                pendingScannedIp = null;
            }
        } catch (Exception ignored) {}
    }

    // =========================================================================
    //  页面状态
    // =========================================================================

    private final Runnable showConnectedTask = () -> {
        // The connection is checked again when the task runs, so a link lost during the one-second
        // delay leaves the status unchanged.
        if (JhpTcpClient.get().isConnected()) setPageState(PageState.CONNECTED);
    };

    /**
     * Precedence runs from top to bottom. Online mode follows MQTT. LAN mode shows SCANNING, then
     * SELECTING, then the TCP state. Any pending connected check is removed first, so at most one
     * is ever queued. A TCP state other than CONNECTING, RECONNECTING or CONNECTED shows as
     * DISCONNECTED.
     */
    private void updatePageState() {
        handler.removeCallbacks(showConnectedTask);
        if (onlineMode) {
            setPageState(MqttManager.get(this).isConnected() ? PageState.CONNECTED : PageState.DISCONNECTED);
            return;
        }
        if (lanScanning) { setPageState(PageState.SCANNING); return; }
        if (cashierSelectionDialog != null && cashierSelectionDialog.isShowing()) { setPageState(PageState.SELECTING); return; }
        switch (JhpTcpClient.get().getState()) {
            case CONNECTING: setPageState(PageState.CONNECTING); break;
            case RECONNECTING: setPageState(PageState.RECONNECTING); break;
            case CONNECTED:
                // Entering CONNECTED is delayed by CONNECTION_STABLE_DELAY_MS. If the page already
                // shows CONNECTED, nothing is scheduled or changed.
                if (pageState != PageState.CONNECTED) handler.postDelayed(showConnectedTask, CONNECTION_STABLE_DELAY_MS);
                break;
            default: setPageState(PageState.DISCONNECTED);
        }
    }

    // =========================================================================
    //  订单更新
    // =========================================================================

    private void handleOrderUpdate(String json) {
        // Both lists are parsed before anything is cleared, so a malformed message leaves the
        // current display intact. A missing or non-array field yields null, and that list ends up
        // empty. Voice is tried only after the board is refreshed.
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            List<OrderItem> making = parseOrderList(root, "workList");
            List<OrderItem> pickup = parseOrderList(root, "getList");
            makingOrders.clear();
            pickupOrders.clear();
            if (making != null) makingOrders.addAll(making);
            if (pickup != null) pickupOrders.addAll(pickup);
            refreshDisplay();
            trySpeakVoice(root);
        } catch (Exception ignored) {}
    }

    // =========================================================================
    //  语音播报
    // =========================================================================

    private void trySpeakVoice(JsonObject root) {
        // Top-level fields are copied into voiceCallInfo only when it lacks them, so values inside
        // the nested object win.
        if (!root.has("voiceCallInfo")) return;
        try {
            JsonObject info = root.getAsJsonObject("voiceCallInfo");
            mergeIfAbsent(info, root, "callVoiceType");
            mergeIfAbsent(info, root, "autoCallMsg");
            mergeIfAbsent(info, root, "callCount");
            mergeIfAbsent(info, root, "voiceCompatMode");

            VoiceCallInfo call = gson.fromJson(info, VoiceCallInfo.class);
            if (call == null || !call.isValid()) return;
            if (!isPickupVoiceEnabled(call)) return;
            // The locale fallback applies only when the type is empty or sound: Indonesian gives
            // id_sound, en gives en_sound, and any other language keeps the incoming value.
            if (TextUtils.isEmpty(call.callVoiceType) || "sound".equals(call.callVoiceType)) {
                if (isIndonesianLocale()) {
                    call.callVoiceType = "id_sound";
                } else {
                    String lang = getResources().getConfiguration().locale.getLanguage();
                    if ("en".equals(lang)) call.callVoiceType = "en_sound";
                }
            }
            // Example: orderNo A12, status 2, channelType 1 and mealCode 88 give the key
            // A12_2_1_88. The same key again after 2000 ms is skipped; after 3500 ms it is spoken
            // and the timer restarts. A different key is always spoken.
            String key = call.orderNo + "_" + call.status + "_" + call.channelType + "_" + call.mealCode;
            long now = SystemClock.elapsedRealtime();
            // 同一叫号 3 秒内不重复播报
            if (key.equals(lastVoiceKey) && (now - lastVoiceTime) < 3000) return;
            lastVoiceKey = key;
            lastVoiceTime = now;
            VoiceSpeaker.getInstance().mealSpeaker(call);
        } catch (Exception ignored) {}
    }

    /**
     * Without decoration data every call is allowed. Otherwise a call is allowed only if some
     * componentType "048" component is visible: its width and height are positive, and the opacity
     * of its whole style (or of its own style when whole is empty, defaulting to 1) is above 0.
     * That component must also allow the order's channel type, where null means no restriction. If
     * no such component exists, the result is false.
     */
    private boolean isPickupVoiceEnabled(VoiceCallInfo info) {
        if (!usingDecoration || decorationData == null) return true;
        String orderChannelType = OrderType.fromCashierChannel(info.channelType, info.isTakeOut, info.orderType).channelType;
        for (DecorationData.Component component : decorationData.components) {
            if (!"048".equals(component.componentType)) continue;
            if (component.width() <= 0 || component.height() <= 0) continue;
            JsonObject whole = DecorationData.object(component.style, "whole");
            if (whole.size() <= 0) whole = component.style;
            if (DecorationData.number(whole, "opacity", 1f) <= 0f) continue;
            Set<String> allowed = OrderTypeSelection.allowedChannelTypes(component);
            if (allowed == null || allowed.contains(orderChannelType)) return true;
        }
        return false;
    }

    private boolean isIndonesianLocale() {
        String lang = getResources().getConfiguration().locale.getLanguage();
        // Both codes are accepted because Java's Locale can report Indonesian under the legacy
        // code in.
        return "id".equals(lang) || "in".equals(lang);
    }

    private void mergeIfAbsent(JsonObject dst, JsonObject src, String field) {
        if (!dst.has(field) && src.has(field)) dst.add(field, src.get(field));
    }

    /**
     * Returns null for a missing or non-array field. The TypeToken carries the generic
     * List<OrderItem> type that Gson needs to build OrderItem elements.
     */
    private List<OrderItem> parseOrderList(JsonObject root, String field) {
        if (!root.has(field) || !root.get(field).isJsonArray()) return null;
        JsonArray arr = root.getAsJsonArray(field);
        Type listType = new TypeToken<List<OrderItem>>() {}.getType();
        return gson.fromJson(arr, listType);
    }

    // =========================================================================
    //  刷新显示
    // =========================================================================

    private void refreshDisplay() {
        decorationBoard.setOrders(makingOrders, pickupOrders);
    }

    /**
     * Every branch sets the board's visibility again from usingDecoration and resumes media when
     * the page is started. The texts for CONNECTED and DISCONNECTED depend on the mode.
     */
    private void setPageState(PageState state) {
        pageState = state;
        decorationPlaceholder.setVisibility(usingDecoration ? View.GONE : View.VISIBLE);
        switch (state) {
            case SCANNING:
            case SELECTING:
                statusDot.setBackgroundResource(R.drawable.bg_dot_yellow);
                statusText.setText(state == PageState.SELECTING ? R.string.jhp_select_cashier : R.string.jhp_scanning);
                decorationBoard.setVisibility(usingDecoration ? View.VISIBLE : View.GONE);
                if (usingDecoration && pageStarted) decorationBoard.startMedia();
                break;
            case CONNECTING:
            case RECONNECTING:
                statusDot.setBackgroundResource(R.drawable.bg_dot_yellow);
                statusText.setText(state == PageState.RECONNECTING ? R.string.jhp_reconnecting : R.string.jhp_connecting);
                decorationBoard.setVisibility(usingDecoration ? View.VISIBLE : View.GONE);
                if (usingDecoration && pageStarted) decorationBoard.startMedia();
                break;
            case CONNECTED:
                statusDot.setBackgroundResource(R.drawable.bg_dot_green);
                statusText.setText(onlineMode ? R.string.jhp_online_connected : R.string.jhp_connected);
                decorationBoard.setVisibility(usingDecoration ? View.VISIBLE : View.GONE);
                if (usingDecoration && pageStarted) decorationBoard.startMedia();
                break;
            case DISCONNECTED:
                statusDot.setBackgroundResource(R.drawable.bg_dot_red);
                statusText.setText(onlineMode ? R.string.jhp_online_disconnected : R.string.jhp_disconnected);
                decorationBoard.setVisibility(usingDecoration ? View.VISIBLE : View.GONE);
                if (usingDecoration && pageStarted) decorationBoard.startMedia();
                break;
        }
    }

    // =========================================================================
    //  生命周期
    // =========================================================================

    @Override
    protected void onStart() {
        super.onStart();
        pageStarted = true;
        decorationBoard.startMedia();
        // Listeners are added before applyDataMode, so callbacks caused by starting a channel are
        // not missed.
        MqttManager.get(this).getDefaultHandler().addListener(this);
        JhpTcpClient.get().addListener(this);
        MqttManager.get(this).addListener(onlineConnectionListener);
        JhpOnlineOrderStore.get(this).addListener(this);
        applyDataMode();
        if (onlineMode) {
            // Any pending refresh is removed before posting, so repeated starts never run two
            // 60-second loops.
            handler.removeCallbacks(onlineRefresh);
            handler.post(onlineRefresh);
        }
        updatePageState();

        // 页面进入后：局域网通道处于失败状态 → 扫描，已扫描过则弹手动配置
        if (!onlineMode && JhpTcpClient.get().getState() == JhpTcpClient.State.FAILED) {
            handler.postDelayed(() -> {
                if (!lanScanAttempted) {
                    scanLanServer();
                } else {
                    maybeShowIpDialog();
                }
            }, 300);
        }
    }

    @Override
    protected void onStop() {
        // Clearing pageStarted stops the onlineRefresh loop from rescheduling itself and makes
        // onOnlineOrders ignore updates while the page is stopped.
        pageStarted = false;
        handler.removeCallbacks(showConnectedTask);
        handler.removeCallbacks(onlineRefresh);
        decorationBoard.pauseMedia();
        MqttManager.get(this).getDefaultHandler().removeListener(this);
        JhpTcpClient.get().removeListener(this);
        MqttManager.get(this).removeListener(onlineConnectionListener);
        JhpOnlineOrderStore.get(this).removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialogs, stopping the scanner and dropping every handler message keeps
        // delayed scans, timeouts and refreshes from touching views after destruction.
        if (ipConfigDialog != null) ipConfigDialog.dismiss();
        if (cashierSelectionDialog != null) cashierSelectionDialog.dismiss();
        WsServerScanner.get().stop();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private final MqttManager.Listener onlineConnectionListener = new MqttManager.Listener() {
        @Override
        public void onConnectionChanged(boolean connected, String reason) {
            // Only connection changes matter here; the status is refreshed only in online mode
            // while the page is started.
            if (onlineMode && pageStarted) updatePageState();
        }

        @Override
        public void onMessage(String topic, String payload) {
        }
    };

    private final Runnable onlineRefresh = new Runnable() {
        @Override
        public void run() {
            // Reloads now and reschedules itself every 60000 ms; the loop ends by itself once the
            // mode leaves online or the page stops.
            if (onlineMode && pageStarted) {
                JhpOnlineOrderStore.get(JHPMainActivity.this).reload();
                handler.postDelayed(this, 60000);
            }
        }
    };

    @Override
    public void onOrder(String topic, JSONObject order) {
        // no-op
    }
}
