package app.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;
import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.core.ProxyConfig;

import app.data.convert.TaskParams;
import app.calls.CallRecord;
import app.calls.ResidentialChecker;
import app.calls.ServerContact;
import app.calls.UserSession;
import app.chat.ChatDetailsFragment;
import app.chat.participants.MainTabsFragment;
import app.data.convert.Conversation;
import app.data.convert.MessageSync;
import app.answering2.VoicemailHelper;
import settings.AppSettings;
import app.callhistory.ContactFragment;
import app.callhistory.VoicemailFragment;
import app.api.ApiManager;
import device.DeviceInfo;
import json.JsonResponse;
import logging.Logger;
import messaging.CallManager;

public class AuthManager {

    private static AuthManager instance;

    private static RequestQueue requestQueue;

    /**
     * Shared by all requests, and static so it outlives any single caller. onTokensRefreshed
     * replays and then clears it, and logout clears it. Duplicate checks rely on TaskParams
     * equality.
     */
    private static final ArrayList<TaskParams> pendingRequests = new ArrayList<>();

    public static AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    public interface SuccessHandler {
        void handleSuccess(String response, int requestCode, Object tag);
    }

    public interface ErrorHandler {
        void handleError(VolleyError error, int requestCode, Object tag);
    }

    public interface ResponseInterceptor {
        void intercept(NetworkResponse networkResponse, int requestCode, Object tag);
    }

    /**
     * Example: versionName "2.1" gives "Bluebird Voice 2.1 " followed by the device description.
     * If the package lookup fails, the version is empty, leaving two spaces.
     */
    public static String buildUserAgent(Context context) {

        PackageInfo pInfo = null;
        String appVersion = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String appNameUA = "Bluebird Voice";
        String appVersionUA = " " + appVersion + " ";
        String deviceUA = DeviceInfo.describe();
        return appNameUA + appVersionUA + deviceUA;
    }
	
