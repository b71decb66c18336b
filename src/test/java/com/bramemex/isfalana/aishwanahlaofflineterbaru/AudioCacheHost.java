/*
 * The constructor resets LocalBroadcastManager and registers a recorder for the service's
 * broadcasts and the autoplay action. It also registers a counter for helper replies and installs
 * an AsyncTask executor that counts running tasks, then starts and binds the service. run turns
 * words into command intents. settle keeps looping until no started intent is waiting, every
 * handed intent has been answered, no task runs and the main looper is idle. dispatch pops each
 * recorded intent and calls onStartCommand on that class's instance.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for AudioCacheService under Robolectric, which only records started
 * services: each recorded intent goes to one instance per service class, created on its first
 * intent. It sends the commands as the app does, and records every AudioCache broadcast and fired
 * autoplay intent. After each command it waits until every helper has answered what it was handed
 * and every FileDeleteTask has ended.
 */
class AudioCacheHost {
    static final String PREFIX = "com.bramemex.isfalana.aishwanahlaofflineterbaru.";
    static final String AUTOPLAY = PREFIX + "AudioCacheRun.AUTOPLAY";
    /**
     * Any of these words ends the options of the command before it, so an argument must not be one
     * of them.
     */
    static final List<String> COMMANDS = Arrays.asList("SELECT", "DOWNLOAD", "DELETE", "SAVE_CACHE", "LOAD_CACHE", "MERGE");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast, in order of arrival. Tests read it through seen() or through its
     * last element.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keys given to DOWNLOAD and DELETE, in first-use order without repeats. Its size also picks
     * the autoplay PendingIntent request code.
     */
    final Set<String> touched = new LinkedHashSet<>();
    /**
     * One instance per service class, the way a started service keeps running on a device. The
     * AudioCacheService entry is the instance bound in the constructor.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    final AudioCacheService service;
    final AudioCacheControl control;
    boolean print;
    /**
     * handed counts intents given to helper services and answered counts their final replies;
     * settle waits until the two meet. startId numbers every onStartCommand call.
     */
    private int handed, answered, startId;
    /**
     * Counts AsyncTask runs that have not finished. Pool threads change it, hence the
     * AtomicInteger.
     */
    private final AtomicInteger tasks = new AtomicInteger();

