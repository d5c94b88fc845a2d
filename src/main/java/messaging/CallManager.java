/*
 * A static holder for one Core. getCore creates it lazily under a lock and adds a listener that
 * mirrors each call's state onto its Telecom CallConnection. create makes the singleton around the
 * application context and forces the core into being. Most other accessors just return the static
 * fields, so they give null until create or getCore has run. Outgoing calls are invited on the
 * core and then announced to Telecom with their call id.
 */
package messaging;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;

import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;
import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;

import org.linphone.call.CallIncomingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.receivers.BluetoothManager;

import app.calls.Contact;
import app.data.convert.CallConnection;
import logging.Logger;

/**
 * Holds the app's one SIP core: created when the service, a push or a Telecom connection first
 * needs it, and read through getCore from everywhere else. It also routes call audio (speaker,
 * earpiece, Bluetooth), places outgoing calls and keeps the user's presence (online or not).
 */
public class CallManager {

    private static final String TAG = "CallManager";

    /**
     * Both are static. The instance may be null while the core exists, because getCore can run
     * without create.
     */
    private static CallManager instance;
    private static Core core;

    /**
     * Keeps each call's Telecom connection (found by call id and number) in the call's state:
     * active while it is connected, on hold while paused, disconnected and forgotten once it ends.
     */
    private static final CoreListenerStub connectionFollower = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // The lookup uses the same call id and user-part number that newOutgoingCall puts into
            // the Telecom extras.
            String callId = call.getCallLog().getCallId();
            String number = Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly());
            CallConnection cxn = MyConnectionService.findConnection(callId, number);
            // A call with no connection is ignored, so the listener acts only on calls
            // MyConnectionService knows.
            if (cxn == null) {
                return;
            }
            // StreamsRunning also follows a resume, so a call taken off hold becomes active again.
            if (state == Call.State.Connected || state == Call.State.StreamsRunning) {
                cxn.setActive();
            } else if (state == Call.State.Paused) {
                cxn.setOnHold();
            } else if (state == Call.State.End || state == Call.State.Error) {
                cxn.disconnectAndDestroy();
                MyConnectionService.connectionManager.removeConnection(callId, number);
            }
        }
    };

    private final Context context;
    private final StatusManager statusManager = new StatusManager();

    private CallManager(Context context) {
        this.context = context;
    }

    /** Makes the holder and its core once; isPush tells that a push woke the app. */
    public static synchronized CallManager create(Context context, boolean isPush) {
        if (instance == null) {
            Logger.debug(TAG, "Creating the SIP core" + (isPush ? " for a push" : ""));
            // The application context is kept rather than the caller's, which may be a short-lived
            // activity or service.
            instance = new CallManager(context.getApplicationContext());
            // Called for its effect: the core and its listener exist once create returns.
            getCore();
        }
        return instance;
    }

    public static CallManager getInstance() {
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /** The SIP core, made on first use; its calls' Telecom connections follow them. */
    public static synchronized Core getCore() {
        // The method is synchronized, so concurrent first calls make only one core and add the
        // listener once.
        if (core == null) {
            core = new Core();
            core.addListener(connectionFollower);
        }
        return core;
    }

    /** The SIP core if it has been made, else null. */
    public static Core getCoreOrNull() {
        return core;
    }

    /**
     * Same as getCoreOrNull: it never creates a core.
     */
    public static Core getCoreIfExists() {
        return core;
    }

    /**
     * Unlike the two accessors above, this creates the core when needed.
     */
    public static Core getActiveCore() {
        return getCore();
    }

    public static CallIncomingActivity getCallIncomingActivity() {
        return CallIncomingActivity.getInstance();
    }

    public static boolean isStatusOnline() {
        // Gives false before create has run, even though the status itself starts online.
        return instance != null && instance.statusManager.online;
    }

    public static StatusManager getStatusManager() {
        // Needs create to have run, since it reads the instance directly.
        return instance.statusManager;
    }

    public Context getContext() {
        return context;
    }

    private AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void routeAudioToSpeaker() {
        // Bluetooth SCO is stopped first, so the audio leaves the headset before the speaker is
        // chosen.
        enableBluetoothForCall(false);
        getAudioManager().setSpeakerphoneOn(true);
    }

    public void routeAudioToEarpiece() {
        enableBluetoothForCall(false);
        getAudioManager().setSpeakerphoneOn(false);
    }

    public void enableBluetoothForCall(boolean enable) {
        if (enable) {
            BluetoothManager.getInstance().routeAudioToBluetooth();
        } else {
            AudioManager audioManager = getAudioManager();
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Calls a number or SIP address (a bare number goes to the user's domain). The outgoing call
     * screen opens from LinphoneService when the call starts going out. The call is handed to
     * Telecom, whose MyConnectionService makes its connection, found by the call's id.
     */
    public Call newOutgoingCall(String to, String displayName, boolean showCallScreen) {
        Logger.info(TAG, "Calling " + displayName + " at " + to);
        // When invite gives null, nothing is handed to Telecom and the caller gets null.
        Call call = getCore().invite(to);
        if (call != null) {
            String number = Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly());
            // These extras carry the call id, number and name into the outgoing Telecom request,
            // tying the new connection to this call.
            Bundle connection = new Bundle();
            connection.putString("EXTRAS_CALL_ID", call.getCallLog().getCallId());
            connection.putString("EXTRA_CALLER_NUMBER", number);
            connection.putString("EXTRA_CALLER_NAME", displayName);
            Bundle extras = new Bundle();
            // The account handle picks this app's phone account, so Telecom sends the call to its
            // connection service.
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, MyFirebaseMessagingService.registerPhoneAccount(context));
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, connection);
            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).placeCall(Uri.fromParts(PhoneAccount.SCHEME_SIP, number, null), extras);
        }
        return call;
    }

    public Call placeCall(String to, String displayName, boolean showCallScreen) {
        return newOutgoingCall(to, displayName, showCallScreen);
    }

    /** The user's presence, shown to the others: online while the app is set so. */
    public static class StatusManager {

        private boolean online = true;

        public void setOnline() {
            online = true;
        }
    }
}
