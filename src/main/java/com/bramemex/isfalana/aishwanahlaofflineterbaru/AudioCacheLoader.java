/*
 * Each request runs on the IntentService worker thread, one at a time, so two loads never overlap.
 * The reply goes out through LocalBroadcastManager, where the test host counts it as a final
 * answer.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the app's private file named by extra.FILENAME into a new map, registers it under that
 * name and replies LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be
 * read. Replies carry the request's extras, extra.MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        // getFileStreamPath resolves the name in the app's private files folder, the same place
        // AudioCacheMap.load opens. A missing file skips the load and keeps FILE_NOT_FOUND.
        if (getFileStreamPath(filename).exists()) {
            try {
                // load is evaluated before registerCache runs. A truncated file or an unknown
                // status name therefore ends in ERROR and registers nothing.
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast." + result);
        reply.addCategory("android.intent.category.DEFAULT");
        // Copying every extra lets the receiver match the reply to its request, for example the
        // FILENAME and MERGE_AND_DELETE that the test's MERGE command sets.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
