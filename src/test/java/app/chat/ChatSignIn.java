package app.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.data.convert.Conversation;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import app.auth.IdHolder;
import app.calls.AccountInfo;
import app.calls.UserSession;
import json.JsonResponse;
import standin.PbxServer;
import standin.StandIns;

/**
 * Test support until the shared one lands: the PBX stand-in in-process, and the session state that
 * the app's sign-in leaves behind the licence (server config, token, subscriber, API version, SMS
 * numbers), then the main screen.
 */
public final class ChatSignIn {
    private static ActivityController<LinphoneActivity> shown;

    public static LinphoneActivity as(String user, String password) throws Exception {
        int port; // a stand-in of its own, as the data file has it, for each test
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PbxServer.start(port, Path.of("stubs/server/pbx-data.json"), StandIns.tls(Path.of(StandIns.KEYSTORE)));
        String base = "https://127.0.0.1:" + port;
        // a new process: no request queue, chat tab or inbox yet
        clear(AuthManager.class, "requestQueue");
        clear(ChatAndSMSFragment.class, "instance");
        ChatAndSMSFragment.resetState();
        Conversation.conversations.clear();
        UserSession session = new UserSession();
        UserSession.instance = session;
        ApiManager.baseUrl = base;
        session.apiBaseUrl = base + "/ns-api/";
        session.clientId = "redcloud-mobile";
        session.clientSecret = "stand-in-client-secret";
        ApiManager.accessToken = new JsonResponse(ApiManager.requestApi(base + "/oauth2/token/", "grant_type=password"
                + "&client_id=redcloud-mobile&client_secret=stand-in-client-secret&username=" + user + "&password=" + password,
                new IdHolder(-1), 5000, 5000, true, "test")).getString("access_token");
        set(session, "userId", user.substring(0, user.indexOf('@')));
        session.domain = user.substring(user.indexOf('@') + 1);
        session.userAddress = user;
        session.username = user;
        session.groupChatEnabled = true;
        set(session, "apiVersion", "Version 44.2.1");
        session.getAllSmsNumbers().add(new AccountInfo("15550109001", "user", "acme.example", "1001", "stand-in", true, false));
        shown = Robolectric.buildActivity(LinphoneActivity.class).setup();
        return shown.get();
    }

    private static void clear(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void set(UserSession session, String field, String value) throws Exception {
        Field f = UserSession.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(session, value);
    }

    /** Closes the main screen, as leaving the app does. */
    public static void close() {
        shown.pause().stop().destroy();
    }

    /** What the server holds now: a read of the object as user 1001. */
    public static String read(String object, String params) {
        try {
            return ApiManager.requestApi(ApiManager.baseUrl + "/ns-api/", "object=" + object + "&action=read&format=json"
                    + "&user=1001&domain=acme.example" + params, new IdHolder(-1), 5000, 5000, true, "test");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (requests run on Volley's threads). */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
