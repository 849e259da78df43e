/*
 * All items live in one access-ordered LinkedHashMap. The setters create a missing item through
 * itemFor, so setting anything on an unknown URI adds that item and may push out the eldest. A
 * dropped item starts a DeleteFileTask on its file, and the result reaches deleteListener later on
 * the main thread. A status change calls statusListener at once, while the lock is still held.
 * writeTo and readFrom share one binary layout, and merge copies the other map under that map's
 * own lock.
 */
package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of the audio cache, keyed by URI. It holds at most size items: past that the least
 * recently used one is dropped and its file deleted. The saver, loader and updater use maps off
 * the main thread, so every method that touches the items is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(@NonNull String key, @NonNull String fullPath, boolean success);
    }

    // stands for no map at all
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Assigned from outside the class. setStatus skips it while it is null.
     */
    AudioCacheApi.Listener statusListener;
    /**
     * Read into a local before the null check, because the callback runs later on the main thread,
     * after the field may have changed.
     */
    DeleteCallback deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        deleteListener = deleteCallback;
        // in access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put. With size 3, the fourth distinct key
                // makes size() 4 and drops the entry touched longest ago. A get counts as a touch,
                // so getItem, isCached and getCachedPath all reorder the map.
                if (size() <= size)
                    return false;
                // The path comes from the dropped item. An item without a file name gives an empty
                // path, and deleteFile then does nothing.
                deleteFile(eldest.getKey(), pathOf(eldest.getValue()));
                return true;
            }
        };
    }

    // deletes the file of a dropped item, if it has one, and reports the result to deleteListener
    private void deleteFile(final String key, final String path) {
        // Existence is checked first, so no task starts for an item that was never downloaded.
        if (path.length() > 0 && new File(path).exists()) {
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public void onComplete(boolean resultOK) {
                    DeleteCallback listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(key, path, resultOK);
                }
            }).execute(path);
        }
    }

    // the item, or a new empty one that is not added to the map
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A fresh item spares callers a null check. Changes made to it are not kept, because it is
        // not in the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        // containsKey is not an access, so asking leaves the LRU order alone.
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    // the item, which is made when it is missing
    private CacheItem itemFor(String uri) {
        // Not synchronized itself; only the synchronized setters call it, and they hold the lock.
        // The put here can trigger removeEldestEntry.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(uri);
        // Only a real change notifies: setting QUEUED twice reports once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public synchronized void setStatusProgress(String uri, int progress, CacheItem.CacheStatus status) {
        // Progress is set first, so a listener told of the new status already finds the new
        // progress on the item.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized void setCached(String uri, boolean cached) {
        itemFor(uri).cached = cached;
    }

    public synchronized void setFileName(String uri, String fileName) {
        itemFor(uri).fileName = fileName;
    }

    /**
     * A name for the URI's file, from the last segment of its path, that no file in the cache
     * folder and no other item has yet: "song.mp3", else "song-1.mp3", "song-2.mp3" and so on.
     */
    public synchronized String createFileName(String uri) {
        // For a URI ending in /ring/bell.mp3 this gives bell.mp3. With no usable last segment, the
        // name falls back to audio.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot in the base, so .hidden has no extension and its
        // next name is .hidden-1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String result = name;
        // Counts up from 1 until a name is free. With bell.mp3 and bell-1.mp3 both taken, the
        // result is bell-2.mp3.
        for (int n = 1; isTaken(uri, result); n++)
            result = base + "-" + n + extension;
        return result;
    }

    /**
     * A name is taken if a file of that name exists in the cache folder or another URI's item
     * already claims it. The URI's own item is skipped in the item check, but a file on disk still
     * counts. Iterating entrySet does not reorder the map.
     */
    private boolean isTaken(String uri, String fileName) {
        if (new File(getCachePath(), fileName).exists())
            return true;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName))
                return true;
        }
        return false;
    }

    // the folder of the cached files
    public String getCachePath() {
        // Reads no items, so it takes no lock. The folder depends on the external storage
        // directory at call time.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    // the full path of the URI's file, "" when it has none
    public synchronized String getCachedPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? pathOf(item) : "";
    }

    private String pathOf(CacheItem item) {
        // An item with an empty fileName has no path, and getCachedPath, removeEldestEntry and
        // tempPathOf all treat that as no file.
        return item.fileName.length() > 0 ? new File(getCachePath(), item.fileName).getPath() : "";
    }

    // where FileDownloader writes the URI's file until it is complete
    public String getTempPath(String uri) {
        return tempPathOf(getCachedPath(uri));
    }

    static String tempPathOf(String fullPath) {
        // For /x/AudioCache/bell.mp3 this gives /x/AudioCache/bell.mp3.part. An empty path stays
        // empty. FileDownloader uses the same rule to name its partial file.
        return fullPath.length() > 0 ? fullPath + ".part" : "";
    }

    // other's items go into this map, in place of this map's items under the same keys
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The copy is taken under other's lock and the puts happen under this lock, so the two
        // locks are never held at the same time.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so other's items become the most recently used. Past size,
            // this map's eldest items are dropped and their files deleted. Items found only in
            // this map are kept, and no status listener hears about the replaced statuses.
            items.putAll(otherItems);
        }
    }

    // writes the items, least recently used first
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // Layout: an int count, then for each item its URI, status name, progress, cached flag and
        // file name. Strings use DataOutputStream's modified UTF-8, and writeUTF throws for a
        // string over 65535 encoded bytes.
        out.writeInt(items.size());
        // Iterating entrySet does not reorder, so the file lists least recently used first, and
        // readFrom's puts rebuild the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
        }
        // Flushed but not closed; the caller owns the stream and closes it.
        out.flush();
    }

    // adds the items that writeTo wrote
    public synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // Items are put as they are read. If this map's size is smaller than the writer's, the
        // oldest items read are dropped as newer ones arrive, and their files are deleted. A count
        // of zero or less reads nothing more.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = CacheItem.empty();
            // An unknown status name throws IllegalArgumentException from valueOf. Items read
            // before it stay in the map.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            // An existing key is overwritten by the item from the stream.
            items.put(key, item);
        }
    }
}
