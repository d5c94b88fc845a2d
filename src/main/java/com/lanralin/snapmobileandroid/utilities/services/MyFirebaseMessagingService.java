/*
 * Receives Firebase pushes and turns them into incoming-call screens, missed-call notices and chat
 * or SMS notifications. onMessageReceived reloads the user session and dispatches on the "alert"
 * and "type" data values. Call pushes go to handleIncomingCall, which hands the call to Telecom
 * through a self-managed phone account or falls back to a full-screen notification. Cancel pushes
 * undo pending calls and store the call id with a time in preferences, so that a call push for it
 * arriving within a second is dropped. Chat and SMS pushes are filtered by message id and the
 * server's mute flag, then rendered on the single background executor as MessagingStyle
 * notifications whose per-session history lives in pendingNotifications.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.auth.CallDataStore;
import app.auth.ContactLookup;
import app.auth.HashUtility;
import app.auth.IdHolder;
import app.auth.ImageLoader;
import app.auth.MissedCallNotifier;
import app.auth.NumberFormatter;
import app.auth.PrefsHelper;
import app.calls.AccountInfo;
import app.calls.Contact;
import app.calls.ServerContact;
import app.calls.UserSession;
import app.data.convert.CallConnection;
import app.data.convert.CallManager;
import app.data.convert.JsonUtil;
import json.ApiObject;
import json.JsonException;
import json.JsonResponse;
import app.perf.PerfTracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import logging.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.metrics.Trace;
import com.redcloud.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;
import org.linphone.call.CallIncomingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Message ids already seen by handleChatPush and handleSmsPush; an inbound push whose id is
     * here is skipped, while outbound callers pass through. Nothing in this class removes entries.
     */
    public static final Map<String, Boolean> messageIds = new HashMap<>();
    /**
     * Per session id, every MessagingStyle message posted so far; each new notification of the
     * session replays the whole list, and isAlreadyInNotification searches it for repeated text.
     * Nothing in this class removes entries.
     */
    public static HashMap<String, ArrayList<NotificationCompat.MessagingStyle.Message>> pendingNotifications = new HashMap<>();
    /**
     * Set to true whenever createCallNotification gets past its null check; this class never sets
     * it back.
     */
    public static boolean callNotificationShown = false;
    /**
     * A single worker thread, so chat and SMS notification tasks run one at a time in the order
     * they were submitted.
     */
    static final ExecutorService backgroundExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * missedCallerName comes from the callername value of the latest call push and is reused for
     * the missed-call text of a later cancel push; callerUid holds the number of the last cancel
     * push.
     */
    private String missedCallerName, callerUid;
    /**
     * Only handleIncomingCall updates this, from isSipRegistered; until then it stays true, so
     * cleanUpResources will not stop LinphoneService.
     */
    private boolean inForeground = true;
    public static boolean pendingFlag = false;
    /**
     * Started in handleIncomingCall and stopped at the end of createCallNotification, timing a
     * call push until its notification is posted.
     */
    public static Trace pushTrace;

    /**
     * Appends the message to its session's history, creating the list on first use; a null message
     * is ignored. A null session id is a valid HashMap key, so such messages share one list.
     */
    private static void addPendingNotification(NotificationCompat.MessagingStyle.Message message, String sessionId) {
        if (message == null) { return; }
        ArrayList<NotificationCompat.MessagingStyle.Message> messageList = pendingNotifications.get(sessionId);
        if (messageList == null) { messageList = new ArrayList<>(); }
        messageList.add(message);
        pendingNotifications.put(sessionId, messageList);
    }

    /**
     * Keeps a JSON list of "callId,millis" entries in preferences under call_id. With isCancelled
     * true it records the id with the current time, which isCallCancelled later compares against.
     * With false it deletes the entry for the id, so a cancellation that has been acted on cannot
     * match again.
     */
    public static void updateStoredCallIds(String callId, Context context, boolean isCancelled) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        ArrayList<String> array = JsonUtil.parseStringList(PrefsHelper.getStringSafe(sharedPreferences, "call_id",  ""));
        if (array == null) {array = new ArrayList<>();}
        if (!isCancelled) {
            String cId = callId;
            // Entries carry a time suffix, so the id is found by substring: "abc" finds "abc,5000"
            // and that whole entry is removed. If several entries match, the last one wins; with
            // no match the bare id is removed instead.
            for (String existingCallId : array) {
                if (existingCallId.contains(cId)) {cId = existingCallId;}
            }
            array.remove(cId);
            Logger.debug("MyFirebaseMsgService", "Removing call id: " + cId + " from set " + array.toString());
        }
        else {
            if (!(array.contains(callId + "," + System.currentTimeMillis()))) {
                Logger.debug("MyFirebaseMsgService", "Adding call id: " + callId + "," + System.currentTimeMillis() + " to set " + array.toString());
                array.add(callId + "," + System.currentTimeMillis());
            }
        }
        // The whole list is written back, asynchronously through apply.
        sharedPreferences.edit().putString("call_id", JsonUtil.toJsonStringList(array)).apply();
    }

    /**
     * True when the session's pending history already holds a message with exactly this text;
     * showChatNotification then posts nothing, so the same text sent twice in one session notifies
     * only once.
     */
    private static boolean isAlreadyInNotification(String sessionId, String text) {
        ArrayList<NotificationCompat.MessagingStyle.Message> messages = pendingNotifications.get(sessionId);
        if (messages != null && !messages.isEmpty()) {
            for (NotificationCompat.MessagingStyle.Message message : messages) {
                Logger.debug("MyFirebaseMsgService", "alreadyInNotification returning true");
                if (message.getText().equals(text)) { return true;}
            }
        }
        return false;
    }

    /**
     * Fills ApiManager.accessToken from preferences only when it is null or empty, preferring the
     * token stored under the resource key and falling back to the accesstoken entry.
     */
    private static void loadAccessToken(Context context) {
        if (ApiManager.accessToken == null || ApiManager.accessToken.equals("")) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
            String storedPrefToken = PrefsHelper.getStringSafe(sharedPreferences, context.getString(R.string.user_preferences_access_token),  "");
            String storedLinphoneToken = PrefsHelper.getStringSafe(sharedPreferences, "accesstoken",  "");
            ApiManager.accessToken = storedPrefToken.equals("") ? storedLinphoneToken : storedPrefToken;
        }
    }

    /**
     * Cancels the incoming-call notification of every pending call, using the same
     * HashUtility.notificationId of the call id that createCallNotification posted under, then
     * empties the map.
     */
    private void rejectPendingCalls() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        for (String key : CallConnection.pendingCallIds.keySet()) {
            HashMap<String, String> pendingCallIds = CallConnection.pendingCallIds;
            Logger.debug("MyFirebaseMsgService", "Rejecting incoming call notification for call id " + pendingCallIds.get(key));
            notificationManager.cancel(HashUtility.notificationId(pendingCallIds.get(key)));
        }
        CallConnection.pendingCallIds.clear();
    }

    /**
     * Loads contacts from storage when the in-memory list is null or empty, so that ContactLookup
     * has data to search.
     */
    private static void ensureContactsLoaded(Context context) {
        if (ServerContact.contacts == null || ServerContact.contacts.isEmpty()) {CallDataStore.loadContacts(context);}
    }

    private void cleanUpResources(String callId, String number) {
        // A live Telecom connection for the call is disconnected and destroyed; without one,
        // LinphoneService is stopped only when the last call push found the app not registered in
        // the foreground.
        if (MyConnectionService.findConnection(callId, number) != null) {MyConnectionService.findConnection(callId, number).disconnectAndDestroy();}
        else if (!inForeground) {
            Logger.debug("MyFirebaseMsgService", "cleanUpResources -- executing after push cancellation since app is not in foreground");
            Intent service = new Intent(Intent.ACTION_MAIN);
            service.setClass(this, LinphoneService.class);
            stopService(service);
        }
    }

    /**
     * Shows the full-screen, insistent incoming-call notification with answer and reject actions,
     * records the call in CallConnection.pendingCallIds and starts the timeout checks.
     * handleIncomingCall uses it when Telecom cannot take the call. Any exception is logged and
     * swallowed.
     */
    private void createCallNotification(String number, String callerName, String callId) {
        try {
            // At least one of number and caller name is needed; this early return also skips the
            // pushTrace stop at the end of the method.
            if (number == null && callerName == null) {
                Logger.debug("MyFirebaseMsgService", "Number and caller name are null, aborting...");
                return;
            }
            // Fall back to the caller name when there is no number
            if (number == null) {number = callerName;}

            callNotificationShown = true;
            Logger.debug("MyFirebaseMsgService", "Creating notification for " + number + ", caller name: " + callerName + ", call ID: " + callId);
            // Wake device
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The wake lock turns the screen on for the call, and the timed acquire releases it by
            // itself after 10 seconds.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Incoming Call:");
            wakeLock.acquire(10000);

            // Get contact and set caller titles
            Contact contact = ContactLookup.findContact(number);
            Logger.debug("MyFirebaseMsgService", "Contact found: " + (contact != null ? contact.getBestPhone() : "null"));
            String description = getString(R.string.firebase_from) + " ";
            String origNumberStr = " (" + number + ")";

            // Check for valid caller name, then contact name, then number
            if (callerName != null && !callerName.equals("")) {
                description += callerName;
                if (!description.contains(origNumberStr)) { description = description + origNumberStr;}
            }
            else if (contact != null) {
                description += contact.getDisplayName();
                if (!description.contains(origNumberStr)) {description = description + origNumberStr;}
            }
            else {
                description += NumberFormatter.format(number);
            }

            // Set title text
            String title = getString(R.string.firebase_incoming_call);

            // Create incoming call intent
            Intent intent = new Intent(this, CallIncomingActivity.class);
            intent.putExtra("action", "ring");
            intent.putExtra("number", number);
            intent.putExtra("callername", callerName);
            intent.putExtra("callId", callId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request codes derived from the call id keep each call's pending intents apart
            int requestBase = HashUtility.notificationId(callId) * 3;
            // Offsets 1 to 3 keep the content, reject and answer intents of one call on separate
            // request codes, and FLAG_UPDATE_CURRENT refreshes their extras when the same call is
            // notified again.
            PendingIntent contentIntent = PendingIntent.getActivity(this, requestBase + 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Create reject call broadcast intent
            Intent rejectCall = new Intent(this, RejectCallReceiver.class);
            rejectCall.putExtra("action", "reject");
            rejectCall.putExtra("number", number);
            rejectCall.putExtra("callername", callerName);
            rejectCall.putExtra("callId", callId);
            rejectCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent rejectIntent = PendingIntent.getBroadcast(this, requestBase + 2, rejectCall, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Create answer call intent
            Intent answerCall = new Intent(this, CallActivity.class);
            answerCall.putExtra("action", "answer");
            answerCall.putExtra("number", number);
            answerCall.putExtra("callername", callerName);
            answerCall.putExtra("callId", callId);
            answerCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent answerIntent = PendingIntent.getActivity(this, requestBase + 3, answerCall, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Logger.debug("MyFirebaseMsgService", "Intents created for incoming call notification");
            int answerIcon = R.drawable.ic_answer_call, rejectIcon = R.drawable.ic_call_reject;
            // In night mode the white icons replace the default ones.
            if (isDarkMode()) {
                rejectIcon = R.drawable.ic_reject_call_white;
                answerIcon = R.drawable.ic_answer_call_white;
            }

            // Build notification, add buttons, and notify
            CallConnection.createNotificationChannel(this);
            // Ongoing, maximum priority and a full-screen intent make this behave as a ringing
            // call; it dismisses itself after 60 s, the same delay as the first check in
            // scheduleCallTimeouts.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "CallChannel")
                            .setSmallIcon(R.drawable.notification_app_icon)
                            .setContentTitle(title)
                            .setContentText(description)
                            .setWhen(System.currentTimeMillis())
                            .setColor(ContextCompat.getColor(this, R.color.primary))
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory("call")
                            .setContentIntent(contentIntent)
                            .setChannelId("CallChannel")
                            .setOngoing(true)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setShowWhen(true)
                            .setFullScreenIntent(contentIntent, true)
                            .setTimeoutAfter(60000)
                            .addAction(answerIcon, getString(R.string.firebase_answer), answerIntent)
                            .addAction(rejectIcon, getString(R.string.firebase_reject), rejectIntent);
            Logger.debug("MyFirebaseMsgService", "Incoming call notification built");

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            Notification notification = notificationBuilder.build();
            // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
            // notification shade is opened.
            notification.flags |= Notification.FLAG_INSISTENT;
            // Keyed by number, so a later call from the same number replaces the stored id;
            // nothing is stored when this call id is already a value.
            if (!CallConnection.pendingCallIds.containsValue(callId)) {CallConnection.pendingCallIds.put(number, callId);}
            // handleCancelPush and rejectPendingCalls cancel this same id derived from the call
            // id.
            notificationManager.notify(HashUtility.notificationId(callId), notification);

            Logger.debug("MyFirebaseMsgService", "Notification passed to manager");
            RejectCallReceiver.setRejectingCall(false);

            // Schedule timeout for incoming call
            scheduleCallTimeouts();

            // Register to Linphone if not already registered
            if (!LinphoneService.isReady()) {
                // registerToLinphone creates the core if needed and then refreshes or enables SIP
                // registration.
                registerToLinphone();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("MyFirebaseMsgService", "Error in creating incoming call notification");
        }
        // Reached after success or a caught exception, but not after the early return for a null
        // number and name.
        if (pushTrace != null) {pushTrace.stop();}
    }

    /**
     * Hands the incoming call to Telecom through the app's self-managed phone account; Telecom
     * then asks MyConnectionService, the account's component, for a connection using these extras.
     * Exceptions propagate to handleIncomingCall, which then calls createCallNotification.
     */
    private void createTelephonyConnection(String number, String callerName, String callId) {
        Logger.debug("MyFirebaseMsgService", "createTelephonyConnection -- number: " + number + ", caller name: " + callerName + ", call id: " + callId);
        // The display name falls back from the push caller name to the contact's display name and
        // then to the number itself.
        String actualCallerName = callerName;
        // Without a caller name, use the contact's display name
        if (actualCallerName == null || actualCallerName.equals("")) {
            Contact contact = ContactLookup.findContact(number);
            if (contact != null) { actualCallerName = contact.getDisplayName();}
        }
        // Set caller name to the number if it is still null
        if (actualCallerName == null || actualCallerName.equals("")) { actualCallerName = number;}

        TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
        PhoneAccountHandle phoneAccountHandle = registerPhoneAccount(this);

        Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("", number, null));
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
        extras.putString("EXTRA_CALLER_NAME", actualCallerName);
        extras.putString("EXTRA_CALLER_NUMBER", number);
        // The raw push name, which may be null, travels with the resolved display name.
        extras.putString("EXTRAS_PUSH_CALLERNAME", callerName);
        extras.putString("EXTRAS_CALL_ID", callId);
        extras.putBoolean("PUSH_CALL", true);

        telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
        Logger.debug("MyFirebaseMsgService", "Call passed to telephony system");
    }

    /** MyConnectionService's self-managed phone account, registered with Telecom; incoming and placed calls go through it. */
    public static PhoneAccountHandle registerPhoneAccount(Context context) {
        // The account is built only when Telecom has none for this handle, but it is registered on
        // every call. The handle always uses the same component and id, so repeated calls refer to
        // one account.
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(TELECOM_SERVICE);
        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(new ComponentName(context.getApplicationContext(), MyConnectionService.class), "Example Voice");
        PhoneAccount phoneAccount = telecomManager.getPhoneAccount(phoneAccountHandle);
        if (phoneAccount == null) {
            Logger.debug("MyFirebaseMsgService", "Creating phone account...");
            PhoneAccount.Builder builder = PhoneAccount.builder(phoneAccountHandle, "Example Voice")
                    .setSupportedUriSchemes(Collections.singletonList(""))
                    .setIcon(Icon.createWithResource(context, R.drawable.app_icon))
                    .setHighlightColor(ContextCompat.getColor(context, R.color.primary))
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
            phoneAccount = builder.build();
        }

        telecomManager.registerPhoneAccount(phoneAccount);
        Logger.debug("MyFirebaseMsgService", "Phone account registered: " + phoneAccount);
        return phoneAccountHandle;
    }

    /**
     * Media counterpart of showChatNotification, called from loadMediaAndNotify once the media
     * file is saved. It attaches the file to the message, uses the count avatar for group chats
     * and adds car and wearable extenders.
     */
    private static void buildChatNotification(String title, String postMessage, String sessionId, final Bitmap avatar, String timestamp, Map<String, String> extras, String mimeType, Uri mediaUri, Context context) {
        Intent intent = new Intent(context, LinphoneActivity.class);
        intent.putExtra("starting_screen", "chat_tab");
        intent.putExtra("session_id", sessionId);
        intent.putExtra("timestamp", timestamp);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // The session id's hashCode, so every message of one session updates a single
        // notification; a null or empty id shares the id 1.
        int notificationId = ((sessionId != null && !sessionId.equals("")) ? sessionId.hashCode() : 1);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String participants = extras.get("participants");

        Person.Builder builder = new Person.Builder();
        builder.setName(title);
        builder.setBot(false);
        builder.setIcon(IconCompat.createWithBitmap(avatar));
        builder.setImportant(true);
        Person person = builder.build();

        // Timestamps are parsed as "yyyy-MM-dd HH:mm:ss" in GMT; when parsing fails, the message
        // keeps the current time.
        long timeInMillis = new Date().getTime();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = formatter.parse(timestamp);
            timeInMillis = date.getTime();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        NotificationCompat.MessagingStyle.Message message = new NotificationCompat.MessagingStyle.Message(postMessage, timeInMillis, person);
        // The message is stored before setData, but the list holds this same object, so the media
        // still shows when the history is replayed below.
        MyFirebaseMessagingService.addPendingNotification(message, sessionId);

        message.setData(mimeType, mediaUri);

        String replyLabel = context.getResources().getString(R.string.notification_reply_label);
        RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                .setLabel(replyLabel)
                .build();
        String sessionName = extras.get("session_name");
        // Participants that are missing, empty or the literal text "null" mark a one-to-one chat.
        boolean isDm = (participants == null || participants.equals("") || participants.equalsIgnoreCase("null"));
        PendingIntent replyPendingIntent;
        Intent replyIntent = new Intent(context, NotificationReceiver.class);
        replyIntent.putExtra("notification_session_id", extras.get("session_id"));
        replyIntent.putExtra("notification_participants", extras.get("participants"));
        replyIntent.putExtra("notification_from_num", extras.get("from_num"));
        replyIntent.putExtra("notification_from_uid", extras.get("from_uid"));
        replyIntent.putExtra("notification_id", notificationId);
        replyIntent.putExtra("notification_session_name", extras.get("session_name"));
        replyIntent.putExtra("notification_dialed", extras.get("dialed"));
        replyIntent.setAction("notification_reply");

        // From Android 12 the mutability flag must be stated, and the reply intent has to be
        // mutable so the system can add the RemoteInput text.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            replyPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        else {
            replyPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_send_24px, context.getString(R.string.notification_reply_label), replyPendingIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .setShowsUserInterface(true)
                .extend(
                        new NotificationCompat.Action.WearableExtender()
                            .setHintDisplayActionInline(true)
                )
                .build();

        NotificationCompat.MessagingStyle content = new NotificationCompat.MessagingStyle(person);
        ArrayList<NotificationCompat.MessagingStyle.Message> messages = pendingNotifications.get(sessionId);
        // Never null here, because addPendingNotification has just stored a list for this session.
        for (NotificationCompat.MessagingStyle.Message msg : messages) {
            content.addMessage(msg);
        }
        boolean thumbnail = false;
        if (!isDm) {
            thumbnail = true;
            content.setGroupConversation(true);
            String realSession = getSessionName(sessionName, participants, context);
            content.setConversationTitle(realSession);
        }

        // Group chats show a circle with the participant count as the large icon, and one-to-one
        // chats show the sender's avatar.
        Bitmap largeIcon = (thumbnail ? MyFirebaseMessagingService.buildGroupAvatar(participants, context) : avatar);
        createMessageChannel(context);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "1")
                        .setSmallIcon(R.drawable.notification_app_icon)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(title)
                        .setContentText(postMessage)
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setCategory("msg")
                        .setContentIntent(contentIntent)
                        .setChannelId("1")
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setStyle(content)
                        .addAction(action)
                        .extend(
                                    new NotificationCompat.CarExtender()
                                        .setColor(ContextCompat.getColor(context, R.color.primary))
                                        .setLargeIcon(largeIcon)
                            );

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Logger.debug("MyFirebaseMessagingService", "Notification ID for message: " + notificationId);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    // Strips the domain, brackets and double quotes from a JSON-style participant list
    private static String cleanParticipantList(String participants) {
        // With domain d, ["100@d","101@d"] becomes 100,101; the domain is used as a regular
        // expression.
        return participants
                .replaceAll("@" + UserSession.getDomain(), "")
                .replaceAll("\\[", "")
                .replaceAll("]", "")
                .replaceAll("\"", "");
    }

    /**
     * Masks the source to a circle: it draws an opaque circle, then draws the bitmap in SRC_IN
     * mode, which keeps source pixels only where the circle was drawn. The radius is half the
     * width and the circle sits at the image centre, so a 200 by 100 source gets a circle cut off
     * at top and bottom. Whatever the input size, the result is rescaled to 100 by 100 without
     * filtering.
     */
    static Bitmap circleCrop(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

        paint.setAntiAlias(true);
        // The canvas starts fully transparent, so pixels outside the circle stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2,
                source.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);

        output = Bitmap.createScaledBitmap(output, 100, 100, false);

        return output;
    }

    /**
     * Draws the participant count in the centre of the gray circle resource. Null or empty
     * participants return null, which leaves the notification without a large icon.
     */
    private static Bitmap buildGroupAvatar(String participants, Context context) {
        if (participants == null || participants.equals("")) {return null;}
        String strAvatar = countParticipants(participants);

        Bitmap overlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.gray_circle_notification);
        // A decoded resource bitmap is not assumed to be mutable, so it is copied onto a new
        // bitmap of the same size and config before the text is drawn.
        Bitmap newBitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), overlay.getConfig());
        Canvas canvas = new Canvas(newBitmap);

        canvas.drawBitmap(overlay, 0, 0, null);

        Paint paintText = new Paint();
        paintText.setColor(Color.BLACK);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setTextSize(115);
        paintText.setAntiAlias(true);
        int xPos = canvas.getWidth() / 2;
        // This baseline centres the text vertically. Ascent is negative, so with height 200,
        // ascent -100 and descent 25 the baseline is 100 + 37.5, truncated to 137.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paintText.descent() + paintText.ascent()) / 2)) ;

        canvas.drawText(strAvatar, xPos, yPos, paintText);

        return newBitmap;
    }

    private static String countParticipants(String participants) {
        // After cleaning, the count covers every comma-separated entry, with nobody removed;
        // StringTokenizer drops empty tokens, so "a,,b" counts 2.
        participants = cleanParticipantList(participants);

        StringTokenizer participantsTokens = new StringTokenizer(participants, ",");

        // add all participants to arraylist
        ArrayList<String> participantList = new ArrayList<>();
        while (participantsTokens.hasMoreTokens()) {
            participantList.add(participantsTokens.nextToken());
        }

        return participantList.size() + "";
    }

    // Joins the participants (contact first name or number) into a readable session name
    private static String getParticipantNames(ArrayList<String> participants, Context context) {
        // With no participants, the fixed app label is returned.
        if (participants == null || participants.isEmpty()) {
            return "Example Voice";
        }

        // The user's own id and SMS numbers are removed first; if that empties the list, the loop
        // adds nothing and the result is an empty string.
        ArrayList<String> participantList = removeSelfFromParticipants(participants);
        Logger.debug("getParticipantNames", participantList.toString());
        String sessionName = "";
        // For A, B, C: index 0 adds "A, ", index 1 (second to last) adds "B and ", index 2 adds
        // "C", giving "A, B and C". A single entry is at the last index and adds only its name.
        for (int j = 0; j < participantList.size(); j++) {
            String participant = participantList.get(j);
            int secondLastIndex = (participantList.size() - 2);
            int lastIndex = (participantList.size() - 1);

            // strip the domain
            if (participant.contains("@")) {
                participant = participant.substring(0, participant.indexOf("@"));
            }

            // Known contacts add their first name, and everyone else adds the number or id without
            // its domain.
            if (ContactLookup.findContact(participant) != null) {
                if (j == secondLastIndex) {
                    sessionName += ContactLookup.findContact(participant).getFirstName() + " " + context.getString(R.string.and_text) + " ";
                } else if (j == lastIndex) {
                    sessionName += ContactLookup.findContact(participant).getFirstName();
                } else {
                    sessionName += ContactLookup.findContact(participant).getFirstName() + ", ";
                }
            } else {
                if (j == secondLastIndex) {
                    sessionName += participant + " " + context.getString(R.string.and_text) + " ";
                } else if (j == lastIndex) {
                    sessionName += participant;
                } else {
                    sessionName += participant + ", ";
                }
            }
        }
        return sessionName;
    }

    /**
     * A non-empty session_name is used as it is; otherwise a name is built from the cleaned
     * participants list.
     */
    private static String getSessionName(String session_name, String participants, Context context) {
        String str = session_name;
        if (str == null || str.equals("")) {
            str = cleanParticipantList(participants);
            Logger.debug("getSessionName", str);

            StringTokenizer participantsTokens = new StringTokenizer(str, ",");

            // add all participants to arraylist
            ArrayList<String> participantList = new ArrayList<>();
            while (participantsTokens.hasMoreTokens()) {
                participantList.add(participantsTokens.nextToken());
            }

            str = getParticipantNames(participantList, context);
        }
        return str;
    }


    /**
     * Writes the loaded media to a file named after the current time in the app's external
     * Pictures folder and returns a FileProvider content uri for the notification, or null if
     * writing fails. GIFs are written byte for byte, and any other drawable must be a
     * BitmapDrawable, which is re-encoded.
     */
    private static Uri saveMediaToUri(Drawable resource, Context context) {
        Uri imgUri = null;

        byte[] imageData = null;
        try {
            // A failed cast to GifDrawable is what sends a still image into the catch branch
            // below.
            com.bumptech.glide.load.resource.gif.GifDrawable gif = (com.bumptech.glide.load.resource.gif.GifDrawable) resource;
            //Logic to save your gif to directory
            File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File savedGifsFolder = new File(folder.getAbsolutePath() + "/Example Voice/Media");
            // Instantiate a file object
            if (!savedGifsFolder.exists()) {
                savedGifsFolder.mkdirs();
            }
            File gifDir = new File(savedGifsFolder, System.currentTimeMillis() + ".gif");
            try {
                ByteBuffer byteBuffer = gif.getBuffer();
                FileOutputStream pictureFileOutputStream = new FileOutputStream(gifDir);
                int size = byteBuffer.capacity();
                // A copy of the buffer is cleared to position 0 and limit capacity and then read
                // in full, so the GIF's own buffer position does not move.
                byte[] buffer = new byte[size];
                ((ByteBuffer) ((Buffer) byteBuffer.duplicate()).clear()).get(buffer);
                pictureFileOutputStream.write(buffer, 0, size);
                pictureFileOutputStream.close();
                // The authority must match a FileProvider declared as the package name plus
                // ".provider".
                imgUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", gifDir);
            } catch (Exception error) {
                error.printStackTrace();
            }
        } catch (ClassCastException error) {
            error.printStackTrace();
            // A drawable that is neither a GIF nor a BitmapDrawable throws a ClassCastException
            // here, and it escapes this method.
            Bitmap bitmap = ((BitmapDrawable)resource).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The image is re-encoded as JPEG at quality 100 before it is written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            imageData = stream.toByteArray();

            //Logic to save the image to directory
            File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File savedImgsFolder = new File(folder.getAbsolutePath() + "/Example Voice/Media");
            // Instantiate a file object
            if (!savedImgsFolder.exists()) {
                savedImgsFolder.mkdirs();
            }
            File ImgDir = new File(savedImgsFolder, System.currentTimeMillis() + ".png");
            try {
                FileOutputStream pictureFileOutputStream = new FileOutputStream(ImgDir);
                pictureFileOutputStream.write(imageData);
                pictureFileOutputStream.close();
                imgUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", ImgDir);
            } catch (Exception bytesError) {
                bytesError.printStackTrace();
            }
        }
        return imgUri;
    }

    /**
     * Handles a cancel push. It stops the ringing screen and cancels the named call, or every
     * pending call. It then clears call state and releases Telecom or LinphoneService resources.
     * When missed_call is "1" it also posts a missed-call notification.
     */
    private void handleCancelPush(RemoteMessage remoteMessage) {
        String cId = remoteMessage.getData().get("callId");
        String telNum = remoteMessage.getData().get("number");
        boolean pushIsMissedCall = (remoteMessage.getData().containsKey("missed_call")) && remoteMessage.getData().get("missed_call").equals("1");
        callerUid = telNum;

        Logger.debug("MyFirebaseMsgService", "Cancellation push received with call ID: " + cId);
        if (CallIncomingActivity.isInstanceActive()) {
            Logger.debug("MyFirebaseMsgService", "CallIncomingActivity instantiated, finishing");
            CallIncomingActivity.getInstance().stopRinging();
            CallIncomingActivity.getInstance().finish();
        }

        if (cId != null) {
            Logger.debug("MyFirebaseMsgService", "Specific call ID received, cancelling this call only");
            Logger.debug("MyFirebaseMsgService", "Rejecting incoming call notification for call id " + cId);
            NotificationManagerCompat.from(this).cancel(HashUtility.notificationId(cId));
            CallConnection.pendingCallIds.remove(cId);
            MyConnectionService.connectionManager.cancelConnection(cId, "");
            // Records the id with the current time, so that a call push for it within the next
            // second is dropped by handleIncomingCall.
            MyFirebaseMessagingService.updateStoredCallIds(cId, this, true);
        }
        else {
            Logger.debug("MyFirebaseMsgService", "Invalid call id provided, cancelling all calls");
            // Without a call id, every pending incoming-call notification is cancelled.
            rejectPendingCalls();
        }

        CallManager.getInstance().clearCalls();
        UserSession.instance.carrierList.clear();

        cleanUpResources(cId, telNum);

        if (pushIsMissedCall) {
            Logger.debug("MyFirebaseMsgService", "CANCEL push says that call was missed, showing missed call notification");
            String title = getString(R.string.missed_call);
            // The caller name from the last call push is preferred; otherwise the cancel push
            // number is looked up among contacts, with the unknown label as the last resort.
            if (missedCallerName == null || missedCallerName.equals("")) {
                ensureContactsLoaded(this);
                Contact contact = ContactLookup.findContact(callerUid);
                String name = ((contact != null) ? NumberFormatter.format(contact.getDisplayName()) : getString(R.string.unknown));
                missedCallerName = name;
            }
            String message = getString(R.string.missed_call_from) + " " + missedCallerName;

            Logger.debug("MyFirebaseMsgService", "Missed call notification, title: " + title + ", message: " + message + ", from uid: " + callerUid + ", call id: " + cId);
            MissedCallNotifier.showMissedCallNotification(this, title, message, callerUid, cId);
        }
    }

    /**
     * Decides what a call push does. The call goes to Telecom, with createCallNotification as the
     * fallback, only when three things hold: the app is not SIP-registered in the foreground,
     * RECORD_AUDIO is granted, and the call was not cancelled just before. Every other case only
     * logs, and a cancelled id is used up.
     */
    private void handleIncomingCall(RemoteMessage remoteMessage) { // Handle push notifications for incomingCall
        Logger.debug("Call notification payload", remoteMessage.getData().toString());
        Logger.info("MyFirebaseMsgService", "handleIncomingCall start of method");
        pushTrace = PerfTracker.getInstance().startTrace("MyFirebaseMsgService Push Trace");
        pushTrace.start();
        int recordAudioPermission = PackageManager.PERMISSION_DENIED;
        if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) == PackageManager.PERMISSION_GRANTED) {recordAudioPermission = PackageManager.PERMISSION_GRANTED;}
        boolean canRecordAudio = (recordAudioPermission == PackageManager.PERMISSION_GRANTED);
        // The same value later decides whether cleanUpResources may stop LinphoneService.
        inForeground = isSipRegistered();
        Map<String, String> extras = remoteMessage.getData();
        String callId = extras.get("callId");
        missedCallerName = extras.get("callername");

        // timestamp_push is read as epoch milliseconds, and the readable send and receive times
        // are put on the trace; a value that does not parse is only printed.
        if (extras.containsKey("timestamp_push")) {
            try {
                long time = Long.parseLong(extras.get("timestamp_push"));
                Date date = new Date();
                date.setTime(time);
                long curTime = System.currentTimeMillis();
                Date curDate = new Date();
                curDate.setTime(curTime);
                String tempOutLog = "Firebase push for call id " + callId + " sent from ns-api at " + date + " (" + time + " ms) and received by SMA at " + curDate + " (" + curTime + "";
                Logger.debug("MyFirebaseMsgService", "Firebase performance readable string: " + tempOutLog);
                pushTrace.putAttribute("time_difference_stat", tempOutLog);
            }
            catch (Exception ex) {ex.printStackTrace();}
        }

        boolean cancelledCall = (callId != null && MyFirebaseMessagingService.isCallCancelled(callId, this));
        if (!inForeground && canRecordAudio && !cancelledCall) {
            String telNum = extras.get("phonenumber");
            String callerName = extras.get("callername");
            // Without a call id, the phone number is used as the id for Telecom and for the
            // notification.
            String callIdToPass = (callId != null ? callId : telNum);
            Logger.debug("MyFirebaseMsgService", "Actual telephony values, number: " + telNum + ", caller name: " + callerName + ", call id: " + callIdToPass);
            try {
                createTelephonyConnection(telNum, callerName, callIdToPass);
            }
            catch (Exception ex) {
                Logger.error("MyFirebaseMsgService", "Cannot bind to telephony, displaying notification anyway");
                createCallNotification(telNum, callerName, callIdToPass);
            }
        }
        else if (!canRecordAudio) {
            Logger.debug("MyFirebaseMsgService", "handleIncomingCall - canRecordAudio is false");
        }
        else if (cancelledCall) {
            Logger.debug("MyFirebaseMsgService", "This callId came in before the actual call -- aborting");
            // Removes the stored cancellation so that it cannot match a later push.
            updateStoredCallIds(callId, this, false);
        }
        else {Logger.debug("MyFirebaseMsgService", "handleIncomingCall - LinphoneService.inForeground is true");}
    }

    /**
     * Turns a chat push into a notification. It returns early when chat is off by config, by user
     * preference or for the user, when an inbound message id was already seen, or when the server
     * reports the session muted. Otherwise it resolves the sender name and text and posts on the
     * background executor, loading the contact's avatar first when there is one. isOutbound skips
     * only the duplicate check.
     */
    public static void handleChatPush(Map<String, String> chatContent, Context context, boolean isOutbound) {
        if (!UserSession.getBooleanConfig("MOBILE_ANDROID_CHAT_ENABLED", true)) {return;}
        final SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        final boolean chatPreference = PrefsHelper.getBooleanSafe(preferences, context.getString(R.string.user_preferences_chat_enabled), true);

        final String sessionId = chatContent.get("session_id");
        final String timestamp = chatContent.get("timestamp");
        // This is " @ " plus session_name, else remote_names, else nothing; the notification code
        // leaves the suffix out when it is exactly " @ ".
        final String remoteNames = " @ " + (chatContent.containsKey("session_name") ? chatContent.get("session_name") : (chatContent.containsKey("remote_names") ? chatContent.get("remote_names") : ""));

        if (!chatPreference) { Logger.debug("Firebase", "chat disabled, skipping notification");return;}

        final String messageId = chatContent.get("");
        Logger.debug("MyFirebaseMessagingService", "Message ID: " + messageId);
        if (messageIds.containsKey(messageId) && !isOutbound) {
            Logger.debug("Firebase", "MessageMap contains this ID. skipping.");
            return;
        }
        else {Logger.debug("Firebase", "MessageMap does not contain this ID. continuing.");}

        if (!UserSession.isChatEnabled()) {
            Logger.debug("Firebase", "User chat disabled, skipping notification");
            return;
        }

        // Recorded before the mute check, so a muted message is still remembered as seen.
        messageIds.put(messageId, true);

        String fromUid = chatContent.get("from_uid");
        // The sender number is from_uid up to the first "@", so "1001@d" gives "1001".
        final String phoneNumber = (fromUid.contains("@")) ? fromUid.substring(0, fromUid.indexOf("@")) : fromUid;

        // isSessionMuted makes a blocking API request on this thread; a null or empty session id
        // counts as muted, so nothing is posted.
        if (isSessionMuted(sessionId, context)) {return;}

        ensureContactsLoaded(context);
        Contact contact = ContactLookup.findContact(phoneNumber);
        final String name = (contact != null) ? contact.getDisplayName() : getUnknownName(phoneNumber);
        String postMessage = chatContent.get("text");
        // Media messages show "New image" or "New video", chosen from media_type, in place of the
        // text.
        if (chatContent.get("type").equals("chat-media")) {
            String mediaType = chatContent.get("media_type");
            postMessage = "New " + (mediaType.contains("image") ? "image" : "video");
        }
        final String text = postMessage;

        // The avatar is fetched only when the contact has a URL and ImageLoader.isGravitarEnabled
        // allows it; the listener covers failure and the target covers success, and both post
        // through the background executor.
        if (contact != null && contact.getAvatarUrl() != null && !contact.getAvatarUrl().equals("") && ImageLoader.isGravitarEnabled(context)) {
            ImageLoader.load(
                    new ImageLoader.ImageRequest(context)
                        .asBitmap()
                        .setUrl(contact.getAvatarUrl())
                        .setBitmapListener(new ChatAvatarListener(remoteNames, name, text, sessionId, messageId, context, timestamp, chatContent))
                        .setBitmapTarget(new ChatMediaTarget(remoteNames, name, text, sessionId, messageId, timestamp, chatContent, context))
            );
        }
        else {
            // With no avatar to fetch, the default avatar is used straight away on the background
            // executor.
            backgroundExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    String pushTitle = name;
                    if (!remoteNames.equals(" @ ")) {pushTitle += remoteNames;}
                    showChatNotification(pushTitle, text, sessionId, messageId, circleCrop(loadDefaultAvatar(context)), timestamp, chatContent, context);
                }
            });
        }
    }

    /**
     * Same flow as handleChatPush for sms and mms pushes, but it has no chat-preference or
     * per-user chat check, takes the sender from from_num and uses the Sms listener and target for
     * the avatar.
     */
    public static void handleSmsPush(Map<String, String> chatContent, Context context, boolean isOutbound) {
        if (!UserSession.getBooleanConfig("MOBILE_ANDROID_CHAT_ENABLED", true)) {return;}
        final String sessionId = chatContent.get("session_id");
        final String messageId = chatContent.get("");
        final String timestamp = chatContent.get("timestamp");
        final String remoteNames = " @ " + (chatContent.containsKey("session_name") ? chatContent.get("session_name") : (chatContent.containsKey("remote_names") ? chatContent.get("remote_names") : ""));

        if (messageIds.containsKey(messageId) && !isOutbound) {
            Logger.debug("Firebase", "MessageMap contains this ID. skipping.");
            return;
        }
        else {Logger.debug("Firebase", "MessageMap does not contain this ID. continuing.");}

        messageIds.put(messageId, true);

        String fromNum = chatContent.get("from_num");
        final String phoneNumber = (fromNum.contains("@")) ? fromNum.substring(0, fromNum.indexOf("@")) : fromNum;

        if (isSessionMuted(sessionId, context)) {return;}

        ensureContactsLoaded(context);
        Contact contact = ContactLookup.findContact(phoneNumber);
        final String name = (contact != null) ? contact.getDisplayName() : getUnknownName(phoneNumber);
        String postMessage = chatContent.get("text");
        if (chatContent.get("type").equals("mms")) {
            String mediaType = chatContent.get("media_type");
            postMessage = "New " + (mediaType.contains("image") ? "image" : "video");
        }
        final String text = postMessage;

        if (contact != null && contact.getAvatarUrl() != null && !contact.getAvatarUrl().equals("") && ImageLoader.isGravitarEnabled(context)) {
            ImageLoader.load(
                    new ImageLoader.ImageRequest(context)
                            .asBitmap()
                            .setUrl(contact.getAvatarUrl())
                            .setBitmapListener(new SmsAvatarListener(remoteNames, name, text, sessionId, messageId, context, timestamp, chatContent))
                            .setBitmapTarget(new SmsMediaTarget(remoteNames, name, text, sessionId, messageId, timestamp, chatContent, context))
            );
        }
        else {
            backgroundExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    String pushTitle = name;
                    if (!remoteNames.equals(" @ ")) {pushTitle += remoteNames;}
                    showChatNotification(pushTitle, text, sessionId, messageId, circleCrop(loadDefaultAvatar(context)), timestamp, chatContent, context);
                }
            });
        }
    }

    /**
     * True when a cancel push recorded this call id less than a second ago, which tells
     * handleIncomingCall to drop the call push.
     */
    public static boolean isCallCancelled(String callId, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        String json = PrefsHelper.getStringSafe(sharedPreferences, "call_id",  null);
        ArrayList<String> array = JsonUtil.parseStringList(json);
        String setCallId = null;
        if (array != null) {
            // The stored "id,millis" entries are matched by substring, and the first match is
            // used.
            for (String tempCallId : array) {if (tempCallId.contains(callId)) {setCallId = tempCallId; break;}}
        }
        if (setCallId == null) {return false;}
        String callTime = setCallId.substring(setCallId.indexOf(",")+1);
        long storedTime = Long.parseLong(callTime);
        long curTime = System.currentTimeMillis();
        final long deltaTime = (curTime - storedTime);
        // True only when the entry was written less than 1000 ms ago and not in the future: stored
        // 5000 with now 5400 gives true, while now 6200 gives false.
        final boolean isCancelled = (storedTime <= curTime && deltaTime < 1000);
        Logger.debug("MyFirebaseMsgService", "Call ID: " + callId + " has been cancelled: " + isCancelled + " in set " + array.toString());
        return isCancelled;
    }

    /**
     * True only when a Linphone core exists, its default proxy config has registration enabled and
     * LinphoneService reports itself in the foreground.
     */
    private boolean isSipRegistered() {
        boolean flag = false;
        Core core = messaging.CallManager.getCore();
        if (core != null && core.getDefaultProxyConfig() != null && core.getDefaultProxyConfig().registerEnabled() && LinphoneService.inForeground) {flag = true;}
        return flag;
    }

    /**
     * With no core or no calls this returns isIncoming. The stale-call loop passes true, so having
     * no call at all counts as stale there. The released-call loop passes false, so it keeps
     * waiting.
     */
    private boolean hasStaleCall(boolean isIncoming) {
        boolean flag = isIncoming;
        Core core = messaging.CallManager.getCore();
        if (core != null && core.getCallsNb() != 0) {
            Call call = core.getCurrentCall();
            if (call == null) {call = core.getCalls()[0];}
            // A missing call, or a call whose log has a null or empty call id, counts as stale.
            flag = (call == null || call.getCallLog().getCallId() == null || call.getCallLog().getCallId().equals(""));
        }
        return flag;
    }


    /**
     * Asks the API for the user's message sessions and reports whether this session's muted value
     * is "yes". A session missing from the reply, a failed request or bad JSON all count as not
     * muted, so the notification is still shown.
     */
    private static boolean isSessionMuted(String sessionId, Context context) {
        if (sessionId == null || sessionId.equals("")) { return true;}

        loadAccessToken(context);

        String sessionUrlStr = buildSessionReadQuery();

        ApiObject sessionJson;
        try {
            IdHolder holder = new IdHolder(-1);
            sessionJson = new ApiObject(ApiManager.requestApi(UserSession.instance.getApiBaseUrl(), sessionUrlStr, holder, 12000, 40000, true, AuthManager.buildUserAgent(context)));
        }
        catch (Exception e) {
            return false;
        }
        try {
            for (int i = 0, len = sessionJson.length(); i < len; i++) {
                JsonResponse sessionObj = sessionJson.getObject(i);
                String sessionIdToCheck = sessionObj.getString("session_id");
                if (sessionIdToCheck.equals(sessionId)) {
                    String isMuted = sessionObj.optString("muted");
                    Logger.debug("Message Session Muted", isMuted);
                    return isMuted.equals("yes");
                }
            }
        }
        catch(JsonException jexc) {
            return false;
        }
        return false;
    }

    private void registerToLinphone() {
        Logger.debug("MyFirebaseMsgService", "registerToLinphone");
        // Gives this thread a Looper only if it has none, since Looper.prepare throws when called
        // twice on one thread.
        if (Looper.myLooper() == null) Looper.prepare();
        if (messaging.CallManager.getCore() == null) {
            Logger.debug("MyFirebaseMsgService", "Creating LinphoneManager");
            messaging.CallManager.create(this, true);
        }
        Core core = messaging.CallManager.getCore();
        if (core == null) {
            Logger.debug("MyFirebaseMsgService", "LinphoneManager still null");
            return;
        }
        ProxyConfig config = core.getDefaultProxyConfig();
        // An enabled registration is refreshed, and a disabled one is switched on between edit and
        // done.
        if (config != null && config.registerEnabled()) {config.refreshRegister();}
        else if (config != null) {
            config.edit();
            config.enableRegister(true);
            config.done();
        }
    }

    private static ArrayList<String> removeSelfFromParticipants(ArrayList<String> participants) {
        // Works on a copy; the user's own id@domain and each SMS number are removed, and each
        // remove takes only the first equal entry.
        ArrayList<String> participantList = new ArrayList<>(participants);
        participantList.remove(UserSession.getUserId() + "@" + UserSession.getDomain());
        if ((UserSession.instance.getAllSmsNumbers() != null) && !UserSession.instance.getAllSmsNumbers().isEmpty()) {
            for (AccountInfo num : UserSession.instance.getAllSmsNumbers()) {
                participantList.remove(num.getNumber());
            }
        }
        return participantList;
    }


    /**
     * Resolves the media URL and loads it as a drawable; when it arrives, the file is saved and
     * buildChatNotification posts the notification with it. If the API lookup or the request setup
     * throws, nothing is posted.
     */
    private static void loadMediaAndNotify(final String title, final String postMessage, final String sessionId, final Bitmap avatar, final String timestamp, final Map<String, String> extras, final Context context) {
        // Backslashes are stripped, so a JSON-escaped "\/" becomes "/".
        String link = (extras.get("media_link") != null) ? extras.get("media_link").replaceAll("\\\\", "") : "";

        String msgSessionParams = "" + extras.get("session_id") + "" +
                extras.get("") +
                "&user=" + UserSession.getUserId() +
                "&domain=" + UserSession.getDomain() +
                "&format=json";

        try {
            String request;
            if (!link.equals("")) {
                request = link;
            }
            else {
                // Without a media_link, the message record is fetched from the API with retry and
                // its remotepath supplies the URL.
                String sessionJsonStr = ApiManager.requestApiWithRetry(UserSession.instance.getApiBaseUrl(), msgSessionParams, new IdHolder(-1), AuthManager.buildUserAgent(context));
                ApiObject data = new ApiObject(sessionJsonStr);
                JsonResponse sessionObj = data.getObject(0);
                request = sessionObj.optString("remotepath");
                request = request.replaceAll("\\\\", "");
            }

            Logger.debug("getMediaUri image url", request);

            ImageLoader.ImageRequest linkRequest =
                    new ImageLoader.ImageRequest(context)
                        .setUrl(request)
                        .setDrawableTarget(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                //doing nothing here
                            }

                            @Override
                            public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                                // Animated drawables are tagged as GIFs, and everything else gets
                                // the generic "image/" type.
                                if (resource instanceof Animatable) {
                                    buildChatNotification(title, postMessage, sessionId, avatar, timestamp, extras, "image/gif", saveMediaToUri(resource, context), context);
                                }
                                else {
                                    buildChatNotification(title, postMessage, sessionId, avatar, timestamp, extras, "image/", saveMediaToUri(resource, context), context);
                                }
                            }
                        });
            ImageLoader.load(linkRequest);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Posts or updates the session's MessagingStyle notification with the whole pending history.
     * Image and video messages go to loadMediaAndNotify instead, which posts through
     * buildChatNotification. The push handlers and the avatar tasks call it on the background
     * executor.
     */
    static void showChatNotification(final String title, final String postMessage, final String sessionId, final String messageId, final Bitmap avatar, final String timestamp, final Map<String, String> extras, final Context context) {
        // This runs before the duplicate check, so the session is recorded even when nothing is
        // posted.
        CallDataStore.addNotificationSession(sessionId, sessionId, context);
        if (isAlreadyInNotification(sessionId, postMessage)) {return;}
        if (extras.get("media_type") != null && (extras.get("media_type").contains("image") || extras.get("media_type").contains("video"))) {
            loadMediaAndNotify(title, postMessage, sessionId, avatar, timestamp, extras, context);
            return;
        }

        Intent intent = new Intent(context, LinphoneActivity.class);
        intent.putExtra("starting_screen", "chat_tab");
        intent.putExtra("session_id", sessionId);
        intent.putExtra("timestamp", timestamp);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // Same per-session id rule as buildChatNotification, so plain and media messages of one
        // session share one notification.
        int notificationId = ((sessionId != null && !sessionId.equals("")) ? sessionId.hashCode() : 1);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Person.Builder builder = new Person.Builder();
        builder.setName(title);
        builder.setBot(false);
        builder.setIcon(IconCompat.createWithBitmap(avatar));
        builder.setImportant(true);
        Person person = builder.build();

        long timeInMillis = new Date().getTime();
        Date date;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = formatter.parse(timestamp);
            timeInMillis = date.getTime();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        NotificationCompat.MessagingStyle.Message message = new NotificationCompat.MessagingStyle.Message(postMessage, timeInMillis, person);
        MyFirebaseMessagingService.addPendingNotification(message, sessionId);

        String replyLabel = context.getResources().getString(R.string.notification_reply_label);
        RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                .setLabel(replyLabel)
                .build();

        PendingIntent replyPendingIntent;
        Intent replyIntent = new Intent(context, NotificationReceiver.class);
        replyIntent.putExtra("notification_session_id", extras.get("session_id"));
        replyIntent.putExtra("notification_participants", extras.get("participants"));
        replyIntent.putExtra("notification_from_num", extras.get("from_num"));
        replyIntent.putExtra("notification_from_uid", extras.get("from_uid"));
        replyIntent.putExtra("notification_id", notificationId);
        replyIntent.putExtra("notification_session_name", extras.get("session_name"));
        replyIntent.putExtra("notification_dialed", extras.get("dialed"));
        replyIntent.setAction("notification_reply");

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            replyPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        else {
            replyPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_send_24px, context.getString(R.string.notification_reply_label), replyPendingIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .setShowsUserInterface(true)
                .build();

        Intent chatIntent = new Intent(context, LinphoneActivity.class);
        chatIntent.putExtra("notification_session_id", extras.get("session_id"));
        chatIntent.putExtra("notification_participants", extras.get("participants"));
        chatIntent.putExtra("notification_from_num", extras.get("from_num"));
        chatIntent.putExtra("notification_from_uid", extras.get("from_uid"));
        chatIntent.putExtra("notification_id", notificationId);
        chatIntent.putExtra("notification_session_name", extras.get("session_name"));
        chatIntent.putExtra("notification_dialed", extras.get("dialed"));
        chatIntent.setAction("chat_bubble");
        PendingIntent chatPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, chatIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Bubble metadata for the chat session
            new NotificationCompat.BubbleMetadata.Builder(
                    chatPendingIntent,
                    IconCompat.createWithResource(
                            context,
                            R.drawable.app_logo
                    )
            )
                    .setAutoExpandBubble(false)
                    .build();
        }

        NotificationCompat.MessagingStyle content = new NotificationCompat.MessagingStyle(person);
        ArrayList<NotificationCompat.MessagingStyle.Message> messages = pendingNotifications.get(sessionId);
        // Never null, because addPendingNotification has just created or extended this session's
        // list.
        for (NotificationCompat.MessagingStyle.Message msg : messages) {
            content.addMessage(msg);
        }
        String participants = extras.get("participants");
        boolean thumbnail = false;
        // Group chats, where participants are non-empty and not the literal "null", get a
        // conversation title and the count avatar.
        if (participants != null && !participants.equals("") && !participants.equalsIgnoreCase("null")) {
            thumbnail = true;
            content.setGroupConversation(true);
            String realSession = MyFirebaseMessagingService.getSessionName(extras.get("session_name"), participants, context);

            content.setConversationTitle(realSession);
        }

        createMessageChannel(context);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "1")
                        .setSmallIcon(R.drawable.notification_app_icon)
                        .setLargeIcon((thumbnail ? MyFirebaseMessagingService.buildGroupAvatar(participants, context) : avatar))
                        .setContentTitle(title)
                        .setContentText(postMessage)
                        .setColor(ContextCompat.getColor(context, R.color.primary))
                        .setCategory("msg")
                        .setContentIntent(contentIntent)
                        .setChannelId("1")
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setStyle(content)
                        .addAction(action)
                        .extend(
                                new NotificationCompat.WearableExtender()
                                    .addAction(action)
                        );

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Logger.debug("MyFirebaseMessagingService", "Notification ID for message: " + notificationId);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private static String buildSessionReadQuery() {
        // isSessionMuted scans the result of this query for the session's muted flag.
        return "object=messagesession&action=read&format=json&domain=" + UserSession.getDomain() + "&user=" + UserSession.getUserId();
    }

    private static String buildPushRegistrationParams(String token, Context context) {
        String network = "firebase";

        // An empty result tells sendTokenToServer to send nothing.
        if (token == null || token.equals("")) {return "";}
        if (UserSession.instance == null) { UserSession.instance = CallDataStore.loadUser(context); }
        // Registration also needs a SIP username and AOR domain, which together form the device id
        // username@domain.
        if ("".equals(UserSession.instance.getSipUsername()) || "".equals(UserSession.instance.getAorDomain())) {return "";}
        String deviceId = "" + UserSession.instance.getSipUsername() + "@" + UserSession.instance.getAorDomain();
        return "device=" + deviceId + "&user=" + UserSession.getUserId() + "&domain=" + UserSession.getDomain() + "&device_token=" + token + "&network=" + network;
    }

    /**
     * Starts three main-thread checks for pending incoming calls. The first rejects them once
     * after 60 s. The second polls every CallConnection.timeoutMs and rejects when Linphone is
     * ready and no valid call exists. The third polls every 2 s and rejects when Linphone is ready
     * and the current call has no call id. Each incoming-call notification starts its own set.
     */
    private void scheduleCallTimeouts() {
        // Remove pending call after timeout
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug("MyFirebaseMsgService", "Timeout handler posting...");
                MyFirebaseMessagingService.this.rejectPendingCalls();
                timeoutHandler.removeCallbacksAndMessages(null);
            }
        }, 60000);
        // If there is a pending call but no incoming call in progress, cancel the call
        final Handler staleCallHandler = new Handler(Looper.getMainLooper());
        staleCallHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (LinphoneService.isReady() && MyFirebaseMessagingService.this.hasStaleCall(true)) {
                    Logger.debug( "MyFirebaseMsgService", "Invalid call handler posting...");
                    MyFirebaseMessagingService.this.rejectPendingCalls();
                    staleCallHandler.removeCallbacksAndMessages(null);
                    return;
                }
                // Polls again until the check succeeds, which is the only thing that ends this
                // loop.
                staleCallHandler.postDelayed(this, CallConnection.timeoutMs);
            }
        }, CallConnection.timeoutMs);
        // If the current call has been released, reject the pending calls
        final Handler releasedCallHandler = new Handler(Looper.getMainLooper());
        releasedCallHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (LinphoneService.isReady() && MyFirebaseMessagingService.this.hasStaleCall(false)) {
                    Logger.debug("MyFirebaseMsgService", "Released call handler posting...");
                    MyFirebaseMessagingService.this.rejectPendingCalls();
                    releasedCallHandler.removeCallbacksAndMessages(null);
                    return;
                }
                // Polls again every 2 s; only a successful check ends this loop.
                releasedCallHandler.postDelayed(this, 2000);
            }
        }, 2000);
    }

    @Override
    public void onCreate() {Logger.debug("Firebase Messaging", "onCreate");}

    @Override
    public void onDestroy() {
        Logger.debug("MyFirebaseMsgService", "onDestroy");
        super.onDestroy();
    }

    /**
     * Drops pushes when logged out, reloads the user session and dispatches the data payload to
     * the call, chat, SMS or cancel handler.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.debug("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        Logger.debug("MyFirebaseMsgService", remoteMessage.toString());
        Logger.debug("MyFirebaseMsgService", "Original priority: " + remoteMessage.getOriginalPriority() + ", Priority: " + remoteMessage.getPriority());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing logged_in preference counts as logged in.
        boolean isLoggedIn = PrefsHelper.getBooleanSafe(pref, "logged_in", true);
        Logger.debug("MyFirebaseMsgService", "logged_in: " + isLoggedIn);
        if (!isLoggedIn) {return;}

        String uid = UserSession.getUserId() + "@" + UserSession.getDomain() + "@" + UserSession.getServerName();
        Logger.warn("MyFirebaseService", "Crashlytics onMessageReceived uId=" + uid);
        if (!UserSession.getUserId().equals("")) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(uid);
        }

        // The user session is reloaded from storage on every push, before any handler runs.
        UserSession.instance = CallDataStore.loadUser(this);

        if (remoteMessage.getData().size() > 0) {
            String logMessage = String.format("", "onMessageReceived", remoteMessage.getData().get("alert"), String.valueOf(remoteMessage.getData()));
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(logMessage);
            Logger.debug("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            // An alert of call wins over any type; type chat or sms is tested before an alert of
            // cancel, and a push matching none of these is ignored.
            if (remoteMessage.getData().containsKey("alert") && remoteMessage.getData().get("alert").equals("call")) { handleIncomingCall(remoteMessage);}
            else if (remoteMessage.getData().containsKey("type") && (remoteMessage.getData().get("type").equals("chat") || remoteMessage.getData().get("type").equals("chat-media"))) {
                final Map<String, String> chatContent = remoteMessage.getData();
                MyFirebaseMessagingService.handleChatPush(chatContent, this, false);
            }
            else if (remoteMessage.getData().containsKey("type") && (remoteMessage.getData().get("type").equals("sms") || remoteMessage.getData().get("type").equals("mms"))) {
                final Map<String, String> chatContent = remoteMessage.getData();
                MyFirebaseMessagingService.handleSmsPush(chatContent, this, false);
            }
            else if (remoteMessage.getData().containsKey("alert") && remoteMessage.getData().get("alert").equals("cancel")) {
                handleCancelPush(remoteMessage);
            }
        }

        // A notification payload is only logged.
        if (remoteMessage.getNotification() != null) {Logger.debug("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());}
    }

    @Override
    public void onNewToken(String token) {
        Logger.debug("MyFirebaseMsgService", "Firebase Debug onNewToken called!");

        // The token is kept under firebase_id in the default preferences before it is sent to the
        // API.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putString("firebase_id", token)
                .apply();

        Logger.debug("MyFirebaseMsgService", "Refreshed token received");
        MyFirebaseMessagingService.sendTokenToServer(this, token);
    }

    static Bitmap loadDefaultAvatar(Context context) {
        // The default avatar is decoded on every call, and callers crop it with circleCrop.
        final Resources res = context.getApplicationContext().getResources();
        return BitmapFactory.decodeResource(res, R.drawable.gravitar_default);
    }

    /** The channel of the chat and SMS notifications. */
    private static void createMessageChannel(Context context) {
        // Creating a channel with an id that already exists does not reset the user's settings for
        // it, so this can run before every chat notification.
        NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannel("1",
                context.getString(R.string.title_chat_and_sms), NotificationManager.IMPORTANCE_HIGH));
    }

    private boolean isDarkMode(){
        // True when the night bits of the current configuration say night mode.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private static String getUnknownName(String phoneNumber) {
        // Senders not found in contacts are shown by their formatted number.
        return NumberFormatter.format(phoneNumber);
    }

    public static void sendTokenToServer(Context context, String refreshedToken) {
        // Runs on LinphoneActivity.executor; when the token or SIP identity is missing, the
        // parameter string is empty and no request is sent.
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                Logger.debug("MyFirebaseMsgService", "Push token just received from Firebase, sending it to API...");
                String urlParams = MyFirebaseMessagingService.buildPushRegistrationParams(refreshedToken, context);
                if (!urlParams.equals("")) {
                    ApiManager.requestObjectWithRetry("push", "create", urlParams, AuthManager.buildUserAgent(context));
                }
            }
        });
    }

}
