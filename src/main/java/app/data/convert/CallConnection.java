/*
 * Represents one telephony connection for a SIP call and keeps the platform's call controls in
 * step with the SIP core. Answer, reject, hold, unhold, DTMF and disconnect requests from the
 * platform become actions on the core's calls. The incoming-call UI appears as an activity when
 * the account is registered and the app is in the foreground, and as a full-screen ringing
 * notification otherwise. On the notification path, when the account is unregistered and the
 * device is unlocked, three handler-driven watchdogs poll the core and call tearDown. tearDown
 * cancels the pending call notifications, clears shared call and connection state and stops the
 * watchdogs. The static pendingCallIds map and the Bluetooth device list are shared by all
 * instances.
 */
package app.data.convert;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;
import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;
import com.lanralin.snapmobileandroid.utilities.services.RejectCallReceiver;
import com.redcloud.mobile.R;

import java.util.Collection;
import java.util.HashMap;

import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;
import org.linphone.call.CallIncomingActivity;
import org.linphone.call.CallOutgoingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.receivers.BluetoothManager;

import device.DeviceUtils;
import logging.Logger;
import app.calls.Contact;
import app.calls.UserSession;
import app.auth.ContactLookup;
import app.auth.HashUtility;
import app.auth.NumberFormatter;

public class CallConnection extends Connection {
    /**
     * Period between invalid-call watchdog checks, fixed when the class is first loaded, so later
     * changes to the session value are not seen. Class loading reads UserSession.instance, so that
     * session must exist by then.
     */
    public static final int timeoutMs;
    // Falls back to 5000 ms when no timeout is configured
    static {
        int configuredMs = UserSession.instance.telephonyTimeoutMs;
        timeoutMs = configuredMs == 0 ? 5000 : configuredMs;
    }
    /**
     * Maps caller number to call ID for each ringing notification posted. tearDown cancels each
     * listed notification by the hash of its call ID and then empties the map.
     */
    public static final HashMap<String, String> pendingCallIds = new HashMap<>();
    /**
     * Bluetooth devices last reported by any connection's audio state. It is updated only when
     * Bluetooth permission is granted and may be null.
     */
    public static Collection<BluetoothDevice> connectedBluetoothDevices;
    /**
     * Set in onShowIncomingCallUi. When it is true, cleanUpResources leaves the background service
     * running.
     */
    private boolean isForeground = false;
    private final Context context;
    private final String number;
    private final String callerName;
    private RouteListener routeListener;
    /**
     * ID of the ringing notification, the hash of callId. It stays 0 unless the notification path
     * ran, and onAnswer cancels by it.
     */
    private int notificationId;
    private final String callId;
    /**
     * Watchdog handlers, created lazily by scheduleTimeouts. They stay null until then, which
     * removeHandlers and tearDown check for.
     */
    private Handler timeoutHandler;
    private Handler invalidCallHandler;
    private Handler releasedCallHandler;
    
