// Stand-in for the SaaS back end: one request the app sent. Test code.
package com.talvatia.stub.saas;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvatia.pay.http.HttpParams;

/**
 * One request: its path and JSON body, with the sign checks and the terminal and login it
 * comes from. Sign text: the body's signFields (comma-joined keys, in order) as
 * {@code k1=v1&k2=v2}; MD5 sign = md5(text + "&key=" + key), MAC sign = HmacSHA256(text) with
 * the terminal's key, both lowercase hex in the body's sign.
 */
public final class SaasRequest {

    public final String path;
    public final JsonObject body;
    private final SaasState state;

    SaasRequest(String path, JsonObject body, SaasState state) {
        this.path = path;
        this.body = body;
        this.state = state;
    }

    /** The body's text member, "" when absent or null. */
    public String str(String name) {
        JsonElement element = body.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /** The body's boolean member, false when absent. */
    public boolean bool(String name) {
        JsonElement element = body.get(name);
        return element != null && !element.isJsonNull() && element.getAsBoolean();
    }

    /** The terminal's serial: appSn, or tmSerialNo in SP requests. */
    public String appSn() {
        return body.has("appSn") ? str("appSn") : str("tmSerialNo");
    }

    /** The sending terminal, or null when unknown. */
    public SaasState.Terminal terminal() {
        return state.terminal(appSn());
    }

    /** The login of the sending terminal, or null when it is not logged in. */
    public SaasState.Session session() {
        return state.session(appSn());
    }

    boolean md5SignValid(String key) {
        return "MD5".equals(str("signType")) && HttpParams.md5(signText() + "&key=" + key).equals(str("sign"));
    }

    boolean macSignValid() {
        SaasState.Terminal terminal = terminal();
        return terminal != null && "MAC".equals(str("signType"))
                && HttpParams.hmacSha256(terminal.macKey, signText()).equals(str("sign"));
    }

    private String signText() {
        StringBuilder text = new StringBuilder();
        for (String key : str("signFields").split(",")) {
            if (key.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(key).append('=').append(str(key));
        }
        return text.toString();
    }
}
