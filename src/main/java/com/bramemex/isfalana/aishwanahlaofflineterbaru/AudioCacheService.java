/*
 * Runs an Android service that keeps a map of audio cache items keyed by source URI, downloads
 * missing audio through the FileDownloader service, and has the map written and read by the
 * AudioCacheSaver and AudioCacheLoader services. Callers reach it by binding or by start intents
 * whose actions onStartCommand dispatches. Replies from the helper services come back as local
 * broadcasts to four inner receivers, which update the current map and the shared state
 * (pendingDownloads, activeDownloads, savingFilename, loadingFilename, queuedFilename and the
 * change and save timestamps), then relay each outcome as an AudioCache.broadcast action. Each
 * download that is started raises a foreground-notification count, and each reply that releases it
 * lowers the count. When the count reaches zero the map is saved if it changed and the foreground
 * state ends. A load requested while a save is running is queued and starts once the saver
 * replies.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most AudioCacheControl accessors delegate to currentCache and return an empty value, false or
 * CacheItem.empty() when it is null, which is the state left by onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheControl{

    /**
     * Name of the cache file that currentCache belongs to. Download replies compare their
     * AUDIO_CACHE_FILENAME extra with it to decide whether they belong to this map. It stays empty
     * until selectCache runs.
     */
    String currentFilename = "";
    /**
     * Non-empty while a saver run for this name is outstanding. startSaver will not start a second
     * save of the same name, and saver replies carrying any other name are ignored.
     */
    private String savingFilename;
    /**
     * A load that was deferred because a save was running. It holds only one name: a later request
     * replaces an earlier one. It is started and cleared when the saver replies SAVED, CANCELLED
     * or ERROR.
     */
    private String queuedFilename = "";
    /**
     * Guards against starting a second load of the same name. It is cleared by LOADED, CANCELLED,
     * FILE_NOT_FOUND and ERROR replies.
     */
    private String loadingFilename;

    /**
     * The key goes out in the FROM_URI extra and the path in TO_PATH. The failure message is
     * formatted with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * deleteCallback is declared above, so it is already set when this initializer runs.
     * cacheItemListener is declared further down and is still null here, so onCreate attaches the
     * listener instead.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Static, so it outlives any one service instance. It maps a cache file name to its map. It is
     * created lazily by registerCache and is a ConcurrentHashMap, so lookups through the public
     * findCache need no extra locking.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    LocalBroadcastManager localBroadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts foreground-notification starts that no reply has released yet. Each handler that
     * releases a pending key decrements it. At zero or below it is reset to 0, the map is saved if
     * it changed, and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight. The set is created lazily and set back to null whenever it
     * empties, so null means that none are pending. isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so every progress update rebuilds the same notification and posts it
     * under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * When non-null, it receives every status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private AudioCacheControl.CacheStatusListener statusListener;
    /**
     * Set when a SAVED reply arrives, to the time that save started, so changes made while the
     * saver writes stay unsaved; hasChangedSinceSave compares lastChangeMillis against it.
     */
    private long lastSavedMillis;
    /**
     * Wall-clock time of the last startSaver call. The SAVED handler copies it into
     * lastSavedMillis.
     */
    private long saveStartedMillis;
    /**
     * Stamped by every status change from the map and by each successful load. Example: a change
     * at 1000, a save started at 1500, a change at 1700, then SAVED sets lastSavedMillis to 1500;
     * 1700 > 1500, so the map still counts as changed.
     */
    private long lastChangeMillis;

    /**
     * Size handed to every AudioCacheMap that this service creates itself. What it limits is up to
     * AudioCacheMap.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The count is raised before startForeground and must be matched by exactly one decrement in a
     * reply handler. Otherwise it never returns to zero and stopForeground is never reached.
     * Repeated calls reuse one notification id, so they update one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored. A null cache removes the entry for the name instead of
     * storing null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Stores the boolean notfound_<filename> as true in the private "AudioCacheService"
     * preferences. apply() writes asynchronously. An empty or null name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before the saver starts, so findCache returns it for that
     * name. The saver runs as a foreground service. Starting a save for a different name replaces
     * savingFilename, so replies for the earlier name then fail the match in
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartedMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheRegistry != null ? cacheRegistry.get(filename) : null;
        }
        return null;
    }

    /**
     * Used at the end of each batch of downloads and in onDestroy. It saves under currentFilename,
     * so nothing starts while that name is still empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Saves the current map under the given name, even if it differs from currentFilename.
     * startSaver also registers the map under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * These setters delegate to the current map and do nothing once onDestroy has cleared it. Any
     * status change they cause reaches cacheItemListener.
     */
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemProgressWithStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Sent when startDownload finds the key cached with its file present, carrying the key in
     * FROM_URI and the path in TO_PATH.
     */
    private void notifyAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI", key);
        intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The comparison is strict, so a change stamped at the same millisecond as the save start
     * counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Used both when the downloader reports this map's key done and when the updater reports a key
     * saved into another cache file.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI", key);
        intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The "audio_cache" channel is created in onCreate on API 26 and later. The notification is
     * ongoing and alerts only once, so progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Makes the named map current. If no map is registered under the name, a new empty map is
     * registered and a load is started, and items stay empty until LOADED arrives. If a map is
     * registered, this service's callbacks are attached to it. With mergeAndDelete, the entries of
     * the previous current map are merged into it first.
     */
    final void selectCache(String filename, boolean mergeAndDelete) {
        AudioCacheMap audioCacheMap = findCache(filename);
        if (audioCacheMap == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCache.statusListener = cacheItemListener;
            registerCache(filename, currentCache);
            startLoad(filename);
        } else {
            // The registered map may have been created without this service's callbacks, so they
            // are set here for delete results and status changes to reach this service.
            audioCacheMap.deleteCallback = deleteCallback;
            audioCacheMap.statusListener = cacheItemListener;
            // The identity check avoids merging a map into itself when the registered map is
            // already current.
            if (mergeAndDelete && currentCache != null && audioCacheMap != currentCache) {
                audioCacheMap.mergeFrom(currentCache);
            }
            currentCache = audioCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a
     * download was started. Returns false for an empty key, no map or no connectivity.
     * An overwrite request skips the already-cached shortcut.
     */
    public final boolean startDownload(String key, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in flight is not started again. The call reports true and leaves the
        // status alone.
        if (isPending(key)) {
            return true;
        }
        if (currentCache != null && key != null && key.length() > 0) {
            // A cached entry whose file has vanished falls through and downloads again.
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getPath(key);
                if (new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    notifyAlreadyInCache(key, path);
                    return true;
                }
            }
            // Without connectivity nothing changes and the call returns false.
            if (ConnectivityChecker.isAvailable()) {
                // Setting QUEUED goes through cacheItemListener, which stamps lastChangeMillis and
                // broadcasts the status before any download starts.
                currentCache.setStatus(key, CacheItem.Status.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                // The result of mkdirs is not checked; an existing directory is fine.
                cacheDir.mkdirs();
                // The new filename is stored on the item before the path is read for TO_PATH.
                String filename = currentCache.generateFilename(key);
                currentCache.setFilename(key, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI", key);
                intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TO_PATH", currentCache.getPath(key));
                intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUTOPLAY", autoplay);
                // Replies echo this name back, which lets FileDownloaderReceiver tell whether a
                // finished download belongs to the current map even after another cache file has
                // been selected.
                intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Counted only for a download that is started, so that its reply releases it.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The downloader is started as a plain service while this service holds the
                // foreground notification.
                this.startService(intent);
                // The key is marked pending only after the start, so a second request for the same
                // key returns early at the isPending check.
                trackPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Sent both by the map's delete callback and by a completed deleteItem, with the key in
     * FROM_URI and the path in TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI", key);
        intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries only the cache file name in FILENAME.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations, with the name in FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE. Used for saver and loader failures
     * and for download errors that have no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * False when nothing is pending or the key is null.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The set is re-created here after the reply handlers have nulled it on emptying.
     */
    private void trackPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A plain enqueue: the cached shortcut applies and there is no autoplay.
     */
    public final boolean queueDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true once a cached key is handled, whether or not its file existed, and false for an
     * empty key, no map or an uncached key. An empty path returns true without changing anything.
     */
    public final boolean deleteItem(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (currentCache.isCached(key)) {
                final String path = currentCache.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Deletion runs asynchronously. The method has already returned true
                        // before the callback runs, and the item is reset only if the delete
                        // succeeded.
                        new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(key, false);
                                    currentCache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the item is reset at once and no DELETED
                        // broadcast is sent.
                        currentCache.setDownloaded(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isItemLoaded(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * The path, directory and filename getters return "" when no map is current.
     */
    public final String getCachePath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final String getItemFilename(String key) {
        if (currentCache != null) {
            return currentCache.getFilename(key);
        }
        return "";
    }

    /**
     * Sets only the downloaded flag; the status is left as it is.
     */
    public final void setItemFlag(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Each bind gets a new binder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new CacheServiceBinder<>(this);
    }

    /**
     * This must run before any download starts: it supplies the application context to
     * ConnectivityChecker and sets the static AudioCacheMap.directory that generated paths are
     * built in.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.context = getApplicationContext();
        // Uses the app-private "audio" directory, which getDir creates if it is missing.
        AudioCacheMap.directory = getDir("audio", Context.MODE_PRIVATE).getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Keeps the map from the field initializer unless it is null or the shared EMPTY map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Attached here because cacheItemListener was still null when the field initializer built
        // the map.
        currentCache.statusListener = cacheItemListener;
        // Each receiver is registered only if its field is null, and onDestroy nulls the fields,
        // so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.FileDownloader.broadcast.DOWNLOADED"
            );
            intentFilter.addAction(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.FileDownloader.broadcast.DOWNLOADING"
            );
            intentFilter.addAction(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.FileDownloader.broadcast.PROGRESS"
            );
            intentFilter.addAction(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.FileDownloader.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.FileDownloader.broadcast.ERROR"
            );
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.SAVED"
            );
            intentFilter.addAction(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.ERROR"
            );
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, intentFilter);
            // The start state is that no save is outstanding, which onStartCommand and the saver
            // receiver test for as a non-empty name.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.LOADED"
            );
            intentFilter.addAction(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
            );
            intentFilter.addAction(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.ERROR"
            );
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
            // The start state is that no load is outstanding.
            loadingFilename = "";
        }
        // Receives the replies from AudioCacheUpdater, which FileDownloaderReceiver starts for
        // downloads recorded in another cache file.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.SAVED"
            );
            intentFilter.addAction(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.ERROR"
            );
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * The receivers go first, and savingFilename is reset with the saver receiver. The final
     * saveIfChanged is then not blocked by an outstanding save of the same name. Its reply can no
     * longer be received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This runs while currentCache is still set. The map is detached and cleared only
        // afterwards, so the save still has a map to register.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM are accepted but change nothing, and unknown actions are ignored.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.action.START")) {
            if (action.equals("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME");
                // An empty FILENAME falls back to currentFilename. If both are empty, startSaver
                // ignores the request.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // Without ONLY_IF_CHANGED, the map is saved even when nothing has changed since
                // the last save.
                if (!intent.getBooleanExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // A load asked for while a save runs waits for the save's end.
                if (savingFilename != null && savingFilename.length() > 0) {
                    // Only the latest deferred name is kept.
                    queuedFilename = filename;
                } else {
                    startLoad(filename);
                }
            } else if (!action.equals("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.action.DOWNLOAD")) {
                    // The parameters come straight from the extras. A missing FROM_URI gives a
                    // null key, and startDownload then returns false.
                    startDownload(
                            intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI"),
                            intent.getBooleanExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT")
                    );
                } else if (action.equals("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }
    /**
     * Ignores an empty name and a name whose load is already outstanding. Clearing a matching
     * queued name keeps the saver receiver from starting the same load again. The loader is
     * started as a plain service.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Every status change from a map this listener is attached to stamps lastChangeMillis, which
     * makes the next saveIfChanged write the map. It then broadcasts STATUS_CHANGE, with the key
     * in FILE and the enum name in STATUS, before forwarding to statusListener.
     */
    private AudioCacheControl.CacheStatusListener cacheItemListener = new AudioCacheControl.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILE", key);
            intent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.STATUS", status.name());
            localBroadcaster.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A reply is handled for the current map when its AUDIO_CACHE_FILENAME equals currentFilename
     * or the current map already contains the key. Replies that pass also release the foreground
     * count when the name matched or the key was pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUDIO_CACHE_FILENAME");
            boolean filenameMatch = filename != null && filename.equals(currentFilename);
            if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI");
                // DOWNLOADING marks the key pending again; adding to the set twice is harmless.
                // The status becomes DOWNLOADING and the event is relayed with the same key and
                // path.
                if (key != null && key.length() > 0 && (filenameMatch || currentCache.contains(key))) {
                    String filePath = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    trackPending(key);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI", key);
                    localIntent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TO_PATH", filePath);
                    localBroadcaster.sendBroadcast(localIntent);
                }
            }
            if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (filenameMatch || currentCache.contains(key)) {
                        String filePath = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TO_PATH");
                        // The flag is set before the status, so listeners reacting to DOWNLOADED
                        // already see the item flagged.
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // The autoplay intent fires only after the item is marked downloaded. If
                        // the PendingIntent was cancelled, nothing is played and the reply carries
                        // on.
                        if (intent.getBooleanExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the key is removed below. A filename match counts even if
                        // the key was not pending. Example: two downloads raise the count to 2;
                        // the first DOWNLOADED brings it to 1, and the second brings it to 0,
                        // which saves the map and removes the notification.
                        boolean wasPending = filenameMatch || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        if (wasPending) {
                            activeDownloads--;
                            // The count is clamped so extra replies cannot drive it negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the block above already applied the result because the
                    // current map contains the key, so such a key is recorded in both maps.
                    if (!filenameMatch) {
                        // The download belongs to another cache file; let the updater record it there
                        String filePath = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TO_PATH");
                        // A reply without a cache file name, key or path is not forwarded.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies all of the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, which the updater's SAVED handler below reads for a
                            // key still pending. The explicit KEY, PATH and AUDIO_CACHE_FILENAME
                            // extras are written afterwards.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.KEY", key);
                            updaterIntent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.PATH", filePath);
                            // The updater is started as a foreground service, and its reply
                            // reaches AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI");
                if (key != null && key.length() > 0 && (filenameMatch || currentCache.contains(key))) {
                    long progress = intent.getLongExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TOTAL_BYTES", 0L);
                    String displayName = "";
                    String filePath = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.TO_PATH");
                    // The shown name is the last path segment. Example: "/data/audio/a.mp3"
                    // becomes "a.mp3". A backslash is looked for only when the path has no slash,
                    // and a path with neither is shown whole.
                    if (filePath != null) {
                        displayName = filePath;
                        int slashIndex = filePath.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = filePath.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            displayName = filePath.substring(slashIndex + 1);
                        }
                    }
                    // Posting under the foreground notification's id updates that notification in
                    // place, with determinate progress.
                    Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI");
                if (key != null && key.length() > 0 && (filenameMatch || currentCache.contains(key))) {
                    // CANCELLED sets the status and releases the key and count exactly as a
                    // completed download does, but sends no relay broadcast.
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (filenameMatch || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FROM_URI");
                if (key != null && key.length() > 0 && (filenameMatch || currentCache.contains(key))) {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    // The downloader's error message goes out through broadcastErrorFor, with the
                    // key in FILE. An empty message falls back to broadcastError with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(key, errorMessage);
                    } else {
                        broadcastError();
                    }
                    // The error releases the key and count like any other reply, so a failed
                    // download cannot hold the notification.
                    if (filenameMatch || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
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

    /**
     * Only replies whose FILENAME equals savingFilename count. Each of them clears savingFilename
     * and starts any queued load. SAVED also records the save time and relays SAVED; CANCELLED and
     * ERROR relay CANCELLED or a generic ERROR.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // The save start time is used rather than the current time, so changes made while
                // the saver was writing still count as unsaved.
                lastSavedMillis = saveStartedMillis;
                Intent localIntent = new Intent();
                localIntent.setAction("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCache.broadcast.SAVED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME", filename);
                localBroadcaster.sendBroadcast(localIntent);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoad(queuedFilename);
                    // startLoad already clears a matching queued name. This also clears it when
                    // startLoad ignored the name because that load was already outstanding.
                    queuedFilename = "";
                }
            } else if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either installs the loaded map as current or, with MERGE_AND_DELETE, folds the loaded
     * file into the current one. CANCELLED, FILE_NOT_FOUND and ERROR matter only for the name in
     * loadingFilename, apart from the merge cases.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge mode applies only to a name other than currentFilename that has a
                // registered map. For the current name, or an unregistered one, it returns without
                // a broadcast.
                if (intent.getBooleanExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.MERGE_AND_DELETE", false)) {
                    boolean handled = false;
                    if (!filename.equals(currentFilename)) {
                        AudioCacheMap sourceCache = findCache(filename);
                        if (sourceCache != null) {
                            sourceCache.deleteCallback = deleteCallback;
                            sourceCache.statusListener = cacheItemListener;
                            // The current map's entries are merged into the loaded map, which then
                            // takes the current map's place.
                            if (sourceCache != currentCache && currentCache != null) {
                                sourceCache.mergeFrom(currentCache);
                            }
                            currentCache = sourceCache;
                            // The merged map is registered under currentFilename, not under the
                            // loaded name, so later saves of the current name write the merged
                            // entries.
                            AudioCacheService.registerCache(currentFilename, currentCache);
                            // The loaded file lives in the app's files directory under its own
                            // name. It is deleted asynchronously, and the result is not used.
                            File mergedFile = getFileStreamPath(filename);
                            String filePath = mergedFile.getAbsolutePath();
                            if (mergedFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                        // result of deleting the merged cache file is ignored
                                    }
                                }).execute(filePath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            // The registry exists here because findCache returned a map from it.
                            // Removing the entry means the merged-away name no longer resolves.
                            cacheRegistry.remove(filename);
                            handled = true;
                        }
                    }
                    if (handled) {
                        // Stamping a change makes the next saveIfChanged write the merged map.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                if (!filename.equals(currentFilename)) {
                    // The loaded map is registered under its name; that load has ended.
                    if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                    return;
                }
                // The map in use, possibly the empty one that selectCache registered when the load
                // was started, is merged into the loaded map, which becomes current.
                selectCache(filename, true);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
                lastChangeMillis = System.currentTimeMillis();
                broadcastLoaded(filename);
                // Cleared only after selectCache. If that call finds no registered map, its
                // startLoad sees the name still loading and starts nothing.
                loadingFilename = "";
            } else if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME");
                // A cancellation for a name other than the outstanding load is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME");
                // In merge mode, a missing file is only recorded as not found. No error is
                // broadcast and the loading marker is untouched.
                if (intent.getBooleanExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.FILENAME");
                // Errors from a merge load are dropped without a broadcast.
                if (intent.getBooleanExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies for downloads that FileDownloaderReceiver passed to the updater, matched by
     * KEY. The foreground count is released only for keys still pending, so a key already released
     * by the downloader reply is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.PATH");
                    // A key that is no longer pending was applied, and autoplayed, by the
                    // downloader receiver.
                    if (intent.getBooleanExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUTOPLAY", false) && isPending(key)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // pendingDownloads is non-null inside this branch because isPending returned
                    // true.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is no longer pending still gets its DOWNLOADED relay, but the
                        // count is not touched.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.KEY");
                // A cancelled update for a key that is no longer pending changes nothing.
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.isfalana.aishwanahlaofflineterbaru.extra.KEY");
                // As with cancellation, an error only releases a key still pending. No error
                // broadcast is sent from here.
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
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
