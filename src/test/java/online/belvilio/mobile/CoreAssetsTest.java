/*
 * Tests CoreAssets.install in a temporary folder with two small text files whose sizes and SHA-256
 * hashes are written into the manifest. The opener counts how often a file is streamed. The first
 * test shows that verified files are reused and a damaged one is rewritten. The second shows that
 * a wrong size, a wrong hash or a malformed revision is refused, and that no bad file is left
 * behind.
 */
package online.belvilio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreAssetsTest {
    /**
     * 64 lowercase hex characters; its upper-case form is refused at the end of the second test.
     */
    private static final String REVISION = "ab".repeat(32);
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Map<String, String> assets = new HashMap<>();
    private final JSONObject manifest = new JSONObject();
    private int opened;

    @Before
    public void describe() throws Exception {
        JSONObject files = new JSONObject();
        for (String name : new String[]{"geoip.dat", "geosite.dat"}) {
            assets.put(name, "data of " + name);
            byte[] bytes = assets.get(name).getBytes(StandardCharsets.UTF_8);
            StringBuilder hex = new StringBuilder();
            // Lowercase hex of the digest, two digits per byte.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            files.put(name, new JSONObject().put("bytes", bytes.length).put("sha256", hex));
        }
        manifest.put("revision", REVISION).put("files", files);
    }

    private File install() throws Exception {
        return CoreAssets.install(folder.getRoot(), manifest, name -> {
            opened++;
            return new ByteArrayInputStream(assets.get(name).getBytes(StandardCharsets.UTF_8));
        });
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), REVISION + "/" + name).toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void installsThenReusesOrRewritesVerifiedFiles() throws Exception {
        // Files land in a folder named after the revision, and install returns that folder.
        assertEquals(new File(folder.getRoot(), REVISION), install());
        assertEquals("data of geosite.dat", read("geosite.dat"));
        // A second install finds both files valid and opens neither, so the count stays 2.
        install();
        assertEquals(2, opened);
        // Overwriting one file with a single byte makes only that file stream again, for a count
        // of 3.
        Files.write(new File(folder.getRoot(), REVISION + "/geoip.dat").toPath(), new byte[]{1});
        install();
        assertEquals(3, opened);
        assertEquals("data of geoip.dat", read("geoip.dat"));
    }

    @Test
    public void refusesWrongSizesHashesAndManifests() throws Exception {
        // Longer content fails the size check, shorter content ends as incomplete, and
        // equal-length content with other bytes fails the hash.
        String[][] cases = {{"data of geoip.dat!", "Invalid asset size"},
                {"data of geoip.da", "Incomplete asset"},
                {"DATA of geoip.dat", "Asset integrity check failed"}};
        for (String[] item : cases) {
            assets.put("geoip.dat", item[0]);
            try {
                install();
                fail(item[0]);
            } catch (java.io.IOException expected) {
                assertEquals(item[1], expected.getMessage());
            }
            assertFalse(new File(folder.getRoot(), REVISION + "/geoip.dat").exists());
        }
        manifest.put("revision", REVISION.toUpperCase());
        try {
            install();
            fail("revision");
        } catch (java.io.IOException expected) {
            assertEquals("Invalid asset manifest", expected.getMessage());
        }
    }
}
