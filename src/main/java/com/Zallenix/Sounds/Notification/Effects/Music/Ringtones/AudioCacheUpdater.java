/*
 * The map to change is the registered one while the service still holds it. Otherwise a fresh
 * default-sized map is filled from the file, so the file's other items survive the rewrite. The
 * three setters run as cached, file name, then status, and the whole map is then written back over
 * the file. Like AudioCacheSaver, each start goes to the foreground and leaves it after the
 * broadcast.
 */
package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in the cache file it belongs to (AUDIO_CACHE_FILENAME), when that is not
 * the current one: off the main thread it marks KEY cached and DOWNLOADED with PATH's file, writes
 * the map back to the file, and answers with a local SAVED, CANCELLED or ERROR broadcast that
 * carries the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must go to the foreground at once
        startForeground(R.id.audio_update_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // ERROR is the starting answer, so any exception caught below leaves it in place; only a
        // completed write replaces it.
        String action = "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";
        String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        String path = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
        try {
            // the registered map, else the one in the file, else a new one
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                // Has no delete callback, so files of items dropped while reading are deleted
                // without any report.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        cacheMap.readFrom(in);
                    }
                }
            }
            cacheMap.setCached(key, true);
            // Only the last part of PATH is kept. For /x/AudioCache/chime.mp3 the item records
            // chime.mp3, which pathOf joins back onto the cache folder.
            cacheMap.setFileName(key, new File(path).getName());
            // Status goes last, so a status listener on a registered map sees an item that is
            // already cached and has its file name.
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
            }
            // A destroy during the write still leaves the file written; only the answer changes to
            // CANCELLED.
            action = stopped ? "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED"
                    : "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // answered with ERROR
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every start extra, so receivers get AUDIO_CACHE_FILENAME, KEY and PATH back along
        // with anything else the starter added.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
