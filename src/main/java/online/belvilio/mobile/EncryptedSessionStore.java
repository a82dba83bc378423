/*
 * Persists one session string as a single AES-GCM encrypted file whose key lives in the Android
 * Keystore. The file holds a format byte of 1, the 12-byte IV, then the ciphertext with its
 * 16-byte tag, written through AtomicFile. save creates the key on first use, load only reads an
 * existing key, and clear removes both the file and the key. The methods are synchronized, so
 * calls on one instance never interleave.
 */
package online.belvilio.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores the API session as one authenticated Keystore-encrypted value. */
final class EncryptedSessionStore implements SessionStore {
    /**
     * Keystore alias; load, save and clear all use this one key.
     */
    private static final String ALIAS = "vatan-api-session-v1";
    /**
     * Read limit for the file. The largest file save can produce is 1 + 12 + 2,048 + 16 = 2,077
     * bytes.
     */
    private static final int MAX_ENCRYPTED_BYTES = 4_096;
    private static final int MAX_SESSION_BYTES = 2_048;
    /**
     * Fed into every encryption and decryption, so ciphertext made under other associated data
     * does not decrypt here.
     */
    private static final byte[] AAD =
            "online.belvilio.mobile/session/v1".getBytes(StandardCharsets.UTF_8);

    private final AtomicFile file;
    private final Keys keys;

    EncryptedSessionStore(Context context) {
        this(new File(context.getNoBackupFilesDir(), "api-session-v1"),
                new Keys() {
                    // Loads the Keystore afresh on every call.
                    private KeyStore store() throws Exception {
                        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                        store.load(null);
                        return store;
                    }

                    @Override
                    public SecretKey get(boolean create) throws Exception {
                        SecretKey key =
                                (SecretKey) store().getKey(ALIAS, null);
                        // A key is created only on request; with create false, a missing key comes
                        // back as null.
                        if (key == null && create) {
                            KeyGenerator generator = KeyGenerator.getInstance(
                                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                            // AES-256 restricted to GCM without padding, matching the cipher
                            // string used by load and save.
                            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                                    KeyProperties.PURPOSE_ENCRYPT
                                            | KeyProperties.PURPOSE_DECRYPT)
                                    .setKeySize(256)
                                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                    .setEncryptionPaddings(
                                            KeyProperties.ENCRYPTION_PADDING_NONE)
                                    .build());
                            return generator.generateKey();
                        }
                        return key;
                    }

                    @Override
                    public void remove() throws Exception {
                        store().deleteEntry(ALIAS);
                    }
                });
    }

    EncryptedSessionStore(File file, Keys keys) {
        this.file = new AtomicFile(file);
        this.keys = keys;
    }

    @Override
    public synchronized String load() throws Exception {
        byte[] envelope;
        // A missing file is the normal no-session case and returns null; other IO errors
        // propagate.
        try (InputStream input = file.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Stops once more than 4,096 bytes would be buffered.
                if (output.size() + read > MAX_ENCRYPTED_BYTES)
                    throw new IOException("Invalid session size");
                output.write(buffer, 0, read);
            }
            envelope = output.toByteArray();
        } catch (FileNotFoundException missing) {
            return null;
        }
        // The minimum is 30 bytes: 1 format byte, 12 IV bytes and a 16-byte tag make 29, so at
        // least one ciphertext byte must follow.
        if (envelope.length < 30 || envelope[0] != 1)
            throw new IOException("Invalid session envelope");
        // Reading never creates a key, so a file without its key is an error rather than an empty
        // session.
        SecretKey key = keys.get(false);
        if (key == null) throw new IOException("Missing session key");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, Arrays.copyOfRange(envelope, 1, 13)));
        cipher.updateAAD(AAD);
        // doFinal checks the tag and throws on any change to the IV, ciphertext or associated
        // data.
        return new String(cipher.doFinal(envelope, 13, envelope.length - 13),
                StandardCharsets.UTF_8);
    }

    @Override
    public synchronized void save(String secret) throws Exception {
        byte[] bytes = secret.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_SESSION_BYTES)
            throw new IOException("Invalid session size");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates one, and its length is checked before anything
        // is written.
        cipher.init(Cipher.ENCRYPT_MODE, keys.get(true));
        cipher.updateAAD(AAD);
        byte[] encrypted = cipher.doFinal(bytes);
        byte[] iv = cipher.getIV();
        if (iv.length != 12) throw new IOException("Invalid session IV");
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            // This layout must match what load parses: version byte, IV, then ciphertext with tag.
            output.write(1);
            output.write(iv);
            output.write(encrypted);
            file.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the partial write and leaves any previous session file intact.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    @Override
    public synchronized void clear() throws Exception {
        // The file is removed before the key, so if key removal throws, no session file remains.
        file.delete();
        keys.remove();
    }

    interface Keys {
        SecretKey get(boolean create) throws Exception;
        void remove() throws Exception;
    }
}
