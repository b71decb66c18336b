/*
 * Stores items in an access-ordered LinkedHashMap and creates an item on the first write to its
 * key. Once the size limit is passed it evicts the least recently touched item. Eviction deletes
 * that item's file on a FileDeleteTask and reports through deleteCallback, and every status write
 * is passed to statusListener. save and load share one fixed binary layout, so the two must change
 * together. mergeFrom copies another map's entries into this one.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, keyed by their source URI. It holds at most maxSize items: the
 * least recently used one beyond that is dropped and its file deleted. The helper services read
 * and write maps on their own threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With size 0, every put at once evicts the item just added, so a write through EMPTY never
     * sticks. A new item has no filename, so no file is deleted either.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder that holds the files of every map. AudioCacheService sets it when it is created.
     */
    static String directory = "";

    /**
     * This field is read when a delete ends, not when it starts, so a callback set after the
     * eviction still gets the report. When it is null, nothing is reported.
     */
    DeleteCallback deleteCallback;
    AudioCacheControl.CacheStatusListener statusListener;
    /**
     * Access-ordered: get, and put on an existing key, move that key to the end. The head is
     * therefore always the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument, true, turns on access order. 16 and 0.75 are HashMap's usual initial
        // capacity and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each insertion of a new key. With maxSize 3, adding a fourth key
                // gives size 4 > 3, so the head is dropped.
                if (size() <= maxSize) {
                    return false;
                }
                final String key = eldest.getKey();
                // The path is taken before the entry leaves the map. An item with no filename, or
                // with no file on disk, is dropped with no delete task and no callback.
                final String path = pathOf(eldest.getValue());
                if (path.length() > 0 && new File(path).exists()) {
                    // The delete runs on an AsyncTask thread and its callback arrives on the main
                    // thread, so the file can outlive its item for a short while.
                    new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                            if (callback != null) {
                                callback.onDeleted(key, path, success);
                            }
                        }
                    }).execute(path);
                }
                // The entry is removed whether or not there was a file to delete.
                return true;
            }
        };
    }

    /**
     * Inserts an empty item for a missing key, which can evict the eldest entry. Callers hold the
     * lock, except load, which fills a map no other thread has seen yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A missing item, or one without a filename, yields an empty string rather than null, so
     * callers check the length.
     */
    private String pathOf(CacheItem item) {
        return item == null || item.filename.length() == 0 ? "" : new File(getDirectory(), item.filename).getPath();
    }

    /**
     * containsKey does not count as an access, so unlike getItem it leaves the eviction order as
     * it was.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key gets a fresh CacheItem (READY, progress 0) that is never put in the map, so
     * changing it changes nothing. A hit moves the key to the most recent end.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Goes by the downloaded flag only: the file on disk is not checked.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        return pathOf(items.get(key));
    }

    public synchronized String getFilename(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filename : "";
    }

    /**
     * Not synchronized, because it only reads the static field shared by all maps.
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * A new name on each call, for a file in getDirectory().
     */
    public String generateFilename(String key) {
        // The key is ignored: each call returns a random UUID string, so two calls for one key
        // give different names.
        return UUID.randomUUID().toString();
    }

    /**
     * Each setter creates the item when the key is new. Setting any field on an unknown key
     * therefore adds it and can evict the eldest item.
     */
    public synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * The nested setStatus call re-enters the monitor already held, which Java allows. The
     * listener fires once, with the new progress already in place.
     */
    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * The other map's items are put over this map's own.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies under other's lock, then writes under this one, so no thread holds both locks at
        // once. Only the map is copied: afterwards both maps share the same CacheItem objects.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll counts as insertion, so merged keys beyond maxSize evict this map's least
            // recently used items.
            items.putAll(copy);
        }
    }

    /**
     * Writes the items to the app's private file of that name: the file getFileStreamPath(name)
     * names.
     */
    public synchronized void save(Context context, String name) throws IOException {
        // MODE_PRIVATE replaces any earlier content. try-with-resources closes the stream, which
        // flushes the buffer, on success and on exception alike.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            // Iterating entrySet does not reorder, so items are written from least to most
            // recently used. load inserts them back in that same order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
                // The status is stored by name. Renaming or removing a Status constant makes older
                // files fail in load, where valueOf throws IllegalArgumentException.
                out.writeUTF(item.status.name());
            }
        }
    }

    /**
     * Reads what save wrote under that name into a new map of the service's default size.
     */
    public static AudioCacheMap load(Context context, String name) throws IOException {
        // The new map has no deleteCallback. If the file holds more than defaultCacheSize items,
        // the earliest read are evicted at once, and their files deleted without a report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            // A count of zero or less reads no items. A file shorter than its count ends in
            // EOFException from DataInputStream.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.filename = in.readUTF();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
        }
        return map;
    }
}
