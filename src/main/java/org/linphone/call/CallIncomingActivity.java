/*
 * Runs the full-screen incoming-call screen for a core call: it rings and vibrates, shows the
 * caller first from the launch intent and then from the core call, and lets the user answer,
 * decline or ignore. onCreate reads the intent extras and starts ringing. If the service is not
 * ready, it starts the service and a ServiceWaitThread polls until it is. onServiceReady then
 * enables registration, adds the core listener and starts a CallWaitThread that polls for a
 * ringing call before posting updateUI to the main thread. The `call` field, set by
 * findIncomingCall, is shared by every path; answer, decline, ignore and finishCall look up the
 * matching telecom CallConnection by call id and user part, then answer it or disconnect and
 * remove it. The core listener, a two-second release check and the cancelled-id check in onStart
 * each end the screen through finishCall, and onDestroy may post a missed-call notification.
 */
package org.linphone.call;

import app.auth.CallDataStore;
import app.auth.ContactLookup;
import app.auth.HashUtility;
import app.auth.ImageLoader;
import app.auth.MissedCallNotifier;
import app.auth.NumberFormatter;
import app.auth.PrefsHelper;
import app.callhistory.CallHistoryFragment;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.ServerContact;
import app.calls.UserSession;
import app.data.convert.CallConnection;
import app.data.convert.ToggleListener;
import app.perf.PerfTracker;
import messaging.CallManager;

import settings.AppSettings;

import app.contacts.AddressNames;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import logging.Logger;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.perf.metrics.Trace;
import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;
import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;
import com.lanralin.snapmobileandroid.utilities.services.NetworkChangeReceiver;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CallSwipeButton;
import com.redcloud.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.mediastream.video.capture.hwconf.Hacks;
import org.linphone.receivers.BluetoothManager;
import org.linphone.utils.LinphoneGenericActivity;

public class CallIncomingActivity extends LinphoneGenericActivity  {
    private static final String TAG = "CallIncomingActivity";

    /**
     * The ringing core call this screen handles, set by findIncomingCall both on the main thread
     * and from CallWaitThread. It stays null until a ringing, non-ignored call is found, and
     * answer, decline, ignore, finishCall and onDestroy all check for that null.
     */
    private Call call;
    /**
     * Counts acquireKeyguardLock calls not yet matched by an onStop, guarded by keyguardLock. Only
     * the step from 0 to 1 disables the keyguard, and only the step from 1 to 0 re-enables it.
     */
    private int keyguardCount;
    private KeyguardManager.KeyguardLock keyguardLock;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private Handler ringHandler;
    private Handler uiHandler;
    /**
     * Set true in onResume and false in onPause.
     */
    public static boolean visible;
    /**
     * Set in onCreate, onStart and onResume and cleared in onDestroy; getInstance and
     * isInstanceActive read it.
     */
    private static CallIncomingActivity instance;
    private CoreListenerStub coreListener;
    private TextView contactNameView;
    private TextView contactNumberView;
    private TextView incomingCallView;
    private TextView initialsView;
    private CircleImageView backgroundCircle;
    /**
     * Holds the request made in requestAudioFocus so stopRinging can abandon it. It stays null
     * when startRinging returns early, and then no focus is abandoned.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Guards declineCall so a second decline does nothing. onResume resets it, and onDestroy skips
     * the missed-call check when it is true.
     */
    private boolean declined;
    /**
     * Each wait thread clears its own field when it ends, and onDestroy interrupts and clears
     * whichever one is still set.
     */
    private ServiceWaitThread serviceWaitThread;
    private CallWaitThread callWaitThread;
    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    /**
     * Set by the swipe toggle, answerCall and declineCall. While true, onDestroy shows no
     * missed-call notification, because the user acted on the call.
     */
    private boolean ended = false;
    /**
     * Read from KeyguardManager in onStart; updateMenuVisibility shows the swipe control when it
     * is true and the button menu when it is false.
     */
    private boolean deviceLocked;
    private RelativeLayout swipeMenu;
    private LinearLayout menuLayout;
    /**
     * Trace around the wait for LinphoneService. It is created only when onCreate has to start the
     * service, and onServiceReady stops it.
     */
    private Trace startTrace;

    /**
     * These come from the launch intent extras "action", "callername", "number" and "callId", and
     * stay null if the intent has no extras. isCurrentCall also matches number against the core
     * call's user part.
     */
    private String action;
    private String callerName;
    private String number;
    private String callId;
    /**
     * Created by startReleaseCheck; it runs releaseCheck every 2000 ms until onDestroy removes its
     * callbacks.
     */
    private Handler releaseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The connection count is logged before super.onCreate so the state of the telecom
        // connections is recorded on entry.
        Logger.error(TAG, "CallIncomingActivity onCreate, Telephony connections: " + MyConnectionService.connectionManager.size());
        super.onCreate(savedInstanceState);

        ringHandler = new Handler();
        uiHandler = new Handler();

        // Loads the session from CallDataStore when the activity starts in a fresh process. Later
        // code reads UserSession.instance (carrierList, callActivityOpened) without null checks.
        if (UserSession.instance == null) {
            UserSession.instance = CallDataStore.loadUser(this);
        }

