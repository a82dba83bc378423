package online.belvilio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import libXray.LibXray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each job as a user starts it, from the launcher activity against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static final String EMAIL = "anna@portal.example";
    private MainActivity activity;
    private VatanApp app;

    @Before
    public void launch() throws Exception {
        Host.start();
        app = (VatanApp) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until restoring is false, so the first screen shows the result of the session
        // restore before any click.
        Host.await(() -> !app.restoring);
    }

    /**
     * Depth-first search that returns the first matching view, or null when nothing matches. An
     * EditText matches by its hint, any other TextView by its text, and any other view by its
     * content description. The EditText check must come first because EditText extends TextView,
     * so a field would otherwise match by what was typed into it.
     */
    private View find(View view, String text) {
        if (view instanceof EditText ? text.equals(String.valueOf(((EditText) view).getHint()))
                : view instanceof TextView ? text.contentEquals(((TextView) view).getText())
                : text.equals(view.getContentDescription())) return view;
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // search of that branch at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private View find(String text) { return find(activity.getWindow().getDecorView(), text); }

    /**
     * Fails with the label as the message when the view is missing or disabled. After the click it
     * idles the main loop, so work posted by the click handler runs before the next step.
     */
    private void click(String text) {
        View view = find(text);
        assertNotNull(text, view);
        assertTrue(text, view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The found view is cast without a check, so a missing hint ends in a NullPointerException
     * rather than an assertion message.
     */
    private void type(String hint, String value) { ((EditText) find(hint)).setText(value); }

    private void signIn() throws Exception {
        click("Войти по паролю");
        type("Электронная почта", EMAIL);
        type("Пароль", "correct horse");
        click("Войти");
        Host.await(() -> !app.busy && app.account != null);
    }

    /**
     * On the first connect the activity asks for VPN consent through startActivityForResult.
     * Setting the prepare result to null makes later VpnService.prepare calls report consent as
     * given, and the test then delivers RESULT_OK. Robolectric does not run started services by
     * itself, so the test builds TunnelService from the START intent the app sent and runs its
     * start command.
     */
    private ServiceController<TunnelService> connect() throws Exception {
        click("Включить VPN");
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.START, start.getAction());
        ServiceController<TunnelService> service =
                Robolectric.buildService(TunnelService.class, start).create().startCommand(0, 1);
        Host.await(() -> app.connection.equals("connected"));
        return service;
    }

    private Notification notification() {
        // Reads the notification posted with id 1, or null when none is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void startRestoresTheSavedSessionInANewProcess() throws Exception {
        assertNotNull(find("Получить код"));
        signIn();
        // Acts as a new process: a fresh VatanApp is attached by reflection to the same base
        // context, the way the framework gives an Application its context, and it must restore the
        // saved session and its three choices by itself.
        VatanApp next = new VatanApp();
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ClassParameter.from(Context.class, app.getBaseContext()));
        next.onCreate();
        Host.await(() -> !next.restoring && !next.busy);
        assertTrue(next.api.signedIn());
        assertEquals(3, next.choices.size());
    }

    @Test
    public void signInByMailedCodeWithResend() throws Exception {
        type("Электронная почта", EMAIL);
        click("Получить код");
        Host.await(() -> app.login.step == EmailLogin.Step.CONSENT);
        // Sending before the three consents are ticked must leave the step at CONSENT.
        click("Отправить код");
        assertEquals(EmailLogin.Step.CONSENT, app.login.step);
        for (String label : new String[]{"Принимаю условия использования",
                "Согласен на обработку персональных данных", "Согласен получать служебные письма"}) {
            click(label);
        }
        click("Отправить код");
        Host.await(() -> app.login.step == EmailLogin.Step.CODE);
        assertFalse(find("Отправить снова через 60 с").isEnabled());
        // Moves the main loop's clock past the 60-second cooldown, so the resend button becomes
        // enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        click("Отправить код снова");
        Host.await(() -> app.message.equals("Новый код отправлен на почту."));
        type("Код из письма", "wrong");
        click("Войти");
        Host.await(() -> app.message.equals("Неверный код."));
        assertEquals(EmailLogin.Step.CODE, app.login.step);
        type("Код из письма", Host.portal.mailbox(EMAIL));
        click("Войти");
        Host.await(() -> !app.busy && app.account != null);
        assertTrue(app.api.signedIn());
        assertNotNull(find("Не подключено"));
    }

    @Test
    public void signInByPassword() throws Exception {
        signIn();
        assertTrue(app.api.signedIn());
        assertNotNull(find("Включить VPN"));
    }

    @Test
    public void failuresReturnToTheAddressOnlyWhenTheChallengeIsGone() throws Exception {
        click("Войти по паролю");
        type("Электронная почта", EMAIL);
        type("Пароль", "wrong");
        click("Войти");
        Host.await(() -> !app.busy);
        assertEquals("Неверная почта или пароль.", app.message);
        assertEquals(EmailLogin.Step.PASSWORD, app.login.step);
        click("Назад");
        type("Электронная почта", EMAIL);
        click("Получить код");
        Host.await(() -> app.login.step == EmailLogin.Step.CONSENT);
        // Ticks every consent in the state directly and replaces legal_digest in the form. The
        // expected outcome is the "terms updated" message and a return to the EMAIL step, while
        // the wrong password above kept the PASSWORD step.
        app.login.accepted.addAll(Arrays.asList(EmailLogin.CONSENTS));
        app.login.form.put("legal_digest", "changed");
        click("Отправить код");
        Host.await(() -> !app.busy);
        assertEquals("Условия обновились.", app.message);
        assertEquals(EmailLogin.Step.EMAIL, app.login.step);
    }

    @Test
    public void loadsTheAccountAndItsUsableProfiles() throws Exception {
        signIn();
        click("Обновить");
        Host.await(() -> !app.busy);
        assertEquals(EMAIL, app.account.getJSONObject("user").getString("email"));
        // Each choice id is the access id and the profile name joined by a colon, for example
        // "12:Германия · AmneziaWG". The automatic choice, listed first, is the default selection.
        assertEquals("12:Автоматически 12:Нидерланды 12:Германия · AmneziaWG",
                app.choices.stream().map(choice -> choice.id).reduce((a, b) -> a + " " + b).get());
        assertEquals("12:Автоматически", app.selection);
        assertNotNull(find("Автоматически"));
    }

    @Test
    public void choosesAutomaticOrManualRoutes() throws Exception {
        signIn();
        click("Подписка и настройки");
        // A filled dot marks the selected route and a hollow dot the others; the server list stays
        // hidden until "Показать серверы" is clicked.
        assertNotNull(find("● Автоматически"));
        assertNull(find("○ Нидерланды"));
        click("Показать серверы");
        click("○ Нидерланды");
        assertEquals("12:Нидерланды", app.selection);
        click("Назад");
        assertNotNull(find("Нидерланды"));
    }

    @Test
    public void connectsThroughTheCoreWithThePreparedProfile() throws Exception {
        signIn();
        ServiceController<TunnelService> service = connect();
        assertEquals("Подключено · Автоматически",
                notification().extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(find("Подключено · Автоматически"));
        assertTrue(LibXray.running.contains("\"xray.tun.fd\""));
        assertTrue(LibXray.running.contains("xray-assets"));
        service.destroy();
    }

    @Test
    public void disconnectsByButtonNotificationAndRevoke() throws Exception {
        signIn();
        connect();
        click("Отключить VPN");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.STOP, stop.getAction());
        // The service is built from the STOP intent the same way connect builds it from START.
        Robolectric.buildService(TunnelService.class, stop).create().startCommand(0, 1);
        Host.await(() -> app.connection.equals("disconnected"));
        assertNull(LibXray.running);

        ServiceController<TunnelService> service = connect();
        Notification notification = notification();
        assertEquals("Отключить", notification.actions[0].title);
        // Robolectric does not fire a PendingIntent, so the intent saved inside the notification's
        // action is fed to the running service.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent())
                .startCommand(0, 2);
        Host.await(() -> app.connection.equals("disconnected"));

        // onRevoke is what Android calls when the user withdraws the VPN permission in system
        // settings.
        connect().get().onRevoke();
        Host.await(() -> app.connection.equals("disconnected"));
        assertEquals("Разрешение VPN отозвано в настройках Android.", app.message);
    }

    @Test
    public void signsOut() throws Exception {
        signIn();
        click("Подписка и настройки");
        click("Выйти");
        Host.await(() -> !app.busy);
        assertFalse(app.api.signedIn());
        assertNull(app.account);
        assertNotNull(find("Получить код"));
    }

    @Test
    public void offersTheAppUpdate() throws Exception {
        signIn();
        // The update banner may appear after sign-in finishes, so the test waits for it instead of
        // asserting at once.
        Host.await(() -> find("Доступна версия 0.1.14") != null);
        click("Скачать");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://updates.example/downloads/Client-Android-0.1.14.apk",
                view.getDataString());
        click("Позже");
        assertNull(find("Доступна версия 0.1.14"));
        // "Позже" must also clear the available update, not just hide the banner.
        assertNull(app.updates.available());
    }
}
