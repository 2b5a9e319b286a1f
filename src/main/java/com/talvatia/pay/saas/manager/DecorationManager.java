/*
 * Loads a decoration template over HTTP for the logged-in screen type and hands the parsed result
 * to a caller callback, holding at most one pending request. load cancels any earlier call before
 * storing the new Call, and the response handler clears it under the same monitor before
 * reporting. Transport failures, non-JSON payloads, templates with no components and parse
 * exceptions all end in onResult(false, message, null). Only a parsed template with at least one
 * component yields success with data.
 */
package com.talvatia.pay.saas.manager;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.constants.ScreenType;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.DecorationData;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.google.gson.JsonElement;

import okhttp3.Call;

/**
 * 装修模板加载管理器
 */
public final class DecorationManager {

    /**
     * Resolved once when the class loads, and reported when a template parses but has no
     * components.
     */
    public static final String ERROR_EMPTY_DECORATION = I18nUtils.getString(R.string.zhuang_xiu_mo_ban_mei_you_ke_xian_shi_de_zu_jian);

    /**
     * Guarded by this object's monitor; load sets it, and cancel or the response clears it.
     */
    private Call currentCall;

    public synchronized void load(String templateId, Callback callback) {
        // Cancelling first means a second load replaces the first, so only the newest request's
        // Call is held.
        cancel();
        HttpParams params = HttpUtils.getHttpParams();
        params.put("templateId", templateId);
        // The decoration type comes from the screen type stored in LoginCtrl at the moment load is
        // called.
        params.put("decoType", ScreenType.decorationType(LoginCtrl.getInstance().getScreenType()));
        params.put("queryDefaultTemp", true);
        currentCall = HttpUtils.asyncWithUri(
                HttpUri.DECORATION_INFO_BY_TEMP_ID,
                params,
                new HttpCallback() {
                    @Override
                    public void onResponse(HttpStatus status) {
                        // The response runs outside load's lock, so it re-enters the monitor
                        // before touching the shared field.
                        synchronized (DecorationManager.this) {
                            currentCall = null;
                        }

                        // Covers both a failed request and a success whose payload is not JSON;
                        // the server message is passed through as is.
                        if (!status.success || !(status.obj instanceof JsonElement)) {
                            callback.onResult(false, status.msg, null);
                            return;
                        }

                        try {
                            DecorationData data = DecorationData.parse((JsonElement) status.obj);
                            if (data.components.isEmpty()) {
                                callback.onResult(false, ERROR_EMPTY_DECORATION, null);
                                return;
                            }
                            XLog.d("装修模板加载成功 componentCount=" + data.components.size()
                                    + ", goodsIdCount=" + data.goodsIds().size());
                            callback.onResult(true, status.msg, data);
                        } catch (RuntimeException e) {
                            XLog.e("装修模板解析失败", e);
                            callback.onResult(false, I18nUtils.getString(R.string.zhuang_xiu_mo_ban_jie_xi_shi_bai), null);
                        }
                    }
                }
        );
    }

    public synchronized void cancel() {
        if (currentCall != null) {
            currentCall.cancel();
        }
        currentCall = null;
    }

    /**
     * data is non-null only when success is true.
     */
    public interface Callback {
        void onResult(boolean success, String message, DecorationData data);
    }
}
