/*
 * Polls an injected success condition every 500 ms for at most 35 seconds and stops early on
 * cancellation, with the clock and sleep also injected.
 */
package online.belvilio.mobile;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Bounded, cancellable polling helper. */
final class ConnectionCheck {
    static final long ATTEMPT_TIMEOUT_MILLIS = 35_000L;

    interface Pause { void sleep(long millis) throws InterruptedException; }

    static boolean await(BooleanSupplier succeeded, BooleanSupplier cancelled,
                         LongSupplier clock, Pause pause)
            throws InterruptedException {
        long started = clock.getAsLong();
        while (!cancelled.getAsBoolean()
                && clock.getAsLong() - started < ATTEMPT_TIMEOUT_MILLIS) {
            // Cancellation is checked again after success, so a cancel that races the success
            // still returns false.
            if (succeeded.getAsBoolean()) return !cancelled.getAsBoolean();
            if (!cancelled.getAsBoolean()) pause.sleep(500L);
        }
        // Reached on cancellation or once 35 seconds have elapsed.
        return false;
    }
}
