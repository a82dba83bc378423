/*
 * Builds the app's only screen in code and redraws it whenever the shared VatanApp state changes.
 * onStart registers one render Runnable as a state observer and as the update listener, then
 * starts an update check. onStop unregisters it and cancels any redraw still queued. Each render
 * throws away the old view tree and draws one page: a restore notice, the EmailLogin steps,
 * settings, or home with the power button. Controls call into EmailLogin, VatanApp, AppUpdates and
 * TunnelService, and their changes come back through the observers as a new render; starting the
 * tunnel first goes through VPN consent and onActivityResult.
 */
package online.belvilio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only screen host: it rebuilds its views in code from the app state whenever the state or the
 * update offer changes, and starts each action through the existing classes.
 */
public final class MainActivity extends Activity {
    /**
     * Request code given to startActivityForResult for the system VPN consent dialog and checked
     * again in onActivityResult.
     */
    private static final int VPN_CONSENT = 1;
    /**
     * One Runnable is kept so that the same object is added to and later removed from the
     * observers, the update listener and the handler queue; a fresh method reference at each call
     * site would be a different object and would not match on removal.
     */
    private final Runnable render = this::render;
    private VatanApp app;
    /**
     * Both fields are created once and reattached on every render, so typed text survives redraws;
     * secret holds the emailed code or the password, depending on the step.
     */
    private EditText address, secret;
    /**
     * Step whose page was drawn last, compared in signIn so the secret field is cleared only when
     * the step changes.
     */
    private EmailLogin.Step shownStep;
    /**
     * Column of the render in progress; text, button and field append to it, so they only work
     * while render is building a page.
     */
    private LinearLayout column;
    /**
     * Settings page flag, held by this activity rather than by the app state.
     */
    private boolean settings;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (VatanApp) getApplication();
        address = new EditText(this);
        secret = new EditText(this);
    }

    @Override protected void onStart() {
        super.onStart();
        // Registered before the first render, so any state change made while this screen is
        // visible redraws it.
        app.observers.add(render);
        app.updates.setListener(render);
        app.updates.check();
        render();
    }

    @Override protected void onStop() {
        app.observers.remove(render);
        app.updates.setListener(null);
        // Drops a countdown redraw posted by the CODE step, so no render runs after the activity
        // has stopped.
        app.main.removeCallbacks(render);
        super.onStop();
    }

    private void render() {
        // Cancels a pending countdown tick; the CODE page posts a new one if it is still needed,
        // so at most one is queued at a time.
        app.main.removeCallbacks(render);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(24), dp(24), dp(24), dp(24));
        // Page priority: a session restore in progress comes first, then sign-in while the API has
        // no session, then settings, then home.
        if (app.restoring) text("Проверяем вход…", 18);
        else if (!app.api.signedIn()) signIn();
        else if (settings) settings();
        else home();
        // The app message is added below whichever page was drawn, but only when it is not empty.
        if (!app.message.isEmpty()) text(app.message, 15);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(new HomeBackdrop());
        scroll.addView(column);
        setContentView(scroll);
    }

    private void signIn() {
        EmailLogin login = app.login;
        // Moving to another step, for example from CODE back to EMAIL, empties the secret so an
        // old code or password is not carried into the next field.
        if (login.step != shownStep) secret.setText("");
        shownStep = login.step;
        text("Вход", 24);
        switch (login.step) {
            case EMAIL:
                field(address, "Электронная почта", InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                button("Получить код", () -> login.start(address.getText().toString().trim()));
                button("Войти по паролю", () -> login.choose(EmailLogin.Step.PASSWORD));
                break;
            case CONSENT:
                // Checkbox labels come from the form held by login; each box shows and edits
                // login.accepted directly, without a redraw, and is locked while a request is
                // busy.
                JSONObject labels = login.form.optJSONObject("labels");
                for (String id : EmailLogin.CONSENTS) {
                    CheckBox box = new CheckBox(this);
                    box.setText(labels.optString(id));
                    box.setChecked(login.accepted.contains(id));
                    box.setEnabled(!app.busy);
                    box.setOnCheckedChangeListener((view, checked) -> {
                        if (checked) login.accepted.add(id); else login.accepted.remove(id);
                    });
                    column.addView(box);
                }
                button("Отправить код", () -> login.send(false));
                break;
            case CODE:
                text("Код отправлен на " + login.email, 15);
                field(secret, "Код из письма", InputType.TYPE_CLASS_NUMBER);
                button("Войти", () -> login.authenticate(secret.getText().toString().trim()));
                // Remaining cooldown in milliseconds, taken from elapsed realtime so changes to
                // the wall clock do not shorten or stretch it.
                long wait = login.resendAt - SystemClock.elapsedRealtime();
                // Rounds up to whole seconds: with 1500 ms left, (1500 + 999) / 1000 = 2, so the
                // label never reads 0 while the button is still disabled.
                Button resend = button(wait > 0 ? "Отправить снова через " + (wait + 999) / 1000
                        + " с" : "Отправить код снова", () -> login.send(true));
                if (wait > 0) {
                    resend.setEnabled(false);
                    // Redraws within a second to move the countdown on; with 400 ms left the next
                    // render lands when the wait ends and enables the button.
                    app.main.postDelayed(render, Math.min(wait, 1000));
                }
                break;
            case PASSWORD:
                field(address, "Электронная почта", InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                field(secret, "Пароль", InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                button("Войти", () -> {
                    // Password sign-in writes the email into login itself, because no start step
                    // runs on this path; the password is not trimmed, unlike the code.
                    login.email = address.getText().toString().trim();
                    login.authenticate(secret.getText().toString());
                });
                break;
        }
        // Every step except EMAIL gets a way back to the email step.
        if (login.step != EmailLogin.Step.EMAIL) {
            button("Назад", () -> login.choose(EmailLogin.Step.EMAIL));
        }
    }

    private void home() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.END);
        // Refresh goes straight to app.refresh; the settings icon only flips the local flag and
        // redraws.
        icon(bar, new IconButton(this, "refresh", "Обновить"), app::refresh);
        icon(bar, new IconButton(this, "settings", "Подписка и настройки"), () -> {
            settings = true;
            render();
        });
        column.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.ic_brand);
        column.addView(brand, new LinearLayout.LayoutParams(dp(72), dp(72)));
        // The power button is given the connection state and busy flag to draw itself, and its
        // label depends on whether the tunnel is running.
        PowerButton power = new PowerButton(this, app.connection, app.busy,
                app.running() ? "Отключить VPN" : "Включить VPN");
        power.setEnabled(!app.busy);
        power.setOnClickListener(view -> power());
        column.addView(power, new LinearLayout.LayoutParams(dp(176), dp(176)));
        // Any connection value other than the four listed falls through to the not-connected text.
        switch (app.connection) {
            case "connected": text("Подключено · " + app.connectedName, 20); break;
            case "connecting": text("Подключение…", 20); break;
            case "degraded": text("Проверяем соединение…", 20); break;
            case "stopping": text("Отключение…", 20); break;
            default: text("Не подключено", 20);
        }
        // selected() is null when nothing is chosen or the chosen id is no longer among
        // app.choices.
        VatanApp.Choice choice = selected();
        text(choice != null ? choice.name : "Профиль не выбран", 15);
        AppUpdates.Release release = app.updates.available();
        if (release != null) {
            text("Доступна версия " + release.version(), 15);
            button("Скачать", () -> startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(release.url()))));
            button("Позже", () -> {
                // remindLater hides this release; AppUpdatesTest shows it stays hidden for
                // REMIND_INTERVAL, so the redraw right after drops the offer.
                app.updates.remindLater(release);
                render();
            });
        }
    }

    private void settings() {
        LinearLayout bar = new LinearLayout(this);
        icon(bar, new IconButton(this, "back", "Назад"), () -> {
            settings = false;
            render();
        });
        column.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text("Подписка и настройки", 22);
        // Account lines appear only after the account JSON has been loaded.
        if (app.account != null) {
            text(app.account.optJSONObject("user").optString("email"), 15);
            JSONArray accesses = app.account.optJSONArray("accesses");
            for (int i = 0; i < accesses.length(); i++) {
                JSONObject access = accesses.optJSONObject(i);
                // An access shows its expiry only when ApiClient.usable accepts it; ApiClientTest
                // shows that fails once it is expired, inactive, over quota or without a
                // subscription address.
                text("Доступ " + access.opt("id") + " · " + (ApiClient.usable(access)
                        ? "действует до " + access.optString("expires_at") : "неактивен"), 15);
            }
        }
        // Automatic choices are always listed; manual servers are listed only while manualRoutes
        // is on.
        for (VatanApp.Choice choice : app.choices) if (choice.automatic) choice(choice);
        LinearLayout manual = new LinearLayout(this);
        manual.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(this);
        label.setText("Выбрать сервер вручную");
        manual.addView(label);
        icon(manual, new IconButton(this, app.manualRoutes ? "up" : "down",
                app.manualRoutes ? "Скрыть серверы" : "Показать серверы"), () -> {
            app.manualRoutes = !app.manualRoutes;
            render();
        });
        column.addView(manual);
        if (app.manualRoutes) {
            for (VatanApp.Choice choice : app.choices) if (!choice.automatic) choice(choice);
        }
        button("Выйти", () -> {
            // Busy is set and observers notified first, so every control redraws disabled while
            // logout runs on the io executor.
            app.busy = true;
            app.changed();
            app.io.execute(() -> {
                // A failing logout call is ignored; the local state below is cleared either way.
                try { app.api.logout(); } catch (Exception ignored) {}
                // The reset is posted back to the main handler, where render reads these fields.
                app.main.post(() -> {
                    app.busy = false; app.account = null; app.choices = new ArrayList<>();
                    // settings is reset too, so the next sign-in lands on home.
                    app.selection = null; app.message = ""; settings = false;
                    app.changed();
                });
            });
        });
    }

    private void choice(VatanApp.Choice choice) {
        // Selection is marked with a filled or an empty circle in front of the name.
        TextView row = text((choice.id.equals(app.selection) ? "● " : "○ ") + choice.name, 17);
        // Rows are disabled while the tunnel runs, so the profile cannot change under a live
        // connection; a click only sets the selection and redraws this screen without notifying
        // observers.
        row.setEnabled(!app.running());
        row.setOnClickListener(view -> {
            app.selection = choice.id;
            render();
        });
    }

    private VatanApp.Choice selected() {
        for (VatanApp.Choice choice : app.choices) if (choice.id.equals(app.selection)) return choice;
        return null;
    }

    private void power() {
        // A running tunnel is stopped by an intent to TunnelService; no consent is needed for
        // that.
        if (app.running()) {
            startService(new Intent(this, TunnelService.class).setAction(TunnelService.STOP));
            return;
        }
        if (selected() == null) {
            app.message = "Выберите, куда подключиться, в «Подписка и настройки».";
            render();
            return;
        }
        // prepare returns null when consent was already given, and then the result path is taken
        // directly with RESULT_OK.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, VPN_CONSENT);
        else onActivityResult(VPN_CONSENT, RESULT_OK, null);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // The selection is read again, since it may have changed while the consent dialog was
        // open; another request code, a refusal or no choice does nothing.
        VatanApp.Choice choice = selected();
        if (request != VPN_CONSENT || result != RESULT_OK || choice == null) return;
        // The choice is stored in app.pending before the START intent is sent.
        app.pending = choice;
        startService(new Intent(this, TunnelService.class).setAction(TunnelService.START));
    }

    /**
     * Returns the label so callers such as choice can attach a click handler to it.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(6), 0, dp(6));
        column.addView(view);
        return view;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        // Every button is disabled while app.busy is set, so a second action cannot start over a
        // running request.
        button.setEnabled(!app.busy);
        button.setOnClickListener(view -> action.run());
        column.addView(button);
        return button;
    }

    private void field(EditText field, String hint, int type) {
        // Detaches the reused field from the previous render's column; a view can have only one
        // parent, so addView would otherwise throw.
        if (field.getParent() != null) ((ViewGroup) field.getParent()).removeView(field);
        field.setHint(hint);
        field.setInputType(type);
        field.setEnabled(!app.busy);
        column.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Icon buttons go into the given bar instead of the column, at 48 by 48 dp, and are disabled
     * while busy like other buttons.
     */
    private void icon(LinearLayout bar, IconButton button, Runnable action) {
        button.setEnabled(!app.busy);
        button.setOnClickListener(view -> action.run());
        bar.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    private int dp(int value) {
        // Converts dp to pixels: 24 dp at density 2.0 gives 48.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
