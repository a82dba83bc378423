/*
 * Tests AppUpdates with its parts injected. The fetch lambda counts calls and can be made to fail.
 * Two arguments that run tasks inline make check() finish before the next line. A clock moves only
 * when the test advances it, and the installed version code is 14. This lets the fetch count and
 * available() be asserted right after each check.
 */
package online.belvilio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private static final String URL = "https://updates.example/downloads/Client-Android-";
    /**
     * Fake clock in milliseconds, moved only by the tests.
     */
    private final AtomicLong clock = new AtomicLong(1_000_000);
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Release the fetch returns; its code 15 is above the installed 14, so it counts as new.
     */
    private AppUpdates.Release next = new AppUpdates.Release("0.1.14", 15, URL + "0.1.14.apk");
    private boolean failing;
    private final AppUpdates updates = new AppUpdates(
            RuntimeEnvironment.getApplication().getSharedPreferences("updates", 0), code -> {
                fetches.incrementAndGet();
                if (failing) throw new IOException("offline");
                return next;
            }, Runnable::run, Runnable::run, clock::get, 14);

    private static String manifest(Object code, String version, String url) {
        return "{schemaVersion:1,releases:{android:{versionCode:" + code + ",version:'" + version
                + "',url:'" + url + "'}}}";
    }

    @Test
    public void parsesOnlyAStrictManifest() throws Exception {
        // parse returns a release only when its code is above the one given; code 14 and an empty
        // releases object both give null.
        assertEquals(next, AppUpdates.parse(manifest(15, "0.1.14", URL + "0.1.14.apk"), 14));
        assertNull(AppUpdates.parse(manifest(14, "0.1.13", URL + "0.1.13.apk"), 14));
        assertNull(AppUpdates.parse("{schemaVersion:1,releases:{}}", 14));
        // Each of these must throw: a decimal schemaVersion, a string or zero code, a version with
        // a leading zero, a URL naming another version, plain http and a query.
        String[] bad = {manifest(15, "0.1.14", URL + "0.1.14.apk").replace(":1,", ":1.0,"),
                manifest("'15'", "0.1.14", URL + "0.1.14.apk"),
                manifest(0, "0.1.14", URL + "0.1.14.apk"),
                manifest(15, "0.01.14", URL + "0.01.14.apk"),
                manifest(15, "0.1.14", URL + "0.1.15.apk"),
                manifest(15, "0.1.14", URL.replace("https", "http") + "0.1.14.apk"),
                manifest(15, "0.1.14", URL + "0.1.14.apk?x")};
        for (String body : bad) {
            try {
                AppUpdates.parse(body, 14);
                fail(body);
            } catch (Exception expected) {
                // A malformed manifest counts as a failed check.
            }
        }
    }

    @Test
    public void checksEverySixHoursAndRetriesFailuresAfterFifteenMinutes() {
        updates.check();
        assertEquals(next, updates.available());
        // One millisecond short of CHECK_INTERVAL there is no fetch; at the interval there is, and
        // a failed fetch clears available().
        clock.addAndGet(AppUpdates.CHECK_INTERVAL - 1);
        updates.check();
        assertEquals(1, fetches.get());
        clock.incrementAndGet();
        failing = true;
        updates.check();
        assertEquals(2, fetches.get());
        assertNull(updates.available());
        // After a failure the next fetch waits RETRY_INTERVAL, not CHECK_INTERVAL.
        clock.addAndGet(AppUpdates.RETRY_INTERVAL - 1);
        updates.check();
        assertEquals(2, fetches.get());
        clock.incrementAndGet();
        updates.check();
        assertEquals(3, fetches.get());
    }

    @Test
    public void remindLaterHidesOneVersionForADay() {
        updates.check();
        updates.remindLater(next);
        // A postponed release stays hidden for REMIND_INTERVAL less one millisecond and shows
        // again at the full interval.
        clock.addAndGet(AppUpdates.REMIND_INTERVAL - 1);
        assertNull(updates.available());
        clock.incrementAndGet();
        assertEquals(next, updates.available());
        updates.remindLater(next);
        // Postponing one version does not hide a newer one fetched later.
        next = new AppUpdates.Release("0.1.15", 16, URL + "0.1.15.apk");
        clock.addAndGet(AppUpdates.CHECK_INTERVAL);
        updates.check();
        assertEquals(next, updates.available());
    }
}
