package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

import static com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheStatus.CANCELLED;
import static com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheStatus.DOWNLOADED;
import static com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheStatus.ERROR;
import static com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheStatus.QUEUED;
import static com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What AudioCacheService does, with the test playing the host: it starts each service that the
 * code asks for, and serves sounds over HTTP on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String BELL = "http://sounds.test/ring/bell.mp3";
    private static final String CHIME = "http://sounds.test/ring/chime.mp3";
    /**
     * Filled in setup with each index cast to a byte, so a truncated or shifted copy fails
     * assertArrayEquals.
     */
    private static final byte[] SOUND = new byte[40000];

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;
    /**
     * recorder fills this on the main thread. await removes each match, so a later await waits for
     * a new broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);  // lets slow.mp3 finish

    @Before
    public void startService() throws IOException {
        for (int i = 0; i < SOUND.length; i++)
            SOUND[i] = (byte) i;
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these AudioCache actions are recorded. The filter must also list CATEGORY_DEFAULT,
        // because every broadcast here carries it, and an intent matches only a filter that has
        // all its categories.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Under Robolectric, startService only records the request. run later builds the service
        // from the recorded intent and calls onCreate and onStartCommand.
        app.startService(new Intent(PREFIX + "AudioCache.action.START").setClass(app, AudioCacheService.class));
        controller = run(AudioCacheService.class);
        service = controller.get();
        // onBind returns the binder directly, as a client in the same process would get it.
        api = ((AudioCacheBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService();

        // Port 0 picks a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is always SOUND.length, even for page.html, so only the MIME check
            // refuses the page.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SOUND, 0, SOUND.length / 2);
                // The flush pushes out the headers and the first half, so the downloader gets past
                // getResponseCode and sends DOWNLOADING while slow.mp3 waits.
                body.flush();
                if (path.endsWith("slow.mp3"))
                    release.await(10, TimeUnit.SECONDS);
                body.write(SOUND, SOUND.length / 2, SOUND.length - SOUND.length / 2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    @After
    public void stopService() {
        // Released before the server stops, so a held slow.mp3 exchange can finish.
        release.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ring/" + name;
    }

    private static String extra(String name) {
        return PREFIX + "extra." + name;
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name);
    }

    // runs the main looper until done answers true
    private void waitFor(BooleanSupplier done) {
        // The limit is 10 seconds. Each pass idles the main looper, which delivers local
        // broadcasts and posted callbacks, then sleeps 10 ms so worker threads can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // the next AudioCache broadcast of the action
    private Intent await(String action) {
        // An array, so the lambda can hand back what it found.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : broadcasts) {
                if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                    // Removing inside the loop is fine because the lambda returns right after.
                    broadcasts.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    // the intent of the next start of cls that the code asked for; starts of other services are passed over
    private Intent nextStarted(Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedService consumes each recorded start, so starts of other classes
            // skipped here are gone for later calls.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (cls.getName().equals(started.getComponent().getClassName())) {
                    found[0] = started;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    // as the host: creates and starts the service that was asked for
    private <T extends Service> ServiceController<T> run(Class<T> cls) {
        // Start flags 0 and start id 1.
        return Robolectric.buildService(cls, nextStarted(cls)).create().startCommand(0, 1);
    }

    // an item cached under fileName, whose file the caller makes
    private File cachedItem(String uri, String fileName) {
        // Goes to service.cache directly because AudioCacheApi has no setter for file names.
        service.cache.setFileName(uri, fileName);
        api.setItemFlag(uri, true);
        File file = new File(api.getCachedPath(uri));
        // Creates the AudioCache folder under external storage, which may not exist yet.
        file.getParentFile().mkdirs();
        return file;
    }

    // a cache file with uri cached in it
    private void writeCacheFile(String filename, String uri) throws IOException {
        // Size 8 is plenty for one item, and there is no delete callback.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setCached(uri, true);
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        try (InputStream in = app.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void hostStartsAndBindsService() throws Exception {
        // getServiceInfo throws NameNotFoundException when the manifest does not declare the
        // service.
        assertNotNull(app.getPackageManager().getServiceInfo(new ComponentName(app, AudioCacheService.class), 0));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // the downloader's receiver is registered
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING")
                .putExtra(extra("FROM_URI"), BELL).putExtra(extra("AUDIO_CACHE_FILENAME"), ""));
        // await pumps the looper, so the downloader broadcast reaches the service and the
        // service's DOWNLOADING answer reaches recorder.
        assertEquals(BELL, await("DOWNLOADING").getStringExtra(extra("FROM_URI")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, api.getCacheItem(BELL).status);
    }

    @Test
    public void itemsSetThroughBinder() {
        assertFalse(api.hasItem(BELL));
        assertEquals(READY, api.getCacheItem(BELL).status);
        // One call sets both values, and a single STATUS_CHANGE carries the status name and the
        // URI.
        api.setItemStatusProgress(BELL, 40, QUEUED);
        Intent change = await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(extra("STATUS")));
        assertEquals(BELL, change.getStringExtra(extra("FILE")));
        assertEquals(40, api.getCacheItem(BELL).progress);
        // No file name has been set yet, so there is no cached path.
        assertEquals("", api.getCachedPath(BELL));
        // the same status again is no change
        api.setItemStatus(BELL, QUEUED);
        // Idling delivers anything pending, so an empty list shows no second STATUS_CHANGE was
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void deleteRemovesCachedFileOrReportsError() throws IOException {
        File file = cachedItem(BELL, "bell.mp3");
        // Writes the sound, so there is a real file to delete.
        Files.write(file.toPath(), SOUND);
        service.onStartCommand(action("DELETE").putExtra(extra("FROM_URI"), BELL), 0, 2);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(extra("TO_PATH")));
        assertFalse(file.exists());
        assertFalse(api.isCached(BELL));
        assertEquals(READY, api.getCacheItem(BELL).status);

        // a folder with a file in it can't be deleted
        File folder = cachedItem(CHIME, "chime");
        assertTrue(new File(folder, "inside").mkdirs());
        // deleteCache returns true here even though the delete fails later; the failure shows only
        // as an ERROR broadcast naming the folder.
        assertTrue(api.deleteCache(CHIME));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), await("ERROR").getStringExtra(extra("ERROR_MESSAGE")));
        assertTrue(api.isCached(CHIME));
    }

    @Test
    public void fullCacheDropsLeastRecentlyUsedItem() throws IOException {
        cachedItem(BELL, "bell.mp3");
        File chime = cachedItem(CHIME, "chime.mp3");
        Files.write(chime.toPath(), SOUND);
        api.getCacheItem(BELL);  // BELL is now used more recently than CHIME
        // With default size n, BELL, CHIME and the n-1 new URIs make n+1 items, so exactly one is
        // dropped. The earlier get on BELL makes CHIME the eldest.
        for (int n = 2; n <= AudioCacheService.getDefaultCacheSize(); n++)
            api.setItemFlag("http://sounds.test/" + n, false);
        // Only CHIME has a file, so only its drop produces a DELETED broadcast.
        Intent deleted = await("DELETED");
        assertEquals(CHIME, deleted.getStringExtra(extra("FROM_URI")));
        assertFalse(chime.exists());
        assertFalse(api.hasItem(CHIME));
        assertTrue(api.hasItem(BELL));
    }

    @Test
    public void mapMergesAndNamesFiles() throws IOException {
        AudioCacheMap current = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        current.setStatus(BELL, QUEUED);
        current.setCached(CHIME, true);
        other.setStatus(BELL, DOWNLOADED);
        // other's BELL replaces current's QUEUED one, and CHIME, which only current has, stays.
        current.merge(other);
        assertEquals(DOWNLOADED, current.getItem(BELL).status);
        assertTrue(current.isCached(CHIME));

        // a name that a file in the folder has is not given again
        File file = new File(current.getCachePath(), "bell.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // The file holds bell.mp3, so the loop moves on to bell-1.mp3.
        assertEquals("bell-1.mp3", current.createFileName(BELL));
    }

    @Test
    public void downloadFetchesSoundIntoCache() throws IOException {
        service.switchCache("download.cache", false);
        String uri = url("bell.mp3");
        // When sent, it broadcasts play, which the test reads back from the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(action("DOWNLOAD").putExtra(extra("FROM_URI"), uri)
                .putExtra(extra("AUTOPLAY"), true).putExtra(extra("AUTOPLAY_INTENT"), autoplay), 0, 2);
        // The service is in the foreground while the download is pending.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Builds FileDownloader from the intent the service started; the HTTP fetch happens here.
        run(FileDownloader.class);

        File file = new File(await("DOWNLOADED").getStringExtra(extra("TO_PATH")));
        // The file name comes from the URI's last segment.
        assertEquals(new File(api.getCachePath(), "bell.mp3"), file);
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals(DOWNLOADED, api.getCacheItem(uri).status);
        assertTrue(api.isCached(uri));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // After the download, the service asked AudioCacheSaver to save download.cache.
        assertEquals("download.cache", nextStarted(AudioCacheSaver.class).getStringExtra(extra("FILENAME")));

        // the same URI again is answered from the cache, with no notification
        assertTrue(api.downloadQuietly(uri));
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(extra("TO_PATH")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadRefusedStoppedOrOffline() {
        String page = url("page.html");
        // page.html is served as text/html, and the ERROR message naming that type shows the
        // downloader refused it.
        assertTrue(api.downloadQuietly(page));
        run(FileDownloader.class);
        assertTrue(await("ERROR").getStringExtra(extra("ERROR_MESSAGE")).contains("text/html"));
        assertEquals(ERROR, api.getCacheItem(page).status);
        // FileDownloader's cleanup removed the target file.
        assertFalse(new File(api.getCachedPath(page)).exists());

        String slow = url("slow.mp3");
        assertTrue(api.downloadQuietly(slow));
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // DOWNLOADING means the headers arrived and slow.mp3 is now being held.
        await("DOWNLOADING");
        // destroy sets FileDownloader's stopped flag, and release then lets the held read return
        // so the loop sees the flag.
        downloader.destroy();
        release.countDown();
        waitFor(() -> api.getCacheItem(slow).status == CANCELLED);
        assertFalse(new File(api.getCachedPath(slow)).exists());
        // Neither the target nor the .part file remains.
        assertFalse(new File(service.getTempPath(slow)).exists());

        // a failed download whose cache file was switched away ends too, and can be asked again
        service.switchCache("a.cache", false);
        assertTrue(api.downloadQuietly(page));
        // Switching again before the downloader runs means the ERROR belongs to a cache file that
        // is no longer current.
        service.switchCache("b.cache", false);
        run(FileDownloader.class);
        await("ERROR");
        assertFalse(service.isDownloading(page));
        assertNull(shadowOf(service).getLastForegroundNotification());

        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // With no active network, the CONNECTIVITY_ACTION broadcast makes ConnectivityChecker set
        // its flag to false.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertFalse(api.downloadQuietly(url("chime.mp3")));
        } finally {
            // Restored in finally, because ConnectivityChecker's flag is static and would
            // otherwise carry into later tests.
            shadowOf(connectivityManager).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ConnectivityChecker.isConnected());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        service.switchCache("a.cache", false);
        String uri = url("chime.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Autoplay on, overwrite off, while a.cache is current.
        assertTrue(api.download(uri, false, true, autoplay));
        // b.cache becomes current before the download runs, so the finished download has to be
        // recorded in a.cache through AudioCacheUpdater.
        service.switchCache("b.cache", false);
        run(FileDownloader.class);
        // nextStarted waits for the updater start, which is asked for only after the downloader
        // has finished.
        run(AudioCacheUpdater.class);

        assertEquals(uri, await("DOWNLOADED").getStringExtra(extra("FROM_URI")));
        // Read back from disk, showing the updater wrote the cached flag, the DOWNLOADED status
        // and the file name.
        AudioCacheMap saved = readCacheFile("a.cache");
        assertTrue(saved.isCached(uri));
        assertEquals(DOWNLOADED, saved.getItem(uri).status);
        assertEquals("chime.mp3", saved.getItem(uri).fileName);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void saveWritesCacheFile() throws IOException {
        // Set on the current map, which the saver then writes.
        api.setItemStatus(BELL, DOWNLOADED);
        api.setItemFlag(BELL, true);
        service.onStartCommand(action("SAVE_CACHE").putExtra(extra("FILENAME"), "saved.cache"), 0, 2);
        run(AudioCacheSaver.class);
        assertEquals("saved.cache", await("SAVED").getStringExtra(extra("FILENAME")));
        AudioCacheMap saved = readCacheFile("saved.cache");
        assertTrue(saved.isCached(BELL));
        assertEquals(DOWNLOADED, saved.getItem(BELL).status);

        // nothing changed since
        service.onStartCommand(action("SAVE_CACHE").putExtra(extra("FILENAME"), "saved.cache")
                .putExtra(extra("ONLY_IF_CHANGED"), true), 0, 3);
        // With ONLY_IF_CHANGED and nothing changed since the save, no service start is recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchCacheLoadsFileAndKeepsItemsSetMeanwhile() throws IOException {
        // The file holds BELL as cached.
        writeCacheFile("switch.cache", BELL);
        service.switchCache("switch.cache", false);
        // Set after the switch but before the loader runs, to show the loaded items are added
        // alongside it rather than replacing it.
        api.setItemStatus(CHIME, QUEUED);
        run(AudioCacheLoader.class);
        assertEquals("switch.cache", await("LOADED").getStringExtra(extra("FILENAME")));
        assertTrue(api.isCached(BELL));
        assertEquals(QUEUED, api.getCacheItem(CHIME).status);
    }

    @Test
    public void loadFailsForMissingFileAndWaitsForSave() {
        // The file does not exist, so the loader answers FILE_NOT_FOUND and the test expects the
        // service's ERROR broadcast.
        service.onStartCommand(action("LOAD_CACHE").putExtra(extra("FILENAME"), "missing.cache"), 0, 2);
        run(AudioCacheLoader.class);
        await("ERROR");

        service.onStartCommand(action("SAVE_CACHE").putExtra(extra("FILENAME"), "busy.cache"), 0, 3);
        service.onStartCommand(action("LOAD_CACHE").putExtra(extra("FILENAME"), "busy.cache"), 0, 4);
        Intent save = nextStarted(AudioCacheSaver.class);
        // No loader start is recorded while the save of the same file is outstanding.
        assertNull(shadowOf(app).getNextStartedService());
        // Built directly from the recorded intent, because nextStarted has already consumed it.
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        await("SAVED");
        // The loader is started only once SAVED has arrived.
        assertEquals("busy.cache", nextStarted(AudioCacheLoader.class).getStringExtra(extra("FILENAME")));
    }

    @Test
    public void mergeAndDeleteFoldsFileIntoCurrentCache() throws IOException {
        writeCacheFile("other.cache", BELL);
        api.setItemStatus(CHIME, QUEUED);
        // Started here rather than by the service. The loader only passes MERGE_AND_DELETE back in
        // its broadcast.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(extra("FILENAME"), "other.cache")
                .putExtra(extra("MERGE_AND_DELETE"), true));
        run(AudioCacheLoader.class);
        assertEquals("other.cache", await("LOADED").getStringExtra(extra("FILENAME")));
        // BELL came from the file and CHIME was kept, so the file's items were merged into the
        // current map.
        assertTrue(api.isCached(BELL));
        assertEquals(QUEUED, api.getCacheItem(CHIME).status);
        // The file may still exist when LOADED arrives, hence the wait.
        waitFor(() -> !app.getFileStreamPath("other.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "other.cache"));
        assertNull(AudioCacheService.getCache("other.cache"));
    }
}
