/*
 * Tests EncryptedSessionStore under Robolectric, with AndroidKeyStore.install() called and a new
 * store made before each test. The store keeps one session text in api-session-v1 in the no-backup
 * files folder. The tests cover the save, load and clear round trip, a damaged file, and a file
 * whose key entry was removed.
 */
package online.belvilio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class EncryptedSessionStoreTest {
    private EncryptedSessionStore store;

    @Before
    public void start() {
        AndroidKeyStore.install();
        store = new EncryptedSessionStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void keepsOneSessionUntilCleared() throws Exception {
        // load gives null when nothing was saved or after clear.
        assertNull(store.load());
        store.save("{\"access_token\":\"x\"}");
        assertEquals("{\"access_token\":\"x\"}", store.load());
        store.clear();
        assertNull(store.load());
    }

    @Test
    public void aTamperedFileDoesNotDecrypt() throws Exception {
        store.save("session");
        File file = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "api-session-v1");
        // Flips the lowest bit of byte 20 of the saved file; load must throw rather than return
        // altered text.
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            data.seek(20);
            int value = data.read();
            data.seek(20);
            data.write(value ^ 1);
        }
        try {
            store.load();
            fail("tampered session loaded");
        } catch (GeneralSecurityException expected) {
            // The GCM tag no longer matches.
        }
    }

    @Test
    public void aFileWithoutItsKeyIsAnError() throws Exception {
        store.save("session");
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // The file is kept but its key entry is removed, so load must throw IOException instead of
        // returning null.
        keys.deleteEntry("vatan-api-session-v1");
        try {
            store.load();
            fail("loaded without a key");
        } catch (IOException expected) {
            assertEquals("Missing session key", expected.getMessage());
        }
    }
}
