package com.ixdato.roqya.alatfal;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: it hands the service itself to a bound caller
 * in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
