/*
 * Keeps one running instance that builds the SIP core through CallManager, attaches a call-state
 * listener to it and registers the user's account once. Every incoming or new outgoing call passes
 * through that listener. The listener decides whether to open a call screen from which screens are
 * active, from the two focus flags combined into inForeground, and from whether
 * MyConnectionService already holds a telecom connection for the call. onStartCommand repeats
 * registration, so starting the running service again after a new sign-in registers without
 * recreating the core.
 */
package org.linphone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanralin.snapmobileandroid.utilities.services.MediaPlayerService;
import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;

import org.linphone.call.CallActivity;
import org.linphone.call.CallIncomingActivity;
import org.linphone.call.CallOutgoingActivity;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;

import app.calls.Contact;
import app.calls.UserSession;
import logging.Logger;
import messaging.CallManager;

/**
 * Keeps the SIP core: it makes the core holder, and with it the core, when it is created. While
 * it runs, a call that starts going out (from the dialer or a contact) opens the outgoing call
 * screen, unless a call screen already shows; once a call comes in or goes out, it starts
 * MediaPlayerService, whose media session takes the headset button. It registers the signed-in
 * user's SIP device.
 * It also keeps whether a window of the app has focus: an incoming call then rings in the app
 * (it opens the incoming call screen) rather than through a notification.
 */
public class LinphoneService extends Service {
    private static final String TAG = "LinphoneService";
    /**
     * Set in onCreate and cleared in onDestroy, so null means the service is not running; isReady
     * and shutdown depend on it.
     */
    private static LinphoneService instance;
    /**
     * Window and dialer focus are kept apart so that one losing focus does not clear inForeground
     * while the other still has it.
     */
    private static boolean windowFocused;
    private static boolean dialerFocused;

    /** True while a screen or the dialer of the app has the window focus. */
    public static boolean inForeground;

    /**
     * Added to the core in onCreate and removed in onDestroy, so it only hears calls while the
     * service runs.
     */
    private final CoreListenerStub outgoingCallListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // Starting an already running MediaPlayerService only delivers another start command,
            // so repeated calls do not stack up services.
            if (state == Call.State.IncomingReceived || state == Call.State.OutgoingInit) {
                startService(new Intent(LinphoneService.this, MediaPlayerService.class));
            }
            // Both screens are checked so that a second call placed from the in-call screen's
            // add-call dialer does not push a new outgoing screen over it.
            if (state == Call.State.OutgoingInit && !CallActivity.isActive() && !CallOutgoingActivity.isInstanceActive()) {
                startActivity(new Intent(LinphoneService.this, CallOutgoingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (state == Call.State.IncomingReceived && inForeground && MyConnectionService.findConnection(
                    call.getCallLog().getCallId(), Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly())) == null) {
                // the push left this call to the app in the foreground (no telecom connection)
                String number = Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly());
                // Either way CallIncomingActivity opens with the caller's number; when the in-call
                // screen shows, it is started from that activity instead of from the service.
                if (CallActivity.isActive()) {
                    CallActivity.instance().showIncomingCall(number);
                } else {
                    startActivity(new Intent(LinphoneService.this, CallIncomingActivity.class).putExtra("number", number)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
    };

    /**
     * Both parts are needed: before onCreate or after onDestroy the instance is null, and
     * CallManager may hold no core.
     */
    public static boolean isReady() {
        return instance != null && CallManager.getCoreOrNull() != null;
    }

    /**
     * Example: the window loses focus while the dialer still has it, so inForeground stays true
     * and an incoming call still rings in the app.
     */
    public static void setWindowFocused(boolean focused) {
        windowFocused = focused;
        inForeground = windowFocused || dialerFocused;
    }

    public static void setDialerFocused(boolean focused) {
        dialerFocused = focused;
        inForeground = windowFocused || dialerFocused;
    }

    /** Stops the service (on sign-out). */
    public static void shutdown() {
        if (instance != null) {
            // stopSelf leads to onDestroy, which removes the listener and clears the instance;
            // when the service is not running nothing happens.
            instance.stopSelf();
        }
    }

    /** Logs which part let go of the call resources, and whether the service still runs. */
    public static void logCallResourcesReleased(String caller) {
        Logger.debug(TAG, "Call resources released by " + caller + ", service running: " + isReady());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CallManager.create(this, false);
        instance = this;
        Core core = CallManager.getCoreOrNull();
        // Without a core there is neither a listener nor a registration; onStartCommand later
        // retries only the registration.
        if (core != null) {
            core.addListener(outgoingCallListener);
            register(this, core);
        }
        Logger.debug(TAG, "Service created, core ready: " + isReady());
    }

    /**
     * Registers the signed-in user's SIP device (its aor, key and expiry from the device data) while
     * none is registered, at the registration server of the UI config or licence (host, port, transport), and keeps
     * them with the saved login for a push that starts the process (CallDataStore.loadUser).
     */
    private static void register(Context context, Core core) {
        UserSession session = UserSession.instance;
        // A default proxy config means an account is already registered, and an empty username
        // means nobody is signed in; either way registering again is skipped, so repeated starts
        // never add duplicate accounts.
        if (core.getDefaultProxyConfig() != null || session.sipUsername.isEmpty()) {
            return;
        }
        // The values are saved before the core is configured; apply writes them asynchronously.
        context.getSharedPreferences("LanraLinApp", MODE_PRIVATE).edit().putString("sipusername", session.sipUsername)
                .putString("aordomain", session.aorDomain).putString("authkey", session.authenticationKey)
                .putString("srvhost", session.srvHost).putString("srvport", session.srvPort)
                .putString("transport", session.transportType.name()).putInt("expires", session.registrationExpires).apply();
        ProxyConfig config = core.createProxyConfig();
        config.setIdentityAddress(core.createAddress("sip:" + session.sipUsername + "@" + session.aorDomain));
        // Example: host "host", port "5061" and transport TLS give "sip:host:5061;transport=tls";
        // an empty port leaves out the colon and port.
        config.setServerAddr("sip:" + session.srvHost + (session.srvPort.isEmpty() ? "" : ":" + session.srvPort)
                + ";transport=" + session.transportType.name().toLowerCase());
        config.setExpires(session.registrationExpires);
        config.enableRegister(true);
        core.addAuthInfo(new AuthInfo(session.sipUsername, session.authenticationKey, session.aorDomain));
        // Making it the default is what the check above looks for on later starts.
        core.setDefaultProxyConfig(config);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Core core = CallManager.getCoreOrNull();
        if (core != null) {
            // a sign-in after a sign-out starts the service that still runs
            register(this, core);
        }
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then builds the core again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Core core = CallManager.getCoreOrNull();
        if (core != null) {
            core.removeListener(outgoingCallListener);
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No component binds to it; it is only started and stopped.
        return null;
    }
}
