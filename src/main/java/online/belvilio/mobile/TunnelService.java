/*
 * Runs the device VPN. A START intent takes the choice that VatanApp left in pending, puts the
 * service in the foreground and hands setup to one worker thread. On that thread the service
 * builds the tun interface, starts the core through LibXray with a config made from the profile,
 * waits for data to pass, then checks the link every 30 seconds. Stop intents, revocation and
 * destruction set the cancelled flag and queue stopTunnel on the same worker, where the closed
 * flag limits teardown to one run. The static OWNER lets a core controller, registered once per
 * process, protect sockets through whichever instance is live. Every state change goes to the UI
 * through VatanApp.status.
 */
package online.belvilio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import go.Seq;

import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import libXray.DialerController;
import libXray.LibXray;

import org.json.JSONObject;

public final class TunnelService extends VpnService {
    public static final String START = "online.belvilio.START";
    public static final String STOP = "online.belvilio.STOP";
    /**
     * The dialer and listener controller reads this on each socket, so the core's sockets are
     * protected by the current instance even after the service is re-created.
     */
    private static final AtomicReference<TunnelService> OWNER = new AtomicReference<>();
    /**
     * Read and set under the class lock in onCreate, so the controllers are registered with the
     * core only once per process.
     */
    private static boolean registered;

