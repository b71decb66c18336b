/*
 * Declares what a bound client can call on the cache service, keyed by an item's source URI. It
 * covers setters for an item's progress, status and downloaded flag, and commands that start,
 * queue or delete a download. It also covers queries for an item, its file name and path, and the
 * cache folder.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService may ask of it.
 */
public interface AudioCacheControl {

    /**
     * AudioCacheMap.setStatus calls this each time a status is set, while holding that map's lock,
     * after the new status is stored.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemProgress(String key, int progress);

    void setItemProgressWithStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean downloaded);

    boolean startDownload(String key, boolean overwrite, boolean autoplay,
                          PendingIntent autoplayIntent);

    boolean queueDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isItemLoaded(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    String getCacheDirectory();

    String getItemFilename(String key);
}
