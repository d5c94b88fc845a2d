/*
 * Saves and restores the state that push and call handling need after a cold start. saveContacts
 * and loadContacts keep the contact lists as Gson JSON in the app's files directory. loadUser
 * builds a UserSession from two preference files and also sets ApiManager's static host and
 * tokens, so it must run before any API request after a cold start. Each notification map is a
 * JSON object of key to id list, stored as a string in the user preferences. It is read through
 * parseNotificationBundle and changed by reading the whole map, updating it and writing it back.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.redcloud.mobile.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.api.ApiManager;
import app.calls.Contact;
import app.calls.ServerContact;
import app.calls.UserSession;

import org.linphone.core.TransportType;

/**
 * What the push and call screens need when the process starts cold: the server contacts kept in
 * a file, the session rebuilt from the saved login, and the notification maps kept in the
 * preferences.
 */
public class CallDataStore {

    /**
     * The file lives in context.getFilesDir(). Save and load both use this name, so renaming it
     * leaves an existing file unread.
     */
    private static final String CONTACTS_FILE = "server_contacts.json";

    /** Writes the three server contact lists to the app's files. */
    public static void saveContacts(Context context) throws IOException {
        // The order contacts, shared, other is the file format: loadContacts reads indices 0, 1
        // and 2 back into the same lists.
        ArrayList<ArrayList<ServerContact>> lists = new ArrayList<>();
        // Only ServerContact entries are written; any other Contact in these lists is dropped.
        lists.add(asServerContacts(ServerContact.contacts));
        lists.add(asServerContacts(ServerContact.sharedContacts));
        lists.add(asServerContacts(ServerContact.otherContacts));
        // FileWriter replaces the whole file each time, and an IOException goes to the caller.
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), CONTACTS_FILE))) {
            new Gson().toJson(lists, writer);
        }
    }

    /** Reads back the server contact lists saved by saveContacts, if any. */
    public static void loadContacts(Context context) {
        File file = new File(context.getFilesDir(), CONTACTS_FILE);
        // When there is no file, the current lists are left as they are rather than cleared.
        if (!file.exists()) return;
        try (Reader reader = new FileReader(file)) {
            // The TypeToken gives Gson the nested generic type, which erasure would otherwise
            // lose, so the elements come back as ServerContact.
            ArrayList<ArrayList<ServerContact>> lists = new Gson().fromJson(reader,
                    new TypeToken<ArrayList<ArrayList<ServerContact>>>(){}.getType());
            // A null result or fewer than three lists is ignored as a whole, so the three lists
            // never mix data from different sources.
            if (lists == null || lists.size() < 3) return;
            // Each list is copied into a new ArrayList<Contact>, because an
            // ArrayList<ServerContact> cannot be assigned to these fields.
            ServerContact.contacts = new ArrayList<Contact>(lists.get(0));
            ServerContact.sharedContacts = new ArrayList<Contact>(lists.get(1));
            ServerContact.otherContacts = new ArrayList<Contact>(lists.get(2));
        } catch (Exception e) {
            // Any read or parse error is only printed, and the lists keep their previous contents.
            e.printStackTrace();
        }
    }

    /**
     * The signed-in session, or after a cold start one with the login saved at the last sign-in
     * (server, user name and password, user id and domain, the API host, client and tokens) and its
     * SIP device as LinphoneService registered it.
     */
    public static UserSession loadUser(Context context) {
        // A push to the running app keeps the session that is signed in.
        if (UserSession.instance != null && !UserSession.instance.apiBaseUrl.isEmpty()) return UserSession.instance;
        // The SIP login fields come from this preferences file; the API fields come from the user
        // preferences file below.
        SharedPreferences saved = context.getSharedPreferences("LanraLinApp", Context.MODE_PRIVATE);
        UserSession session = new UserSession();
        // A missing or wrongly typed string falls back to "" through getStringSafe, so a login
        // that was never saved gives empty fields rather than nulls.
        session.serverName = PrefsHelper.getStringSafe(saved, "servername", "");
        session.username = PrefsHelper.getStringSafe(saved, "username", "");
        session.password = PrefsHelper.getStringSafe(saved, "password", "");
        session.userId = PrefsHelper.getStringSafe(saved, "userid", "");
        session.domain = PrefsHelper.getStringSafe(saved, "domain", "");
        session.sipUsername = PrefsHelper.getStringSafe(saved, "sipusername", "");
        session.aorDomain = PrefsHelper.getStringSafe(saved, "aordomain", "");
        session.authenticationKey = PrefsHelper.getStringSafe(saved, "authkey", "");
        session.srvHost = PrefsHelper.getStringSafe(saved, "srvhost", "");
        session.srvPort = PrefsHelper.getStringSafe(saved, "srvport", "");
        // The saved name must match a TransportType constant, or valueOf throws
        // IllegalArgumentException. A missing key falls back to the session's default transport.
        session.transportType = TransportType.valueOf(PrefsHelper.getStringSafe(saved, "transport", session.transportType.name()));
        // A missing expires value keeps the session's default.
        session.registrationExpires = saved.getInt("expires", session.registrationExpires);
        // the API and its tokens as the last sign-in stored them, so that a reply can be sent
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        session.apiBaseUrl = PrefsHelper.getStringSafe(prefs, "api_hostname", "");
        session.clientId = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_id), "");
        session.clientSecret = PrefsHelper.getStringSafe(prefs, context.getString(R.string.user_preferences_client_secret), "");
        ApiManager.baseUrl = session.apiBaseUrl.replace("/ns-api/", "");
        // Setting these static tokens is a side effect of loadUser: after this call, ApiManager
        // requests use the stored tokens.
        ApiManager.accessToken = PrefsHelper.getStringSafe(prefs, "accesstoken", "");
        ApiManager.refreshToken = PrefsHelper.getStringSafe(prefs, "refreshtoken", "");
        return session;
    }

    /**
     * The map of notification key to notification ids, stored as JSON (as written by
     * addNotificationSession and the missed-call notice); an empty map for null or bad text.
     */
    public static Map<String, ArrayList<Integer>> parseNotificationBundle(String json) {
        try {
            // Gson returns null for null or empty text, which becomes an empty map. Malformed JSON
            // throws a RuntimeException, which is caught below.
            Map<String, ArrayList<Integer>> map = new Gson().fromJson(json,
                    new TypeToken<HashMap<String, ArrayList<Integer>>>(){}.getType());
            return map != null ? map : new HashMap<String, ArrayList<Integer>>();
        } catch (RuntimeException e) {
            return new HashMap<>();
        }
    }

    /** Records that a notification with this key (a chat session) is shown, under its id. */
    public static void addNotificationSession(String key, String sessionId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        // The whole map is read, changed and written back as one JSON string under
        // "chat_notifications".
        Map<String, ArrayList<Integer>> sessions = parseNotificationBundle(PrefsHelper.getStringSafe(prefs, "chat_notifications", null));
        ArrayList<Integer> ids = sessions.get(key);
        // A new key first gets an empty list put into the map, so the add below changes the list
        // the map holds.
        if (ids == null) sessions.put(key, ids = new ArrayList<>());
        // The non-negative hash of the session id, so the same session always gets the same id.
        int id = HashUtility.notificationId(sessionId);
        // Duplicates are skipped, so repeating the call for one session leaves a single entry.
        if (!ids.contains(id)) ids.add(id);
        // apply writes to disk in the background, but the next read in this process already sees
        // the new value.
        prefs.edit().putString("chat_notifications", new Gson().toJson(sessions)).apply();
    }

    private static ArrayList<ServerContact> asServerContacts(ArrayList<Contact> contacts) {
        ArrayList<ServerContact> list = new ArrayList<>();
        // Filters by runtime type, so a mixed list keeps only its ServerContact entries, in their
        // order.
        for (Contact contact : contacts) {
            if (contact instanceof ServerContact) list.add((ServerContact) contact);
        }
        return list;
    }
}
