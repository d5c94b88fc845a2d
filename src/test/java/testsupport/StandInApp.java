package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.redcloud.mobile.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.calls.UserSession;
import app.login.LoginFragment;
import json.JsonResponse;

import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.LicenceServer;
import standin.PbxServer;
import standin.StandIns;

/**
 * Test support: the stand-in servers started in-process once per JVM, the app launched from its
 * launcher intent, the main looper idled while Volley requests run, and the way behind the licence.
 */
public final class StandInApp {

    private StandInApp() {
    }

    /** Starts the PBX stand-in (on a free port) and the licence stand-in (on 443) once; returns the PBX port. */
    public static synchronized int servers() throws Exception {
        String port = System.getProperty("standin.pbx.port");
        SSLContext tls = StandIns.tls(Path.of(StandIns.KEYSTORE));
        if (port == null) {
            int free;
            try (ServerSocket s = new ServerSocket(0)) {
                free = s.getLocalPort();
            }
            PbxServer.start(free, Path.of("stubs/server/pbx-data.json"), tls);
            port = String.valueOf(free);
            System.setProperty("standin.pbx.port", port);
        }
        // The licence host is 127.0.0.1:443 for every JVM on this machine: while another run holds
        // the port with a certificate this one does not trust, wait for it. A refusal is seen here
        // before the app asks (the first TLS handshake of a busy JVM can outlast the app's timeout),
        // and a server of another run that has gone is replaced.
        long end = System.currentTimeMillis() + 180000;
        while (!refusesLicence()) {
            try {
                LicenceServer.start(443, tls);
            } catch (BindException inUse) {
                if (System.currentTimeMillis() > end) {
                    throw inUse;
                }
                Thread.sleep(1000);
            }
        }
        return Integer.parseInt(port);
    }

