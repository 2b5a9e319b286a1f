/*
 * Parses each MQTT payload into JSON, logs it in chunks and routes it by its toObject code to
 * registered listeners or to remote actions. Order and call-number messages take a separate path
 * on a logged-in JHP screen: they go to JhpOnlineOrderStore and are acknowledged only after the
 * store reports success and the login scope is unchanged. Every other message is acknowledged and
 * dropped if its mqttSendTime is more than six minutes old, and otherwise acknowledged and then
 * dispatched. Code "09" also runs remote actions: deleting logs, uploading logs, logging out and
 * switching screen mode.
 */
package com.talvatia.pay.saas.mqtt;

import android.content.Context;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.FULog;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.activity.MainActivityRouter;
import com.talvatia.pay.saas.constants.AppConst;
import com.talvatia.pay.saas.constants.ScreenType;
import com.talvatia.pay.saas.jhp.model.JhpMode;
import com.talvatia.pay.saas.jhp.model.JhpOnlineOrderStore;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.LogUploadManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * 默认 MQTT 消息处理器。
 * <p>
 * 负责消息解析、toObject 分发、业务监听通知，以及会影响智慧屏运行的远程动作处理。
 */
public final class MqttDefaultHandler implements MessageHandlerCallBack,
        AppConst.MqttMessageType {
    private static final String TAG = "MqttDefaultHandler";
    /**
     * 60,000 ms; a remote logout whose sendTime is older than this is ignored.
     */
    private static final long LOGOUT_TIME_OUT = 1000 * 60;
    /**
     * 360,000 ms, or six minutes, measured against mqttSendTime on the normal dispatch path only.
     */
    private static final long MQTT_TIME_OUT = 1000 * 60 * 6;
    private static final int LOG_CHUNK_SIZE = 3000;

    private final Context appContext;
    /**
     * Copy-on-write, so each dispatch loop iterates a snapshot and a listener may add or remove
     * listeners during a callback without a ConcurrentModificationException; adding the same
     * listener twice keeps one entry.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public MqttDefaultHandler(Context context) {
        // The application context is kept rather than the caller's context, and it is the one
        // passed to JhpOnlineOrderStore, JhpMode and MainActivityRouter.
        appContext = context.getApplicationContext();
    }

    public void addListener(Listener listener) {
        // Null is ignored, so the dispatch loops never call into a null listener.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void messageSuccess(String topic, String msg) {
        handleJSON(topic, msg);
    }

    public void handleJSON(String topic, String msg) {
        JSONObject jsonObject;
        try {
            // A malformed payload is logged and returned from here, before any acknowledge call is
            // reached.
            jsonObject = new JSONObject(msg);
        } catch (Exception e) {
            XLog.tag(TAG).e("MQTT数据解析失败：" + msg, e);
            return;
        }
        handleJSON(topic, jsonObject);
    }

    public void handleJSON(String topic, JSONObject jsonObject) {
        logCompleteJson(jsonObject);
        String toObject = jsonObject.optString("toObject");
        // A missing or empty toObject counts as "00", so a payload carrying only orderNo and
        // orderSt is still treated as an order.
        if (TextUtils.isEmpty(toObject)) {
            toObject = "00";
        }

        // A call-number message needs both toObject "53" and action CALL_NUMBER; "53" has no case
        // in the switch below, so outside the JHP path it is only logged.
        boolean callNumberMessage = "53".equals(toObject)
                && "CALL_NUMBER".equals(jsonObject.optString("action"));
        if (callNumberMessage || ("00".equals(toObject)
                && jsonObject.has("orderNo")
                && jsonObject.has("orderSt"))) {
            // If the device is not logged in or its screen type is not JHP, both kinds of message
            // fall through to the age check and the switch: an order reaches onOrder and a
            // call-number message reaches the default branch.
            if (LoginCtrl.getInstance().isLogin()
                    && "JHP".equals(LoginCtrl.getInstance().getUserModel().getScreenType())) {
                String mqttId = jsonObject.optString("mqttId", "");
                // The scope is captured now and compared when the store finishes. If the merchant
                // or shop changes in between, for example from A to B, or the device logs out, no
                // acknowledgement is sent.
                String expectedDeviceScope = getDeviceScope();
                JhpOnlineOrderStore.Completion completion = success -> {
                    String currentDeviceScope = getDeviceScope();
                    if (success && LoginCtrl.getInstance().isLogin() && expectedDeviceScope.equals(currentDeviceScope)) {
                        MqttReplyManager.acknowledge(mqttId);
                    }
                };
                if (callNumberMessage) {
                    JhpOnlineOrderStore.get(appContext).applyCall(jsonObject, completion);
                } else {
                    JhpOnlineOrderStore.get(appContext).apply(jsonObject, completion);
                }
                return;
            }
        }

        long mqttSendTime = jsonObject.optLong("mqttSendTime", 0L);
        // A missing or zero mqttSendTime skips this check. A message sent seven minutes ago has an
        // age of 420,000 ms, which exceeds 360,000, so it is acknowledged and dropped.
        if (mqttSendTime > 0L && System.currentTimeMillis() - mqttSendTime > MQTT_TIME_OUT) {
            MqttReplyManager.acknowledge(jsonObject.optString("mqttId", ""));
            XLog.tag(TAG).w("MQTT消息超时，过滤该消息：toObject=" + toObject + ", mqttSendTime=" + mqttSendTime);
            return;
        }

        XLog.tag(TAG).d("分发MQTT消息：toObject=" + toObject);
        // The acknowledgement goes out before dispatch, so it is sent even for unhandled toObject
        // values and even if a listener throws.
        MqttReplyManager.acknowledge(jsonObject.optString("mqttId", ""));
        switch (toObject) {
            case "00":
                for (Listener listener : listeners) {
                    listener.onOrder(topic, jsonObject);
                }
                break;
            case "06":
                for (Listener listener : listeners) {
                    listener.onSyncProduct(topic, jsonObject);
                }
                break;
            case "05":
                for (Listener listener : listeners) {
                    listener.onDeskChange(topic, jsonObject);
                }
                break;
            case "03":
                for (Listener listener : listeners) {
                    listener.onProductCount(topic, jsonObject);
                }
                break;
            case "51":
                for (Listener listener : listeners) {
                    listener.onQueueChange(topic, jsonObject);
                }
                break;
            case "52":
                for (Listener listener : listeners) {
                    listener.onMenuTemplateRefresh(topic, jsonObject);
                }
                break;
            case "09":
                // The remote action runs before onAction, so listeners are called after any log
                // deletion, logout request or mode change has already been made.
                handleRemoteAction(jsonObject);
                for (Listener listener : listeners) {
                    listener.onAction(topic, jsonObject);
                }
                break;
            default:
                XLog.tag(TAG).d("当前智慧屏不处理MQTT消息：toObject=" + toObject);
                break;
        }
    }

    /**
     * 将完整 JSON 按 3000 字符分段输出到日志。
     */
    private void logCompleteJson(JSONObject jsonObject) {
        // A null argument is logged as the text "null".
        String json = jsonObject == null ? "null" : jsonObject.toString();
        int length = json.length();
        // Ceiling division with a minimum of one. A length of 7,000 gives (7000+2999)/3000 = 3
        // chunks covering 0–3000, 3000–6000 and 6000–7000, and an empty string gives one empty
        // chunk.
        int chunkCount = Math.max(1, (length + LOG_CHUNK_SIZE - 1) / LOG_CHUNK_SIZE);
        XLog.tag(TAG).i("收到MQTT消息，jsonObject长度=" + length + "，分段数=" + chunkCount);
        for (int i = 0; i < chunkCount; i++) {
            int start = i * LOG_CHUNK_SIZE;
            int end = Math.min(length, start + LOG_CHUNK_SIZE);
            XLog.tag(TAG).i("jsonObject[" + (i + 1) + "/" + chunkCount + "]=" + json.substring(start, end));
        }
    }

    private void handleRemoteAction(JSONObject jsonObject) {
        // A missing or unreadable actionType becomes -1 and falls to the default branch.
        int actionType = jsonObject.optInt("actionType", -1);
        switch (actionType) {
            case 6:
                XLog.tag(TAG).i("收到远程删除日志指令");
                FULog.deleteAllLog();
                break;
            case 2:
                XLog.tag(TAG).i("收到远程日志上传指令 fileType=" + jsonObject.optString("fileType", ""));
                // The upload is asynchronous and its result is only logged; a null result is
                // skipped.
                LogUploadManager.getInstance().appLogUpload(uploadResult -> {
                    if (uploadResult != null) {
                        XLog.tag(TAG).i("远程日志上传结果 success=" + uploadResult.success
                                + ", code=" + uploadResult.code
                                + ", msg=" + uploadResult.msg);
                    }
                });
                break;
            case 3:
                logoutByRemoteAction(jsonObject);
                break;
            case 10:
                switchScreenMode(jsonObject);
                break;
            default:
                XLog.tag(TAG).i("收到09类型MQTT消息，当前暂不处理 actionType=" + actionType);
                break;
        }
    }

    /**
     * 在线 MQTT 切换智慧屏模式。未登录时忽略远程切换消息。
     */
    private void switchScreenMode(JSONObject jsonObject) {
        if (!LoginCtrl.getInstance().isLogin()) {
            XLog.tag(TAG).i("收到模式切换MQTT消息，当前未登录，忽略切换");
            return;
        }

        String modeType = jsonObject.optString("modeType", "");
        // Only these three mode values are accepted; anything else, including an empty string,
        // aborts before any state changes.
        if (!"JHP".equals(modeType)
                && !"CDP".equals(modeType)
                && !"PDP".equals(modeType)) {
            XLog.tag(TAG).e("模式切换MQTT消息的modeType无效：" + modeType);
            return;
        }

        // connectMode is considered only for JHP and only when the key is present; otherwise the
        // stored online or offline setting is left as it is.
        if ("JHP".equals(modeType) && jsonObject.has("connectMode")) {
            String connectMode = jsonObject.optString("connectMode", "");
            if (!"0".equals(connectMode) && !"1".equals(connectMode)) {
                XLog.tag(TAG).w("忽略叫号连接模式切换：connectMode无效 " + connectMode);
                return;
            }
            boolean onlineConnectMode = "1".equals(connectMode);
            String currentScreenType = LoginCtrl.getInstance().getScreenType();
            // The early return happens only when the screen is already JHP with the same connect
            // mode, and it also skips saving the screen info and switching. A CDP screen receiving
            // JHP with connectMode "1" still switches, even if JhpMode is already online.
            if ("JHP".equals(currentScreenType)
                    && JhpMode.isOnline(appContext) == onlineConnectMode) {
                XLog.tag(TAG).i("叫号连接模式未变化，跳过页面重建 connectMode=" + connectMode);
                return;
            }

            JhpMode.setOnline(appContext, onlineConnectMode);
            XLog.tag(TAG).i("MQTT切换叫号连接模式 connectMode=" + connectMode
                    + ", mode=" + (onlineConnectMode
                    ? "在线MQTT"
                    : "离线局域网")
                    + ", sendTime=" + jsonObject.optLong("sendTime", 0L));
        }

        String templateId = jsonObject.optString("templateId", "");
        // ScreenType decides which modes need a template; for those, an empty templateId stops
        // here, but any connect mode stored just above stays stored.
        if (ScreenType.hasDecorationTemplate(modeType) && TextUtils.isEmpty(templateId)) {
            XLog.tag(TAG).e("切换装修屏失败：MQTT消息未携带templateId");
            return;
        }

        XLog.tag(TAG).i("执行屏幕模式切换 modeType=" + modeType + ", templateId=" + templateId);
        // The new mode and template are saved first, and then the router is asked to switch.
        LoginCtrl.getInstance().saveScreenInfo(modeType, templateId);
        MainActivityRouter.switchMode(appContext);
    }

    private void logoutByRemoteAction(JSONObject jsonObject) {
        long sendTime = jsonObject.optLong("sendTime", 0L);
        long elapsedTime = System.currentTimeMillis() - sendTime;
        // A missing sendTime counts as 0 and is rejected. One sent 90 s ago gives 90,000 ms, which
        // exceeds 60,000, so it is also rejected. A sendTime in the future gives a negative
        // elapsed time, which passes.
        if (sendTime <= 0L || elapsedTime > LOGOUT_TIME_OUT) {
            XLog.tag(TAG).w("远程注销MQTT消息已过期，忽略退出：sendTime=" + sendTime
                    + ", elapsedTime=" + elapsedTime);
            return;
        }

        // When the device is already logged out, nothing is done.
        if (!LoginCtrl.getInstance().isLogin()) {
            XLog.tag(TAG).i("收到远程注销MQTT消息，当前未登录，无需重复退出");
            return;
        }

        XLog.tag(TAG).i("收到远程注销MQTT消息，执行退出并跳转扫码登录页");
        MainActivityRouter.logoutToQrLogin(appContext);
    }

    /**
     * MQTT 业务回调。
     * <p>
     * 上层页面只关心自己关心的消息类型，默认方法保证未处理消息不用写空实现。
     */
    public interface Listener {

        default void onOrder(String topic, JSONObject jsonObject) {
        }

        default void onSyncProduct(String topic, JSONObject jsonObject) {
        }

        default void onDeskChange(String topic, JSONObject jsonObject) {
        }

        default void onProductCount(String topic, JSONObject jsonObject) {
        }

        /**
         * For toObject "09" this is called only after handleRemoteAction has run.
         */
        default void onAction(String topic, JSONObject jsonObject) {
        }

        default void onQueueChange(String topic, JSONObject jsonObject) {
        }

        default void onMenuTemplateRefresh(String topic, JSONObject jsonObject) {
        }
    }

    /**
     * 获取设备登录作用域，用于保证 MQTT 收到的 JHP 消息只在原登录态下应答。
     */
    private String getDeviceScope() {
        // Joins the SaaS URL, merchant code and shop id with "|", so a change in any one of them
        // produces a different scope and blocks pending JHP acknowledgements.
        return LMAppConfig.getSaasUrl(true)
                + "|" + LoginCtrl.getInstance().getUserModel().getMchntCd()
                + "|" + LoginCtrl.getInstance().getUserModel().getShopId();
    }
}
