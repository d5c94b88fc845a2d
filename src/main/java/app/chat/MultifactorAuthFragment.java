/*
 * Collects a one-time authenticator code and exchanges it for tokens. The field or the keyboard's
 * Go action passes the code to verifyCode, which shows the splash and posts a form to the API's
 * oauth2/token/ endpoint with Volley. A response is parsed and passed to handleLoginResponse, and
 * an error restores the login layout with an invalid-code message. handleLoginResponse stores the
 * username and tokens in the preferences loaded in onCreate, then either signals a token refresh
 * and goes back, or starts a new UserSession. The client credentials, incoming token, login name
 * and both mode flags come from the arguments read in onCreateView.
 */
package app.chat;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.redcloud.mobile.R;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.auth.PrefsHelper;
import app.calls.UserSession;
import json.JsonResponse;
import app.login.LoginFragment;
import logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class MultifactorAuthFragment extends Fragment {
    private SharedPreferences preferences;
    /**
     * Decides which of the two mfa_vendor values is sent.
     */
    private boolean isGoogle = false;
    /**
     * Changes both the success path and the back link: when true, the screen returns to the
     * previous one instead of starting a session or opening the login screen.
     */
    private boolean isRefresh = false;
    private String clientId;
    private String clientSecret;
    /**
     * The token from the arguments, sent as the access_token form field; the Authorization header
     * uses ApiManager.accessToken instead.
     */
    private String accessToken;
    /**
     * When set, it is stored as the username; otherwise the response's uid is used.
     */
    private String userLogin;
    private EditText codeEditText;
    private RelativeLayout splashLayout;
    private RelativeLayout loginLayout;
    private void submitCode() {
        hideKeyboard();
        // Only an exactly empty field is rejected; text made only of whitespace is sent as a code.
        if (codeEditText.getText().toString().equals("")) {
            showSnackbar(getString(R.string.enter_auth_code));
        } else {
            verifyCode(codeEditText.getText().toString());
        }
    }

    private void hideKeyboard() {
        try {
            // Fails once the fragment is detached and getActivity returns null; the exception is
            // printed and ignored.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the login layout and hides the splash, skipping either view when it is missing;
     * showSplashLayout does the reverse.
     */
    private void showLoginLayout() {
        if (loginLayout != null) {
            loginLayout.setVisibility(View.VISIBLE);
        }

        if (splashLayout != null) {
            splashLayout.setVisibility(View.GONE);
        }
    }

    private void showSnackbar(String message) {
        try {
            Snackbar.make(getActivity().getWindow().getDecorView(), message, Snackbar.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSplashLayout() {
        if (loginLayout != null) {
            loginLayout.setVisibility(View.GONE);
        }

        if (null != splashLayout) {
            splashLayout.setVisibility(View.VISIBLE);
        }
    }

    private void verifyCode(final String code) {
        // The splash stays up until the error listener or a failing handleLoginResponse brings
        // back the login layout. Without an attached context no request is queued.
        showSplashLayout();
        if (null != getContext()) {
            StringRequest postRequest = new StringRequest(Request.Method.POST, UserSession.instance.getApiBaseUrl() + "oauth2/token/",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Any exception from parsing or handling the body is printed and
                                // not shown to the user.
                                handleLoginResponse(new JsonResponse(response));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Every error is shown as an invalid code whatever its cause; details
                            // are logged only when a network response came back.
                            showSnackbar(getString(R.string.invalid_code));
                            showLoginLayout();
                            if(null == error) return;
                            if(null == error.networkResponse) return;
                            if(null == error.networkResponse.data) {
                                if(null != error.getMessage()) {
                                    Logger.error("Volley error mfa", error.getMessage());
                                }
                            } else {
                                Logger.error("Volley Error MFA", error.getMessage() + " " + error.networkResponse.data.toString());
                            }
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    // Authenticates with the static ApiManager token, not the token from the
                    // arguments.
                    String auth = "Bearer " + ApiManager.accessToken;
                    headers.put("Authorization", auth);
                    headers.put("User-Agent", AuthManager.buildUserAgent(getContext()));
                    headers.put("Accept", "*/*");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley sends these as a form-encoded POST body.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("client_id", clientId);
                    params.put("client_secret", clientSecret);
                    params.put("grant_type", "mfa");
                    params.put("passcode", code);
                    params.put("mfa_vendor", isGoogle ? "google" : "office");
                    params.put("mfa_type", "authenticator");
                    params.put("ns_id_type", "subscriber");
                    params.put("access_token", accessToken);
                    return params;
                }
            };

            // A new request queue is created for each submission.
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.add(postRequest);
        }
    }

    /**
     * Stores the username and the tokens under both the literal keys and the resource-string keys.
     * Any missing field stops the storing at that point and shows the login layout with an error.
     */
    public void handleLoginResponse(JsonResponse response) {
        if (response == null) {
            showLoginLayout();
            showSnackbar(getString(R.string.invalid_code));
            return;
        }

        Logger.debug("MultifactorAuth", "MFA return json received");
        String username;
        String accessToken;
        String refreshToken;

        try {
            username = userLogin == null ? response.getString("uid") : userLogin;
            accessToken = response.getString("access_token");
            refreshToken = response.getString("refresh_token");

            preferences.edit().putString("username", username).apply();
            preferences.edit().putString("accesstoken", accessToken).apply();
            preferences.edit().putString(getString(R.string.user_preferences_access_token), accessToken).apply();
            preferences.edit().putString("refreshtoken", refreshToken).apply();
            preferences.edit().putString(getString(R.string.user_preferences_refresh_token), refreshToken).apply();
        } catch (Exception e) {
            e.printStackTrace();
            showLoginLayout();
            showSnackbar(getString(R.string.invalid_code));
            return;
        }

        // A refresh only notifies AuthManager and returns to the previous screen; a first login
        // goes on to build a session.
        if (isRefresh) {
            AuthManager.onTokensRefreshed(getContext());
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else {
            try {
                // The encrypted preferences are used only for the hostname fallback below.
                SharedPreferences encryptedPrefs = PrefsHelper.getEncryptedPrefs(getContext());
                username = userLogin == null ? response.getString("uid") : userLogin;
                accessToken = response.getString("access_token");
                refreshToken = response.getString("refresh_token");

                preferences.edit().putString("username", username).apply();
                preferences.edit().putString("accesstoken", accessToken).apply();
                preferences.edit().putString(getString(R.string.user_preferences_access_token), accessToken).apply();
                preferences.edit().putString("refreshtoken", refreshToken).apply();
                preferences.edit().putString(getString(R.string.user_preferences_refresh_token), refreshToken).apply();

                String hostname = LoginFragment.hostId;
                // The static LoginFragment.hostId is used when it is set. Otherwise the value
                // comes from encrypted prefs. The result is not used afterwards.
                if (hostname == null || hostname.equals("")) {
                    hostname = PrefsHelper.getStringSafe(encryptedPrefs, getString(R.string.user_preferences_hostname), "");
                } else {
                    hostname = LoginFragment.hostId;
                }

                // Requires the host activity to be a LoginActivity, which is passed to the new
                // session; the static showSplashOnResume flag on LoginFragment is then set.
                new UserSession(username, null, "TIPS", accessToken, refreshToken, (LoginActivity) getActivity(), true);
                LoginFragment.showSplashOnResume = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once per instance from a private preferences file whose name comes from a
        // resource string; handleLoginResponse writes through it.
        if(preferences == null) {
            preferences = getContext().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_multifactor_auth, container, false);
        // getArguments must be non-null; a missing boolean reads as false and a missing string as
        // null.
        isGoogle = getArguments().getBoolean("isGoogle");
        isRefresh = getArguments().getBoolean("isRefresh");
        clientId = getArguments().getString("clientID");
        clientSecret = getArguments().getString("clientSecret");
        accessToken = getArguments().getString("accessToken");
        userLogin = getArguments().getString("user_login");

        TextView backView = mView.findViewById(R.id.mfa_back);
        Button submitButton = mView.findViewById(R.id.mfa_submit);
        codeEditText = mView.findViewById(R.id.mfa_code);
        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                // Only the Go action submits and is consumed by returning true; other actions fall
                // through.
                if (id == EditorInfo.IME_ACTION_GO) {
                    submitCode();
                    return true;
                }
                return false;
            }
        });

        loginLayout = mView.findViewById(R.id.login_layout);
        splashLayout = mView.findViewById(R.id.splash_layout);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In refresh mode Back just goes to the previous screen; otherwise it replaces
                // this fragment with a fresh LoginFragment flagged loginAlreadyAttempted.
                if (isRefresh) {
                    getActivity().onBackPressed();
                } else {
                    Bundle b = new Bundle();
                    b.putBoolean("loginAlreadyAttempted", true);
                    Fragment loginFragment = new LoginFragment();
                    loginFragment.setArguments(b);
                    ((LoginActivity)getActivity()).replaceFragment(loginFragment);
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        return mView;
    }
}
