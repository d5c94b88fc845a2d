/*
 * Holds the logged-in user's account, server and feature settings in one shared static instance,
 * and drives the login sequence that fills them. The second constructor starts a chain of
 * asynchronous requests: license and server config, a check of the stored tokens (or a token
 * refresh), subscriber info, UI configs, and then SMS numbers, the API version and the SIP device.
 * The chain ends with the login activity either finishing or showing an error. UI configs, looked
 * up by name through getUiConfig and getBooleanConfig, choose the SIP host and transport, the
 * audio codec order and many feature flags. logout keeps a few preferences, clears the rest and
 * swaps in a blank instance.
 */
package app.calls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.redcloud.mobile.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.StringTokenizer;

import app.answering2.AnsweringRuleHelper;
import app.answering2.VoicemailHelper;
import app.api.ApiManager;
import app.auth.AuthManager;
import app.auth.PrefsHelper;
import app.callhistory.CallHistoryFragment;
import app.callhistory.ContactFragment;
import json.ApiObject;
import json.JsonException;
import json.JsonResponse;
import logging.Logger;
import app.login.AssistantRequests;
import messaging.CallManager;
import org.linphone.LinphoneActivity;
import org.linphone.core.PayloadType;
import org.linphone.core.TransportType;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.lanralin.snapmobileandroid.utilities.TokenRefreshWorker;

import java.util.concurrent.TimeUnit;

/**
 * The instance of this class represents the user when logged in.
 * Settings and account info are contained within this instance.
 */
public class UserSession {
    // Current session instance
    public static UserSession instance = new UserSession();
    /**
     * Parsed list of UI config entries, each with a config_name and a config_value. It stays null
     * until applyUiConfigs runs, and while it is null every lookup returns its caller's default.
     * Being static, it is not replaced when logout swaps the instance.
     */
    public static ApiObject uiConfigs;

    public String username = "";
    public String password = "";
    public String serverName = "";
    /**
     * Filled, together with clientId, from the server block of the license reply in
     * applyServerConfig.
     */
    public String clientSecret = "";
    public String clientId = "";
    public String apiBaseUrl = "";
    public String firstName = "";
    public String lastName = "";
    public String userId = "";
    public String domain = "";
    /**
     * user@domain, built in applySubscriberInfo and returned by getUserAddress.
     */
    public String userAddress = "";
    /**
     * Raw hostname from the license reply; unlike the URLs built from it, spaces are kept.
     */
    public String apiHostname = "";
    private String email = "";
    public String deviceId = "";
    public String extraInfo = "";
    private String dialPlan = "";
    public String versionName = "";
    /**
     * SIP registration host. applyServerConfig sets it first and applyUiConfigs then overrides it.
     */
    public String srvHost = "";
    /**
     * Stays unchanged when the chosen host has no colon and port part.
     */
    public String srvPort = "";
    public String subscriberFullName = "";
    public String sipUsername = "";
    public String aorDomain = "";
    public TransportType transportType = TransportType.Tcp;
    /**
     * Taken from the first user device in applyUserDevices.
     */
    public String authenticationKey = "";
    private String apiVersion = "";
    private String message = "";
    /**
     * Numbers whose mmsCapable flag reads true as a boolean, without duplicates; filled by
     * parseSmsNumbers.
     */
    public ArrayList<AccountInfo> mmsNumbers = new ArrayList<>();
    /**
     * Every SMS number from the server reply, appended in reply order; getChatTitleResId tests
     * whether it is empty.
     */
    private final ArrayList<AccountInfo> allSmsNumbers = new ArrayList<>();
    /**
     * Appended to aor_user to form sipUsername. When it is empty, applyUserDevices uses m for
     * phones and t for tablets.
     */
    public String loginDevicePostfix = "";
    public String tabletLoginDevicePostfix = "";
    public String feedbackEmail = "";
    public String maxSmsSize = "";
    public String ssoTimeout = "";
    /**
     * Overridden by MOBILE_ANDROID_TELEPHONY_TIMEOUT_INTERVAL, which is given in seconds and
     * multiplied by 1000.
     */
    public int telephonyTimeoutMs = 5000; //milliseconds
    /**
     * Stays -1 unless MOBILE_CUSTOM_SIP_PORT parses as an integer.
     */
    public int sipPort = -1;
    /**
     * Replaced by the device's expires value, capped at 30.
     */
    public int registrationExpires = 30;
    public String scope = "";
    public boolean groupChatEnabled = false;
    public boolean callbackEnabled = true;
    public boolean mmsEnabled = false;
    /**
     * null when no codec list is configured. It is an empty list when no listed entry matched a
     * core payload type. In either case applyUiConfigs takes the default codec path.
     */
    public ArrayList<String> uiConfigCodecs;
    public final ArrayList<String> carrierList = new ArrayList<>();
    /**
     * Replaced wholesale by the comma-separated MOBILE_EMERGENCY_NUMBER value when that value is
     * non-empty.
     */
    public ArrayList<String> emergencyNumbers = new ArrayList<>();
    /**
     * Replaced by PORTAL_CHAT_FILE_SIZE_LIMIT when it parses as a long, and reset to this default
     * when it does not.
     */
    public long chatFileSizeLimit = 20000000L;
    public String portalSocketUrl = "";
    public String srvRecord = "";
    public int versionCode;
    public int unusedVersion = -1;
    public boolean defaultEnabledFlag = true;
    public boolean defaultDisabledFlag = false;
    /**
     * Set only when MOBILE_REGISTRATION_SERVER supplied the SIP host.
     */
    public boolean uiConfigLoaded = false;
    /**
     * Written from the background executor in fetchAllConfigs, independently of the network
     * callbacks.
     */
    public boolean chatSupported = false;
    public boolean gravatarEnabled = false;
    public boolean gravatarProxyEnabled = false;
    // The call screens' state: answered (the call screen opened), audio route (-1: none chosen), mic
    public boolean callActivityOpened = false;
    public int audioRoute = -1;
    public boolean micEnabled = true;
    /**
     * Holds one of the three mode constants below. applyUserDevices changes it only when the
     * device's call_processing_rule names SRTP or SoRTP.
     */
    public int srtpMode = UserSession.srtpModeOff;
    // Modes of call encryption
    public static int srtpModeSrtp = 2;
    public static int srtpModeSortp = 1;
    public static int srtpModeOff = 0;

    /**
     * Starts with two carrier names. parseMmsCarriers clears it and refills it from UI config.
     */
    public final ArrayList<String> mmsCarriers = new ArrayList<>(Arrays.asList("bandwidth", "inteliquent"));
    /**
     * Serves as both the whitelist and the priority order for the default codec path.
     */
    private static final String[] audioCodecOrder = {"opus", "G722", "PCMU", "PCMA", "G729"};

    /**
     * Blank session holding only defaults. It is used for the initial static instance and by
     * logout to drop the previous user's state. It sends no requests.
     */
    public UserSession() {
    }

    /**
     * Default codec path, used when UI config names no usable audio codecs. The core's audio
     * payload types are reordered so the names in audioCodecOrder come first, in that order. Each
     * type is enabled only if its MIME type equals one of those names, and the reordered array is
     * handed back to the core.
     */
    private void enableSupportedAudioCodecs() {
         //This loops through all audio codecs present in the audio payload list.
         //If codec is Audio and it's in our array, it will be enabled
         PayloadType[] audioCodecs = sortCodecsByPriority(CallManager.getCore().getAudioPayloadTypes());
         PayloadType pt;
         for (int i = 0; i < audioCodecs.length; i++){
             // Every entry is set one way or the other, so a codec enabled earlier but missing
             // from the list is switched off here.
             if (isAllowedCodec(audioCodecs[i])){
                 pt = audioCodecs[i];
                 Logger.info("Allowed audio codec", "Name: " + pt.getMimeType() + ", Clock rate: " + pt.getClockRate() + ", Channels: " + pt.getChannels());
                 pt.enable(true);
             }
             else
                 audioCodecs[i].enable(false);
         }

         // The sorted array is written back so the core receives the priority order built above
         // along with the enable flags.
         CallManager.getCore().setAudioPayloadTypes(audioCodecs);
    }


    /**
     * Compares the payload's MIME type, ignoring case, with each name in audioCodecOrder. The
     * do-while works only because that array is never empty. Example: a payload named pcmu matches
     * PCMU and returns true, while speex runs past all five names and returns false.
     */
    private boolean isAllowedCodec(PayloadType pt){
         int i = 0;
         do {
             if (pt.getMimeType().equalsIgnoreCase(audioCodecOrder[i]))
                 return true;
             i++;
         } while (i < audioCodecOrder.length);

         return false;
    }

    /**
     * Builds a new array of the same length. It holds first every payload whose MIME type equals
     * audioCodecOrder[0], then those equal to [1], and so on, then the unmatched payloads in their
     * original order. Matched slots in the passed array are set to null as they are taken, so the
     * caller's array is left with gaps. Example: [PCMA, speex, opus] becomes [opus, PCMA, speex].
     */
    private PayloadType[] sortCodecsByPriority(PayloadType[] codecs) {
        PayloadType[] returnArray = new PayloadType[codecs.length];
        int index = 0;

        // Preferred codecs first, in the order of audioCodecOrder
        for (int i = 0; i < audioCodecOrder.length; i++) {
            for (int j = 0; j < codecs.length; j++) {
                // Skips slots already emptied by an earlier name, so no payload is placed twice.
                if (codecs[j] != null) {
                    if (codecs[j].getMimeType().equalsIgnoreCase(audioCodecOrder[i])) {
                        returnArray[index] = codecs[j];
                        codecs[j] = null;
                        index++;
                    }
                }
            }
        }

        // Second pass appends what no preferred name matched. index ends equal to the length, so
        // no slot of returnArray is left null.
        for (int i = 0; i < codecs.length; i++) {
            if (codecs[i] != null) {
                returnArray[index] = codecs[i];
                index++;
            }
        }

        return returnArray;
    }

