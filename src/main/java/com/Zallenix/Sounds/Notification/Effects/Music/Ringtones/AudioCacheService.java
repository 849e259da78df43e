/*
 * Keeps a map of downloaded audio files for the active cache name. It starts separate services to
 * download files and to save, load or update cache manifests, and it reports each change to the
 * app through local broadcasts. Requests arrive as intents in onStartCommand or as calls on the
 * binder returned by onBind. The download, saver, loader and updater services answer through the
 * four receivers registered in onCreate, which update the active map, the downloadingUris set and
 * the activeDownloads count. While activeDownloads is above zero the service stays in the
 * foreground; when it reaches zero the map is saved if changeTime is newer than syncTime.
 * savingFilename and loadingFilename block duplicate requests, and a static registry maps manifest
 * filenames to AudioCacheMap objects.
 */
package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the manifest the active map belongs to. Each download request carries it so results
     * can be matched to the active map, and it stands in for a missing FILENAME extra in
     * SAVE_CACHE and LOAD_CACHE requests. In this class it is assigned in switchCache.
     */
    String currentFilename = "";
    /**
     * Filename of the save now running, or empty. startSaver sets it, and it is cleared when the
     * saver reports SAVED, CANCELLED or ERROR for the same name, and in onDestroy. While it is
     * non-empty, loadCache queues loads instead of starting them.
     */
    private String savingFilename;
    /**
     * Filename of the load now running, or empty. While it is set, a second load request for the
     * same name starts nothing.
     */
    private String loadingFilename;
    /**
     * Count of showForegroundNotification calls not yet matched by a finished, cancelled or failed
     * download. Example: two downloads raise it to 2. The first DOWNLOADED broadcast lowers it to
     * 1 and the notification stays. The second lowers it to 0, which triggers saveIfChanged and
     * stopForeground(true). It is clamped at 0, so extra end broadcasts cannot push it below zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock time in milliseconds at which the saver last reported SAVED for the name in
     * savingFilename. hasPendingChanges compares it with changeTime.
     */
    private long syncTime;
    /**
     * Wall-clock time of the last status change in the active map, or of the last load or merge
     * into it. Example: with changeTime 5000 and syncTime 4000 a save is pending; once SAVED
     * arrives at 6000 it no longer is.
     */
    private long changeTime;
    /**
     * Built once by getNotificationBuilder and reused afterwards. Each later setContentText or
     * setProgress call therefore changes the same builder that every following notification is
     * built from.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose downloads this service is tracking. The set is created on the first add and set
     * back to null whenever it empties, so any code that reads it has to check for null, as
     * isDownloading does.
     */
    private Set<String> downloadingUris;
    /**
     * Static registry of maps keyed by manifest filename, created lazily by registerCache as a
     * ConcurrentHashMap. Because it is static it outlives a single service instance. It stays null
     * until the first registration, which is why getCache checks for null.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast sent and every receiver registered here goes through this
     * LocalBroadcastManager, so only receivers in the same process hear them.
     */
    LocalBroadcastManager broadcastManager;
    private String queuedLoadName = "";  // if not blank, this will be loaded as soon as the save process completes

    // the size passed to every new cache map
    static int getDefaultCacheSize() {
        return 1024;
    }

    // reports the result of deleting a file from the cache
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(@NonNull String key, @NonNull String fullPath, boolean success) {
            // key is the item's URI and fullPath its file. On failure the ERROR broadcast carries
            // the key as FILE and a message naming the path.
            if (success)
                broadcastDeleted(key,fullPath);
            else
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, fullPath));
        }
    };
    /**
     * The active map. It is built at construction with deleteListener, which is declared above and
     * so is already set. statusListener is declared further down and is still null when this
     * initializer runs, so onCreate attaches it. onDestroy sets this field to null, which is why
     * the public getters check it.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(),deleteListener);

    // a registry of cache maps, so they can be stored or retrieved by filename.
    public static void registerCache(String filename, @Nullable AudioCacheMap cacheMap) {
        // A null or empty filename is ignored. A null map removes the entry instead of storing it,
        // since ConcurrentHashMap does not accept null values.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null when the name is null or empty, when nothing has been registered yet, or
        // when no map is stored under that name. switchCache takes null as the signal to make a
        // fresh map and load it from file.
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            result = cacheMaps.get(filename);
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new AudioCacheBinder built with this service instance.
        return new AudioCacheBinder<>(this);
    }

    // get the flag that indicate whether a file could not be found last time it tried.
    @SuppressWarnings("WeakerAccess")
    static boolean isNotFound(Context context, @NonNull String filePath) {
        // Reads the flag set by markNotFound from the private preferences file named
        // AudioCacheService. The key is the path with a notfound_ prefix, so a path of tones.dat
        // reads the key notfound_tones.dat. An empty path, or a path that was never marked, gives
        // false.
        boolean result = false;
        if (filePath.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean("notfound_".concat(filePath), false);
        }
        return result;
    }

    // this remembers when a file could not be found last time it tried.
    private static void markNotFound(Context context, String filePath) {
        // Null or empty paths are ignored. The flag is written with apply, which updates the
        // in-memory preferences at once and writes to disk in the background, so an isNotFound
        // call made right after already sees true.
        if (filePath != null && filePath.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putBoolean("notfound_".concat(filePath), true);
                    prefsEdit.apply();
                }
            }
        }
    }

    // calls on the AudioCacheSaver to save the cache
    final void saveFile(String filename) {
        // Always passes the active map. When cache is null, startSaver does nothing.
        startSaver(filename, cache);
    }

    // start the service that saves the cache.
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Nothing starts for a null or empty filename, for a null map, or while the same filename
        // is already being saved. A different filename replaces savingFilename and starts a second
        // save.
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this,AudioCacheSaver.class);
                // The map is registered under the filename before the saver starts, so getCache
                // can find it by that name.
                registerCache(filename, cacheMap);
                saveIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                // savingFilename is set before the service starts. Until the saver reports back,
                // loadCache queues loads and a repeated save of this name is skipped.
                savingFilename = filename;
                // ContextCompat.startForegroundService calls startForegroundService on Android O
                // and later, and startService on earlier versions.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    // calls on the AudioCacheLoader to load the cache.
    final void loadCache(String filename) {
        // A null or empty filename is ignored.
        if (filename != null && filename.length() > 0) {
            // Repeated requests for a load already running are ignored. loadingFilename is cleared
            // by the loader receiver. While a save is in flight, the name waits in queuedLoadName.
            if (savingFilename != null && savingFilename.length() > 0)
                queuedLoadName = filename;
            else if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this,AudioCacheLoader.class);
                loadIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                loadingFilename = filename;
                // The loader is started with startService, not as a foreground service as the
                // saver is.
                startService(loadIntent);
                // Clears the queue when this call is itself the queued load, as happens when the
                // saver receiver replays it.
                if (filename.equals(queuedLoadName))
                    queuedLoadName = "";
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager has to be set before the receivers below are registered and before
        // any broadcast method runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // some notification channels must be created with the Oreo API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id audio_cache must match the id passed to NotificationCompat.Builder in
            // getNotificationBuilder for the download notice to use these settings. Low
            // importance, no lights, no vibration, no badge and secret lockscreen visibility keep
            // the progress notice quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null or EMPTY map is replaced, so a real map is active after onCreate. The status
        // listener is attached here because its field initializer runs after the one for cache.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, which prevents a double
        // registration. This filter takes the DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and
        // ERROR broadcasts of FileDownloader.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Saving and loading state start out empty when the matching receiver is registered,
            // so no leftover name can block the first save or load.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }

        // Results of AudioCacheUpdater, which records downloads forwarded by
        // FileDownloaderReceiver for a cache other than the active one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is compared with equals, so the intent has to carry an action. Each action is
        // handled in one branch. START and SET_ITEM only make sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // Without a FILENAME extra the save goes to currentFilename. If both are empty,
            // saveFile passes the empty name on and startSaver does nothing.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            // ONLY_IF_CHANGED turns the request into a conditional save that runs only when
            // changeTime is newer than syncTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges())
                saveFile(filename);
        } else if (action.equals("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            // Uses the same filename fallback as the save branch. The load is queued if a save is
            // running.
            loadCache(filename);
        } else if (action.equals("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            // DOWNLOAD reads the source URI, the overwrite and autoplay flags, and an optional
            // PendingIntent to send when the file arrives. It then takes the same path as a
            // download call made through the binder.
            download(uri,overwrite,autoplay,autoplayIntent);
        } else if (action.equals("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            // DELETE removes the cached file for the given URI. The return value of deleteCache is
            // not used here.
            deleteCache(uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service for
        // this start unless new start intents are delivered.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;  // will cause onRebind to be called before the next bind call.
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can reach a handler after cache is set
        // to null below. Clearing savingFilename here also keeps the final save from being skipped
        // as a repeat of a save that is still marked as running.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save has to come before cache is set to null, because startSaver ignores a
        // null map.
        saveIfChanged();

        if (cache != null) {
            // Detaching the listeners stops a map that stays in the static registry from calling
            // back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    private void saveIfChanged() {
        // Saves to currentFilename only when hasPendingChanges is true. It runs from onDestroy and
        // whenever activeDownloads drops to zero, so a batch of downloads is saved once, at its
        // end.
        if (hasPendingChanges())
            startSaver(currentFilename, cache);
    }

    // events from the map itself
    private AudioCacheApi.Listener statusListener = new AudioCacheApi.Listener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus newStatus) {
            // Each status change moves changeTime forward so the next saveIfChanged writes the
            // map. The change is then broadcast and passed on to listener when one is set.
            changeTime = System.currentTimeMillis();
            broadcastStatusChange(uri,newStatus);
            if (listener != null)
                listener.onStatusChanged(uri, newStatus);
        }
    };

    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri))
            return true;  // downloading already - let's assume it worked.
        // Returns false for a null map or a null or empty URI. Unless overwrite is set, a URI that
        // the map marks as cached is served from disk when its file exists, with status READY and
        // an ALREADY_IN_CACHE broadcast. If the file is missing, the method falls through to a new
        // download.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                String fullPath = cache.getCachedPath(fromUri);
                File localFile = new File(fullPath);
                if (localFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri,fullPath);
                    return true;  // the file was in cache already
                }
            }
            // With no connection nothing is queued and the method returns false.
            if (ConnectivityChecker.isConnected()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // make sure the folder structure exists before adding any files.
                File localPath = new File(cache.getCachePath());
                localPath.mkdirs();
                // A new file name is created and stored for the URI before the intent is built, so
                // the TO_PATH read from getCachedPath points at that new file.
                String newFileName = cache.createFileName(fromUri);
                cache.setFileName(fromUri, newFileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cache.getCachedPath(fromUri));
                downloadIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this same extra from the downloader's broadcasts to
                // tell whether a result belongs to the active map or to another cache.
                downloadIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always receives OVERWRITE false, whatever the overwrite argument
                // was. That argument only decides whether the cache check above is skipped.
                downloadIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                ArrayList<String> badMimes = new ArrayList<>();
                badMimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                startService(downloadIntent);
                // The shared builder gets empty content text. showForegroundNotification then
                // counts the download and puts the service in the foreground.
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification foreNotice = builder.setContentText("").build();
                showForegroundNotification(foreNotice);
                // The URI is tracked only after the request is sent, so a later call for the same
                // URI returns early at the isDownloading check.
                addDownloading(fromUri);
                return true;
            }
        }
        return false;
    }

    // add new URI to the set of URIs being downloaded.
    private void addDownloading(String newUri) {
        // ArraySet ignores duplicates, so a DOWNLOADING broadcast can add a URI that is already
        // tracked without changing the set.
        if (downloadingUris == null)
            downloadingUris = new ArraySet<>();
        downloadingUris.add(newUri);
    }

    // check the set of URIs being downloaded.
    final boolean isDownloading(String uri) {
        // Returns false for a null URI, and also while the set is null, which is its state
        // whenever no download is tracked.
        return (downloadingUris != null && uri != null && downloadingUris.contains(uri));
    }

    @Override
    public boolean downloadQuietly(String fromUri) {
        // Downloads without overwrite, autoplay or a PendingIntent. A cached file that is still on
        // disk is reported instead of being fetched again.
        return download(fromUri,false, false, null);
    }

    @Override
    public boolean deleteCache(final String fromUri) {
        // Returns false unless there is a map, a non-empty URI, a connection and a cached entry.
        // Otherwise it returns true at once, before any file is removed, and the outcome arrives
        // later as a DELETED or ERROR broadcast.
        if (cache != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected() && cache.isCached(fromUri)) {
            final String path = cache.getCachedPath(fromUri);
            // An empty cached path changes nothing, but the method still returns true.
            if (path != null && path.length() > 0) {
                File localFile = new File(path);
                if (localFile.exists()) {
                    // DeleteFileTask removes the file. Its callback reads the cache field when it
                    // runs, so it updates whichever map is active at that moment.
                    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public void onComplete(boolean resultOK) {
                            if (resultOK) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri,path);
                            }
                            else
                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteFileTask.execute(path);
                }
                else {
                    // When the file is already gone, the entry is marked not cached and READY at
                    // once, with no DELETED broadcast.
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        // Before onCreate and after onDestroy, while cache is null, these getters return
        // CacheItem.empty(), false or an empty string instead of throwing.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return cache != null && cache.hasItem(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public String getCachedPath(String fromUri) {
        return cache != null ? cache.getCachedPath(fromUri) : "";
    }

    // return the path for a file that is being downloaded
    public String getTempPath(String fromUri) {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    private boolean hasPendingChanges() {
        // Both times start at 0, so nothing is pending until the first status change or load sets
        // changeTime.
        return changeTime > syncTime;
    }

    @Override
    public String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        // This write and the setters below go to the map that is active at call time, and they are
        // dropped while cache is null.
        if (cache != null)
            cache.setProgress(uri,progress);
    }

    @Override
    public void setItemStatusProgress(String uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setStatusProgress(uri, progress, status);
    }

    @Override
    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setStatus(uri,status);
    }

    @Override
    public void setItemFlag(String uri, boolean flag) {
        // The flag set here is the map's cached mark, the same one that download reads and
        // deleteCache clears.
        if (cache != null)
            cache.setCached(uri,flag);
    }

    final void switchCache(String filename, boolean mergeExisting) {
        // With no map registered under filename, a fresh empty map becomes active at once and a
        // load from the file is started. The LOADED result later reaches the loader receiver,
        // which calls this method again with mergeExisting true.
        AudioCacheMap existingCache = getCache(filename);
        if (existingCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            // loadCache runs before currentFilename changes. The LOADED handler runs later and
            // compares the name with currentFilename, which by then is this filename.
            loadCache(filename);
        } else {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;
            // Merging is skipped when the registered map is already the active one or when no map
            // is active. The previously active map leaves this field but stays in the registry
            // under any name it was registered with.
            if (mergeExisting && cache != null && existingCache != cache) {
                existingCache.merge(cache);  // merge the current cache into the existing map
            }
            cache = existingCache;
        }
        // currentFilename is set last in both branches, after cache already points at the map for
        // that name.
        currentFilename = filename;
    }

    /**
     * Optional client listener that statusListener forwards changes to. It is null unless it is
     * set.
     */
    private Listener listener;

    private void showForegroundNotification(Notification notification) {
        // track the number of startForeground calls.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder uses the audio_cache channel created in onCreate, the system download icon
        // and the ongoing flag. It alerts only once, so progress updates stay silent.
        if (notificationBuilder == null)
            notificationBuilder =
                new NotificationCompat.Builder(
                        getApplicationContext(),"audio_cache"
                )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The status is sent as its enum name. The FILE extra carries the string passed as filename,
     * which statusListener fills with the item URI.
     */
    private void broadcastStatusChange(@NonNull String filename, CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS",status.name());
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILE",filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * The DELETED, DOWNLOADED, DOWNLOADING and ALREADY_IN_CACHE broadcasts all carry the source
     * URI as FROM_URI and the local file as TO_PATH.
     */
    final void broadcastDeleted(@NonNull String fromUri, @NonNull String fullPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",fromUri);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH",fullPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastDownloaded(@NonNull String fromUri, @NonNull String fullPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",fromUri);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH",fullPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Sends ERROR with an empty FILE and no message. broadcastErrorFor sends both a message and a
     * FILE, and broadcastErrorMessage sends a message with no FILE extra, so receivers must allow
     * for either extra being missing or empty.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILE","");
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastErrorFor(@NonNull String filename, @NonNull String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILE",filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * CANCELLED and LOADED use the FILENAME extra for the manifest name, not FILE.
     */
    final void broadcastCancelled(@NonNull String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastLoaded(@NonNull String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void broadcastAlreadyInCache(@NonNull String fromUri, @NonNull String fullPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",fromUri);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH",fullPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // receivers for messages from other services
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // the cache file that started the download; it tells whether the active cache is the one getting the updates.
            String downloadCacheFilename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // A broadcast with no AUDIO_CACHE_FILENAME extra is never for the current cache. Its
            // URI is then handled only when the active map already has an item for it.
            boolean forCurrentCache = downloadCacheFilename != null && downloadCacheFilename.equals(currentFilename);
            if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentCache || cache.hasItem(uri))) {
                    String fullPath = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // This also adds the URI to downloadingUris, so a URI not added by download()
                    // becomes tracked here as well. activeDownloads is raised only in
                    // showForegroundNotification.
                    addDownloading(uri);
                    broadcastDownloading(uri,fullPath);
                }
            }
            if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrentCache || cache.hasItem(uri)) {
                        String fullPath = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        cache.setCached(uri, true);  // entire item is available now
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        // Autoplay sends the PendingIntent that came with the request. A
                        // CanceledException, thrown when that intent has been cancelled, is
                        // ignored, so the download is still recorded.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // wasDownloading has to be read before the URI is removed from the set on
                        // the next lines; afterwards isDownloading would always be false.
                        boolean wasDownloading = forCurrentCache || isDownloading(uri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        broadcastDownloaded(uri,fullPath);
                        // Only counted downloads lower activeDownloads. When the count reaches 0,
                        // the map is saved if changed and the foreground notification is removed.
                        if (wasDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the active map also holds the URI, the block above has already updated
                    // it, so such a download is recorded in both places.
                    if (!forCurrentCache) {
                        // the download belongs to another cache, so the AudioCacheUpdater records it there.
                        String fullPath = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // Forwarding needs the cache filename, the URI and the path. The updater
                        // intent copies every extra of the downloader broadcast and adds KEY and
                        // PATH, which AudioCacheUpdaterReceiver reads when the updater reports
                        // back.
                        if (downloadCacheFilename != null && !downloadCacheFilename.isEmpty() && uri != null && !uri.isEmpty() && fullPath != null && !fullPath.isEmpty()) {
                            Intent newIntent = new Intent("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            newIntent.putExtras(intent.getExtras());
                            newIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", downloadCacheFilename);
                            newIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", uri);
                            newIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", fullPath);
                            // Started as a foreground service, as the saver is.
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }
            if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentCache || cache.hasItem(uri))) {
                    // PROGRESS only updates the notification and does not set progress on the map.
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                    String fullPath = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    // Only the last part of the path is shown: /files/audio/bell.ogg becomes
                    // bell.ogg. A backslash is tried when no slash is found, and a path with
                    // neither is shown whole.
                    String fileName = "";
                    if (fullPath != null) {
                        fileName = fullPath;
                        int slashPosition = fileName.lastIndexOf('/');
                        if (slashPosition < 0)
                            slashPosition = fileName.lastIndexOf('\\');
                        if (slashPosition >= 0)
                            fileName = fileName.substring(slashPosition + 1);
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The long byte counts are cast to int for setProgress. The new notice
                    // replaces the foreground one because it uses the same id.
                    Notification notice = builder.setContentText(fileName).setProgress((int)total,(int)progress,false).build();
                    notificationManager.notify(R.id.audio_download_notification, notice);
                }
            }
            if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The status changes in a map that holds the URI, even when the download was
                    // not counted here. Only counted downloads decrement activeDownloads.
                    if (forCurrentCache || cache.hasItem(uri))
                        cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    if (forCurrentCache || isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrentCache || cache.hasItem(uri))
                        cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with broadcastErrorMessage.
                    // Without one, broadcastError sends an ERROR with an empty FILE.
                    if (message != null && message.length() > 0)
                        broadcastErrorMessage(message);
                    else
                        broadcastError();
                    // As with cancellation, the set and the count change only for downloads that
                    // this service counted or tracks.
                    if (forCurrentCache || isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    final void broadcastDownloading(@NonNull String fromUri, String fullPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH",fullPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(@NonNull String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE",errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Acts only on results whose FILENAME equals savingFilename. A late result for an earlier
     * save, replaced by a save of another name, is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // syncTime takes the arrival time of SAVED, so hasPendingChanges stays false
                    // until the next status change or load.
                    syncTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // savingFilename has to be cleared before the queued load starts; otherwise
                    // loadCache would queue the name again instead of starting it.
                    savingFilename = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        // The queue is cleared even when loadCache skipped the start because that
                        // name was already loading.
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves syncTime unchanged, so the map still counts as
                    // changed and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save sends a plain ERROR with no file name and also leaves syncTime
                    // unchanged.
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * A MERGE_AND_DELETE result folds another manifest's map into the active name. A plain result
     * completes a load that loadCache started.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean doingMergeAndDelete = intent.getBooleanExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",false);
                    if (doingMergeAndDelete) {
                        boolean successfulDelete = false;
                        // The merge path acts only for a filename other than currentFilename that
                        // has a map registered under it. In any other case nothing is changed or
                        // broadcast.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap existingCache = getCache(filename);
                            if (existingCache != null) {
                                existingCache.deleteListener = deleteListener;
                                existingCache.statusListener = statusListener;
                                if (existingCache != cache && cache != null) {
                                    existingCache.merge(cache);  // merge the current cache into the loaded map
                                }
                                // The merged map becomes active and is registered under
                                // currentFilename, so later saves write it to the active manifest
                                // name.
                                cache = existingCache;
                                registerCache(currentFilename, cache);
                                // delete the manifest file of the merged cache
                                File manifestFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The file is deleted in the background, and the result
                                // of the delete is not checked.
                                String manifestPath = manifestFile.getAbsolutePath();
                                if (manifestFile.exists()) {
                                    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onComplete(boolean resultOK) {
                                        }
                                    });
                                    deleteFileTask.execute(manifestPath);
                                }
                                // After this, isNotFound reports true for the old name and
                                // getCache returns null for it.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                successfulDelete = true;
                            }
                        }
                        if (successfulDelete) {
                            // Setting changeTime makes hasPendingChanges true, so the merged map
                            // is written at the next saveIfChanged.
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // A plain LOADED is handled only for the current name. switchCache with
                        // mergeExisting true adopts the map registered under it and merges the
                        // previously active map into it when the two differ.
                        switchCache(filename, true);
                        if (filename.equals(queuedLoadName))
                            queuedLoadName = "";
                        changeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A cancelled load is reported only when it matches loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean doingMergeAndDelete = intent.getBooleanExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",false);
                // A merge source that does not exist is only marked not found, with no broadcast.
                if (doingMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean doingMergeAndDelete = intent.getBooleanExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",false);
                // Errors during a merge are not reported. Plain load errors are reported as an
                // ERROR with no file name when they match loadingFilename.
                if (!doingMergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded to
     * another cache.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The flags build on each other: SAVED sets all three, CANCELLED sets cancel and
            // error, and ERROR sets only error. Because the branches are tested in the order
            // saving, cancel, error, each action still runs exactly one branch.
            boolean saving = "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action);
            boolean cancel = saving || "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action);
            boolean error = cancel || "com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action);
            if (saving) {
                String key = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    // The autoplay flag and PendingIntent are read and sent the same way as in
                    // FileDownloaderReceiver, and a cancelled intent is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // When the key is tracked here, this result ends a counted download: the key
                    // leaves the set and activeDownloads drops, with a save and a stop of the
                    // foreground at 0. In both cases DOWNLOADED is broadcast with the key and
                    // path.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (cancel) {
                String key = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only settles the tracked state and sends no broadcast.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (error) {
                String key = intent.getStringExtra("com.Zallenix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update is handled like a cancelled one: the tracked key and the
                    // count are settled, and no error is broadcast.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