        // Starts filling the contact caches before the lookups in updateConnectingUi and updateUI.
        initCaches();

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.call_incoming);

        // Firstly inflate the view, then assign the objects to variables
        contactNameView = findViewById(R.id.contact_name);
        contactNumberView = findViewById(R.id.contact_number);
        incomingCallView = findViewById(R.id.incoming_call);
        initialsView = findViewById(R.id.incoming_call_initials);
        FloatingActionButton answer = findViewById(R.id.answer_button);
        FloatingActionButton decline = findViewById(R.id.decline_button);
        backgroundCircle = findViewById(R.id.background_circle);
        swipeMenu = findViewById(R.id.swipe_menu);
        menuLayout = findViewById(R.id.menu);

        // On locked devices the swipe control replaces the buttons (see updateMenuVisibility). A
        // swipe to the answer side gives state true and answers the call; a swipe to the other
        // side declines it. Either way, ended is set first.
        CallSwipeButton swipeButton = findViewById(R.id.swipe_btn);
        swipeButton.setOnStateChangeListener(new ToggleListener() {
            @Override
            public void onToggle(boolean state) {
                ended = true;
                if (state) {
                    answerCall();
                } else {
                    declineCall();
                }
            }
        });
        swipeButton.setEnabledDrawable(ContextCompat.getDrawable(this, R.drawable.ic_answer_call));
        swipeButton.setDisabledDrawable(ContextCompat.getDrawable(this, R.drawable.ic_call_reject));

        // The extras are read before updateConnectingUi, which displays callerName and number from
        // them.
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                action = extras.getString("action");
                number = extras.getString("number");
                callerName = extras.getString("callername");
                callId = extras.getString("callId");
            }
        }

        // With telecom connections, the route is set on the connection through
        // routeAudioToBluetooth; without them, BluetoothManager switches the route directly.
        if (isBluetoothRouteActive()) {
            if ( MyConnectionService.hasConnections()) {
                routeAudioToBluetooth();
            } else {
                BluetoothManager.getInstance().routeAudioToBluetooth();
            }
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Shows a connecting state built only from the intent data; updateUI replaces it once the
        // core call is found.
        updateConnectingUi();


        // Listener for core call state changes. It is added in onServiceReady and at the end of
        // onCreate, and removed in onPause.
        coreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {

                if (call != null) Logger.info("onCallStateChanged " + TAG, "Call address: " + Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()) +
                        ", State: " + state + ", Message: " + message);

                // Only a state change of the call this screen shows tears down its telecom
                // connection. The connection is found by call id plus the user part of the remote
                // address, the same key used everywhere in this class.
                if (call == CallIncomingActivity.this.call) {
                    if (Call.State.End == state || Call.State.Released == state) {

                        CallConnection cxn = MyConnectionService.findConnection(call.getCallLog().getCallId(),
                                Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));
                        if (cxn != null) {
                            Logger.info("Telephony", "Call rejected");
                            cxn.disconnectAndDestroy();
                            MyConnectionService.connectionManager.removeConnection(call.getCallLog().getCallId(),
                                    Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));
                        }

                        Logger.info(TAG, "Call ended or was released, finishing...");
                        finishCall();
                    }
                }

                // This check runs for any call's state change, including while this.call is still
                // null: once the core is online and holds no calls, the screen finishes.
                if (CallManager.isStatusOnline()) {
                    if ( CallManager.getCore().getCallsNb() == 0 ) {
                        Logger.info(TAG, "No active calls on the core, finishing...");
                        finishCall();
                    }
                }
            }
        };

        // If the service is already running, setup continues at once. Otherwise the service is
        // started and ServiceWaitThread polls every 30 ms, then posts onServiceReady to the main
        // thread.
        if (LinphoneService.isReady()) {
            Logger.info(TAG, "LinphoneService already created on incoming call start, continuing");
            onServiceReady();
        } else {
            Logger.info(TAG, "Must start LinphoneService on incoming call start");
            try {
                startTrace = PerfTracker.getInstance().startTrace("CallIncomingActivity Service Trace");
                startTrace.start();
                startService(new Intent().setAction(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
                serviceWaitThread = new ServiceWaitThread();
                serviceWaitThread.start();
            } catch (Exception ex) {
                Logger.error(TAG, "starting Linphone service error: " + ex.toString());
            }
        }

        // dismiss call notification
        Logger.info(TAG, "Rejecting incoming call notification for call id " + number);
        // Cancels the incoming-call notification whose id HashUtility derives from the intent's
        // callId. clearCallNotifications derives ids the same way for the pending call ids.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(HashUtility.notificationId(callId));

        // A first, synchronous look for a ringing call. If none exists yet, the CallWaitThread
        // started in onServiceReady keeps polling.
        findIncomingCall();

        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerCall();
            }
        });

        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declineCall();
            }
        });

        instance = this;

        // Ringing starts after the first call lookup; startRinging returns without ringing when
        // another call is already active.
        startRinging();

        // listen for call state changes
        if (CallManager.getCoreOrNull() != null) {
            CallManager.getCore().addListener(coreListener);
        }
    }

    @Override
    protected void onDestroy() {

        // Starts true. Any non-ignored core call still in IncomingReceived or IncomingEarlyMedia
        // sets it to false, so no missed-call notification appears while a call is still ringing.
        boolean missedCall = true;

        // After declineCall, the whole missed-call check and the callActivityOpened reset are
        // skipped, because a declined call is not treated as missed.
        if ( !declined ) {

            Core core = CallManager.getCoreOrNull();
            if (core != null) {
                Logger.error("Incoming Call Activity", "Existing call count = " + CallManager.getCore().getCalls().length);
                for (int i = 0; i < CallManager.getCore().getCallsNb(); i++) {
                    Call currentCall = CallManager.getCore().getCalls()[i];

                    if (!isIgnoredCall(currentCall) && (Call.State.IncomingReceived == currentCall.getState() ||
                            Call.State.IncomingEarlyMedia == currentCall.getState())) {
                        Logger.error("Incoming Call Activity", "Existing call state = " + currentCall.getState());
                        missedCall = false;
                    }
                }
            }

            Logger.info(TAG, "onDestroy call status: " + (call != null ? call.getCallLog().getStatus() : "null") + ", reason: " +
                    (call != null ? call.getReason() : "null"));

            if (missedCall) {

                // A non-empty carrierList means at least one call was ignored with Back or the
                // headset button; in that case no missed-call notification is shown.
                boolean isCallFromCarrierList = UserSession.instance.carrierList != null && !UserSession.instance.carrierList.isEmpty();
                // The notification needs all of the following: no ignored ids, no call screen
                // opened by an answer, inflated views, and ended still false. The call log status
                // must also be Missed or Aborted, with the state End, Error or Released.
                if (
                        !isCallFromCarrierList
                                && !UserSession.instance.callActivityOpened
                                && contactNameView != null && contactNumberView != null
                                && isMissedCall(call) && !ended) {

                    showMissedCallNotification(
                            getString(R.string.missed_call),
                            getString(R.string.missed_call_from) + " " + getCallerDisplayName(),
                            Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()),
                            call.getCallLog().getCallId()
                    );
                }
            }

            // Resetting the flag here means the next incoming screen starts with it false;
            // showCallActivity sets it when a call is answered without a telecom connection.
            if (UserSession.instance.callActivityOpened) {
                UserSession.instance.callActivityOpened = false;
            }
        }

        // Ringing stops on every destroy, including after a decline.
        stopRinging();

        instance = null;

        // Removes the repeating releaseCheck so it no longer runs for this destroyed activity.
        if (releaseHandler != null) {
            releaseHandler.removeCallbacks(releaseCheck);
            releaseHandler.removeCallbacksAndMessages(null);
        }

        // Interrupting breaks the current sleep. The call wait loop then exits on its own
        // condition, and the service wait loop stops.
        if (callWaitThread != null) {
            callWaitThread.interrupt();
            callWaitThread = null;
        }

        if (serviceWaitThread != null) {
            serviceWaitThread.interrupt();
            serviceWaitThread = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.info(TAG + " button press", "Keycode: " + keyCode);
        // Back ignores the call rather than declining it: the core call stays, but its id joins
        // carrierList so later lookups skip it. The key then still goes to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ignoreCall(call);
        }

        return super.onKeyDown(keyCode, event);
    }

    /** Ignores the call as Back does (the headset button does it too). */
    public void ignoreCall(Call call) {
        // The id is added to the session's ignored list, which isIgnoredCall, showCallActivity and
        // onDestroy read; answerCall and finishCall clear the list.
        if (call != null) {
            String callId = call.getCallLog().getCallId();
            UserSession.instance.carrierList.add(callId);
        }

        Logger.info("Call ID", UserSession.instance.carrierList.toString());

        // The matching telecom connection is disconnected and removed; the core call itself is not
        // declined here.
        CallConnection cxn = null;
        if (call != null) {
            cxn = MyConnectionService.findConnection(call.getCallLog().getCallId(),
                    Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));
        }
        if (cxn != null) {
            Logger.info("Telephony", "Call rejected");
            cxn.disconnectAndDestroy();
            MyConnectionService.connectionManager.removeConnection(call.getCallLog().getCallId(),
                    Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));
        }

        stopRinging();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        Logger.info(TAG + " onKeyUp button press", "Keycode: " + keyCode);
        // Volume down silences both ringtone and vibration through stopRinging; a
        // SecurityException there is logged as a Do Not Disturb case.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            Logger.info(TAG, "Volume down pressed -- muting ringtone stream");
            try {
                stopRinging();
            } catch (SecurityException ex) {
                ex.printStackTrace();
                Logger.warn(TAG, "onKeyUp error, user has Do Not Disturb enabled, cannot set stream volume");
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {

        // Removes the core listener; only onCreate and onServiceReady add it.
        Core core = CallManager.getCoreOrNull();
        if (core != null) {
            core.removeListener(coreListener);
        }

        visible = false;
        Logger.info(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are only logged; no code path depends on a denied permission.
        for (int i = 0; i < permissions.length; i++) {
            Logger.debug("[Permission] " + permissions[i] + " is " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.info(TAG, "onResume");

        instance = this;

        Core core = CallManager.getCoreOrNull();
        // If a call was found earlier and the core now holds 0 calls, the call ended while the
        // screen was not in front, so the screen closes. While call is still null, nothing happens
        // here.
        if (core != null && core.getCallsNb() == 0 && call != null) {
            Logger.info(TAG, "onResume() finishing, no calls");
            finishCall();
        }

        // Resetting declined lets declineCall run again after the screen comes back to the
        // foreground.
        declined = false;
        visible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();


        instance = this;

        requestPermissions();

        // Registered here and unregistered in onStop, so the receiver is active only while the
        // activity is started.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, filter);

        LinphoneActivity.incomingCallScreenShown = true;

        // deviceLocked is sampled before acquireKeyguardLock disables the keyguard, and it later
        // chooses between the swipe menu and the button menu.
        keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock(TAG);
        deviceLocked = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isDeviceLocked();

        acquireKeyguardLock();

        // Lets the screen appear over the lock screen and turn the display on for the ringing
        // call.
        setShowWhenLocked(true);
        setTurnScreenOn(true);


        // if the "callId" from the launching intent belongs to a call that was already cancelled,
        // finish up here.
        if ( getIntent() != null ) {
            if ( getIntent().getExtras() != null ) {
                if ( getIntent().getExtras().getString("callId") != null ) {
                    // If the intent's callId is in MyFirebaseMessagingService's stored cancelled
                    // ids, that id is removed from the store and the screen ends at once.
                    if ( MyFirebaseMessagingService.isCallCancelled(getIntent().getExtras().getString("callId"), this) ) {

                        // remove the callId from the stored cancelled ids
                        MyFirebaseMessagingService.updateStoredCallIds(getIntent().getExtras().getString("callId"), this, false);

                        // finish this activity up now
                        Logger.info(TAG, "call has been cancelled, finishing...");
                        finishCall();
                    }
                }
            }
        }

        Logger.info(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info(TAG, "onStop");

        unregisterReceiver(networkReceiver);

        synchronized (keyguardLock) {
            // Only a positive count is decremented, so an onStop with no prior acquire leaves it
            // at 0. Example: one acquire gives 1, then this stop gives 0 and re-enables the
            // keyguard.
            if (keyguardCount > 0 && --keyguardCount == 0) {
                keyguardLock.reenableKeyguard();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.info(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
        // Passes the window focus state on to LinphoneService.
        LinphoneService.setWindowFocused(hasFocus);
    }

    /**
     * Weights the channels as 0.299 R + 0.587 G + 0.114 B over 255 and treats a darkness below 0.5
     * as light. White gives darkness 0 (light); pure red gives 1 − 0.299 = 0.701 (dark); grey 128
     * gives 1 − 128/255 ≈ 0.498 (light).
     */
    public boolean isLightColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        double darkness = (1 - (0.299 * red + 0.587 * green + 0.114 * blue) / 255);
        if (darkness < 0.5) {
            return true; // It's a light color
        } else {
            return false; // It's a dark color
        }
    }

    // method checks whether the call's id is in the list of ignored calls.
    private boolean isIgnoredCall(Call call) {

        // A null call, or any call while carrierList is null, counts as not ignored.
        if (call == null) { return false; }

        if (UserSession.instance.carrierList != null) {
            if (UserSession.instance.carrierList.contains(call.getCallLog().getCallId())) {
                return true;
            }
        }

        return false;
    }

    public static CallIncomingActivity getInstance() {
        return instance;
    }

    public static boolean isInstanceActive() {
        return instance != null;
    }

    /**
     * Counts the times the lock was taken. Only the first call disables the keyguard, and onStop
     * decrements the count and re-enables the keyguard when it reaches 0.
     */
    public void acquireKeyguardLock() {
        // Locks keyguardLock, which onStop also locks, so the count and the disable step change
        // together.
        synchronized (keyguardLock) {
            if (keyguardCount++ == 0) {
                keyguardLock.disableKeyguard();
            }
        }
    }

    /**
     * Runs from answer, ignore, volume down and onDestroy, often more than once. Releasing the
     * player and then nulling mediaPlayer means a second run does not stop or release it again.
     */
    public synchronized void stopRinging() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        // Undoes the MODE_RINGTONE from startRinging only on devices that need the Galaxy S audio
        // hack; on other devices the mode is left as it is.
        if (Hacks.needGalaxySAudioHack() && audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (audioManager != null && audioFocusRequest != null) {
            // Both the legacy listener-based focus and the request from requestAudioFocus are
            // abandoned.
            audioManager.abandonAudioFocus(null);
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
        // The messaging service's flag for a ringing incoming call is cleared.
        MyFirebaseMessagingService.callNotificationShown = false;
    }

    private void answerCall() {
        Logger.info(TAG, "answer");

        // Ringing stops before any answer step.
        stopRinging();
        CallConnection cxn = null;
        if (call != null) {
            cxn = MyConnectionService.findConnection(call.getCallLog().getCallId(),
                    Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));
        }

        // The call is handed to app.data.convert's CallManager, a different class from the
        // messaging.CallManager used elsewhere in this file.
        if (call != null) {
            app.data.convert.CallManager.getInstance().addCall(call);
        }
        // With a telecom connection, the answer goes through the connection's onAnswer. Without
        // one, showCallActivity accepts the matching core call itself and opens CallActivity.
        if (cxn != null) {
            Logger.info(TAG, "Call answered");
            cxn.onAnswer();
        } else {
            Logger.info(TAG, "incoming call connection is null");
            showCallActivity();
        }

        UserSession.instance.carrierList.clear();

        ended = true;
        // Uses finish() rather than finishCall, which would disconnect and destroy the telecom
        // connection that was just answered.
        finish();
    }

    private void routeAudioToBluetooth() {
        // Runs on the shared executor and reads the call field at run time, so it does nothing
        // while call is still null.
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                CallConnection cxn = null;
                if (call != null) {
                    cxn = MyConnectionService.findConnection(call.getCallLog().getCallId(),
                            Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));
                }
                if (cxn != null) {
                    cxn.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
                }
            }
        });
    }

    public void declineCall() {

        if (declined) return;
        declined = true;

        Logger.info(TAG, "decline(), finishing...");

        // If no call has been found yet, nothing is declined, but the screen still finishes and
        // tears down any matching connection.
        if (call != null) { call.decline(Reason.Declined);}

        ended = true;
        finishCall();
    }

    private void showCallActivity() {
        if (CallManager.getCoreOrNull() != null) {

            // Ignored calls are declined and connected calls are paused. The first ringing call
            // whose user part equals the intent number is accepted, and the loop stops only after
            // that accept.
            for (Call call : CallManager.getCore().getCalls()) {
                Logger.info(TAG, "Call Address: " + Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()) + ", Ignored Call: " + UserSession.instance.carrierList.toString());
                if (isIgnoredCall(call)) {
                    call.decline(Reason.Declined);
                } else if (Call.State.Connected == call.getState()) {
                    call.pause();
                } else if ( Call.State.IncomingReceived == call.getState() ||
                        Call.State.IncomingEarlyMedia == call.getState()) {
                    if (!isIgnoredCall(call) && isCurrentCall(call)) {
                        Logger.info(TAG, "Call with address " + Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()) + " answered");
                        call.accept();
                        break;
                    }
                }
            }

        }

        // The flag keeps onDestroy from showing a missed-call notification, and onDestroy resets
        // it. CallActivity starts in a new task with the extra GoToCall set to true.
        UserSession.instance.callActivityOpened = true;
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("GoToCall", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean isMissedCall(Call call) {

        // A call counts as missed only when its log status is Missed or Aborted and its state is
        // End, Error or Released; a null or still-ringing call is not missed.
        if ( call == null ) { return false; }

        return (call.getCallLog().getStatus() == Call.Status.Missed ||
                call.getCallLog().getStatus() == Call.Status.Aborted) &&
                (call.getState() == Call.State.End || call.getState() == Call.State.Error || call.getState() == Call.State.Released);
    }

    private void finishCall() {
        String callId = "";
        if (call != null) {
            callId = call.getCallLog().getCallId();
        }
        String remoteAddress = "";
        if (call != null) {
            remoteAddress = Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly());
        }

        CallConnection cxn = MyConnectionService.findConnection(callId,
                remoteAddress);
        if (cxn != null) {
            Logger.info("Telephony", "Call rejected");
            cxn.disconnectAndDestroy();
            MyConnectionService.connectionManager.removeConnection(callId,  remoteAddress);
        }

        // Finishing clears the ignored ids and every pending incoming-call notification, so
        // neither carries over to the next incoming screen.
        UserSession.instance.carrierList.clear();
        clearCallNotifications();
        Logger.info(TAG, "finish()");
        finish();
    }

    private void clearCallNotifications() {
        // cancel all pending incoming call notifications
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // pendingCallIds maps a key to a call id. Each call id becomes a notification id the same
        // way as in onCreate, and the map is emptied after all of them are cancelled.
        Iterator<String> iterator = CallConnection.pendingCallIds.keySet().iterator();
        while (iterator.hasNext()) {

            String key = iterator.next();
            String callId = CallConnection.pendingCallIds.get(key);
            Logger.info(TAG, "Rejecting incoming call notification for call id " + callId);
            notificationManager.cancel(HashUtility.notificationId(callId));
        }

        CallConnection.pendingCallIds.clear();
    }

    /**
     * Prefers the name already on screen, then a contact found by the call's user part, then the
     * unknown string; the name and the contact name pass through NumberFormatter.format.
     */
    private String getCallerDisplayName() {

        // prefer the name already shown on screen
        if (!contactNameView.getText().toString().equals("")) {

            return NumberFormatter.format(contactNameView.getText().toString());
        }

        if ( call != null ) {
            Contact contact = ContactLookup.findByNumber(Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));
            if (contact != null) {
                return NumberFormatter.format(contact.getDisplayName());
            }
        }

        return getString(R.string.unknown);
    }

    private void updateTextColors() {
        // Text turns black only when the primary color is light; with a dark primary, the layout's
        // own colors stay.
        if (isLightColor(getColor(R.color.primary))) {
            if (contactNameView != null) {
                contactNameView.setTextColor(ContextCompat.getColor(this, R.color.black));
            }
            if (contactNumberView != null) {
                contactNumberView.setTextColor(ContextCompat.getColor(this, R.color.black));
            }
            if (incomingCallView != null) {
                incomingCallView.setTextColor(ContextCompat.getColor(this, R.color.black));
            }
        }
    }

    private void updateMenuVisibility() {
        // When locked, the swipe control is visible and the button menu is gone; when unlocked,
        // the reverse.
        if (deviceLocked) {
            menuLayout.setVisibility(View.GONE);
            swipeMenu.setVisibility(View.VISIBLE);
        } else {
            menuLayout.setVisibility(View.VISIBLE);
            swipeMenu.setVisibility(View.GONE);
        }
    }

    private void updateConnectingUi() {

        // Update text colors
        updateTextColors();
        incomingCallView.setText(getString(R.string.connecting));

        // There are three cases. A caller name from the intent is shown as given. Otherwise, a
        // contact found by the intent number supplies the name plus an avatar or initials. With no
        // contact, the name reads unknown and a default person icon is shown.
        if (callerName != null && !callerName.equals("")) { // caller name passed in the intent
            contactNameView.setText(NumberFormatter.format(callerName));
        } else { // attempt address lookup for 'initials' display, etc.
            Contact contact = ContactLookup.findByNumber(number);
            if (contact != null) {

                contactNameView.setVisibility(View.VISIBLE);
                contactNameView.setText(NumberFormatter.format(contact.getDisplayName()));

                // check avatar url
                if (contact.getAvatarUrl() != null && !contact.getAvatarUrl().equals("") && ImageLoader.isGravitarEnabled(this)) {

                    // Reached only with a non-empty avatar URL and isGravitarEnabled. Initials are
                    // hidden while Glide loads, and onLoadFailed brings them back on a dimmed
                    // black circle; returning false lets Glide finish its normal handling.
                    initialsView.setVisibility(View.GONE);

                    ImageLoader.load(
                            new ImageLoader.ImageRequest(this)
                                    .setUrl(contact.getAvatarUrl())
                                    .setDrawableListener(new RequestListener<Drawable>() {
                                                              @Override
                                                              public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                                  backgroundCircle.setAlpha(0.26f);
                                                                  backgroundCircle.setImageDrawable(ContextCompat.getDrawable(CallIncomingActivity.this, R.color.black));
                                                                  initialsView.setVisibility(View.VISIBLE);
                                                                  initialsView.setText(contact.getInitials());
                                                                  return false;
                                                              }

                                                              @Override
                                                              public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSrc, boolean isFirstResource) {
                                                                  return false;
                                                              }
                                                          }
                                    )
                                    .setImageView(backgroundCircle)
                    );

                }
                else {
                    backgroundCircle.setAlpha(0.26f);
                    initialsView.setVisibility(View.VISIBLE);
                    initialsView.setText(contact.getInitials());
                }

            } else { // address does not match local contact, hide initials text and use default image

                initialsView.setVisibility(View.GONE);
                contactNameView.setText(R.string.unknown);
                backgroundCircle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_person_24));
            }
        }

        // The number line always comes from the intent number, even when a name is shown.
        contactNumberView.setText(NumberFormatter.format(number));
    }

    private boolean isBluetoothRouteActive() {
        // With telecom connections, the active connection decides, by whether it has Bluetooth
        // devices. Otherwise a headset must be available and audio must not already be on the
        // Bluetooth route.
        return MyConnectionService.hasConnections() ? MyConnectionService.getActiveConnection().hasBluetoothDevices()
                : BluetoothManager.getInstance().isBluetoothHeadsetAvailable() && !BluetoothManager.getInstance().isUsingBluetoothAudioRoute();
    }

    private boolean isCurrentCall(Call call) {

        if (call == null) { return false; }

        Logger.info(TAG, "isCurrentCall, this connection's number is " + number + " and call's address is " + 
                Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));

        // A null intent number never matches; otherwise the number must equal the call's user part
        // exactly as a string.
        return number != null && number.equals(Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));
    }

    private void requestAudioFocus() {
        // Ring-stream attributes with AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE ask other audio to stay
        // silent while the phone rings.
        AudioAttributes audioAttributes =
                new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_RING)
                        .build();
        audioFocusRequest =
                new AudioFocusRequest
                        .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(
                                new AudioManager.OnAudioFocusChangeListener() {
                                    @Override
                                    public void onAudioFocusChange(int focusChange) {
                                        // Focus changes are only logged; ringing is not paused or
                                        // resumed here.
                                        switch (focusChange) {
                                            case AudioManager.AUDIOFOCUS_GAIN:
                                                Logger.info("Request Audio Focus Listener", "New audio focus, unknown duration");
                                                break;

                                            case AudioManager.AUDIOFOCUS_LOSS:
                                                Logger.info("Request Audio Focus Listener", "Lost audio focus, unknown duration");
                                                break;

                                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                                Logger.info("Request Audio Focus Listener", "Transient loss of audio focus");
                                                break;

                                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                                Logger.info("Request Audio Focus Listener", "Transient loss of audio focus, can still lower volume");
                                                break;
                                        }
                                    }
                                })
                        .build();

        // A denied request is only logged, and startRinging goes on to play the tone.
        int res = audioManager.requestAudioFocus(audioFocusRequest);
        Logger.trace("[Manager] Audio focus requested: " + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
    }

    private class CallWaitThread extends Thread {
        @Override
        public void run() {

            // Polls every 50 ms until a ringing, non-ignored call is found or the activity is
            // finishing. An interrupt only cuts the current sleep short, after which the loop
            // condition is checked again.
            while ( !findIncomingCall() && !CallIncomingActivity.this.isFinishing()) {

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Logger.warn(TAG, "CallWaitThread has been interrupted");
                }
            }

            // updateUI touches views, so it is posted to uiHandler, which was created on the main
            // thread in onCreate. It also runs when the loop stopped because the activity was
            // finishing; then call may be null, and updateUI returns early.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                }
            });
            callWaitThread = null;
        }
    }

    private boolean findIncomingCall() {

        // Stores the first core call in IncomingReceived or IncomingEarlyMedia that is not in the
        // ignored list and returns true. When none matches, call keeps its previous value.
        if (CallManager.getCoreOrNull() != null) {
            Logger.info(TAG, "Number active calls: " + CallManager.getCore().getCallsNb());
            for (int i = 0; i < CallManager.getCore().getCallsNb(); i++) {
                Call testCall = CallManager.getCore().getCalls()[i];
				if (!isIgnoredCall(testCall) && (Call.State.IncomingReceived == testCall.getState() ||
						Call.State.IncomingEarlyMedia == testCall.getState())) {//if ringing
					call = testCall;
					return true;
				}
            }
        }

        return false;
    }

    private void onServiceReady() {
        // Ends the trace started in onCreate; startTrace is null when the service was already
        // running.
        if (startTrace != null) {
            startTrace.stop();
        }
        Logger.info(TAG, "onServiceReady");

        if (CallManager.getCoreOrNull() != null) {
            ProxyConfig proxyConfig = CallManager.getCore().getDefaultProxyConfig();
            if (proxyConfig != null) {
                Logger.info(TAG, "Enabling proxy config register");
                // edit() and done() bracket the change that turns on registration for the default
                // proxy config.
                proxyConfig.edit();
                proxyConfig.enableRegister(true);
                proxyConfig.done();
            }
        }

        if (CallManager.isStatusOnline()) {
            Logger.info(TAG, "Changing status to online");
            CallManager.getStatusManager().setOnline();
        }

        if (CallManager.getCoreOrNull() != null) {
            CallManager.getCore().addListener(coreListener);
        }
        // Routes audio to Bluetooth again now that the service is up. This uses the same route
        // choice as onCreate, plus BluetoothManager's own headset and route check.
        if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable() && !BluetoothManager.getInstance().isUsingBluetoothAudioRoute() && isBluetoothRouteActive()) {
            if ( MyConnectionService.hasConnections()) {
                routeAudioToBluetooth();
            } else {
                BluetoothManager.getInstance().routeAudioToBluetooth();
            }
        }

        if (incomingCallView == null) {
            incomingCallView = findViewById(R.id.incoming_call);
        }
        // Replaces the connecting text set by updateConnectingUi.
        incomingCallView.setText(getString(R.string.firebase_incoming_call));

        // The call poll and the two-second release check start only after the service is ready.
        callWaitThread = new CallWaitThread();
        callWaitThread.start();
        startReleaseCheck();
    }

    private void showMissedCallNotification(String title, String message, String from, String callId) {
        Logger.info(TAG, "Missed call notification, title: " + title + ", message: " + message + ", from uid: " + from + ", call id: " + callId);

        // display push notification for missed call
        MissedCallNotifier.showMissedCallNotification(this, title, message, from, callId);

        // refresh the missed call badge of the call history
        CallHistoryFragment.updateMissedCallBadge(this);
    }

    /**
     * Every 2000 ms the screen finishes, after cancelling pending notifications, if either of two
     * conditions holds. One is a registered default proxy with no calls on the core; the other is
     * NetworkChangeReceiver reporting no connection. Example: losing the network while ringing
     * ends the screen at the next check.
     */
    private final Runnable releaseCheck = new Runnable() {
        @Override
        public void run() {

            Logger.info(TAG, "Released call runnable posting");

            Core core = CallManager.getCoreOrNull();
            if ((isProxyRegistered() && core != null && core.getCalls().length == 0) ||
                    !NetworkChangeReceiver.connected) {

                Logger.info(TAG, "Ending activity from call handler");

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(CallIncomingActivity.this);

                Iterator<String> iterator = CallConnection.pendingCallIds.keySet().iterator();
                while (iterator.hasNext()) {

                    String key = iterator.next();
                    String callId = CallConnection.pendingCallIds.get(key);
                    Logger.info(TAG, "Rejecting incoming call notification for call id " + callId);
                    notificationManager.cancel(HashUtility.notificationId(callId));
                }

                CallConnection.pendingCallIds.clear();

                releaseHandler.removeCallbacks(this);
                releaseHandler.removeCallbacksAndMessages(null);
                finishCall();
            }

            // Posts itself again for the next check; onDestroy removes the callbacks.
            releaseHandler.postDelayed(this, 2000);
        }
    };

    private void startReleaseCheck() {
        releaseHandler = new Handler();
        releaseHandler.postDelayed(releaseCheck, 2000);
    }

    private class ServiceWaitThread extends Thread {
        @Override
        public void run() {

            // Polls every 30 ms; an interrupt from onDestroy returns without posting
            // onServiceReady.
            while (!LinphoneService.isReady()) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Logger.warn(TAG, "ServiceWaitThread has been interrupted");
                    return;
                }
            }
            // ringHandler was created on the main thread, so onServiceReady runs there.
            ringHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceReady();
                }
            });
            serviceWaitThread = null;
        }
    }

    private boolean isOnAnyCall() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        Core core = CallManager.getCoreOrNull();
        boolean onLinphoneCall = false;
        // The ringing call is itself one core call, so more than one means another call exists;
        // for example, 2 calls when one is active and one rings. A cellular call that is off hook
        // also counts.
        if (core != null && core.getCalls().length > 1) {
            onLinphoneCall = true;
        }

        boolean onAnyCall = false;
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || onLinphoneCall) {
            onAnyCall = true;
        }

        Logger.info(TAG, "on linphone call is " + onLinphoneCall + ", on any call is " + onAnyCall);

        return onAnyCall;
    }

    private boolean isProxyRegistered() {
        Core core = CallManager.getCoreOrNull();
        // Registered means the default proxy config exists and its state is RegistrationState.Ok.
        // releaseCheck relies on this, so an unregistered core with no calls does not end the
        // screen on that test.
        return core != null && core.getDefaultProxyConfig() != null &&
                core.getDefaultProxyConfig().getState() == RegistrationState.Ok;
    }

    private void requestPermissions() {

        List<String> permissions = new ArrayList<>();

        int recordAudio = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        Logger.debug("[Permission] Record audio permission is " + (recordAudio == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        int camera = getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName());
        Logger.debug("[Permission] Camera permission is " + (camera == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

        // The microphone permission is requested whenever it is missing, and the camera only when
        // video is enabled or auto-accepted. One request with code 0 covers both, and
        // onRequestPermissionsResult only logs the outcome.
        if (recordAudio != PackageManager.PERMISSION_GRANTED) {
            Logger.debug("[Permission] Asking for record audio");
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (AppSettings.getInstance().isVideoEnabled() || AppSettings.getInstance().isVideoAutoAccept()) {
            if (camera != PackageManager.PERMISSION_GRANTED) {
                Logger.debug("[Permission] Asking for camera");
                permissions.add(Manifest.permission.CAMERA);
            }
        }

        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0
            );
        }
    }

    private void initCaches() {
        // Device contacts load on the executor when the cache is null or empty; server contacts
        // load through a direct call on this thread.
        if (LocalContact.contacts == null || LocalContact.contacts.isEmpty()) {
            LinphoneActivity.executor.submit(new Runnable() {
                public void run() {
                    ContactLookup.loadContacts(CallIncomingActivity.this);
                }
            });
        }

        if (ServerContact.contacts == null || ServerContact.contacts.isEmpty()) {
            CallDataStore.loadContacts(CallIncomingActivity.this);
        }
    }

    private void startRinging() {

        // While a phone call or a second core call is active, there is no ringtone, vibration,
        // mode change or focus request, and audioManager stays null for stopRinging.
        if (isOnAnyCall()) {
            Logger.info(TAG, "Currently on call, not starting ringtone or vibration...");
            return;
        }

        audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        audioManager.setMode(AudioManager.MODE_RINGTONE);

        // The vibrator is always fetched, but it vibrates only in vibrate or normal ringer mode.
        // Both the app's vibrate setting and the vibration.enable preference (default true) must
        // allow it.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // vibrate unless ringer mode is set to silent
        if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ||
                audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) &&
                vibrator != null && AppSettings.getInstance().isVibrateEnabled() &&
                PrefsHelper.getBooleanSafe(PreferenceManager.getDefaultSharedPreferences(this), "vibration.enable", true)) {

            // Pattern {0, 1000, 1000} with repeat index 1 starts at once, vibrates for 1000 ms,
            // pauses for 1000 ms, then loops from the vibrate step until stopRinging cancels it.
            long[] pattern = new long[]{0, 1000, 1000};
            vibrator.vibrate(pattern,1);
        }

        try {
            ringHandler = new Handler();
            mediaPlayer = new MediaPlayer();

            requestAudioFocus();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);

            // get the ringtone uri from the settings
            String ringtone = AppSettings.getInstance().resolveRingtone(Settings.System.DEFAULT_RINGTONE_URI.toString());

            try {
                if (ringtone.startsWith("content://")) {
                    mediaPlayer.setDataSource(this, Uri.parse(ringtone));
                } else {
                    FileInputStream fileInputStream = new FileInputStream(ringtone);
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    fileInputStream.close();
                }
            } catch (IOException e) {
                Logger.warn("[Manager] Cannot set ringtone", e.getMessage());
            }

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build();

            // Matches the player volume to the ring stream level; for example, level 5 of max 7
            // gives 5/7 ≈ 0.71 on both channels.
            float ringerVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING) / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            mediaPlayer.setAudioAttributes(audioAttributes);
            mediaPlayer.setVolume(ringerVolume, ringerVolume);
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            // The tone plays only in normal ringer mode; in vibrate mode the player is prepared
            // but never started.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                mediaPlayer.start();
            }
        } catch (Exception e) {
            Logger.warn("[Manager] Cannot handle incoming call", e.getMessage());
        }
    }

    private void updateUI() {

        Logger.info(TAG, "updateUI");

        // No call means CallWaitThread stopped because the activity was finishing, or the call was
        // already handled, so there is nothing to show.
        if (call == null) {
            Logger.info(TAG, "Call is null when entering updateUi() function... Likely caused by this function being called after the user answered the call!");
            return;
        }

        if ( isBluetoothRouteActive() ) {
            if (MyConnectionService.hasConnections()) {
                routeAudioToBluetooth();
            } else {
                BluetoothManager.getInstance().routeAudioToBluetooth();
            }
        }

        // show the swipe menu on locked devices and the button menu otherwise
        updateMenuVisibility();

        // use coreAddress string for lookups
        Address coreAddress = call.getRemoteAddress();

        // From here on, the name and number come from the core call's remote address rather than
        // from the intent.
        Contact contact = ContactLookup.findByNumber(Contact.parseUserPart(coreAddress.asStringUriOnly()));
        // show info to the user

        contactNameView.setVisibility(View.VISIBLE);

        if ( contact != null ) {

            contactNameView.setText(NumberFormatter.format(contact.getDisplayName()));

            // check avatar url
            if (contact.getAvatarUrl() != null && !contact.getAvatarUrl().equals("") && ImageLoader.isGravitarEnabled(this)) {

                // Initials are hidden and the circle is made fully opaque for the photo. Before
                // STARTED, or when the load fails, the initials return on a dimmed black circle.
                initialsView.setVisibility(View.GONE);
                backgroundCircle.setAlpha(1.0f);

                // only load the image while the activity is at least started
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    ImageLoader.load(
                            new ImageLoader.ImageRequest(this)
                                    .setUrl(contact.getAvatarUrl())
                                    .setDrawableListener(new RequestListener<Drawable>() {
                                                              @Override
                                                              public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                                  backgroundCircle.setAlpha(0.26f);
                                                                  backgroundCircle.setImageDrawable(ContextCompat.getDrawable(CallIncomingActivity.this, R.color.black));
                                                                  initialsView.setVisibility(View.VISIBLE);
                                                                  initialsView.setText(contact.getInitials());
                                                                  return false;
                                                              }

                                                              @Override
                                                              public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSrc, boolean isFirstResource) {
                                                                  return false;
                                                              }
                                                          }
                                    )
                                    .setImageView(backgroundCircle)
                    );
                } else {
                    backgroundCircle.setAlpha(0.26f);
                    backgroundCircle.setImageDrawable(ContextCompat.getDrawable(this, R.color.black));
                    initialsView.setVisibility(View.VISIBLE);
                    initialsView.setText(contact.getInitials());
                }
            } else { // no avatar to show, just use initials
                backgroundCircle.setAlpha(0.26f);
                backgroundCircle.setImageDrawable(ContextCompat.getDrawable(this, R.color.black));
                initialsView.setVisibility(View.VISIBLE);
                initialsView.setText(contact.getInitials());
            }

        } else {

            // Without a matching contact, AddressNames supplies a name from the address and the
            // default avatar image is shown.
            String displayName = AddressNames.getDisplayName(coreAddress);

            contactNameView.setText(NumberFormatter.format(displayName));
            initialsView.setVisibility(View.GONE);
            backgroundCircle.setImageResource(R.drawable.gravitar_default);
        }

        contactNumberView.setText(NumberFormatter.format(Contact.parseUserPart(coreAddress.asStringUriOnly())));
        Logger.info(TAG + " onResume", Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));

        // Update text colors
        updateTextColors();

        // carry out an action passed in the launching intent
        if ( action != null && !action.equals("") ) {
            // Only "answer" and "reject" are acted on, and only once the call is known; any other
            // action value does nothing.
            switch (action) {
                case "answer":
                    answerCall();
                    break;

                case "reject":
                    declineCall();
                    break;
            }
        }

        if (contact != null && contact.getDisplayName() != null) {
            contact.getDisplayName();
        } else {
            NumberFormatter.format(Contact.parseUserPart(coreAddress.asStringUriOnly()));
        }
    }
}
