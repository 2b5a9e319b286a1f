/*
 * Shows the menu-screen decoration board and keeps its goods current. The base class loads the
 * decoration and reports through the onDecoration hooks. A loaded decoration triggers a goods
 * request, which is repeated every five minutes while started and on each MQTT stock or product
 * message. goodsRequesting, pendingRefresh and goodsGeneration serialise these requests: only one
 * runs at a time, calls made meanwhile collapse into a single follow-up, and bumping the
 * generation voids callbacks of cancelled or superseded requests.
 */
package com.talvatia.pay.saas.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.EmenuGoodsManager;
import com.talvatia.pay.saas.model.DecorationData;
import com.talvatia.pay.saas.model.EmenuGoodsData;
import com.talvatia.pay.saas.mqtt.MqttDefaultHandler;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.view.DecorationBoardView;

import java.util.List;

import org.json.JSONObject;

/**
 * 菜单屏装修主页。
 */
public final class CDPMainActivity extends BaseDecorationActivity
        implements MqttDefaultHandler.Listener {

    /**
     * 300 × 1000 ms is five minutes; the first periodic refresh fires one interval after onStart,
     * not immediately.
     */
    private static final long REFRESH_INTERVAL_MS = 300 * 1000L;

    /**
     * Main-looper handler, so the periodic refresh and everything it touches run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EmenuGoodsManager goodsManager = new EmenuGoodsManager();

    private DecorationBoardView boardView;
    private View statusLayout;
    private TextView statusTitle;
    private TextView statusText;
    private TextView statusPath;
    private DecorationData decorationData;
    /**
     * True from the start of a goods request until finishGoodsRequest runs for that request's
     * generation.
     */
    private boolean goodsRequesting;
    /** 每次请求递增，用于丢弃过期请求的回调。 */
    private int goodsGeneration;
    /**
     * Set when a refresh is asked for during a running request; several such calls still produce
     * only one follow-up.
     */
    private boolean pendingRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cdp_main);
        boardView = findViewById(R.id.emenuBoardView);
        statusLayout = findViewById(R.id.menuStatusLayout);
        statusTitle = findViewById(R.id.menuStatusTitle);
        statusText = findViewById(R.id.menuStatusText);
        statusPath = findViewById(R.id.menuStatusPath);
        // Currency settings are read from the logged-in user model, so a login must exist when
        // this activity is created.
        boardView.setCurrencyConfig(
                LoginCtrl.getInstance().getUserModel().getCurrencySign(),
                LoginCtrl.getInstance().getUserModel().getCurrencyPosition());
        setPoweredBy();
        requestDecoration(true);
    }

    private void setPoweredBy() {
        TextView poweredBy = findViewById(R.id.powered_by);
        poweredBy.setText(getString(R.string.pdp_powered_by, "1.0.1", LMAppConfig.appSn));
    }

    @Override
    protected void onStart() {
        super.onStart();
        boardView.startVideos();
        MqttManager.get(this).getDefaultHandler().addListener(this);
        // Removing before posting keeps a single refresh chain even if onStart runs twice without
        // onStop.
        handler.removeCallbacks(periodicRefresh);
        handler.postDelayed(periodicRefresh, REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onStop() {
        // While stopped there is no periodic refresh and, with the listener removed below, no
        // MQTT-driven refresh either.
        handler.removeCallbacks(periodicRefresh);
        boardView.pauseVideos();
        MqttManager.get(this).getDefaultHandler().removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation first makes every in-flight goods callback return early, so none
        // touches views after destruction.
        goodsGeneration++;
        goodsManager.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected String decorationScreenName() {
        return "菜单屏";
    }

    @Override
    protected void onDecorationLoaded(DecorationData data) {
        decorationData = data;
        boardView.setDecoration(data);
        statusLayout.setVisibility(View.GONE);
        // If a request is already running this only sets pendingRefresh, and the follow-up then
        // uses this new decorationData.
        requestGoods(false);
    }

    @Override
    protected void onDecorationLoading() {
        showLoadingStatus(R.string.decoration_loading);
    }

    @Override
    protected void onDecorationTemplateIdEmpty() {
        clearDecorationData();
        showErrorStatus(getString(R.string.decoration_template_id_empty));
    }

    @Override
    protected void onDecorationNotConfigured() {
        clearDecorationData();
        showDecorationNotConfigured();
    }

    @Override
    protected void onDecorationLoadFailed(String message, boolean usingCachedDecoration) {
        // While a cached decoration is still shown, the failure leaves the board as it is.
        if (!usingCachedDecoration) {
            showErrorStatus(getString(R.string.jhp_decoration_failed));
        }
    }

    /**
     * Reposts itself after every run, so the chain continues until onStop or onDestroy removes it.
     */
    private final Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            requestGoods(false);
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Without a decoration, initial=true asks for the decoration instead; otherwise the call is
     * dropped, not deferred.
     */
    private void requestGoods(boolean initial) {
        if (decorationData == null) {
            if (initial) requestDecoration(true);
            return;
        }
        if (goodsRequesting) {
            pendingRefresh = true;
            return;
        }
        goodsRequesting = true;
        if (initial && !hasDecoration()) showLoadingStatus(R.string.emenu_loading);
        // Any later request, clearDecorationData or onDestroy bumps the counter and turns the
        // callbacks below into no-ops.
        int generation = ++goodsGeneration;
        // Captured so the follow-up query stays tied to the template this request started with,
        // even if decorationData changes.
        DecorationData requestedDecoration = decorationData;
        List<String> templateGoodsIds = requestedDecoration.goodsIds();
        goodsManager.load(templateGoodsIds, (ok, message, data) -> {
            if (generation != goodsGeneration) return;
            if (ok && data != null) {
                // Loaded goods can reveal spec child items the template did not list; if 10
                // template ids grow to 12, a second load for all 12 runs before finishing.
                List<String> completeIds = requestedDecoration.goodsIdsWithDiscoveredSpecs(data);
                if (completeIds.size() <= templateGoodsIds.size()) {
                    finishGoodsRequest(generation, true, message, data);
                } else {
                    XLog.d("菜单屏发现模板未下发的规格子商品，补充查询数量="
                            + (completeIds.size() - templateGoodsIds.size()));
                    goodsManager.load(completeIds, (completeOk, completeMessage, completeData) -> {
                        if (generation != goodsGeneration) return;
                        if (completeOk && completeData != null) {
                            finishGoodsRequest(generation, true, completeMessage, completeData);
                        } else {
                            XLog.e("菜单屏规格子商品补充查询失败：" + completeMessage);
                            // A failed follow-up still finishes as success with the first result,
                            // so the template goods are shown without the extra spec items.
                            finishGoodsRequest(generation, true, message, data);
                        }
                    });
                }
            } else {
                finishGoodsRequest(generation, false, message, null);
            }
        });
    }

    private void finishGoodsRequest(int generation, boolean ok, String message,
                                    EmenuGoodsData data) {
        // Stale calls return before touching the busy flag, so only the current request can clear
        // it.
        if (generation != goodsGeneration) return;
        goodsRequesting = false;
        if (isFinishing() || isDestroyed()) return;
        if (ok && data != null) {
            boardView.setGoodsData(data);
            statusLayout.setVisibility(View.GONE);
        } else {
            XLog.e("菜单屏商品加载失败：" + message);
            if (!hasDecoration()) showErrorStatus(getString(R.string.request_failed));
        }
        // The busy flag is already cleared here, so requestGoods starts the deferred refresh
        // instead of deferring it again.
        if (pendingRefresh) {
            pendingRefresh = false;
            requestGoods(false);
        }
    }

    /**
     * 清空旧模板并作废进行中的商品请求。
     */
    private void clearDecorationData() {
        decorationData = null;
        pendingRefresh = false;
        // Clearing the flag along with bumping the generation lets the next decoration start a
        // fresh request at once.
        goodsRequesting = false;
        goodsGeneration++;
        goodsManager.cancel();
        // Both are nulled so no goods of the old template stay on the board.
        boardView.setDecoration(null);
        boardView.setGoodsData(null);
    }

    private void showDecorationNotConfigured() {
        statusTitle.setText(R.string.decoration_not_configured_title);
        statusTitle.setTextColor(getColor(R.color.text_primary));
        statusTitle.setVisibility(View.VISIBLE);
        statusText.setText(R.string.decoration_not_configured_hint);
        statusText.setTextColor(getColor(R.color.text_secondary));
        statusPath.setText(R.string.decoration_not_configured_path);
        statusPath.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
    }

    private void showLoadingStatus(int messageRes) {
        statusTitle.setVisibility(View.GONE);
        statusText.setText(messageRes);
        statusText.setTextColor(getColor(R.color.text_secondary));
        statusPath.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
    }

    private void showErrorStatus(CharSequence message) {
        statusTitle.setText(R.string.menu_status_error_title);
        statusTitle.setTextColor(getColor(R.color.danger));
        statusTitle.setVisibility(View.VISIBLE);
        statusText.setText(message);
        statusText.setTextColor(getColor(R.color.text_secondary));
        statusPath.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProductCount(String topic, JSONObject payload) {
        XLog.d("收到库存变动MQTT消息，刷新菜单商品");
        requestGoods(false);
    }

    @Override
    public void onSyncProduct(String topic, JSONObject payload) {
        XLog.d("收到同步商品MQTT消息，刷新菜单商品");
        requestGoods(false);
    }

    @Override
    public void onMenuTemplateRefresh(String topic, JSONObject payload) {
        XLog.i("收到菜单屏模板刷新MQTT消息，重新获取模板详情 templateId="
                + LoginCtrl.getInstance().getTemplateId());
        requestDecoration(false);
    }

    @Override
    protected boolean blockBackKey() {
        // Returning true keeps the back key from leaving the menu screen.
        return true;
    }
}
