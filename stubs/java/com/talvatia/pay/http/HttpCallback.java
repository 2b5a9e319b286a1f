// Stand-in for the maker's HTTP library (com.talvatia.pay.http), written from the app's calls.
package com.talvatia.pay.http;

/**
 * Receives the outcome of a request, on the main thread. A cancelled request reports nothing.
 */
public interface HttpCallback {

    void onResponse(HttpStatus status);
}
