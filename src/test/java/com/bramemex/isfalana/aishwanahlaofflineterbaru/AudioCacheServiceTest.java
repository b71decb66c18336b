/*
 * Each test builds a fresh host and a local HTTP server. By default the server answers with 200000
 * seeded random bytes typed audio/mpeg. Paths ending in .html are typed text/html, paths starting
 * /missing get a 404, and /slow paths send half the body and then wait on gate. Tests drive the
 * service through run and control calls, then check describe lines, item state, files and
 * notifications. tearDown opens the gate so a held handler ends before the server stops.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import static com.bramemex.isfalana.aishwanahlaofflineterbaru.AudioCacheHost.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One test a job of ../shared/jobs.md, through AudioCacheHost as the start joins the service, and
 * an HTTP server of the test's own on the loopback address. Cache file names differ between tests
 * because the service's registry is static.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Filled in setUp from Random(7), so every test serves the same bytes and downloads can be
     * compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[200_000];
    /**
     * Counts every request the server gets, 404s included; job5 uses it to tell whether a download
     * reached the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds /slow responses at the halfway point until a test, or tearDown, counts it down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    private AudioCacheHost host;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(AUDIO);
        // Port 0 picks a free port; the real one is read back into url below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 tells HttpServer that there is no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced before any body is sent, so FileDownloader knows a
            // total of 200000 even while the second half is held.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                // Flushing first lets the client read and report the first 100000 bytes before the
                // handler blocks.
                if (path.startsWith("/slow")) {
                    gate.await(30, TimeUnit.SECONDS);
                }
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // A cached pool lets a held /slow handler and later requests run side by side.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        // The host is created last, so the server is already up when the service starts.
        host = new AudioCacheHost();
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a held handler finish rather than block the stop.
        gate.countDown();
        server.stop(0);
    }

    /**
     * Leaves out STATUS_CHANGE, so the lines hold only results and autoplay intents.
     */
    private List<String> seen() {
        List<String> lines = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                lines.add(AudioCacheHost.describe(intent));
            }
        }
        return lines;
    }

    /**
     * Builds a command intent without sending it, for tests that start it themselves or call
     * onStartCommand directly.
     */
    private Intent command(String action) {
        return new Intent(host.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action);
    }

    @Test
    public void job1_startBindAndStopSavesChanges() throws Exception {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must already exist once the host has started the service.
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // The binder hands out the very service object.
        assertSame(host.service, host.control);
        host.run("SELECT", "s1");
        host.control.setItemStatus("k", CacheItem.Status.QUEUED);
        // stop runs onDestroy, whose save writes s1; loading that file back shows the QUEUED item.
        host.stop();
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(host.app, "s1").getItem("k").status);
    }

    @Test
    public void job2_itemStateThroughControl() {
        host.control.setItemProgressWithStatus("k", 40, CacheItem.Status.DOWNLOADING);
        host.control.setItemFlag("k", true);
        // settle lets the STATUS_CHANGE broadcast arrive; its FILE and STATUS extras carry the key
        // and the new status.
        host.settle();
        Intent change = host.broadcasts.get(host.broadcasts.size() - 1);
        assertEquals("k", change.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(40, host.control.getItem("k").progress);
        // setItemFlag sets the downloaded flag with no file behind it, which is enough for
        // isCached. An unknown key stays unloaded and not cached.
        assertTrue(host.control.isItemLoaded("k") && host.control.isCached("k"));
        assertFalse(host.control.isItemLoaded("other") || host.control.isCached("other"));
        // The item has no filename, so its path is empty.
        assertEquals("", host.control.getCachePath("k"));
    }

    @Test
    public void job3_downloadShowsProgressThenSavesAndAutoplays() throws Exception {
        host.run("SELECT", "d");
        // Started directly rather than through run, since run would settle and so wait on the held
        // download.
        host.app.startService(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url + "slow.mp3"));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the download notification to show text, which it does while half the body is
        // held back.
        host.await(() -> {
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0;
        });
        Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
        String path = host.control.getCachePath(url + "slow.mp3");
        // The notification shows the file's name, and its maximum is 200000, the length the server
        // announced.
        assertEquals(new File(path).getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, host.control.getItem(url + "slow.mp3").status);
        // The service stays in the foreground while a download is under way.
        assertFalse(shadowOf(host.service).isForegroundStopped());
        // Opening the gate lets the held download finish before the next one starts.
        gate.countDown();
        host.settle();
        host.run("DOWNLOAD", url + "b.mp3", "autoplay");
        String file = host.control.getCachePath(url + "b.mp3");
        // Downloads land directly in the cache folder, and the bytes match what the server sent.
        assertEquals(new File(host.control.getCacheDirectory()), new File(file).getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(file).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, host.control.getItem(url + "b.mp3").status);
        assertTrue(host.control.isCached(url + "b.mp3") && host.control.isCached(url + "slow.mp3"));
        // Replies repeat FROM_URI and TO_PATH, and the autoplay intent fires with its own key.
        assertTrue(seen().containsAll(List.of("DOWNLOADING FROM_URI=" + url + "b.mp3 TO_PATH=" + file,
                "DOWNLOADED FROM_URI=" + url + "b.mp3 TO_PATH=" + file, "AUTOPLAY FROM_URI=" + url + "b.mp3")));
        // A finished download leads to a save of the selected file d, after which the service
        // leaves the foreground.
        assertTrue(seen().contains("SAVED FILENAME=d"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertTrue(AudioCacheMap.load(host.app, "d").isCached(url + "b.mp3"));
    }

    @Test
    public void job4_refusedAndFailingDownloads() {
        // Two failures: a 404, and an answer typed text/html.
        host.run("DOWNLOAD", url + "missing.mp3", "DOWNLOAD", url + "page.html");
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            assertEquals(CacheItem.Status.ERROR, host.control.getItem(url + name).status);
            // Neither failure leaves a file behind.
            assertFalse(new File(host.control.getCachePath(url + name)).exists());
        }
        List<String> errors = new ArrayList<>(seen());
        errors.removeIf(line -> !line.startsWith("ERROR"));
        assertEquals(2, errors.size());
        // ERROR lines come in order: first the 404, then the refused type.
        assertTrue(errors.get(0).contains("404") && errors.get(1).contains("text/html"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // An empty key is refused.
        assertFalse(host.control.queueDownload(""));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, queueDownload refuses: it starts no service, adds no item and
        // does not enter the foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(host.control.queueDownload(url + "c.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertFalse(host.control.isItemLoaded(url + "c.mp3"));
    }

    @Test
    public void job5_alreadyCachedOverwriteAndMissingFile() {
        // The second DOWNLOAD finds the file and answers ALREADY_IN_CACHE without a request,
        // leaving the status READY.
        host.run("DOWNLOAD", url + "a.mp3", "DOWNLOAD", url + "a.mp3");
        String path = host.control.getCachePath(url + "a.mp3");
        assertEquals(1, requests.get());
        assertEquals("ALREADY_IN_CACHE FROM_URI=" + url + "a.mp3 TO_PATH=" + path, seen().get(seen().size() - 1));
        assertEquals(CacheItem.Status.READY, host.control.getItem(url + "a.mp3").status);
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // overwrite forces a second request even though the file is there.
        host.run("DOWNLOAD", url + "a.mp3", "overwrite");
        assertEquals(2, requests.get());
        // Once the file is removed behind the map's back, a plain DOWNLOAD fetches it again and
        // ends DOWNLOADED.
        assertTrue(new File(host.control.getCachePath(url + "a.mp3")).delete());
        host.run("DOWNLOAD", url + "a.mp3");
        assertEquals(3, requests.get());
        assertEquals(CacheItem.Status.DOWNLOADED, host.control.getItem(url + "a.mp3").status);
    }

    @Test
    public void job6_deleteAndFailedDelete() throws Exception {
        host.run("DOWNLOAD", url + "a.mp3");
        String path = host.control.getCachePath(url + "a.mp3");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Deleting works even with no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.run("DELETE", url + "a.mp3");
        assertEquals("DELETED FROM_URI=" + url + "a.mp3 TO_PATH=" + path, seen().get(seen().size() - 1));
        assertFalse(new File(path).exists() || host.control.isCached(url + "a.mp3"));
        assertEquals(CacheItem.Status.READY, host.control.getItem(url + "a.mp3").status);
        File dir = new File(host.control.getCacheDirectory(), "full");
        // A folder named full with a file inside makes File.delete fail.
        assertTrue(new File(dir, "inside").mkdirs());
        // currentCache is the service's selected map; its item k now names that folder.
        host.service.currentCache.setFilename("k", "full");
        host.control.setItemFlag("k", true);
        host.run("DELETE", "k");
        // The failed delete is reported as ERROR, with the message and FILE=k.
        assertEquals("ERROR ERROR_MESSAGE=Unable to delete file " + dir.getPath() + " FILE=k", seen().get(seen().size() - 1));
    }

    @Test
    public void job7_eldestItemBeyondTheSizeIsDropped() throws Exception {
        File file = new File(host.control.getCacheDirectory(), "old");
        // old gets a real file, so its eviction starts a FileDeleteTask.
        assertTrue(file.createNewFile());
        host.service.currentCache.setFilename("old", "old");
        // With old, this fills the map to exactly defaultCacheSize items, which is not yet beyond
        // the limit.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            host.control.setItemStatus("k" + i, CacheItem.Status.READY);
        }
        assertTrue(host.control.isItemLoaded("old"));
        // One more key takes the size one past the limit, so old, the least recently used item, is
        // evicted. settle then waits for its delete task.
        host.control.setItemStatus("k0", CacheItem.Status.READY);
        host.settle();
        assertFalse(host.control.isItemLoaded("old") || file.exists());
        assertTrue(host.control.isItemLoaded("k1"));
        // The delete report becomes a DELETED broadcast, with the key as FROM_URI and the file's
        // path as TO_PATH.
        assertEquals("DELETED FROM_URI=old TO_PATH=" + file.getPath(), seen().get(seen().size() - 1));
    }

    @Test
    public void job8_saveOnlyIfChangedAndLoadQueuedBehindSave() throws Exception {
        host.run("SELECT", "e");
        host.control.setItemStatus("k", CacheItem.Status.QUEUED);
        // With no name, SAVE_CACHE saves the selected file e.
        host.run("SAVE_CACHE");
        assertEquals("SAVED FILENAME=e", seen().get(seen().size() - 1));
        assertTrue(host.app.getFileStreamPath("e").delete());
        // Nothing has changed since the last save, so only-if-changed writes nothing and the
        // deleted file stays gone.
        host.run("SAVE_CACHE", "only-if-changed");
        assertFalse(host.app.getFileStreamPath("e").exists());
        // Without dispatch, this shows that LOAD_CACHE starts nothing while the save is pending:
        // the saver is the only service started.
        host.service.onStartCommand(command("SAVE_CACHE"), 0, 1);
        host.service.onStartCommand(command("LOAD_CACHE"), 0, 2);
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        // settle delivers the saver; after SAVED the load follows, and the file exists again.
        host.settle();
        assertEquals(List.of("SAVED FILENAME=e", "LOADED FILENAME=e"), seen().subList(seen().size() - 2, seen().size()));
        assertTrue(host.app.getFileStreamPath("e").exists());
    }

    @Test
    public void job9_selectLoadsWhatWasSavedAndReportsMissingOrBadFiles() throws Exception {
        host.run("SELECT", "f", "DOWNLOAD", url + "a.mp3", "SAVE_CACHE");
        String path = host.control.getCachePath(url + "a.mp3");
        // Switches away from f and asks for f to be loaded while another file is selected.
        host.run("SELECT", "f2", "LOAD_CACHE", "f");
        // Registering null under f makes the next SELECT read f from its file, as the LOADED line
        // shows.
        AudioCacheService.registerCache("f", null);
        host.run("SELECT", "f");
        assertEquals("LOADED FILENAME=f", seen().get(seen().size() - 1));
        assertTrue(host.control.isCached(url + "a.mp3"));
        // The reloaded item keeps its path, its downloaded flag and its DOWNLOADED status.
        assertEquals(path, host.control.getCachePath(url + "a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, host.control.getItem(url + "a.mp3").status);
        // A file that is not a saved map makes SELECT report ERROR with an empty FILE.
        try (FileOutputStream out = host.app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("garbage".getBytes());
        }
        host.run("SELECT", "bad");
        assertEquals("ERROR FILE=", seen().get(seen().size() - 1));
    }

    @Test
    public void job10_mergeAndDeleteAnotherFile() throws Exception {
        host.run("SELECT", "g");
        host.control.setItemStatus("x", CacheItem.Status.QUEUED);
        // Saves the map, which holds x, under a second name h.
        host.run("SAVE_CACHE", "h");
        host.control.setItemStatus("y", CacheItem.Status.READY);
        // MERGE loads h into the selected map g, so both x and y are present. h then leaves the
        // registry and the disk, and the service's preferences record notfound_h.
        host.run("MERGE", "h");
        assertEquals("LOADED FILENAME=h", seen().get(seen().size() - 1));
        assertTrue(host.control.isItemLoaded("x") && host.control.isItemLoaded("y"));
        assertEquals("g", host.service.currentFilename);
        assertSame(host.service.currentCache, AudioCacheService.findCache("g"));
        assertNull(AudioCacheService.findCache("h"));
        assertFalse(host.app.getFileStreamPath("h").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_h", false));
    }

    @Test
    public void job11_downloadTaggedWithAnotherFileIsRecordedThere() throws Exception {
        host.run("SELECT", "m");
        // Started directly, as in job3, so the test is not stuck behind the held download.
        host.app.startService(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url + "slow.mp3"));
        // Waits until the held download has begun.
        host.await(() -> seen().get(seen().size() - 1).startsWith("DOWNLOADING"));
        String path = host.control.getCachePath(url + "slow.mp3");
        // Switching to n while the transfer is held shows where the result goes. The finished
        // download is still recorded in m's saved file, and not in the newly selected map.
        host.service.selectCache("n", false);
        gate.countDown();
        host.settle();
        assertTrue(seen().contains("DOWNLOADED FROM_URI=" + url + "slow.mp3 TO_PATH=" + path));
        AudioCacheMap saved = AudioCacheMap.load(host.app, "m");
        assertTrue(saved.isCached(url + "slow.mp3"));
        assertEquals(path, saved.getPath(url + "slow.mp3"));
        assertFalse(host.control.isItemLoaded(url + "slow.mp3"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }
}
