/*
 * Talks to the portal over HTTPS for the e-mail code sign-in, password login, account data and
 * subscription fetches. Both sign-in paths end in acceptSession, which keeps a bearer token and
 * its expiry in memory and, when a SessionStore is set, persists them. Every call goes through
 * request, which sets fixed headers and timeouts, turns status codes into Failure messages and
 * parses at most MAX_BYTES of JSON. emailForm obtains the CSRF token and cookies that later e-mail
 * requests send, and verifyCode or a stale-challenge response discards them. A 401 from any
 * endpoint clears the session.
 */
package online.belvilio.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ApiClient {
    public static final String BASE = "https://portal.example";
    private static final String EMAIL_LOGIN = BASE + "/mobile/email";
    /**
     * Cookies kept only for the login challenge; the policy accepts cookies only from the server
     * that set them.
     */
    private final CookieManager loginCookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private String csrf;
    private SessionStore store;
    /**
     * token and sessionExpiry are set together in readSession and cleared together in clear;
     * signedIn reads both.
     */
    private volatile String token;
    private volatile Instant sessionExpiry;
    private volatile boolean sessionSaved;

    public static final class Failure extends Exception {
        /**
         * True when the session is missing, expired or rejected, so the caller can send the user
         * back to sign-in.
         */
        public final boolean unauthorized;

        Failure(String message, boolean unauthorized) {
            super(message);
            this.unauthorized = unauthorized;
        }

        Failure(String message) { this(message, false); }
    }

    /**
     * After this, the next e-mail request is sent with no CSRF token and no cookies.
     */
    public void forgetChallenge() {
        csrf = null;
        loginCookies.getCookieStore().removeAll();
    }

    /**
     * The session counts as valid only while the current instant is strictly before the expiry.
     */
    public boolean signedIn() { return token != null && sessionExpiry != null && Instant.now().isBefore(sessionExpiry); }

    public void clear() {
        token = null; sessionExpiry = null; sessionSaved = false;
        // Store errors are swallowed so that clearing memory always completes.
        if (store != null) try { store.clear(); } catch (Exception ignored) {}
    }

    void setSessionStore(SessionStore value) { store = value; }
    boolean sessionSaved() { return sessionSaved; }

    /**
     * Returns true only when a stored session parses and is unexpired; any failure, an expired
     * session included, clears both memory and the store.
     */
    boolean restoreSession() {
        if (store == null) return false;
        try {
            String saved = store.load();
            if (saved == null) return false;
            readSession(new JSONObject(saved));
            sessionSaved = true;
            return true;
        } catch (Exception e) {
            clear();
            return false;
        }
    }

    private Object request(String url, String method, JSONObject body, boolean auth) throws Failure {
        HttpsURLConnection connection = null;
        try {
            // Authenticated calls fail without any network round trip once the local expiry has
            // passed.
            if (auth && !signedIn()) throw new Failure("Сессия истекла. Войдите снова.", true);
            URI uri = URI.create(url);
            // Cookies and the CSRF token are only sent to the e-mail login endpoints.
            boolean email = url.equals(EMAIL_LOGIN) || url.startsWith(EMAIL_LOGIN + '/');
            connection = (HttpsURLConnection) uri.toURL().openConnection();
            // Redirects are not followed, so a 3xx status falls through to the generic unavailable
            // failure below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (email) {
                // CookieManager.get builds the Cookie header for this URI from the stored cookies.
                for (Map.Entry<String, List<String>> header : loginCookies.get(uri, Collections.emptyMap()).entrySet())
                    connection.setRequestProperty(header.getKey(), String.join("; ", header.getValue()));
                if (csrf != null) connection.setRequestProperty("X-CSRF-TOKEN", csrf);
            }
            if (auth) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (email) {
                // Set-Cookie from every e-mail response is stored, error responses included,
                // before the status is examined.
                loginCookies.put(uri, connection.getHeaderFields());
                // 409 and 419 drop the challenge, so the next attempt has to start again with
                // emailForm.
                if (status == 409 || status == 419) {
                    forgetChallenge();
                    throw new Failure("Начните вход заново, чтобы получить новый код.");
                }
                // On e-mail endpoints a 422 yields the first message of the first error field;
                // legal_digest or legal_version errors also drop the challenge. A body without an
                // errors object throws JSONException, which the generic catch turns into the
                // connectivity message.
                if (status == 422) try (InputStream in = connection.getErrorStream()) {
                    JSONObject errors = new JSONObject(readBounded(in)).getJSONObject("errors");
                    if (errors.has("legal_digest") || errors.has("legal_version")) forgetChallenge();
                    throw new Failure(errors.getJSONArray(errors.keys().next()).getString(0));
                }
            }
            if (status == 401) {
                clear();
                // On the password session POST a 401 means wrong credentials; elsewhere it means
                // the session expired. Both paths clear the stored session first.
                throw new Failure(url.endsWith("/session") && method.equals("POST") ? "Неверная почта или пароль." : "Сессия истекла. Войдите снова.", true);
            }
            if (status == 429) throw new Failure("Слишком много попыток. Попробуйте позже.");
            if (status == 422) throw new Failure("Проверьте почту и пароль.");
            if (status < 200 || status >= 300) throw new Failure("Кабинет временно недоступен. Попробуйте позже.");
            // Only 204 returns null; other 2xx bodies may be any JSON value, object or array.
            if (status == 204) return null;
            try (InputStream input = connection.getInputStream()) {
                return new JSONTokener(readBounded(input)).nextValue();
            }
        } catch (Failure e) {
            // Rethrown unchanged so the generic catch below cannot replace its message.
            throw e;
        } catch (Exception e) {
            // I/O errors, timeouts, parse errors and a non-HTTPS connection cast all end up here.
            throw new Failure("Не удалось связаться с кабинетом. Проверьте интернет.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static final int MAX_BYTES = 2 * 1024 * 1024;

    static String readBounded(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int size;
        while ((size = input.read(chunk)) != -1) {
            // Checks before writing, so the buffer never exceeds MAX_BYTES; with exactly 2 MiB
            // already buffered, one more byte throws.
            if (out.size() + size > MAX_BYTES) throw new IOException("Response too large");
            out.write(chunk, 0, size);
        }
        // Decoding happens once the whole body is buffered, so multi-byte characters split across
        // chunks stay intact.
        return out.toString(StandardCharsets.UTF_8.name());
    }

    public JSONObject emailForm() throws Exception {
        // Clears any earlier challenge so that its cookies are not sent with the new form request.
        forgetChallenge();
        JSONObject form = (JSONObject) request(EMAIL_LOGIN, "GET", null, false);
        csrf = form.getString("csrf_token");
        return form;
    }

    public boolean hasChallengeSession() { return csrf != null; }

    public int sendCode(JSONObject form, String email, JSONObject consents) throws Exception {
        // The string round trip copies consents, so the puts do not change the caller's object;
        // email and the legal fields override any same-named keys.
        JSONObject payload = new JSONObject(consents.toString())
                .put("email", email)
                .put("legal_version", form.getString("legal_version"))
                .put("legal_digest", form.getString("legal_digest"));
        return ((JSONObject) request(EMAIL_LOGIN + "/send", "POST", payload, false)).getInt("resend_after");
    }

    public int resendCode() throws Exception {
        return ((JSONObject) request(EMAIL_LOGIN + "/resend", "POST", new JSONObject(), false)).getInt("resend_after");
    }

    public void verifyCode(String code) throws Exception {
        acceptSession((JSONObject) request(EMAIL_LOGIN + "/verify", "POST", new JSONObject().put("code", code), false));
        // The challenge is discarded only after a session is accepted; if verification throws,
        // csrf and cookies remain so the code can be retried.
        forgetChallenge();
    }

    public void login(String email, String password) throws Exception {
        acceptSession((JSONObject) request(BASE + "/api/desktop/session", "POST",
                new JSONObject().put("email", email).put("password", password), false));
    }

    private void readSession(JSONObject session) throws Exception {
        String access = session.getString("access_token");
        Instant expires = Instant.parse(session.getString("expires_at"));
        // Requires a 64-character lowercase hex token, type exactly "Bearer" and an expiry in the
        // future; fields are assigned only after every check passes.
        if (!access.matches("[a-f0-9]{64}") || !"Bearer".equals(session.getString("token_type")) || !Instant.now().isBefore(expires))
            throw new JSONException("session");
        sessionExpiry = expires;
        token = access;
    }

    /**
     * An invalid session clears all state. sessionSaved reports whether persisting succeeded, and
     * a failed save also clears the store so an older saved session is not restored later.
     */
    void acceptSession(JSONObject session) throws Failure {
        try {
            readSession(session);
        } catch (Exception e) {
            clear();
            throw new Failure("Кабинет вернул неверную сессию.");
        }
        sessionSaved = false;
        if (store != null) try {
            store.save(new JSONObject().put("access_token", token).put("token_type", "Bearer")
                    .put("expires_at", sessionExpiry.toString()).toString());
            sessionSaved = true;
        } catch (Exception ignored) {
            try { store.clear(); } catch (Exception ignoredClear) {}
        }
    }

    public JSONObject me() throws Failure {
        Object response = request(BASE + "/api/desktop/me", "GET", null, true);
        try {
            // Only user.email being a string and accesses having at most 64 entries are checked; a
            // non-object response, such as null from 204, fails the cast and gets the same
            // Failure.
            JSONObject data = (JSONObject) response;
            data.getJSONObject("user").getString("email");
            if (data.getJSONArray("accesses").length() > 64) throw new JSONException("count");
            return data;
        } catch (Exception e) {
            throw new Failure("Кабинет вернул неверные данные аккаунта.");
        }
    }

    /**
     * clear runs even when the DELETE fails, so the local sign-out always happens.
     */
    public void logout() throws Failure {
        try {
            if (signedIn()) request(BASE + "/api/desktop/session", "DELETE", null, true);
        } finally {
            clear();
        }
    }

    static URI subscriptionURI(String value) throws Failure {
        try {
            URI parsed = new URI(value);
            // Accepts only an https link to the portal host on the default port, with no user
            // info, query or fragment, and a path of /vpn/sub/ followed by 64 lowercase hex
            // characters.
            if (!"https".equals(parsed.getScheme()) || !"portal.example".equals(parsed.getHost())
                    || parsed.getPort() != -1 || parsed.getUserInfo() != null || parsed.getRawQuery() != null
                    || parsed.getFragment() != null || !parsed.getRawPath().matches("/vpn/sub/[a-f0-9]{64}"))
                throw new URISyntaxException("", "invalid");
            // Safe to append with '?' because a query was ruled out above.
            return new URI(value + "?format=json&awg=android");
        } catch (Exception e) {
            throw new Failure("Кабинет вернул неверную ссылку подписки.");
        }
    }

    public JSONArray subscription(String address) throws Failure {
        if (!signedIn()) throw new Failure("Войдите в аккаунт.", true);
        // Requires a local sign-in but sends no Authorization header (auth is false), and accepts
        // an array of at most 32 entries.
        Object data = request(subscriptionURI(address).toString(), "GET", null, false);
        if (data instanceof JSONArray && ((JSONArray) data).length() <= 32) return (JSONArray) data;
        throw new Failure("Неверный формат подписки.");
    }

    /**
     * True only for an active, unexpired access with non-negative counters and a non-null
     * subscription_url; a quota of 0 places no limit on use. For example quota 1000 with used 1000
     * gives false, and quota 0 with used 5000 gives true. A missing or malformed field gives
     * false.
     */
    static boolean usable(JSONObject access) {
        try {
            JSONObject traffic = access.getJSONObject("traffic");
            long quota = traffic.getLong("quota_bytes"), used = traffic.getLong("used_bytes");
            return access.getBoolean("active")
                    && Instant.parse(access.getString("expires_at")).isAfter(Instant.now())
                    && quota >= 0 && used >= 0
                    && (quota == 0 || used < quota)
                    && !access.isNull("subscription_url");
        } catch (Exception e) {
            return false;
        }
    }
}
