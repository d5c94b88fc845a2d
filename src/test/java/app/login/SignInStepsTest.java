package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.microsoft.identity.client.IAuthenticationResult;
import com.redcloud.mobile.R;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiManager;
import app.calls.UserSession;
import standin.PbxServer;
import testsupport.StandInApp;

/**
 * The sign-in steps after the first: the MFA code, single sign-on (the SDKs can't sign in here, so
 * the app's own callbacks get what the SDK hands them: an id token), enrolment, forgotten login
 * or password.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInStepsTest {

    /** An id token that names an account by one claim, as the SSO providers' tokens do (the signature is not checked). */
    private static String idToken(String claim, String value) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"" + claim + "\":\"" + value + "\"}").getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    /** Office sign-in as MSAL reports it to the app's callback, with the account's token. */
    static void officeSignedIn(LoginActivity activity, String account) {
        String token = idToken("preferred_username", account);
        IAuthenticationResult result = (IAuthenticationResult) Proxy.newProxyInstance(
                IAuthenticationResult.class.getClassLoader(), new Class<?>[] {IAuthenticationResult.class},
                (proxy, method, args) -> method.getName().equals("getAccessToken") ? token : null);
        new SignInCallback(new SingleAccountCreatedListener(activity.welcomeFragment, false)).onSuccess(result);
    }

    private static LoginActivity behindLicence() throws Exception {
        LoginActivity activity = StandInApp.launch();
        StandInApp.behindLicence(activity);
        return activity;
    }

    @Test
    public void theMfaStepRefusesAWrongCodeAndSignsInWithTheRightOne() throws Exception {
        LoginActivity activity = behindLicence();
        StandInApp.typeLogin(activity, "1002@acme.example", "bob-1002");
        StandInApp.sessionBehindLicence(activity, null, null, false);
        StandInApp.until("the MFA step", () -> activity.findViewById(R.id.mfa_code) != null);
        EditText code = activity.findViewById(R.id.mfa_code);
        code.setText("135790");
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
        StandInApp.until("the refusal", () -> StandInApp.texts(activity).contains(activity.getString(R.string.invalid_code)));
        code.setText("246810");
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
        StandInApp.storedSessionBehindLicence(activity);
        StandInApp.mainScreen(activity);
        assertEquals("1002", UserSession.getUserId());
    }

    @Test
    public void aDeviceTheServerWillNotCreateEndsTheSignInWithTheLoginError() throws Exception {
        // a new PBX stand-in, where Alice has no device yet; it goes with this test
        System.clearProperty("standin.pbx.port");
        LoginActivity activity = behindLicence();
        PbxServer.refuse("device", "create");
        try {
            StandInApp.typeLogin(activity, "1001@acme.example", "alice-1001");
            StandInApp.sessionBehindLicence(activity, null, null, false);
            StandInApp.until("the login error", () -> StandInApp.texts(activity).contains(activity.getString(R.string.session_expired)));
        } finally {
            System.clearProperty("standin.pbx.port");
        }
    }

    @Test
    public void officeSignInWithOneLinkedSubscriberOpensTheMainScreen() throws Exception {
        LoginActivity activity = behindLicence();
        officeSignedIn(activity, "alice@acme.example");
        StandInApp.storedSessionBehindLicence(activity);
        StandInApp.mainScreen(activity);
        assertEquals("1001", UserSession.getUserId());
    }

    @Test
    public void googleSignInLinkedToTwoSubscribersSignsInAsTheOneChosen() throws Exception {
        LoginActivity activity = behindLicence();
        LoginFragment form = activity.welcomeFragment;
        activity.findViewById(R.id.googleSSOButton).performClick();
        String email = "frontdesk@acme.example";
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", idToken("email", email), email, null, null, null, null,
                0L, "frontdesk", new HashSet<>());
        form.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        StandInApp.until("the account chooser", () -> activity.findViewById(R.id.sso_continue) != null);
        assertTrue(StandInApp.texts(activity).containsAll(List.of("Alice Archer", "1001@acme.example", "1003@acme.example")));
        RecyclerView others = activity.findViewById(R.id.sso_accounts_rv);
        StandInApp.until("the other account's row", () -> others.findViewHolderForAdapterPosition(0) != null);
        others.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.account_select).performClick();
        activity.findViewById(R.id.sso_continue).performClick();
        StandInApp.storedSessionBehindLicence(activity);
        StandInApp.mainScreen(activity);
        assertEquals("1003", UserSession.getUserId());
    }

    @Test
    public void anOfficeAccountLinkedToNoSubscriberIsEnrolledWithTheSubscribersPasswordOnly() throws Exception {
        LoginActivity activity = behindLicence();
        officeSignedIn(activity, "carol@acme.example");
        StandInApp.until("the enrolment form", () -> activity.findViewById(R.id.sso_enroll) != null);
        ((EditText) activity.findViewById(R.id.sso_username)).setText("1003@acme.example");
        EditText password = activity.findViewById(R.id.sso_password);
        password.setText("not-carols");
        activity.findViewById(R.id.sso_enroll).performClick();
        String refused = activity.getString(R.string.sso_enroll_failed);
        StandInApp.until("the refused enrolment", () -> StandInApp.texts(activity).contains(refused));
        password.setText("carol-1003");
        activity.findViewById(R.id.sso_enroll).performClick();
        StandInApp.storedSessionBehindLicence(activity);
        StandInApp.mainScreen(activity);
        assertEquals("1003", UserSession.getUserId());
    }

    @Test
    public void forgotLoginAndPasswordAskTheLicenceFirstThenShowTheirForms() throws Exception {
        LoginActivity activity = behindLicence();
        ((EditText) activity.findViewById(R.id.UserNameEditText)).setText("1001@acme.example");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the form's own licence message goes
        String refused = activity.getString(R.string.invalid_host);
        assertFalse(StandInApp.texts(activity).contains(refused));
        activity.findViewById(R.id.forgot_login_text).performClick();
        StandInApp.until("the licence refusal", () -> StandInApp.texts(activity).contains(refused));
        assertNull(activity.findViewById(R.id.forgot_login_email));

        // behind the licence: its reply names the API host, and the step after it runs
        ApiManager.baseUrl = "https://127.0.0.1:" + StandInApp.servers();
        Method afterLicence = AssistantRequests.class.getDeclaredMethod("checkApiVersion", LoginActivity.class, boolean.class);
        afterLicence.setAccessible(true);
        afterLicence.invoke(null, activity, true);
        StandInApp.until("the forgotten login form", () -> activity.findViewById(R.id.forgot_login_email) != null);
        afterLicence.invoke(null, activity, false);
        StandInApp.until("the forgotten password form", () -> activity.findViewById(R.id.forgot_password_login_name) != null);
        assertEquals("1001@acme.example",
                ((EditText) activity.findViewById(R.id.forgot_password_login_name)).getText().toString());
    }
}
