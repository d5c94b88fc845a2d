/*
 * Links an SSO identity, Google or the "office" vendor depending on isGoogle, to an account by
 * sending a username and password. submitLogin checks the fields and shows the loading view.
 * submitEnrollmentRequest then POSTs the form-encoded username, password, id token and vendor to
 * "oauth2/ssoEnroll/" on LinphoneActivity.executor and posts the result back to the UI thread. On
 * status 200, 201 or 202, startEnrollment asks AuthManager for an OAuth token, with this fragment
 * acting as success, error and response handler. handleSuccess hands the body to finishLogin,
 * which stores the tokens and builds a UserSession. Each failure path goes back to the form with
 * showLoginForm and a message through LoginActivity.showError.
 */
package app.callhistory;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.auth.IdHolder;
import app.auth.PrefsHelper;
import app.calls.UserSession;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import logging.Logger;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.redcloud.mobile.R;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.linphone.LinphoneActivity;

import json.JsonResponse;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class SsoEnrollFragment extends Fragment implements AuthManager.SuccessHandler, AuthManager.ErrorHandler, AuthManager.ResponseInterceptor {

    private EditText passwordField;
    private EditText usernameField;
    /**
     * Set by submitLogin and read later by the background POST and by buildRefreshParams.
     */
    private String username;
    private String password = "";
    /**
     * SSO id token from the "token" argument, sent both in the enroll POST and in the token
     * request.
     */
    private String token;
    private ProgressBar progressBar;
    private ImageView splashImage;
    private RelativeLayout formLayout;
    private SharedPreferences preferences;
    private SharedPreferences encryptedPreferences;
    /**
     * Passed back to navigateBackFromEnroll when the user leaves the form.
     */
    private boolean subscriberMode = false;
    private boolean isGoogle = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Expects "login", "access_token" and "refresh_token" in the JSON. A parse failure or a
     * missing key jumps to the catch block, which brings back the form with the session-expired
     * message.
     */
    private void finishLogin(String jsonTokenResponse, String api_host_name) {
        String jsonTokenResponse_login;
        String jsonTokenResponse_access_token;
        String jsonTokenResponse_refresh_token;
        try {
            JsonResponse tokenObject = new JsonResponse(jsonTokenResponse);

            jsonTokenResponse_login = tokenObject.getString("login");
            jsonTokenResponse_access_token = tokenObject.getString("access_token");
            jsonTokenResponse_refresh_token = tokenObject.getString("refresh_token");

            if (preferences == null) {
                preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
            }

            // Each token is written under a literal key and under a resource-string key, so
            // readers of either key find it. apply updates the preferences in memory at once and
            // writes to disk asynchronously.
            preferences
                    .edit()
                    .putString("accesstoken", jsonTokenResponse_access_token)
                    .apply();

            preferences
                    .edit()
                    .putString(
                            getString(R.string.user_preferences_access_token),
                            jsonTokenResponse_access_token)
                    .apply();

            preferences
                    .edit()
                    .putString("refreshtoken", jsonTokenResponse_refresh_token)
                    .apply();

            preferences
                    .edit()
                    .putString(
                            getString(R.string.user_preferences_refresh_token),
                            jsonTokenResponse_refresh_token)
                    .apply();

            // Has its own try so that a failure with the encrypted preferences does not stop the
            // session from being created.
            try
            {
                if (encryptedPreferences == null) {
                    encryptedPreferences = PrefsHelper.getEncryptedPrefs(getContext());
                }

                encryptedPreferences
                        .edit()
                        .putString(
                                getString(R.string.user_preferences_hostname),
                                api_host_name
                        )
                        .apply();
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }

            LoginActivity context = (LoginActivity) getActivity();
            // The new instance is not assigned here, so any effect comes from the UserSession
            // constructor.
            new UserSession(
                    jsonTokenResponse_login,
                    null,
                    api_host_name,
                    jsonTokenResponse_access_token,
                    jsonTokenResponse_refresh_token,
                    context,
                    true
            );

        } catch (Exception e) {
            e.printStackTrace();
            showLoginForm();
            // Checks the context first because getString needs the fragment to be attached.
            if (this.getContext() != null) {
                showError(getString(R.string.session_expired));
            }
        }
    }

    /**
     * Builds five form fields. username comes from the last submitLogin, and only the key names
     * are logged.
     */
    private HashMap<String, String> buildRefreshParams(String grant_type, String client_id, String client_secret, String idtoken) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("grant_type", grant_type);
        postParams.put("client_id", client_id);
        postParams.put("client_secret", client_secret);
        postParams.put("idtoken", idtoken);
        postParams.put("username", username);

        Logger.debug("Volley token refresh params", postParams.keySet().toString());
        return postParams;
    }

    /**
     * grant_type is the vendor name given by startEnrollment, and token is the SSO id token.
     */
    private void requestAccessToken(String grant_type, String token) {

        if (preferences == null) {
            preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        }

        // The session's API URL is preferred when it is non-empty. Otherwise the stored
        // "api_hostname" is used, which may be null and would give a URL starting with "null".
        String hostname = (UserSession.getCurrentApiBaseUrl() != null && !UserSession.getCurrentApiBaseUrl().equals(""))
                ? UserSession.getCurrentApiBaseUrl()
                : PrefsHelper.getStringSafe(
                        preferences,
                        "api_hostname",
                        null);

        // Both fall back to an empty string when they are not stored.
        String client_id = PrefsHelper.getStringSafe(preferences, getString(R.string.user_preferences_client_id), "");
        String client_secret = PrefsHelper.getStringSafe(preferences, getString(R.string.user_preferences_client_secret), "");

        // This fragment serves as success, error and raw-response handler, so the result arrives
        // in handleSuccess or handleError.
        AuthManager.sendRequest(
                this.getContext(),
                hostname + "oauth2/token/",
                this.buildRefreshParams(grant_type, client_id, client_secret, token),
                this,
                this,
                this
        );
    }

    /**
     * Errors, such as a detached activity, are printed and ignored.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sso_enroll_account, container, false);

        // "subscriber" defaults to false, and getBoolean gives false for a missing "isGoogle".
        subscriberMode = getArguments().getBoolean("subscriber", false);
        isGoogle = getArguments().getBoolean("isGoogle");
        token = getArguments().getString("token");

        progressBar = v.findViewById(R.id.progressBar);
        splashImage = v.findViewById(R.id.splash_image);
        formLayout = v.findViewById(R.id.relative_layout);

        usernameField = v.findViewById(R.id.sso_username);
        passwordField = v.findViewById(R.id.sso_password);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The keyboard's Go action submits just like the enroll button. Returning true
                // consumes the event.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitLogin();
                    return true;
                }
                return false;
            }
        });

        TextView back_text = v.findViewById(R.id.sso_back);

        back_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).navigateBackFromEnroll(subscriberMode);
            }
        });

        Button enrollBtn = v.findViewById(R.id.sso_enroll);
        enrollBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });

        return v;
    }

    private void submitLogin() {
        // The loading view is shown before validation, so each validation failure must call
        // showLoginForm to bring the form back.
        formLayout.setVisibility(View.GONE);
        splashImage.setVisibility(View.VISIBLE);
        if (progressBar != null) {
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
        }

        hideKeyboard();

        // The empty checks use the untrimmed text, so a field of only spaces passes but is sent as
        // an empty string after the trim below.
        if (usernameField.getText().toString().equals("")) {
            showLoginForm();
            showError(getString(R.string.please_enter_user));
            return;
        }

        if (passwordField.getText().toString().equals("")) {
            showLoginForm();
            showError(getString(R.string.please_enter_pass));
            return;
        }

        username = usernameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();

        submitEnrollmentRequest();

    }

    private void submitEnrollmentRequest() {
        // Runs off the UI thread, so every view change below is posted back with runOnUiThread.
        LinphoneActivity.executor.submit(new Runnable() {
            public void run() {
                try {
                    String httpsURL = UserSession.instance.getApiBaseUrl() + "oauth2/ssoEnroll/";

                    // URLEncoder form-encodes each value. A null token throws here and goes to the
                    // failure path.
                    String data = "username=" + URLEncoder.encode(username, "utf-8") +
                            "&password=" + URLEncoder.encode(password, "utf-8") +
                            "&idtoken=" + URLEncoder.encode(token, "utf-8") +
                            "&vendor=" + URLEncoder.encode(isGoogle ? "google" : "office", "utf-8");

                    Logger.debug("Subscriber POST", httpsURL);

                    // Holds the response status and stays -1 until the status is read.
                    final IdHolder idH = new IdHolder(-1);
                    URL myurl = new URL(httpsURL);
                    HttpsURLConnection con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(myurl.openConnection());
                    // Passing null key and trust managers to SSLContext.init uses the platform
                    // defaults. If this step fails, the connection keeps its default socket
                    // factory.
                    try {
                        SSLContext context = SSLContext.getInstance("TLS");
                        context.init(null, null, new SecureRandom());
                        con.setSSLSocketFactory(context.getSocketFactory());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    con.setRequestProperty("Authorization", "Bearer " + ApiManager.accessToken);
                    con.setRequestProperty("User-Agent", AuthManager.buildUserAgent(getContext()));
                    con.setRequestProperty("Accept", "*/*");
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    con.setReadTimeout(30000);
                    con.setConnectTimeout(30000);
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setRequestMethod("POST");

                    // getOutputStream opens the connection itself, so the later connect call has
                    // no further effect.
                    OutputStream os = con.getOutputStream();
                    try {
                        os.write(data.getBytes("UTF-8"));
                        os.flush();
                    } finally {
                        os.close();
                    }

                    con.connect();
                    idH.value = con.getResponseCode();

                    Logger.debug("HTTPS Response Code", idH.value + "");
                    Logger.debug("HTTPS response code hint", con.getHeaderFields().toString());

                    // Only 200, 201 and 202 count as success. Any other status, such as 204, shows
                    // the enroll-failed message.
                    if (idH.value == 200 || idH.value == 201 || idH.value == 202 ) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // pass on Response and notify controller
                                startEnrollment();
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoginForm();
                                showError(getString(R.string.sso_enroll_failed));
                            }
                        });
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The activity is captured once and used for getString, so the message does
                    // not depend on the fragment still being attached.
                    final android.app.Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoginForm();
                                showError(activity.getString(R.string.sso_enroll_failed));
                            }
                        });
                    }
                }
            }
        });
    }

    private void showError(String error) {
        // Errors, such as the activity not being a LoginActivity, are printed and ignored.
        try {
            ((LoginActivity) getActivity()).showError(error);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * progressBar and splashImage may be null, but formLayout must be set.
     */
    public void showLoginForm() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (splashImage != null)
            splashImage.setVisibility(View.GONE);

        formLayout.bringToFront();
        formLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Does the same view switch as the start of submitLogin, without the validation.
     */
    public void showLoading() {
        formLayout.setVisibility(View.GONE);
        splashImage.setVisibility(View.VISIBLE);
        if (progressBar != null) {
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
        }

        hideKeyboard();
    }

    public void startEnrollment() {
        // The same vendor name used in the enroll POST doubles as the OAuth grant_type.
        String ssoType = isGoogle ? "google" : "office";
        requestAccessToken(ssoType, token);
    }

    @Override
    public void handleError(VolleyError error, int requestCode, Object tag) {

        // A null error returns without restoring the form, so the loading view stays up.
        if (error == null) {
            return;
        }

        // A response-less error, such as a failed connection, restores the form and shows the
        // session-expired message.
        if (error.networkResponse == null) {
            showLoginForm();
            if (this.getContext() != null) {
                showError(getString(R.string.session_expired));
            }
            return;
        }

        // Logs the headers when there are any, otherwise only the message.
        if (error.networkResponse.headers != null) {

            Logger.error("Volley Error Tokens", error.getMessage() + " " + error.networkResponse.headers.toString());
        } else if (error.getMessage() != null) {

            Logger.error("Volley error tokens", error.getMessage());
        }

        // Every error that has a network response ends with the same session-expired message.
        showLoginForm();
        showError(getString(R.string.session_expired));

    }

    @Override
    public void intercept(NetworkResponse response, int requestCode, Object tag) {
        // Only logs the status and headers and does not change the flow.
        if (response != null) {
            Logger.debug("Volley response code token refresh", response.statusCode + response.headers.toString());
        }
    }

    @Override
    public void handleSuccess(String response, int requestCode, Object tag) {
        // A null body is ignored and the loading view stays up.
        if (response != null) {

            Logger.log("Volley Response Tokens is not null, calling finishLogin on SSOEnrollment");
            // The literal "TIPS" is passed as the host name, which finishLogin stores in the
            // encrypted preferences and passes to UserSession.
            finishLogin(response, "TIPS");
        }
    }
}
