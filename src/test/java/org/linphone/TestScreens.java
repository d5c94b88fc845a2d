package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.api.ApiManager;
import app.auth.IdHolder;
import app.calls.UserSession;
import json.JsonResponse;
import standin.PbxServer;
import standin.StandIns;

/**
 * Test support for the main screen. signIn starts the PBX stand-in in this JVM and leaves the session as the app's sign-in leaves it for
 * 1001@acme.example: the tokens from the stand-in's token endpoint, the API base and the
 * subscriber. The licence server refuses every request, so the sign-in chain itself stops at the
 * licence; the tests begin behind it.
 */
public final class TestScreens {
    public static String base;

    private static ActivityController<LinphoneActivity> shown;

    public static LinphoneActivity openMainScreen() {
        shown = Robolectric.buildActivity(LinphoneActivity.class).setup();
        return shown.get();
    }

    /** Closes the main screen at the end of a test, as a user leaves it, so the next test opens a new one. */
    public static void closeMainScreen() {
        shown.pause().stop().destroy();
    }

    public static void signIn() throws Exception {
        // A session left by a test before is signed out as the app does it.
        UserSession.instance.logout(RuntimeEnvironment.getApplication(), false);
        // Robolectric's media player plays what it is told of: each recording lasts five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PbxServer.start(port, Path.of("stubs/server/pbx-data.json"), StandIns.tls(Path.of(StandIns.KEYSTORE)));
        base = "https://127.0.0.1:" + port;
        JsonResponse tokens = new JsonResponse(ApiManager.requestApi(base + "/oauth2/token/",
                "grant_type=password&client_id=redcloud-mobile&client_secret=stand-in-client-secret"
                        + "&username=1001%40acme.example&password=alice-1001", new IdHolder(-1), 5000, 5000, true, "test"));
        ApiManager.baseUrl = base;
        ApiManager.accessToken = tokens.getString("access_token");
        ApiManager.refreshToken = tokens.getString("refresh_token");
        UserSession session = new UserSession();
        session.apiBaseUrl = base + "/ns-api/";
        session.apiHostname = "127.0.0.1:" + port;
        session.clientId = "redcloud-mobile";
        session.clientSecret = "stand-in-client-secret";
        session.domain = "acme.example";
        session.firstName = "Alice";
        session.lastName = "Archer";
        Field userId = UserSession.class.getDeclaredField("userId");
        userId.setAccessible(true);
        userId.set(session, "1001");
        UserSession.instance = session;
    }

    /** Runs the main looper until the condition holds, as replies arrive on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when a view under root shows the text. */
    public static boolean showsText(View root, String text) {
        return find(root, text) != null;
    }

    /** Clicks the row that shows the text: the nearest view holding it that takes clicks. */
    public static void clickText(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the server now holds: an ns-api read as the signed-in user. */
    public static String serverRead(String object, String params) throws Exception {
        return ApiManager.requestApi(base + "/ns-api/", "object=" + object + "&action=read&format=json&user=1001&domain=acme.example"
                + params, new IdHolder(-1), 5000, 5000, true, "test");
    }

    /** Picks an entry of the main screen's more menu: rules, greetings, profile, about. */
    public static void openMoreItem(LinphoneActivity activity, int item) {
        activity.showMoreMenu();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the screen shown last. */
    public static View top(LinphoneActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getView();
    }

    /** True once the server's read matches the pattern. */
    public static boolean serverHas(String object, String params, String pattern) {
        try {
            return serverRead(object, params).matches("(?s).*" + pattern + ".*");
        } catch (Exception e) {
            return false;
        }
    }
}
