/*
 * Sends blocking HTTP requests and returns the reply text, using the host and tokens held in
 * shared static fields. Object/action calls build a form query with objectQuery and pass it to
 * requestApiWithRetry. That method calls requestApi and, if it fails, tries once more, getting new
 * tokens first when the failure was a 401. requestApi opens one connection per call, writes the
 * status into the caller's IdHolder and reads the body through readAll. baseUrl and the tokens
 * must be set before any request, as CallDataStore.loadUser does after a cold start.
 */
package app.api;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.auth.AuthManager;
import app.auth.IdHolder;
import app.calls.Contact;
import app.calls.UserSession;
import json.JsonException;
import json.JsonResponse;
import logging.AudioRecorder;
import logging.Logger;

/**
 * Blocking requests to the PBX API (ns-api), for use off the main thread. Like AuthManager's
 * Volley requests they are form POSTs with the bearer token, the app's User-Agent and an Accept
 * of any type; the reply body is returned as it is.
 */
public class ApiManager {

    private static final String TAG = "ApiManager";

    /** "https://" + the API host; the API itself is under "/ns-api/". */
    public static String baseUrl = "";
    /**
     * Sent as the bearer token on every request and replaced by refreshAccessToken. Being static,
     * it is shared by every thread that makes requests.
     */
    public static String accessToken = "";
    /**
     * Used only to get a new access token after a 401. It is overwritten with the token the
     * refresh returns.
     */
    public static String refreshToken = "";
    /** The index of the user's active greeting (the subscriber's vmail_greeting). */
    public static int defaultGreetingIndex = 0;

    /** Logs a step of the session set-up or an error met while parsing a reply. */
    public static void onApiEvent(String event) {
        Logger.info(TAG, event);
    }

    /** The hex MD5 of a string, as used for chat session ids. */
    public static String hashToHex(String s) {
        // Delegates to Contact.md5Hex, so ids built here and there match.
        return Contact.md5Hex(s);
    }

