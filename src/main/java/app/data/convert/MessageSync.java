/*
 * Requests a page of a session's messages, newest first, and turns each returned item into an
 * SmsMessage; media items point at a local copy when one exists. Offset 0 starts a fresh list and
 * ends with onMessagesReceived, while later offsets add older messages at the front and report
 * each one through onMessageAdded. pageSize, lastBatchSize and hasMore let the screen judge
 * whether another page may follow, and shouldShow filters items by type, sender and direction.
 */
package app.data.convert;

import android.os.Environment;

import app.auth.AuthManager;
import json.ApiObject;
import json.JsonResponse;
import app.calls.AccountInfo;
import app.calls.UserSession;
import app.chat.ChatDetailsFragment;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads one chat session's messages page by page into the shared static list and hands results to
 * the open chat screen. It is its own error and response-code handler, so one instance serves
 * every request; each request's success handler keeps the offset that request was sent with.
 */
public class MessageSync implements AuthManager.ErrorHandler,
        AuthManager.ResponseInterceptor {

    /**
     * Replaced by a new list on the first page; later pages insert at index 0.
     */
    public static ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();

    /**
     * Read by buildRequestParams for the limit and start parameters, so it must be set before the
     * params are built.
     */
    private int offset = 0;
    /**
     * 50 for the first page and 100 after it, matching the limit sent.
     */
    public static int pageSize;
    public static int lastBatchSize;
    /**
     * True when the batch filled the page: 50 items at offset 0, or 100 items later.
     */
    public static boolean hasMore;
    /**
     * Static but assigned through the instance, so the most recent fetchMessages call sets the
     * value passed to onMessagesReceived.
     */
    private static boolean autoRead = true;

    private static MessageSync instance;

    public static MessageSync getInstance() {
        // Created lazily on first call and reused after that.
        if (MessageSync.instance == null) {
            MessageSync.instance = new MessageSync();
        }
        return MessageSync.instance;
    }


    /**
     * Stores offset and read flag on the instance before sending. The response is processed with
     * the offset this call was given, while overlapping requests share the read flag. The request
     * is dropped with no callback if no chat screen or context exists.
     */
    public void fetchMessages(String sessionId, int offset, boolean read) {
        // Both values are stored before the early returns, so they change even when no request is
        // sent.
        this.offset = offset;
        this.autoRead = read;

        if (ChatDetailsFragment.instance == null) return;

        final android.content.Context ctx = ChatDetailsFragment.instance.getContext();
        if (ctx == null) return;
        final int requestOffset = offset;

        AuthManager.sendRequest(
                ctx,
                UserSession.instance.getApiBaseUrl(),
                buildRequestParams(sessionId),
                new AuthManager.SuccessHandler() {
                    @Override
                    public void handleSuccess(String response, int statusCode, Object userData) {
                        if (response != null) {
                            Logger.info("Volley Response Messages is not null, calling processMessages");
                            // Uses the fragment current when the response arrives, together with
                            // the offset captured for this request.
                            MessageSync.processMessages(response, ChatDetailsFragment.instance, requestOffset);
                        }
                    }
                },
                this,
                this
        );
    }

    private HashMap<String, String> buildRequestParams(String sessionId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "message");
        params.put("action", "read");
        params.put("format", "json");
        params.put("domain", UserSession.getDomain());
        params.put("user", UserSession.getUserId());
        params.put("session_id", sessionId);
        params.put("order", "timestamp desc");
        // Offset 0 asks for 50 items from 0; offset 50 asks for 100 items starting at 50.
        params.put("limit", Integer.toString(offset == 0 ? 50 : 100));
        params.put("start", Integer.toString(offset));
        Logger.debug("Volley message params", params.toString());
        return params;
    }

    // ---- AuthManager.ErrorHandler ----

    @Override
    public void handleError(VolleyError error, int statusCode, Object userData) {
        // Errors with no network response are not logged.
        if (error == null) return;
        NetworkResponse response = error.networkResponse;
        if (response == null) return;
        if (response.headers != null) {
            Logger.error("Volley Error Messages", error.getMessage() + " " + error.networkResponse.headers.toString());
        } else if (error.getMessage() != null) {
            Logger.error("Volley error messages", error.getMessage());
        }
    }

    // ---- AuthManager.ResponseInterceptor ----

    @Override
    public void intercept(NetworkResponse response, int statusCode, Object userData) {
        if (response != null) {
            Logger.debug("Volley response code", response.statusCode + response.headers.toString());
        }
    }

    // ---- Processing ----

    private static void processMessages(final String response, final ChatDetailsFragment chat, int offset) {

        // Any exception stops processing of the rest of the page, and for the first page
        // onMessagesReceived is then not called.
        try {
            ApiObject responseObject = new ApiObject(response);
            if (offset == 0){
                messages = new ArrayList<>();
            }
            lastBatchSize = responseObject.length();
            pageSize = offset == 0 ? 50 : 100;
            // An empty later page still calls onMessageAdded, with null.
            if (lastBatchSize == 0 && offset > 0){
                chat.onMessageAdded(null);
            }
            // A first page of 50 gives true and 37 gives false; a later page needs exactly 100.
            hasMore = offset == 0 ? lastBatchSize == 50 : lastBatchSize == 100;

            for (int i = 0; i < responseObject.length(); i++) {
                JsonResponse smsJsonObject = responseObject.get(i);

                if (smsJsonObject != null) {
                    Logger.debug("Conversation dump", smsJsonObject.toString());
                }

                if (smsJsonObject != null && isMediaMessage(smsJsonObject)){
                    String remotePath = smsJsonObject.getString("remotepath").replaceAll("\\\\", "");
                    String timestamp = smsJsonObject.getString("timestamp");
                    String mediatype = smsJsonObject.getString("media_type");
                    Logger.debug("Media type", mediatype);
                    String finalPath = "";

                    // The local file is named by the timestamp plus the media subtype; if it is
                    // absent, the remote path with backslashes removed is used.
                    if (mediaFileExists(timestamp, mediatype, chat)){
                        finalPath = mediaFilePath(timestamp, mediatype, chat);
                    } else {
                        finalPath = remotePath;
                    }

                    try {
                        String mediatypeI = smsJsonObject.getString("media_type");
                        Logger.debug("Media Type", mediatypeI);
                        SmsMessage message = new SmsMessage(
                                smsJsonObject.getString("timestamp"),
                                smsJsonObject.getString("type"),
                                smsJsonObject.getString("text"),
                                smsJsonObject.getString("from_uid"),
                                smsJsonObject.getString("from_num"),
                                smsJsonObject.getString("session_id"),
                                "",
                                smsJsonObject.getString("id")
                        );
                        // Image types set starred, clear archived, and set read only when the type
                        // contains "gif"; video types set archived and clear starred.
                        if (mediatypeI.contains("image")){
                            message.setStarred(true);
                            message.setArchived(false);
                            message.setRead(mediatypeI.contains("gif"));
                        } else if (mediatypeI.contains("video")){
                            message.setArchived(true);
                            message.setStarred(false);
                        }
                        // The raw body holds the file path, local or remote, rather than the
                        // message text.
                        message.setRawBody(finalPath);
                        // Keeps the part after '/': "image/png" gives "png", and a type with no
                        // '/' is kept whole.
                        message.setSubject(mediatypeI.substring(mediatypeI.indexOf("/") + 1));

                        // Only items not already in the list are handled. On later pages
                        // onMessageAdded runs even when shouldShow keeps the item out of the list.
                        if (!messages.contains(message)) {
                            if (MessageSync.shouldShow(smsJsonObject)) {
                                messages.add(0, message);
                            }
                            if (offset > 0) {
                                chat.onMessageAdded(message);
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    SmsMessage message = new SmsMessage(
                            smsJsonObject.getString("timestamp"),
                            smsJsonObject.getString("type"),
                            smsJsonObject.getString("text"),
                            smsJsonObject.getString("from_uid"),
                            smsJsonObject.getString("from_num"),
                            smsJsonObject.getString("session_id"),
                            "",
                            smsJsonObject.getString("id")
                    );
                    if (smsJsonObject.hasKey("smsani")){
                        message.setSmsAni(smsJsonObject.getString("smsani"));
                    }
                    // For a rename event the new name comes from the text field.
                    if (smsJsonObject.getString("type").equals("chat-name-change")){
                        message.setContactName(smsJsonObject.getString("text"));
                    }

                    if (smsJsonObject.hasKey("participants")
                            && !smsJsonObject.getString("participants").equalsIgnoreCase("null")) {
                        message.setParticipants(smsJsonObject.getString("participants"));
                    }

                    if (!messages.contains(message)) {
                        // Participant add and remove notices never enter the list, but later pages
                        // still report them through onMessageAdded.
                        if (!isParticipantChange(message)){
                            if (MessageSync.shouldShow(smsJsonObject)) {
                                messages.add(0, message);
                            }
                        }
                        if (offset > 0){
                            chat.onMessageAdded(message);
                        }
                    }

                }

            }
            if (offset == 0){
                // Only the first page ends with a bulk notice; later pages have already reported
                // each message.
                chat.onMessagesReceived(autoRead);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static boolean isParticipantChange(SmsMessage message) {
        return  message.getType().equals("chat-participant-remove-notification")
                || message.getType().equals("chat-participant-add-notification");
    }

    public static boolean isMediaMessage(JsonResponse message){
        try {
            // A missing media_type throws and yields false, sending the item down the
            // plain-message branch.
            String mediaType = message.getString("media_type");
            return mediaType.contains("image") || mediaType.contains("video");
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isLocalNumber(String number){
        // Exact equality only; null or "" gives false.
        if (UserSession.instance.getAllSmsNumbers() != null && !UserSession.instance.getAllSmsNumbers().isEmpty() && number != null && !number.equals("")){
            for (AccountInfo info : UserSession.instance.getAllSmsNumbers()){
                if (info.getNumber().equals(number)){
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shouldShow(JsonResponse message){
        try {
            // SMS and MMS from one of the user's numbers show with direction "term" or ""; from
            // any other number they need "orig". Other types show with "orig" or "". Missing keys
            // give false.
            if (message.getString("type").equals("sms") || message.getString("type").equals("mms")){
                if (isLocalNumber(message.getString("from_num"))){
                    return message.getString("direction").equals("term") || message.getString("direction").equals("");
                } else {
                    return message.getString("direction").equals("orig");
                }
            } else {
                return message.getString("direction").equals("orig") || message.getString("direction").equals("");
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static boolean mediaFileExists(String mediaName, String mediatype, ChatDetailsFragment chat){
        try {
            String pattern = "/Harbor Talk/Media";
            String dcimDir = Environment.DIRECTORY_PICTURES;
            // Looks in a fixed subfolder of the app's external Pictures directory; any failure,
            // such as a null context or directory, gives false.
            File mediaDir = new File(chat.getContext().getExternalFilesDir(dcimDir).getAbsolutePath() + pattern);
            File media = new File(mediaDir, mediaName + "." + mediatype.substring(mediatype.indexOf("/") + 1));
            return media.exists();
        } catch (Exception e){
            return false;
        }
    }

    public static String mediaFilePath(String mediaName, String mediatype, ChatDetailsFragment chat){
        String pattern = "/Harbor Talk/Media";
        String dcimDir = Environment.DIRECTORY_PICTURES;
        // Builds the same path as mediaFileExists without its exception guard; processMessages
        // calls it only after that check returns true.
        File mediaDir = new File(chat.getContext().getExternalFilesDir(dcimDir).getAbsolutePath() + pattern);
        File media = new File(mediaDir, mediaName + "." + mediatype.substring(mediatype.indexOf("/") + 1));
        return media.getAbsolutePath();
    }
}
