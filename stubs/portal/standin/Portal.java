/*
 * Stand-in for the servers the app talks to: the account portal (https://portal.example), the
 * update manifest (https://updates.example) and the transfer probe (https://www.gstatic.com). One
 * HTTPS server on 127.0.0.1:443 answers all three from a JSON data file, stubs/portal/portal.json
 * or the file that the portal.data setting names. Sign-in codes are "mailed" by printing them and
 * keeping them in the mailbox for the run. The hosts file and the certificate beside this file
 * point the three names here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal {
    private static final String[] CONSENTS = {"accept_terms", "consent_personal_data",
            "consent_messages"};
    private static Portal running;

    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    /** Login challenges by their cookie. */
    private final Map<String, Challenge> challenges = new HashMap<>();
    /** Bearer sessions by their token. */
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();

    private static final class Challenge {
        String csrf, email, code;
        int wrongCodes;
    }

    private record Session(String email, Instant expires) {}

    /** A finished answer: the status and its JSON body, or none. */
    private static final class Reply extends Exception {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private Portal(JSONObject data) { this.data = data; }

    /** Starts the server once for the run and returns it. */
    public static synchronized Portal start() throws Exception {
        if (running != null) return running;
        Portal portal = new Portal(new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("portal.data", "stubs/portal/portal.json"))),
                StandardCharsets.UTF_8)));
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/portal/portal.p12")) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", portal::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "portal");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return running = portal;
    }

    /** The last code mailed to this address, or null. */
    public synchronized String mailbox(String email) { return mailbox.get(email); }

    private void handle(HttpExchange exchange) {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = answer(exchange, body.length == 0 ? new JSONObject()
                    : new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } catch (Reply answer) {
            reply = answer;
        } catch (Exception error) {
            reply = new Reply(400, new JSONObject());
        }
        try (OutputStream output = exchange.getResponseBody()) {
            byte[] bytes = reply.body == null ? new byte[0]
                    : reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status, reply.body == null ? -1 : bytes.length);
            output.write(bytes);
        } catch (Exception ignored) {
            // The client has gone.
        }
    }

    private synchronized Reply answer(HttpExchange exchange, JSONObject body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        switch (exchange.getRequestMethod() + " " + path) {
            case "GET /generate_204":
                return new Reply(204, null);
            case "GET /downloads/app-updates.json":
                return new Reply(200, new JSONObject().put("schemaVersion", 1).put("releases",
                        new JSONObject().put("android", data.getJSONObject("android"))));
            case "GET /mobile/email": {
                String cookie = hex(16);
                Challenge challenge = new Challenge();
                challenge.csrf = hex(20);
                challenges.put(cookie, challenge);
                exchange.getResponseHeaders().add("Set-Cookie",
                        "portal_login=" + cookie + "; Path=/mobile/email; Secure; HttpOnly");
                JSONObject legal = data.getJSONObject("legal");
                return new Reply(200, new JSONObject().put("csrf_token", challenge.csrf)
                        .put("legal_version", legal.getString("version"))
                        .put("legal_digest", legal.getString("digest"))
                        .put("labels", data.getJSONObject("labels")));
            }
            case "POST /mobile/email/send": {
                Challenge challenge = challenge(exchange);
                // A challenge mails its first code once; later codes go through resend.
                if (challenge.email != null) return new Reply(409, new JSONObject());
                JSONObject errors = new JSONObject();
                for (String id : CONSENTS) {
                    if (!Boolean.TRUE.equals(body.opt(id))) {
                        errors.put(id, new JSONArray().put("Подтвердите согласие."));
                    }
                }
                JSONObject legal = data.getJSONObject("legal");
                if (!legal.getString("version").equals(body.optString("legal_version"))) {
                    errors.put("legal_version", new JSONArray().put("Условия обновились."));
                }
                if (!legal.getString("digest").equals(body.optString("legal_digest"))) {
                    errors.put("legal_digest", new JSONArray().put("Условия обновились."));
                }
                if (account(body.optString("email")) == null) {
                    errors.put("email", new JSONArray().put("Аккаунт с этой почтой не найден."));
                }
                if (errors.length() > 0) return new Reply(422, new JSONObject().put("errors", errors));
                challenge.email = body.getString("email");
                return mail(challenge);
            }
            case "POST /mobile/email/resend": {
                Challenge challenge = challenge(exchange);
                if (challenge.email == null) throw invalid("email", "Сначала запросите код.");
                return mail(challenge);
            }
            case "POST /mobile/email/verify": {
                Challenge challenge = challenge(exchange);
                if (challenge.wrongCodes >= 5) return new Reply(429, new JSONObject());
                if (challenge.code == null || !challenge.code.equals(body.optString("code"))) {
                    challenge.wrongCodes++;
                    throw invalid("code", "Неверный код.");
                }
                challenges.values().remove(challenge);
                return new Reply(200, session(challenge.email));
            }
            case "POST /api/desktop/session": {
                JSONObject account = account(body.optString("email"));
                if (account == null || !account.getString("password").equals(body.optString("password"))) {
                    return new Reply(401, new JSONObject().put("message", "Unauthenticated."));
                }
                return new Reply(200, session(account.getString("email")));
            }
            case "GET /api/desktop/me": {
                JSONObject account = account(sessions.get(bearer(exchange)).email());
                JSONArray accesses = new JSONArray();
                for (int i = 0; i < account.getJSONArray("accesses").length(); i++) {
                    JSONObject access = new JSONObject(account.getJSONArray("accesses")
                            .getJSONObject(i).toString());
                    access.remove("profiles");
                    accesses.put(access);
                }
                return new Reply(200, new JSONObject().put("accesses", accesses)
                        .put("user", new JSONObject().put("email", account.getString("email"))));
            }
            case "DELETE /api/desktop/session":
                sessions.remove(bearer(exchange));
                return new Reply(204, null);
        }
        if (exchange.getRequestMethod().equals("GET") && path.matches("/vpn/sub/[a-f0-9]{64}")) {
            JSONArray accounts = data.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONArray accesses = accounts.getJSONObject(i).getJSONArray("accesses");
                for (int j = 0; j < accesses.length(); j++) {
                    JSONObject access = accesses.getJSONObject(j);
                    if (access.getString("subscription_url").endsWith(path)) {
                        return new Reply(200, access.getJSONArray("profiles"));
                    }
                }
            }
        }
        return new Reply(404, new JSONObject());
    }

    private Challenge challenge(HttpExchange exchange) throws Reply {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        Challenge challenge = null;
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("portal_login=")) {
                    challenge = challenges.get(cookie.substring("portal_login=".length()));
                }
            }
        }
        if (challenge == null || !challenge.csrf.equals(
                exchange.getRequestHeaders().getFirst("X-CSRF-TOKEN"))) {
            throw new Reply(419, new JSONObject());
        }
        return challenge;
    }

    private Reply mail(Challenge challenge) throws Exception {
        challenge.code = String.format("%06d", random.nextInt(1_000_000));
        mailbox.put(challenge.email, challenge.code);
        System.out.println("[portal] code for " + challenge.email + ": " + challenge.code);
        return new Reply(200, new JSONObject().put("resend_after", data.getInt("resend_after")));
    }

    private JSONObject session(String email) throws Exception {
        String token = hex(32);
        Instant expires = Instant.now().plus(Duration.ofDays(30)).truncatedTo(ChronoUnit.SECONDS);
        sessions.put(token, new Session(email, expires));
        return new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_at", expires.toString());
    }

    private String bearer(HttpExchange exchange) throws Exception {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = header.startsWith("Bearer ") ? header.substring(7) : "";
        Session session = sessions.get(token);
        if (session == null || Instant.now().isAfter(session.expires())) {
            throw new Reply(401, new JSONObject().put("message", "Unauthenticated."));
        }
        return token;
    }

    private JSONObject account(String email) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private static Reply invalid(String field, String text) throws Exception {
        return new Reply(422, new JSONObject().put("errors",
                new JSONObject().put(field, new JSONArray().put(text))));
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}
