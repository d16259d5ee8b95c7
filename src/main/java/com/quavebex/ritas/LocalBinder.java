/*
 * Hands a bound client its service through a weak reference, so holding the binder does not keep
 * the service reachable; get() may return null.
 */
package com.quavebex.ritas;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for a service in this process: the client takes the service itself from it.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
