/*
 * Adds template loading to BaseActivity for decoration screens. requestDecoration reads the
 * template id from LoginCtrl, starts a DecorationManager load and routes the answer to one of the
 * subclass callbacks. The decoration field remembers the last template shown. requestGeneration
 * and the cancel in onDestroy keep stale or late answers from reaching the page.
 */
package com.talvatia.pay.saas.activity;

import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.DecorationManager;
import com.talvatia.pay.saas.model.DecorationData;

/**
 * Base of the screens that draw a decoration template (menu board, call-number board). It loads
 * the logged-in device's template through DecorationManager and reports the outcome through the
 * onDecoration* callbacks, always on the main thread and never after the page is destroyed.
 * The last template that loaded stays on screen when a later reload fails.
 */
public abstract class BaseDecorationActivity extends BaseActivity {
    private static final String TAG = "BaseDecorationActivity";

    /**
     * One manager per page. It is cancelled when the template id is empty or the page is
     * destroyed.
     */
    private final DecorationManager decorationManager = new DecorationManager();
    /** The template on screen, or null. */
    private DecorationData decoration;
    /** Each request bumps it; an answer for an older request is dropped. */
    private int requestGeneration;

    /**
     * Loads LoginCtrl's template. An empty template id calls onDecorationTemplateIdEmpty at once;
     * otherwise firstLoad calls onDecorationLoading before the request (a reload keeps the page
     * as it is while it waits). The answer calls onDecorationLoaded, onDecorationNotConfigured
     * (the template has nothing to show) or onDecorationLoadFailed. A newer request replaces an
     * older one still running.
     */
    protected void requestDecoration(boolean firstLoad) {
        String templateId = LoginCtrl.getInstance().getTemplateId();
        // Raised before the empty check as well. If the id is cleared while a load runs, that
        // load's answer is dropped even if cancel does not stop it.
        int generation = ++requestGeneration;
        if (TextUtils.isEmpty(templateId)) {
            XLog.tag(TAG).w(decorationScreenName() + "模板ID为空，不请求装修");
            decorationManager.cancel();
            // Forgotten here, so a later failure reports that no template is on screen.
            decoration = null;
            onDecorationTemplateIdEmpty();
            return;
        }
        XLog.tag(TAG).i(decorationScreenName() + "请求装修模板 templateId=" + templateId
                + ", firstLoad=" + firstLoad);
        if (firstLoad) {
            onDecorationLoading();
        }
        decorationManager.load(templateId, (success, message, data) -> {
            // Example: reload 5 starts while load 4 is running. The answer to 4 sees
            // requestGeneration 5 and is ignored, so only 5 can change decoration.
            if (generation != requestGeneration || isFinishing() || isDestroyed()) {
                return;
            }
            if (success) {
                decoration = data;
                onDecorationLoaded(data);
            } else if (DecorationManager.ERROR_EMPTY_DECORATION.equals(message)) {
                XLog.tag(TAG).w(decorationScreenName() + "模板没有可显示的组件 templateId=" + templateId);
                decoration = null;
                onDecorationNotConfigured();
            } else {
                XLog.tag(TAG).e(decorationScreenName() + "装修模板加载失败：" + message
                        + ", 保留已显示模板=" + hasDecoration());
                // decoration is left untouched here, so the flag is true exactly when an earlier
                // load on this page succeeded and nothing has cleared it since.
                onDecorationLoadFailed(message, hasDecoration());
            }
        });
    }

    /**
     * Whether a template loaded by this page is on screen.
     */
    protected boolean hasDecoration() {
        return decoration != null;
    }

    @Override
    protected void onDestroy() {
        // Raised as well as cancelled, so an answer already on its way is dropped by the
        // generation check.
        requestGeneration++;
        decorationManager.cancel();
        super.onDestroy();
    }

    /**
     * The screen's name for the logs.
     */
    protected abstract String decorationScreenName();

    /**
     * A first load has started.
     */
    protected abstract void onDecorationLoading();

    /**
     * The template loaded and has components; it is now the one on screen.
     */
    protected abstract void onDecorationLoaded(DecorationData data);

    /**
     * The device has no template id; nothing is on screen any more.
     */
    protected abstract void onDecorationTemplateIdEmpty();

    /**
     * The template exists but has nothing to show (or the id names no template); nothing is on
     * screen any more.
     */
    protected abstract void onDecorationNotConfigured();

    /**
     * The request or its parsing failed. usingCachedDecoration tells whether the last good
     * template is still on screen.
     */
    protected abstract void onDecorationLoadFailed(String message, boolean usingCachedDecoration);
}
