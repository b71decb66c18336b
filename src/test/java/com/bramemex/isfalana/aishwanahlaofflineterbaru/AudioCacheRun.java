/*
 * main runs this class's single test through JUnitCore so that Robolectric builds the Android
 * environment. It prints each failure's stack trace to standard error and exits with 0 on success,
 * 1 otherwise. The test creates an AudioCacheHost with printing on and feeds it the words of
 * run.args.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: not a test, a program that runs AudioCacheService inside Robolectric, its host here.
 * It starts and binds the service, carries out the commands given in the system property run.args
 * (words separated by blanks, see AudioCacheHost.run), prints every AudioCache broadcast and fired
 * autoplay intent, then each touched key's item, and stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRun {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AudioCacheRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AudioCacheHost host = new AudioCacheHost();
        host.print = true;
        String words = System.getProperty("run.args", "").trim();
        // The words are split on any run of whitespace. An empty or blank run.args gives no
        // commands, so the run only starts, prints nothing and stops.
        host.run(words.isEmpty() ? new String[0] : words.split("\\s+"));
        for (String key : host.touched) {
            // getItem returns a fresh READY item for a key the current map lacks, so a key whose
            // item was evicted or never stored still prints.
            CacheItem item = host.control.getItem(key);
            System.out.println("item " + key + " status=" + item.status + " cached=" + host.control.isCached(key)
                    + " path=" + host.control.getCachePath(key));
        }
        // Stopping after the item report lets the save that onDestroy starts print its broadcast
        // before stopped.
        host.stop();
        System.out.println("stopped");
    }
}
