/*
 * Fetches live goods for a list of ids and hands the parsed EmenuGoodsData to the caller's
 * Callback. load and cancel share currentCall under the instance lock: each load cancels the call
 * before it. The response handler clears currentCall before it parses and reports, so only the
 * newest request stays tracked. Parse errors are turned into a failed result instead of being
 * thrown.
 */
package com.talvatia.pay.saas.manager;

import com.elvishew.xlog.XLog;
import com.google.gson.JsonElement;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.model.EmenuGoodsData;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * Loads the live goods (names, prices, stock, attributes) of the menu board by goods id.
 */
public final class EmenuGoodsManager {
    private static final String TAG = "EmenuGoodsManager";

    private Call currentCall;

    /**
     * Asks the goods endpoint for these ids, sent as the array goodsIds. Cancels any earlier
     * request first, so at most one is outstanding and a cancelled one never calls back. The
     * callback runs on the main thread; data is non-null only when ok is true.
     */
    public synchronized void load(List<String> goodsIds, Callback callback) {
        cancel();
        HttpParams params = HttpUtils.getHttpParams();
        // The ids are copied, so changes the caller makes to its list after load do not alter the
        // request.
        params.put("goodsIds", new ArrayList<>(goodsIds));
        HttpUtils.addGoodsParams(params);
        currentCall = HttpUtils.asyncWithUri(HttpUri.GOODS_BY_IDS, params, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                // Cleared before calling back, so a load started from the callback does not
                // cancel anything.
                synchronized (EmenuGoodsManager.this) {
                    currentCall = null;
                }
                // A failed call or a payload that is not JSON reports ok false with the server
                // message and null data.
                if (!status.success || !(status.obj instanceof JsonElement)) {
                    callback.onResult(false, status.msg, null);
                    return;
                }
                // JsonParseException is a RuntimeException, so a malformed reply ends here as ok
                // false with the parser's message.
                try {
                    EmenuGoodsData data = EmenuGoodsData.parse((JsonElement) status.obj);
                    XLog.tag(TAG).d("菜单商品加载成功 请求数量=" + goodsIds.size()
                            + ", 返回数量=" + data.goods.size());
                    callback.onResult(true, status.msg, data);
                } catch (RuntimeException e) {
                    XLog.tag(TAG).e("菜单商品解析失败", e);
                    callback.onResult(false, e.getMessage(), null);
                }
            }
        });
    }

    public synchronized void cancel() {
        // When nothing is in flight there is nothing to cancel; the field is cleared either way.
        if (currentCall != null) {
            currentCall.cancel();
        }
        currentCall = null;
    }

    public interface Callback {
        void onResult(boolean ok, String message, EmenuGoodsData data);
    }
}
