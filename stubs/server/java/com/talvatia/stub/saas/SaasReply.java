// Stand-in for the SaaS back end: one reply, in the HTTP library stand-in's format. Test code.
package com.talvatia.stub.saas;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A reply: {@code {"code", "msg", "obj", ...further members}}.
 */
public final class SaasReply {

    public static final String CODE_OK = "0000";
    public static final String CODE_SIGN_ERROR = "SIGN_ERR";
    public static final String CODE_NOT_LOGGED_IN = "SAAS000401";
    private static final Gson GSON = new Gson();

    private final JsonObject json = new JsonObject();

    private SaasReply(String code, String msg) {
        json.addProperty("code", code);
        json.addProperty("msg", msg);
    }

    public static SaasReply ok() {
        return new SaasReply(CODE_OK, "成功");
    }

    /** A success whose obj is value (a JsonElement or any object Gson writes). */
    public static SaasReply ok(Object value) {
        return ok().with("obj", value);
    }

    public static SaasReply fail(String code, String msg) {
        return new SaasReply(code, msg);
    }

    public static SaasReply notLoggedIn() {
        return fail(CODE_NOT_LOGGED_IN, "终端未登录");
    }

    /** Adds a top-level member. */
    public SaasReply with(String name, Object value) {
        json.add(name, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return this;
    }

    JsonObject toJson() {
        return json;
    }
}
