/*
 * Runs the login screen. It shows a splash while it loads the host's configuration, then either
 * logs in on its own from stored credentials or tokens, or shows the form with optional Google and
 * Office single sign-on buttons. onResume requires the MLP acceptance flag in preferences before
 * it calls fetchLicense. That reply goes to onHostConfigReceived, which stores the client
 * credentials and server settings and triggers fetchUiConfig; the UI config decides which SSO
 * buttons appear and whether a Smart Lock credential request is made. An SSO sign-in yields a
 * token that requestTokenExchange trades at the oauth2/token endpoint, and onTokenResponse then
 * routes to a subscriber chooser, enrollment, MFA or a new UserSession. Plain and encrypted
 * SharedPreferences keep usernames, passwords, tokens and hosts between launches, while the static
 * hostId, clientId and clientSecret are shared by every instance.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.redcloud.mobile.R;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.auth.PrefsHelper;
import app.calls.UserSession;
import app.callhistory.SsoChooseAccountFragment;
import app.chat.MultifactorAuthFragment;

import contacts.GroupContact;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.HashMap;

import logging.Logger;

import json.ApiObject;
import json.JsonResponse;

/**
 * The fragment is its own Volley success, error and intercept handler only for the request sent by
 * requestOAuthToken; every other request here uses anonymous handlers.
 */
