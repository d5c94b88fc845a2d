package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.lanralin.snapmobileandroid.utilities.TokenRefreshWorker;
import com.redcloud.mobile.R;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.calls.UserSession;
import standin.PbxServer;
import testsupport.StandInApp;

/**
 * The session's tokens: renewed when they expire (on a 401, and by the periodic worker), and gone
 * at sign-out (when they can no longer be renewed, or no longer fit the user's scope).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTokensTest {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
    }

    /**
     * A session signed in with Office SSO as alice (1001), which stores its tokens: their renewal
     * takes the refresh token (a password session has only its password to renew with).
     */
    private static LinphoneActivity officeSession() throws Exception {
        LoginActivity login = StandInApp.launch();
        StandInApp.behindLicence(login);
        SignInStepsTest.officeSignedIn(login, "alice@acme.example");
        StandInApp.storedSessionBehindLicence(login);
        return StandInApp.mainScreen(login);
    }

    private static void loginScreenOpens(LinphoneActivity main) {
        Intent[] next = new Intent[1];
        StandInApp.until("the login screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(LoginActivity.class.getName()));
    }

    /** Reads the signed-in subscriber through AuthManager, as every API job does; returns what the job receives. */
    private static String[] readSubscriber(Context context) {
        String[] answer = new String[1];
        HashMap<String, String> read = new HashMap<>(Map.of("object", "subscriber", "action", "read", "format", "json",
                "domain", UserSession.getDomain(), "user", UserSession.getUserId()));
        AuthManager.sendRequestWithRetry(context, UserSession.instance.getApiBaseUrl(), read,
                (response, code, tag) -> answer[0] = response, (error, code, tag) -> { }, (response, code, tag) -> { }, 1, null);
        return answer;
    }

    @Test
    public void aRequestRefusedForAnExpiredTokenIsReplayedWithTheRefreshedOne() throws Exception {
        LinphoneActivity main = officeSession();
        String expired = ApiManager.accessToken;
        PbxServer.expireTokens("1001@acme.example", false);
        String[] answer = readSubscriber(main);
        StandInApp.until("the replayed request's answer", () -> answer[0] != null);
        assertTrue(answer[0].contains("\"first_name\":\"Alice\""));
        assertNotEquals(expired, ApiManager.accessToken);
        assertEquals(ApiManager.accessToken, prefs(main).getString(main.getString(R.string.user_preferences_access_token), null));
    }

    @Test
    public void theEnqueuedWorkerRefreshesTheTokens() throws Exception {
        LinphoneActivity main = officeSession();
        assertFalse(WorkManager.getInstance(main).getWorkInfosForUniqueWork("token_refresh").get().isEmpty());
        String before = ApiManager.accessToken;
        String refresh = prefs(main).getString(main.getString(R.string.user_preferences_refresh_token), null);
        assertEquals(ListenableWorker.Result.success(), runWorker(main));
        StandInApp.until("the refreshed tokens", () -> !before.equals(ApiManager.accessToken));
        assertNotEquals(refresh, prefs(main).getString(main.getString(R.string.user_preferences_refresh_token), null));
        assertEquals(ApiManager.accessToken, prefs(main).getString("accesstoken", null));
        String[] answer = readSubscriber(main);
        StandInApp.until("an answer with the new token", () -> answer[0] != null);
    }

    @Test
    public void theWorkerInAProcessOfItsOwnRefreshesTheTokens() throws Exception {
        LinphoneActivity main = officeSession();
        String before = prefs(main).getString("accesstoken", null);
        // WorkManager runs the worker in a process of its own, where no sign-in has set the API's address
        ApiManager.baseUrl = "";
        assertEquals(ListenableWorker.Result.success(), runWorker(main));
        StandInApp.until("the refreshed tokens", () -> !before.equals(prefs(main).getString("accesstoken", null)));
    }

    @Test
    public void theWorkerAsksForARetryWhenTheTokenEndpointCannotBeReached() throws Exception {
        LinphoneActivity main = officeSession();
        try (ServerSocket nobody = new ServerSocket(0)) {
            ApiManager.baseUrl = "https://127.0.0.1:" + nobody.getLocalPort();
        }
        assertEquals(ListenableWorker.Result.retry(), runWorker(main));
    }

    /** Runs the worker off the main thread, as WorkManager does, while the main looper delivers its answers. */
    private static ListenableWorker.Result runWorker(Context context) throws Exception {
        CompletableFuture<ListenableWorker.Result> result = CompletableFuture.supplyAsync(refreshWorker(context)::doWork);
        StandInApp.until("the worker's result", result::isDone);
        return result.get();
    }

    /** The worker as WorkManager makes it. */
    private static Worker refreshWorker(Context context) {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        return (Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
                context.getApplicationContext(), TokenRefreshWorker.class.getName(), parameters);
    }

    @Test
    public void aSessionThatCanNoLongerBeRenewedIsSignedOutToTheLoginScreen() throws Exception {
        LinphoneActivity main = officeSession();
        PbxServer.expireTokens("1001@acme.example", true);
        readSubscriber(main);
        loginScreenOpens(main);
        for (String key : new String[] {"accesstoken", "refreshtoken", main.getString(R.string.user_preferences_access_token),
                main.getString(R.string.user_preferences_refresh_token)}) {
            assertNull(prefs(main).getString(key, null));
        }
        assertEquals("", UserSession.getUserId());
    }
    @Test
    public void aTokenOfAnotherScopeEndsTheSessionOnceTheUserIsTold() throws Exception {
        LinphoneActivity main = officeSession();
        PbxServer.changeScope("1001@acme.example", "Read Only");
        try {
            readSubscriber(main);
            StandInApp.until("the expired session dialog", () -> StandInApp.texts(main).contains(main.getString(R.string.session_expired)));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            loginScreenOpens(main);
            assertTrue(main.isFinishing());
            assertNull(prefs(main).getString("accesstoken", null));
            assertEquals("", UserSession.getUserId());
        } finally {
            PbxServer.changeScope("1001@acme.example", "Basic User");
        }
    }
}
