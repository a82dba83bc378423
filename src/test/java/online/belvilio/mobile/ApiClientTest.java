/*
 * Exercises ApiClient under Robolectric, with Host started before each test. It covers when an
 * access counts as usable, the exact shape of subscription addresses, the response size cap, how
 * portal refusals become Russian messages and whether a session is accepted. failure() runs a call
 * and returns the ApiClient.Failure it throws, or fails the test when the call succeeds.
 */
package online.belvilio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final ApiClient api = new ApiClient();

    interface Call { void run() throws Exception; }

    @Before
    public void start() throws Exception { Host.start(); }

    /**
     * Exceptions other than Failure pass through the throws clause and fail the test.
     */
    private static ApiClient.Failure failure(Call call) throws Exception {
        try {
            call.run();
        } catch (ApiClient.Failure failure) {
            return failure;
        }
        throw new AssertionError("no failure");
    }

    /**
     * Every consent in EmailLogin.CONSENTS set to true; tests turn a single one off when needed.
     */
    private static JSONObject consents() throws Exception {
        JSONObject consents = new JSONObject();
        for (String id : EmailLogin.CONSENTS) consents.put(id, true);
        return consents;
    }

    @Test
    public void usableAccesses() throws Exception {
        JSONObject access = Host.access(0);
        assertTrue(ApiClient.usable(access));
        // Quota 100 with 99 used is still usable, and 100 used is not; an access is also refused
        // when expired, inactive, without a subscription address or with traffic that is not an
        // object.
        access.getJSONObject("traffic").put("quota_bytes", 100).put("used_bytes", 99);
        assertTrue(ApiClient.usable(access));
        access.getJSONObject("traffic").put("used_bytes", 100);
        assertFalse(ApiClient.usable(access));
        assertFalse(ApiClient.usable(Host.access(0).put("expires_at", Instant.now().minusSeconds(1).toString())));
        assertFalse(ApiClient.usable(Host.access(0).put("active", false)));
        assertFalse(ApiClient.usable(Host.access(0).put("subscription_url", JSONObject.NULL)));
        assertFalse(ApiClient.usable(Host.access(0).put("traffic", "unlimited")));
    }

    @Test
    public void subscriptionAddressesAreOnlyThePortalsOwn() throws Exception {
        String address = Host.access(0).getString("subscription_url");
        // The accepted address gets ?format=json&awg=android appended; the variants below, with
        // plain http, a query, a port, another host, upper case, a fragment or user info, are each
        // refused.
        assertEquals(address + "?format=json&awg=android", ApiClient.subscriptionURI(address).toString());
        for (String bad : new String[]{address.replace("https:", "http:"), address + "?x=1",
                address.replace("portal.example", "portal.example:8443"),
                address.replace("portal.example", "evil.example"), address.toUpperCase(),
                address + "#top", address.replace("https://", "https://user@")}) {
            failure(() -> ApiClient.subscriptionURI(bad));
        }
    }

    @Test
    public void readsAtMostTwoMebibytes() throws Exception {
        // Exactly MAX_BYTES is read in full, and one more byte makes readBounded throw.
        assertEquals(ApiClient.MAX_BYTES, ApiClient.readBounded(
                new ByteArrayInputStream(new byte[ApiClient.MAX_BYTES])).length());
        try {
            ApiClient.readBounded(new ByteArrayInputStream(new byte[ApiClient.MAX_BYTES + 1]));
            fail("read past the limit");
        } catch (IOException expected) {
            assertEquals("Response too large", expected.getMessage());
        }
    }

    @Test
    public void mapsThePortalsRefusals() throws Exception {
        ApiClient.Failure wrong = failure(() -> api.login(JobsTest.EMAIL, "wrong"));
        assertEquals("Неверная почта или пароль.", wrong.getMessage());
        // A wrong password is marked unauthorized as well as getting its message.
        assertTrue(wrong.unauthorized);

        JSONObject form = api.emailForm();
        // A missing consent is refused but keeps the challenge session; a changed legal_digest
        // ends it, after which even the original form is refused.
        assertEquals("Подтвердите согласие.", failure(() -> api.sendCode(form, JobsTest.EMAIL,
                consents().put("consent_messages", false))).getMessage());
        assertTrue(api.hasChallengeSession());
        JSONObject changed = new JSONObject(form.toString()).put("legal_digest", "old");
        assertEquals("Условия обновились.", failure(() -> api.sendCode(changed, JobsTest.EMAIL,
                consents())).getMessage());
        assertFalse(api.hasChallengeSession());
        assertEquals("Начните вход заново, чтобы получить новый код.",
                failure(() -> api.sendCode(form, JobsTest.EMAIL, consents())).getMessage());

        JSONObject next = api.emailForm();
        // A new form's first send returns 60, and sending again with that same form is refused.
        assertEquals(60, api.sendCode(next, JobsTest.EMAIL, consents()));
        assertEquals("Начните вход заново, чтобы получить новый код.",
                failure(() -> api.sendCode(next, JobsTest.EMAIL, consents())).getMessage());

        api.emailForm();
        api.sendCode(api.emailForm(), JobsTest.EMAIL, consents());
        // Five wrong codes, then even the value read from Host.portal.mailbox is refused as too
        // many attempts.
        for (int i = 0; i < 5; i++) {
            assertEquals("Неверный код.", failure(() -> api.verifyCode("x")).getMessage());
        }
        assertEquals("Слишком много попыток. Попробуйте позже.",
                failure(() -> api.verifyCode(Host.portal.mailbox(JobsTest.EMAIL))).getMessage());

        // A well-formed live session the portal does not recognise makes me() fail as unauthorized
        // and leaves the client signed out.
        api.acceptSession(new JSONObject().put("access_token", "ab".repeat(32))
                .put("token_type", "Bearer").put("expires_at", Instant.now().plusSeconds(60)));
        ApiClient.Failure stale = failure(api::me);
        assertEquals("Сессия истекла. Войдите снова.", stale.getMessage());
        assertTrue(stale.unauthorized);
        assertFalse(api.signedIn());
    }

    @Test
    public void acceptsOnlyWellFormedLiveSessions() throws Exception {
        String token = "ab".repeat(32), later = Instant.now().plusSeconds(60).toString();
        // The token is 64 lowercase hex characters; an upper-case token, a lowercase token type
        // and a past expiry are each refused without signing in.
        JSONObject[] sessions = {
                new JSONObject().put("access_token", token.toUpperCase()).put("token_type", "Bearer").put("expires_at", later),
                new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_at", later),
                new JSONObject().put("access_token", token).put("token_type", "Bearer")
                        .put("expires_at", Instant.now().minusSeconds(1).toString())};
        for (JSONObject session : sessions) {
            assertEquals("Кабинет вернул неверную сессию.",
                    failure(() -> api.acceptSession(session)).getMessage());
            assertFalse(api.signedIn());
        }
    }
}
