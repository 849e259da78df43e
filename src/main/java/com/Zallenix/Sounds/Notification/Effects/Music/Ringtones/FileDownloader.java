/*
 * onHandleIntent hands the work to fetch and turns the result into one final ERROR, CANCELLED or
 * DOWNLOADED broadcast. On an error or a stop it clears both files. fetch checks the response code
 * and MIME type before sending DOWNLOADING, streams the body into the .part file with one PROGRESS
 * broadcast per read, then renames the file. onDestroy sets the stopped flag on the main thread,
 * and it is polled between reads, so a stop takes effect once the read in progress returns.
 */
package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH off the main thread, one download at a time, and tells
 * AudioCacheService how it goes through local broadcasts that carry the extras it was started
 * with. The body goes to a temporary file first, which is moved to TO_PATH once complete.
 */
public class FileDownloader extends IntentService {

    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // the download in progress ends with CANCELLED
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File toFile = new File(intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH"));
        // Uses the same .part rule as AudioCacheMap.getTempPath, so the service can locate the
        // partial file.
        File tempFile = new File(AudioCacheMap.tempPathOf(toFile.getPath()));
        String errorMessage;
        try {
            errorMessage = fetch(intent, tempFile, toFile);
        } catch (IOException e) {
            // Any IOException, including a failed connection or a failed rename, is reported with
            // its toString as the message.
            errorMessage = e.toString();
        }
        Intent broadcastIntent;
        // An error wins over a stop: a refused download is ERROR even if the service was destroyed
        // in the meantime.
        if (errorMessage != null) {
            broadcastIntent = broadcast(intent, "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        }
        else if (stopped)
            broadcastIntent = broadcast(intent, "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
        else
            broadcastIntent = broadcast(intent, "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
        // Both files are deleted, so after an error or a cancel nothing is left at TO_PATH, not
        // even a file that was there before.
        if (errorMessage != null || stopped) {
            tempFile.delete();
            toFile.delete();
        }
        // Sent after the deletions, so receivers do not see the files still present.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    // fetches the URI into tempFile, then moves that to toFile; returns an error message, or null
    private String fetch(Intent intent, File tempFile, File toFile) throws IOException {
        // A malformed FROM_URI makes URL throw MalformedURLException, which is an IOException and
        // ends as ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI")).openConnection();
        try {
            // getResponseCode below sends the request, so the header has to be set before it.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER"));
            // redirects within one protocol are followed already
            if (connection.getResponseCode() >= 300)
                return connection.getResponseCode() + " " + connection.getResponseMessage();
            // Checked before any of the body is read. For text/html; charset=utf-8, the split and
            // trim give text/html, which is what the list is matched against.
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType.split(";")[0].trim()))
                return getString(R.string.unacceptable_mime_type, mimeType);

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.sendBroadcast(broadcast(intent, "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING"));
            // An unknown length comes back as -1 and is sent as 0. For the test's sound it is
            // 40000.
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            // 16384 bytes per read and one PROGRESS broadcast per read, so a 40000-byte body gives
            // at least three.
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                // stopped is checked before each read, so a read blocked on a slow server has to
                // return first. The test releases slow.mp3 for that reason.
                for (int count; !stopped && (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent progressIntent = broadcast(intent, "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
                    progressIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
            // Skipped when stopped. fetch then returns null, and the caller sees stopped and
            // reports CANCELLED.
            if (!stopped && !tempFile.renameTo(toFile))
                throw new IOException("Unable to move " + tempFile + " to " + toFile);
            return null;
        } finally {
            // Runs on every return and on every exception.
            connection.disconnect();
        }
    }

    // a broadcast of the action, with the extras that the download was started with
    private Intent broadcast(Intent startIntent, String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The copied extras include FROM_URI and TO_PATH, so a receiver can match each broadcast
        // to its download.
        broadcastIntent.putExtras(startIntent);
        return broadcastIntent;
    }
}
