/*
 * Runs the sign-in flow and hands over to the main screen. The activity keeps itself in a static
 * instance reachable through getInstance. The resumed LoginFragment registers in welcomeFragment,
 * and most methods act on that form and return quietly when it is missing. Screens are swapped in
 * the content view, either remembered on the back stack or replacing everything. A finished login
 * stores the logged-in flags, reports the push token and opens LinphoneActivity.
 */
package com.lanralin.snapmobileandroid.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.material.snackbar.Snackbar;
import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;
import com.redcloud.mobile.R;

import org.linphone.LinphoneActivity;

import app.callhistory.SsoEnrollFragment;
import app.calls.UserSession;
import app.login.ForgotLoginFragment;
import app.login.ForgotPasswordFragment;
import app.login.LoginFragment;
import json.JsonResponse;
import logging.NetworkUtils;

/**
 * The launcher. It hosts the sign-in screens (LoginFragment, the SSO account chooser and
 * enrollment, the MFA step) in its content view, and opens the main screen once a UserSession
 * reports the login finished. Screens shown with showAndRememberFragment stay on the back stack;
 * replaceFragment forgets them.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity, so
     * destroying an older activity doesn't clear a newer one.
     */
    private static LoginActivity instance;

    /** True while the activity is in the foreground, so dialogs are only shown then. */
    public static boolean isActive = false;

    /** The login form currently resumed; it registers itself in onResume. */
    public LoginFragment welcomeFragment;

    /**
     * Records that a token refresh has failed once in this activity's life; showLoginError uses it
     * to allow only one automatic retry.
     */
    private boolean failedTokenRefresh = false;

    /**
     * Tells the login form when the network comes or goes. Registered while in the foreground;
     * the sticky broadcast also reports the state at registration.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isAdded skips a form that has been detached but is still held in welcomeFragment.
            if (welcomeFragment != null && welcomeFragment.isAdded()) {
                welcomeFragment.onNetworkStatus(NetworkUtils.isNetworkConnected(context));
            }
        }
    };

    public static LoginActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Runs only on a fresh start. After re-creation the fragment manager restores the existing
        // form, and adding another would stack two forms.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LoginFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Paired with the unregister in onPause: each resume registers once and each pause
        // unregisters.
        registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Smart Lock's account picker reports to the activity; the form takes the chosen credential.
        if (requestCode == LoginFragment.SMART_LOCK_LOAD_REQ && resultCode == RESULT_OK
                && data != null && welcomeFragment != null) {
            welcomeFragment.onCredentialRetrieved((Credential) data.getParcelableExtra(Credential.EXTRA_KEY));
        }
    }

    private SharedPreferences preferences() {
        // The username, the client id and secret and the loggedin flag are kept in this private
        // file, whose name comes from a string resource.
        return getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Auto-login is forbidden when the activity was not opened from the launcher, for example
     * after a logout.
     */
    public boolean isForbiddenLogin() {
        // An intent with no action also counts as forbidden, because equals is called on the
        // constant and gives false for null.
        return !Intent.ACTION_MAIN.equals(getIntent().getAction());
    }

    public boolean hasFailedTokenRefresh() {
        return failedTokenRefresh;
    }

    public boolean isHostIdRequired() {
        // A null host and an empty host both count as missing.
        return LoginFragment.hostId == null || LoginFragment.hostId.equals("");
    }

    /**
     * Password login from the form. The licence (MLP) terms must be accepted first, as for single
     * sign-on.
     */
    public void onLoginClicked(EditText passwordField) {
        LoginFragment form = welcomeFragment;
        if (form == null) {
            return;
        }
        // The terms come before the field checks, so even an empty form opens the licence dialog
        // first.
        if (form.needsMlpAcceptance()) {
            form.showMlpDialog();
            return;
        }
        String username = form.saveUsernameAndGet().trim();
        String password = passwordField.getText().toString().trim();
        // Both fields were trimmed, so input of only spaces is rejected as empty. The username is
        // checked first, so when both are empty only its error shows.
        if (username.equals("")) {
            showError(getString(R.string.please_enter_user));
            return;
        }
        if (password.equals("")) {
            showError(getString(R.string.please_enter_pass));
            return;
        }
        // The form is marked busy and covered by the splash before the session is created with the
        // trimmed credentials and the current host.
        form.loginInProgress = true;
        form.showSplash();
        new UserSession(username, password, LoginFragment.hostId, null, null, this, false);
    }

    /**
     * Logs in as the subscriber picked in the SSO chooser: the SSO token is exchanged again, now
     * with that subscriber's login as the username.
     */
    public void loginWithSubscriber(String subscriberLogin) {
        // apply writes to disk later but updates the in-memory preferences at once, so a read
        // right after sees the new login.
        preferences().edit().putString(getString(R.string.user_preferences_username), subscriberLogin).apply();
        // The provider is "google" or "office", chosen by the form's isGoogle flag.
        welcomeFragment.requestOAuthToken(welcomeFragment.isGoogle ? "google" : "office", welcomeFragment.accessToken);
    }

    /**
     * The password grant asked for a second factor: the form shows the MFA step with the
     * first-step access token.
     */
    public void onMfaReturned(JsonResponse response) {
        if (welcomeFragment == null) {
            return;
        }
        try {
            // A missing token is only printed, and the MFA step still goes ahead with the form's
            // previous accessToken.
            welcomeFragment.accessToken = response.getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        welcomeFragment.mfaRequired = true;
        welcomeFragment.proceedWithSubscriber(response, this);
    }

    /**
     * Stores the client id and secret from a licence reply, where the login requests read them.
     */
    public void saveClientCredentials(JsonResponse response) {
        try {
            JsonResponse server = response.getObject("server");
            // The values are kept in static fields for this process and in preferences for later
            // starts. If client_secret is missing, nothing is saved, but the client id already
            // read stays in the static field.
            LoginFragment.clientId = server.getString("client_id");
            LoginFragment.clientSecret = server.getString("client_secret");
            preferences().edit()
                    .putString(getString(R.string.user_preferences_client_id), LoginFragment.clientId)
                    .putString(getString(R.string.user_preferences_client_secret), LoginFragment.clientSecret)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The session is complete: it is marked logged in and the main screen replaces the login.
     */
    public void finishLogin(boolean loggedIn) {
        // The flag is written twice: "logged_in" in the default preferences and "loggedin" in the
        // private file.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("logged_in", loggedIn).apply();
        preferences().edit().putBoolean("loggedin", loggedIn).apply();
        // An empty string is sent when no push token is stored.
        MyFirebaseMessagingService.sendTokenToServer(this, PreferenceManager.getDefaultSharedPreferences(this).getString("firebase_id", ""));
        startActivity(new Intent(this, LinphoneActivity.class));
        // Finishing removes the login from the task, so Back on the main screen doesn't return
        // here.
        finish();
    }

    /**
     * A login chain failed. A fresh form comes back with the error and does not log in again by
     * itself, except once after the first failed token refresh, so that its other ways in (the
     * stored password, a Google refresh) are tried.
     */
    public void showLoginError(boolean rememberMe, boolean tokenRefreshFailed) {
        // On the first call with tokenRefreshFailed true, retry is true, so loginAlreadyAttempted
        // is false and the new form may log in again. Any later call, or a call without a failed
        // refresh, passes true.
        boolean retry = tokenRefreshFailed && !failedTokenRefresh;
        failedTokenRefresh = failedTokenRefresh || tokenRefreshFailed;
        Bundle arguments = new Bundle();
        arguments.putBoolean("loginAlreadyAttempted", !retry);
        LoginFragment form = new LoginFragment();
        form.setArguments(arguments);
        // Every remembered screen is dropped, so the new form is the only one.
        replaceFragment(form);
        showError(getString(R.string.session_expired));
    }

    /**
     * The licence check run before a forgotten login or password form: on success that form is
     * shown for the current host.
     */
    public void handleForgotResult(boolean licensed, boolean isForgotLogin) {
        if (!licensed) {
            showError(getString(R.string.invalid_host));
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putString("host", LoginFragment.hostId);
        Fragment form;
        if (isForgotLogin) {
            form = new ForgotLoginFragment();
        } else {
            // The password form is prefilled with the stored username, or left empty when none is
            // stored.
            arguments.putString("login", preferences().getString(getString(R.string.user_preferences_username), ""));
            form = new ForgotPasswordFragment();
        }
        form.setArguments(arguments);
        showAndRememberFragment(form);
    }

    public void showSsoEnroll(boolean subscriberMode, String token, boolean isGoogle) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("subscriber", subscriberMode);
        arguments.putString("token", token);
        arguments.putBoolean("isGoogle", isGoogle);
        SsoEnrollFragment enroll = new SsoEnrollFragment();
        enroll.setArguments(arguments);
        // The token and flags travel as arguments, so the enroll screen still has them after the
        // fragment is re-created.
        showAndRememberFragment(enroll);
    }

    /**
     * Back from enrollment: to the account chooser it was opened from, or else to the login form.
     */
    public void navigateBackFromEnroll(boolean subscriberMode) {
        if (subscriberMode) {
            // Popping after the state has been saved would throw, so the step is skipped then and
            // the enroll screen stays.
            if (!getSupportFragmentManager().isStateSaved()) {
                getSupportFragmentManager().popBackStack();
            }
        } else {
            returnToLogin();
        }
    }

    /**
     * Shows fragment over the current screen, which comes back on Back. Reordering lets a later
     * replaceFragment leave the remembered screens without their coming back for a moment (a login
     * form that resumes asks for the licence again).
     */
    public void showAndRememberFragment(Fragment fragment) {
        // commitAllowingStateLoss lets the switch go ahead even after the state is saved, but the
        // switch is then lost if the activity is re-created.
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /** Shows fragment in place of the current screen and of every remembered one. */
    public void replaceFragment(Fragment fragment) {
        // Clearing first means that Back after the replacement leaves the activity instead of
        // returning to an older screen.
        returnToLogin();
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss();
    }

    /** Leaves every remembered screen, back to the login form under them. */
    public void returnToLogin() {
        FragmentManager fragments = getSupportFragmentManager();
        if (!fragments.isStateSaved()) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop runs
            // asynchronously and is skipped once the state is saved.
            fragments.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** The form asks to be seen: any screen remembered over it is left. */
    public void showLoginLayout() {
        returnToLogin();
    }

    public void showError(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }
}
