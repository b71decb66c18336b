/*
 * Fills in the item for extra.KEY with the file name taken from extra.PATH, sets its downloaded
 * flag and the DOWNLOADED status, then saves. All of this runs on the worker thread, with the
 * saver's foreground and reply handling. Any exception along the way, from a missing extra to an
 * unreadable file, ends in ERROR.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import android.content.Intent;

import java.io.File;

/**
 * Records a finished download in the cache file it was tagged with (extra.AUDIO_CACHE_FILENAME),
 * which is no longer the current one: the map registered under that name, else the one read from
 * that file, else a new one. The file is written back and SAVED or ERROR replied. Like the saver
 * it runs in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.KEY");
        String path = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.PATH");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so every holder of that map sees the update. A
            // map read from the file, or newly made, only serves to write the file and is then
            // dropped.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the file's name is kept. getPath later joins it with the shared directory, so
            // the right path comes back only for a file directly inside getDirectory().
            cache.setFilename(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // If the map has a listener, setStatus calls it from this worker thread.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        } catch (Exception ignored) {
        }
        reply(intent, "AudioCacheUpdater", result);
    }
}