    /**
     * Drops the request silently when any argument is null or the URL fails isValidUrl. No
     * callback fires in that case, so callers get neither success nor error.
     */
    public static void sendRequestWithRetry(final Context context, String url, final HashMap<String,String> params, final SuccessHandler callback, final ErrorHandler errorCallback, final ResponseInterceptor interceptor, final int requestCode, final Object tag) {
        if(context != null && url != null && params != null && callback != null && errorCallback != null && interceptor != null && isValidUrl(url)) {
    		
            if(requestQueue == null) requestQueue = Volley.newRequestQueue(context);

            loadAccessToken(context);
	
        	final TaskParams task = new TaskParams(url, params, callback, errorCallback, interceptor, requestCode, tag);

            Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    callback.handleSuccess(response, requestCode, tag);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	// Every failure is queued before its status is examined, so even non-auth
                	// errors such as timeouts are replayed after the next successful token
                	// refresh. The contains check keeps the same task from being queued twice.
                	if(!pendingRequests.contains(task)) pendingRequests.add(task);
                    errorCallback.handleError(error, requestCode, tag);

                    if (error.networkResponse != null) {
                        switch (error.networkResponse.statusCode) {
                            case 401:

                                // A 401 whose Warning header is exactly "Invalid Scope" goes to
                                // the activity and does not try a token refresh. Any other 401
                                // starts the refresh-token flow.
                                if(error.networkResponse.headers != null && !error.networkResponse.headers.isEmpty() && error.networkResponse.headers.get("Warning") != null && error.networkResponse.headers.get("Warning").equals("Invalid Scope")) {
                                	if(!pendingRequests.contains(task)) pendingRequests.add(task);
                                	LinphoneActivity.getInstance().handleInvalidScope();
                                } else {
                                	refreshWithStoredCredentials(context);
                                }
                                break;
                            // 403 ends the session outright. logout returns early while a call is
                            // active.
                            case 403:
                                logout(context);
                                break;
                            // 404 starts reauthenticate, which takes the Google or logout path
                            // depending on the stored login type.
                            case 404:
                                reauthenticate(context);
                                break;
                        }
                    }

                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> header = new HashMap<>();
                    // The Authorization header is read from ApiManager.accessToken each time the
                    // headers are built, not when the request is created.
                    header.put("Authorization","Bearer " + ApiManager.accessToken);
                    header.put("User-Agent", AuthManager.buildUserAgent(context));
                    header.put("Accept", "*/*");
                    return header;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {

                    // The interceptor sees the raw response before the status handling and string
                    // parsing. This runs on Volley's network thread, not the main thread.
                    interceptor.intercept(response, requestCode, tag);

                    if(response != null) {
                        switch (response.statusCode) {
                            case 401:
                                if(response.headers != null && !response.headers.isEmpty() && response.headers.get("Warning") != null && response.headers.get("Warning").equals("Invalid Scope")) {
                                    if(!pendingRequests.contains(task)) pendingRequests.add(task);
                                    LinphoneActivity.getInstance().handleInvalidScope();
                                } else {
                                    refreshWithStoredCredentials(context);
                                }
                                break;
                            case 403:
                                logout(context);
                                break;
                            case 404:
                                reauthenticate(context);
                                break;
                        }
                    }

                    return super.parseNetworkResponse(response);
                }
            };
            
            // Every request in this class shares the same retry policy from defaultRetryPolicy.
            stringRequest.setRetryPolicy(AuthManager.defaultRetryPolicy());
            requestQueue.add(stringRequest);
        }
    }
    
    /**
     * Same as sendRequestWithRetry, but it uses request code -1 and a null tag. Its replayed
     * copies keep those values.
     */
    public static void sendRequest(final Context context, String url, final HashMap<String,String> params, final SuccessHandler callback, final ErrorHandler errorCallback, final ResponseInterceptor interceptor) {
        if (context != null && params != null && callback != null && errorCallback != null && interceptor != null && isValidUrl(url)) {
    		
    		if(requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		 	
    	    loadAccessToken(context);
    	
        	final TaskParams task = new TaskParams(url, params, callback, errorCallback, interceptor, -1, null);

            Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    callback.handleSuccess(response, -1, null);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(!pendingRequests.contains(task)) pendingRequests.add(task);
                    errorCallback.handleError(error, -1, null);

                    if (error.networkResponse != null) {
                        switch (error.networkResponse.statusCode) {
                            case 401:
                                if(error.networkResponse.headers != null && !error.networkResponse.headers.isEmpty() && error.networkResponse.headers.get("Warning") != null && error.networkResponse.headers.get("Warning").equals("Invalid Scope")) {
                                	if(!pendingRequests.contains(task)) pendingRequests.add(task);
                                	LinphoneActivity.getInstance().handleInvalidScope();
                                } else {
                                	refreshWithStoredCredentials(context);
                                }
                                break;
                            case 403:
                                logout(context);
                                break;
                            case 404:
                                reauthenticate(context);
                                break;
                        }
                    }

                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization","Bearer " + ApiManager.accessToken);
                    header.put("User-Agent", AuthManager.buildUserAgent(context));
                    header.put("Accept", "*/*");
                    return header;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {

                    interceptor.intercept(response, -1, null);

                    if(response != null) {
                        switch (response.statusCode) {
                            case 401:
                                if(response.headers != null && !response.headers.isEmpty() && response.headers.get("Warning") != null && response.headers.get("Warning").equals("Invalid Scope")) {
                                    if(!pendingRequests.contains(task)) pendingRequests.add(task);
                                    LinphoneActivity.getInstance().handleInvalidScope();
                                } else {
                                    refreshWithStoredCredentials(context);
                                }
                                break;
                            case 403:
                                logout(context);
                                break;
                            case 404:
                                reauthenticate(context);
                                break;
                        }
                    }

                    return super.parseNetworkResponse(response);
                }
            };

            stringRequest.setRetryPolicy(AuthManager.defaultRetryPolicy());
            requestQueue.add(stringRequest);
        }
    }

    /**
     * A plain request: failures are not queued for replay and 401/403/404 trigger no auth
     * handling. Only the caller's callbacks and the interceptor run.
     */
    public static void sendSimpleRequest(final Context context, String url, final HashMap<String,String> params, final SuccessHandler callback, final ErrorHandler errorCallback, final ResponseInterceptor interceptor) {
        if (context != null && params != null && callback != null && errorCallback != null && interceptor != null && isValidUrl(url)) {

            if(requestQueue == null) requestQueue = Volley.newRequestQueue(context);

            loadAccessToken(context);

            Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    callback.handleSuccess(response, -1, null);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    errorCallback.handleError(error, -1, null);
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization","Bearer " + ApiManager.accessToken);
                    header.put("User-Agent", AuthManager.buildUserAgent(context));
                    header.put("Accept", "*/*");
                    return header;
                }

                // Only the interceptor runs here, with no status-code handling.
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    interceptor.intercept(response, -1, null);
                    return super.parseNetworkResponse(response);
                }
            };

            stringRequest.setRetryPolicy(AuthManager.defaultRetryPolicy());
            requestQueue.add(stringRequest);

        }
    }