    /**
     * Same two-pass ordering as sortCodecsByPriority, but the priority list is uiConfigCodecs and
     * matching goes through codecMatches. The first list entry that matches a payload claims it:
     * with entries [opus, PCMU] and payloads [PCMU, G722, opus] the result is [opus, PCMU, G722].
     * The list is read through the static instance and must be non-null, and matched slots of the
     * argument are nulled.
     */
    private PayloadType[] sortCodecsByUiConfig(PayloadType[] codecs) {
        // describeCodecs calls getMimeType on every entry, so the log must be built before the
        // loops null out matched slots.
        Logger.info("rearrangeArrayUIConfig", describeCodecs(codecs));

        PayloadType[] returnArray = new PayloadType[codecs.length];
        int index = 0;

        for (int i = 0; i < UserSession.instance.uiConfigCodecs.size(); i++) {
            for (int j = 0; j < codecs.length; j++) {
                if (codecs[j] != null) {
                    if (codecMatches(UserSession.instance.uiConfigCodecs.get(i), codecs[j])) {
                        returnArray[index] = codecs[j];
                        codecs[j] = null;
                        index++;
                    }
                }
            }
        }

        for (int i = 0; i < codecs.length; i++) {
            if (codecs[i] != null) {
                returnArray[index] = codecs[i];
                index++;
            }
        }
        return returnArray;
    }

    /**
     * Log text only: the configured list, then each payload's MIME type followed by a comma and a
     * space. Every entry of the array must be non-null.
     */
    private String describeCodecs(PayloadType[] returnArray) {
        String returnString = "UIConfig codecs: " + UserSession.instance.uiConfigCodecs.toString() + ", Array: ";
        for (PayloadType codec : returnArray) {
            returnString += codec.getMimeType() + ", ";
        }
        return returnString;
    }


