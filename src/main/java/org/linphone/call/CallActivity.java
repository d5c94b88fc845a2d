/*
 * Follows the core's calls through a listener attached in onResume and detached in onPause; every
 * state change re-renders the screen, and the screen finishes once getShownCall finds no live
 * call. A one-second ticker refreshes the state line, which counts from the first moment the shown
 * call was seen Connected or StreamsRunning. When opened to answer, it polls the core every 100 ms
 * for the ringing call. Until that poll answers or gives up, it neither attaches the listener nor
 * finishes for lack of a call, so the screen does not close before the call reaches the core.
 */
package org.linphone.call;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telecom.CallAudioState;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.NotificationManagerCompat;

import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;
import com.redcloud.mobile.R;

import org.linphone.LinphoneService;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.utils.LinphoneGenericActivity;

import app.auth.ContactLookup;
import app.chat.participants.DialerBottomSheetFragment;
import app.auth.HashUtility;
import app.auth.NumberFormatter;
import app.calls.Contact;
import app.contacts.AddressNames;
import logging.Logger;
import messaging.CallManager;

/**
 * The in-call screen: the current call's contact and number, "connecting" or the time since it
 * connected, mute, speaker and hang-up (in the outgoing screen's layout, which has those
 * controls), transfer, which opens the dialer to transfer the call to the number typed, and add
 * call, which opens it to place another call. The
 * incoming and outgoing screens open it with "GoToCall", a telecom connection with the caller's
 * "number", and the incoming call notification's Answer with action "answer" and the
 * caller's "number", "callername" and "callId": it then answers that call once it rings on the
 * core. It closes when no call is left.
 */
public class CallActivity extends LinphoneGenericActivity implements View.OnClickListener, DialogInterface.OnDismissListener {
    private static final String TAG = "CallActivity";
    /**
     * Cleared in onDestroy only when it still points at this screen, so a closing older screen
     * does not clear a newer one.
     */
    private static CallActivity instance;

    /** Set while the dialer is open to transfer the current call to the number typed. */
    public static boolean transferPending;
    /** Set while the dialer is open to place another call; its keys then send no DTMF. */
    public static boolean addingCall;
    /** Set when a screen shown over a call hands over to the main screen; cleared on return. */
    public static boolean openedMainScreen;

    /**
     * Built with the looper of the thread creating the activity, so the ticker and the answer poll
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private TextView contactNameView, contactNumberView, stateView;
    private ToggleButton muteButton, speakerButton;
    private Call shownCall;
    /**
     * Elapsed-realtime milliseconds of the first connect of shownCall; 0 means not yet connected,
     * and it is reset when another call is shown.
     */
    private long connectedAt;
    /**
     * While true, updateCallViews does not finish and onResume does not attach the listener.
     */
    private boolean answerPending;
    private String number;
    private int answerTries;

