/*
 * Builds the form parameters for each login-time request and sends every request through
 * AuthManager.sendSimpleRequest, passing along the caller's success, error and interceptor
 * handlers. Most builders read their values from the UserSession singleton, and some also write
 * back into it. The device builder stores the Bluetooth name, and the SIP device builder stores
 * the generated key, SIP user name and AOR domain. checkLicense chains two requests: the first
 * response sets ApiManager.baseUrl, and only then does checkApiVersion query that URL and keep the
 * reported version for apiSupportsPsu. clearSipConfig turns off and removes SIP registration state
 * in the call core.
 */
package app.login;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.auth.PrefsHelper;
import app.calls.UserSession;
import json.JsonResponse;
import logging.Logger;

import com.lanralin.snapmobileandroid.login.LoginActivity;

import java.security.SecureRandom;
import java.util.HashMap;

import messaging.CallManager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class AssistantRequests {
    private String apiVersion = ""; //Keep track of the API version for reference later in the login process
    /**
     * Returns true when no version has been stored yet. Otherwise it returns true only when the
     * major number, taken as the text between the first space and the first period, lies in 37
     * through 999. Any substring or parse failure falls through to false.
     */
    public static boolean apiSupportsPsu(){
        if ("".equals(instance.apiVersion))
            return true;
        try {
            // For an apiVersion of "v 44.2" the slice runs from index 2 up to the period, giving
            // "44". A string with no space starts at index 0. A string with no period makes
            // substring throw, which ends in false.
            String versionNumber = instance.apiVersion.substring(instance.apiVersion.indexOf(' ')+1, instance.apiVersion.indexOf('.'));
            Logger.logDebugTagged("User", "apiSupportsPSU version:"+versionNumber);
            int versionNumberInt = Integer.parseInt(versionNumber);
            // 44 passes, while 36 and 1000 both fail.
            if ((instance.apiVersion.equals("")) || (versionNumberInt >  36 && versionNumberInt <=  999)){
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Single shared instance; the static methods read and write apiVersion only through it.
     */
    public static final AssistantRequests instance = new AssistantRequests();
    public String userName = "";
    public String password = "";

    /**
     * Form fields for an OAuth password grant. Every value comes from UserSession, so the session
     * credentials must be set before requestOAuthToken runs.
     */
    private static HashMap<String, String> buildPasswordGrantParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", UserSession.instance.clientId);
        params.put("client_secret",UserSession.instance.clientSecret);
        params.put("grant_type", "password");
        params.put("username", UserSession.instance.username);
        params.put("password", UserSession.instance.password);
        return params;
    }

    public static void requestOAuthToken(Context context, String url,
                                         AuthManager.SuccessHandler listener,
                                         AuthManager.ErrorHandler errorListener,
                                         AuthManager.ResponseInterceptor statusInterceptor) {
        AuthManager.sendSimpleRequest(context, url, buildPasswordGrantParams(), listener, errorListener, statusInterceptor);
    }
    /**
     * Builds a display name from the build constants. It uses the model alone when the model
     * already begins with the manufacturer, otherwise the manufacturer and model joined by a
     * space.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case sensitive. Manufacturer "maker" with model "Maker Z1" does not
        // match and yields "Maker Maker Z1", while model "Z1" gives "Maker Z1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Null or empty input gives an empty string. Otherwise only the first character changes, so
     * "abc" becomes "Abc" and the rest keeps its case.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Collects device and app details for the request sent by fetchLicense. As side effects it
     * stores the Bluetooth adapter name in UserSession.extraInfo and saves three preference
     * entries when a context is given.
     */
    private static HashMap<String, String> buildDeviceParams(Context context) {
        HashMap<String, String> params = new HashMap<String, String>();
        String deviceName = "";
        // Any exception while reading the adapter name is logged and reported, for example when
        // getDefaultAdapter returns null on hardware without Bluetooth. deviceName then stays
        // empty instead of aborting the request.
        try {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            deviceName = myDevice.getName();
        } catch (Exception e) {
            Logger.logErrorTagged("User", "Error retrieving device's name through BluetoothAdapter.");
            ApiManager.onApiEvent("Error encountered: "+e.getClass().getName());
            e.printStackTrace();
        }
        // Written even when the lookup failed, so extraInfo is then the empty string.
        UserSession.instance.extraInfo = deviceName;
        params.put("phone_type", "android");
        params.put("hw_id", UserSession.instance.deviceId);
        params.put("server", UserSession.instance.serverName);
        params.put("phone_model", getDeviceName());
        params.put("phone_os", Build.VERSION.RELEASE);
        params.put("app_version", UserSession.instance.versionName);
        params.put("app_name", "Example Phone");
        params.put("deviceName", deviceName);

        // A null context skips only the preference write; the returned parameters are the same.
        if (context != null) {
            // Remember app version and HW ID for Acra reporting
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = prefs.edit();
            e.putString("acra_hwid", UserSession.instance.deviceId);
            e.putString("acra_vs", UserSession.instance.versionName);
            e.putString("acra_dn", getDeviceName());
            // apply writes asynchronously, so building the parameters does not wait on storage.
            e.apply();
        }
        return params;
    }

    /**
     * Sends the device parameters to a fixed endpoint; checkLicense reads the API hostname out of
     * this request's response.
     */
    public static void fetchLicense(Context context,
                                      AuthManager.SuccessHandler listener,
                                      AuthManager.ErrorHandler errorListener,
                                      AuthManager.ResponseInterceptor statusInterceptor) {
        final String url = "https://mlp.provider.example/mlp/devices/create";
        AuthManager.sendSimpleRequest(context, url, buildDeviceParams(context), listener, errorListener, statusInterceptor);
    }

    /**
     * Domain and dest come from the UserSession static helpers, while the uiconfig and device
     * builders read UserSession.instance.domain directly.
     */
    private static HashMap<String, String> buildSmsParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("object", "smsnumber");
        params.put("action", "read");
        params.put("domain", UserSession.getDomain());
        params.put("dest", UserSession.getUserId());
        params.put("format", "json");

        return params;
    }

    public static void fetchSmsNumbers(Context context, String url,
                                      AuthManager.SuccessHandler listener,
                                      AuthManager.ErrorHandler errorListener,
                                      AuthManager.ResponseInterceptor statusInterceptor) {
        AuthManager.sendSimpleRequest(context, url, buildSmsParams(), listener, errorListener, statusInterceptor);
    }

    /**
     * Unlike the other senders, every grant value here is passed in by the caller instead of being
     * read from UserSession.
     */
    public static void loginWithIdToken(Context context, String url,
                                        String grantType, String clientId, String clientSecret, String idToken,
                                        String accessToken,
                                        AuthManager.SuccessHandler listener,
                                        AuthManager.ErrorHandler errorListener,
                                        AuthManager.ResponseInterceptor statusInterceptor) {
        AuthManager.sendSimpleRequest(context, url,
                buildIdTokenParams(grantType, clientId, clientSecret, idToken, accessToken),
                listener, errorListener, statusInterceptor);
    }

    private static HashMap<String, String> buildIdTokenParams(String grantType, String clientId, String clientSecret, String idToken,
                                                              String accessToken) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", grantType);
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("idtoken", idToken);
        // The access token is sent under the "username" key, not under a key of its own.
        params.put("username", accessToken);
        return params;
    }

    /**
     * Reads the domain from encrypted preferences first and falls back to UserSession.apiHostname.
     * The login comes from UserSession.username.
     */
    private static HashMap<String, String> buildSubscriberParams(Context context) {
        HashMap<String, String> params = new HashMap<String, String>();

        String domain = null;
        try {
            domain = PrefsHelper.getStringSafe(PrefsHelper.getEncryptedPrefs(context), "Unformatted domain", null);
            Logger.logDebugTagged("Domain from secure SP", domain);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null covers both a missing preference and a failed read, since domain keeps its null
        // start value when the exception is caught.
        if (domain == null) {
            domain = UserSession.instance.apiHostname;
        }

        params.put("object", "subscriber");
        params.put("action", "read");
        params.put("domain", domain);
        params.put("login", UserSession.instance.username);
        params.put("format", "json");
        return params;
    }

    public static void fetchSubscriber(Context context, String url,
                                       AuthManager.SuccessHandler listener,
                                       AuthManager.ErrorHandler errorListener,
                                       AuthManager.ResponseInterceptor statusInterceptor) {
        AuthManager.sendSimpleRequest(context, url, buildSubscriberParams(context), listener, errorListener, statusInterceptor);
    }

    /**
     * Asks for UI configuration with a wildcard config_name, scoped by the session domain, the
     * user id, and the session scope sent as role.
     */
    private static HashMap<String, String> buildUiConfigParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("object", "uiconfig");
        params.put("action", "read");
        params.put("domain", UserSession.instance.domain);
        params.put("user", UserSession.getUserId());
        params.put("config_name", "*");
        params.put("role", UserSession.instance.scope);
        params.put("format", "json");

        return params;
    }

    public static void fetchUiConfigs(Context context, String url,
                                     AuthManager.SuccessHandler listener,
                                     AuthManager.ErrorHandler errorListener,
                                     AuthManager.ResponseInterceptor statusInterceptor) {
        AuthManager.sendSimpleRequest(context, url, buildUiConfigParams(), listener, errorListener, statusInterceptor);
    }

    /**
     * Builds a read request for the single device URI sip:<user id><postfix>@<domain>.
     */
    private static HashMap<String, String> buildDeviceListParams(boolean isTablet) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The postfix defaults to "m", or to "t" on a tablet, when the matching configured postfix
        // is empty. For user 1001 in domain dom with nothing configured, a phone asks for
        // sip:1001m@dom.
        String postfx = UserSession.instance.loginDevicePostfix.equals("") ? "m" : UserSession.instance.loginDevicePostfix;
        if (isTablet) {
            postfx = UserSession.instance.tabletLoginDevicePostfix.equals("") ? "t" : UserSession.instance.tabletLoginDevicePostfix;
        }
        Logger.logDebugTagged("Postfix letter", postfx);
        params.put("object", "device");
        params.put("action", "read");
        params.put("domain", UserSession.instance.domain);
        params.put("user", UserSession.getUserId());
        params.put("device", "sip:" + UserSession.getUserId() + postfx + "@" + UserSession.instance.domain);
        params.put("format", "json");
        params.put("noNDP", "yes");
        return params;
    }

    public static void fetchUserDevices(Context context, String url,
                                       AuthManager.SuccessHandler listener,
                                       AuthManager.ErrorHandler errorListener,
                                       AuthManager.ResponseInterceptor statusInterceptor, boolean isTablet) {
        AuthManager.sendSimpleRequest(context, url, buildDeviceListParams(isTablet), listener, errorListener, statusInterceptor);
    }

    /**
     * Builds the create request for the SIP device. Before anything is sent, it writes the
     * matching SIP identity into UserSession, so later registration uses the same user name,
     * domain and key.
     */
    private static HashMap<String, String> buildSipDeviceParams(boolean isTablet) {
        HashMap<String, String> params = new HashMap<String, String>();
        SecureRandom rnd = new SecureRandom();
        String deviceKey = "";

        // Ten characters drawn uniformly from 62 letters and digits with SecureRandom form the
        // authentication key, about 59 bits of randomness.
        StringBuilder sb = new StringBuilder(10);
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for( int i = 0; i < 10; i++ ){
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        }
        deviceKey = sb.toString();

        //Get the postfx set for current devices normal login device. If empty default to m.
        String postfx = UserSession.instance.loginDevicePostfix.equals("") ? "m" : UserSession.instance.loginDevicePostfix;
        // Same postfix rule as buildDeviceListParams, so the created device URI matches the one
        // fetchUserDevices reads.
        if (isTablet) {
            postfx = UserSession.instance.tabletLoginDevicePostfix.equals("") ? "t" : UserSession.instance.tabletLoginDevicePostfix;
        }
        Logger.logDebugTagged("Postfix letter", postfx);
        // The expiry comes from the UI config value ANDROID_SIP_EXPIRY_TIME, with "30" passed as
        // the default.
        String sipExp = UserSession.getUiConfig("ANDROID_SIP_EXPIRY_TIME", "30");

        params.put("object", "device");
        params.put("action", "create");
        params.put("format", "json");
        params.put("authentication_key", deviceKey);
        params.put("domain", UserSession.instance.domain);
        params.put("user", UserSession.getUserId());
        params.put("expires", sipExp);
        params.put("device", "sip:" + UserSession.getUserId() + postfx + "@" + UserSession.instance.domain);

        //For subscriber full name
        UserSession.instance.subscriberFullName = UserSession.instance.firstName + " " + UserSession.instance.lastName;

        //For SIP NAME
        if (isTablet) {
            // The SIP user name repeats the postfix choice above, so it equals the user part of
            // the device URI.
            UserSession.instance.sipUsername = UserSession.getUserId() + ((!UserSession.instance.tabletLoginDevicePostfix.equals("")) ? UserSession.instance.tabletLoginDevicePostfix : "t");
        }
        else {
            UserSession.instance.sipUsername = UserSession.getUserId() + ((!UserSession.instance.loginDevicePostfix.equals("")) ? UserSession.instance.loginDevicePostfix : "m");
        }
        UserSession.instance.aorDomain = UserSession.instance.domain;
        // Stored so the key sent to the server and the key kept for registration are the same
        // value. Each call to this builder replaces it with a freshly generated key.
        UserSession.instance.authenticationKey = deviceKey;

        return params;
    }
    /**
     * Deletes SIP credentials registration.
     *
     */
    public static void clearSipConfig() {
        // Does nothing when no call core is available.
        org.linphone.core.Core lc = CallManager.getCore();
        if (lc != null) {

            // Registration on the default proxy is turned off inside an edit/done pair before any
            // credentials are removed.
            org.linphone.core.ProxyConfig prxCfg = lc.getDefaultProxyConfig();
            if (prxCfg != null) {
                prxCfg.edit();
                prxCfg.enableRegister(false);
                prxCfg.done();
            }

            // Each stored credential is removed individually before the bulk clear calls below.
            for (int i = 0; i < lc.getAuthInfoList().length; i++) {
                org.linphone.core.AuthInfo prevInfo = lc.getAuthInfoList()[i];
                if( prevInfo != null){
                    lc.removeAuthInfo(prevInfo);
                }
            }

            // Each proxy is edited to stop registering before it is removed, the same edit/done
            // pattern as the default proxy.
            for (int i = 0; i < lc.getProxyConfigList().length; i++) {

                org.linphone.core.ProxyConfig prx = lc.getProxyConfigList()[i];
                if(prx != null){
                    prx.edit();
                    prx.enableRegister(false);
                    prx.done();
                    lc.removeProxyConfig(prx);
                }
            }
            // The bulk clears and the null default leave the core with no proxy or credential to
            // register with.
            lc.clearProxyConfig();
            lc.clearAllAuthInfo();
            lc.setDefaultProxyConfig(null);
        }
    }

    /**
     * Building the parameters already rewrites the SIP identity in UserSession, whether or not
     * this request later succeeds.
     */
    public static void makeUserDevice(Context context, String url,
                                       AuthManager.SuccessHandler listener,
                                       AuthManager.ErrorHandler errorListener,
                                       AuthManager.ResponseInterceptor statusInterceptor, boolean isTablet) {
        AuthManager.sendSimpleRequest(context, url, buildSipDeviceParams(isTablet), listener, errorListener, statusInterceptor);
    }

    /**
     * Runs the pre-login check as two requests: fetchLicense, then, on success, checkApiVersion
     * against the base URL taken from that response. Every failure along the way reports false to
     * handleForgotResult with the same isForgotLogin flag, and only checkApiVersion can report
     * true.
     */
    public static void checkLicense(final LoginActivity loginActivity, final boolean isForgotLogin) {
        fetchLicense(loginActivity, new AuthManager.SuccessHandler() {
            @Override
            public void handleSuccess(String response, int statusCode, Object context) {
                try {
                    JsonResponse jresponse = new JsonResponse(response);
                    JsonResponse object = jresponse.getObject("server");
                    ApiManager.baseUrl = "https://" + object.getString("ns_api_hostname").replaceAll(" ", "");

                    checkApiVersion(loginActivity, isForgotLogin);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while parsing the response, such as a missing server object or
                    // hostname field, tells the activity the check failed.
                    if (loginActivity != null)
                        loginActivity.handleForgotResult(false, isForgotLogin);
                }
            }
        },
        new AuthManager.ErrorHandler() {
            @Override
            public void handleError(VolleyError error, int statusCode, Object context) {
            Logger.logDebugTagged("LoginManager getLicenseTask", (error != null ? error.getMessage() : "error null"));
                if (loginActivity != null)
                    loginActivity.handleForgotResult(false, isForgotLogin);
            }
        },
        new AuthManager.ResponseInterceptor() {
            @Override
            public void intercept(NetworkResponse response, int statusCode, Object context) {
                // nothing.
            }
        });
    }

    /**
     * Asks the ns-api endpoint at ApiManager.baseUrl for its version, so baseUrl must already be
     * set. A response without "apiversion" still counts as success and leaves any earlier stored
     * version in place, and an empty stored version makes apiSupportsPsu return true.
     */
    private static void checkApiVersion(final LoginActivity loginActivity, final boolean isForgotLogin) {
        HashMap<String, String> stringParams = new HashMap<String, String>();
        stringParams.put("format", "json");
        stringParams.put("object", "version");
        stringParams.put("action", "version");
        AuthManager.sendSimpleRequest(loginActivity, ApiManager.baseUrl + "/ns-api/", stringParams, new AuthManager.SuccessHandler(){
            @Override
            public void handleSuccess(String response, int statusCode, Object context) {
                try {
                    JsonResponse jsonResponse = new JsonResponse(response);
                    if (jsonResponse.has("apiversion")) {
                        instance.apiVersion = jsonResponse.getString("apiversion");
                    }
                    if (loginActivity != null) loginActivity.handleForgotResult(true, isForgotLogin);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (loginActivity != null) loginActivity.handleForgotResult(false, isForgotLogin);
                }
            }
        }, new AuthManager.ErrorHandler() {
            @Override
            public void handleError(VolleyError error, int statusCode, Object context) {
                // Network errors and parse failures both end in the same false result.
                if (loginActivity != null) loginActivity.handleForgotResult(false, isForgotLogin);
            }
        }, new AuthManager.ResponseInterceptor() {
            @Override
            public void intercept(NetworkResponse response, int statusCode, Object context) {
                // nothing.
            }
        });
    }
}
