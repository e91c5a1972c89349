/*
 * Clients reach the service through serviceReference.get(), which returns null once the service
 * has been collected, so every use must check for null.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service: it only holds the service, weakly, so a
 * client's connection does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