    private final CoreListenerStub coreListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // Core callbacks may come from another thread; runOnUiThread makes sure the views are
            // only touched on the UI thread.
            runOnUiThread(CallActivity.this::updateCallViews);
        }
    };

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            showState();
            // Reposts itself every second until onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /** Answers the ringing call once the core has it; gives up after ten seconds. */
    private final Runnable answerWhenRinging = new Runnable() {
        @Override
        public void run() {
            Call ringing = findRingingCall();
            if (ringing != null) {
                answer(ringing);
            } else if (answerTries++ < 100) {
                handler.postDelayed(this, 100);
                return;
            }
            // Runs after answering or after giving up; if there is still no call, updateCallViews
            // then finishes the screen.
            answerPending = false;
            addCoreListener();
            updateCallViews();
        }
    };

    public static boolean isActive() {
        return instance != null;
    }

    public static CallActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that LinphoneService sees the screen as active while the rest of setup
        // runs.
        instance = this;
        // Shown over the lock screen with the screen on, so answering from the notification on a
        // locked device brings up the call.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Reuses the outgoing layout; its incoming_call text view serves as the state line.
        setContentView(R.layout.call_outgoing);

        contactNameView = findViewById(R.id.contact_name);
        contactNumberView = findViewById(R.id.contact_number);
        stateView = findViewById(R.id.incoming_call);
        muteButton = findViewById(R.id.micro);
        muteButton.setOnClickListener(this);
        speakerButton = findViewById(R.id.speaker);
        speakerButton.setOnClickListener(this);
        findViewById(R.id.outgoing_hang_up).setOnClickListener(this);
        findViewById(R.id.transfer).setVisibility(View.VISIBLE);
        findViewById(R.id.transfer).setOnClickListener(this);
        findViewById(R.id.add_call).setVisibility(View.VISIBLE);
        findViewById(R.id.add_call).setOnClickListener(this);
        // The separate route picker is hidden; the speaker toggle switches the route instead.
        findViewById(R.id.audio_route).setVisibility(View.GONE);
        // the row of route choices (each an icon over its label); the speaker toggle stands for it here
        ((View) findViewById(R.id.route_speaker).getParent().getParent()).setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // May be null; findRingingCall then accepts any ringing call.
            number = extras.getString("number");
            if (extras.getString("callername") != null) {
                contactNameView.setText(NumberFormatter.format(extras.getString("callername")));
            }
            if ("answer".equals(extras.getString("action"))) {
                answerPending = true;
                if (extras.getString("callId") != null) {
                    // Removes the incoming call notification whose id HashUtility derives from the
                    // call id.
                    NotificationManagerCompat.from(this).cancel(HashUtility.notificationId(extras.getString("callId")));
                }
                // When the answer starts the process and no core exists yet, the service builds
                // one, and the poll waits for the call to arrive on it.
                if (!LinphoneService.isReady()) {
                    startService(new Intent(this, LinphoneService.class));
                }
                // Posted rather than run, so the first check happens after onCreate returns.
                handler.post(answerWhenRinging);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openedMainScreen = false;
        // With an answer pending the core may still have no call, and rendering now would finish
        // the screen; the poll attaches the listener and renders when it is done.
        if (!answerPending) {
            addCoreListener();
            updateCallViews();
        }
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(ticker);
        Core core = CallManager.getCoreOrNull();
        if (core != null) {
            core.removeListener(coreListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Also drops a pending answer poll, so a call that has not rung yet is not answered.
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Lets LinphoneService count this screen's focus when it decides whether incoming calls
        // ring in the app.
        LinphoneService.setWindowFocused(hasFocus);
    }

    /** Shows the current call, or closes the screen when there is none. */
    public void updateCallViews() {
        Core core = CallManager.getCoreOrNull();
        Call call = getShownCall(core);
        if (call == null) {
            if (!answerPending) {
                Logger.debug(TAG, "No call left, finishing");
                finish();
            }
            return;
        }
        // A different call restarts the timer, so its duration counts from its own connect.
        if (call != shownCall) {
            shownCall = call;
            connectedAt = 0;
        }
        Address remote = call.getRemoteAddress();
        String userPart = Contact.parseUserPart(remote.asStringUriOnly());
        Contact contact = ContactLookup.findByNumber(userPart);
        // A saved contact's name wins; otherwise the display name of the remote address is used.
        contactNameView.setText(NumberFormatter.format(contact != null ? contact.getDisplayName() : AddressNames.getDisplayName(remote)));
        contactNumberView.setText(NumberFormatter.format(userPart));
        // Checked means the microphone is off.
        muteButton.setChecked(!core.micEnabled());
        showState();
    }

    /** An incoming call from the number while this screen shows: the incoming call screen answers or declines it. */
    public void showIncomingCall(String number) {
        startActivity(new Intent(this, CallIncomingActivity.class).putExtra("number", number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Core core = CallManager.getCoreOrNull();
        if (core == null) {
            return;
        }
        if (id == R.id.micro) {
            // The button is set from the core's state read back, not from its own toggle.
            core.enableMic(!core.micEnabled());
            muteButton.setChecked(!core.micEnabled());
        } else if (id == R.id.speaker) {
            // A ToggleButton flips its checked state before onClick runs, so this is the route the
            // user just asked for.
            boolean speakerOn = speakerButton.isChecked();
            // With a telecom connection the route goes through it so telecom's audio state stays
            // in step; without one, CallManager sets the route directly.
            if (MyConnectionService.hasConnections()) {
                MyConnectionService.getActiveConnection().setAudioRoute(speakerOn ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
            } else if (speakerOn) {
                CallManager.getInstance().routeAudioToSpeaker();
            } else {
                CallManager.getInstance().routeAudioToEarpiece();
            }
        } else if (id == R.id.transfer || id == R.id.add_call) {
            // Exactly one of the two flags is set, telling the dialer what its number is for.
            transferPending = id == R.id.transfer;
            addingCall = !transferPending;
            new DialerBottomSheetFragment().show(getSupportFragmentManager(), "DialerBottomSheetFragment");
        } else if (id == R.id.outgoing_hang_up) {
            Call call = getShownCall(core);
            if (call != null) {
                // The listener then sees the call end, and updateCallViews finishes the screen if
                // no other call is left.
                call.terminate();
            }
        }
    }

    /** The transfer or add-call dialer closed: its keys send DTMF again. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Both flags are cleared together so the dialer returns to sending DTMF.
        transferPending = addingCall = false;
        updateCallViews();
    }

    private void addCoreListener() {
        Core core = CallManager.getCoreOrNull();
        if (core != null) {
            core.addListener(coreListener);
        }
    }

    private void showState() {
        if (shownCall == null) {
            return;
        }
        Call.State state = shownCall.getState();
        // Fixed at the first Connected or StreamsRunning seen; later states such as a pause do not
        // reset it. Example: connected at 100000 ms and now 165000 ms gives 65 s, shown as
        // "01:05".
        if (connectedAt == 0 && (state == Call.State.Connected || state == Call.State.StreamsRunning)) {
            connectedAt = SystemClock.elapsedRealtime();
        }
        stateView.setText(connectedAt == 0 ? getString(R.string.connecting)
                : DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - connectedAt) / 1000));
    }

    private static Call getShownCall(Core core) {
        if (core == null) {
            return null;
        }
        // The core's current call comes first; otherwise the first call in the list that has not
        // ended or failed, such as a paused one.
        if (core.getCurrentCall() != null) {
            return core.getCurrentCall();
        }
        for (Call call : core.getCalls()) {
            if (call.getState() != Call.State.End && call.getState() != Call.State.Released && call.getState() != Call.State.Error) {
                return call;
            }
        }
        return null;
    }

    private Call findRingingCall() {
        Core core = CallManager.getCoreOrNull();
        if (core == null) {
            return null;
        }
        for (Call call : core.getCalls()) {
            // Early media counts as ringing too; with a number given, only a call from that
            // number's user part matches.
            if ((call.getState() == Call.State.IncomingReceived || call.getState() == Call.State.IncomingEarlyMedia)
                    && (number == null || number.equals(Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly())))) {
                return call;
            }
        }
        return null;
    }

    /** Answers the call, holding the call in progress (their telecom connections follow, see CallManager). */
    private void answer(Call call) {
        for (Call other : CallManager.getCore().getCalls()) {
            // Every other connected or streaming call is paused before the new one is accepted, so
            // only one call has its audio at a time.
            if (other != call && (other.getState() == Call.State.Connected || other.getState() == Call.State.StreamsRunning)) {
                other.pause();
            }
        }
        call.accept();
    }
}