    /**
     * Runs once, 60 s after scheduling. It tears down only if no call is active, counting a
     * missing core as no call. Otherwise it is not reposted.
     */
    private final Runnable callTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (hasNoActiveCall(true)) {
                Logger.debug("MyConnection", "call timeout handler posting");
                tearDown();
                CallConnection.this.timeoutHandler.removeCallbacksAndMessages(null);
                CallConnection.this.releasedCallHandler.removeCallbacks(this);
            }
        }
    };
    /**
     * Polls every timeoutMs until the background service is ready and no call is active (a missing
     * core counts as none), then tears down. With the 5000 ms default it checks at 5 s, 10 s, 15 s
     * and so on.
     */
    private final Runnable invalidCallRunnable = new Runnable() {
        @Override
        public void run() {
            if (LinphoneService.isReady() && hasNoActiveCall(true)) {
                Logger.debug("MyConnection", "invalid call handler posting");
                tearDown();
                CallConnection.this.invalidCallHandler.removeCallbacksAndMessages(null);
                CallConnection.this.releasedCallHandler.removeCallbacks(this);
            } else {
                CallConnection.this.invalidCallHandler.postDelayed(this, timeoutMs);
            }
        }
    };
    /**
     * Polls every 2 s. Unlike the other watchdogs, it counts a missing core as an active call, so
     * it keeps polling until a core exists with no usable call.
     */
    private final Runnable releasedCallRunnable = new Runnable() {
        @Override
        public void run() {
            if (LinphoneService.isReady() && hasNoActiveCall(false)) {
                Logger.debug("MyConnection", "released call handler posting");
                tearDown();
                CallConnection.this.releasedCallHandler.removeCallbacksAndMessages(null);
                CallConnection.this.releasedCallHandler.removeCallbacks(this);
            } else {
                CallConnection.this.releasedCallHandler.postDelayed(this, 2000L);
            }
        }
    };


    /**
     * Stores the caller data used by the UI and the notification. The number is also matched
     * against remote addresses in isCurrentCall.
     */
    public CallConnection(Context context, String number, String callerName, String callId) {
        this.context = context;
        this.number = number;
        this.callerName = callerName;
        this.callId = callId;
    }

    /**
     * Resets all shared incoming-call state: ringing notifications, registered connections,
     * tracked calls and ignored call IDs. It then stops this instance's watchdogs. It is called
     * only from the watchdogs.
     */
    private void tearDown() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        for (String number : pendingCallIds.keySet()) {
            String callid = pendingCallIds.get(number);
            Logger.debug("MyConnection", "Rejecting incoming call notification for call id " + number);
            // Notification IDs are the hash of the call ID, the same ID used when notifying in
            // onShowIncomingCallUi.
            manager.cancel(HashUtility.notificationId(callid));
        }
        pendingCallIds.clear();
        MyConnectionService.connectionManager.clearConnections(CallConnection.class);
        CallManager.getInstance().clearCalls();
        UserSession.instance.carrierList.clear();

        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.removeCallbacks(callTimeoutRunnable);
        }

        if (releasedCallHandler != null) {
            releasedCallHandler.removeCallbacksAndMessages(null);
            releasedCallHandler.removeCallbacks(releasedCallRunnable);
        }

        if (invalidCallHandler != null) {
            invalidCallHandler.removeCallbacksAndMessages(null);
            invalidCallHandler.removeCallbacks(invalidCallRunnable);
        }
        LinphoneService.logCallResourcesReleased(CallConnection.class.getName());
    }

    /**
     * Builds the high-importance "CallChannel" used by the ringing notification, with ringtone
     * sound, lights and vibration. The channel name falls back to a fixed string when context is
     * null.
     */
    public static void createNotificationChannel(Context context) {
        Logger.debug("createNotificationChannel", "Creating notification channel for Firebase call notifications");
        NotificationChannel channel = new NotificationChannel(
                "CallChannel",
                context != null ? context.getString(R.string.call_channel) : "Call Channel",
                NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        // Vibration patterns start with an off period, so this waits 1 s and then alternates 1 s
        // on and 1 s off.
        channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000});
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audioAttributes);
        NotificationManagerCompat.from(context).createNotificationChannel(channel);
    }

    /**
     * Returns the core's own Call whose call-log ID equals that of the given call, so actions
     * apply to the live call object. It returns null when the argument is null or nothing matches.
     */
    private Call findMatchingCall(Call call) {
        if (call != null) {
            if (messaging.CallManager.getCore().getCalls() != null) {
                for (Call looped : messaging.CallManager.getCore().getCalls()) {
                    if (looped != null) {
                        if (call.getCallLog().getCallId().equals(looped.getCallLog().getCallId())) {
                            return looped;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the user part of the call's remote address equals this connection's number.
     * onAnswer uses it to pick which ringing call to accept.
     */
    private boolean isCurrentCall(Call call) {
        if (call == null) {
            return false;
        }
        Logger.debug("MyConnection", "isCurrentCall, this connection's number is " + number + " and call's address is " + Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));
        return number.equals(Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));
    }

    private boolean isDeviceLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceLocked();
    }

    /**
     * True only if a core exists, its default proxy config has registration enabled and the
     * service reports the app in the foreground. This decides between the activity and the
     * notification for incoming calls.
     */
    private boolean isProxyRegisteredInForeground() {
        Core core = messaging.CallManager.getCoreOrNull();
        if (core != null) {
            Logger.debug("MyConnection", "Proxy is registered: " + (core.getDefaultProxyConfig() != null && core.getDefaultProxyConfig().registerEnabled()) + ", in foreground: " + LinphoneService.inForeground);
            return core.getDefaultProxyConfig() != null && core.getDefaultProxyConfig().registerEnabled() && LinphoneService.inForeground;
        } else {
            return false;
        }
    }

    /**
     * Reports whether the core has no usable call. The argument is returned when no core exists,
     * which lets each watchdog choose how to treat that case.
     */
    private boolean hasNoActiveCall(boolean answerWithoutCore) {
        Core core = messaging.CallManager.getCoreOrNull();
        if (core == null) {
            return answerWithoutCore;
        }
        if (core.getCalls() == null || core.getCalls().length == 0) {
            return true;
        }
        // Prefers the current call and falls back to the first. A call whose call ID is null or
        // empty counts as no call.
        Call call = core.getCurrentCall() == null ? core.getCalls()[0] : core.getCurrentCall();
        return call == null || call.getCallLog().getCallId() == null || call.getCallLog().getCallId().equals("");
    }

    private boolean isProxyRegistered() {
        Core core = messaging.CallManager.getCoreOrNull();
        return core != null && core.getDefaultProxyConfig() != null && core.getDefaultProxyConfig().registerEnabled();
    }

    /**
     * Creates the core if needed, then makes sure the default proxy registers. An enabled proxy is
     * refreshed, and a disabled one is enabled inside an edit/done pair so the change is applied.
     * With no proxy or no core, nothing happens.
     */
    private void ensureRegistered() {
        if (messaging.CallManager.getCoreOrNull() == null) {
            Logger.debug("MyConnection", "Creating LinphoneManager");
            messaging.CallManager.create(context, true);
        }
        Core core = messaging.CallManager.getCoreOrNull();
        if (core == null) {
            Logger.debug("MyConnection", "LinphoneManager still null");
        } else {
            ProxyConfig proxy = core.getDefaultProxyConfig();
            if (proxy != null && proxy.registerEnabled()) {
                proxy.refreshRegister();
            } else if (proxy != null) {
                proxy.edit();
                proxy.enableRegister(true);
                proxy.done();
            }
        }
    }

    /**
     * Starts all three watchdogs at their first delays: 60 s, timeoutMs and 2 s. Handlers created
     * here use the looper of the calling thread.
     */
    private void scheduleTimeouts() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        this.timeoutHandler.postDelayed(callTimeoutRunnable, 60000);

        if (invalidCallHandler == null) {
            invalidCallHandler = new Handler();
        }
        this.invalidCallHandler.postDelayed(invalidCallRunnable, timeoutMs);

        if (releasedCallHandler == null) {
            releasedCallHandler = new Handler();
        }
        this.releasedCallHandler.postDelayed(releasedCallRunnable, 2000);
    }

    /**
     * When the incoming-call UI was not shown in the foreground, this stops the background service
     * if it is ready, and otherwise only logs the release. Watchdogs are removed in every case.
     */
    public void cleanUpResources() {
        if (!isForeground) {
            Logger.debug("MyConnection", "cleanUpResources -- executing after push cancellation since app is not in foreground");
            if (LinphoneService.isReady()) {
                context.stopService(new Intent(Intent.ACTION_MAIN).setClass(context, LinphoneService.class));
            } else {
                LinphoneService.logCallResourcesReleased(CallConnection.class.getName());
            }
        }
        removeHandlers();
    }

    /**
     * Marks the connection active and opens the call screen in a new task, which a non-activity
     * context requires. Only incoming calls set callActivityOpened.
     */
    public void goToCallActivity(boolean isOutgoing) {
        Logger.debug("MyConnection", "goToCallActivity, is outgoing is " + isOutgoing);
        setActive();
        if (UserSession.instance != null) {
            if (!isOutgoing) {
                UserSession.instance.callActivityOpened = true;
            }
        }
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("number", number);
        context.startActivity(intent);
    }

    /**
     * False while the audio state is not yet known.
     */
    public boolean hasBluetoothDevices() {
        return getCallAudioState() != null && getCallAudioState().getSupportedBluetoothDevices() != null && !getCallAudioState().getSupportedBluetoothDevices().isEmpty();
    }

    @Override
    public void onAbort() {
        Logger.debug("MyConnection", "onAbort");

        // Ends every core call, not just this connection's, before destroying the connection.
        if (messaging.CallManager.getCoreOrNull() != null) {
            messaging.CallManager.getCore().terminateAllCalls();
        }
        disconnectAndDestroy();
    }

    @Override
    public void onAnswer() {
        Logger.debug("MyConnection", "onAnswer");

        // A single pass over the calls. Calls whose ID is on the ignore list are ended, and
        // connected calls are paused so the new call can take the audio. The first ringing call
        // whose address matches this number is accepted, which ends the pass.
        if (messaging.CallManager.getCoreOrNull() != null) {
            for (Call call : messaging.CallManager.getCore().getCalls()) {
                Logger.debug("onAnswer", "Call Address: " + Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()) + ", Ignored Call: " + UserSession.instance.carrierList.toString());
                if (isIgnoredCall(call)) {
                    call.terminate();
                } else if (Call.State.Connected == call.getState()) {
                    call.pause();
                } else if (Call.State.IncomingReceived == call.getState() || Call.State.IncomingEarlyMedia == call.getState()) {
                    if (!isIgnoredCall(call) && isCurrentCall(call)) {
                        Logger.debug("Telephony", "onAnswer");
                        call.accept();
                        break;
                    }
                }
            }
        }
        goToCallActivity(false);
        // Removes the ringing notification that the notification path posted under this ID.
        NotificationManagerCompat.from(context).cancel(this.notificationId);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onCallAudioStateChanged(CallAudioState state) {
        Logger.debug("MyConnection", "onCallAudioStateChanged");

        // Without Bluetooth permission the stored device list is left as it was, and only the
        // listeners below are told about the route.
        if (DeviceUtils.hasBluetoothPermission(context)) {
            connectedBluetoothDevices = state.getSupportedBluetoothDevices();

            if (connectedBluetoothDevices != null) {
                for (BluetoothDevice device : connectedBluetoothDevices) {
                    if (device != null) {
                        Logger.debug("MyConnection", "BT Device -- Name: " + device.getName() + ", Device Class: " + device.getBluetoothClass().getDeviceClass() + ", Major Device Class: " + device.getBluetoothClass().getMajorDeviceClass());
                    }
                }
            }

            // When audio goes to Bluetooth while the call screen is closed, audio is requested on
            // the first non-wearable device. The method then returns, skipping the route
            // listeners.
            if (state.getRoute() == CallAudioState.ROUTE_BLUETOOTH) {
                if (!CallActivity.isActive()) {
                    for (BluetoothDevice device : connectedBluetoothDevices) {
                        if (!BluetoothManager.isWearable(device.getBluetoothClass())) {    
                            requestBluetoothAudio(device);
                            return;
                        }
                    }
                }
            }
        }

        // Both the registered route listener and an open outgoing-call screen receive the new
        // route.
        if (routeListener != null && state != null) {
            routeListener.onRouteChanged(state.getRoute());
        }

        if (CallOutgoingActivity.isInstanceActive() && state != null) {
            CallOutgoingActivity.getInstance().audioRouteListener.onRouteChanged(state.getRoute());
        }
    }

    @Override
    public void onDisconnect() {
        Logger.debug("MyConnection", "onDisconnect - LOCAL");
        // Like onAbort, this ends every core call before destroying the connection.
        if (messaging.CallManager.getCoreOrNull() != null) {
            messaging.CallManager.getCore().terminateAllCalls();
        }
        disconnectAndDestroy();
    }

    @Override
    public void onHold() {
        Logger.debug("MyConnection", "onHold");
        Core core = messaging.CallManager.getCore();
        if (core != null) {
            // With several calls, only the core's match of the first tracked call is paused. With
            // one call or none, every call is paused. The connection is marked held either way.
            if (core.getCallsNb() > 1) {
                Call call = findMatchingCall(CallManager.getInstance().getFirstCall());
                if (call != null) {
                    call.pause();
                }
            } else {
                core.pauseAllCalls();
            }
        }
        setOnHold();
    }

    @Override
    public void onPlayDtmfTone(char c) {
        Logger.debug("MyConnection", "onPlayDtmfTone");
        if (messaging.CallManager.getCoreOrNull() != null) {
            // Tones go to the core's match of the first tracked call. Nothing is sent if it has no
            // match.
            Call call = findMatchingCall(CallManager.getInstance().getFirstCall());
            if (call != null) {
                call.sendDtmf(c);
            }
        }
    }

    @Override
    public void onReject() {
        Logger.debug("MyConnection", "onReject");

        if (messaging.CallManager.getCoreOrNull() != null) {
            // Ends only the first ringing or early-media call not on the ignore list, then
            // destroys this connection.
            for (int i = 0; i < messaging.CallManager.getCore().getCallsNb(); i++) {
                Call call = messaging.CallManager.getCore().getCalls()[i];
                if (!isIgnoredCall(call)) {
                    if (Call.State.IncomingReceived == call.getState() || Call.State.IncomingEarlyMedia == call.getState()) {
                        Logger.debug("Telephony", "onReject");
                        call.terminate();
                        break;
                    }
                }
            }
        }
        disconnectAndDestroy();
    }

    @Override
    public void onShowIncomingCallUi() {
        if (context == null) {
            Logger.error("MyConnection onShowIncomingCallUi", "Context is null -- aborting");
            return;
        }
        // The foreground check picks the path: when registered and in the foreground, an activity
        // is shown directly, otherwise a notification is posted. pendingFlag records the opposite
        // of that result.
        MyFirebaseMessagingService.pendingFlag = !isProxyRegisteredInForeground();
        isForeground = isProxyRegisteredInForeground();
        if (isForeground) {
            Logger.debug("MyConnection onShowIncomingCallUi", "App in foreground, directly starting CallIncomingActivity");
            RejectCallReceiver.setRejectingCall(false);
            // An open call screen shows the new call in place instead of opening another activity.
            if (CallActivity.isActive()) {
                CallActivity.instance().showIncomingCall(number);
            } else {
                Intent intent = new Intent(context, CallIncomingActivity.class);
                intent.putExtra("number", number);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            createNotificationChannel(context);
            MyFirebaseMessagingService.callNotificationShown = true;
            Logger.debug("MyConnection onShowIncomingCallUi", "Creating notification for " + number);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Wakes the screen for at most 10 s, and the timed acquire releases the lock by
            // itself.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Incoming Call:");
            wl.acquire(10000);
            final Contact contact = ContactLookup.findByNumber(number);
            // The body is the "from" text plus the caller name or contact name, with " (number)"
            // added unless already present, or else the formatted number. For example, callerName
            // "Front Desk" with number 100 gives "<from> Front Desk (100)".
            String messageBody = context.getString(R.string.firebase_from) + " ";
            String callerData =  " " + "(" + number + ")";
            if (callerName != null && !callerName.equals("")) {
                messageBody += callerName;
                if (!messageBody.contains(callerData)) {
                    messageBody += callerData;
                }
            } else if (contact != null) {
                messageBody = messageBody + contact.getDisplayName();
                if (!messageBody.contains(callerData)) {
                    messageBody += callerData;
                }
            } else {
                messageBody += NumberFormatter.format(number);
            }
            String subtitle = context.getString(R.string.firebase_incoming_call);
            Intent answerIntent = new Intent(context, CallIncomingActivity.class);
            answerIntent.putExtra("action", "ring");
            answerIntent.putExtra("number", number);
            answerIntent.putExtra("callername", callerName);
            answerIntent.putExtra("callId", callId);
            answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request codes derived from the call id keep the three pending intents apart, per
            // call, so UPDATE_CURRENT does not overwrite one with another.
            int requestBase = HashUtility.notificationId(callId) * 3;
            // For example, a hash of 7 gives request codes 22, 23 and 24 for answer, decline and
            // accept. Both the tap and the full-screen intent open the ringing screen with action
            // "ring".
            PendingIntent answerPendingIntent = PendingIntent.getActivity(context, requestBase + 1, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent declineIntent = new Intent(context, RejectCallReceiver.class);
            declineIntent.putExtra("action", "reject");
            declineIntent.putExtra("number", number);
            declineIntent.putExtra("callername", callerName);
            declineIntent.putExtra("callId", callId);
            declineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent declinePendingIntent = PendingIntent.getBroadcast(context, requestBase + 2, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent acceptIntent = new Intent(context, CallActivity.class);
            acceptIntent.putExtra("action", "answer");
            acceptIntent.putExtra("number", number);
            acceptIntent.putExtra("callername", callerName);
            acceptIntent.putExtra("callId", callId);
            acceptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent acceptPendingIntent = PendingIntent.getActivity(context, requestBase + 3, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            int drawable;
            int dismissIcon;
            if (isDarkMode()) {
                drawable = R.drawable.ic_answer_call_white;
                dismissIcon = R.drawable.ic_reject_call_white;
            } else {
                drawable = R.drawable.ic_answer_call;
                dismissIcon = R.drawable.ic_call_reject;
            }
            // The accept action opens CallActivity with "answer", and the reject action broadcasts
            // "reject" to RejectCallReceiver. The notification is ongoing, so it cannot be swiped
            // away, and it is removed after 60 s.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "CallChannel")
                            .setSmallIcon(R.drawable.notification_app_icon)
                            .setContentTitle(subtitle)
                            .setContentText(messageBody)
                            .setWhen(System.currentTimeMillis())
                            .setColor(ContextCompat.getColor(context, R.color.primary))
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setContentIntent(answerPendingIntent)
                            .setChannelId("CallChannel")
                            .setOngoing(true)
                            .setDefaults(-1)
                            .setShowWhen(true)
                            .setFullScreenIntent(answerPendingIntent, true)
                            .setTimeoutAfter(60000)
                            .addAction(drawable, context.getString(R.string.firebase_answer), acceptPendingIntent)
                            .addAction(dismissIcon, context.getString(R.string.firebase_reject), declinePendingIntent);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            Notification notification = builder.build();
            // Insistent makes the sound repeat until the notification is cancelled or opened.
            notification.flags |= Notification.FLAG_INSISTENT;

            // A call ID already recorded is not added again, so a repeated show keeps one entry
            // per call.
            if (!pendingCallIds.containsValue(callId)) {
                pendingCallIds.put(number, callId);
            }
            Logger.debug("MyConnection", "Call ID: " + callId + ", hash: " + HashUtility.notificationId(callId) + ", number: " + number);
            // Kept so that onAnswer cancels this same notification.
            notificationId = HashUtility.notificationId(callId);
            notificationManager.notify(notificationId, notification);

            RejectCallReceiver.setRejectingCall(false);
            
            // Watchdogs and re-registration start only when the account is not registered and the
            // device is unlocked.
            if (!(isProxyRegistered()) && !(isDeviceLocked())) {
                scheduleTimeouts();
                ensureRegistered();
            }
        }
    }

    @Override
    public void onSilence() {
        Logger.debug("MyConnection", "onSilence");
        if (CallIncomingActivity.isInstanceActive()) {
            CallIncomingActivity.getInstance().stopRinging();
        }
    }

    @Override
    public void onUnhold() {
        Logger.debug("MyConnection", "onUnhold");

        Core core = messaging.CallManager.getCoreOrNull();
        if (core != null) {
            // With several calls, the core's match of the last tracked call is resumed, falling
            // back to the current or first call. With one call, that call is resumed. With none,
            // nothing is resumed, but the connection is still marked active.
            if (core.getCallsNb() > 1) {
                CallManager manager = CallManager.getInstance();
                Call call = findMatchingCall(manager.getLastCall());
                if (call != null) {
                    call.resume();
                } else {
                    call = core.getCurrentCall() == null ? core.getCalls()[0] : core.getCurrentCall();
                    if (call != null) {
                        call.resume();
                    }
                }
            } else if (core.getCallsNb() == 1) {
                Call call = core.getCurrentCall() == null ? core.getCalls()[0] : core.getCurrentCall();
                if (call != null) {
                    call.resume();
                }
            }
        }
        setActive();
    }

    /**
     * Cancels all pending watchdog runs on each handler that exists. The handlers stay allocated,
     * so scheduleTimeouts can reuse them.
     */
    public void removeHandlers() {
        Logger.debug("MyConnection", "removeHandlers");

        if (this.invalidCallHandler != null) {
            this.invalidCallHandler.removeCallbacks(invalidCallRunnable);
            this.invalidCallHandler.removeCallbacksAndMessages(null);
        }

        if (this.timeoutHandler != null) {
            this.timeoutHandler.removeCallbacks(callTimeoutRunnable);
            this.timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (this.releasedCallHandler != null) {
            this.releasedCallHandler.removeCallbacks(releasedCallRunnable);
            this.releasedCallHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Watchdogs are stopped first so that none can fire tearDown after the connection is gone. The
     * local cause is set before destroy releases the connection.
     */
    public void disconnectAndDestroy() {
        removeHandlers();
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
    }

    /**
     * True when the call's ID is in the session's carrierList. onAnswer ends such calls and
     * onReject skips them.
     */
    private boolean isIgnoredCall(Call call) {
        if (call == null) return false;
        return UserSession.instance.carrierList.contains(call.getCallLog().getCallId());
    }

    /**
     * Maps a single audio route to a label. Any other value, such as the wired-headset route or a
     * combined mask, is labelled "Wired headset".
     */
    public static String audioRouteName(int route) {
        switch (route) {
            case CallAudioState.ROUTE_BLUETOOTH:
                return "Bluetooth";
            case CallAudioState.ROUTE_EARPIECE:
                return "Earpiece";
            case CallAudioState.ROUTE_SPEAKER:
                return "Speaker";
            default:
                return "Wired headset";
        }
    }

    /**
     * True when the night bits of the UI mode say night, which selects the white call-action
     * icons.
     */
    private boolean isDarkMode() {
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The listener is told of each route change in onCallAudioStateChanged. ConnectionRegistry
     * sets it on every stored connection.
     */
    public void setRouteListener(RouteListener listener) {
        this.routeListener = listener;
    }
}
