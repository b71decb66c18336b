/*
 * Works only in the same process: the client casts the binder and calls the service object
 * directly, as the test host does after onBind.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import android.os.Binder;

/**
 * Returned by onBind: hands the bound client the service itself.
 */
public class CacheServiceBinder<T> extends Binder {

    private final T service;

    public CacheServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
