package com.mivorio.dev594165.app805177;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a client in the same process takes the service
 * from it. The service is held weakly so a binder kept by the system does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {

    private final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }

    /**
     * Returns null once the service is gone.
     */
    public T getService() {
        return service.get();
    }
}
