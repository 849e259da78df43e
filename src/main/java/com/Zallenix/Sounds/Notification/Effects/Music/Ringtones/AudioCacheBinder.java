/*
 * Wraps the service object in a Binder, so a client in the same process can call it directly
 * through its AudioCacheApi type T.
 */
package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

/**
 * Handed to a bound client, which reaches the service through getService.
 */
public class AudioCacheBinder<T extends AudioCacheApi> extends Binder {

    private final T service;

    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
