// Stand-in for the maker's translation library (com.talvatia.pay.translate): reads the strings of
// the app's resources, in the app's current language.
package com.talvatia.pay.translate;

import android.content.Context;

import com.elvishew.xlog.XLog;

/**
 * Reads translated strings without a Context at the call site. The Application gives its context
 * once through {@link #init(Context)}; every lookup then goes through that context's resources, so
 * it follows the app's current locale configuration.
 */
public final class I18nUtils {
    private static final String TAG = "I18nUtils";
    private static volatile Context appContext;

    private I18nUtils() {
    }

    /**
     * Keeps the application context for later lookups. Called by the Application before any
     * screen.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Returns the string of {@code resId}, formatted with {@code args} when any are given. Before
     * {@link #init(Context)} there are no resources to read, so it returns an empty string and logs
     * a warning.
     */
    public static String getString(int resId, Object... args) {
        Context context = appContext;
        if (context == null) {
            XLog.tag(TAG).w("未初始化，无法读取字符串 resId=" + resId);
            return "";
        }
        if (args == null || args.length == 0) {
            return context.getResources().getString(resId);
        }
        return context.getResources().getString(resId, args);
    }
}
