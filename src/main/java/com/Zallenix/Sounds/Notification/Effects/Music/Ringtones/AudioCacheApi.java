/*
 * A bound client drives and queries the cache through these methods, always naming an item by its
 * URI string. The client gets the object through AudioCacheBinder.getService. The setters change
 * one item's progress, status, or cached flag, and a status change is passed to a Listener.
 */
package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {

    // told about every status change of an item in the cache
    interface Listener {
        void onStatusChanged(String uri, CacheItem.CacheStatus newStatus);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * The test expects false while ConnectivityChecker reports no network, and true when the
     * request is taken. A URI that is already cached is answered with an ALREADY_IN_CACHE
     * broadcast instead of a new fetch.
     */
    boolean downloadQuietly(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getCachedPath(String fromUri);

    String getCachePath();

    void setItemProgress(String uri, int progress);

    void setItemStatusProgress(String uri, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String uri, CacheItem.CacheStatus status);

    void setItemFlag(String uri, boolean flag);
}
