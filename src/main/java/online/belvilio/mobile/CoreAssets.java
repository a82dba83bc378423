/*
 * Copies the routing databases from the packaged assets into a per-revision directory in no-backup
 * storage. Each file is checked against the size and SHA-256 listed in a bundled manifest. prepare
 * reads the manifest, and install reuses any file that already verifies and otherwise rewrites it
 * through AtomicFile. transfer does the streaming, counting and hashing for both writing and
 * checking.
 */
package online.belvilio.mobile;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Copies verified routing databases to no-backup storage. */
final class CoreAssets {
    /**
     * Exactly these two files are expected, and the manifest must list the same count.
     */
    private static final List<String> FILES = Arrays.asList("geoip.dat", "geosite.dat");

    interface Source { InputStream open(String name) throws IOException; }

    static String prepare(Context context) throws Exception {
        // Every name, including the manifest, is read from the xray folder of the packaged assets.
        Source source = name -> context.getAssets().open("xray/" + name);
        JSONObject manifest;
        try (InputStream input = source.open("manifest.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The manifest is capped at 16 KiB before parsing.
                if (output.size() + read > 16 * 1024)
                    throw new IOException("Invalid asset manifest");
                output.write(buffer, 0, read);
            }
            manifest = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        }
        // The directory is named after the revision, so a new revision installs into a fresh
        // directory beside older ones.
        return install(new File(context.getNoBackupFilesDir(), "xray-assets"),
                manifest, source).getAbsolutePath();
    }

    /** Serializes updates and verifies every reused or fresh target before use. */
    static synchronized File install(File root, JSONObject manifest, Source source)
            throws Exception {
        String revision = manifest.getString("revision");
        JSONObject files = manifest.getJSONObject("files");
        // The revision must be 64 lowercase hex characters. The count check plus the lookups below
        // require exactly these two entries.
        if (!revision.matches("[a-f0-9]{64}") || files.length() != FILES.size())
            throw new IOException("Invalid asset manifest");
        File directory = new File(root, revision);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot prepare assets directory");
        for (String name : FILES) {
            JSONObject expected = files.getJSONObject(name);
            long bytes = expected.getLong("bytes");
            String sha256 = expected.getString("sha256");
            // Sizes may range from 1 byte to 32 MiB (33,554,432 bytes).
            if (bytes < 1 || bytes > 33_554_432L
                    || !sha256.matches("[a-f0-9]{64}"))
                throw new IOException("Invalid asset manifest");
            AtomicFile atomic = new AtomicFile(new File(directory, name));
            // A file left by an earlier run is reused only if its size and hash still match.
            if (valid(atomic, bytes, sha256)) continue;
            FileOutputStream destination = null;
            try (InputStream input = source.open(name)) {
                destination = atomic.startWrite();
                // The hash is computed while copying, so a mismatch aborts before the new content
                // replaces the old file.
                if (!transfer(input, destination, bytes).equals(sha256))
                    throw new IOException("Asset integrity check failed");
                atomic.finishWrite(destination);
                // Cleared after commit so the catch never calls failWrite on a committed stream.
                destination = null;
                // Re-reading confirms the committed file, not just the stream that was written.
                if (!valid(atomic, bytes, sha256))
                    throw new IOException("Cannot commit verified asset");
            } catch (Exception error) {
                if (destination != null) atomic.failWrite(destination);
                throw error;
            }
        }
        return directory;
    }

    /**
     * Any read or verification error, including a missing file, counts as invalid, so the file
     * gets rewritten.
     */
    private static boolean valid(AtomicFile file, long bytes, String sha256) {
        try (InputStream input = file.openRead()) {
            return transfer(input, null, bytes).equals(sha256);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of exactly expectedBytes bytes; output may be null to hash
     * only. Example: when 100 bytes are expected, a read that brings the total to 101 throws
     * before that chunk is hashed or written. A stream that ends at 99 throws Incomplete asset.
     */
    private static String transfer(InputStream input, OutputStream output,
                                   long expectedBytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16 * 1024];
        long copied = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            copied += read;
            if (copied > expectedBytes) throw new IOException("Invalid asset size");
            digest.update(buffer, 0, read);
            if (output != null) output.write(buffer, 0, read);
        }
        if (copied != expectedBytes) throw new IOException("Incomplete asset");
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest())
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }
}
