/*
 * Holds state shared by the screens and TunnelService: session, account, profile choices,
 * selection and connection status. Network work runs on the single io executor. Fields are changed
 * inside main.post, and observers run on the main thread through changed. At start the session is
 * restored off the main thread, and profiles are refreshed only if that succeeds.
 */
package online.belvilio.mobile;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VatanApp extends Application {
    /**
     * A connectable profile. id joins the access id and the profile remarks, so access 7 with
     * remarks "Fast" gives "7:Fast".
     */
    public static final class Choice {
        public final String id;
        public final String accessId;
        public final String name;
        public final boolean automatic;
        public final JSONObject profile;

        Choice(String accessId, JSONObject profile) throws JSONException {
            this.accessId = accessId; this.profile = profile;
            automatic = Profiles.isAutomatic(profile);
            name = profile.getString("remarks"); id = accessId + ":" + name;
        }
    }

    public final ApiClient api = new ApiClient();
    final EmailLogin login = new EmailLogin(this);
    AppUpdates updates;
    public final ExecutorService io = Executors.newSingleThreadExecutor();
    public final Handler main = new Handler(Looper.getMainLooper());
    public final List<Runnable> observers = new CopyOnWriteArrayList<>();
    public boolean busy, restoring, manualRoutes;
    public JSONObject account; public List<Choice> choices = new ArrayList<>();
    public String selection, message = "", connection = "disconnected", connectedName = "";
    /**
     * Written by the UI and read once by TunnelService on another thread, hence volatile.
     */
    public volatile Choice pending;

    @Override public void onCreate() {
        super.onCreate();
        updates = new AppUpdates(this);
        api.setSessionStore(new EncryptedSessionStore(this));
        // refresh returns early while busy, so no profile load starts before restoration finishes.
        restoring = busy = true;
        io.execute(() -> {
            boolean restored = api.restoreSession();
            main.post(() -> {
                restoring = busy = false;
                if (restored) refresh(); else changed();
            });
        });
    }
    /**
     * Picks the first automatic choice, otherwise the first choice, otherwise null for an empty
     * list.
     */
    public static String defaultSelection(List<Choice> fresh) {
        Choice choice = fresh.stream().filter(value -> value.automatic).findFirst()
                .orElse(fresh.isEmpty() ? null : fresh.get(0));
        return choice != null ? choice.id : null;
    }

    /**
     * A null selection gets the default. A selection still in the fresh list is kept. If the
     * selection was automatic but is gone, the first automatic fresh choice takes its place, so
     * old automatic "7:A" becomes "9:B" when "9:B" is automatic. Any other lost selection becomes
     * null.
     */
    public static String selectionAfterRefresh(List<Choice> old, List<Choice> fresh,
                                               String selected) {
        if (selected == null) return defaultSelection(fresh);
        if (fresh.stream().anyMatch(value -> value.id.equals(selected))) return selected;
        boolean oldAutomatic = old.stream().anyMatch(value -> value.id.equals(selected) && value.automatic);
        return oldAutomatic ? fresh.stream().filter(value -> value.automatic).map(value -> value.id)
                .findFirst().orElse(null) : null;
    }
    /**
     * Any state other than "disconnected" counts, including connecting and stopping.
     */
    public boolean running() { return !connection.equals("disconnected"); }
    public void changed() { main.post(() -> { for (Runnable observer : observers) observer.run(); }); }
    /**
     * Safe to call from the worker, because the fields change only inside the posted runnable.
     */
    public void status(String state, String text) { main.post(() -> { connection = state; message = text; changed(); }); }

    /**
     * Blocking network calls, run on io. Unusable accesses are skipped. A repeated id throws,
     * which drops the whole load.
     */
    public List<Choice> loadChoices(JSONObject account) throws Exception {
        List<Choice> fresh = new ArrayList<>();
        JSONArray accesses = account.getJSONArray("accesses");
        for (int i = 0; i < accesses.length(); i++) {
            JSONObject access = accesses.getJSONObject(i);
            if (!ApiClient.usable(access)) continue;
            JSONArray profiles = api.subscription(access.getString("subscription_url"));
            for (int j = 0; j < profiles.length(); j++) {
                JSONObject profile = profiles.getJSONObject(j);
                Profiles.prepare(profile, 10);
                Choice choice = new Choice(String.valueOf(access.get("id")), profile);
                if (fresh.stream().anyMatch(value -> value.id.equals(choice.id))) {
                    throw new JSONException("duplicate profile");
                }
                fresh.add(choice);
            }
        }
        return fresh;
    }

    public void refresh() {
        // Profiles are not reloaded while a load is running or the VPN is in any state but
        // disconnected.
        if (busy || running()) return;
        busy = true; message = ""; changed();
        io.execute(() -> {
            try {
                JSONObject me = api.me();
                List<Choice> loaded = loadChoices(me);
                main.post(() -> {
                    String next = selectionAfterRefresh(choices, loaded, selection);
                    // Shown only when a previous selection was lost. The save warning below
                    // replaces it if both apply.
                    if (selection != null && next == null) {
                        message = "Выбранный профиль больше недоступен. "
                                + "Выберите, куда подключиться.";
                    }
                    account = me; choices = loaded; selection = next;
                    if (!api.sessionSaved()) {
                        message = "Вход выполнен, но Android не смог сохранить его. "
                                + "После закрытия приложения потребуется новый код.";
                    }
                    busy = false; changed();
                });
            } catch (Exception error) {
                fail(error);
            }
        });
    }

    /**
     * Failure messages reach the user as written; other errors get a generic text. Choices and
     * selection are cleared either way, and an unauthorized failure also drops the stored session
     * and account.
     */
    public void fail(Exception error) {
        main.post(() -> {
            busy = false;
            message = error instanceof ApiClient.Failure
                    ? error.getMessage()
                    : "Не удалось загрузить профили. Попробуйте ещё раз.";
            choices = new ArrayList<>(); selection = null;
            if (error instanceof ApiClient.Failure
                    && ((ApiClient.Failure) error).unauthorized) {
                api.clear(); account = null;
            }
            changed();
        });
    }
}
