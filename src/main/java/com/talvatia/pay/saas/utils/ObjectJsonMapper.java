/*
 * Turns JSON text into an object of a given class with one shared Gson instance, and returns null
 * instead of throwing when the input is empty or does not parse.
 */
package com.talvatia.pay.saas.utils;

import com.elvishew.xlog.XLog;
import com.google.gson.Gson;

/**
 * Maps JSON text to objects with Gson.
 */
public final class ObjectJsonMapper {

    private static final Gson GSON = new Gson();

    private ObjectJsonMapper() {
    }

    /**
     * Returns the object that json describes, or null when json is empty or does not parse.
     */
    public static <T> T parseJsonObject(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Gson reports bad syntax and type mismatches as runtime exceptions, which are caught
            // and logged with the target class name.
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            XLog.tag("ObjectJsonMapper").w("JSON解析失败：" + type.getSimpleName(), e);
            return null;
        }
    }
}