    /**
     * With a single thread, setup, monitor ticks and teardown run one at a time in submission
     * order. A stop request queues behind a setup in progress rather than running beside it.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set on the main thread by stop, revoke and destroy. startTunnel checks it between slow
     * steps, and its catch shows no error when the failure followed a cancellation.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private VatanApp app;
    private ParcelFileDescriptor tun;
    private ScheduledFuture<?> monitor;
    private boolean started;
    /**
     * Once true, stopTunnel returns at once. It is also set directly when the service quits before
     * any tunnel exists.
     */
    private boolean closed;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (VatanApp) getApplication();
        // Set before the controller is registered, so the first socket the core opens already
        // finds an owner.
        OWNER.set(this);
        // Gives the Go runtime the application context before any LibXray call.
        Seq.setContext(getApplicationContext());
        synchronized (TunnelService.class) {
            if (!registered) {
                // The descriptor arrives as a long. protect keeps the socket out of the VPN
                // routes, so the core's own upstream traffic does not loop back into the tunnel.
                // The result is false while no instance is live.
                DialerController controller = fd -> {
                    TunnelService owner = OWNER.get();
                    return owner != null && owner.protect((int) fd);
                };
                LibXray.registerDialerController(controller);
                LibXray.registerListenerController(controller);
                registered = true;
            }
        }
        // Channel "vpn" must exist before notification() builds on it. Creating an existing
        // channel again does nothing.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "vpn", "VPN-подключение", NotificationManager.IMPORTANCE_LOW));
    }

    private Notification notification(String text) {
        int immutable = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        PendingIntent open = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class), immutable);
        PendingIntent stop = PendingIntent.getService(
                this, 1, new Intent(this, TunnelService.class).setAction(STOP), immutable);
        return new Notification.Builder(this, "vpn")
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle("Vatan Connect")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(
                        null, "Отключить", stop).build())
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Any action other than START counts as stop, and so does a null intent. The flag is set
        // first so that a running startTunnel gives up at its next check. Teardown then queues on
        // the worker behind it.
        if (intent == null || !START.equals(intent.getAction())) {
            cancelled.set(true);
            app.pending = null;
            app.status("stopping", "");
            worker.execute(() -> stopTunnel(""));
            return START_NOT_STICKY;
        }
        // Later START commands are ignored once a start has begun.
        if (started) return START_NOT_STICKY;
        VatanApp.Choice choice = app.pending;
        // pending is used up here, so a repeated START with no new choice fails the check below.
        app.pending = null;
        if (choice == null || !app.api.signedIn()) {
            closed = true;
            stopSelf();
            app.status("disconnected", "Войдите в аккаунт.");
            return START_NOT_STICKY;
        }
        started = true;
        cancelled.set(false);
        try {
            // From Android 14, startForeground must name a service type, so the system-exempted
            // type is passed there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification("Подключение…"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else {
                startForeground(1, notification("Подключение…"));
            }
        } catch (Exception error) {
            app.status("disconnected",
                    "Android не разрешил запуск VPN. Повторите подключение.");
            // The tunnel was never built, so closed stops a later onDestroy from repeating
            // teardown or overwriting this message.
            closed = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        app.status("connecting", "");
        worker.execute(() -> startTunnel(choice));
        return START_NOT_STICKY;
    }

    /**
     * Wraps the core's single JSON entry point. For example, call("stopXray", null) sends
     * {"apiVersion":3,"method":"stopXray"}. A reply without success=true throws. Otherwise the
     * "data" object is returned, or null when it is absent.
     */
    static JSONObject call(String method, JSONObject payload)
            throws Exception {
        JSONObject request = new JSONObject().put("apiVersion", 3).put("method", method);
        if (payload != null) request.put("payload", payload);
        JSONObject response = new JSONObject(LibXray.invoke(request.toString()));
        if (!response.optBoolean("success")) throw new Exception("Core operation failed");
        return response.optJSONObject("data");
    }

    private void startTunnel(VatanApp.Choice choice) {
        // message follows the stage reached, so the catch reports the step that failed.
        String message = "Не удалось подготовить файлы VPN. Установите актуальную версию приложения.";
        try {
            if (cancelled.get()) {
                stopTunnel("");
                return;
            }
            String assets = CoreAssets.prepare(this);
            // Preparing the assets can be slow, so cancellation is checked again before the
            // interface is built.
            if (cancelled.get()) {
                stopTunnel("");
                return;
            }
            message = "Android не смог создать VPN-соединение. Проверьте разрешение VPN и "
                    + "повторите попытку.";
            // MTU 1280 is the IPv6 minimum. The /30 and /126 prefixes hold one address pair each,
            // and the DNS server sits inside the IPv4 /30. The two zero-length routes send all
            // IPv4 and IPv6 traffic into the tunnel.
            VpnService.Builder builder = new VpnService.Builder()
                    .setSession("Vatan Connect")
                    .setMtu(1280)
                    .addAddress("10.254.73.2", 30)
                    .addAddress("fd73:7661:7461::2", 126)
                    .addDnsServer("10.254.73.1")
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0)
                    .setConfigureIntent(PendingIntent.getActivity(
                            this, 0, new Intent(this, MainActivity.class),
                            PendingIntent.FLAG_IMMUTABLE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
            // establish returns null when the app holds no VPN consent, and that case is turned
            // into a failure here.
            tun = builder.establish();
            if (tun == null) throw new Exception("VPN consent revoked");

            // The core's own lookups go to this resolver over protected sockets. stopTunnel undoes
            // this with resetDNS.
            LibXray.setDNS(fd -> protect((int) fd), "1.1.1.1:53");

            message = "Не удалось запустить VPN-профиль. Обновите подписку и повторите подключение.";
            // The core gets the tun descriptor inside its config, so the interface must be open
            // before this step.
            JSONObject config = Profiles.prepare(choice.profile, tun.getFd(), assets);
            call("runXray", new JSONObject().put("xrayJson", config.toString()));

            message = "Не удалось передать данные через VPN. Откройте «Подписка и настройки» "
                    + "и попробуйте другой сервер.";
            // ConnectionCheck receives the probe, the cancellation flag, a clock and a sleep. A
            // false result counts as a failed start.
            if (!ConnectionCheck.await(this::probe, cancelled::get,
                    SystemClock::elapsedRealtime, Thread::sleep)) {
                throw new Exception("No VPN transfer");
            }
            if (cancelled.get()) {
                stopTunnel("");
                return;
            }
            // connectedName is set on the main thread, like the other VatanApp fields.
            app.main.post(() -> app.connectedName = choice.name);
            app.status("connected", "");
            getSystemService(NotificationManager.class)
                    .notify(1, notification("Подключено · " + choice.name));

            // Runs 30 seconds after connecting and then 30 seconds after each tick ends. It shares
            // the worker thread, so a probe that blocks for up to two 6-second timeouts delays the
            // next tick and any queued stop. Signing out ends the tunnel.
            monitor = worker.scheduleWithFixedDelay(() -> {
                if (cancelled.get()) return;
                if (!app.api.signedIn()) {
                    stopTunnel("Сессия истекла. Войдите снова.");
                    return;
                }
                boolean transfer = probe();
                app.status(transfer ? "connected" : "degraded", transfer
                        ? ""
                        : "Нет передачи данных. Соединение проверяется…");
                getSystemService(NotificationManager.class).notify(1,
                        notification(transfer
                                ? "Подключено · " + choice.name
                                : "Проверяем соединение…"));
            }, 30, 30, TimeUnit.SECONDS);
        } catch (Exception error) {
            // A failure caused by cancellation shows no text. Any other failure shows the message
            // for the stage reached.
            stopTunnel(cancelled.get() ? "" : message);
        }
    }

    /**
     * Probes only the first network that has the VPN transport, over HTTPS on that network.
     * Redirects and cache are off, and connect and read each time out after 6 seconds. Only a 204
     * reply counts. No VPN network, or any exception, gives false.
     */
    private boolean probe() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue;
            }
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) network.openConnection(
                        new URL("https://www.gstatic.com/generate_204"));
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                return connection.getResponseCode() == 204;
            } catch (Exception ignored) {
                return false;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Runs on the worker. The steps go in order: stop the monitor, stop the core, reset DNS, close
     * the descriptor, then report and leave the foreground.
     */
    private void stopTunnel(String message) {
        if (closed) return;
        closed = true;
        cancelled.set(true);
        if (monitor != null) {
            // Passing false avoids interrupting the worker, which may be running this method from
            // inside a monitor tick.
            monitor.cancel(false);
            monitor = null;
        }
        try {
            call("stopXray", null);
        } catch (Exception ignored) {
            // The VPN descriptor is closed below regardless of core errors.
        }

        // Reached even when stopXray fails, so DNS and the descriptor are released in every case
        // that gets this far.
        LibXray.resetDNS();
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {}
            tun = null;
        }
        app.status("disconnected", message);
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        // The flag is set at once so that a setup in progress stops. Teardown carries its own
        // message.
        cancelled.set(true);
        worker.execute(() -> stopTunnel(
                "Разрешение VPN отозвано в настройках Android."));
    }

    @Override
    public void onDestroy() {
        cancelled.set(true);
        // Tasks already queued still run after shutdown(). This teardown comes after them, and
        // OWNER is cleared only if no newer instance has replaced this one.
        worker.execute(() -> {
            stopTunnel("");
            OWNER.compareAndSet(this, null);
        });
        worker.shutdown();
        super.onDestroy();
    }
}