// PRIVATE METHODS
    
    private static boolean isValidUrl(String url) {
        // Rejects an empty URL and the bare "oauth2/token/" and "/ns-api/" paths, which appear
        // when an empty hostname was prepended. It also rejects any URL containing "null", which
        // is what concatenating a null hostname produces.
        return url != null && !url.equals("") && !url.equals("oauth2/token/") && !url.equals("/ns-api/") && !url.contains("null");
    }

    private static void reauthenticate(final Context context) {

        if(context == null) return;

        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        // Safely read login type
        String loginType = PrefsHelper.getStringSafe(prefs, "login_type", null);

        // A missing login type, or anything other than "password" or "office", is treated as a
        // Google account and tries silent Google sign-in. Password and office accounts are logged
        // out instead.
        if(loginType == null || !(loginType.equals("password") || loginType.equals("office")))
            signInWithGoogle(context);
        else
            logout(context);

    }

    private static void logout(final Context context) {

        // While a call is in progress this returns without clearing anything, so credentials and
        // queued work stay in place.
        if(CallManager.getCore() != null && CallManager.getActiveCore().getCallsNb() != 0) {
            Logger.error("VolleyUtility", "Active call detected! Not kicking to Login yet...");
            return;
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        // Clear global prefs
        android.content.SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean("logged_in", false);
        editor.apply();

        // The logged-in flag is kept under two different keys in two different preference files,
        // and both are cleared.
        prefs.edit().putBoolean("loggedin", false).apply();

        // The token keys are written as null in both their literal and resource-string forms. If
        // opening the encrypted preferences throws, none of the token or password clears in this
        // block run, but the steps after it still do.
        try {
            SharedPreferences encryptedPreferences = PrefsHelper.getEncryptedPrefs(context);
            prefs.edit().putString("accesstoken", null).apply();
            prefs.edit().putString(context.getString(R.string.user_preferences_access_token), null).apply();
            prefs.edit().putString("refreshtoken", null).apply();
            prefs.edit().putString(context.getString(R.string.user_preferences_refresh_token), null).apply();
            encryptedPreferences.edit().putString(context.getString(R.string.user_preferences_password), null).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().putString("username", null).apply();

        // Stop the Firebase messaging service
        Intent intent = new Intent();
        intent.setClass(context, MyFirebaseMessagingService.class);
        context.stopService(intent);

        UserSession.instance.logout(context.getApplicationContext(), false);

        SharedPreferences.Editor e = prefs.edit();
        e.remove(context.getString(R.string.user_preferences_password));
        e.apply();

        // Linphone is shut down before registration is disabled on the default proxy. Any failure
        // in disabling it is logged and ignored.
        LinphoneService.shutdown();

        // Disable registration on the default proxy config
        try {
            ProxyConfig config = CallManager.getCore().getDefaultProxyConfig();
            if( config != null ) {
                config.edit();
                config.enableRegister(false);
                config.done();
            }
        } catch(Exception e2) { e2.printStackTrace(); }

        // App settings and contact state are reset before the login screen opens, so the next
        // account starts fresh.
        AppSettings.getInstance().reset();
        ContactFragment.resetState();

        // Cancel all queued requests
        if(requestQueue != null) requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        if(pendingRequests != null) pendingRequests.clear();

        // Login is started on the given context, so that context must be able to launch an
        // activity.
        Intent loginIntent = new Intent(context, LoginActivity.class);
        context.startActivity(loginIntent);

    }

    /**
     * Builds a refresh_token grant from stored client credentials. Missing values are sent as
     * empty strings.
     */
    private static void refreshWithStoredCredentials(final Context context) {

        // Grab user preferences
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        // Grab credentials
        String clientId = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_id), "");
        String clientSecret = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_secret), "");
        String refreshToken = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_refresh_token), "");

        String tokenUrl = "";
        if(ApiManager.baseUrl != null && !ApiManager.baseUrl.equals("") ) {
            tokenUrl = ApiManager.baseUrl + "/ns-api/oauth2/token/";
        } else {
            tokenUrl = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_api_hostname), "") + "oauth2/token/";
        }

        // Equality with the bare suffix means the stored hostname was empty, so no refresh is
        // attempted. Nothing falls back to a password login or a logout in that case.
        if(tokenUrl.equals("oauth2/token/")) return;

        HashMap<String, String> params = new HashMap<String,String>();

        params.put("grant_type", "refresh_token");
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("refresh_token", refreshToken);

        // Refresh tokens
        AuthManager.refreshTokens(context, tokenUrl, params);

    }

    private static void refreshWithPassword(final Context context) {

        if(requestQueue == null) requestQueue = Volley.newRequestQueue(context);

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        String tokenUrl = "";
        if(ApiManager.baseUrl != null && !ApiManager.baseUrl.equals("") ) {
            tokenUrl = ApiManager.baseUrl + "/ns-api/oauth2/token/";
        } else {
            tokenUrl = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_api_hostname), "") + "oauth2/token/";
        }

        // The URL check comes before the request is built, so an empty hostname sends nothing.
        if(!isValidUrl(tokenUrl)) return;

        Request<String> stringRequest = new StringRequest(Request.Method.POST, tokenUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(response != null) {
                    Logger.info("VolleyUtility", "Successfully fetched new auth tokens");
                    try {
                        storeTokens(context, new JsonResponse(response));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(error != null && error.networkResponse != null && error.networkResponse.headers != null) {
                    Logger.error("Auth Refresh Password Volley Error", (error.getMessage() + " " + error.networkResponse.headers.toString()));
                }else if(error != null && error.getMessage()!=null) {
                    Logger.error("Auth Refresh Password Volley error", error.getMessage());
                }
                Logger.info("Refresh Auth Tokens With Password Failed", "Kicking to login");
                logout(context);
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                if(response != null) {
                    switch (response.statusCode) {
                        // A 403 here logs out immediately. Any other error reaches the error
                        // listener, which also logs out.
                        case 403:
                            logout(context);
                            break;
                    }
                }

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                header.put("Authorization","Bearer " + ApiManager.accessToken);
                header.put("User-Agent", AuthManager.buildUserAgent(context));
                header.put("Accept", "*/*");
                return header;
            }

            @Override
            protected Map<String,String> getParams() throws AuthFailureError {

                // The parameters are built when Volley asks for the body, so they reflect the
                // preferences at send time.
                return buildPasswordParams(context);

            }

        };

        stringRequest.setRetryPolicy(AuthManager.defaultRetryPolicy());
        requestQueue.add(stringRequest);

    }

    private static void refreshTokens(final Context context, String url, final HashMap<String, String> params) {

        if(requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        if(!isValidUrl(url)) return;

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if(response != null) {
                    Logger.info("VolleyUtility", "Successfully fetched new auth tokens");
                    try {
                        storeTokens(context, new JsonResponse(response));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(error != null && error.networkResponse != null && error.networkResponse.headers != null) {
                    Logger.error("Auth Refresh Volley Error", (error.getMessage()) + " " + error.networkResponse.headers.toString() + ", code: " + error.networkResponse.statusCode);
                }else if(error != null && error.getMessage()!=null){
                    Logger.error("Auth Refresh Volley error", error.getMessage());
                }
                // Refresh failure fallback chain: a Google account goes to silent Google sign-in,
                // and any other account retries with the stored password. A failed password
                // refresh then logs out.
                if(isGoogleLogin(context)) {

                    Logger.info("Refresh Auth Tokens Failed", "Trying to retrieve with Google SSO");
                    reauthenticate(context);

                } else {
                    Logger.info("Refresh Auth Tokens Failed", "Trying to retrieve with password");
                    refreshWithPassword(context);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                if(response != null) {
                    switch (response.statusCode) {
                        case 403:
                            logout(context);
                            break;
                    }
                }

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                header.put("Authorization","Bearer " + ApiManager.accessToken);
                header.put("User-Agent", AuthManager.buildUserAgent(context));
                header.put("Accept", "*/*");
                return header;
            }

        };

        stringRequest.setRetryPolicy(AuthManager.defaultRetryPolicy());
        requestQueue.add(stringRequest);

    }

    /**
     * Both tokens are written under the resource key and under the lowercase literal key, so
     * either lookup finds them. loadAccessToken reads both. Queued requests are replayed only
     * after the in-memory tokens are updated. A response missing either field throws before
     * anything is stored.
     */
    private static void storeTokens(final Context context, JsonResponse jsonResponse) {
        try {
            String token = jsonResponse.getString("access_token");
            String refreshTokenStr = jsonResponse.getString("refresh_token");

            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
            ApiManager.accessToken = token;
            ApiManager.refreshToken = refreshTokenStr;
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(context.getString(R.string.user_preferences_access_token), token);
            editor.putString("accesstoken", token);
            editor.putString(context.getString(R.string.user_preferences_refresh_token), refreshTokenStr);
            editor.putString("refreshtoken", refreshTokenStr);

            editor.apply();

            onTokensRefreshed(context);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the stored login type to "google" without regard to case. A missing login type
     * counts as not Google.
     */
    private static boolean isGoogleLogin(Context context) {

        if(context == null) return false;

        // Grab user preferences
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        // Get login type
        String loginType = PrefsHelper.getStringSafe(prefs, "login_type", "");

        return loginType.equalsIgnoreCase("google");
    }

    private static void signInWithGoogle(final Context context) {

        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();

        Task<GoogleSignInAccount> task = GoogleSignIn.getClient(context, googleSignInOptions).silentSignIn();

        // silentSignIn may already be complete, for example with a cached account. In that case
        // the token is used at once. Otherwise the listener waits, and any ApiException there logs
        // the user out.
        if(task.isSuccessful()) {

            String token = task.getResult().getIdToken();
            // accessedSSO records the time in epoch milliseconds of each successful silent
            // sign-in.
            prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
            // getInstance is needed because refreshWithSsoToken is an instance method.
            getInstance().refreshWithSsoToken(context, token);

        } else {

            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    try {
                        String token = task.getResult(ApiException.class).getIdToken();
                        prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
                        getInstance().refreshWithSsoToken(context, token);
                    } catch (ApiException e) {
                        Logger.error("Refresh Google SSO Token", "Code: " + e.getStatusCode() + ", Message: " + e.getMessage());
                        logout(context);
                    }
                }
                        
           });

        }

    }


    // Replays pending requests and reloads data once new tokens are stored
    public static void onTokensRefreshed(Context context) {

        if(context == null) return;

        // Replayed requests fail or succeed asynchronously, after the clear below. A replay that
        // fails again is therefore queued anew rather than lost by the clear.
        for(TaskParams task : pendingRequests) {
            if(task != null) sendRequestWithRetry(context, task.getUrl(), task.getParams(), task.getCallback(),
                    task.getErrorCallback(), task.getInterceptor(), task.getRequestCode(), task.getTag());
        }

        // Clearing here stops the same tasks from being replayed on the next refresh.
        pendingRequests.clear();

        // Refetch conversations & contacts
        Conversation.fetchConversations(context);
        ServerContact.getInstance().loadContacts(context, ResidentialChecker.getInstance().getResidential());

        // Refetch voicemails
        VoicemailFragment.noMoreNewVoicemails = false;
        VoicemailHelper.updateNewCount();
        VoicemailHelper.getInstance().fetchVoicemails(context, "vmail/new", "false");

        VoicemailFragment.noMoreSavedVoicemails = false;
        VoicemailHelper.updateSavedCount();
        VoicemailHelper.getInstance().fetchVoicemails(context, "vmail/save", "false");

        VoicemailFragment.noMoreTrashVoicemails = false;
        VoicemailHelper.updateTrashCount();
        VoicemailHelper.getInstance().fetchVoicemails(context, "trash", "false");

        // Refetch call history
        CallRecord.getInstance().fetchHistory("0");

        // The open chat's messages are reloaded only if a chat screen exists, starting again from
        // offset 0.
        if(ChatDetailsFragment.instance != null) {
            ChatDetailsFragment.messageOffset = 0;
            MessageSync.getInstance().fetchMessages(ChatDetailsFragment.sessionKey, ChatDetailsFragment.messageOffset, true);
        }

        //reset loading animations
        VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
        if(voicemailFragment != null) {
            MainTabsFragment.LoadState loading = MainTabsFragment.LoadState.LOADING;
            // All three voicemail tabs are set to LOADING while the refetches above run.
            voicemailFragment.updateState(0, loading);
            voicemailFragment.updateState(1, loading);
            voicemailFragment.updateState(2, loading);
        }

    }

    /**
     * Example: each attempt times out after 3000 ms, there is one retry, and a multiplier of 1
     * keeps the second timeout at 3000 ms as well. That gives about 6 s before the error listener
     * runs.
     */
    public static RetryPolicy defaultRetryPolicy() {
        return new DefaultRetryPolicy(3000, 1, 1);// Initial timeout, Num of retries, Back off mult
    }

    /**
     * Exchanges a Google ID token for app tokens at the API host's token endpoint.
     */
    public void refreshWithSsoToken(Context context, String token) {
        // Grab user preferences
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        // Grab credentials
        String username = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_username), null);
        // The current session base URL wins when it is non-empty, and the stored "api_hostname" is
        // the fallback. A null hostname makes the URL "nulloauth2/token/", which
        // exchangeGoogleToken rejects through isValidUrl.
        String hostname = UserSession.getCurrentApiBaseUrl() != null && !UserSession.getCurrentApiBaseUrl().equals("") ? UserSession.getCurrentApiBaseUrl()
                : PrefsHelper.getStringSafe(prefs, "api_hostname", null);

        String clientId = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_id), "");
        String clientSecret = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_secret), "");

        // Send exchange request
        String tokenUrl = hostname + "oauth2/token/";
        exchangeGoogleToken(context, tokenUrl, buildGoogleParams(username, token, clientId, clientSecret));

    }

    private void exchangeGoogleToken(final Context context, String url, final HashMap<String, String> params) {

        if(!isValidUrl(url)) return;

        if(requestQueue == null) requestQueue = Volley.newRequestQueue(context);

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if(response != null) {
                    Logger.info("Volley Response Tokens from Google SSO token", "Received token response");
                    saveSsoTokens(response, context);
                }

            }
        }, new Response.ErrorListener() {
            // Any failure of the Google token exchange, whether network or status, logs the user
            // out. There is no password fallback here.
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info("Restore SSO Account Failed", "Kicking to login");
                logout(context);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                header.put("Authorization","Bearer " + ApiManager.accessToken);
                header.put("User-Agent", AuthManager.buildUserAgent(context));
                header.put("Accept", "*/*");
                return header;
            }

        };

        stringRequest.setRetryPolicy(AuthManager.defaultRetryPolicy());
        requestQueue.add(stringRequest);

    }

    private HashMap<String, String> buildGoogleParams(String username, String token,
                                                      String clientId, String clientSecret) {

        HashMap<String, String> params = new HashMap<>();

        params.put("grant_type", "google");
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("idtoken", token);
        params.put("username", username);
        // Only the parameter names are logged, never their values.
        Logger.info("Volley token refresh params", params.keySet().toString());

        return params;

    }

    /**
     * Stores the same four preference entries as storeTokens, then replays queued requests. A
     * malformed response is logged and nothing is stored.
     */
    private void saveSsoTokens(String response, Context context) {
        try {
            // Grab user preferences
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

            JsonResponse jsonResponse = new JsonResponse(response);
            String accessToken = jsonResponse.getString("access_token");
            String refreshTokenStr = jsonResponse.getString("refresh_token");

            ApiManager.accessToken = accessToken;
            ApiManager.refreshToken = refreshTokenStr;
            prefs.edit().putString("accesstoken", accessToken).apply();
            prefs.edit().putString(context.getString(R.string.user_preferences_access_token), accessToken).apply();
            prefs.edit().putString("refreshtoken", refreshTokenStr).apply();
            prefs.edit().putString(context.getString(R.string.user_preferences_refresh_token), refreshTokenStr).apply();

            // fetch more requests
            onTokensRefreshed(context);

        }catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds a password grant from the stored username and the password in the encrypted
     * preferences.
     */
    private static HashMap<String, String> buildPasswordParams(final Context context) {
        HashMap<String, String> params = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        SharedPreferences encryptedPreferences = null;
        try {
            encryptedPreferences = PrefsHelper.getEncryptedPrefs(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String clientId = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_id), "");
        String clientSecret = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_secret), "");
        String username = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_username), null);
        // If opening the encrypted preferences fails, the password is sent as an empty string. If
        // it opens but holds no password, the value is null.
        String password = encryptedPreferences != null ? PrefsHelper.getStringSafe(encryptedPreferences, context.getString(R.string.user_preferences_password), null) : "";


        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);

        return params;

    }

    /**
     * This only fills an empty in-memory token and never overwrites a non-empty one, so tokens set
     * by storeTokens or saveSsoTokens take precedence.
     */
    private static void loadAccessToken(Context context) {

        String oldToken = ApiManager.accessToken;

        if(oldToken != null && !oldToken.equals("")) return;

        // Grab user preferences
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        String newAccess = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_access_token), "");
        String oldAccess = PrefsHelper.getStringSafe(prefs, "accesstoken", "");

        // The resource-keyed token is preferred. The lowercase literal key is the fallback, and
        // both may be empty.
        ApiManager.accessToken = newAccess.equals("") ? oldAccess : newAccess;

    }
}
