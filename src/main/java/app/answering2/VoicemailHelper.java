/*
 * Loads, parses and changes a user's voicemails through the audio API and pushes the results into
 * the voicemail screen's fragment. fetchVoicemails sends a paged read from the shared executor,
 * handing the folder name and append flag along as an optional list. AuthManager then calls back
 * into the success, error and intercept handlers on this class, keyed by a request code: 0 fetch,
 * 1 refresh, 2 forward, 3 update or delete. Successful fetches are parsed into VoicemailRecord
 * lists by processVoicemails, which also updates the static loaded count, the hasMore flag and
 * each folder's paging offset. Folder names map to fragment folder codes 0 for vmail/new, 1 for
 * vmail/save and 2 for trash.
 */
package app.answering2;

import app.auth.AuthManager;
import app.auth.ContactLookup;
import app.auth.NumberFormatter;
import app.callhistory.VoicemailFragment;
import app.calls.Contact;
import app.calls.UserSession;
import app.calls.VoicemailRecord;

import android.content.Context;

import com.redcloud.mobile.R;

import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.linphone.LinphoneActivity;

import json.JsonResponse;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class VoicemailHelper implements AuthManager.SuccessHandler, AuthManager.ErrorHandler, AuthManager.ResponseInterceptor {

    /**
     * Voicemails parsed since the last fetch started. fetchVoicemails sets it to -1, which means
     * no response has been handled yet. It is static, so one shared count serves all three
     * folders.
     */
    private static int loadedCount = -1;
    /**
     * One offset per folder type. Each starts at 20 because a fresh load always requests start 0
     * with limit 20, so the first appended page begins at the 21st voicemail. Each appended
     * response then moves its folder's offset forward by another 20.
     */
    private static final HashMap<String, Integer> pageOffsets = new HashMap<>();
    /**
     * Created lazily by getInstance and then reused, so callbacks from every request land on the
     * same object.
     */
    private static VoicemailHelper instance;
    /**
     * Set after each parsed fetch to whether exactly 20 voicemails came back, which is the page
     * limit. A full page suggests that another page may exist.
     */
    public static boolean hasMore = true;




    /**
     * Gives a record time a seconds part by checking for colons three and six characters from the
     * end. A value ending in 10:15:30 passes that test and comes back only trimmed. A value whose
     * last part is 10:15 and has a date before it gets :00 appended. A trimmed string shorter than
     * six characters makes charAt throw, and the callers catch that for each record.
     */
    private String normalizeTime(String date) {
        String result = date.trim();

        // already in hh:mm:ss form
        if (result.charAt(result.length() - 3) == ':'
                && result.charAt(result.length() - 6) == ':') {
            return result;
        }

        return result + ":00";
    }


    /**
     * Creates the instance on the first call and returns the same one after that.
     */
    public static VoicemailHelper getInstance() {
        if (instance == null) instance = new VoicemailHelper();
        return instance;
    }

    /**
     * Parses a refresh response for one folder. Unlike processVoicemails, it does no contact
     * lookup and leaves loadedCount, hasMore and the page offsets untouched. It also tells the
     * fragment only about the folder it was given.
     */
    private synchronized void handleVmailResponse(String response, String type) {

        // An empty response still notifies the fragment so the folder can redraw. Here a type
        // other than the two vmail names falls to code 2.
        if (response == null || response.isEmpty()) {
            VoicemailFragment.getInstance().onVoicemailsUpdated(type.contentEquals("vmail/new") ? 0 : type.contentEquals("vmail/save") ? 1 : 2);
            return;
        }

        VoicemailFragment frag = VoicemailFragment.getInstance();
        if (frag == null) return;

        try {
            JsonResponse json = new JsonResponse(response);
            Iterator<?> it = json.keys();

            ArrayList<VoicemailRecord> voicemails = new ArrayList<>();

            // Each key of the response object is one voicemail, and that key is passed to
            // VoicemailRecord along with the parsed fields.
            while (it.hasNext()) {
                try {
                    String record = (String) it.next();
                    JsonResponse vmail = json.getObject(record);

                    String vmfrom = "";
                    String fromUser = "";
                    String vmDate = "";
                    String vmTranscript = "";

                    if (vmail.has("FromName")) {
                        vmfrom = vmail.getString("FromName");
                    }
                    if (vmail.has("FromUser")) {
                        fromUser = vmail.getString("FromUser");
                    }
                    if (vmail.has("RecordTime")) {
                        vmDate = vmail.getString("RecordTime");
                    }
                    if (vmail.has("transcription")) {
                        vmTranscript = vmail.getString("transcription");
                    }
                    if (vmTranscript.trim().equals("")) {
                        vmTranscript = VoicemailFragment.getInstance() != null
                                ? VoicemailFragment.getInstance().getString(R.string.transcript_unavailable)
                                : "Transcript unavailable";
                    }

                    vmDate = normalizeTime(vmDate);

                    // Unlike the optional fields above, these two are read without a has() check.
                    // Any exception while building one record is caught just below, so that
                    // voicemail is dropped and the loop goes on.
                    String length = vmail.getString("length");
                    String remotePath = vmail.getString("remotepath");

                    // Only the presence of VmailForwarded counts; its value is never read.
                    boolean isForwarded = false;
                    if (vmail.has("VmailForwarded")) {
                        isForwarded = true;
                    }

                    VoicemailRecord vmailRecord = new VoicemailRecord(
                            vmfrom, vmDate, length, remotePath,
                            fromUser, vmTranscript, record, isForwarded, type
                    );

                    voicemails.add(vmailRecord);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (VoicemailFragment.getInstance() != null)
                VoicemailFragment.getInstance().updateVoicemails(voicemails);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the three known folder names lead to a notification at this point.
        switch (type) {
            case "vmail/new": {
                VoicemailFragment.getInstance().onVoicemailsUpdated(0);
                break;
            }
            case "vmail/save": {
                VoicemailFragment.getInstance().onVoicemailsUpdated(1);
                break;
            }
            case "trash": {
                VoicemailFragment.getInstance().onVoicemailsUpdated(2);
                break;
            }
        }
    }

    /**
     * Parses a page of voicemails of the given folder and refreshes the fragment;
     * on failure the folder is marked as having no more voicemails.
     */
    private synchronized void processVoicemails(String response, boolean append, String type) {

        VoicemailFragment frag = VoicemailFragment.getInstance();
        int folderType;

        Logger.debug("VoicemailHelper", "processVoicemails: type: " + type);
        if(frag == null) return;

        // Unknown folder names are treated as vmail/new. The resulting code chooses which folder
        // gets marked empty if parsing fails.
        switch(type) {
            case "vmail/new":  folderType = 0; break;
            case "vmail/save": folderType = 1; break;
            case "trash":      folderType = 2; break;
            default:           folderType = 0;
        }
        Logger.debug("VoicemailHelper", "processVoicemails: Getting voicemails for type: " + folderType);

        if(response != null) {
            Logger.debug("VoicemailHelper", "processVoicemails: response is not null ");
        } else {
            Logger.debug("VoicemailHelper", "processVoicemails: response is null ");
        }

        // If the response cannot be parsed as a whole, including when it is null, control jumps to
        // the catch below. That branch marks the folder as having no more voicemails.
        try {
            JsonResponse json = new JsonResponse(response);
            Iterator<?> it = json.keys();

            ArrayList<VoicemailRecord> voicemails = new ArrayList<>();

            while (it.hasNext()) {
                try {
                    String record = (String) it.next();
                    JsonResponse vmail = json.getObject(record);

                    String vmfrom = "";
                    String fromUser = "";
                    String vmDate = "";
                    String vmTranscript = "";

                    if (vmail.has("FromName")) {
                        vmfrom = vmail.getString("FromName");
                    }
                    if (vmail.has("FromUser")) {
                        fromUser = vmail.getString("FromUser");
                    }
                    if (vmail.has("RecordTime")) {
                        vmDate = vmail.getString("RecordTime");
                    }
                    if (vmail.has("transcription")) {
                        vmTranscript = vmail.getString("transcription");
                    }



                    // If FromUser, once formatted, matches a known contact, the contact's display
                    // name replaces the FromName sent by the server.
                    Contact c = ContactLookup.findByNumber(NumberFormatter.formatNumber(fromUser));

                    if(c != null) {
                        vmfrom = c.getDisplayName();
                    }

                    if (vmTranscript.trim().equals("")) {
                        vmTranscript = VoicemailFragment.getInstance() != null
                                ? VoicemailFragment.getInstance().getString(R.string.transcript_unavailable)
                                : "Transcript unavailable";
                    }

                    vmDate = normalizeTime(vmDate);

                    String length = vmail.getString("length");
                    String remotePath = vmail.getString("remotepath");

                    boolean isForwarded = false;
                    if (vmail.has("VmailForwarded")) {
                        isForwarded = true;
                    }

                    VoicemailRecord vmailRecord = new VoicemailRecord(
                            vmfrom, vmDate, length, remotePath,
                            fromUser, vmTranscript, record, isForwarded, type
                    );

                    voicemails.add(vmailRecord);

                    // Bumps the count up from the -1 sentinel. The first record gives 1, and the
                    // twentieth gives 20.
                    loadedCount = Math.max(loadedCount, 0) + 1;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (VoicemailFragment.getInstance() != null)
                VoicemailFragment.getInstance().updateVoicemails(voicemails);

            // A page with no records leaves the sentinel in place, so it is turned into 0 here.
            // That makes hasMore false and hasLoadedVoicemails false.
            if(loadedCount == -1) loadedCount = 0;
            // For example, 20 records make hasMore true, while 7 records or 0 records make it
            // false.
            hasMore = loadedCount == 20;

            // The folder's offset advances for appended pages. A fresh load sets it back to 20, so
            // the next append starts right after the first page.
            if(append) {
                // Worked example: a fresh load stores 20. The first append then asks for start 20
                // and stores 40, and the next asks for start 40.
                pageOffsets.put(type, pageOffsets.getOrDefault(type, 20) + 20);
            } else {
                pageOffsets.put(type, 20);
            }

            // All three folders are told to refresh, even though only one folder's records were
            // parsed.
            VoicemailFragment.getInstance().onVoicemailsUpdated(0);
            VoicemailFragment.getInstance().onVoicemailsUpdated(1);
            VoicemailFragment.getInstance().onVoicemailsUpdated(2);
        } catch (Exception e) {

            e.printStackTrace();

            Logger.warn("VoicemailHelper", "The object is null, do whatever to display 'no voicemails'");

            // Resets the shared count to 0 and tells the fragment that the failed folder has no
            // more voicemails to page in. It then redraws only that folder.
            switch (folderType) {
                case 0:
                    loadedCount = 0;
                    VoicemailFragment.setNoMoreNewVoicemails();
                    VoicemailFragment.getInstance().onVoicemailsUpdated(0);

                    break;
                case 1:
                    loadedCount = 0;
                    VoicemailFragment.setNoMoreSavedVoicemails();
                    VoicemailFragment.getInstance().onVoicemailsUpdated(1);
                    break;
                case 2:
                    loadedCount = 0;
                    VoicemailFragment.setNoMoreTrashVoicemails();
                    VoicemailFragment.getInstance().onVoicemailsUpdated(2);
                    break;
            }
        }
    }


    public static void init() {}

    /**
     * These three helpers refresh one folder each on the fragment. They do nothing while no
     * fragment instance exists.
     */
    public static void updateNewCount() {
        VoicemailFragment frag = VoicemailFragment.getInstance();
        if(frag != null) {
            frag.onVoicemailsUpdated(0);
        }
    }

    public static void updateSavedCount() {
        VoicemailFragment frag = VoicemailFragment.getInstance();
        if(frag != null) {
            frag.onVoicemailsUpdated(1);
        }
    }

    public static void updateTrashCount() {
        VoicemailFragment frag = VoicemailFragment.getInstance();
        if(frag != null) frag.onVoicemailsUpdated(2);
    }

    /**
     * Asks the fragment to reset its load state rather than redrawing any folder directly.
     */
    public static void updateCounts() {

        VoicemailFragment frag = VoicemailFragment.getInstance();
        if(frag != null) { frag.resetLoadState(); }
    }

    /**
     * Sends an update request that carries a forward target, using request code 2 and an empty
     * optional list. The success and error handlers use that code to tell forwards apart from
     * other calls.
     */
    public void forwardVoicemail(Context context, VoicemailRecord vm, String forwardTo, String type) {

        HashMap<String, String> forward = new HashMap<>();
        forward.put("object", "audio");
        forward.put("action", "update");
        forward.put("format", "json");
        forward.put("owner_domain", UserSession.getDomain());
        forward.put("owner", UserSession.getUserId());
        forward.put("index", vm.index);
        // Both the short name and the full folder name count as new. Anything else, trash
        // included, is sent as vmail/save.
        if(type.equals("new") || type.equals("vmail/new")) {
            forward.put("type", "vmail/new");
        } else {
            forward.put("type", "vmail/save");
        }
        forward.put("forward", forwardTo);

        Logger.debug("VoicemailHelper - forward", forward.toString());

        AuthManager.sendRequestWithRetry(context, UserSession.instance.getApiBaseUrl(), forward, this, this, this, 2, new ArrayList<>());

    }


    /**
     * Starts a read of one page of up to 20 voicemails. The append argument is the text "true" or
     * anything else, and it must not be null because equals is called on it.
     */
    public void fetchVoicemails(Context context, final String type, final String append) {

        if (context == null)
            return;

        final boolean appendFlag = append.equals("true");

        final HashMap<String, String> getVmail = new HashMap<>();
        getVmail.put("object",   "audio");
        getVmail.put("action",   "read");
        getVmail.put("format",   "json");
        getVmail.put("domain",   UserSession.getDomain());
        getVmail.put("user",     UserSession.getUserId());
        getVmail.put("type",     type);

        if (appendFlag) {
            // An append starts at the folder's stored offset, or at 20 if nothing is stored yet. A
            // fresh load always starts at 0.
            getVmail.put("start", Integer.toString(pageOffsets.getOrDefault(type, 20)));
        } else {
            getVmail.put("start", "0");
        }
        getVmail.put("limit", Integer.toString(20));

        // The order matters: handleSuccess reads index 0 as the folder and index 1 as the append
        // flag.
        final ArrayList<String> optional = new ArrayList<>();
        optional.add(type);
        optional.add(append);

        // Resets the shared count before the request is sent. As a result, hasLoadedVoicemails
        // reports false until this response has been parsed.
        loadedCount = -1;

        // The request is sent from a task submitted to LinphoneActivity.executor, not on the caller's
        // thread.
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                Logger.debug("VoicemailHelper - fetch", getVmail.toString() + " - optional " + optional.toString());
                // Request code 0 sends the reply to processVoicemails through handleSuccess.
                AuthManager.sendRequestWithRetry(
                        context,
                        UserSession.instance.getApiBaseUrl(),
                        getVmail,
                        VoicemailHelper.this,
                        VoicemailHelper.this,
                        VoicemailHelper.this,
                        0,
                        optional
                );
            }
        });
    }


    @Override
    public void handleError(VolleyError error, int type, Object optional) {
        VoicemailFragment.resetStates();
        switch(type) {
            case 0:
                if(error == null) break;
                if (error.networkResponse == null) break;
                if (error.networkResponse.data != null) {
                    Logger.error("Volley Error Voicemails", error.getMessage() + " " + error.networkResponse.data.toString());
                } else if (error.getMessage() != null) {
                    Logger.error("Volley error voicemails", error.getMessage());
                }
                Logger.error("VoicemailHelper", "Volley error voicemails" + error.getMessage());
                break;
            case 1:
                if(error == null) break;
                if (error.networkResponse == null) break;
                if (error.networkResponse.data != null) {
                    Logger.error("Volley Error Refresh Voicemail", error.getMessage() + " " + error.networkResponse.data.toString());
                } else if (error.getMessage() != null) {
                    Logger.error("Volley error refresh voicemail", error.getMessage());
                }
                Logger.error("VoicemailHelper", "Volley error refresh voicemail" + error.getMessage());
                break;
            case 2:
                if(error == null) break;
                if (error.networkResponse == null) break;
                if (error.networkResponse.data != null) {
                    Logger.error("Volley Error Forward Voicemail", error.getMessage() + " " + error.networkResponse.data.toString());
                } else if (error.getMessage() != null) {
                    Logger.error("Volley error forward voicemail", error.getMessage());
                }
                break;
            case 3:
                if(error == null) break;
                if (error.networkResponse == null) break;
                if (error.networkResponse.data != null) {
                    Logger.error("Volley Error Update/Delete Voicemail", error.getMessage() + " " + error.networkResponse.data.toString());
                } else if (error.getMessage() != null) {
                    Logger.error("Volley error update/delete voicemail", error.getMessage());
                }
                break;
        }
    }

    @Override
    public void handleSuccess(String response, int type, Object optional) {
        switch(type) {
            case 0:
                if (response != null) {
                    Logger.debug("VoicemailHelper", "Volley Response Get Voicemail is not null, calling processVoicemails");
                    try {
                        // This cast is unchecked. A wrong type or a list with fewer than two items
                        // throws, and the catch just below handles it without updating the
                        // fragment.
                        ArrayList<String> params = (ArrayList<String>) optional;
                        processVoicemails(response, params.get(1).equals("true"), params.get(0));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.debug("VoicemailHelper", "Volley Response Voicemails is empty");
                }
                break;
            case 1:
                if (response != null) {
                    Logger.info("Volley Response Refresh Voicemail is not null");
                    try {
                        ArrayList<String> params = (ArrayList<String>) optional;
                        handleVmailResponse(response, params.get(0));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            case 2:
                if (response != null) {
                    Logger.info("Volley Response Forward Voicemail is not null");
                    break;
                }
            case 3:
                if (response != null) {
                    Logger.info("Volley Response Update/Delete Voicemail is not null");
                    break;
                }
        }
    }

    @Override
    public void intercept(NetworkResponse response, int requestCode, Object optional) {
        if(response != null) {
            Logger.debug("Volley response code", response.statusCode + response.data.toString());
        }
    }



    /**
     * Passes the action and folder type to the API exactly as given, with request code 3. The
     * voicemail's index picks which record is changed.
     */
    public void updateDeleteVoicemail(Context context, VoicemailRecord vm, String action, String type) {
        if(context == null) return;

        HashMap<String, String> updateDeleteVmail = new HashMap<>();
        updateDeleteVmail.put("object",   "audio");
        updateDeleteVmail.put("action", action);
        updateDeleteVmail.put("type", type);
        updateDeleteVmail.put("owner_domain", UserSession.getDomain());
        updateDeleteVmail.put("owner", UserSession.getUserId());
        updateDeleteVmail.put("index", vm.index);

        Logger.debug("VoicemailHelper - updateDelete", updateDeleteVmail.toString());

        AuthManager.sendRequestWithRetry(context, UserSession.instance.getApiBaseUrl(), updateDeleteVmail, this, this, this, 3, new ArrayList<>());
    }

    /**
     * True only after at least one record has been parsed since the last fetch started. Both the
     * -1 sentinel and 0 give false.
     */
    public static synchronized boolean hasLoadedVoicemails() {
        return loadedCount > 0;
    }
}
