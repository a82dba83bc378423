/*
 * Checks a remote JSON manifest for a newer Android release and decides whether to offer it. check
 * throttles attempts, clears the known release, runs the injected Fetcher on the worker executor
 * and hands the outcome back on the main executor, which sets the next interval and notifies the
 * listener. fetch downloads the manifest under size and time limits and passes it to parse, which
 * validates every field strictly. available then filters the stored release against the installed
 * version code and against a per-version snooze that remindLater records in SharedPreferences.
 */
package online.belvilio.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

import org.json.JSONObject;

/**
 * Mutable fields are written only in check and in the callback it posts to main, and no locking is
 * used.
 */
final class AppUpdates {
    static final String MANIFEST_URL =
            "https://updates.example/downloads/app-updates.json";
    /**
     * 6 hours in milliseconds, the wait after a completed check whether or not it found a release.
     */
    static final long CHECK_INTERVAL = 6L * 60L * 60L * 1000L;
    /**
     * 15 minutes, used after a failed fetch so errors are retried sooner than the normal interval.
     */
    static final long RETRY_INTERVAL = 15L * 60L * 1000L;
    /**
     * 24 hours, how long remindLater hides one specific version code.
     */
    static final long REMIND_INTERVAL = 24L * 60L * 60L * 1000L;
    /**
     * 32 KiB limit on the manifest body, checked against both the declared length and the bytes
     * actually read.
     */
    static final int MAX_BYTES = 32_768;

    private final SharedPreferences preferences;
    private final Fetcher fetcher;
    private final Executor worker;
    private final Executor main;
    private final LongSupplier clock;
    private final int installedCode;
    private Runnable listener;
    private boolean checking;
    /**
     * -1 means no attempt yet, so the first check always fetches.
     */
    private long lastAttempt = -1L;
    private long nextInterval = CHECK_INTERVAL;
    /**
     * Null while a check is running, after a failed first check, or when parse found nothing
     * newer.
     */
    private Release latest;

    AppUpdates(SharedPreferences preferences, Fetcher fetcher, Executor worker,
               Executor main, LongSupplier clock, int installedCode) {
        this.preferences = preferences;
        this.fetcher = fetcher;
        this.worker = worker;
        this.main = main;
        this.clock = clock;
        this.installedCode = installedCode;
    }