    /**
     * One request: a POST of the form query, or a GET with it appended. The status code goes into
     * status; a status of 400 or more throws.
     */
    public static String requestApi(String url, String query, IdHolder status, int connectTimeout, int readTimeout,
                                    boolean post, String userAgent) throws IOException {
        // Reset first, so that a failure before any reply, such as a connect timeout, leaves -1. A
        // caller then cannot mistake an earlier code for this request's status.
        status.value = -1;
        // A GET with a non-empty query gets it appended after a '?'; a POST or an empty query uses
        // the URL as given. For example, a GET of ".../x" with "a=1" opens ".../x?a=1".
        HttpURLConnection con = (HttpURLConnection) new URL(post || query.isEmpty() ? url : url + "?" + query).openConnection();
        try {
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            // The token is read at each call, so a refresh between the first attempt and the retry
            // takes effect.
            con.setRequestProperty("Authorization", "Bearer " + accessToken);
            con.setRequestProperty("User-Agent", userAgent);
            con.setRequestProperty("Accept", "*/*");
            if (post) {
                con.setRequestMethod("POST");
                // setDoOutput must come before getOutputStream. The body is the query as UTF-8,
                // which matches the charset named in the content type.
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream os = con.getOutputStream()) {
                    os.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            status.value = con.getResponseCode();
            // Error replies throw instead of returning their body; the status stays in the holder
            // for the caller to check.
            if (status.value >= 400) {
                throw new IOException("HTTP " + status.value + " from " + url);
            }
            return readAll(con.getInputStream());
        } finally {
            // Runs whether the body was read or an exception was thrown, so every connection is
            // closed.
            con.disconnect();
        }
    }

    /**
     * A POST that is sent a second time when it fails; a 401 first gets a new access token with
     * the refresh token.
     */
    public static String requestApiWithRetry(String url, String query, IdHolder status, String userAgent) throws IOException {
        try {
            // The timeouts are in milliseconds: 12 s to connect and 40 s to read.
            return requestApi(url, query, status, 12000, 40000, true, userAgent);
        } catch (IOException e) {
            Logger.error(TAG, "Request failed, retrying: " + e.getMessage());
            // Only a 401 triggers a token refresh; any other failure, including a timeout that
            // leaves status -1, is simply sent again. An exception from the second attempt goes to
            // the caller.
            if (status.value == 401) refreshAccessToken(userAgent);
            return requestApi(url, query, status, 12000, 40000, true, userAgent);
        }
    }

    /** An object/action read or update on the API, such as version/version; the reply as JSON. */
    public static JsonResponse requestJsonWithRetry(String object, String action, String params, String userAgent)
            throws IOException, JsonException {
        // A fresh holder is passed, so the caller never sees the status. The declared
        // JsonException can only come from parsing the reply.
        return new JsonResponse(requestApiWithRetry(baseUrl + "/ns-api/", objectQuery(object, action, params), new IdHolder(-1), userAgent));
    }

    /** An object/action request whose reply is not needed; failures are logged. */
    public static String requestObjectWithRetry(String object, String action, String params, String userAgent) {
        try {
            // Returns null when both attempts fail, so callers must check for null before using
            // the reply.
            return requestApiWithRetry(baseUrl + "/ns-api/", objectQuery(object, action, params), new IdHolder(-1), userAgent);
        } catch (IOException e) {
            Logger.error(TAG, object + " " + action + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Behaves exactly like requestObjectWithRetry, including returning null on failure.
     */
    public static String sendRequest(String object, String action, String params, String userAgent) {
        return requestObjectWithRetry(object, action, params, userAgent);
    }

    /**
     * Uploads the last greeting recorded by AudioRecorder as the user's greeting with the given
     * name: a form post of the audio object (the recording in base64 in "file"); index names the
     * greeting to replace, "" for a new one, and convert asks the server to convert the audio.
     */
    public static void uploadGreeting(String name, String action, String index, boolean convert, Context context) {
        try {
            // The whole recording is read into memory and base64-encoded into the form body, so
            // the body is about a third larger than the file.
            byte[] recording = Files.readAllBytes(new File(new AudioRecorder(context).getFilePath()).toPath());
            // Only the script name and the base64 file are URL-encoded; owner, domain and index
            // are sent as they are. An empty index leaves out the index field entirely.
            String params = "type=greeting&owner=" + UserSession.getUserId() + "&owner_domain=" + UserSession.getDomain()
                    + "&script=" + URLEncoder.encode(name, "UTF-8") + (index.isEmpty() ? "" : "&index=" + index)
                    + "&convert=" + (convert ? "yes" : "no")
                    + "&file=" + URLEncoder.encode(Base64.encodeToString(recording, Base64.NO_WRAP), "UTF-8");
            requestApiWithRetry(baseUrl + "/ns-api/", objectQuery("audio", action, params), new IdHolder(-1), AuthManager.buildUserAgent(context));
        } catch (IOException e) {
            // Failures are only logged, and the caller gets nothing back that tells whether the
            // upload succeeded.
            Logger.error(TAG, "Greeting upload failed: " + e.getMessage());
        }
    }

    /** Sends a feedback description to the log service URL (which carries the device fields). */
    public static void submitLog(String url, String packageName, String description) {
        try {
            String body = "package=" + URLEncoder.encode(packageName, "UTF-8")
                    + "&description=" + URLEncoder.encode(description == null ? "" : description, "UTF-8");
            // The package name is also sent as the User-Agent. Only one attempt is made, with no
            // retry or token refresh.
            requestApi(url, body, new IdHolder(-1), 12000, 40000, true, packageName);
        } catch (IOException e) {
            Logger.error(TAG, "Log upload failed: " + e.getMessage());
        }
    }

    /** Exchanges the refresh token for new tokens at the API's token endpoint. */
    private static void refreshAccessToken(String userAgent) {
        try {
            UserSession session = UserSession.instance;
            String body = "grant_type=refresh_token&client_id=" + URLEncoder.encode(session.clientId, "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(session.clientSecret, "UTF-8")
                    + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8");
            // Calls requestApi directly, not the retry path, so a failed refresh cannot trigger
            // another refresh.
            JsonResponse tokens = new JsonResponse(requestApi(baseUrl + "/ns-api/oauth2/token/", body, new IdHolder(-1), 12000, 40000, true, userAgent));
            // Any exception, including a missing field, is caught and logged. Tokens not yet
            // assigned keep their old values, and the retry is sent with whatever accessToken then
            // holds.
            accessToken = tokens.getString("access_token");
            refreshToken = tokens.getString("refresh_token");
        } catch (Exception e) {
            Logger.error(TAG, "Token refresh failed: " + e.getMessage());
        }
    }

    private static String objectQuery(String object, String action, String params) {
        // Example: ("audio", "upload", "a=1") gives "object=audio&action=upload&format=json&a=1".
        // A null or empty params adds nothing, and object and action are not encoded.
        return "object=" + object + "&action=" + action + "&format=json" + (params == null || params.isEmpty() ? "" : "&" + params);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies the stream in 8 KB chunks until read returns -1, then the bytes are decoded as
        // UTF-8.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
