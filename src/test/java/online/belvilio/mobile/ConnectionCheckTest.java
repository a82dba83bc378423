/*
 * Tests ConnectionCheck.await with a fake clock and a sleep that only counts calls and moves the
 * clock forward, so no real time passes. The three cases cover success after a few probes, a
 * cancel that wins over a success, and giving up when the probe never succeeds.
 */
package online.belvilio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class ConnectionCheckTest {
    private final AtomicLong clock = new AtomicLong(1_000);
    private final AtomicInteger sleeps = new AtomicInteger();

    private boolean await(java.util.function.BooleanSupplier succeeded,
                          java.util.function.BooleanSupplier cancelled) throws InterruptedException {
        return ConnectionCheck.await(succeeded, cancelled, clock::get, millis -> {
            sleeps.incrementAndGet();
            clock.addAndGet(millis);
        });
    }

    @Test
    public void succeedsOnceTheProbeDoes() throws InterruptedException {
        AtomicInteger probes = new AtomicInteger();
        // Success on the third probe means two sleeps came between the probes.
        assertTrue(await(() -> probes.incrementAndGet() == 3, () -> false));
        assertEquals(2, sleeps.get());
    }

    @Test
    public void aCancelThatRacesTheSuccessWins() throws InterruptedException {
        AtomicInteger checks = new AtomicInteger();
        // The first cancel check says no and later ones say yes, so await must look at
        // cancellation again after the probe succeeds and return false.
        assertFalse(await(() -> true, () -> checks.incrementAndGet() > 1));
    }

    @Test
    public void givesUpAfterThirtyFiveSeconds() throws InterruptedException {
        assertFalse(await(() -> false, () -> false));
        // A probe that never succeeds makes await give up after 70 sleeps.
        assertEquals(70, sleeps.get());
    }
}
