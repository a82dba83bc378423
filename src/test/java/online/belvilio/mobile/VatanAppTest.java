/*
 * Exercises VatanApp's own logic without the screen. It covers the rules for the default and
 * refreshed selection, how loading choices skips unusable accesses and fails on duplicates, and
 * how failures clear the choices, with only an unauthorized failure also ending the session. Each
 * test first waits for the app's session restore to finish.
 */
package online.belvilio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VatanAppTest {
    private VatanApp app;

    @Before
    public void start() throws Exception {
        Host.start();
        app = (VatanApp) RuntimeEnvironment.getApplication();
        Host.await(() -> !app.restoring);
    }

    /**
     * A manual choice carries only remarks. An automatic one copies the portal's automatic profile
     * and renames it, because being automatic depends on the routing, not on the name.
     */
    private static VatanApp.Choice choice(String access, String name, boolean automatic)
            throws Exception {
        JSONObject profile = new JSONObject().put("remarks", name);
        if (automatic) profile = Host.access(0).getJSONArray("profiles").getJSONObject(0).put("remarks", name);
        return new VatanApp.Choice(access, profile);
    }

    @Test
    public void selectionRules() throws Exception {
        VatanApp.Choice manual = choice("1", "A", false), auto = choice("1", "Auto", true),
                otherAuto = choice("2", "Auto", true), otherManual = choice("2", "B", false);
        List<VatanApp.Choice> old = Arrays.asList(manual, auto);
        // The automatic choice wins as the default even when listed second; a list without one
        // gives its first choice, and an empty list gives null.
        assertEquals("1:Auto", VatanApp.defaultSelection(old));
        assertEquals("1:A", VatanApp.defaultSelection(Arrays.asList(manual)));
        assertNull(VatanApp.defaultSelection(Arrays.asList()));
        // After a refresh, a selection that still exists is kept. An automatic selection moves to
        // the new automatic choice even under another access ("1:Auto" becomes "2:Auto"). A manual
        // one that vanished becomes null, and no selection falls back to the default.
        assertEquals("1:A", VatanApp.selectionAfterRefresh(old, old, "1:A"));
        List<VatanApp.Choice> fresh = Arrays.asList(otherManual, otherAuto);
        assertEquals("2:Auto", VatanApp.selectionAfterRefresh(old, fresh, "1:Auto"));
        assertNull(VatanApp.selectionAfterRefresh(old, fresh, "1:A"));
        assertEquals("2:Auto", VatanApp.selectionAfterRefresh(old, fresh, null));
    }

    @Test
    public void loadChoicesSkipsUnusableAccessesAndFailsOnDuplicates() throws Exception {
        app.api.login(JobsTest.EMAIL, "correct horse");
        JSONObject usable = Host.access(0), unusable = Host.access(1);
        // Access 1 in the data file gives no usable choices; loading access 0 twice makes the same
        // ids twice and must fail with "duplicate profile".
        assertTrue(app.loadChoices(new JSONObject().put("accesses",
                new JSONArray().put(unusable))).isEmpty());
        try {
            app.loadChoices(new JSONObject().put("accesses", new JSONArray().put(usable).put(usable)));
            fail("duplicate ids loaded");
        } catch (JSONException expected) {
            assertEquals("duplicate profile", expected.getMessage());
        }
    }

    @Test
    public void failuresClearTheChoicesAndOnlyUnauthorizedTheSession() throws Exception {
        app.api.login(JobsTest.EMAIL, "correct horse");
        app.refresh();
        Host.await(() -> !app.busy);
        // A generic failure clears the choices and shows a retry message but keeps the session. A
        // Failure built with true also signs out and clears the account.
        app.fail(new IllegalStateException());
        Host.await(() -> app.choices.isEmpty());
        assertEquals("Не удалось загрузить профили. Попробуйте ещё раз.", app.message);
        assertTrue(app.api.signedIn());
        app.fail(new ApiClient.Failure("Сессия истекла. Войдите снова.", true));
        Host.await(() -> app.account == null);
        assertFalse(app.api.signedIn());
        assertEquals("Сессия истекла. Войдите снова.", app.message);
    }

    @Test
    public void refreshTellsWhenTheSelectedProfileIsGone() throws Exception {
        app.api.login(JobsTest.EMAIL, "correct horse");
        // "12:Швеция" is not among the refreshed ids, so the selection becomes null and the user
        // is told to choose again.
        app.selection = "12:Швеция";
        app.refresh();
        Host.await(() -> !app.busy);
        assertNull(app.selection);
        assertEquals("Выбранный профиль больше недоступен. Выберите, куда подключиться.", app.message);
    }
}
