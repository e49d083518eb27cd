package com.jaldevio.babycrying;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a client in the same process the bound service itself. The reference is weak, so a binder
 * that a client keeps does not keep a destroyed service alive.
 */
class ServiceBinder<T extends Service> extends Binder {

    final WeakReference<T> serviceRef;

    ServiceBinder(final T service) {
        serviceRef = new WeakReference<>(service);
    }
}
