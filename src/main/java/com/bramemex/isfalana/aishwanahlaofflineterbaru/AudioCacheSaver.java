/*
 * This saver and its subclass AudioCacheUpdater both do their work in onHandleIntent on one worker
 * thread, in arrival order. Both finish through reply, which broadcasts the result and leaves the
 * foreground. save holds the map's own lock, so other threads writing to that map wait until the
 * file is written.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under extra.FILENAME to the app's private file of that name and
 * replies SAVED, or ERROR when it cannot. It is started with startForegroundService, so it enters
 * the foreground at once and leaves it when the file is written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs here on the main thread, before the request is queued, because a
        // service started with startForegroundService must call it soon after starting. The
        // notification uses the audio_cache channel, which the tests expect the service to have
        // created.
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME");
        // findCache gives null for a name nothing has registered; this ends in ERROR without
        // touching any file.
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "ERROR";
        try {
            if (cache != null) {
                cache.save(this, filename);
                result = "SAVED";
            }
        } catch (Exception ignored) {
        }
        reply(intent, "AudioCacheSaver", result);
    }

    /**
     * Sends the reply with every extra of the request, then leaves the foreground.
     */
    final void reply(Intent request, String sender, String result) {
        Intent intent = new Intent("com.bramemex.isfalana.aishwanahlaofflineterbaru." + sender + ".broadcast." + result);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // stopForeground(true) also removes the notification. It runs after every request, whether
        // or not others are still queued.
        stopForeground(true);
    }
}
