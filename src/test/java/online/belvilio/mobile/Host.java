package online.belvilio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.AndroidKeyStore;
import standin.Portal;

/** Brings up what the device and the network give the app, and waits on its main loop. */
final class Host {
    static Portal portal;

    static void start() throws Exception {
        portal = Portal.start();
        AndroidKeyStore.install();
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
