// Stand-in for the maker's HTTP library (com.talvatia.pay.http), written from the app's calls.
package com.talvatia.pay.http;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The parameters of one request: plain parameters and sign parameters, each kept in the order
 * they were first put. A sign is computed over the sign parameters as they are at the moment
 * calcMd5Sign or calcMacSign is called.
 * <p>
 * Sign text: the sign parameters joined as {@code k1=v1&k2=v2} in their order, a null value as
 * an empty text. MD5 sign: lowercase hex MD5 of {@code text + "&key=" + key}. MAC sign: lowercase
 * hex HmacSHA256 of the text with the key as secret. The request body (see {@link #toJson()})
 * carries the sign in {@code sign}, its kind in {@code signType} ("MD5" or "MAC") and the signed
 * keys, comma-joined in order, in {@code signFields}.
 */
public class HttpParams {

    private static final Gson GSON = new Gson();

    /** The sign parameters, in the order they were first put. */
    public final LinkedHashMap<String, String> signHashMap = new LinkedHashMap<>();

    private final LinkedHashMap<String, Object> params = new LinkedHashMap<>();

    /** When true, the caller adds a MAC sign before sending. */
    public boolean enableSign = true;

    /** A long request gets a longer read timeout. */
    public boolean longRequest;

    /** Names the request in logs. */
    public String tag;

    private String sign;
    private String signType;
    private String signFields;

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public void putSignParam(String key, String value) {
        signHashMap.put(key, value);
    }

    /** Drops every parameter and any sign computed so far. */
    public void clear() {
        params.clear();
        signHashMap.clear();
        sign = null;
        signType = null;
        signFields = null;
    }

    public void calcMd5Sign(String key) {
        sign = md5(signText() + "&key=" + key);
        signType = "MD5";
        signFields = String.join(",", signHashMap.keySet());
    }

    public void calcMacSign(String key) {
        sign = hmacSha256(key, signText());
        signType = "MAC";
        signFields = String.join(",", signHashMap.keySet());
    }

    private String signText() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : signHashMap.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return text.toString();
    }

    /**
     * The JSON body: sign parameters (null as ""), then plain parameters, then the sign fields
     * when a sign was computed.
     */
    JsonObject toJson() {
        JsonObject body = new JsonObject();
        for (Map.Entry<String, String> entry : signHashMap.entrySet()) {
            body.addProperty(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            body.add(entry.getKey(), GSON.toJsonTree(entry.getValue()));
        }
        if (sign != null) {
            body.addProperty("sign", sign);
            body.addProperty("signType", signType);
            body.addProperty("signFields", signFields);
        }
        return body;
    }

    /** Lowercase hex MD5 of the UTF-8 bytes of text. */
    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex HmacSHA256 of the UTF-8 bytes of text, keyed with key. */
    public static String hmacSha256(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }
}
