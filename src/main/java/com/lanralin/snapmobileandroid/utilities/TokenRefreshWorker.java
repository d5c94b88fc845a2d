/*
 * Runs as a WorkManager background job that renews OAuth2 tokens. doWork resets a shared latch and
 * flag, then starts a refresh-token grant POST through Volley; if that request errors, its error
 * listener falls back to a password grant. A response from either grant goes through saveTokens,
 * which puts the new tokens into ApiManager's static fields and into SharedPreferences, sets the
 * flag and counts down the latch. doWork blocks on that latch and reports success or asks for a
 * retry depending on the flag. Token URLs come from ApiManager.baseUrl or a stored hostname, and
 * credentials come from plain and encrypted preferences.
 */
package com.lanralin.snapmobileandroid.utilities;

import app.auth.PrefsHelper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.redcloud.mobile.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.android.volley.Request;
import com.android.volley.NetworkResponse;
import com.android.volley.AuthFailureError;

import json.JsonResponse;

import app.api.ApiManager;

import app.auth.AuthManager;

import logging.Logger;

/**
 * Handles refreshing of the auth tokens.
 */
public class TokenRefreshWorker extends Worker
{
    /**
     * Logging tag, the fully qualified class name.
     */
    private static final String TAG = TokenRefreshWorker.class.getName();
    /**
     * Context handed in by WorkManager; doWork passes it to the whole request chain for
     * preferences, resources and the Volley queue.
     */
    private final Context appContext;
    // Counted down when the refresh chain ends; refreshed tells doWork whether tokens were saved.
    private static volatile CountDownLatch refreshDone = new CountDownLatch(1);
    private static volatile boolean refreshed;

    public TokenRefreshWorker(Context context, WorkerParameters params)
    {
        super(context, params);
        appContext = context;
    }

    /**
     * Queues a form POST of the given grant parameters to url. The result is not returned: the
     * success listener hands the body to saveTokens, and the error listener starts the password
     * grant, so the chain continues asynchronously after this method returns.
     */
    private static void sendAuthRefreshRequest(final Context context, String url,
                                               final HashMap<String,
            String> params)
    {
        Logger.debug(TAG, "startVolleyRequestForAuthRefresh");

        // Refuses URLs built from missing settings; isValidUrl lists the rejected shapes.
        if (!isValidUrl(url)) return;

        // Make sure access token is saved in the ApiManager for header authentication

        loadStoredAccessToken(context);

        // Define a request queue

        RequestQueue queue = Volley.newRequestQueue(context);

        // Handle the response

        final Request<String> postRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // The latch is only counted down inside saveTokens or the password grant's
                        // error listener, so a response that reaches neither leaves doWork to wait
                        // out its timeout.
                        if (response != null)
                        {
                            Logger.debug(TAG, "Successfully fetched new auth tokens with " +
                                    "refresh token");

                            try
                            {
                                JsonResponse jsonResponse = new JsonResponse(response);
                                saveTokens(context, jsonResponse);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // We had a error response from oauth2/token/ endpoint, perhaps invalid
                        // tokens

                        if (error != null && error.networkResponse != null &&
                                error.networkResponse.data != null)
                        {
                            Logger.error("Auth Refresh Volley Error",
                                    error.getMessage() + " " +
                                            error.networkResponse.data.toString() +
                                            ", code: " +
                                            error.networkResponse.statusCode);
                        } else if (error != null && error.getMessage() != null)
                        {
                            Logger.error("Auth Refresh Volley error",
                                    error.getMessage());
                        }

                        // Fall back to requesting auth tokens with the password

                        Logger.debug("Refresh Auth Tokens Failed", "Trying to retrieve with password");
                        // The latch stays up here; the password grant's own listeners count it
                        // down later. If that grant rejects its URL, nothing counts it down.
                        requestTokenWithPassword(context);
                    }
                })
        {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError
            {
                // Volley form-encodes this map into the POST body, so the grant goes as
                // application/x-www-form-urlencoded fields.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Read when Volley builds the request, so it uses whatever ApiManager.accessToken
                // holds then, normally the value loadStoredAccessToken filled in.
                headers.put("Authorization", "Bearer " + ApiManager.accessToken);
                headers.put("User-Agent", AuthManager.buildUserAgent(context));
                headers.put("Accept","*/*");
                return headers;
            }
        };

