/*
 * Holds the terminal's login flag and user in one instance for the whole process. Every change is
 * mirrored into a private SharedPreferences file, and the user's merchant code and shop id are
 * published into LMAppConfig. init must run first, since every write goes through prefs(), which
 * needs the application context that init sets. Login replies and the startup shop sync both go
 * through saveUserInfo, which replaces the user, stores it as JSON and publishes the ids again.
 * logout wipes the file and resets both the flag and the user.
 */
package com.talvatia.pay.saas.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.model.UserModel;
import com.talvatia.pay.saas.utils.ObjectJsonMapper;

import java.util.Map;

/**
 * The login state: whether the terminal is logged in, the user that the login reply gave, and
 * the screen type and template id assigned to it. Kept in the app's preferences across restarts
 * and loaded by {@link #init(Context)} at start.
 */
public final class LoginCtrl {

    private static final String TAG = "LoginCtrl";
    private static final String PREFS = "login_ctrl";
    private static final LoginCtrl INSTANCE = new LoginCtrl();
    private static final Gson GSON = new Gson();

    /**
     * Lets syncShopInfoOnStartup run its callback on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context appContext;
    private boolean login;
    /**
     * Starts as an empty user, so its getters can be called before init.
     */
    private UserModel userModel = new UserModel();

    public static LoginCtrl getInstance() {
        return INSTANCE;
    }

    private LoginCtrl() {
    }

    /**
     * Loads the stored login state; called once by the Application, after LMAppConfig.init.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = prefs();
        login = prefs.getBoolean("login", false);
        // A missing or unreadable stored user becomes an empty UserModel, never null.
        userModel = parse(prefs.getString("user", null));
        applyToConfig();
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
        // The field is updated before the write is queued, so isLogin sees the new value at once.
        prefs().edit().putBoolean("login", login).apply();
    }

    /** The current user; an empty one while nobody has logged in. */
    public UserModel getUserModel() {
        return userModel;
    }

    /**
     * Keeps the user from a login reply's object, and takes its merchant and shop as the
     * terminal's.
     */
    public void saveUserInfo(JsonElement json) {
        // A null reply passes null to the parser, and parse turns any null result into an empty
        // user.
        userModel = parse(json == null ? null : json.toString());
        storeUser();
        applyToConfig();
        XLog.tag(TAG).i("保存登录用户 cashierId=" + userModel.getCashierId() + ", shopId="
                + userModel.getShopId() + ", screenType=" + userModel.getScreenType());
    }

    /** Keeps the screen type and template id that the server or a remote action assigned. */
    public void saveScreenInfo(String screenType, String templateId) {
        // Changes the current user in place and stores it, but leaves the ids in LMAppConfig
        // untouched.
        userModel.setScreenInfo(screenType, templateId);
        storeUser();
    }

    public String getScreenType() {
        return userModel.getScreenType();
    }

    public String getTemplateId() {
        return userModel.getTemplateId();
    }

    /** Forgets the user and the login. */
    public void logout() {
        userModel = new UserModel();
        login = false;
        // clear removes both the login flag and the stored user from the file.
        prefs().edit().clear().apply();
        applyToConfig();
        XLog.tag(TAG).i("已退出登录");
    }

    /**
     * Refreshes the shop's fields of the logged-in user from the server, then runs callback on
     * the main thread, whether or not that worked.
     */
    public void syncShopInfoOnStartup(Runnable callback) {
        HttpUtils.asyncWithUri(HttpUri.SHOP_INFO, HttpUtils.getHttpParams(), new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                if (status.success && status.obj instanceof JsonElement
                        && ((JsonElement) status.obj).isJsonObject()) {
                    // Starts from the current user as JSON and lays the reply's fields over it:
                    // keys in the reply replace the stored values, and keys missing from it keep
                    // them.
                    JsonObject user = GSON.toJsonTree(userModel).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> field : ((JsonElement) status.obj).getAsJsonObject().entrySet()) {
                        user.add(field.getKey(), field.getValue());
                    }
                    saveUserInfo(user);
                } else {
                    XLog.tag(TAG).w("启动同步门店信息失败，使用本地信息：" + status.code + " " + status.msg);
                }
                // Posted in both branches, so the caller's startup always goes on.
                mainHandler.post(callback);
            }
        });
    }

    private void storeUser() {
        prefs().edit().putString("user", GSON.toJson(userModel)).apply();
    }

    private void applyToConfig() {
        String mchnt = userModel.getMchntCd();
        String shop = userModel.getShopId();
        // Empty values are published as null, so LMAppConfig holds either a real id or null.
        LMAppConfig.mchntCd = mchnt.isEmpty() ? null : mchnt;
        LMAppConfig.shopId = shop.isEmpty() ? null : shop;
    }

    private static UserModel parse(String json) {
        UserModel model = ObjectJsonMapper.parseJsonObject(json, UserModel.class);
        return model == null ? new UserModel() : model;
    }

    private SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file to this app; appContext stays null until init runs.
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
