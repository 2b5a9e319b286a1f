/*
 * Builds the parameter sets sent with the app's HTTP requests and posts them as JSON through
 * HttpManager. The builders combine fixed fields and LMAppConfig values, and some add cashier and
 * terminal data from LoginCtrl's user model. getSPBaseParams and getMD5HttpParams set enableSign
 * to false, which makes asyncWithUri skip calcMacSign for them. asyncWithUri appends the endpoint
 * path to the SaaS or SP base URL, tags the params with that path and returns the OkHttp Call.
 */
package com.talvatia.pay.saas.http;

import android.text.TextUtils;

import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpManager;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.login.LoginCtrl;

import java.util.Locale;

import okhttp3.Call;

public final class HttpUtils {
    private HttpUtils() {
    }


    /***
     * 获取公共请求参数
     *
     * @return HttpParams
     */
    public static HttpParams getHttpParams() {
        // Uses the logged-in cashier's id; the overload still reads the terminal id from the same
        // user model.
        return getHttpParams(LoginCtrl.getInstance().getUserModel()
                .getCashierId());
    }

    public static synchronized HttpParams getHttpParams(String cashierId) {
        HttpParams httpParams = new HttpParams();
        addDefaultSignParams(httpParams);
        // A null or empty cashierId is left out instead of being added as a sign parameter.
        if (!TextUtils.isEmpty(cashierId)) {
            httpParams.putSignParam("cashierId", cashierId);
        }
        httpParams.put("systemType", "Android");
        httpParams.put("appType", LMAppConfig.APP_TYPE);
        httpParams.put("version", "1.0.1");
        httpParams.put("tmTalvatiaId", LoginCtrl.getInstance().getUserModel().getTermId());
        addDefaultParams(httpParams);
        return httpParams;
    }

    public static HttpParams getMD5HttpParams() {
        HttpParams httpParams = new HttpParams();
        // Disabled so asyncWithUri does not also apply calcMacSign; this set gets its MD5 sign
        // from calcMd5Sign, called after appSn and randomStr are added and before the remaining
        // plain fields.
        httpParams.enableSign = false;
        httpParams.putSignParam("appSn", LMAppConfig.appSn);
        // The current time in milliseconds, as a decimal string.
        httpParams.putSignParam("randomStr", System.currentTimeMillis() + "");
        httpParams.calcMd5Sign("YOUR_MD5_SIGN_KEY");
        // 非签名参数
        httpParams.put("systemType", "Android");
        httpParams.put("version", "1.0.1");
        httpParams.put("appType", LMAppConfig.APP_TYPE);
        return httpParams;
    }

    private static void addDefaultSignParams(HttpParams httpParams) {
        httpParams.putSignParam("appSn", LMAppConfig.appSn);
        httpParams.putSignParam("channelType", "01");
        httpParams.putSignParam("mchntCd", LMAppConfig.mchntCd);
        httpParams.putSignParam("shopId", LMAppConfig.shopId);
    }

    public static void addDefaultParams(HttpParams httpParams) {
        httpParams.put("oprByPad", false);
        httpParams.put("businessModel", "MEAL");// 默认构参
    }

    public static void addEnvParams(HttpParams httpParams) {
        httpParams.put("specialVersionType", "01");
        httpParams.put("configEnv", "MX");
        addAppType(httpParams);
    }

    public static void addAppType(HttpParams httpParams) {
        httpParams.put("applicationFlavor", "");
        httpParams.put("applicationId", "com.talvatia.pay.iscreen");
    }

    /**
     * 获取sp请求的公共参数
     *
     * @return HttpParams
     */
    public static HttpParams getSPBaseParams() {
        HttpParams httpParams = new HttpParams();
        httpParams.put("mchntCd", LMAppConfig.mchntCd);
        httpParams.put("tmSerialNo", LMAppConfig.appSn);
        httpParams.put("appVersion", "1.0.1");
        httpParams.put("shopId", LMAppConfig.shopId);
        httpParams.put("systemType", "Android");
        httpParams.put("appType", LMAppConfig.APP_TYPE);

        addDefaultParams(httpParams);
        // Cashier, login and ticket fields are added only while LoginCtrl reports a login; loginId
        // carries the cashier id.
        if (LoginCtrl.getInstance().isLogin()) {
            httpParams.put("cashierId", LoginCtrl.getInstance().getUserModel()
                    .getCashierId());
            httpParams.put("loginId", LoginCtrl.getInstance().getUserModel()
                    .getCashierId());
            httpParams.put("ticket", LoginCtrl.getInstance().getUserModel()
                    .getTicket());
        }
        httpParams.enableSign = false;
        return httpParams;
    }
    public static Call asyncSpUploadWithUri(HttpUri uri, HttpParams httpParams, HttpCallback callback) {
        return asyncWithUri(LMAppConfig.getSpDataUrl(), uri, httpParams, callback);
    }


    public static void addGoodsParams(HttpParams params) {
        // Compares only the language code of the default locale, so any Chinese locale, whatever
        // its region, omits the flag and every other language sends it.
        if (!Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage())) {
            params.put("supportGoodsLangVer", "1");
        }
    }


    public static Call asyncWithUri(HttpUri uri, HttpParams httpParams, HttpCallback callback) {
        return asyncWithUri(LMAppConfig.getSaasUrl(), uri, httpParams, callback);
    }

    public static Call asyncWithUri(String baseUrl, HttpUri uri, HttpParams httpParams, HttpCallback callback) {
        // The endpoint path serves as the request tag and is appended directly to baseUrl with no
        // separator added between them.
        httpParams.tag = uri.value;
        // calcMacSign runs with LMAppConfig.signKey at send time, after the caller has finished
        // adding fields; sets with enableSign false are sent as built.
        if (httpParams.enableSign) {
            httpParams.calcMacSign(LMAppConfig.signKey);
        }
        return HttpManager.getInstance().fyPostJsonAsync(baseUrl + uri.value, httpParams, callback);
    }


}