        // The retry policy comes from AuthManager so these calls use the same timeouts and retries
        // as its other auth requests.
        postRequest.setRetryPolicy(AuthManager.defaultRetryPolicy());
        queue.add(postRequest);
    }

    /**
     * Shared success path for both grants. If either JSON field is missing or parsing throws,
     * refreshed stays false but the latch is still counted down, so doWork finishes at once and
     * returns retry.
     */
    private static void saveTokens(Context context, JsonResponse jsonResponse)
    {
        try
        {
            String newAccessToken = jsonResponse.getString("access_token");
            String newRefreshToken = jsonResponse.getString("refresh_token");

            // Store the tokens in ApiManager for header authentication

            ApiManager.accessToken = newAccessToken;
            ApiManager.refreshToken = newRefreshToken;

            // Store the tokens in SharedPreferences for long-term storage

            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

            SharedPreferences.Editor setEditor = settings.edit();
            setEditor.putString(context.getString(R.string.user_preferences_access_token), newAccessToken);
            // The same token is also written under the literal legacy key, which
            // loadStoredAccessToken reads as a fallback, so both key sets stay in step.
            setEditor.putString("accesstoken", newAccessToken);
            setEditor.putString(context.getString(R.string.user_preferences_refresh_token), newRefreshToken);
            setEditor.putString("refreshtoken", newRefreshToken);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so later reads in this process already see the new tokens.
            setEditor.apply();
            // Set before the countdown below; the latch's happens-before guarantee lets doWork see
            // true once await returns.
            refreshed = true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        refreshDone.countDown();
    }

    /**
     * Fills ApiManager.accessToken only when it is null or empty, so a token already in memory is
     * never replaced. Example: resource key empty and legacy "accesstoken" holding "abc" gives
     * "abc"; if both are empty the token stays "".
     */
    private static void loadStoredAccessToken(Context context)
    {

        if (ApiManager.accessToken == null || ApiManager.accessToken.equals(""))
        {

            SharedPreferences setSettings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

            String storedAccessToken = PrefsHelper.getStringSafe(setSettings, context.getString(R.string.user_preferences_access_token), "");
            String legacyAccessToken = PrefsHelper.getStringSafe(setSettings, "accesstoken", "");

            ApiManager.accessToken = storedAccessToken.equals("") ? legacyAccessToken : storedAccessToken;
        }
    }

    /**
     * Builds the password-grant form. Client id and secret default to "", and username defaults to
     * null when not stored.
     */
    private static HashMap<String, String> buildPasswordGrantParams(Context context)
    {
        HashMap<String, String> params = new HashMap<String, String>();

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        SharedPreferences encryptedPrefs = null;

        // Encrypted preferences can fail to open; the failure is logged and the password falls
        // back as below.
        try
        {
            encryptedPrefs = PrefsHelper.getEncryptedPrefs(context);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        String clientId = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_id), "");
        String clientSecret = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_secret), "");
        String userName = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_username), null);
        // When the encrypted store could not be opened the password is sent as "", but when the
        // store opens and has no entry it is null.
        String passwordValue = (encryptedPrefs != null)
                ? PrefsHelper.getStringSafe(encryptedPrefs, context.getString(R.string.user_preferences_password), null)
                : "";

        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "password");
        params.put("username", userName);
        params.put("password", passwordValue);

        return params;
    }

    /**
     * Rejects token URLs that show a missing setting. An empty hostname gives exactly
     * "oauth2/token/", and a hostname stored as the text "null" gives "nulloauth2/token/", caught
     * by the contains check.
     */
    private static boolean isValidUrl(String url)
    {
        if (url == null) return false;
        if (url.equals("")) return false;
        if (url.equals("oauth2/token/")) return false;
        if (url.equals("/ns-api/")) return false;
        if (url.contains("null")) return false;

        return true;
    }

    /**
     * Refresh Auth Tokens using the refresh token.
     */
    public static void refreshAuthTokens(Context context){

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        String clientId = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_id), "");
        String clientSecret = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_secret), "");
        String refreshToken = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_refresh_token), "");
        String tokenUrl;

        // Uses baseUrl when it is non-empty; otherwise the stored hostname is used.
        if(ApiManager.baseUrl != null && !ApiManager.baseUrl.equals("")){
            tokenUrl = ApiManager.baseUrl + "/ns-api/oauth2/token/";
        }else{
            tokenUrl = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_api_hostname), "") + "oauth2/token/";
        }

        // Skips only the empty-hostname case; sendAuthRefreshRequest runs the fuller isValidUrl
        // check again.
        if(!tokenUrl.equals("oauth2/token/")){
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("grant_type", "refresh_token");
            params.put("client_id", clientId);
            params.put("client_secret", clientSecret);
            params.put("refresh_token", refreshToken);

            sendAuthRefreshRequest(context, tokenUrl, params);
        }
    }

    /**
     * No fallback after this; a failed password grant logs and ends the refresh unsaved.
     */
    private static void requestTokenWithPassword(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        // Builds the URL the same way refreshAuthTokens does, so both grants go to the same
        // endpoint.
        String tokenUrl =
                (ApiManager.baseUrl != null && !ApiManager.baseUrl.equals(""))
                        ? ApiManager.baseUrl + "/ns-api/oauth2/token/"
                        : PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_api_hostname), "") + "oauth2/token/";

        if (!isValidUrl(tokenUrl)) return;

        RequestQueue queue = Volley.newRequestQueue(context);

        final Request<String> postRequest = new StringRequest(
                Request.Method.POST,
                tokenUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        if (response != null)
                        {
                            Logger.debug(TAG, "Successfully fetched new auth tokens with " +
                                    "password");

                            try
                            {
                                JsonResponse jsonResponse = new JsonResponse(response);
                                saveTokens(context, jsonResponse);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // We had an error response from oauth2/token/ endpoint, perhaps invalid
                        // tokens

                        if (error != null && error.networkResponse != null &&
                                error.networkResponse.data != null)
                        {
                            Logger.error("Auth Refresh Password Volley Error",
                                    error.getMessage() + " " +
                                            error.networkResponse.data.toString());
                        } else if (error != null && error.getMessage() != null)
                        {
                            Logger.error("Auth Refresh Password Volley error",
                                    error.getMessage());
                        }
                        // A failed password grant ends the chain: the latch drops with refreshed
                        // still false, so doWork returns retry.
                        refreshDone.countDown();
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + ApiManager.accessToken);
                headers.put("User-Agent", AuthManager.buildUserAgent(context));
                headers.put("Accept","*/*");
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError
            {
                // Credentials are read again each time Volley asks for the body, so the latest
                // stored username and password are sent.
                return buildPasswordGrantParams(context);
            }
        };

        postRequest.setRetryPolicy(AuthManager.defaultRetryPolicy());
        queue.add(postRequest);
    }

    /**
     * Refreshes the auth tokens in the background and waits (at most a minute, as nothing is sent
     * when no token URL can be built) for the answer: retry unless new tokens were saved.
     */
    @Override
    public ListenableWorker.Result doWork()
    {
        Logger.debug(TAG, "doWork executing at " + Calendar.getInstance().getTime().toString());

        // Both are reset before any request is queued because the callbacks count down whichever
        // latch refreshDone holds when they run; a latch left from an earlier run would already be
        // at zero.
        refreshed = false;
        refreshDone = new CountDownLatch(1);
        refreshAuthTokens(appContext);

        try
        {
            // Volley delivers its callbacks on the main thread, so blocking this worker thread
            // does not stop them from running. The boolean result of await is ignored; only
            // refreshed decides the outcome.
            refreshDone.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e)
        {
            // An interrupt ends the wait early and falls through to the same refreshed check.
            e.printStackTrace();
        }
        // Returning retry lets WorkManager schedule the job again under its backoff policy.
        return refreshed ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
    }
}
