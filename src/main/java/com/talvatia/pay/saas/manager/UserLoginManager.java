/*
 * Drives terminal login: password login with cloud-config and terminal-key bootstrapping, MQTT
 * config fetching, and a QR-code login polling loop. login re-enters itself after cloudConfig or
 * getKeyNoCheck succeeds, so one call can run cloud config, key fetch and login in that order. The
 * QR loop runs on a main-looper Handler with two messages: MSG_QUERY_STATE polls the server and
 * MSG_QUERY_TIME ticks a countdown measured against an elapsedRealtime deadline. qrQueryGeneration
 * is bumped on stop and refresh so late responses are dropped, and refreshExpiredQr resets state
 * and polls for a new code. Results reach the UI through OnQrLoginListener.
 */
package com.talvatia.pay.saas.manager;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.data.OnDataListener;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.UserQrStateModel;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.params.UserLoginParams;
import com.talvatia.pay.saas.utils.ObjectJsonMapper;
import com.talvatia.pay.saas.utils.StringHelp;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.Call;

/**
 * 用户登录管理器
 */
public class UserLoginManager {

    /**
     * Server code meaning terminal setup is not finished yet; the key request is retried on it.
     */
    private static final String CODE_TERM_INIT_PENDING = "400001";
    /**
     * With this value requestTermKey runs at most twice: attempt 0, then one retry 100 ms later.
     */
    private static final int GET_KEY_MAX_RETRY_COUNT = 1;
    private static final long GET_KEY_RETRY_DELAY_MS = 100L;
    /**
     * Eagerly created singleton; the constructor is private.
     */
    private static UserLoginManager manager = new UserLoginManager();
    private OnQrLoginListener onQrLoginListener;
    //二维码状态
    private UserQrStateModel qrStateModel;
    /**
     * Remaining seconds of the current code, recomputed from qrExpireTime on each tick.
     */
    private int qrTime = QR_MAX_TIME;
    /**
     * Failed polls still allowed before the code is refreshed; reset after any successful poll.
     */
    private int qrCount = QR_MAX_COUNT;
    /**
     * True while the QR loop is active; the tick, poll and response paths all return early when it
     * is false.
     */
    private boolean isQrQuery;
    /**
     * Deadline on the elapsedRealtime clock; 0 means no code has been received yet, so the
     * countdown has not started.
     */
    private long qrExpireTime;
    /**
     * Each poll captures this value, and its response is ignored if stop or refresh has changed it
     * since.
     */
    private int qrQueryGeneration;
    /**
     * A second getKeyNoCheck call while a key request is pending returns at once without invoking
     * its listener.
     */
    private boolean isKeyRequesting;
    /**
     * Set while a poll is outstanding so syncQrQueryState and qrQueryState do not send another.
     */
    private boolean isQrRequesting;
    private Call qrQueryCall;
    /**
     * 刷新最大时长
     */
    static final int QR_MAX_TIME = 180;
    /**
     * 最大刷新次数
     */
    static final int QR_MAX_COUNT = 20;
    static final int MSG_QUERY_STATE = 0;
    static final int MSG_QUERY_TIME = MSG_QUERY_STATE + 1;
    /**
     * Handles the two QR loop messages on the main looper.
     */
    Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUERY_TIME:
                    qrTimeChange();
                    break;
                case MSG_QUERY_STATE:
                    qrQueryState();
                    break;
            }
            return false;
        }
    });

    public static UserLoginManager getInstance() {
        return manager;
    }

    private UserLoginManager() {

    }

    public void setOnQrLoginListener(OnQrLoginListener onQrLoginListener) {
        this.onQrLoginListener = onQrLoginListener;
    }

    /**
     * 帐号密码登录
     *
     * @param checkCloudConfig
     * @param loginParams
     * @param listener
     */
    public void login(boolean checkCloudConfig, UserLoginParams loginParams, OnDataListener listener) {
        // Clearing merchant, shop and the login flag first means an attempt that fails at any
        // stage leaves the app logged out.
        LMAppConfig.mchntCd = null;
        LMAppConfig.shopId = null;
        LoginCtrl.getInstance().setLogin(false);

        // With checkCloudConfig true and no cloud config loaded, a successful cloudConfig
        // re-enters with false; cloudConfig also nulls signKey, so that pass fetches a key next,
        // and the third pass finally logs in.
        if (checkCloudConfig && !LMAppConfig.isInitCloudConfig()) {
            cloudConfig(loginParams, new OnDataListener() {
                @Override
                public void callBack(HttpStatus status) {
                    if (status.success) {
                        login(false, loginParams, listener);
                    } else if (listener != null) {
                        listener.callBack(status);
                    }
                }
            });
            return;
        }

        if (TextUtils.isEmpty(LMAppConfig.signKey)) {
            // Arguments are isDevMode=false, resetTerm=true, autoSaveTerm=false, setAlias=true.
            getKeyNoCheck(false, true, false, true, new OnDataListener() {
                @Override
                public void callBack(HttpStatus status) {
                    if (status.success) {
                        login(false, loginParams, listener);
                    } else if (listener != null) {
                        listener.callBack(status);
                    }
                }
            });
            return;
        }

        HttpParams params = HttpUtils.getHttpParams();

        packageLoginParams(params, loginParams);
        // The binding and activation flags are copied as they are after the credential fields.
        params.put("bindToShop", loginParams.bindToShop);
        params.put("bindToMer", loginParams.bindToMer);
        params.put("activationToShop", loginParams.activationToShop);
        params.put("onlyLoginWithOutActivation", loginParams.onlyLoginWithOutActivation);
        doLogin(false, params, HttpUri.LOGIN, listener);
    }

    /**
     * Shared by login and cloudConfig. verifyCode and certificateCode are sent together only when
     * a verifyCode is present. Account and password go through putSignParam, so they land in
     * signHashMap, where doLogin reads the account back.
     */
    private void packageLoginParams(HttpParams params, UserLoginParams loginParams) {
        if (!TextUtils.isEmpty(loginParams.verifyCode)) {
            params.put("verifyCode", loginParams.verifyCode);
            params.put("certificateCode", loginParams.certificateCode);
        }
        params.putSignParam("cashierId", loginParams.loginAccount);
        params.putSignParam("pwd", loginParams.loginPwd);
        params.put("systemType", "Android");
        params.put("getOemType", "00");
    }

    private void doLogin(boolean isDevMode, HttpParams params, HttpUri uri, OnDataListener onDataListener) {
        // Environment params are added here, after all login fields are in place.
        HttpUtils.addEnvParams(params);
        HttpUtils.asyncWithUri(uri, params, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                if (status.success && status.obj instanceof JsonElement) {
                    JsonElement resultObj = (JsonElement) status.obj;
                    if (resultObj.isJsonObject()) {
                        JsonObject resultObject = resultObj.getAsJsonObject();
                        JsonElement cashierIdElement = resultObject.get("cashierId");
                        // When the response lacks a usable cashierId, the account sent in the
                        // request is written into it before saveUserInfo, so the saved info
                        // carries the login account.
                        if (cashierIdElement == null || cashierIdElement.isJsonNull()
                                || TextUtils.isEmpty(cashierIdElement.getAsString())) {
                            resultObject.addProperty("cashierId", params.signHashMap.get("cashierId"));
                        }
                    }
                    LoginCtrl.getInstance().saveUserInfo(resultObj);
                }
                // The login flag follows status.success even when the payload was not JSON.
                LoginCtrl.getInstance().setLogin(status.success);
                if (onDataListener != null) {
                    onDataListener.callBack(status);
                }
            }
        });
    }

    public void cloudConfig(UserLoginParams loginParams, OnDataListener onDataListener) {
        LMAppConfig.mchntCd = null;
        LMAppConfig.shopId = null;
        LoginCtrl.getInstance().setLogin(false);
        HttpParams params = HttpUtils.getHttpParams();
        // Default signing is turned off; calcMd5Sign runs after packageLoginParams has added the
        // credential sign params and before addEnvParams.
        params.enableSign = false;
        packageLoginParams(params, loginParams);
        params.calcMd5Sign("<SIGN_KEY>");
        HttpUtils.addEnvParams(params);
        // Sent to the cloud-config host rather than the default base URL.
        HttpUtils.asyncWithUri(LMAppConfig.getCloudConfigUrl(), HttpUri.SAAS_CONFIG, params, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                if (status.success && status.obj != null && ((JsonElement) status.obj).isJsonObject()) {
                    // On success the URL info is replaced and signKey is cleared, so the next
                    // login pass must fetch a new terminal key.
                    LMAppConfig.configUrlInfo(((JsonElement) status.obj).getAsJsonObject(), true);
                    LMAppConfig.signKey = null;
                }
                if (onDataListener != null) {
                    onDataListener.callBack(status);
                }
            }
        });
    }

    public void mqttConfig(boolean isDevMode, OnDataListener onDataListener) {
        MqttManager mqtt = MqttManager.getInstance();
        HttpParams params = HttpUtils.getHttpParams();
        HttpUtils.asyncWithUri(HttpUri.MQTT_CONFIG, params, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                if (status.success && status.obj instanceof JsonElement) {
                    // The raw JSON text is handed over and marked as a valid config.
                    mqtt.changeMqttInfo(status.obj.toString(), true);
                } else {
                    // On failure the MQTT info is cleared and a connection is still requested.
                    mqtt.changeMqttInfo(null, false);
                    mqtt.requestConnect();
                }
                if (onDataListener != null) {
                    onDataListener.callBack(status);
                }
            }
        });
    }

    /**
     * 获取终端密钥无需检查是否已登录
     *
     * @param autoSaveTerm
     * @param setAlias
     * @param listener
     */
    public void getKeyNoCheck(boolean isDevMode, boolean autoSaveTerm, boolean setAlias, OnDataListener listener) {
        // Convenience overload with resetTerm=false.
        getKeyNoCheck(isDevMode, false, autoSaveTerm, setAlias, listener);
    }

    /**
     * 获取终端密钥无需检查是否已登录
     *
     * @param resetTerm
     * @param autoSaveTerm
     * @param setAlias
     * @param listener
     */
    public void getKeyNoCheck(boolean isDevMode, boolean resetTerm, boolean autoSaveTerm, boolean setAlias, OnDataListener listener) {
        if (isKeyRequesting) {
            return;
        }
        isKeyRequesting = true;
        // Starts at attempt 0, so one retry is allowed.
        requestTermKey(autoSaveTerm, 0, listener);
    }

    private void requestTermKey(boolean autoSaveTerm, int retryCount, OnDataListener onDataListener) {
        HttpParams params = HttpUtils.getHttpParams();
        // clear() drops whatever getHttpParams preset, so only the key-request fields below are
        // sent.
        params.clear();
        params.longRequest = false;
        params.enableSign = false;
        params.putSignParam("appSn", LMAppConfig.appSn);
        // A timestamp as randomStr makes each signed request differ.
        params.putSignParam("randomStr", "" + System.currentTimeMillis());
        params.put("autoSaveTerm", autoSaveTerm);
        params.calcMd5Sign("<SIGN_KEY>");
        params.put("systemType", "Android");
        params.put("version", "1.0.1");
        HttpUtils.addDefaultParams(params);

        HttpUtils.asyncWithUri(HttpUri.GET_KEY, params, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                // isKeyRequesting stays true across the 100 ms delay, so the guard in
                // getKeyNoCheck still holds during the retry.
                if (CODE_TERM_INIT_PENDING.equals(status.code) && retryCount < GET_KEY_MAX_RETRY_COUNT) {
                    XLog.w("getTermKey终端初始化未完成，100ms后重试，attempt=" + (retryCount + 1));
                    handler.postDelayed(
                            () -> requestTermKey(autoSaveTerm, retryCount + 1, onDataListener),
                            GET_KEY_RETRY_DELAY_MS
                    );
                    return;
                }

                isKeyRequesting = false;
                if (status.success && status.rspData != null && status.rspData.isJsonObject()) {
                    JsonObject obj = status.rspData.getAsJsonObject();
                    LMAppConfig.saveSignKey(text(obj, "macKey"));
                    // Success is recomputed from LMAppConfig.signKey after saveSignKey, so a
                    // success response with an empty macKey becomes a failure with code -1.
                    status.success = !TextUtils.isEmpty(LMAppConfig.signKey);
                    if (!status.success) {
                        status.code = "-1";
                        status.msg = I18nUtils.getString(R.string.zhong_duan_mi_yao_wei_kong);
                    }
                }
                if (onDataListener != null) {
                    onDataListener.callBack(status);
                }
            }
        });

    }

    /**
     * 停止查询二维码状态
     */
    public void stopQrQuery() {
        // Bumping the generation makes any pending response a no-op. The listener is kept, and
        // both queued messages are removed.
        isQrQuery = false;
        qrQueryGeneration++;
        isQrRequesting = false;
        qrExpireTime = 0;
        if (qrQueryCall != null) {
            qrQueryCall.cancel();
            qrQueryCall = null;
        }
        qrStateModel = null;
        handler.removeMessages(MSG_QUERY_STATE);
        handler.removeMessages(MSG_QUERY_TIME);
    }

    public void startQrQuery() {
        // Starts from a clean state. The blank message is non-empty, so listeners get a span at
        // once, and the first poll carries no verifyCode because the model is null.
        stopQrQuery();
        isQrQuery = true;
        qrCount = QR_MAX_COUNT;
        qrTime = QR_MAX_TIME;
        qrExpireTime = 0;
        notifyQueryState(false, " ");
        qrQueryState();
    }

    /**
     * 重新对齐二维码倒计时与查询状态
     */
    public void syncQrQueryState() {
        // The countdown is recomputed from the deadline right away, replacing any queued tick. A
        // poll is started only if none is in flight or queued.
        if (!isQrQuery) {
            return;
        }
        if (qrExpireTime > 0) {
            handler.removeMessages(MSG_QUERY_TIME);
            qrTimeChange();
        }
        if (isQrRequesting || handler.hasMessages(MSG_QUERY_STATE)) {
            return;
        }
        qrQueryState();
    }

    public void notifyQueryState(boolean isError, String msg) {
        if (onQrLoginListener == null) return;
        SpannableStringBuilder span = null;
        // Priority: a non-error message becomes a red-highlighted span; a scanned model awaiting
        // confirmation overrides it with text naming the account in green; otherwise the plain
        // message is used. span stays null when msg is empty and no such model exists.
        if (!isError && !TextUtils.isEmpty(msg)) {
            span = new SpannableStringBuilder();
            StringHelp.highlightStr(span, msg, Color.RED);
        }
        //待登录的账号
        if (qrStateModel != null && qrStateModel.isZzbScan()) {
            span = new SpannableStringBuilder(I18nUtils.getString(R.string.deng_dai_zhang_hao));
            StringHelp.highlightStr(span, qrStateModel.getScanCashierId(), Color.rgb(0x24, 0x8a, 0x55));
            span.append(I18nUtils.getString(R.string.que_ren_deng_lu_2));
        }
        if (span == null && !TextUtils.isEmpty(msg)) {
            span = new SpannableStringBuilder(msg);
        }
        onQrLoginListener.onQrLoginResult(isError, span, qrStateModel);
    }

    /**
     * 二维码计时
     */
    public void qrTimeChange() {
        if (!isQrQuery) return;
        if (onQrLoginListener == null) return;
        // The deadline is set lazily on the first tick if a response has not set it already.
        if (qrExpireTime <= 0) {
            qrExpireTime = SystemClock.elapsedRealtime() + QR_MAX_TIME * 1000L;
        }
        long remain = Math.max(0, qrExpireTime - SystemClock.elapsedRealtime());
        // Rounding up keeps the display above zero until time has fully run out: 179001 ms shows
        // 180 and 1 ms shows 1.
        qrTime = (int) Math.ceil(remain / 1000.0);
        String strTime = String.valueOf(qrTime);
        String qrCountDown = I18nUtils.getString(R.string.miao_hou_er_wei_ma_shi_xiao_2, qrTime);
        SpannableStringBuilder msg = new SpannableStringBuilder(qrCountDown);
        // Only the first occurrence of the number in the localized text is coloured; if it is not
        // found the text stays plain.
        int index = msg.toString().indexOf(strTime);
        if (index >= 0) {
            msg.setSpan(new ForegroundColorSpan(Color.RED), index, index + strTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        boolean expired = qrTime <= 0;
        onQrLoginListener.onQrTimeChange(expired, msg);
        // On expiry no further tick is queued, and refreshExpiredQr asks for a new code.
        if (expired) {
            refreshExpiredQr();
        } else {
            handler.sendEmptyMessageDelayed(MSG_QUERY_TIME, 1000);
        }
    }

    /**
     * 二维码状态查询
     */
    private void qrQueryState() {
        // 查询前先用真实时间判断二维码是否已过期
        if (qrExpireTime > 0 && SystemClock.elapsedRealtime() >= qrExpireTime) {
            // An overdue deadline goes to qrTimeChange, which reports expiry and refreshes instead
            // of polling a dead code.
            qrTimeChange();
            return;
        }
        if (!isQrQuery) return;
        // refreshExpiredQr resets qrTime to the maximum before calling here, so this only blocks
        // polling after an expiry that has not been refreshed.
        if (qrTime <= 0) return;
        if (isQrRequesting) return;
        handler.removeMessages(MSG_QUERY_STATE);
        // Captured so the response can tell whether the loop was stopped or refreshed meanwhile.
        final int requestGeneration = qrQueryGeneration;
        isQrRequesting = true;
        HttpParams params = HttpUtils.getHttpParams();
        params.clear();
        params.longRequest = false;
        params.enableSign = false;
        params.putSignParam("appSn", LMAppConfig.appSn);
        params.putSignParam("randomStr", "" + System.currentTimeMillis());
        // Signed with the QR query key instead of the fixed key used for the terminal key.
        params.calcMd5Sign(LMAppConfig.getQrQueryKey());
        params.put("systemType", "Android");
        params.put("version", "1.0.1");
        // Once a code exists its verifyCode is sent. The first poll sends none, and its model is
        // treated as a newly created code.
        if (qrStateModel != null) {
            params.put("verifyCode", qrStateModel.getVerifyCode());
        }
        HttpUtils.addDefaultParams(params);
        qrQueryCall = HttpUtils.asyncWithUri(LMAppConfig.getCloudConfigUrl(), HttpUri.QR_LOGIN_QUERY, params, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                // 用本轮标记拦截已停止或已过时的查询回调
                if (!isQrQuery || requestGeneration != qrQueryGeneration) return;
                isQrRequesting = false;
                qrQueryCall = null;
                // Status code 130024 is handled the same way as countdown expiry.
                if ("130024".equals(status.code)) {
                    onQrLoginListener.onQrTimeChange(true, "");
                    refreshExpiredQr();
                    return;
                }
                UserQrStateModel model = null;
                if (status.success && status.obj != null) {
                    model = ObjectJsonMapper.parseJsonObject(status.obj.toString(), UserQrStateModel.class);
                }
                if (model != null && status.success) {
                    // Any parsed success resets the failure budget.
                    qrCount = QR_MAX_COUNT;
                    // 更新全局屏型与模板ID
                    LoginCtrl.getInstance().saveScreenInfo(model.getScreenType(), model.getTemplateId());
                    // A cancelled code is reported and replaced at once.
                    if (model.isCancel()) {
                        notifyQueryState(false, I18nUtils.getString(R.string.er_wei_ma_yi_qu_xiao_dzheng_zai_zi_dong_shua_xin));
                        refreshExpiredQr();
                        return;
                    }
                    // The first model after a reset marks a new code; its 180 s deadline starts
                    // here and the first tick is shown immediately.
                    model.isQrCreate = qrStateModel == null;
                    if (model.isQrCreate) {
                        qrExpireTime = SystemClock.elapsedRealtime() + QR_MAX_TIME * 1000L;
                        qrTimeChange();
                    }
                    qrStateModel = model;
                    // While waiting or scanned, polling continues and the UI gets the prompt as an
                    // error-flagged message.
                    if (model.isLoginWait() || model.isZzbScan()) {
                        waitSendQrMsg();
                        notifyQueryState(true, I18nUtils.getString(R.string.qr_zzb_prompt));
                    } else if (model.isLoginSuc()) {
                        // Login succeeded: clearing isQrQuery makes any later tick or response a
                        // no-op.
                        isQrQuery = false;
                        handler.removeMessages(MSG_QUERY_STATE);
                        handler.removeMessages(MSG_QUERY_TIME);
                        notifyQueryState(false, null);
                    } else {
                        // 其他状态进入下一轮查询
                        waitSendQrMsg();
                    }
                } else {
                    // With QR_MAX_COUNT at 20, the 20th failed poll in a row reaches 0 and forces
                    // a refresh; earlier failures retry after the normal delay.
                    qrCount--;
                    if (qrCount <= 0) {
                        notifyQueryState(false, I18nUtils.getString(R.string.er_wei_ma_huo_qu_shi_bai_dzheng_zai_zi_dong_shua_xin));
                        refreshExpiredQr();
                    } else {
                        waitSendQrMsg();
                        notifyQueryState(false, I18nUtils.getString(com.talvatia.pay.saas.R.string.request_failed));
                    }
                }
            }
        });
    }

    /**
     * Like stopQrQuery, but isQrQuery stays true and a poll starts immediately, so its response is
     * treated as a new code.
     */
    private void refreshExpiredQr() {
        qrQueryGeneration++;
        isQrRequesting = false;
        if (qrQueryCall != null) {
            qrQueryCall.cancel();
            qrQueryCall = null;
        }
        handler.removeMessages(MSG_QUERY_STATE);
        handler.removeMessages(MSG_QUERY_TIME);
        qrStateModel = null;
        qrCount = QR_MAX_COUNT;
        qrTime = QR_MAX_TIME;
        qrExpireTime = 0;
        qrQueryState();
    }

    private void waitSendQrMsg() {
        if (!isQrQuery) return;
        if (qrTime <= 0) return;
        handler.removeMessages(MSG_QUERY_STATE);
        //已有二维码且剩余时间大于160秒时间隔1.5秒,否则间隔2秒
        long delay = qrStateModel == null || qrTime <= 160 ? 2000 : 1500;
        handler.sendEmptyMessageDelayed(MSG_QUERY_STATE, delay);
    }


    /**
     * A missing or JSON-null key yields "", which the key request then treats as an empty sign
     * key.
     */
    private static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    public interface OnQrLoginListener {
        void onQrLoginResult(boolean isError, CharSequence msg, UserQrStateModel model);

        void onQrTimeChange(boolean isTimeOver, CharSequence msg);
    }

    /**
     * The listener is detached before stopping, so later ticks return early at the listener check.
     */
    public void release() {
        onQrLoginListener = null;
        stopQrQuery();
    }

}
