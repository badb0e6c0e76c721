/*
 * onBind returns one; the client casts it and reads service, as AudioCacheServiceTest does for
 * AudioCacheService.
 */
package com.renlera.song;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
 */
class ServiceBinder<T> extends Binder {

    final T service;

    ServiceBinder(T service) {
        this.service = service;
    }
}
