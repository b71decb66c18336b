/*
 * A mutable record with public fields, which AudioCacheMap changes under its own lock and saves
 * field by field; a new one is READY, not downloaded, with progress 0.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

/**
 * One entry of an AudioCacheMap: the name of its file in the map's folder, whether that file is
 * downloaded, the download progress and the item's status.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
