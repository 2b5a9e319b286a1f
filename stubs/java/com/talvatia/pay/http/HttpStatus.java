// Stand-in for the maker's HTTP library (com.talvatia.pay.http), written from the app's calls.
package com.talvatia.pay.http;

import com.google.gson.JsonElement;

/**
 * The outcome of one request. For a reply in the expected format (see {@link HttpManager}),
 * rspData is the whole reply, code and msg its fields, obj its "obj" member (null when absent)
 * and success whether code is "0000". A network failure or a reply not in that format gives
 * success false, code "-1" and a message.
 */
public class HttpStatus {

    public boolean success;

    public String code;

    public String msg;

    /** The reply's "obj" member, a JsonElement, or null. */
    public Object obj;

    /** The whole reply object. */
    public JsonElement rspData;
}
