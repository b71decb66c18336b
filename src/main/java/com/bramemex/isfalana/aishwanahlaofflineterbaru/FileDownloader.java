/*
 * Requests run one after another on the IntentService worker thread, in arrival order. Replies
 * copy the request's extras, so the receiver reads FROM_URI, TO_PATH and its own tags back from
 * every reply. The service stops nothing itself; a caller that wants to stop a transfer has no
 * hook here.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches extra.FROM_URI into extra.TO_PATH on its worker thread. It replies DOWNLOADING, then
 * PROGRESS now and then, then DOWNLOADED or ERROR; each reply carries the request's extras. An
 * HTTP error, a failed connection or an answer of a type listed in extra.UNACCEPTABLE_MIME_TYPES
 * is an ERROR, and no partial file is left.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // DOWNLOADING is sent first, even when the file turns out to be present already.
        send(reply(intent, "DOWNLOADING"));
        File file = new File(intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TO_PATH"));
        // An existing target counts as complete and no connection is opened, unless OVERWRITE is
        // true.
        if (file.exists() && !intent.getBooleanExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.OVERWRITE", false)) {
            send(reply(intent, "DOWNLOADED"));
            return;
        }
        HttpURLConnection connection = null;
        try {
            // A null or malformed FROM_URI throws here and ends as ERROR through the catch.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any code of 400 or above becomes an exception
            // whose message starts with the code, for example HTTP 404.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type counts: text/html; charset=utf-8 is cut at the semicolon,
            // trimmed and lower-cased to text/html before the lookup. List entries must therefore
            // be lower case, without parameters.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // An unknown length, reported as -1, becomes 0, so TOTAL_BYTES is 0 when the server
            // sends no length.
            long total = Math.max(connection.getContentLengthLong(), 0L);
            long done = 0;
            // Opening the FileOutputStream truncates an existing file, which is how OVERWRITE
            // replaces it.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long nextProgress = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress is sent after the first chunk, then again once 65536 more bytes
                    // have arrived. With full 16384-byte reads that is every fourth read.
                    if (done >= nextProgress) {
                        sendProgress(intent, done, total);
                        nextProgress = done + 65536;
                    }
                }
            }
            // After the streams close, one last PROGRESS carries the full byte count. This report
            // is sent on every successful download.
            sendProgress(intent, done, total);
            send(reply(intent, "DOWNLOADED"));
        } catch (Exception e) {
            // Removes whatever was written. When OVERWRITE is set, it also removes a file that
            // existed before the request.
            file.delete();
            // ERROR_MESSAGE holds the exception's toString, that is its class name and message.
            send(reply(intent, "ERROR").putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // disconnect runs whenever a connection was opened, whether the download succeeded or
            // failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        send(reply(request, "PROGRESS")
                .putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.PROGRESS_BYTES", done)
                .putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TOTAL_BYTES", total));
    }

    /**
     * putExtras returns the same intent, so callers can chain more putExtra calls on the result.
     */
    private Intent reply(Intent request, String result) {
        Intent intent = new Intent("com.bramemex.isfalana.aishwanahlaofflineterbaru.FileDownloader.broadcast." + result);
        intent.addCategory("android.intent.category.DEFAULT");
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