public class LoginFragment extends Fragment implements
        AuthManager.SuccessHandler, AuthManager.ErrorHandler,
        AuthManager.ResponseInterceptor {
    /**
     * Permission scope requested from MSAL when SingleAccountCreatedListener starts the
     * interactive sign-in.
     */
    final static String[] SCOPES = {"user.read"};

    /**
     * Static, so it tracks whichever instance last paused or resumed: onResume sets it true and
     * onPause sets it false.
     */
    public static boolean isResumed = false;

    private LinearLayout loginLayout;
    private ImageView splashImage;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private View leftLine;
    private View rightLine;
    private Button googleButton;
    private Button microsoftButton;
    private TextView orLoginText;
    private EditText userNameEdit;
    private EditText passwordEdit;
    private EditText serverNameEdit;
    private Snackbar snackbar;

    private GoogleSignInAccount googleAccount;
    private GoogleSignInClient googleSignInClient;

    /**
     * Request codes handed to Smart Lock resolution screens: saveCredentials uses the save code
     * and requestSmartLockCredential uses the load code, so their activity results can be told
     * apart.
     */
    private static final int SMART_LOCK_SAVE_REQ = 35;
    public static final int SMART_LOCK_LOAD_REQ = 34;

    private CredentialsClient credentialsClient;
    private CredentialRequest credentialRequest;

    /**
     * Set when a credential request starts; together with loginInProgress and
     * loginAlreadyAttempted it keeps onUiConfigLoaded from starting another Smart Lock request.
     */
    public static boolean smartLockInProgress = false;

    /**
     * When set, onResume shows the splash before any other step runs.
     */
    public static boolean showSplashOnResume = false;

    private RelativeLayout rootLayout;
    private RelativeLayout passwordResetLayout;

    /**
     * Read from the fragment arguments in onCreateView; when true, onHostConfigReceived skips
     * every automatic login and onUiConfigLoaded skips Smart Lock.
     */
    public boolean loginAlreadyAttempted = false;

    /**
     * Chooses between the MFA fragment and starting the session directly in proceedWithSubscriber.
     */
    public boolean mfaRequired = false;

    public boolean loginInProgress = false; //We should block smart lock while we are trying to log in

    /**
     * Token from the last SSO sign-in and the provider that issued it; both are passed on to the
     * subscriber chooser, the enrollment screen and the MFA fragment.
     */
    public String accessToken;
    public boolean isGoogle;

    /**
     * Static so the values outlive a single fragment instance; onResume reloads clientId and
     * clientSecret from preferences, defaulting to empty strings, and onHostConfigReceived
     * overwrites them from the server object.
     */
    public static String hostId;
    public static String clientId;
    public static String clientSecret;

    private AlertDialog hostIdDialog;
    /**
     * Scoped to this fragment; onPause writes the current hostId into it.
     */
    private GroupContact viewModel;

    /**
     * Set in onCreateView only when the saved username, password and hostname are all non-empty;
     * onHostConfigReceived then logs in with them directly.
     */
    private boolean quickLogin = false; //quickLogin will allow us to autologin if username & hostname are saved

    /**
     * Provider recorded when the last SSO sign-in started, either "google" or "office", and read
     * back in onResume; onHostConfigReceived uses it to choose a silent Google refresh.
     */
    private String loginType;

    /**
     * Plain preferences hold the username, tokens, client credentials and flags; encryptedPrefs
     * holds the password and hostname. Several methods open either store lazily because it may
     * still be null when they are reached.
     */
    SharedPreferences prefs;
    private SharedPreferences encryptedPrefs;

    /**
     * Set once proceedWithSubscriber starts a session, so that a later host config reply leaves
     * the splash in place.
     */
    private boolean subscriberChosen = false;
    /**
     * True only when onHostConfigReceived got a non-null reply without an exception and took a
     * branch that does not log in at once; while it is false, onNetworkStatus may prompt for a
     * host ID again.
     */
    private boolean configLoaded = false;
    /**
     * Kept so that showMlpDialog can refuse to open a second copy on top of the first.
     */
    private AlertDialog mlpDialog;

    /**
     * Set by SingleAccountCreatedListener once MSAL has built the client; signOutMsal does nothing
     * while it is null.
     */
    ISingleAccountPublicClientApplication msalApplication;

    /**
     * Opens the Play services resolution screen, whose outcome comes back as an activity result
     * carrying requestCode; does nothing when status is null or the fragment is detached.
     */
    private void startResolution(ResolvableApiException status, int requestCode) {
        if (status != null && getActivity() != null) {
            try {
                status.startResolutionForResult(getActivity(), requestCode);
            } catch (IntentSender.SendIntentException e) {
                Logger.error("LoginFragment", "Failed to send resolution.", e);
            }
        }
    }

    /**
     * Exchanges an SSO idToken for server tokens and includes the stored username. This fragment
     * receives the reply, so a success goes through handleSuccess to finishLogin and a failure to
     * handleError.
     */
    public void requestOAuthToken(String tokenType, String idToken) {
        final String username = PrefsHelper.getStringSafe(prefs, getString(R.string.user_preferences_username), null);
        // Prefers the session's current API base URL and falls back to the api_hostname
        // preference; saveServerConfig stores that preference ending in /ns-api/, so appending
        // oauth2/token/ gives the token endpoint path.
        String hostnameToUse;
        if (UserSession.getCurrentApiBaseUrl() != null && !UserSession.getCurrentApiBaseUrl().equals("")) {
            hostnameToUse = UserSession.getCurrentApiBaseUrl();
        } else {
            hostnameToUse = PrefsHelper.getStringSafe(prefs, "api_hostname", null);
        }
        String url = hostnameToUse + "oauth2/token/";
        HashMap<String, String> params = buildTokenParams(tokenType, username, idToken);
        AuthManager.sendRequest(getContext(), url, params, this, this, this);
    }

    /**
     * Shown for server-side license failures; Retry reopens the host ID prompt so the license
     * request can be sent again, and Dismiss only closes the dialog.
     */
    private void showMlpErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.mlp_error_title));
        builder.setMessage(getString(R.string.mlp_error_message));
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.dismiss),
            new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog,
                                    int id) {
                    dialog.dismiss();
                }
            });
        builder.setPositiveButton(getString(R.string.retry),
            new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog,
                                    int id) {
                    showHostIdDialog();
                    dialog.cancel();
                }
            });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Signs out the user currently signed in with MSAL.
     */
    final void signOutMsal() {
        // A successful sign-out is followed by a fresh sign-in that shows errors. SignInCallback
        // relies on this as the single retry after a failed first attempt; a failed sign-out shows
        // the Office error instead.
        if (msalApplication != null) {
            msalApplication.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                @Override
                public void onSignOut() {
                    //start the office sign in flow
                    startOfficeSignIn(true);
                }
                @Override
                public void onError(MsalException exception) {
                    showError(getString(R.string.office_sso_auth_failed));
                }
            });
        }
    }

    /**
     * Loads the configuration for hostId and hands it to onHostConfigReceived; it returns at once
     * when hostId is null or empty, and it copies the host ID into the session's serverName before
     * sending.
     */
    private void fetchLicense() {
        if (hostId == null || hostId.equals("")) {
            return;
        }
        UserSession.instance.serverName = hostId;
        AssistantRequests.fetchLicense(getContext(),
            new AuthManager.SuccessHandler() {
                @Override
                public void handleSuccess(String response, int status, Object object) {
                    //Get the JSON out of the Volley call
                    JsonResponse json = null;
                    try {
                        // A body that cannot be parsed becomes null, which onHostConfigReceived
                        // treats as an invalid host.
                        json = new JsonResponse(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onHostConfigReceived(json);
                }
            },
            new AuthManager.ErrorHandler() {
                @Override
                public void handleError(VolleyError volleyError, int status, Object object) {
                    if (volleyError != null && volleyError.networkResponse != null) {
                        // Dividing by 100 gives the status class: 503 gives 5 and shows the retry
                        // dialog, while 404 gives 4 and reports an invalid host through
                        // onHostConfigReceived(null).
                        int lead = volleyError.networkResponse.statusCode / 100;
                        if (lead == 5) { //If you receive a 500 series error.
                            showMlpErrorDialog();
                        } else {
                            onHostConfigReceived(null);
                        }
                        if (volleyError.networkResponse.data != null) {
                            String output = volleyError.getMessage() + " " + volleyError.networkResponse.data.toString();
                            Logger.warn("Volley Error getLicenseTask", output);
                        } else if (volleyError.getMessage() != null) {
                            String output = volleyError.getMessage();
                            Logger.warn("Volley error getLicenseTask", output);
                        }
                    } else {
                        // An error with no HTTP response at all reveals the form and also offers
                        // the retry dialog.
                        hideSplashScreen();
                        showMlpErrorDialog();
                    }
                }
            },
            new AuthManager.ResponseInterceptor() {
                @Override
                public void intercept(NetworkResponse volleyError, int status, Object object) {

                }
            }
        );
    }

    /**
     * Compares the MSAL redirect URI in the raw auth config with the form MSAL expects for this
     * app, the msauth scheme, then the package name, then the Base64 SHA-1 hash of the signing
     * certificate. The outcome is only logged, and login goes on whether or not they match.
     */
    private void verifyRedirectUri() {
        if (getContext() == null) {
            return;
        }
        String packageName = getContext().getPackageName();
        Signature[] signatures = null;
        try {
            PackageInfo packageInfo;
            packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;

            // Signatures are checked in turn: the first match returns, and each non-matching
            // signature before it logs a warning.
            for (Signature signature : signatures) {
                final MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // NO_WRAP keeps the Base64 hash on a single line so it can be used as a URI path
                // segment.
                final String hash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);

                Uri.Builder uri = new Uri.Builder()
                        .scheme("msauth")
                        .authority(packageName)
                        .appendPath(hash);

                String redirectUri = readRedirectUri();

                // Compared ignoring case; when the config cannot be read, readRedirectUri gives an
                // empty string, which never equals a built URI with its scheme.
                if (redirectUri.equalsIgnoreCase(uri.build().toString())) {
                    Logger.info("LoginFragment", "The redirect uri in the auth_config_single_account.json file and the one " +
                            "generated from the package name and signature hash match!");
                    return;
                } else {
                    Logger.warn("LoginFragment", "The redirect uri in the configuration file doesn't match with the one generated with " +
                            "package name and signature hash. The redirect uri in the auth_config_single_account.json file is: " +
                            redirectUri + ", and the expected redirect uri is: " + uri.build().toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the MLP dialog buttons. Accepting reveals the password reset links and starts
     * fetchLicense. Declining does nothing further, and because the acceptance flag stays unset,
     * the next onResume shows the dialog again.
     */
    private void onMlpResult(boolean mlpAccepted) {
        // Opening the encrypted store can throw; the failure is printed and the method continues.
        if (encryptedPrefs == null) {
            try {
                encryptedPrefs = PrefsHelper.getEncryptedPrefs(getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String hostname = PrefsHelper.getStringSafe(encryptedPrefs, getString(R.string.user_preferences_hostname),null);
        hostname = "TIPS";
        if (!hostname.equals("")) {
            hostId = hostname;
        }
        if (mlpAccepted) {
            passwordResetLayout.setVisibility(View.VISIBLE);
            fetchLicense();
        }
    }

    /**
     * Prompts for the host ID only while the login activity is active. The keyboard Go action and
     * the OK button behave the same: the trimmed input becomes the static hostId, empty input
     * reports an invalid host, and anything else fetches the license.
     */
    private void showHostIdDialog() {
        if (getContext() != null && LoginActivity.isActive) {
            if (hostIdDialog != null && hostIdDialog.isShowing()) { //Put an end to duplicate dialogs
                hostIdDialog.cancel();
            }
            //need a context here to use inflater
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view =  inflater.inflate(R.layout.host_id_dialog_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // This local EditText shadows the static field, so the handlers below write
            // LoginFragment.hostId explicitly.
            final EditText hostId = (EditText) view.findViewById(R.id.host_id_edit_Text);
            //Allow the user to hit the go button on keyboard and save host ID and move to next login step
            hostId.setImeOptions(EditorInfo.IME_ACTION_GO);
            hostId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        LoginFragment.hostId = hostId.getText().toString().trim();
                        if (LoginFragment.hostId.equals("")) {
                            hostIdDialog.dismiss();
                            onHostConfigReceived(null);
                        } else {
                            hostIdDialog.dismiss();
                            fetchLicense();
                        }
                        return true;
                    }
                    // Other editor actions are not consumed and fall through to the default
                    // handling.
                    return false;
                }
            });
            Button saveButton = view.findViewById(R.id.dialog_ok_button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginFragment.hostId = hostId.getText().toString().trim();
                    if (LoginFragment.hostId.equals("")) {
                        hostIdDialog.dismiss();
                        onHostConfigReceived(null);
                    } else {
                        hostIdDialog.dismiss();
                        fetchLicense();
                    }
                }
            });
            builder.setView(view);
            // Not cancelable, so back presses and outside taps do nothing; only the handlers
            // above, onPause and onNetworkStatus close it.
            AlertDialog.Builder dialog =
                builder
                    .setCancelable(false);
            hostIdDialog = dialog.create();
            hostIdDialog.show();
        }
    }

    /**
     * Gives SsoChooseAccountFragment the raw reply as a string, along with the provider flag and
     * the SSO token, and shows it through LoginActivity.showAndRememberFragment.
     */
    private void showSubscriberChooser(JsonResponse returnedObject) {
        Logger.info("Subscriber response", "multiple subscribers: " + returnedObject.toString());
        SsoChooseAccountFragment chooseAccount = new SsoChooseAccountFragment();
        Bundle arguments = new Bundle();
        arguments.putString("Subscribers", returnedObject.toString());
        arguments.putBoolean("isGoogle", isGoogle);
        arguments.putString("token", accessToken);
        chooseAccount.setArguments(arguments);
        ((LoginActivity) getActivity()).showAndRememberFragment(chooseAccount);
    }

    /**
     * A null message shows nothing. With both an action label and a listener, the bar stays until
     * it is dismissed and is kept in snackbar so onNetworkStatus can remove it; otherwise a short
     * bar is shown and not kept.
     */
    private void showSnackbar(String message, String actionMessage, View.OnClickListener listener) {
        if (message == null) {
            return;
        }
        if (actionMessage != null && listener != null) {
            snackbar = Snackbar.make(
                rootLayout,
                message,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(actionMessage, listener);
            snackbar.show();
        } else {
            Snackbar.make(
                    rootLayout,
                    message,
                    Snackbar.LENGTH_SHORT)
                    .show(); //Show the snackbar
        }
    }

    /**
     * Copies the optional server fields into UserSession and preferences; each key is applied only
     * when present, and an exception stops the keys after it. The UI config request starts first
     * and uses the session's API base URL as it stands at that moment.
     */
    private void saveServerConfig(JsonResponse serverObject) {
        fetchUiConfig();
        try {
            if (serverObject.has("client_secret")) {
                UserSession.instance.clientSecret = serverObject.getString("client_secret");
                prefs.edit().putString(getString(R.string.user_preferences_client_secret), UserSession.instance.clientSecret).apply();
            }
            if (serverObject.has("client_id")) {
                UserSession.instance.clientId = serverObject.getString("client_id");
                prefs.edit().putString(getString(R.string.user_preferences_client_id), UserSession.instance.clientId).apply();
            }
            if (serverObject.has("ns_api_hostname")) {
                // Spaces are removed and the https scheme is added; the API base URL also gets the
                // /ns-api/ path, while apiHostname keeps the raw value.
                ApiManager.baseUrl = "https://" + serverObject.getString("ns_api_hostname").replaceAll(" ", "");
                UserSession.instance.apiHostname = serverObject.getString("ns_api_hostname");
                UserSession.instance.apiBaseUrl = "https://" + serverObject.getString("ns_api_hostname").replaceAll(" ", "") + "/ns-api/";
                prefs.edit().putString("api_hostname", UserSession.instance.apiBaseUrl).apply();
                // The unformatted value also goes to encrypted preferences, so encryptedPrefs must
                // be open here or the exception skips srv_record.
                encryptedPrefs.edit().putString("Unformatted domain", serverObject.getString("ns_api_hostname")).apply();
            }
            if (serverObject.has("srv_record")) {
                String srvRecord = serverObject.getString("srv_record");
                // A record "alpha:5061" splits at the first colon into host "alpha" and port
                // "5061"; without a colon only the host is set and srvPort keeps its previous
                // value.
                if (srvRecord.contains(":")) {
                    UserSession.instance.srvHost = srvRecord.substring(0, srvRecord.indexOf(':'));
                    UserSession.instance.srvPort = srvRecord.substring(srvRecord.indexOf(':') + 1);
                } else {
                    UserSession.instance.srvHost = srvRecord;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finish login by receiving tokens, saving the hostname and proceeding with using the app
     */
    private void finishLogin(String response) {
        // The reply must carry uid, access_token and refresh_token; if any key is missing, control
        // jumps to the catch, which reveals the form with a session-expired error.
        try {
            JsonResponse jsonResponse = new JsonResponse(response);
            String username = jsonResponse.getString("uid");
            String hostname;
            // A non-empty hostId takes precedence over the hostname already stored.
            if (hostId != null && !hostId.equals("")) {
                hostname = hostId;
            } else {
                hostname = PrefsHelper.getStringSafe(encryptedPrefs, getString(R.string.user_preferences_hostname), null);
            }
            String access_token = jsonResponse.getString("access_token");
            String refresh_token = jsonResponse.getString("refresh_token");
            // Each token is written under both a literal key and a resource key;
            // onHostConfigReceived reads the literal keys for token login on the next launch.
            prefs.edit().putString("accesstoken", access_token).apply();
            prefs.edit().putString(getString(R.string.user_preferences_access_token), access_token).apply();
            prefs.edit().putString("refreshtoken", refresh_token).apply();
            prefs.edit().putString(getString(R.string.user_preferences_refresh_token), refresh_token).apply();
            // A failure to save the hostname is printed but does not stop the session from
            // starting.
            try {
                if (encryptedPrefs == null) {
                    encryptedPrefs = PrefsHelper.getEncryptedPrefs(getContext());
                }
                encryptedPrefs.edit().putString(getString(R.string.user_preferences_hostname), hostname).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Like the other token logins, this passes a null password and true as the last
            // argument; the password login in onHostConfigReceived passes tokens as null and false
            // instead.
            new UserSession(username, null, hostname, access_token, refresh_token, (LoginActivity) getActivity(), true);
        } catch (Exception e) {
            e.printStackTrace();
            hideSplashScreen();
            showError(getString(R.string.session_expired));
        }
    }

    /**
     * Removes client_id and client_secret from the nested server object so the rest can be logged.
     * It modifies the object it receives, so callers pass a copy; on any failure it returns a
     * fixed message instead of JSON.
     */
    private String stripSecrets(JsonResponse scrubbedObject) {
        try {
            JsonResponse innerObject = scrubbedObject.getObject("server");
            //Remove non-public information
            innerObject.remove("client_id");
            innerObject.remove("client_secret");
            scrubbedObject.put("server", innerObject);
        } catch (Exception e) {
            e.printStackTrace();
            return "Null MLP object, or parsing error";
        }
        return scrubbedObject.toString();
    }

    /**
     * Reads the raw auth config as UTF-8 in 1024-character chunks and returns its redirect_uri, or
     * an empty string after any read or parse error.
     */
    private String readRedirectUri() {
        try {
            InputStream rawResource = getResources().openRawResource(R.raw.auth_config_single_account);
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(rawResource, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // The stream is closed in the finally block even when reading throws.
                rawResource.close();
            }
            JsonResponse fileResponse = new JsonResponse(writer.toString());
            return fileResponse.getString("redirect_uri");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Grab the UI configuration (SSO buttons, socket hostname)
     */
    private void fetchUiConfig() {
        // Requests every uiconfig entry for every domain as JSON. Errors are ignored, so
        // onUiConfigLoaded, and the Smart Lock request it can make, runs only on success; a body
        // that cannot be parsed is passed on as null.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("object", "uiconfig");
        params.put("action", "read");
        params.put("domain", "*");
        params.put("config_name", "*");
        params.put("format", "json");
        AuthManager.sendRequest(getContext(), UserSession.instance.getApiBaseUrl(), params,
            new AuthManager.SuccessHandler() {
                @Override
                public void handleSuccess(String response, int status, Object object) {
                    ApiObject responseArray = null;
                    try {
                        responseArray = new ApiObject(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onUiConfigLoaded(responseArray);
                }
            },
            new AuthManager.ErrorHandler() {
                @Override
                public void handleError(VolleyError volleyError, int status, Object object) {

                }
            },
            new AuthManager.ResponseInterceptor() {
                @Override
                public void intercept(NetworkResponse response, int status, Object object) {

                }
            }
        );
    }

    /**
     * Same fields as requestTokenExchange plus the username, with tokenType used as the grant
     * type.
     */
    private HashMap<String, String> buildTokenParams(final String tokenType, final String username, String idToken){
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", tokenType);
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("idtoken", idToken);
        params.put("username", username);
        return params;
    }

    /**
     * Blocked behind the MLP dialog until it is accepted. Records the provider as "google" so that
     * a later launch can refresh silently, then starts the Google sign-in intent with request code
     * 0, which onActivityResult matches. No intent starts while onHostConfigReceived has not yet
     * built the client.
     */
    private void startGoogleSignIn() {
        if (needsMlpAcceptance()) {
            showMlpDialog();
        } else {
            passwordResetLayout.setVisibility(View.VISIBLE);
            isGoogle = true;
            loginInProgress = true;
            prefs.edit().putString("login_type", "google").apply();
            if (googleSignInClient != null) {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, 0);
            }
        }
    }

    /**
     * getResult throws ApiException when the sign-in failed or was cancelled, and that case is
     * only logged. On success the ID token is kept for later screens, the SSO time is stamped and
     * the token is exchanged with grant type google.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            googleAccount = account;
            accessToken = googleAccount.getIdToken();
            prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
            requestTokenExchange(true, account.getIdToken());
        } catch (ApiException e) {
            Logger.debug("TAG", "signInResult:failed code=" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Uses the password field's window token; any failure, such as a detached activity, is printed
     * and ignored.
     */
    private void hideKeyboard() {
        InputMethodManager imm;
        try {
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the email and an ID token; the ID token is what requestTokenExchange later sends as
     * idtoken.
     */
    private void buildGoogleSignInClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
            .build();
        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this.getContext(), gso);
    }

    /**
     * The token reply itself serves as the subscriber object: proceedWithSubscriber reads login,
     * access_token and refresh_token from it.
     */
    private void onSingleSubscriber(JsonResponse returnedObject) {
        Logger.info("Subscriber response", "one subscriber");
        final LoginActivity activity = (LoginActivity) getActivity();
        proceedWithSubscriber(returnedObject, activity);
    }

     /**
      * Gated on the MLP like Google sign-in. Records the provider as "office" and asks MSAL to
      * build a single-account client from the raw config. signInImmediately becomes the listener's
      * showErrorOnFailure: the button passes false, so a first failure signs out and retries once
      * through signOutMsal, which passes true and shows the error.
      */
     private void startOfficeSignIn(final boolean signInImmediately) {
         Activity activity = getActivity();
         if (activity == null) {
             return;
         }
         if (needsMlpAcceptance()) {
            showMlpDialog();
         } else {
            passwordResetLayout.setVisibility(View.VISIBLE);
            isGoogle = false;
            loginInProgress = true;
            prefs.edit().putString("login_type", "office").apply();
            PublicClientApplication.createSingleAccountPublicClientApplication(activity,
                R.raw.auth_config_single_account,
                new SingleAccountCreatedListener(this, signInImmediately));
        }
    }

    /**
     * We got a token from the SSO flow; now use it to auth with NS.
     */
    final void requestTokenExchange(final boolean isGoogle, final String token) {
        // Sends the SSO token as idtoken, with grant type google or office and the static client
        // credentials. A parse failure or any error reaches onTokenResponse as null, which reports
        // that no subscriber was found.
        final HashMap<String, String> params = new HashMap<String, String>();
        String grantType = "office";
        if (isGoogle) {
            grantType = "google";
        }
        params.put("grant_type", grantType);
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("idtoken", token);
        AuthManager.sendRequest(getContext(), UserSession.instance.getApiBaseUrl() + "oauth2/token/", params,
            new AuthManager.SuccessHandler() {
                @Override
                public void handleSuccess(String response, int status, Object object) {
                    //Get the JSON out of the Volley call
                    JsonResponse jsonResponse = null;
                    try {
                        jsonResponse = new JsonResponse(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onTokenResponse(jsonResponse);
                }
            },
            new AuthManager.ErrorHandler() {
                @Override
                public void handleError(VolleyError volleyError, int status, Object object) {
                    onTokenResponse(null);
                }
            },
            new AuthManager.ResponseInterceptor() {
                @Override
                public void intercept(NetworkResponse response, int status, Object object) {

                }
            });
    }

    /**
     * Used after a failed token refresh when the last login was through Google. silentSignIn can
     * finish at once from a cached account or later through the listener. Both paths stamp the SSO
     * time and call requestOAuthToken, whose reply reaches finishLogin; a failed silent sign-in is
     * only logged.
     */
    private void refreshGoogleSsoToken() {
        Logger.info("LoginFragment", "refreshGoogleSSOToken");
        if (googleSignInClient == null) {
            buildGoogleSignInClient();
        }
        if (googleSignInClient != null) {
            Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
            if (task.isSuccessful()) {
                googleAccount = task.getResult();
                accessToken = googleAccount.getIdToken();
                prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
                requestOAuthToken("google", accessToken);
            } else {
                task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        try {
                            googleAccount = task.getResult(ApiException.class);
                            accessToken = googleAccount.getIdToken();
                            prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
                            requestOAuthToken("google", accessToken);
                        } catch (ApiException e) {
                            Logger.warn("Refresh Google SSO Token", "Code: " + e.getStatusCode() + ", Message: " + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * On success the stored credential fills the form fields. A resolvable failure opens the Play
     * services picker with SMART_LOCK_LOAD_REQ, and other API failures are logged; when sign-in is
     * required, that is logged as well.
     */
    private void requestSmartLockCredential() {
        smartLockInProgress = true;
        Task<CredentialRequestResponse> task = credentialsClient.request(credentialRequest);
        task.addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
            @Override
            public void onComplete(Task<CredentialRequestResponse> task) {
                if (task.isSuccessful()) {
                    CredentialRequestResponse responseData = task.getResult();
                    onCredentialRetrieved(responseData.getCredential());
                } else {
                    Exception e = task.getException();
                    if (e instanceof ResolvableApiException) {
                        ResolvableApiException rae = (ResolvableApiException) e;
                        startResolution(rae, SMART_LOCK_LOAD_REQ);
                    } else if (e instanceof ApiException) {
                        Logger.error("LoginFragment", "Unsuccessful credential request.", e);
                        int statusCode = ((ApiException)e).getStatusCode();
                        if (statusCode == com.google.android.gms.common.api.CommonStatusCodes.SIGN_IN_REQUIRED) {
                            // Prompt the user to sign in.
                            Logger.info("LoginFragment", "Sign in required for Smart Lock");
                        }
                    }
                }
            }
        });
    }

    // Whether the color is light, so that black text should be drawn on it instead of white
    public boolean isLightColor(int color) {
        // Perceived brightness uses the weights 0.299, 0.587 and 0.114. White gives 255/255 = 1,
        // so darkness is 0 and the color counts as light; pure red gives 0.299, so darkness is
        // 0.701 and it counts as dark. A darkness of exactly 0.5 counts as dark.
        double darkness = 1 - ( 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;
        if(darkness<0.5){
            return true; // It's a light color
        }else{
            return false; // It's a dark color
        }
    }

    /**
     * Stores the list in UserSession, then scans it for the two SSO switches and the socket
     * hostname, matching names without regard to case; a later duplicate entry overrides an
     * earlier one. A null list throws inside the try and leaves both switches off. Buttons are
     * only ever made visible here, and the divider with its text appears when either switch is on.
     */
    public void onUiConfigLoaded(ApiObject uiConfig) {
        UserSession.uiConfigs = uiConfig;
        boolean googleEnabled = false;
        boolean microsoftEnabled = false;
        try {
            for (int i = 0; i < uiConfig.length(); i++) {
                JsonResponse object = uiConfig.getObject(i);
                if (object.getString("config_name").equalsIgnoreCase("MOBILE_ANDROID_GOOGLE_SSO_ENABLED")) {
                    googleEnabled = UserSession.parseBooleanString(object.getString("config_value"));
                }
                if (object.getString("config_name").equalsIgnoreCase("MOBILE_ANDROID_OFFICE_SSO_ENABLED")) {
                    microsoftEnabled = UserSession.parseBooleanString(object.getString("config_value"));
                }
                if (object.getString("config_name").equalsIgnoreCase("PORTAL_SOCKET_HOSTNAME")) {
                    UserSession.instance.portalSocketUrl = "https://" +
                            object.getString("config_value").replaceAll(" ", "");
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (googleEnabled) {
            googleButton.setVisibility(View.VISIBLE);
        }
        if (microsoftEnabled) {
            microsoftButton.setVisibility(View.VISIBLE);
        }
        if (googleEnabled || microsoftEnabled) {
            leftLine.setVisibility(View.VISIBLE);
            rightLine.setVisibility(View.VISIBLE);
            orLoginText.setVisibility(View.VISIBLE);
        }
        // Smart Lock is requested only when no login is running, no request is pending and this
        // screen is not a retry.
        if (!loginInProgress && !smartLockInProgress && !loginAlreadyAttempted) {
            requestSmartLockCredential();
        }
    }

    public void hideServerField(View inflatedXML) {
        serverNameEdit.setText("TIPS");
        serverNameEdit.setVisibility(View.GONE);
        // Focus moves to the scroll view so the hidden field does not keep it.
        scrollView.requestFocus();
    }

    /**
     * Looks up the optional login_primary and login_secondary color resources by name;
     * getIdentifier returns 0 when a resource is absent, and that step is then skipped. Text, hint
     * and underline colors follow isLightColor on the primary color: black on a light color, and
     * white with transparent white hints on a dark one.
     */
    public void applyThemeColors(View inflatedXML) {
        int primaryId = getResources().getIdentifier("login_primary", "color",
                getActivity().getPackageName());
        if (primaryId != 0) {
            scrollView.setBackgroundResource(primaryId);
        }
        int primaryColor = 0;
        int secondaryId = getResources().getIdentifier("login_secondary", "color",
                getActivity().getPackageName());
        if (secondaryId != 0) {
            ShapeDrawable drawable = new ShapeDrawable();
            float r = getResources().getDimension(R.dimen.login_button_radii);
            float[] radii = {
                    r, r,
                    r, r,
                    r, r,
                    r, r
            };
            drawable.setShape(new RoundRectShape(radii, null, null));
            drawable.getPaint().setColor(getResources().getColor(secondaryId));
        }
        if (isLightColor(ContextCompat.getColor(getActivity(), R.color.login_primary))) {
            primaryColor = ContextCompat.getColor(getActivity(), R.color.black);
        } else {
            primaryColor = ContextCompat.getColor(getActivity(), R.color.white);
            int alphaWhite = ContextCompat.getColor(getActivity(), R.color.transparent_white);
            ((EditText) inflatedXML.findViewById(R.id.ServerNameEditText)).setHintTextColor(alphaWhite);
            ((EditText) inflatedXML.findViewById(R.id.UserNameEditText)).setHintTextColor(alphaWhite);
            ((EditText) inflatedXML.findViewById(R.id.PasswordEditText)).setHintTextColor(alphaWhite);
        }
        ((TextView) inflatedXML.findViewById(R.id.login_prompt_text)).setTextColor(primaryColor);
        ((TextView) inflatedXML.findViewById(R.id.forgot_login_text)).setTextColor(primaryColor);
        ((TextView) inflatedXML.findViewById(R.id.forgot_password_text)).setTextColor(primaryColor);
        ((EditText) inflatedXML.findViewById(R.id.ServerNameEditText)).setTextColor(primaryColor);
        // mutate gives this field its own drawable state, so the tint does not spread to other
        // views that share the same background.
        inflatedXML.findViewById(R.id.ServerNameEditText).getBackground().mutate().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        ((EditText) inflatedXML.findViewById(R.id.UserNameEditText)).setTextColor(primaryColor);
        inflatedXML.findViewById(R.id.UserNameEditText).getBackground().mutate().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        ((EditText) inflatedXML.findViewById(R.id.PasswordEditText)).setTextColor(primaryColor);
        inflatedXML.findViewById(R.id.PasswordEditText).getBackground().mutate().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

        String connectText =
                getResources().getString(R.string.log_in_to) + " Northwind Voice";
        ((TextView) inflatedXML.findViewById(R.id.login_prompt_text)).setText(connectText);
    }

    /**
     * True until the Accept button in showMlpDialog stores accepted_mlp_dialog. It creates prefs
     * when they are still null, so it needs an attached activity.
     */
    public boolean needsMlpAcceptance() {
        if (prefs == null) {
            prefs = getActivity().getSharedPreferences(
                    getString(R.string.user_preferences_file_key),
                    Context.MODE_PRIVATE);
        }
        return !PrefsHelper.getBooleanSafe(prefs, "accepted_mlp_dialog", false);
    }

    /**
     * Display the MLP acceptance dialog
     */
    public void showMlpDialog() {
        // Does nothing without a context or while a copy is already showing. The dialog is not
        // cancelable, so the user must accept or decline, and both buttons lead to onMlpResult.
        if (getContext() != null) {
            if (mlpDialog != null && mlpDialog.isShowing()) {
                return;
            }
            AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.mlp_dialog_title))
                    .setMessage(getString(R.string.mlp_dialog_message))
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            prefs.edit().putBoolean("accepted_mlp_dialog", true).apply();
                            onMlpResult(true);
                        }
                    })
                    .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onMlpResult(false);
                        }
                    })
                    .setCancelable(false);
            mlpDialog = alertDialogBuilder.create();
            mlpDialog.show();
        }
    }

    /**
     * Hides the form, raises the progress bar above the splash and closes the keyboard; it needs
     * the views bound in onCreateView.
     */
    public void showSplash() {
        loginLayout.setVisibility(View.GONE);
        splashImage.setVisibility(View.VISIBLE);
        if (progressBar != null) {
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
        }
        hideKeyboard();
    }

    /**
     * Saves the stored username and password to Smart Lock only when both are non-empty. A
     * resolvable failure opens the save confirmation with SMART_LOCK_SAVE_REQ, and after a failure
     * smartLockInProgress is cleared.
     */
    public void saveCredentials() {
        String username = PrefsHelper.getStringSafe(prefs, getString(R.string.user_preferences_username), null);
        String password = PrefsHelper.getStringSafe(encryptedPrefs, getString(R.string.user_preferences_password), null);
        if (username == null || username.equals("") || password == null || password.equals("")) {
            return;
        }
        Credential credential = new Credential.Builder(username).setPassword(password).build();
        credentialsClient.save(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Logger.info("LoginFragment", "SAVE: OK");
                    return;
                }
                Exception e = task.getException();
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException rae = (ResolvableApiException) e;
                    try {
                        if (getActivity() != null) {
                            rae.startResolutionForResult(getActivity(), SMART_LOCK_SAVE_REQ);
                        }
                    } catch (IntentSender.SendIntentException exception) {
                        Logger.error("LoginFragment", "Failed to send resolution.", exception);
                    }
                } else {
                    Logger.warn("LoginFragment", "Failed to save credentials");
                }
                smartLockInProgress = false;
            }
        });
    }

    /**
     * Null means the host could not be resolved: the config is marked as not loaded and an invalid
     * host error is shown. Otherwise the client credentials and server settings are stored, and a
     * login path is chosen in this order: none when retrying, forbidden or without encrypted
     * prefs; password login when quickLogin is set; a silent Google refresh after a failed token
     * refresh; token login with stored tokens; otherwise the form.
     */
    public void onHostConfigReceived(JsonResponse returnedObject) {
        if (returnedObject == null) {
            configLoaded = false;
            hideSplashScreen();
            showError(getString(R.string.invalid_host));
            return; //return because we cannot proceed with MLP nulled
        }
        try {
            JsonResponse serverObject = (JsonResponse) returnedObject.get("server");
            // A copy is logged because stripSecrets removes keys from the object it receives.
            JsonResponse safeObject = new JsonResponse(returnedObject.toString());
            Logger.info("JSONReturn MLP", stripSecrets(safeObject));
            clientId = serverObject.getString("client_id");
            clientSecret = serverObject.getString("client_secret");
            prefs.edit().putString(getString(R.string.user_preferences_client_id), clientId).apply();
            prefs.edit().putString(getString(R.string.user_preferences_client_secret), clientSecret).apply();
            saveServerConfig(serverObject);
            buildGoogleSignInClient();
            String storedHostname = PrefsHelper.getStringSafe(encryptedPrefs, getString(R.string.user_preferences_hostname), null);
            String username = PrefsHelper.getStringSafe(prefs, getString(R.string.user_preferences_username), null);
            String password = PrefsHelper.getStringSafe(encryptedPrefs, getString(R.string.user_preferences_password), null);
            storedHostname = "TIPS";
            hostId = storedHostname;
            String access_token = PrefsHelper.getStringSafe(prefs, "accesstoken", null);
            String refresh_token = PrefsHelper.getStringSafe(prefs, "refreshtoken", null);
            // The branches that log in return early and skip both configLoaded and the trailing
            // fetchUiConfig; the request already started inside saveServerConfig still runs.
            if (encryptedPrefs == null || loginAlreadyAttempted || ((LoginActivity) getActivity()).isForbiddenLogin()) {
                // Once a subscriber has been chosen the splash stays, since proceedWithSubscriber
                // is already starting the session.
                if (!subscriberChosen) {
                    hideSplashScreen();
                }
            } else if (quickLogin && !loginAlreadyAttempted) {
                Logger.info("quicklogin", "true");
                loginInProgress = true;
                // Password login with the stored username and password and no tokens; the false
                // argument marks it as the non-token path.
                new UserSession(username, password, storedHostname, null, null, (LoginActivity) getActivity(), false);
                showSplash();
                return;
            } else if (((LoginActivity) getActivity()).hasFailedTokenRefresh()
                    && loginType != null && loginType.equals("google")) {
                showSplash();
                refreshGoogleSsoToken();
                return;
            } else if (username != null && access_token != null && refresh_token != null
                && !loginAlreadyAttempted && !((LoginActivity) getActivity()).hasFailedTokenRefresh()) {
                //Log in with access token if we have a user name and access token
                Logger.info("access token login", "true");
                loginInProgress = true;
                new UserSession(username, null, storedHostname, access_token, refresh_token,
                        (LoginActivity) getActivity(), true);
                showSplash();
                return;
            } else { // let's hide the spinning splash screen and show login again
                hideSplashScreen();
            }
            configLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure leaves configLoaded false, so onNetworkStatus may prompt for a host ID
            // again.
            configLoaded = false;
        }
        fetchUiConfig();
    }

    /**
     * Stores the default hostname in encrypted preferences and returns the same value;
     * encryptedPrefs must already be open.
     */
    public String useDefaultHostname() {
        encryptedPrefs.edit().putString(getString(R.string.user_preferences_hostname), "TIPS").apply();
        return "TIPS";
    }
    ////VOLLEY CALLBACKS////
    @Override
    public void handleError(VolleyError volleyError, int status, Object object) {
        // Errors with no network response, such as a timeout or no connection, hide the splash
        // and show a connection error.
        if (volleyError == null) {
            return;
        }
        if (volleyError.networkResponse == null) {
            hideSplashScreen();
            showError(getString(R.string.no_internet_connection_error_message));
            return;
        }
        // Any other HTTP failure is logged and shown to the user as an expired session.
        if (volleyError.networkResponse.data != null) {
            String output = volleyError.getMessage() + " " + volleyError.networkResponse.data.toString();
            Logger.warn("Volley Error Tokens", output);
        } else if (volleyError.getMessage() != null) {
            String output = volleyError.getMessage();
            Logger.warn("Volley error tokens", output);
        }
        hideSplashScreen();
        showError(getString(R.string.session_expired));
    }

    /**
     * Stores the trimmed username but returns the text untrimmed, so " ab " is saved as "ab" and
     * returned as " ab ". A failure before the read returns an empty string.
     */
    public String saveUsernameAndGet() {
        String userNameText = "";
        try {
            SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key),
                    Context.MODE_PRIVATE);
            preferences.edit().putString(getString(R.string.user_preferences_username), userNameEdit.getText().toString().trim()).apply();
            userNameText = userNameEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userNameText;
    }

    /**
     * Success reply of the request sent by requestOAuthToken; a null body is ignored.
     */
    @Override
    public void handleSuccess(String response, int status, Object object) {
        if (response != null) {
            Logger.log("Volley Response Tokens is not null, calling finishLogin");
            finishLogin(response);
        }
    }
    ////END VOLLEY CALLBACKS////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0, the Google sign-in started in startGoogleSignIn, is acted on.
        if (requestCode == 0) {
            handleGoogleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View inflatedXML = inflater.inflate(R.layout.assistant_login, container, false);

        viewModel = new ViewModelProvider(this).get(GroupContact.class);

        // Set up the credentials API.
        credentialsClient = Credentials.getClient(getContext());
        // Credential requests include password credentials, which onCredentialRetrieved copies
        // into the form.
        credentialRequest = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();

        if (encryptedPrefs == null) {
            try {
                encryptedPrefs = PrefsHelper.getEncryptedPrefs(getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (prefs == null) {
            prefs = getActivity().getSharedPreferences(
                getString(R.string.user_preferences_file_key),
                Context.MODE_PRIVATE);
        }

        if (getArguments() != null) {
            // The loginAlreadyAttempted argument marks this screen as a retry.
            loginAlreadyAttempted = getArguments().getBoolean("loginAlreadyAttempted", false);
        }

        scrollView = inflatedXML.findViewById(R.id.login_scroll_layout);

        googleButton = inflatedXML.findViewById(R.id.googleSSOButton);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleSignIn();
            }
        });

        microsoftButton = inflatedXML.findViewById(R.id.microsoftSSOButton);
        microsoftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOfficeSignIn(false);
            }
        });

        rootLayout = inflatedXML.findViewById(R.id.relative_layout);
        passwordResetLayout = inflatedXML.findViewById(R.id.password_reset_layout);
        inflatedXML.findViewById(R.id.forgot_login_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both links call checkLicense, with true for the forgot-login link and false for
                // the forgot-password link.
                AssistantRequests.checkLicense((LoginActivity) getActivity(), true);
            }
        });
        inflatedXML.findViewById(R.id.forgot_password_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssistantRequests.checkLicense((LoginActivity) getActivity(), false);
            }
        });

        userNameEdit = inflatedXML.findViewById(R.id.UserNameEditText);
        userNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence,
                                      int start,
                                      int before,
                                      int count) {

                // Each change stores the trimmed username, including changes made when Smart Lock
                // fills the field.
                if (getContext() == null) {
                    return;
                }
                if (prefs == null) {
                    prefs = getContext().getSharedPreferences(
                            getString(R.string.user_preferences_file_key),
                            Context.MODE_PRIVATE);
                }
                if (prefs != null) {
                    prefs.edit().putString(getString(R.string.user_preferences_username),
                        userNameEdit.getText().toString().trim()).apply();
                }
            }
            @Override
            public void afterTextChanged(final Editable arg0) {
            }
        });
        passwordEdit = inflatedXML.findViewById(R.id.PasswordEditText);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (getContext() == null) {
                    return;
                }
                if (encryptedPrefs == null) {
                    try {
                        encryptedPrefs = PrefsHelper.getEncryptedPrefs(getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The password is trimmed and written only to encrypted preferences; if they
                // cannot be opened, nothing is stored.
                if (encryptedPrefs != null) {
                    encryptedPrefs.edit().putString(getString(R.string.user_preferences_password),
                        passwordEdit.getText().toString().trim()).apply();
                }
            }
            @Override
            public void afterTextChanged(final Editable arg0) {}
        });
        // Password input types otherwise switch the field to a monospace font.
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // The keyboard Go key submits the form through LoginActivity.onLoginClicked.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (getActivity() == null) {
                        return false;
                    }
                    ((LoginActivity) getActivity()).onLoginClicked(passwordEdit);
                    return true;
                }
                return false;
            }
        });
        serverNameEdit = inflatedXML.findViewById(R.id.ServerNameEditText);

        orLoginText = inflatedXML.findViewById(R.id.or_login);
        leftLine = inflatedXML.findViewById(R.id.left_line_sso);
        rightLine = inflatedXML.findViewById(R.id.right_line_sso);
        loginLayout = inflatedXML.findViewById(R.id.loginLayout);
        splashImage = inflatedXML.findViewById(R.id.splash_image);
        progressBar = inflatedXML.findViewById(R.id.progressBar);
        showSplash(); //Always show splash on load but we might need to hide this



        SharedPreferences savedPrefs = getActivity().getSharedPreferences(
                getString(R.string.user_preferences_file_key),
                Context.MODE_PRIVATE);
        String username = PrefsHelper.getStringSafe(savedPrefs, getString(R.string.user_preferences_username), null);
        String password = null;
        String hostname = null;
        if (encryptedPrefs != null) {
            password = PrefsHelper.getStringSafe(encryptedPrefs, getString(R.string.user_preferences_password), null);
            hostname = PrefsHelper.getStringSafe(encryptedPrefs, getString(R.string.user_preferences_hostname), null);
        }
        // quickLogin needs all three stored values to be non-empty; the fields are filled so the
        // form shows them if it appears later.
        if (username == null || password == null || hostname == null
                || "".equals(hostname) || "".equals(username) || "".equals(password)) {
            //do nothing yet
        } else {
            serverNameEdit.setText(hostname);
            userNameEdit.setText(username);
            passwordEdit.setText(password);
            showSplash();
            quickLogin = true; //if we have the username & hostname available there is no need to login again
        }

        // With no stored password, the known username and hostname still pre-fill the form.
        if (password == null) {
            userNameEdit.setText(username);
            serverNameEdit.setText(hostname);
        }

        hideServerField(inflatedXML);
        applyThemeColors(inflatedXML);
        return inflatedXML;
    }

    @Override
    public void onPause() {
        super.onPause();
        // An open host ID prompt is dismissed so it is not left over a paused screen.
        if (hostIdDialog != null && hostIdDialog.isShowing()) {
            hostIdDialog.dismiss();
        }
        if (viewModel != null) {
            viewModel.setHostId(LoginFragment.hostId);
        }
        isResumed = false;
    }

    @Override
    public void onResume() {
        // Reopens both preference stores, then reloads the login type, the API base URL and the
        // client credentials, which default to empty strings when they were never saved.
        super.onResume();
        isResumed = true;
        if (encryptedPrefs == null) {
            try {
                encryptedPrefs = PrefsHelper.getEncryptedPrefs(getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (prefs == null) {
            prefs = getActivity().getSharedPreferences(
                    getString(R.string.user_preferences_file_key),
                    Context.MODE_PRIVATE);
        }

        String savedHostId = PrefsHelper.getStringSafe(encryptedPrefs, getString(R.string.user_preferences_hostname), null);
        loginType = PrefsHelper.getStringSafe(prefs, "login_type", null);
        String api_hostname = PrefsHelper.getStringSafe(prefs, "api_hostname", null);
        LoginFragment.clientId = PrefsHelper.getStringSafe(prefs,
            getString(R.string.user_preferences_client_id), "");
        LoginFragment.clientSecret = PrefsHelper.getStringSafe(prefs,
            getString(R.string.user_preferences_client_secret), "");
        // The saved API base replaces the session's value only when it is non-empty.
        if (api_hostname != null && !api_hostname.equals("")) {
            UserSession.instance.apiBaseUrl = api_hostname;
        }

        savedHostId = "TIPS";
        LoginFragment.hostId = savedHostId;
        Logger.info("onResume Host ID", " " + savedHostId);

        if (showSplashOnResume) {
            showSplash();
        }

        // Registers this instance as the activity's welcome fragment.
        if (getActivity() != null)
            ((LoginActivity) getActivity()).welcomeFragment = this;

        verifyRedirectUri();
        //PREVENT LOGIN IF THE MLP IS NOT ACCEPTED
        if (needsMlpAcceptance()) {
            hideSplashScreen();
            showMlpDialog();
        } else {
            passwordResetLayout.setVisibility(View.VISIBLE); //force it to be always visible if MLP accepted
            if (!PrefsHelper.getBooleanSafe(PreferenceManager.getDefaultSharedPreferences(getContext()), "logged_in", false)) {
                hideSplashScreen();
            }
            fetchLicense();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        googleAccount = GoogleSignIn.getLastSignedInAccount(getContext());
    }

    /**
     * Asks the activity to show its login layout, then hides the progress bar and splash and
     * raises the form; loginLayout must exist, so onCreateView has to have run.
     */
    public void hideSplashScreen() {
        Logger.info("LoginFragment", "hideSplashScreen");
        if (getActivity() != null) {
            ((LoginActivity) getActivity()).showLoginLayout();
        }
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (splashImage != null) splashImage.setVisibility(View.GONE);
        loginLayout.bringToFront();
        loginLayout.setVisibility(View.VISIBLE);
    }

    /**
     * With MFA required, the MFA fragment is shown with its arguments and the vendor is saved.
     * Otherwise, the subscriber's tokens are saved and
     * a session starts with the current hostId.
     */
    public void proceedWithSubscriber(JsonResponse subscriberObject, final LoginActivity activity) {
        if (mfaRequired) {
            // The MFA screen receives the client credentials, the provider and the SSO token, and
            // isRefresh false marks a fresh login; the vendor is stored as google or office.
            final Bundle arguments = new Bundle();
            arguments.putString("clientID", clientId);
            arguments.putString("clientSecret", clientSecret);
            arguments.putBoolean("isGoogle", isGoogle);
            arguments.putString("accessToken", accessToken);
            arguments.putBoolean("isRefresh", false);

            prefs.edit().putString("mfa_vendor", isGoogle ? "google" : "office").apply();
            MultifactorAuthFragment mfaFragment = new MultifactorAuthFragment();
            mfaFragment.setArguments(arguments);
            ((LoginActivity) getActivity()).replaceFragment(mfaFragment);
        } else {
            Logger.info("After SSO Subscriber chosen", "LoginFragment");
            subscriberChosen = true;
            try {
                // Falls back to the activity instance when this fragment is detached, so resource
                // strings can still be read.
                Context context;
                if (getContext() != null) {
                    context = getContext();
                } else {
                    context = LoginActivity.getInstance();
                }
                // The subscriber object must contain login, access_token and refresh_token; a
                // missing key is printed and no session starts, yet the splash below is still
                // shown.
                String username = subscriberObject.getString("login");
                String hostname = hostId;
                String access_token = subscriberObject.getString("access_token");
                String refresh_token = subscriberObject.getString("refresh_token");
                prefs.edit().putString("accesstoken", access_token).apply();
                prefs.edit().putString(context.getString(R.string.user_preferences_access_token), access_token).apply();
                prefs.edit().putString("refreshtoken", refresh_token).apply();
                prefs.edit().putString(context.getString(R.string.user_preferences_refresh_token), refresh_token).apply();

                try {
                    if (encryptedPrefs == null) {
                        encryptedPrefs = PrefsHelper.getEncryptedPrefs(getContext());
                    }
                    encryptedPrefs.edit().putString(context.getString(
                            R.string.user_preferences_hostname), hostname).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new UserSession(username, null, hostname, access_token, refresh_token, activity, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            showSplash();
        }
    }

    /**
     * Offline, the host ID prompt closes and a lasting snackbar links to the wireless settings.
     * Online, the prompt reopens if the host config is not loaded, no prompt is showing and the
     * activity needs a host ID; the snackbar is dismissed in both online cases.
     */
    public void onNetworkStatus(boolean connected) {
        if (!connected) {
            if (hostIdDialog != null && hostIdDialog.isShowing()) {
                hostIdDialog.dismiss();
            }
            if (getContext() == null) {
                return; //Need the context to show the snackbar
            }
            showSnackbar(
                getString(R.string.no_internet_connection_error_message),
                getString(R.string.button_network_settings),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open the wireless settings of the device.
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    }
                }
            );
        } else {
            if (!configLoaded && (hostIdDialog == null || !hostIdDialog.isShowing())
                    && getActivity() != null && ((LoginActivity) getActivity()).isHostIdRequired()) {
                showHostIdDialog();
                if (snackbar != null) {
                    snackbar.dismiss();
                }
                return;
            }
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Filling the fields fires their watchers, which save the username and password to
     * preferences. A null credential changes nothing, and a null password leaves the password
     * field as it was.
     */
    public void onCredentialRetrieved(Credential credential) {
        if (credential != null) {
            Logger.info("onCredentialRetrieved", "Logging in with Smart Lock user");
            userNameEdit.setText(credential.getId().trim());
            if (credential.getPassword() != null) {
                passwordEdit.setText(credential.getPassword().trim());
            }
        }
    }

    /**
     * Routes by the shape of the reply: a subscribers key means several accounts, a scope of
     * no_subscriber leads to enrollment, and anything else is a single subscriber. Null, which
     * comes from a failed exchange, shows the no-subscriber error; exceptions while routing are
     * only printed.
     */
    public void onTokenResponse(JsonResponse returnedObject) {
        if (returnedObject != null) {
            try {
                if (returnedObject.has("subscribers")) {
                    //We have multiple ns subscribers
                    showSubscriberChooser(returnedObject);
                } else if (returnedObject.get("scope").equals("no_subscriber")) {
                    navigateToLogin();
                } else { //We have a single NS user and they can proceed immediately
                    onSingleSubscriber(returnedObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else { //SHOW ERROR NO SUBSCRIBER FOUND
            showError(getString(R.string.no_sso_subscriber_found));
        }
    }

    /**
     * Opens SSO enrollment through the activity, passing the SSO token and the provider.
     */
    private void navigateToLogin() {
        ((LoginActivity) getActivity()).showSsoEnroll(false,
            accessToken, isGoogle);
    }

    /**
     * A short snackbar with no action.
     */
    public void showError(String errorMessage){
        showSnackbar(errorMessage, null, null);
    }

    @Override
    public void intercept(NetworkResponse response, int status, Object object) {
        // Logs the status code of the token reply before the success or error handler runs.
        if (response != null) {
            Logger.info("Volley response code token refresh", response.statusCode + response.data.toString());
        }
    }
}