    /**
     * Production wiring uses a private preferences file and the real HTTP fetch. It has one daemon
     * worker thread, so a pending check does not keep the process alive, a main-looper poster,
     * wall-clock time and the build's version code.
     */
    AppUpdates(Context context) {
        this(context.getSharedPreferences("app-updates", Context.MODE_PRIVATE),
                AppUpdates::fetch,
                Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "app-updates");
                    thread.setDaemon(true);
                    return thread;
                }),
                task -> new Handler(Looper.getMainLooper()).post(task),
                System::currentTimeMillis, BuildConfig.VERSION_CODE);
    }

    void setListener(Runnable listener) { this.listener = listener; }

    /**
     * Example: a successful check at T sets a 6-hour interval, so calls before T+6h only notify. A
     * failed check at T allows a new fetch from T+15min.
     */
    void check() {
        long now = clock.getAsLong();
        // A check already in flight swallows the call without notifying.
        if (checking) return;
        // The now >= lastAttempt test means a clock that moved backwards never blocks; such a call
        // fetches again.
        if (lastAttempt >= 0 && now >= lastAttempt
                && now - lastAttempt < nextInterval) {
            notifyChanged();
            return;
        }
        checking = true;
        lastAttempt = now;
        // Clearing latest first makes available return null while the fetch runs.
        latest = null;
        notifyChanged();
        worker.execute(() -> {
            Release release = null;
            boolean success = false;
            try {
                release = fetcher.fetch(installedCode);
                success = true;
            } catch (Exception ignored) {
                // Failures are retried after RETRY_INTERVAL.
            }
            // Effectively final copies so the main-executor lambda can capture them.
            Release result = release;
            boolean completed = success;
            main.execute(() -> {
                checking = false;
                nextInterval = completed ? CHECK_INTERVAL : RETRY_INTERVAL;
                // Only a completed fetch replaces latest. After a failure it stays null because it
                // was cleared before the fetch.
                if (completed) latest = result;
                notifyChanged();
            });
        });
    }

    /**
     * Returns the release to show, or null. Example: with deferredCode 20, deferredAt T and latest
     * 20, the result is null at T+23h and the release at T+25h. Latest 21 is shown at once, since
     * the snooze matches only one code.
     */
    Release available() {
        if (latest == null || latest.versionCode() <= installedCode) return null;
        long deferredAt = preferences.getLong("deferredAt", -1L);
        long now = clock.getAsLong();
        boolean muted = preferences.getInt("deferredCode", -1)
                == latest.versionCode();
        // A stored time later than now counts as no snooze.
        if (muted && deferredAt >= 0 && now >= deferredAt
                && now - deferredAt < REMIND_INTERVAL) {
            return null;
        }
        return latest;
    }

    /**
     * Persists asynchronously with apply. The snooze covers this version code only, and each call
     * restarts its 24-hour window.
     */
    void remindLater(Release release) {
        preferences.edit()
                .putInt("deferredCode", release.versionCode())
                .putLong("deferredAt", clock.getAsLong())
                .apply();
    }

    private void notifyChanged() { if (listener != null) listener.run(); }

    /**
     * Returns null when there is no android entry or its code is not above installedCode, and
     * throws on any malformed field.
     */
    static Release parse(String body, int installedCode) throws Exception {
        JSONObject root = new JSONObject(body);
        // Integer.valueOf(1).equals rejects the value 1 when it is held as a Long or Double, as
        // well as any other value or type.
        if (!Integer.valueOf(1).equals(root.get("schemaVersion")))
            throw new IllegalArgumentException("schema");
        JSONObject android = root.getJSONObject("releases")
                .optJSONObject("android");
        if (android == null) return null;
        Object code = android.get("versionCode");
        if (!(code instanceof Integer) || (Integer) code <= 0)
            throw new IllegalArgumentException("versionCode");
        String version = android.getString("version");
        // Three dot-separated numbers of at most six digits with no leading zeros, so 1.20.3
        // passes and 01.2.3 fails.
        if (!version.matches(
                "(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})"))
            throw new IllegalArgumentException("version");
        String url = android.getString("url");
        URI uri = new URI(url);
        // The URL must use https, the expected host and the default port, with no user info, query
        // or fragment. Its path is derived from the version, so version 1.2.3 requires
        // /downloads/Client-Android-1.2.3.apk.
        if (!"https".equals(uri.getScheme())
                || !"updates.example".equals(uri.getHost())
                || uri.getPort() != -1 || uri.getUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || !uri.getRawPath().equals(
                "/downloads/Client-Android-" + version + ".apk"))
            throw new IllegalArgumentException("url");
        return (Integer) code > installedCode
                ? new Release(version, (Integer) code, url) : null;
    }

    /**
     * Any exception thrown here is caught by check and treated as a failed attempt.
     */
    private static Release fetch(int installedCode) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                URI.create(MANIFEST_URL).toURL().openConnection();
        try {
            connection.setConnectTimeout(6_000);
            connection.setReadTimeout(6_000);
            // Redirects are not followed, so any 3xx response fails the HTTP_OK check.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent",
                    "BelviLio-Android/" + BuildConfig.VERSION_NAME);
            // Overall 12-second budget for reading the body, on top of the per-call timeouts.
            long deadline = System.nanoTime() + 12L * 1_000_000_000L;
            // getContentLengthLong returns -1 when the length is unknown, which passes here and
            // leaves the read loop to enforce the limit.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > MAX_BYTES) {
                throw new IllegalArgumentException("response");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (System.nanoTime() > deadline
                            || output.size() + read > MAX_BYTES) {
                        throw new IllegalArgumentException("response size/time");
                    }
                    output.write(chunk, 0, read);
                }
                return parse(output.toString(StandardCharsets.UTF_8.name()),
                        installedCode);
            }
        } finally {
            connection.disconnect();
        }
    }

    interface Fetcher { Release fetch(int installedCode) throws Exception; }

    /**
     * Immutable value holding the version name, code and download URL; equality, hashing and
     * toString all use the same three fields.
     */
    static final class Release {
        private final String version;
        private final int versionCode;
        private final String url;

        Release(String version, int versionCode, String url) {
            this.version = version;
            this.versionCode = versionCode;
            this.url = url;
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(o);
        }

        @Override
        public final int hashCode() {
            return AppUpdatesReleaseHash.hash(versionCode, version, url);
        }

        @Override
        public final String toString() {
            // Produces Release[version=..., versionCode=..., url=...]; the name list must stay in
            // the same order as recordFields.
            return AppUpdatesReleaseDescriber
                    .describe(recordFields(), Release.class, "version;versionCode;url");
        }

        public String url() { return url; }

        public String version() { return version; }

        public int versionCode() { return versionCode; }

        private boolean recordEquals(final Object o) {
            if (!(o instanceof Release)) {
                return false;
            }
            final Release r = (Release) o;
            return this.versionCode == r.versionCode
                    && Objects.equals(this.version, r.version)
                    && Objects.equals(this.url, r.url);
        }

        private Object[] recordFields() {
            return new Object[]{this.version, this.versionCode, this.url};
        }
    }
}
