package online.belvilio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import standin.AndroidKeyStore;
import standin.Portal;

/** Brings up what the device and the network give the app, and waits on its main loop. */
final class Host {
    static Portal portal;

    static void start() throws Exception {
        portal = Portal.start();
        AndroidKeyStore.install();
    }

    /** An access of the stand-in portal's account, as its data file holds it. */
    static JSONObject access(int index) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal/portal.json")),
                StandardCharsets.UTF_8)).getJSONArray("accounts").getJSONObject(0)
                .getJSONArray("accesses").getJSONObject(index);
    }

    /** Runs the main loop until the condition holds, as the app's background work posts to it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) break;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
