/*
 * Starts TunnelService directly with the START intent, without the activity. The tests check that
 * it refuses to start without a session or a pending choice, and that a second start while
 * connected changes nothing. Setup builds a choice from the portal's second profile and makes
 * VpnService.prepare report consent as given.
 */
package online.belvilio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    private VatanApp app;
    private VatanApp.Choice choice;
    private final Intent start = new Intent(TunnelService.START);

    @Before
    public void launch() throws Exception {
        Host.start();
        app = (VatanApp) RuntimeEnvironment.getApplication();
        Host.await(() -> !app.restoring);
        choice = new VatanApp.Choice("12", Host.access(0).getJSONArray("profiles").getJSONObject(1));
        ShadowVpnService.setPrepareResult(null);
    }

    private void refused() throws Exception {
        // Clears the message first, so the wait below can only end on the service's own refusal
        // text.
        app.message = "";
        ServiceController<TunnelService> service =
                Robolectric.buildService(TunnelService.class, start).create().startCommand(0, 1);
        Host.await(() -> app.message.equals("Войдите в аккаунт."));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // pending must be cleared even when the start is refused.
        assertNull(app.pending);
        service.destroy();
        // worker is private, so it is read by reflection. awaitTermination returns once the
        // executor has terminated, or after five seconds. The loop is then drained once more, so
        // any late posting would show up in the final message check.
        Field worker = TunnelService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(service.get())).awaitTermination(5, TimeUnit.SECONDS);
        Host.await(() -> true);
        assertEquals("Войдите в аккаунт.", app.message);
    }

    @Test
    public void refusesToStartWithoutSessionOrChoice() throws Exception {
        app.pending = choice;
        refused();
        // The first refusal cleared pending, so this second case has a session but no choice.
        app.api.login(JobsTest.EMAIL, "correct horse");
        refused();
        assertEquals("disconnected", app.connection);
    }

    @Test
    public void aSecondStartIsIgnored() throws Exception {
        app.api.login(JobsTest.EMAIL, "correct horse");
        app.pending = choice;
        ServiceController<TunnelService> service =
                Robolectric.buildService(TunnelService.class, start).create().startCommand(0, 1);
        Host.await(() -> app.connection.equals("connected"));
        app.pending = choice;
        // A second start command while connected must not take the new pending choice: the same
        // object stays in pending, and the connected name stays the Netherlands one from the first
        // start.
        service.startCommand(0, 2);
        Host.await(() -> true);
        assertSame(choice, app.pending);
        assertEquals("connected", app.connection);
        assertEquals("Нидерланды", app.connectedName);
        service.destroy();
    }
}
