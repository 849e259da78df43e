/*
 * Runs as an IntentService, so start intents are handled one at a time on a worker thread. The
 * loaded map gets the default cache size and no delete callback, and AudioCacheMap.readFrom fills
 * it. It is handed to AudioCacheService.registerCache only if the service has not been destroyed
 * in the meantime. The action of the final broadcast records which branch was taken.
 */
package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map off the main thread, registers that map
 * under the name, and answers with a local LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast
 * that carries FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * onDestroy sets this on the main thread and the worker thread reads it, hence volatile. Once
     * it is true, a finished read is reported as CANCELLED instead of being registered.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        // Starts as FILE_NOT_FOUND and is replaced only when the file exists, so a missing file
        // skips the reading altogether.
        String action = "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (getFileStreamPath(filename).exists()) {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (InputStream in = openFileInput(filename)) {
                cacheMap.readFrom(in);
                // Set to CANCELLED before the stopped check, so only a registration that goes
                // through upgrades it to LOADED.
                action = "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED";
                if (!stopped) {
                    AudioCacheService.registerCache(filename, cacheMap);
                    action = "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (IOException | IllegalArgumentException e) {
                // An IllegalArgumentException comes from CacheStatus.valueOf when the file holds
                // an unknown status name. That and an I/O failure both end as ERROR, and the
                // partly filled map is dropped.
                action = "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        // Defaults to false and is only passed back. Acting on it is up to whoever receives the
        // broadcast.
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
