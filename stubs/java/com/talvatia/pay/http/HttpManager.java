// Stand-in for the maker's HTTP library (com.talvatia.pay.http), written from the app's calls.
package com.talvatia.pay.http;

import android.os.Handler;
import android.os.Looper;

import com.elvishew.xlog.XLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the app's requests: a JSON POST whose body is {@link HttpParams}' parameters and sign.
 * <p>
 * The reply format, which every server of the app answers in: HTTP 200 with a JSON object
 * {@code {"code": "0000" | error code, "msg": text, "obj": any JSON (optional), ...}}; further
 * top-level members are allowed and reach the caller through {@link HttpStatus#rspData}.
 */
public final class HttpManager {

    private static final String TAG = "HttpManager";
    /** The code of a successful reply. */
    public static final String CODE_SUCCESS = "0000";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final HttpManager INSTANCE = new HttpManager();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    private final OkHttpClient longClient = client.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    private HttpManager() {
    }

    /**
     * Posts params as JSON to url; callback gets the parsed reply on the main thread, unless the
     * returned call is cancelled first. A url that is not valid fails the same way as the network.
     */
    public Call fyPostJsonAsync(String url, HttpParams params, HttpCallback callback) {
        String body = params.toJson().toString();
        XLog.tag(TAG).d("请求 " + params.tag + " url=" + url + " body=" + body);
        Request.Builder builder = new Request.Builder().post(RequestBody.create(body, JSON));
        try {
            builder.url(url);
        } catch (IllegalArgumentException e) {
            // No call can be made; a placeholder call to this machine is returned so the caller
            // can still cancel it.
            Call call = client.newCall(new Request.Builder().url("http://127.0.0.1/").build());
            deliver(call, failure("请求地址无效：" + url), callback);
            return call;
        }
        Call call = (params.longRequest ? longClient : client).newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                XLog.tag(TAG).w("请求失败 " + params.tag + "：" + e);
                deliver(call, failure("网络请求失败：" + e.getMessage()), callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                HttpStatus status;
                try (Response r = response) {
                    String text = r.body() == null ? "" : r.body().string();
                    XLog.tag(TAG).d("响应 " + params.tag + " http=" + r.code() + " body=" + text);
                    status = r.isSuccessful() ? parse(text) : failure("服务器错误：HTTP " + r.code());
                } catch (Exception e) {
                    status = failure("响应读取失败：" + e.getMessage());
                }
                deliver(call, status, callback);
            }
        });
        return call;
    }

    private void deliver(Call call, HttpStatus status, HttpCallback callback) {
        mainHandler.post(() -> {
            if (!call.isCanceled() && callback != null) {
                callback.onResponse(status);
            }
        });
    }

    private static HttpStatus parse(String text) {
        try {
            JsonElement reply = JsonParser.parseString(text);
            JsonObject object = reply.getAsJsonObject();
            HttpStatus status = new HttpStatus();
            status.rspData = reply;
            status.code = object.get("code").getAsString();
            status.msg = object.has("msg") && !object.get("msg").isJsonNull()
                    ? object.get("msg").getAsString() : "";
            JsonElement obj = object.get("obj");
            status.obj = obj == null || obj.isJsonNull() ? null : obj;
            status.success = CODE_SUCCESS.equals(status.code);
            return status;
        } catch (RuntimeException e) {
            return failure("响应格式错误");
        }
    }

    private static HttpStatus failure(String msg) {
        HttpStatus status = new HttpStatus();
        status.success = false;
        status.code = "-1";
        status.msg = msg;
        return status;
    }
}
