/*
 * The callback interface through which data requests report their HttpStatus result.
 */
package com.talvatia.pay.saas.data;

import com.talvatia.pay.http.HttpStatus;

/**
 * Receives the outcome of a data request, on the main thread.
 */
public interface OnDataListener {

    void callBack(HttpStatus status);
}
