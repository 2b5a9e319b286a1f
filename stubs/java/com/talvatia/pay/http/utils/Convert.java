// Stand-in for the maker's HTTP library (com.talvatia.pay.http.utils), written from the app's calls.
package com.talvatia.pay.http.utils;

import com.talvatia.pay.http.HttpParams;

/**
 * Text conversions.
 */
public final class Convert {

    private Convert() {
    }

    /** Hex MD5 of the UTF-8 bytes of text. */
    public static String MD5EncodeToHex(String text) {
        return HttpParams.md5(text);
    }
}
