/*
 * Holds one URI's state in public fields. AudioCacheMap changes them under its lock and writes
 * them out field by field.
 */
package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One sound in the cache.
 */
public class CacheItem {

    /**
     * writeTo stores the constant names, so renaming a constant makes readFrom reject files
     * written under the old name.
     */
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean cached;
    public String fileName = "";  // the name of the file in the cache folder, "" when there is none

    // a new item: READY, not cached and with no file name.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
