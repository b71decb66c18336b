/*
 * An AsyncTask instance runs only once, so AudioCacheMap creates a new task for each evicted file.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the callback on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface TaskCallback {
        void onComplete(boolean success);
    }

    private final TaskCallback callback;

    public FileDeleteTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false for a missing file or a non-empty
        // folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