    @SuppressWarnings("unchecked")
    AudioCacheHost() throws ReflectiveOperationException {
        // A new process: LocalBroadcastManager's singleton would keep an earlier test's receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // One recorder takes both the local broadcasts and the global autoplay broadcast, so both
        // end up in broadcasts.
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println(describe(intent));
                }
            }
        };
        IntentFilter own = new IntentFilter();
        // STATUS_CHANGE is recorded too; seen() in the tests leaves it out.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            own.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        own.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, own);
        // The autoplay PendingIntent sends a global broadcast, so it needs the app's
        // registerReceiver, not LocalBroadcastManager.
        app.registerReceiver(recorder, new IntentFilter(AUTOPLAY));
        // Only final replies are listed; DOWNLOADING and PROGRESS are not. One FileDownloader
        // request therefore adds exactly one to answered. A final reply missing from this filter
        // would keep settle waiting until its deadline.
        IntentFilter replies = new IntentFilter();
        for (String helper : new String[] {"FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"}) {
            for (String end : new String[] {"DOWNLOADED", "SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"}) {
                replies.addAction(PREFIX + helper + ".broadcast." + end);
            }
        }
        replies.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so answered only grows while
                // await idles the looper.
                answered++;
            }
        }, replies);
        // Every AsyncTask still runs on the real pool but is counted, so settle also waits for
        // FileDeleteTask deletions. Their onPostExecute is then posted to the main looper, which
        // settle also requires to be idle.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        Intent start = new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action.START");
        // Robolectric only records this start. settle's dispatch then creates the service and
        // delivers the intent.
        app.startService(start);
        settle();
        service = (AudioCacheService) services.get(AudioCacheService.class);
        // The binder from onBind hands out the service itself, viewed as the control interface.
        control = ((CacheServiceBinder<AudioCacheControl>) service.onBind(start)).getService();
    }

    /**
     * Runs the commands in order: SELECT name, DOWNLOAD url [overwrite] [autoplay], DELETE url,
     * SAVE_CACHE [name] [only-if-changed], LOAD_CACHE [name], MERGE name.
     */
    void run(String... words) {
        // Example: SELECT a DOWNLOAD u autoplay SAVE_CACHE yields three commands. They are SELECT
        // with arg a, DOWNLOAD with arg u and autoplay true, and SAVE_CACHE with an empty arg.
        for (int i = 0; i < words.length; ) {
            String command = words[i++];
            List<String> options = new ArrayList<>();
            while (i < words.length && !COMMANDS.contains(words[i])) {
                options.add(words[i++]);
            }
            // List.remove(Object) reports whether the word was present, so a flag may sit anywhere
            // among the options. The first word left becomes the argument, and any further words
            // are ignored.
            boolean overwrite = options.remove("overwrite");
            boolean autoplay = options.remove("autoplay");
            boolean onlyIfChanged = options.remove("only-if-changed");
            String arg = options.isEmpty() ? "" : options.get(0);
            Intent intent = new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + command);
            switch (command) {
                case "SELECT":
                    // SELECT calls selectCache directly, with false as its second argument, and
                    // sends no intent.
                    service.selectCache(arg, false);
                    intent = null;
                    break;
                case "DOWNLOAD":
                    intent.putExtra(PREFIX + "extra.OVERWRITE", overwrite).putExtra(PREFIX + "extra.AUTOPLAY", autoplay);
                    if (autoplay) {
                        // The request code is the number of keys touched before this one, for
                        // example 0 on the very first DOWNLOAD. Autoplay intents made at different
                        // counts therefore stay distinct PendingIntents.
                        intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, touched.size(),
                                new Intent(AUTOPLAY).putExtra(PREFIX + "extra.FROM_URI", arg), PendingIntent.FLAG_IMMUTABLE));
                    }
                    // fall through
                case "DELETE":
                    // DOWNLOAD falls through to here to record its key and set FROM_URI; DELETE
                    // needs only these two steps.
                    touched.add(arg);
                    intent.putExtra(PREFIX + "extra.FROM_URI", arg);
                    break;
                case "SAVE_CACHE":
                    // SAVE_CACHE falls through to share the FILENAME step. With no name given, the
                    // extra holds an empty string.
                    intent.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", onlyIfChanged);
                    // fall through
                case "LOAD_CACHE":
                    intent.putExtra(PREFIX + "extra.FILENAME", arg);
                    break;
                case "MERGE":
                    // MERGE starts AudioCacheLoader directly, not the service. MERGE_AND_DELETE is
                    // set so that the loader's reply carries it back.
                    intent = new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", arg)
                            .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
                    break;
                default:
                    throw new IllegalArgumentException("unknown command " + command);
            }
            if (intent != null) {
                app.startService(intent);
            }
            // Each command settles before the next begins, so later commands see the effects of
            // earlier ones.
            settle();
        }
    }

    /**
     * Stops the service as Android does, and lets the save that onDestroy starts end.
     */
    void stop() {
        // onDestroy is called by hand, and the instance stays in services.
        service.onDestroy();
        settle();
    }

    void settle() {
        // Helpers that the service itself starts also pass through dispatch, so handed counts them
        // as well.
        await(() -> answered >= handed && tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Runs the main looper and hands on started services until the condition holds.
     */
    void await(BooleanSupplier condition) {
        // After 30 seconds the loop throws an AssertionError, so a wait that never ends fails
        // instead of hanging the run.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is only checked on a pass that delivered nothing, since any delivered
            // intent may start more work.
            if (!dispatch() && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no end within 30 s");
            }
            try {
                // The short sleep lets IntentService worker threads and the HTTP server make
                // progress between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean dispatch() {
        boolean any = false;
        // any turns true after each loop body, so it reports whether at least one intent was
        // handed on.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Intent first = intent;
                // first is a final copy of the intent, for the lambda. buildService(...).create()
                // runs onCreate once, with the first intent, and later intents reuse that
                // instance.
                Service target = services.computeIfAbsent(type, t -> Robolectric.buildService(type, first).create().get());
                // Commands to AudioCacheService are not counted, since no helper reply answers
                // them.
                if (type != AudioCacheService.class) {
                    handed++;
                }
                // Calling onStartCommand directly makes an IntentService queue the intent on its
                // worker thread; the saver also enters the foreground.
                target.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return any;
    }

    static String describe(Intent intent) {
        // Example: an action ending broadcast.SAVED with the extra ending FILENAME set to e gives
        // SAVED FILENAME=e. Extras are sorted by their full key, so lines compare stably.
        StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        for (String key : new TreeSet<>(intent.getExtras().keySet())) {
            line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
        }
        return line.toString();
    }
}
