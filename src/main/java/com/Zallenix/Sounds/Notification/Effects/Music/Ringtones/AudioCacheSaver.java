/*
 * AudioCacheService.getCache supplies the map, and AudioCacheMap.writeTo writes it while holding
 * that map's lock. A start that finds no map registered under the name answers CANCELLED and
 * leaves the file untouched. Each start puts the service in the foreground with a notice that
 * AudioCacheUpdater also uses, and the notice is removed once the answer is sent.
 */
package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, off the main
 * thread, and answers with a local SAVED, CANCELLED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set in onDestroy. A write that completes after that is reported as CANCELLED, though the
     * file is already written.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the notice of a foreground service that writes a cache file
    static Notification savingNotification(Context context) {
        // Uses the audio_cache channel, which the test expects to exist once AudioCacheService
        // runs. The notice is ongoing and shows no time.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must go to the foreground at once
        startForeground(R.id.audio_save_notification, savingNotification(this));
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // Stays CANCELLED when no map is registered under the name, or when the service was
        // stopped during the write.
        String action = "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
        if (cacheMap != null) {
            // MODE_PRIVATE replaces the file's contents. If an IOException occurs, the file may be
            // left partly written and the answer is ERROR.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
                if (!stopped)
                    action = "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
