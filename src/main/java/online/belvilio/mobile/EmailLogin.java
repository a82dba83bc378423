/*
 * Drives email sign-in through four steps: address, consents, a mailed code, or a password. Each
 * action goes through submit, which marks the shared app busy, runs the network call on app.io and
 * posts the resulting state change to app.main. Step, form and consent state are therefore
 * assigned on the main thread. A failure sends the flow back to the email step unless a challenge
 * session remains or the user is on the password path.
 */
package online.belvilio.mobile;

import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Email login flow state. */
final class EmailLogin {
    enum Step { EMAIL, CONSENT, CODE, PASSWORD }
    static final String[] CONSENTS = {"accept_terms", "consent_personal_data",
            "consent_messages"};

    private final VatanApp app;
    final Set<String> accepted = new HashSet<>();
    String email = "";
    Step step = Step.EMAIL;
    JSONObject form;
    long resendAt;

    EmailLogin(VatanApp app) { this.app = app; }

    void choose(Step next) {
        // Ignored while a request is running, so the step cannot change under an in-flight call.
        if (app.busy) return;
        app.api.forgetChallenge();
        accepted.clear();
        form = null;
        app.message = "";
        step = next;
        app.changed();
    }

    /**
     * Allows one request at a time. busy is set here and cleared in this method only on success.
     */
    private void submit(Request request) {
        if (app.busy) return;
        app.busy = true;
        app.message = "";
        app.changed();
        app.io.execute(() -> {
            try {
                // request.run does the network work off the main thread and returns the state
                // update to apply afterwards.
                Runnable result = request.run();
                app.main.post(() -> {
                    app.busy = false;
                    result.run();
                    app.changed();
                });
            } catch (Exception error) {
                app.main.post(() -> {
                    if (!app.api.hasChallengeSession()
                            && step != Step.PASSWORD) step = Step.EMAIL;
                    app.fail(error);
                });
            }
        });
    }

    void start(String value) {
        // The address is stored before the request, so it is kept even if loading the form fails.
        email = value;
        submit(() -> {
            JSONObject loaded = app.api.emailForm();
            JSONObject labels = loaded.getJSONObject("labels");
            // getString throws when a consent label is absent, which routes the flow through the
            // error path instead of showing an incomplete form.
            for (String id : CONSENTS) labels.getString(id);
            return () -> { form = loaded; accepted.clear(); step = Step.CONSENT; };
        });
    }

    void send(boolean resend) {
        // A first send needs all three consents, but a resend skips this check.
        if (!resend && accepted.size() != CONSENTS.length) return;
        submit(() -> {
            JSONObject consents = new JSONObject();
            for (String id : accepted) consents.put(id, true);
            int seconds = resend ? app.api.resendCode()
                    : app.api.sendCode(form, email, consents);
            return () -> {
                // The server returns a delay in seconds; 60 gives elapsedRealtime plus 60,000 ms,
                // a monotonic time unaffected by wall-clock changes.
                resendAt = SystemClock.elapsedRealtime() + seconds * 1000L;
                step = Step.CODE;
                if (resend) app.message = "Новый код отправлен на почту.";
            };
        });
    }

    void authenticate(String proof) {
        // Captured on the calling thread so the route is fixed even if step changes before the
        // worker runs.
        boolean byCode = step == Step.CODE;
        submit(() -> {
            if (byCode) app.api.verifyCode(proof);
            else app.api.login(email, proof);
            return () -> {
                // A successful sign-in resets the whole form before refreshing the app.
                step = Step.EMAIL;
                email = "";
                form = null;
                accepted.clear();
                app.refresh();
            };
        });
    }

    private interface Request { Runnable run() throws Exception; }
}