    /**
     * Recovery step used when the stored tokens were rejected. With sso true (validateStoredTokens
     * passes password != null), a fresh OAuth token is requested from the oauth2/token/ endpoint
     * and the reply goes to handleAccessTokenResponse. With sso false, the given tokens are put
     * into ApiManager and saved to the user preferences file, and then the subscriber is fetched
     * again.
     */
    private void refreshAccessToken(final boolean sso, final String access, final String refresh, final Context c, final boolean rm) {
        if (sso) {
            AssistantRequests.requestOAuthToken(c, UserSession.instance.apiBaseUrl + "oauth2/token/", new AuthManager.SuccessHandler() {
                @Override
                public void handleSuccess(String s, int a, final Object obj) {
                    handleAccessTokenResponse(c, s, rm,true);
                }
            }, new AuthManager.ErrorHandler() {
                @Override
                public void handleError(VolleyError volleyError, int i, final Object obj) {
                    // A null error ends handling silently, with no login error shown.
                    if (volleyError == null ) return;
                    if (volleyError.networkResponse != null && volleyError.networkResponse.headers != null) {
                        Logger.error("Volley Error getAccessTokenTask",volleyError.getMessage() + " " + volleyError.networkResponse.headers.toString());
                    } else if (volleyError.getMessage() != null) {
                        Logger.error("Volley error getAccessTokenTask",volleyError.getMessage());
                    }

                    // Any exception from the login screen call is printed and swallowed, so it
                    // never escapes the Volley callback.
                    try {
                        LoginActivity.getInstance().showLoginError(rm, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new AuthManager.ResponseInterceptor() {
                @Override
                public void intercept(NetworkResponse networkResponse, int i, final Object obj) {

                }
            });
        } else {
            // This path uses the passed tokens unchanged. Whether they work shows only when
            // fetchSubscriber sends its request.
            ApiManager.accessToken = access;
            ApiManager.refreshToken = refresh;

            // Each token is written twice, under a fixed key and under a key taken from string
            // resources, so readers of either key see the new value.
            SharedPreferences sp = c.getSharedPreferences(c.getString(
                    R.string.user_preferences_file_key), Context.MODE_PRIVATE);
            sp.edit().putString("accesstoken", access).apply();
            sp.edit().putString(c.getString(
                    R.string.user_preferences_access_token), access).apply();
            sp.edit().putString("refreshtoken", refresh).apply();
            sp.edit().putString(c.getString(
                    R.string.user_preferences_refresh_token), refresh).apply();

            fetchSubscriber(c, rm);
        }
    }

    /**
     * Reads the server object of the license reply: client credentials, API hostname, SRV record
     * and TCP flag. It sets ApiManager.baseUrl and apiBaseUrl, both https URLs with spaces
     * stripped from the hostname. Any JSON failure is logged with a resource message and leaves
     * the fields set so far in place. No error is shown to the user here, and the caller goes on
     * to validateStoredTokens.
     */
    private void applyServerConfig(String s, final Context c) {
        // The crash report user id joins the session's user id, domain and server name. During a
        // fresh login userId is still empty at this point, so setUserId is skipped.
        String uid = getUserId() + "@" + getDomain() + "@" + getServerName();
        Logger.debug("User", "Crashlytics GetAccessTokenTask uId=" + uid);
        if (!getUserId().equals(""))
            FirebaseCrashlytics.getInstance().setUserId(uid);
        try {
            JsonResponse jsonResponse = new JsonResponse(s);
            JsonResponse clientConfigs = jsonResponse.getJsonResponse("server");
            UserSession.instance.clientSecret = clientConfigs.getString("client_secret");
            UserSession.instance.clientId = clientConfigs.getString("client_id");
            ApiManager.baseUrl = "https://" + clientConfigs.getString("ns_api_hostname").replaceAll(" ", "");
            UserSession.instance.apiHostname = clientConfigs.getString("ns_api_hostname");
            UserSession.instance.srvRecord = clientConfigs.getString("srv_record");
            Logger.info("unformatted domain", clientConfigs.getString("ns_api_hostname"));
            UserSession.instance.apiBaseUrl = "https://" +
                    clientConfigs.getString("ns_api_hostname").replaceAll(" ", "") + "/ns-api/";
            String srvHost = clientConfigs.getString("srv_record");

            // Reset to TCP first, so a value left by an earlier parse does not carry over; only a
            // tcp value of exactly no switches to UDP. applyUiConfigs later overrides this choice,
            // except when MOBILE_REGISTRATION_SERVER is set without a _sip prefix.
            UserSession.instance.transportType = TransportType.Tcp;


            if (clientConfigs.getString("tcp").equals("no")) {
                UserSession.instance.transportType = TransportType.Udp;
            }

            // Parse out the SRV Host and Port
            try {
                // A record such as host:5060 splits into srvHost host and srvPort 5060. Without a
                // colon the whole record becomes the host and srvPort keeps its earlier value.
                if (srvHost.contains(":")) {
                    UserSession.instance.srvHost = srvHost.substring(0, srvHost.indexOf((int) ':'));
                    UserSession.instance.srvPort = srvHost.substring(srvHost.indexOf((int) ':') + 1);
                } else {
                    UserSession.instance.srvHost = srvHost;
                }
            } catch (Exception e) {
                // The catch guards only the substring calls; on failure the raw record becomes the
                // host.
                UserSession.instance.srvHost = srvHost;
            }

            // Both endpoints are reported through onApiEvent, so the chosen API and SRV hosts
            // appear in the API event log.
            ApiManager.onApiEvent("API: " + UserSession.instance.apiBaseUrl);
            ApiManager.onApiEvent("SRV: " + UserSession.instance.srvHost);

        } catch (Exception e) {
            Logger.error("User", c.getString(R.string.user_server_exception));
            e.printStackTrace();
        }
    }

    /**
     * Parses the subscriber reply, a list whose first element describes the logged-in user. It
     * fills the identity fields, scope, optional message and email, dial plan and default greeting
     * index, then continues the login chain with loadUiConfigs. Any exception while parsing ends
     * in the catch, which only prints the trace, so loadUiConfigs is not reached and no login
     * error is shown.
     */
    private void applySubscriberInfo(Context c, String s, boolean rm) {
        Logger.info("User", "saveSubscriberInfo: " + s);

        try {
            ApiObject apiObject = new ApiObject(s);
            JsonResponse subscriberInfo = apiObject.getJsonResponse(0);

            UserSession.instance.userId = subscriberInfo.getString("user");
            UserSession.instance.domain = subscriberInfo.getString("domain");
            UserSession.instance.userAddress = UserSession.instance.userId + "@" + UserSession.instance.domain;

            UserSession.instance.scope = subscriberInfo.getString("scope");
            UserSession.instance.userId = subscriberInfo.getString("user");
            UserSession.instance.domain = subscriberInfo.getString("domain");
            // message falls back to empty when absent. email keeps its earlier value when absent.
            UserSession.instance.message = subscriberInfo.has("message") ? subscriberInfo.getString("message") : "";
            UserSession.instance.firstName = subscriberInfo.getString("first_name");
            UserSession.instance.lastName = subscriberInfo.getString("last_name");
            if (subscriberInfo.has("email")) {
                UserSession.instance.email = subscriberInfo.getString("email");
            }
            UserSession.instance.dialPlan = subscriberInfo.getString("dial_plan");

            // A numeric greeting string is parsed; an empty value or text that fails to parse
            // gives 0. Example: 3 gives 3, abc gives 0.
            if (!subscriberInfo.getString("vmail_greeting").equals("")) {
                try {
                    ApiManager.defaultGreetingIndex = Integer.parseInt(subscriberInfo.getString("vmail_greeting"));
                } catch (Exception e) {
                    e.printStackTrace();
                    ApiManager.defaultGreetingIndex = 0;
                }
            } else {
                ApiManager.defaultGreetingIndex = 0;
            }

            // Reached only when every field above was read. UI configs must load before the SIP
            // device is read, because applyUserDevices uses the device postfixes they set.
            loadUiConfigs(c, rm);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Final fan-out of the login chain, started once UI configs are applied. It launches three
     * independent jobs whose completions are not ordered against each other: the API version
     * lookup plus the residential chat check on a background executor, the SMS number request, and
     * the user device request. The device request ends the login through applyUserDevices or
     * createUserDevice. Login details are also saved to preferences when MOBILE_ANDROID_ENABLED is
     * on.
     */
    private void fetchAllConfigs(final Context c, final boolean rm) {
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                // Runs synchronously with retries on the executor thread. A failure is only
                // printed and leaves apiVersion empty, which getMajorApiVersion reads as 0.
                JsonResponse version = ApiManager.requestJsonWithRetry
                        ("version", "version", "",
                        AuthManager.buildUserAgent(c));
                    if (version.has("apiversion")) {
                        UserSession.instance.apiVersion = version.getString("apiversion");
                        Logger.info("API Version", UserSession.instance.apiVersion);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                UserSession.instance.chatSupported = ResidentialChecker.getInstance().checkResidential(c);
            }
        });

        // SMS numbers are appended when the reply arrives. Failures are only logged, and the login
        // goes on without them.
        AssistantRequests.fetchSmsNumbers(c, UserSession.instance.apiBaseUrl, new AuthManager.SuccessHandler() {
            @Override
            public void handleSuccess(String s, int a, final Object obj) {
                parseSmsNumbers(s);
            }
        }, new AuthManager.ErrorHandler() {
            @Override
            public void handleError(VolleyError volleyError, int i, final Object obj) {
                if (volleyError == null ) return;
                // An error without a network response is dropped without logging.
                if (volleyError.networkResponse == null ) return;
                //first check whether the response headers are null
                if (volleyError.networkResponse.headers != null) {
                    Logger.error("Volley Error getSmsNumbersTask",volleyError.getMessage() + " " + volleyError.networkResponse.headers.toString());
                } else if (volleyError.getMessage() != null) {
                    Logger.error("Volley error getSmsNumbersTask",volleyError.getMessage());
                }
            }
        }, new AuthManager.ResponseInterceptor() {
            @Override
            public void intercept(NetworkResponse networkResponse, int i, final Object obj) {

            }
        });

        // A device list reply drives the end of login. No device, an unreadable reply or a failed
        // request all lead to createUserDevice, so a failed device request does not by itself stop
        // the login.
        AssistantRequests.fetchUserDevices(c, UserSession.instance.apiBaseUrl, new AuthManager.SuccessHandler() {
            @Override
            public void handleSuccess(String s, int a, final Object obj) {
                try {
                    ApiObject apiObject = new ApiObject(s);
                    // An empty list leads to creating a device instead of reading one.
                    if (apiObject.size() == 0) {
                        createUserDevice(c);
                    } else {
                        applyUserDevices(apiObject, rm, c);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    createUserDevice(c);
                }
            }
        }, new AuthManager.ErrorHandler() {
            @Override
            public void handleError(VolleyError volleyError, int i, final Object obj) {
                if (volleyError == null ) return;
                //first check whether the response headers are null
                if (volleyError.networkResponse != null && volleyError.networkResponse.headers != null) {
                    Logger.error("Volley Error getUserDeviceTask",volleyError.getMessage() + " " + volleyError.networkResponse.headers.toString());
                } else if (volleyError.getMessage() != null) {
                    Logger.error("Volley error getUserDeviceTask",volleyError.getMessage());
                }
                createUserDevice(c);
            }
        }, new AuthManager.ResponseInterceptor() {
            @Override
            public void intercept(NetworkResponse networkResponse, int i, final Object obj) {

            }
        },  UserSession.isTablet(LoginActivity.getInstance()));


        // Read after applyUiConfigs has filled uiConfigs, so the server's value decides; the
        // default true applies only when the key is absent or no configs loaded.
        if (UserSession.getBooleanConfig("MOBILE_ANDROID_ENABLED", true)) {
            // Save server name, username and password
            SharedPreferences sp = c.getSharedPreferences("LanraLinApp", Context.MODE_PRIVATE);
            SharedPreferences sp2 = c.getSharedPreferences(c.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("servername", UserSession.instance.serverName);
            edit.putString("username", UserSession.instance.username);
            edit.putString("password", UserSession.instance.password);
            edit.putString("userid", UserSession.instance.userId);
            edit.putString("domain", UserSession.instance.domain);
            edit.apply();

            // Save username
            sp2.edit().putString("username", UserSession.instance.username).apply();
        }
    }


    /**
     * Stores the UI config list and derives session settings from it. The SIP host comes from
     * MOBILE_REGISTRATION_SERVER first, the license SRV record second and the API hostname last.
     * Audio codecs are then configured from the configured list or from the defaults. Each
     * optional setting is copied only when present and non-empty. Any exception, including from
     * the codec calls, ends in the catch and shows the login error, and settings applied before
     * the failure stay.
     */
    private void applyUiConfigs(String s, final boolean rm) {
        try {
            UserSession.uiConfigs = new ApiObject(s);
            String mobile_reg_server = UserSession.getUiConfig("MOBILE_REGISTRATION_SERVER", null);
            Logger.info("SRV Record Printout", "UIConfig: " + mobile_reg_server + ", MLP Srv Record: " + UserSession.instance.srvRecord + ", API Hostname: " + UserSession.instance.apiBaseUrl);

            // Example: _sip._tcp.host becomes host with TCP. The three prefix checks run in order
            // on the already stripped string, so if several prefixes occur the last one found sets
            // the transport. With no prefix the value is used as the host unchanged and the
            // transport from applyServerConfig stays.
            if(mobile_reg_server != null && !"".equals(mobile_reg_server)) {
                Logger.warn("User", "MOBILE_REGISTRATION_SERVER " + mobile_reg_server);
                Logger.info("Srv Record", "Using UIconfig");

                UserSession.instance.srvHost = mobile_reg_server;

                if (UserSession.instance.srvHost.contains("_sip._udp.")) {
                    Logger.info("Srv Record", "Using UDP transport with UIConfig");
                    UserSession.instance.srvHost = UserSession.instance.srvHost.replace("_sip._udp.", "");
                    UserSession.instance.transportType = TransportType.Udp;
                }
                if (UserSession.instance.srvHost.contains("_sip._tcp.")) {
                    Logger.info("Srv Record", "Using TCP transport with UIConfig");
                    UserSession.instance.srvHost = UserSession.instance.srvHost.replace("_sip._tcp.", "");
                    UserSession.instance.transportType = TransportType.Tcp;
                }
                if (UserSession.instance.srvHost.contains("_sip._tls.")) {
                    Logger.info("Srv Record", "Using TLS transport with UIConfig");
                    UserSession.instance.srvHost = UserSession.instance.srvHost.replace("_sip._tls.", "");
                    UserSession.instance.transportType = TransportType.Tls;
                }

                // Only this branch sets uiConfigLoaded, so the flag tells callers the registration
                // host came from UI config rather than from the license or the API hostname.
                UserSession.instance.uiConfigLoaded = true;
            } else if (UserSession.instance.srvRecord != null && !UserSession.instance.srvRecord.equals("")) { //UIConfig priority
                Logger.info("Srv Record", "Using srv record from MLP");

                // Example: host:5070 gives srvHost host and srvPort 5070; without a colon srvPort
                // is left unchanged. This branch always switches to UDP, overriding the license
                // tcp flag.
                if (UserSession.instance.srvRecord.contains(":")) {
                    UserSession.instance.srvHost = UserSession.instance.srvRecord.substring(0, UserSession.instance.srvRecord.indexOf(":"));
                    UserSession.instance.srvPort = UserSession.instance.srvRecord.substring(UserSession.instance.srvRecord.indexOf(":") + 1);
                    Logger.info("Srv Record", "Using UDP transport with MLP srv, port number is " + UserSession.instance.srvPort);
                } else {
                    Logger.info("Srv Record", "Using UDP transport with MLP srv, no port specified, will enable dns srv");
                    UserSession.instance.srvHost = UserSession.instance.srvRecord;
                }
                UserSession.instance.transportType = TransportType.Udp;
            } else {
                Logger.info("Srv Record", "Using api hostname with UDP transport, no port number specified, will enable dns srv");
                // Fallback strips the scheme and API path from apiBaseUrl, leaving the bare API
                // hostname as the SIP host, again with UDP. srvPort is not touched.
                UserSession.instance.srvHost = UserSession.instance.apiBaseUrl.replace("https://","").replace("/ns-api/","");
                UserSession.instance.transportType = TransportType.Udp;
            }

            // Must run before the codec branches below: null or empty selects the default codecs,
            // and anything else selects the configured ones.
            UserSession.instance.uiConfigCodecs = parseAudioCodecList();

            String mobile_postfix = UserSession.getUiConfig("MOBILE_ANDROID_LOGIN_DEVICE_POSTFIX", null);
            String tablet_postfix = UserSession.getUiConfig("MOBILE_ANDROID_TABLET_LOGIN_DEVICE_POSTFIX", null);
            String portal_socket = UserSession.getUiConfig("PORTAL_SOCKET_HOSTNAME", null);
            String feedback_email = UserSession.getUiConfig("MOBILE_ANDROID_FEEDBACK_EMAIL", null);
            String max_sms_size = UserSession.getUiConfig("PORTAL_MMS_MAX_SIZE", null);
            String mms_enabled = UserSession.getUiConfig("MOBILE_ANDROID_MULTIMEDIA_CHAT_ENABLED", null);
            String group_chat_enabled = UserSession.getUiConfig("MOBILE_ANDROID_GROUP_CHAT_ENABLED", null);
            String sso_timeout = UserSession.getUiConfig("MOBILE_ANDROID_SSO_TIMEOUT", null);
            String emergency_numbers = UserSession.getUiConfig("MOBILE_EMERGENCY_NUMBER", null);
            String token_refresh_interval = UserSession.getUiConfig("MOBILE_REFRESH_TOKENS_INTERVAL", null);
            String chat_file_size_limit = UserSession.getUiConfig("PORTAL_CHAT_FILE_SIZE_LIMIT", null);
            String mobile_timeout = UserSession.getUiConfig("MOBILE_ANDROID_TELEPHONY_TIMEOUT_INTERVAL", null);
            String mobile_sip_port = UserSession.getUiConfig("MOBILE_CUSTOM_SIP_PORT", null);
            String use_gravatar_proxy = UserSession.getUiConfig("MOBILE_ANDROID_USE_GRAVATAR_PROXY", null);
            String use_gravatar = UserSession.getUiConfig("MOBILE_ANDROID_GRAVATAR_ENABLED", null);
            String mms_carriers = UserSession.getUiConfig("PORTAL_MMS_GROUP_MESSAGING_SUPPORTED_CARRIERS", null);
            // Read through getBooleanConfig, so this flag is set on every call to the value or its
            // default true. The fields below instead keep their old value when their key is
            // missing.
            UserSession.instance.callbackEnabled = UserSession.getBooleanConfig("MOBILE_ANDROID_MOBILE_CALLBACK_ENABLED", true);

            if (mobile_postfix != null && !mobile_postfix.equals("")) {
                UserSession.instance.loginDevicePostfix = mobile_postfix;
            }

            if (tablet_postfix != null && !tablet_postfix.equals("")) {
                UserSession.instance.tabletLoginDevicePostfix = tablet_postfix;
            }

            // Try to enable audio codecs
            if (UserSession.instance.uiConfigCodecs == null || UserSession.instance.uiConfigCodecs.isEmpty()) {
                // Reached when no usable codec list is configured. This condition and the one
                // below are complementary, so exactly one codec path runs on each call.
                Logger.info("Audio codecs", "Using default codecs");
                enableSupportedAudioCodecs();

                // The core's array is read back only to log each codec's final enabled state.
                PayloadType[] ptArray = CallManager.getCore().getAudioPayloadTypes();

                for(int i = 0; i < ptArray.length; i++){
                    PayloadType pt = ptArray[i];
                    Logger.info("AUDIO CODECS IN USE", "Name: " + pt.getMimeType() + ", Clock rate: " + pt.getClockRate() + ", Channels: " + pt.getChannels() + ", ENABLED: " + pt.enabled() + "!!");
                }
            }
            if (UserSession.instance.uiConfigCodecs != null && !UserSession.instance.uiConfigCodecs.isEmpty()) {
                // Configured-list path: ordering and enabling follow uiConfigCodecs.
                Logger.info("Audio codecs", "Using UIConfig codecs");
                applyUiConfigCodecs();
                PayloadType[] ptArray = CallManager.getCore().getAudioPayloadTypes();

                for(int i = 0; i < ptArray.length; i++){
                    PayloadType pt = ptArray[i];
                    Logger.info("AUDIO CODECS IN USE", "Name: " + pt.getMimeType() + ", Clock rate: " + pt.getClockRate() + ", Channels: " + pt.getChannels() + ", ENABLED: " + pt.enabled() + "!!");
                }

            }


            if (portal_socket != null && !portal_socket.equals("")) {
                UserSession.instance.portalSocketUrl = "https://" + portal_socket.replaceAll(" ", "");
                Logger.info("Portal socket hostname", portal_socket);
            }

            if (feedback_email != null && !feedback_email.equals("")) {
                Logger.info("Feedback email", feedback_email);
                UserSession.instance.feedbackEmail = feedback_email;
            }

            if (max_sms_size != null && !max_sms_size.equals("")) {
                Logger.info("Max SMS Size", max_sms_size);
                UserSession.instance.maxSmsSize = max_sms_size;
            }

            if (mms_enabled != null && !mms_enabled.equals("")) {
                Logger.info("MMS Enabled", mms_enabled);
                // Flags go through parseBooleanString, so only yes, y, true, t, on or 1 (any case)
                // turn them on; any other non-empty text turns them off.
                UserSession.instance.mmsEnabled = UserSession.parseBooleanString(mms_enabled);
            }

            if (group_chat_enabled != null && !group_chat_enabled.equals("")) {
                Logger.info("Group Chat Enabled", group_chat_enabled);
                UserSession.instance.groupChatEnabled = UserSession.parseBooleanString(group_chat_enabled);
            }

            if (sso_timeout != null && !sso_timeout.equals("")) {
                Logger.info("SSO Timeout", sso_timeout);
                UserSession.instance.ssoTimeout = sso_timeout;
            }

            if (emergency_numbers != null && !emergency_numbers.equals("")) {
                // Splits on commas. StringTokenizer skips empty tokens but does not trim them, so
                // a value of 911, 112 gives 911 and a 112 with a leading space.
                StringTokenizer st = new StringTokenizer(emergency_numbers, ",");
                ArrayList<String> emergencyNumberArray = new ArrayList<>();
                while (st.hasMoreTokens()) {
                    String numberToken = st.nextToken();
                    emergencyNumberArray.add(numberToken);
                }

                Logger.info("Emergency Numbers", emergencyNumberArray.toString());
                UserSession.instance.emergencyNumbers = emergencyNumberArray;
            }

            if (token_refresh_interval != null && !token_refresh_interval.equals("")) {
                // The tokens are refreshed in the background every interval (in seconds; WorkManager
                // runs periodic work at most every 15 minutes).
                try {
                    // REPLACE swaps any earlier job named token_refresh for one with the new
                    // interval, so repeated logins keep a single periodic job. A non-numeric
                    // interval throws inside the try and no job is scheduled.
                    WorkManager.getInstance(LoginActivity.getInstance()).enqueueUniquePeriodicWork("token_refresh",
                            ExistingPeriodicWorkPolicy.REPLACE, new PeriodicWorkRequest.Builder(TokenRefreshWorker.class,
                                    Long.parseLong(token_refresh_interval), TimeUnit.SECONDS).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (chat_file_size_limit != null && !chat_file_size_limit.equals("")) {
                try {
                    // A value that does not parse restores the 20000000 default rather than
                    // keeping an earlier value.
                    UserSession.instance.chatFileSizeLimit = Long.parseLong(chat_file_size_limit);
                } catch (Exception e) {
                    e.printStackTrace();
                    UserSession.instance.chatFileSizeLimit = 20000000L;
                }
            }

            if (mobile_timeout != null && !mobile_timeout.equals("")) {
                try {
                    // The config is in seconds, so 8 gives 8000 ms. On a parse failure the
                    // previous value stays, 5000 by default.
                    int millis = Integer.parseInt(mobile_timeout) * 1000;
                    UserSession.instance.telephonyTimeoutMs = millis;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mobile_sip_port != null && !mobile_sip_port.equals("")) {
                Logger.info("Sip port UIConfig", mobile_sip_port);
                try {
                    // On a parse failure sipPort keeps its earlier value, -1 by default.
                    UserSession.instance.sipPort = Integer.parseInt(mobile_sip_port);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (use_gravatar_proxy != null && !use_gravatar_proxy.equals("")) {
                UserSession.instance.gravatarProxyEnabled = UserSession.parseBooleanString(use_gravatar_proxy);
            }

            if (use_gravatar != null && !use_gravatar.equals("")) {
                UserSession.instance.gravatarEnabled = UserSession.parseBooleanString(use_gravatar);
            }

            // The literal text null counts as unset. Any other value replaces the default carrier
            // list entirely.
            if (mms_carriers != null && !mms_carriers.equals("") && !mms_carriers.equalsIgnoreCase("null")) {
                parseMmsCarriers(mms_carriers);
            }


        } catch (Exception e) {
            e.printStackTrace();

            try {
                // Any failure above, codec setup included, shows the login error. loadUiConfigs
                // still calls fetchAllConfigs after this method returns.
                LoginActivity.getInstance().showLoginError(rm, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True when the configured codec text matches at least one payload under codecMatches; null
     * text or a null array gives false. parseAudioCodecList uses it to drop names the core cannot
     * offer.
     */
    private boolean matchesAnyCodec(String codec, PayloadType[] payloadTypes) {
        if (codec == null || payloadTypes == null) {
            return false;
        }

        for (PayloadType payload : payloadTypes) {
            if (codecMatches(codec, payload)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests whether type appears inside codec, ignoring case by lowering both sides. The direction
     * matters: an entry opus:48000 contains the MIME type opus, not the reverse.
     */
    private boolean containsIgnoreCase(String codec, String type) {
        return codec.toLowerCase().contains(type.toLowerCase());
    }

    /**
     * A plain entry matches when the payload's MIME type appears in it. An entry with a colon also
     * needs either the clock rate digits to appear anywhere in it, or the channel count to appear
     * after the first colon. Example: opus:48000 matches an opus payload at 48000 Hz. PCMU:2
     * matches a 2-channel PCMU payload at 8000 Hz but not a 1-channel one, since neither 8000 nor
     * 1 appears in it.
     */
    private boolean codecMatches(String codec, PayloadType pt) {
        if (codec.contains(":")) {
            if (!containsIgnoreCase(codec, pt.getMimeType()) ||
                    (!containsIgnoreCase(codec, Integer.toString(pt.getClockRate())) && !matchesChannels(codec, pt))) {
                return false;
            }
        } else if (!containsIgnoreCase(codec, pt.getMimeType())) {
            return false;
        }
        return true;
    }

    /**
     * Substring test on everything after the first colon. Example: for opus:2 the part is 2, which
     * matches a payload with 2 channels.
     */
    private boolean matchesChannels(String codec, PayloadType pt) {
        String channels = codec.substring(codec.indexOf(":") + 1); // The portion of the string after the ':'
        return channels.contains(Integer.toString(pt.getChannels()));
    }

    /**
     * Configured codec path. The core's payload types are ordered by uiConfigCodecs, and each is
     * enabled only if some list entry matches it by the same rules as codecMatches. The array then
     * goes back to the core. uiConfigCodecs must be non-null, which applyUiConfigs checks before
     * calling.
     */
    private void applyUiConfigCodecs() {

        PayloadType[] ptArray = CallManager.getCore().getAudioPayloadTypes();
        ptArray = sortCodecsByUiConfig(ptArray);

        for(int i = 0; i < ptArray.length; i++){
            PayloadType pt = ptArray[i];
            if (isCodecInUiConfig(pt)) {
                Logger.info("Allowed audio codec", "Name: " + pt.getMimeType() + ", Clock rate: " + pt.getClockRate() + ", Channels: " + pt.getChannels());
                pt.enable(true);
            }
            else
                pt.enable(false);
        }

        CallManager.getCore().setAudioPayloadTypes(ptArray);
    }

    /**
     * Reads MOBILE_ENABLED_CODEC_LIST_AUDIO and returns its usable entries: null when the key is
     * missing or anything throws, otherwise a list that may be empty. Commas are the separator if
     * any comma is present, spaces otherwise. Each token is trimmed and kept only if it is
     * non-empty, is not the text null, and matches some current payload type. Example: opus, G729,
     * foo gives [opus, G729] when the core offers both and nothing matches foo.
     */
    private ArrayList<String> parseAudioCodecList() {
        try {
            String codecs = UserSession.getUiConfig("MOBILE_ENABLED_CODEC_LIST_AUDIO", null);
            if (codecs != null )
                Logger.info("Audio codecs UIConfig",codecs);
            ArrayList<String> codecArray = null;
            if (codecs == null) {
                return codecArray;
            }

            codecArray = new ArrayList<>();
            String delim = " ";
            if (codecs.contains(",")) delim = ",";
            StringTokenizer st = new StringTokenizer(codecs, delim);
            while (st.hasMoreTokens()) {
                String codec = st.nextToken();
                codec = codec.trim();
                if (!codec.equals("") && !codec.equalsIgnoreCase("null") && matchesAnyCodec(codec, CallManager.getCore().getAudioPayloadTypes())) {
                    codecArray.add(codec);
                }
            }
            return codecArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the carrier list with the configured names, trimmed and lowercased, split on commas
     * if any appear and on spaces otherwise. Example: Alpha, Beta gives [alpha, beta].
     */
    private void parseMmsCarriers(String mms_carriers) {
        mmsCarriers.clear();
        String delims = " ";
        if (mms_carriers.contains(",")) {
            delims = ",";
        }

        StringTokenizer st = new StringTokenizer(mms_carriers, delims);
        while (st.hasMoreTokens()) {
            String carrier = st.nextToken();
            carrier = carrier.trim();
            mmsCarriers.add(carrier.toLowerCase());
        }

        Logger.info("User", "Supported MMS Carriers: " + mmsCarriers.toString());
    }

    /**
     * Case-insensitive membership test, since the stored names are lowercase and the number's
     * carrier is lowered too. An empty carrier list means no carrier is supported. The number's
     * carrier must be non-null.
     */
    public boolean isSupportedMmsCarrier(AccountInfo number) {
        if (mmsCarriers.isEmpty()){
            return false;
        }

        return mmsCarriers.contains(number.getCarrier().toLowerCase());
    }

    /**
     * Asks the server to create a SIP device for the user, passing whether this screen counts as a
     * tablet. Success finishes the login without calling applyUserDevices; failure shows the login
     * error.
     */
    private void createUserDevice(final Context c) {
        AssistantRequests.makeUserDevice(c, UserSession.instance.apiBaseUrl, new AuthManager.SuccessHandler() {
            @Override
            public void handleSuccess(String s, int a, final Object obj) {
                Logger.info("User", "makeUserDevice response: " + s);
                try {
                    LoginActivity.getInstance().finishLogin(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new AuthManager.ErrorHandler() {
            @Override
            public void handleError(VolleyError volleyError, int i, final Object obj) {
                try {
                    LoginActivity.getInstance().showLoginError(false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new AuthManager.ResponseInterceptor() {
            @Override
            public void intercept(NetworkResponse networkResponse, int i, final Object obj) {

            }
        },
        isTablet(LoginActivity.getInstance()));
    }

    /**
     * Reads the first device in the list into the SIP fields, then finishes the login. JSON errors
     * inside the inner try are reported as API events, and the login still finishes with whatever
     * fields were set. Any other exception, such as a non-numeric expires value or an aor without
     * @, skips finishLogin and shows the login error instead.
     */
    private void applyUserDevices(ApiObject ao, final boolean rm, Context c) {

        try {
            if (ao.size() > 0) {
                JsonResponse userDevice = ao.getJsonResponse(0);

                try {
                    // Full name falls back from sub_fullname to subscriber_name, then to empty.
                    if (userDevice.has("sub_fullname")) {
                        UserSession.instance.subscriberFullName = userDevice.getString("sub_fullname");
                    } else if (userDevice.has("subscriber_name")) {
                        UserSession.instance.subscriberFullName = userDevice.getString("subscriber_name");
                    } else {
                        UserSession.instance.subscriberFullName = "";
                    }

                    // Example: sip:1001@host gives parts [1001, host], and parts[1] becomes
                    // aorDomain.
                    String[] parts = userDevice.getString("aor").replace("sip:","").split("@");

                    // The SIP user name is aor_user plus a postfix: the configured tablet or
                    // mobile postfix if set, otherwise t or m. Example: aor_user 1001 on a phone
                    // with no postfix gives 1001m.
                    if (UserSession.isTablet(LoginActivity.getInstance())) {
                        UserSession.instance.sipUsername = userDevice.getString("aor_user") + (UserSession.instance.tabletLoginDevicePostfix.equals("") ? "t" : UserSession.instance.tabletLoginDevicePostfix);
                    } else {
                        UserSession.instance.sipUsername = userDevice.getString("aor_user") + (UserSession.instance.loginDevicePostfix.equals("") ? "m" : UserSession.instance.loginDevicePostfix);
                    }

                    Logger.info("Postfix", UserSession.instance.sipUsername);

                    UserSession.instance.aorDomain = parts[1];

                    UserSession.instance.authenticationKey = userDevice.getString("authentication_key");

                    if (userDevice.has("call_processing_rule")) {
                        String rule = userDevice.getString("call_processing_rule");

                        // SRTP spellings are tested before SoRTP ones. A rule with neither leaves
                        // srtpMode at its current value, off by default.
                        if (rule.contains("SRTP") || rule.contains("srtp")) {
                            UserSession.instance.srtpMode = UserSession.srtpModeSrtp;
                        } else if (rule.contains("SoRTP") || rule.contains("sortp") || rule.contains("SORTP")) {
                            UserSession.instance.srtpMode = UserSession.srtpModeSortp;

                        }
                    }

                    // Capped to 30 seconds
                    if (userDevice.has("expires")) {
                        String expires = userDevice.getString("expires");
                        // Example: 3600 gives 30, and 20 stays 20.
                        UserSession.instance.registrationExpires = Math.min(Integer.parseInt(expires), 30);
                    }

                } catch (JsonException e) {
                    ApiManager.onApiEvent("Error encountered: " + e.getClass().getName());
                    e.printStackTrace();
                }
            }

            try {
                // Also runs after an inner JsonException or for an empty list, so the login
                // completes with default SIP fields in those cases.
                LoginActivity.getInstance().finishLogin(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                LoginActivity.getInstance().showLoginError(rm, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles the OAuth token reply. A null reply shows the login error, and an mfa value of
     * mfa_required hands the parsed reply to the login screen and stops. Otherwise both tokens are
     * stored in ApiManager. They are accepted if the reply is marked legacy or carries a non-empty
     * scope, after which the subscriber is fetched; a reply with neither ends in the login error.
     */
    private void handleAccessTokenResponse(final Context c, String s, final boolean rm, final boolean sso) {
        if (s == null) {

            try {
                Logger.info("GetAccessTokenTask","Return value is NULL");
                LoginActivity.getInstance().showLoginError(rm, sso);
            } catch (Exception e) {
                e.printStackTrace();
            }


            return;
        }
        JsonResponse json = null;
        try {
            json = new JsonResponse(s);

            if (json.has("mfa")) {
                String mfa = json.getString("mfa");
                if (mfa.equals("mfa_required")) {
                    try {
                        LoginActivity.getInstance().onMfaReturned(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // A parse failure is only printed here and leaves json null, so the next block fails
            // on its first call and shows the login error.
            e.printStackTrace();
        }

        try {
            //extract access token and refresh token
            //if nonexistent, we need to show error
            ApiManager.accessToken = json.getString("access_token");
            ApiManager.refreshToken = json.getString("refresh_token");

            //if "legacy" is in the response json and it is TRUE then this is legacy style response
            if (json.has("legacy") && json.getBoolean("legacy")) {
                String accessToken = json.getString("access_token");
                String refreshToken = json.getString("refresh_token");
                ApiManager.accessToken = accessToken;
                ApiManager.refreshToken = refreshToken;
            } else if (!json.has("scope") || "".equals(json.getOptionalString("scope"))) {  //if scope is not present, we then must just throw our own error for them
                // Thrown only to reach the catch below, which shows the login error.
                throw new Exception("legacyLoginError");
            }

            fetchSubscriber(c, rm);

        } catch (Exception e) {
            e.printStackTrace();
            try {

                LoginActivity.getInstance().showLoginError(rm, sso);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Puts the saved tokens into ApiManager and tests them with a subscriber request. On success
     * that reply feeds applySubscriberInfo directly and the token step is skipped. Any error,
     * whatever its cause, falls back to refreshAccessToken: a new OAuth token is requested when a
     * password was given, and otherwise the same tokens are stored again and the subscriber is
     * fetched again.
     */
    private void validateStoredTokens(final Context c, final boolean rm, final String accessToken, final String refreshToken, final String password) {
        ApiManager.accessToken = accessToken;
        ApiManager.refreshToken = refreshToken;

        AssistantRequests.fetchSubscriber(c, UserSession.instance.apiBaseUrl, new AuthManager.SuccessHandler() {
            @Override
            public void handleSuccess(String s, int a, final Object obj) {
                Logger.info("User", "Saved access + refresh tokens were still valid -- continuing");
                //Found this access and refresh tokens to still be valid! Just get ui configs and then continue logging in
                applySubscriberInfo(c, s, rm);
            }
        }, new AuthManager.ErrorHandler() {
            @Override
            public void handleError(VolleyError volleyError, int i, final Object obj) {
                Logger.error("User", "Access + refresh tokens are no longer valid -- getting new ones");
                refreshAccessToken(password != null, accessToken, refreshToken, c, rm);
            }
        }, new AuthManager.ResponseInterceptor() {
            @Override
            public void intercept(NetworkResponse networkResponse, int i, final Object obj) {

            }
        });
    }

    /**
     * Subscriber request made once tokens are in place. Success continues at applySubscriberInfo,
     * a Volley error shows the login error, and a null error is ignored.
     */
    private void fetchSubscriber(final Context c, final boolean rm) {
        AssistantRequests.fetchSubscriber(c, UserSession.instance.apiBaseUrl, new AuthManager.SuccessHandler() {
            @Override
            public void handleSuccess(String s, int a, final Object obj) {
                //applying user devices (or creating user devices if none are created already)
                //occurs after the ui configs are saved

                applySubscriberInfo(c, s, rm);
            }
        }, new AuthManager.ErrorHandler() {
            @Override
            public void handleError(VolleyError volleyError, int i, final Object obj) {
                if (volleyError == null ) return;
                //first check whether the response headers are null
                if (volleyError.networkResponse != null && volleyError.networkResponse.headers != null) {
                    Logger.error("Volley Error getSubscriber",volleyError.getMessage() + " " + volleyError.networkResponse.headers.toString());
                } else if (volleyError.getMessage() != null) {
                    Logger.error("Volley error getSubscriber",volleyError.getMessage());
                }
                try {
                    LoginActivity.getInstance().showLoginError(rm, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new AuthManager.ResponseInterceptor() {
            @Override
            public void intercept(NetworkResponse networkResponse, int i, final Object obj) {

            }
        });
    }

    /**
     * Fetches the UI config list. On success it applies the list and then starts fetchAllConfigs,
     * in that order, because fetchAllConfigs reads MOBILE_ANDROID_ENABLED and the device postfixes
     * from it. On error the login error is shown and the chain stops.
     */
    private void loadUiConfigs(final Context c, final boolean rm) {
        AssistantRequests.fetchUiConfigs(c, UserSession.instance.apiBaseUrl, new AuthManager.SuccessHandler() {
            @Override
            public void handleSuccess(String s, int a, final Object obj) {
                applyUiConfigs(s, rm);
                fetchAllConfigs(c, rm);
            }
        }, new AuthManager.ErrorHandler() {
            @Override
            public void handleError(VolleyError volleyError, int i, final Object obj) {
                if (volleyError == null ) return;
                //first check whether the response headers are null
                if (volleyError.networkResponse != null && volleyError.networkResponse.headers != null) {
                    Logger.error("Volley Error getUiConfigs",volleyError.getMessage() + " " + volleyError.networkResponse.headers.toString());
                } else if (volleyError.getMessage() != null) {
                    Logger.error("Volley error getUiConfigs",volleyError.getMessage());
                }

                try {
                    LoginActivity.getInstance().showLoginError(rm, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new AuthManager.ResponseInterceptor() {
            @Override
            public void intercept(NetworkResponse networkResponse, int i, final Object obj) {

            }
        });
    }

    /**
     * Get the hashed gravatar url using the md5 hash of the email
     *
     * @return the gravatar url or empty string if no email
     */
    public String getGravatarUrl() {
        if (email != null && email.length() > 0) {
            String hashedEmail = email;
            // Anything from the first semicolon on is dropped before hashing, so a;b hashes only
            // a.
            if (email.contains(";"))
                hashedEmail = email.substring(0, email.indexOf(";"));

            // The hash comes from Contact.md5Hex. The d=mp query asks Gravatar for its default
            // placeholder image when the hash has no avatar.
            String url = "https://www.gravatar.com/avatar/" +
                    Contact.md5Hex(hashedEmail);

            url += "?d=mp";

            return url;
        }
        return "";
    }

    /**
     * Parses apiVersion after its first nine characters, cut at any hyphen, as major.minor with an
     * optional patch. It returns true only when major is at most 40, minor at most 1 and patch
     * below 4, each tested separately. Example: a remainder of 40.1.3 gives true, 40.1.4 gives
     * false, and 39.5 gives false because minor 5 exceeds 1. A short string or a part that is not
     * a number ends in the catch and gives false.
     */
    public static boolean isOldServerVersion() {
        try {
            String version = UserSession.instance.apiVersion.substring(9);

            if (version.contains("-"))
                version = version.substring(0, version.indexOf("-"));

            String[] versionArray = version.split("[.]");

            int majorApiVersion = Integer.parseInt(versionArray[0]);
            int minorApiVersion = Integer.parseInt(versionArray[1]);
            int patchVersion = 0;

            if (versionArray.length == 3)
                patchVersion = Integer.parseInt(versionArray[2]);

            if (majorApiVersion <= 40 && minorApiVersion <= 1 && patchVersion < 4)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isApiVersionFortyOnePlus() {
        // Logs, then returns whether the major version is 41 or more. An unloaded version reads as
        // 0, so this is false until the version lookup succeeds.
        Logger.info("ApiVersionFortyOnePlus", "" + (UserSession.instance.getMajorApiVersion() >= 41));
        return UserSession.instance != null && UserSession.instance.getMajorApiVersion() >= 41;
    }

    public static String getUserAddress() {
        if (UserSession.instance != null) return UserSession.instance.userAddress;
        return null;
    }

    /**
     * Takes the text between the first space and the first dot. Example: x 41.2 gives 41. Empty
     * apiVersion gives 0. With no space the cut starts at index 0, and text there that is not a
     * number throws NumberFormatException to the caller.
     */
    public int getMajorApiVersion() {
        if ("".equals(apiVersion)) return 0;
        String majorVersion = apiVersion.substring(apiVersion.indexOf(' ') + 1, apiVersion.indexOf('.'));
        Logger.info("Major API Version", majorVersion);
        return Integer.parseInt(majorVersion);
    }

    public static int getChatTitleResId() {
        // Picks the chat-and-SMS title once any SMS number has been loaded, and the plain chat
        // title otherwise.
        return UserSession.instance.allSmsNumbers.size() > 0 ? R.string.title_chat_and_sms : R.string.title_chat;
    }

    /**
     * Ends the session. It keeps a chosen set of preferences across the wipe, resets session
     * services, forgets the SIP config and tokens, and replaces the static instance with a blank
     * one. If the encrypted preferences cannot be opened, sp stays null and the encrypted steps
     * are skipped. References to the old instance held elsewhere keep its values.
     */
    public void logout(Context c, boolean rm) {
        SharedPreferences sp = null;
        String password = "";

        // Get user's encrypted shared preferences and try stored password
        try {
            sp = PrefsHelper.getEncryptedPrefs(c);
            password = PrefsHelper.getStringSafe(sp, c.getString(R.string.user_preferences_password), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get user's unencrypted shared preferences and store stored username
        String username = null;
        String mobileNumber = null;
        int version = 0;
        String loginType = null;
        boolean gravitarPerm = false;
        boolean contactsPerm = false;
        boolean shownContactsPromt = false;
        boolean shownMlpDialog = false;
        SharedPreferences.Editor editor;

        SharedPreferences sp2 = c.getSharedPreferences(c.getString(
                R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        // Values to carry over are read before clearing. Absent keys come back as null, 0 or false
        // and are written back as such, and putting a null string removes that key.
        username = PrefsHelper.getStringSafe(sp2, (c.getString(R.string.user_preferences_username)), null);
        mobileNumber = PrefsHelper.getStringSafe(sp2, "mobile number", null);
        version = PrefsHelper.getIntSafe(sp2, "API Version", 0);
        loginType = PrefsHelper.getStringSafe(sp2, "login_type", null);
        gravitarPerm = PrefsHelper.getBooleanSafe(sp2, "Gravitar Permission", false);
        contactsPerm = PrefsHelper.getBooleanSafe(sp2,"Phone Contacts Permission" , false);
        shownContactsPromt = PrefsHelper.getBooleanSafe(sp2,"contacts_perm_shown" , false);
        shownMlpDialog = PrefsHelper.getBooleanSafe(sp2,"accepted_mlp_dialog" , false);

        // Clear out unencrypted shared preferences
        editor = sp2.edit();
        // Android applies clear() before any puts on the same editor, whatever the call order, so
        // the values put below survive the wipe.
        editor.clear();

        // Clear host name and store current username and last password
        if (sp != null) {
            // Writing null removes the hostname key from the encrypted preferences; the log line
            // shows the value read back afterwards.
            sp.edit().putString(c.getString(R.string.user_preferences_hostname), null).apply();
            Logger.info("Host name reset", PrefsHelper.getStringSafe(sp, c.getString(R.string.user_preferences_hostname),null));
        }
        editor.putString(c.getString(R.string.user_preferences_username), username);
        // If remember me was checked then also store the last password
        if (rm && sp != null) {
            // The encrypted preferences are not cleared here; with rm set, the password read above
            // is written back.
            sp.edit().putString(c.getString(R.string.user_preferences_password), password).apply();
        }
        editor.putString("mobile number", mobileNumber);
        editor.putInt("API Version", version);
        editor.putString("login_type", loginType);
        editor.putBoolean("Gravitar Permission", gravitarPerm);
        editor.putBoolean("Phone Contacts Permission", contactsPerm);
        editor.putBoolean("contacts_perm_shown", shownContactsPromt);
        editor.putBoolean("accepted_mlp_dialog", shownMlpDialog);
        // Commit changes
        editor.apply();

        UserSession.resetSessionServices();
        // the SIP device of this account is no longer registered
        AssistantRequests.clearSipConfig();
        // nor do its tokens stay in memory
        ApiManager.accessToken = "";
        ApiManager.refreshToken = "";

        // The blank instance holds only defaults. The static uiConfigs list is not part of it and
        // keeps the last loaded configs.
        instance = new UserSession();
    }

    /**
     * True if any configured entry matches the payload by the rules of codecMatches: plain entries
     * by MIME type substring, colon entries also by clock rate or channel count. uiConfigCodecs
     * must be non-null for the loop.
     */
    private boolean isCodecInUiConfig(PayloadType pt) {
        for (String s : UserSession.instance.uiConfigCodecs) {
            if (s.contains(":")) {
                if (containsIgnoreCase(s, pt.getMimeType()) && (containsIgnoreCase(s, Integer.toString(pt.getClockRate())) || matchesChannels(s, pt))) {
                    return true;
                }
                continue;
            }
            if (containsIgnoreCase(s, pt.getMimeType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a login. This object becomes the static instance at once, so the static getters and
     * every later callback in the chain work on it. It records the credentials, device id and app
     * version, then requests the license. The license reply is parsed, the client credentials are
     * saved and the stored tokens are checked. A SecurityException during setup shows the login
     * error and sends no request.
     */
    public UserSession(final String username, final String password, final String serverName, final String accessToken, final String refreshToken, final LoginActivity a, final boolean rm) throws InvalidParameterException {
        final Context c = a;
        try {
            // Store the properties
            instance = this;
            this.username = username;
            this.password = password;
            this.serverName = serverName;
            if (serverName != null) {
                Logger.info("Server name", serverName);
            }

            if (!"1".equals(password)) {
                SharedPreferences sp3 = a.getSharedPreferences(a.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor edit3 = sp3.edit();
                edit3.putString("last_used_password", password);
                edit3.apply();
            }

            // Store the device ID, falling back to the Android ID
            try {
                // This can crash if phone permissions are off
                TelephonyManager telephonyManager = (TelephonyManager) a.getSystemService(
                        Context.TELEPHONY_SERVICE);
                // A null id from the telephony service also selects the Android ID, not only an
                // exception.
                if (telephonyManager.getDeviceId() != null) {
                    UserSession.instance.deviceId = telephonyManager.getDeviceId();
                } else {
                    UserSession.instance.deviceId = Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            } catch (Exception e) {
                UserSession.instance.deviceId = Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            // Update the version of the app
            try {
                UserSession.instance.versionName = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
                UserSession.instance.versionCode = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("User", "Error retrieving application version name and code.");
                e.printStackTrace();
                // Without package info the app exits with status -1 instead of continuing with
                // empty version fields.
                System.exit(-1);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            a.showLoginError(rm, false);
            return;
        }

        // Sent only after setup succeeded. The interceptor just logs the raw status code and
        // headers of the reply.
        AssistantRequests.fetchLicense(a, new AuthManager.SuccessHandler() {
            @Override
            public void handleSuccess(String s, int a, final Object obj) {
                // Must run before validateStoredTokens, because the token check is sent to the
                // apiBaseUrl it sets.
                applyServerConfig(s, c);
                try {
                    LoginActivity.getInstance().saveClientCredentials(new JsonResponse(s));
                } catch (Exception e ) {
                    e.printStackTrace();
                }
                validateStoredTokens(c, rm, accessToken, refreshToken, password);
            }
        }, new AuthManager.ErrorHandler() {
            @Override
            public void handleError(VolleyError volleyError,int error, final Object obj) {
                if (volleyError == null ) return;
                // Errors without a network response return silently, so the login screen gets no
                // error call in that case.
                if (volleyError.networkResponse == null ) return;
                //first check whether the response headers are null
                if (volleyError.networkResponse.headers != null) {
                    Logger.error("Volley Error getLicenseTask",volleyError.getMessage() + " " + volleyError.networkResponse.headers.toString());
                } else if (volleyError.getMessage() != null ) {
                    Logger.error("Volley error getLicenseTask",volleyError.getMessage());
                }

                try {
                    LoginActivity.getInstance().showLoginError(rm, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new AuthManager.ResponseInterceptor() {
            @Override
            public void intercept(NetworkResponse networkResponse, int code, final Object obj) {
                if (networkResponse != null ) {
                    Map<String, String> headers = networkResponse.headers;
                    Logger.info("User", "getLicenseTask response code: " + networkResponse.statusCode + ", headers: " + (headers != null ? headers.toString() : "null headers"));
                }
            }
        });
    }

    public String getApiBaseUrl() {
        return this.apiBaseUrl;
    }

    /**
     * Joins first and last name with a space, reversed when MOBILE_REVERSE_NAME_DISPLAY_ORDER is
     * on; an empty part still leaves the space.
     */
    public static String getDisplayName() {

        String displayName;
        if (UserSession.getBooleanConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false)) {
            displayName = UserSession.getLastName() + " " + UserSession.getFirstName();
        } else {
            displayName = UserSession.getFirstName() + " " + UserSession.getLastName();
        }
        return displayName;
    }

    /**
     * First letter of each non-empty name part, in display order. Example: names starting with A
     * and B give AB, or BA when reversed; a missing last name gives just A.
     */
    public static String getInitials() {
        String displayName = "";
        if (UserSession.getBooleanConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false)) {
            if (!"" .equals(UserSession.getLastName())) {
                displayName += UserSession.getLastName().substring(0, 1);
            }
            if (!"".equals(UserSession.getFirstName())) {
                displayName += UserSession.getFirstName().substring(0, 1);
            }
        } else {
            if (!"".equals(UserSession.getFirstName())) {
                displayName += UserSession.getFirstName().substring(0, 1);
            }
            if (!"".equals(UserSession.getLastName())) {
                displayName += UserSession.getLastName().substring(0, 1);
            }
        }
        return displayName;
    }


    /**
     * The static getters read the current instance and return null only if it is null. After
     * logout they return the blank instance's empty strings.
     */
    public static String getClientSecret() {
        return UserSession.instance != null ? UserSession.instance.clientSecret : null;
    }

    public static String getClientId() {
        return UserSession.instance != null ? UserSession.instance.clientId : null;
    }

    public static String getCurrentApiBaseUrl() {
        return instance != null ? instance.apiBaseUrl : null;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public static String getDialPlan() {
        return UserSession.instance != null ? UserSession.instance.dialPlan : null;
    }

    public static String getDomain() {
        return UserSession.instance != null ? UserSession.instance.domain : null;
    }

    public static String getEmail() {
        return UserSession.instance != null ? UserSession.instance.email : null;
    }

    public static String getUserId() {
        return UserSession.instance != null ? UserSession.instance.userId : null;
    }

    public static String getFirstName() {
        return UserSession.instance != null ? UserSession.instance.firstName : null;
    }

    public ArrayList<AccountInfo> getAllSmsNumbers() {
        // Returns the live list itself; parseSmsNumbers appends to the same list.
        return allSmsNumbers;
    }
    public static String getLastName() {
        return UserSession.instance != null ? UserSession.instance.lastName : null;
    }

    public static String getPassword() {
        return UserSession.instance != null ? UserSession.instance.password : null;
    }

    public static String getServerName() {
        return UserSession.instance != null ? UserSession.instance.serverName : null;
    }

    public static String getUsername() {
        return UserSession.instance != null ? UserSession.instance.username : null;
    }

    public static boolean isChatEnabled() {
        // Chat is on unless UI config turns it off; before configs load the default true applies.
        return getBooleanConfig("MOBILE_ANDROID_CHAT_ENABLED", true);
    }

    public static String getMessageText(){
        return UserSession.instance != null ? UserSession.instance.message : null;
    }

    public String getApiVersion() {
        if (UserSession.instance != null ) {
            return UserSession.instance.apiVersion;
        } else {
            return null;
        }
    }

    public static void setEmail(String email) {
        // The static setters write into the current instance, which must be non-null.
        UserSession.instance.email = email;
    }

    public static void setFirstName(String firstName) {
        UserSession.instance.firstName = firstName;
    }

    public static void setLastName(String lastName) {
        UserSession.instance.lastName = lastName;
    }

    public String getAorDomain() { return aorDomain;}

    public static void setMessage(String message) {
        UserSession.instance.message = message;
    }

    /**
     * Linear search over the config list that returns the value of the first entry whose
     * config_name equals the key. An entry that fails to read is reported and skipped. A missing
     * key or an unloaded list gives defaultVal. PORTAL_LEGACY_WINDOW_BEHAVIOR is limited to
     * force_reset, warn or silent, and any other value, such as WARN in capitals, becomes
     * force_reset.
     */
    public static String getUiConfig(String uiConfigKey, String defaultVal) {
        if (UserSession.uiConfigs == null) {
            return defaultVal;
        }

        for (int a = 0; a < UserSession.uiConfigs.size(); a++ ) {
            try {
                if (UserSession.uiConfigs.get(a).getString("config_name").contentEquals(uiConfigKey)) {
                    if ("PORTAL_LEGACY_WINDOW_BEHAVIOR".equals(uiConfigKey)) {
                        ArrayList<String> legacyWindowBehaviors = new ArrayList<>(3);
                        legacyWindowBehaviors.add("force_reset");
                        legacyWindowBehaviors.add("warn");
                        legacyWindowBehaviors.add("silent");

                        String returnValue = UserSession.uiConfigs.getJsonResponse(a).getString("config_value");
                        return legacyWindowBehaviors.contains(returnValue) ?
                                returnValue : "force_reset";
                    } else {
                        return UserSession.uiConfigs.getJsonResponse(a).getString("config_value");
                    }
                }
            } catch (JsonException e) {
                ApiManager.onApiEvent("Error encountered: " + e.getClass().getName());
                e.printStackTrace();
            }
        }

        return defaultVal;
    }

    /**
     * Same first-match search as getUiConfig, with the value passed through parseBooleanString. A
     * present key whose value is not in the true list gives false rather than defaultVal, so no
     * under a default of true returns false.
     */
    public static boolean getBooleanConfig(String uiConfigKey, boolean defaultVal) {

        if (UserSession.uiConfigs == null) {
            return defaultVal;
        }

        for (int a = 0; a < UserSession.uiConfigs.size(); a++ ) {
            try {
                if (UserSession.uiConfigs.get(a).getString("config_name").contentEquals(uiConfigKey)) {

                    if (UserSession.uiConfigs.get(a).getString("config_name").equals("MOBILE_ANDROID_ENABLED")) {
                        Logger.info("CheckBoolUIConfig", "found MOBILE_ANDROID_ENABLED");
                    }

                    return parseBooleanString(UserSession.uiConfigs.get(a).getString("config_value"));
                }
            } catch (JsonException e) {
                ApiManager.onApiEvent("Error encountered: " + e.getClass().getName());
                e.printStackTrace();
            }
        }

        return defaultVal;
    }

    /**
     * Case-insensitive: yes, y, true, t, on and 1 give true. null, empty and everything else,
     * including 2 or enabled, give false.
     */
    public static boolean parseBooleanString(String configVal) {
        boolean config = false;

        if (configVal!= null && !configVal.equals("") &&
                (configVal.equalsIgnoreCase("yes") || configVal.equalsIgnoreCase("y") || configVal.equalsIgnoreCase("true") ||
                        configVal.equalsIgnoreCase("t") || configVal.equalsIgnoreCase("on") || configVal.equalsIgnoreCase("1") ))  {
            config = true;
        }

        return config;
    }

    /**
     * Turns each entry of the SMS number reply into an AccountInfo and appends it to
     * allSmsNumbers. Entries whose mmsCapable is true are also added to mmsNumbers unless an equal
     * one is already there. The loop sits inside one try, so the first entry that fails to read
     * stops the rest, and the numbers added before it stay.
     */
    private void parseSmsNumbers(String s) {
        try {
            ApiObject smsNumbers = new ApiObject(s);
            for (int i = 0; i < smsNumbers.size(); i++) {
                JsonResponse chatNumberJson = smsNumbers.get(i);

                AccountInfo accountInfo;
                // The MMS-capable argument is true if either mmsCapable or groupMMSCapable is the
                // text true. The group flag alone sets the last argument.
                accountInfo = new AccountInfo(
                        chatNumberJson.getString("number"),
                        chatNumberJson.getString("application"),
                        chatNumberJson.getString("domain"),
                        chatNumberJson.getString("dest"),
                        chatNumberJson.getString("carrier"),
                        (chatNumberJson.has("mmsCapable") && chatNumberJson.getString("mmsCapable").equals("true")) ||
                                (chatNumberJson.has("groupMMSCapable") && chatNumberJson.getString("groupMMSCapable").equals("true")),
                        chatNumberJson.has("groupMMSCapable") && chatNumberJson.getString("groupMMSCapable").equals("true"));

                UserSession.instance.allSmsNumbers.add(accountInfo);

                Logger.info("SMS Number Obj", chatNumberJson.toString());

                // Here mmsCapable is read with getBoolean, so a number flagged only by
                // groupMMSCapable is marked MMS-capable above but is not added to mmsNumbers.
                if (chatNumberJson.has("mmsCapable") && chatNumberJson.getBoolean("mmsCapable") && !instance.mmsNumbers.contains(accountInfo)) {
                    instance.mmsNumbers.add(accountInfo);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ApiManager.onApiEvent("Error encountered: " + e.getClass().getName());
            Logger.error("User", "General exception in GetUIConfigsTask");
        }
    }

    /**
     * Calls the reset, count update, publish, clear and release hooks of the call record,
     * voicemail, contact and answering-rule helpers in that order. It then clears the chat
     * screen's conversations only if that screen exists. logout calls it before dropping tokens
     * and the instance.
     */
    public static void resetSessionServices() {
        CallRecord.resetState();
        VoicemailHelper.updateCounts();
        ServerContact.publishContacts();
        LocalContact.clearAll();
        AnsweringRuleHelper.getInstance(null).release();

        ChatAndSMSFragment candSMSfragment = ChatAndSMSFragment.getInstance();

        if (candSMSfragment != null)
            candSMSfragment.clearConversations();
    }

    /**
     * Resets the stored state of the contact, chat and call history screens.
     */
    public static void resetChatState() {
        ContactFragment.resetState();
        ChatAndSMSFragment.resetState();
        CallHistoryFragment.resetState();
    }

    /**
     * Treats a screen as a tablet when its diagonal, from the pixel counts divided by the x and y
     * dpi, is at least 7.8 inches. Example: 1200 by 1920 pixels at 240 dpi is 5 by 8 inches, about
     * 9.4 diagonal, so true. A null activity gives false.
     */
    public static boolean isTablet(Activity activity) {
        if (activity == null)
            return false;

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float xInches = metrics.widthPixels/metrics.xdpi;
        float yInches = metrics.heightPixels/metrics.ydpi;
        double diagonalInches = Math.sqrt(Math.pow(xInches, 2.0) + Math.pow(yInches, 2.0));
        return diagonalInches >= 7.8;
    }
}