    private static boolean refusesLicence() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://mlp.provider.example/mlp/devices/create").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 403;
        } catch (IOException e) {
            return false;
        }
    }

    /** Opens LoginActivity from the launcher intent, as the device does. */
    public static LoginActivity launch() throws Exception {
        servers();
        DeviceKeyStore.install();
        // a device has an id; each test starts as a new process would, with a new session
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5e1f0a7d3c2b4e61");
        UserSession.instance = new UserSession();
        ApiManager.accessToken = "";
        ApiManager.refreshToken = "";
        // requests of the last test stop; the request and snackbar queues post to its main looper
        Field queue = AuthManager.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            ((RequestQueue) queue.get(null)).cancelAll(request -> true);
            ((RequestQueue) queue.get(null)).stop();
        }
        queue.set(null, null);
        Field pending = AuthManager.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        ((List<?>) pending.get(null)).clear();
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        // what the manifest's InitializationProvider does when the app's process starts on a device
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(WorkManagerInitializer.class);
        if (System.getenv("STANDIN_LOG") != null) { // the app's log on stdout
            ShadowLog.stream = System.out;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.redcloud.mobile", LoginActivity.class.getName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * The licence step as the app runs it: the terms accepted, the licence request refused by the
     * licence stand-in (the form shows it); then, behind the licence, the PBX stand-in's server
     * config handed to the code's own step after the licence reply.
     */
    public static void behindLicence(LoginActivity activity) throws Exception {
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        if (terms != null && terms.isShowing()) {
            terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        String refused = activity.getString(R.string.invalid_host);
        until("the licence refusal", () -> texts(activity).contains(refused));
        activity.welcomeFragment.onHostConfigReceived(new JsonResponse(serverConfig()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The PBX stand-in's server config, as a licence reply would carry it. */
    public static String serverConfig() throws Exception {
        return "{\"server\":{\"client_id\":\"redcloud-mobile\",\"client_secret\":\"stand-in-client-secret\","
                + "\"ns_api_hostname\":\"127.0.0.1:" + servers() + "\",\"srv_record\":\"127.0.0.1:5060\",\"tcp\":\"yes\"}}";
    }

    /**
     * A UserSession runs the licence step again when it starts: once the licence stand-in has
     * refused it (the activity then puts a new login form in place of the old one, and says so),
     * the server config goes to the session's own steps after the licence reply, with the tokens
     * and remember-me flag that the session was started with.
     */
    public static void sessionBehindLicence(LoginActivity activity, String accessToken, String refreshToken,
            boolean rememberMe) throws Exception {
        LoginFragment form = activity.welcomeFragment;
        until("the session's licence refusal", () -> activity.welcomeFragment != form);
        toSession(activity, accessToken, refreshToken, rememberMe);
    }

    private static void toSession(LoginActivity activity, String accessToken, String refreshToken, boolean rememberMe)
            throws Exception {
        UserSession session = UserSession.instance;
        String config = serverConfig();
        Method apply = UserSession.class.getDeclaredMethod("applyServerConfig", String.class, Context.class);
        apply.setAccessible(true);
        apply.invoke(session, config, activity);
        activity.saveClientCredentials(new JsonResponse(config));
        Method validate = UserSession.class.getDeclaredMethod("validateStoredTokens", Context.class, boolean.class,
                String.class, String.class, String.class);
        validate.setAccessible(true);
        validate.invoke(session, activity, rememberMe, accessToken, refreshToken, session.password);
    }

    /** Types login and password into the form and presses Go, as a user does. */
    public static void typeLogin(LoginActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.UserNameEditText)).setText(login);
        EditText passwordField = activity.findViewById(R.id.PasswordEditText);
        passwordField.setText(password);
        passwordField.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /**
     * Launches the app, passes the licence step as above and signs in through the login form;
     * returns the main screen that the login opens.
     */
    public static LinphoneActivity signIn(String login, String password) throws Exception {
        LoginActivity activity = launch();
        behindLicence(activity);
        return signIn(activity, login, password);
    }

    /** Signs in through the login form of an activity already behind the licence; returns the main screen. */
    public static LinphoneActivity signIn(LoginActivity activity, String login, String password) throws Exception {
        typeLogin(activity, login, password);
        sessionBehindLicence(activity, null, null, false);
        return mainScreen(activity);
    }

    /** The main screen that the login activity opens once a session is complete, started. */
    public static LinphoneActivity mainScreen(LoginActivity activity) {
        Intent[] next = new Intent[1];
        until("the main screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(LinphoneActivity.class.getName()));
        return Robolectric.buildActivity(LinphoneActivity.class, next[0]).setup().get();
    }

    /**
     * Runs the main looper, its clock moving a frame at a time, until the condition holds
     * (requests run on Volley's threads and deliver to the main looper); fails after 20 s.
     */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Does the step (the opening of a list), then runs the main looper until the app has sent at
     * least this many requests for the object since (some leave from its executor, a little later)
     * and none for it, sent before or since, still waits for its reply: a test then acts on the
     * list only once the fetches that opening it started have come back.
     */
    public static void answered(String object, int requests, Runnable step) throws Exception {
        Field queueField = AuthManager.class.getDeclaredField("requestQueue");
        queueField.setAccessible(true);
        RequestQueue queue = (RequestQueue) queueField.get(null);
        Field currentField = RequestQueue.class.getDeclaredField("mCurrentRequests");
        currentField.setAccessible(true);
        Set<?> current = (Set<?>) currentField.get(queue);
        AtomicInteger sent = new AtomicInteger();
        RequestQueue.RequestEventListener counter = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && isFor(request, object)) sent.incrementAndGet();
        };
        queue.addRequestEventListener(counter);
        step.run();
        until(object + " answered", () -> {
            synchronized (current) {
                return sent.get() >= requests && current.stream().noneMatch(request -> isFor((Request<?>) request, object));
            }
        });
        queue.removeRequestEventListener(counter);
    }

    private static boolean isFor(Request<?> request, String object) {
        try {
            byte[] body = request.getBody();
            return body != null && new String(body).contains("object=" + object);
        } catch (AuthFailureError e) {
            throw new AssertionError(e);
        }
    }

    /** The visible texts under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The visible texts of an activity and of the dialog shown last. */
    public static List<String> texts(Activity activity) {
        List<String> out = texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    /** What the PBX stand-in holds now: a read of the object as user 1001 of acme.example. */
    public static String read(String object, String params) {
        try {
            return ApiManager.requestApi(ApiManager.baseUrl + "/ns-api/", "object=" + object + "&action=read&format=json"
                    + "&user=1001&domain=acme.example" + params, new app.auth.IdHolder(-1), 5000, 5000, true, "test");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * As sessionBehindLicence, for the session that an SSO, MFA or enrolment step starts with the
     * tokens it has just stored (and remember-me set): the tokens are read once the licence
     * stand-in has refused the session's licence step.
     */
    public static void storedSessionBehindLicence(LoginActivity activity) throws Exception {
        LoginFragment form = activity.welcomeFragment;
        until("the session's licence refusal", () -> activity.welcomeFragment != form);
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.user_preferences_file_key), 0);
        toSession(activity, prefs.getString("accesstoken", null), prefs.getString("refreshtoken", null), true);
    }

    /** The service of this class that the app asked to start last, created as the system does. */
    public static <T extends android.app.Service> org.robolectric.android.controller.ServiceController<T> startedService(Class<T> type) {
        Intent started = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                started = next;
            }
        }
        return Robolectric.buildService(type, started).create();
    }

    /** The SIP service as a sign-in as 1001 leaves it: its mobile device on the stand-in's domain. */
    public static org.robolectric.android.controller.ServiceController<org.linphone.LinphoneService> sipService() {
        app.calls.UserSession.instance.sipUsername = "1001m";
        app.calls.UserSession.instance.aorDomain = "acme.example";
        return Robolectric.buildService(org.linphone.LinphoneService.class).create();
    }
}
