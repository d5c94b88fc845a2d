/*
 * Runs the screen for an outgoing call while it rings. On each resume it finds the first outgoing
 * call in the Linphone core, shows that call's contact name and number, and lets the user mute the
 * microphone, choose an audio route or hang up. A core listener, added in onResume and removed in
 * onPause, watches state changes. When the call connects, the listener hands off to the active
 * call screen. On error or end it removes the matching telecom connection from the registry, shows
 * a toast and leaves the screen. Audio routing takes one of two paths. When MyConnectionService
 * holds connections, the route is set on the CallConnection and the result comes back through
 * audioRouteListener. Otherwise CallManager and BluetoothManager route the audio directly, and
 * this class selects the route icons itself. Bluetooth is enabled in onCreate, disabled in onPause
 * and enabled again in onResume if it was in use at the pause.
 */
package org.linphone.call;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import logging.Logger;

import app.auth.ContactLookup;
import app.auth.NumberFormatter;
import app.calls.Contact;
import app.calls.UserSession;
import app.contacts.AddressNames;
import app.data.convert.CallConnection;
import app.data.convert.ConnectionRegistry;
import app.data.convert.RouteListener;
import settings.AppSettings;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;
import com.redcloud.mobile.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import messaging.CallManager;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Reason;
import org.linphone.receivers.BluetoothManager;
import org.linphone.utils.LinphoneGenericActivity;

/**
 * Also serves as the click listener for every control it binds in onCreate, so onClick dispatches
 * on the view id.
 */
public class CallOutgoingActivity extends LinphoneGenericActivity implements View.OnClickListener {
    /**
     * Set in onCreate and onResume and set back to null in onPause, so getInstance and
     * isInstanceActive report only an instance that is created or resumed and not yet paused.
     */
    private static CallOutgoingActivity currentInstance = null;
    /**
     * Set back to null and searched for again on every onResume. Many methods below read it
     * without a null check, so they rely on onResume having found a call.
     */
    private Call currentCall;
    /**
     * Boxed on purpose: null means the device has not been probed yet. hasEarpiece fills it once
     * and then returns the cached value.
     */
    private Boolean earpieceAvailable;
    /**
     * speakerOn is flipped by the speaker button only when there is no telecom connection. It is
     * also set by the route icons and by audioRouteListener. bluetoothOnAtPause is written in
     * onPause and read in the next onResume.
     */
    private boolean micMuted, speakerOn, bluetoothOnAtPause;
    private ToggleButton muteButton, speakerButton;
    private ImageView speakerRouteIcon, earpieceRouteIcon, bluetoothRouteIcon;
    /**
     * A new dialog is built each time the route popup opens. It is kept here so the clicked*
     * handlers can dismiss it.
     */
    private BottomSheetDialog audioOutputDialog;
    private Button audioRouteButton;
    private TextView contactNameView, contactNumberView, incomingCallView;


    /**
     * Acts only when the primary color counts as light. It then tints the texts, the route icons
     * and the button drawables black. On a dark primary nothing changes, so the layout's own
     * colors remain.
     */
    private void updateColorsForBackground() {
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

            if (speakerRouteIcon != null) {
                speakerRouteIcon.setColorFilter(ContextCompat.getColor(this, R.color.black));
            }
            if (earpieceRouteIcon != null) {
                earpieceRouteIcon.setColorFilter(ContextCompat.getColor(this, R.color.black));
            }
            if (bluetoothRouteIcon != null) {
                bluetoothRouteIcon.setColorFilter(ContextCompat.getColor(this, R.color.black));
            }

            if (muteButton != null) {
                Drawable d = ContextCompat.getDrawable(this, R.drawable.toggle_mute_light);
                if (d != null) {
                    d.setTint(ContextCompat.getColor(this, R.color.black));

                    muteButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
                }

                muteButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            }

            if (speakerButton != null) {
                Drawable icon = ContextCompat.getDrawable(this, R.drawable.toggle_speaker_bluetooth_avail_light);
                if (icon != null) {
                    icon.setTint(ContextCompat.getColor(this, R.color.black));
                    speakerButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                }

                speakerButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            }

            if (audioRouteButton != null) {
                Drawable d = ContextCompat.getDrawable(this, R.drawable.toggle_bluetooth_light);
                if (d != null) {
                    d.setTint(ContextCompat.getColor(this, R.color.black));

                    audioRouteButton.setTextColor(ContextCompat.getColor(this, R.color.black));
                }
                audioRouteButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            }
        }
    }

    /**
     * Builds a list of only the permissions that are not yet granted and requests them in one call
     * with request code 0. onRequestPermissionsResult only logs the outcome, so a denial does not
     * stop the screen.
     */
    private void requestRequiredPermissions() {
        ArrayList<String> permissions = new ArrayList<>();

        int recordAudioPermission = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        Logger.logInfo("[Permission] Record audio permission is " + (recordAudioPermission == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        int cameraPermission = getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName());
        Logger.logInfo("[Permission] Camera permission is " + (cameraPermission == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));


        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            Logger.logInfo("[Permission] Asking for record audio");
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        // Camera access is asked for only when video is enabled or auto-accepted; a voice-only
        // setup never prompts for it.
        if (AppSettings.getInstance().isVideoEnabled() || AppSettings.getInstance().isVideoAutoAccept()) {
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                Logger.logInfo("[Permission] Asking for camera");
                permissions.add(Manifest.permission.CAMERA);
            }
        }

        // Skips the system dialog entirely when nothing is missing.
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0);
        }
    }

    /**
     * Measures the physical diagonal as pixels divided by dots per inch on each axis. Example:
     * 1080x1920 at 420 dpi gives 2.57 by 4.57 inches, a diagonal of about 5.24, so not a tablet.
     * 1600x2560 at 320 dpi gives 5 by 8 inches, about 9.43, so a tablet.
     */
    private boolean isTablet() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        float widthInInches = displayMetrics.widthPixels / displayMetrics.xdpi;
        float heightInInches = displayMetrics.heightPixels / displayMetrics.ydpi;

        double diagonalInInches = Math.sqrt(Math.pow(widthInInches, 2) + Math.pow(heightInInches, 2));

        //screens with a diagonal of at least 7.8 inches count as tablets
        if (diagonalInInches >= 7.8) {
            return true;
        }
        return false;
    }

    /**
     * Registered only between onResume and onPause, so state changes that happen while the screen
     * is paused are not seen here.
     */
    private CoreListenerStub coreListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // The null guard covers only this log line; the branches below compare the call
            // against currentCall.
            if (call != null) {
                Logger.logDebugTagged("onCallStateChanged CallOutgoingActivity", "Call address: " + Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()) + ", State: " + state + ", Message: " + message);
            }

            // Returns early, so the check for no remaining calls at the end is skipped once the
            // call has been handed to the active call screen.
            if (call == currentCall && Call.State.Connected == state) {
                goToActiveCall();
                return;
            } else if (state == Call.State.Error && currentCall != null && call == currentCall) {
                ConnectionRegistry cm = MyConnectionService.connectionManager;
                CallConnection myConnection = cm.findConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));
                if (myConnection != null) {
                    myConnection.disconnectAndDestroy();
                    cm.removeConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));
                }
                // Convert Core message for internalization
                if (call.getErrorInfo().getReason() == Reason.Declined) {
                    showErrorToast(getString(R.string.error_call_declined));
                    terminateCall("Remote");
                } else if (call.getErrorInfo().getReason() == Reason.NotFound) {
                    showErrorToast(getString(R.string.error_user_not_found));
                    terminateCall("Error");
                    // terminateCall has already called finish by this point. finish only schedules
                    // the activity's end, so the tone still starts.
                    playBusyTone();
                } else if (call.getErrorInfo().getReason() == Reason.NotAcceptable) {
                    showErrorToast(getString(R.string.error_incompatible_media));
                    terminateCall("Error");
                    playBusyTone();
                } else if (call.getErrorInfo().getReason() == Reason.Busy) {
                    showErrorToast(getString(R.string.error_user_busy));
                    terminateCall("Busy");
                } else if (message != null) {
                    showErrorToast(getString(R.string.error_unknown) + " - " + message);
                    terminateCall("Error");
                    playBusyTone();
                }
            } else if (state == Call.State.End) {
                ConnectionRegistry cm = MyConnectionService.connectionManager;
                CallConnection myConnection = cm.findConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));
                if (myConnection != null) {
                    myConnection.disconnectAndDestroy();
                    cm.removeConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));
                }

                if (call.getErrorInfo().getReason() == Reason.Declined) {
                    showErrorToast(getString(R.string.error_call_declined));
                    terminateCall("Remote");
                }
            }

            // Reached by every state change that did not return above. Once the core has no calls
            // left, the registry and the app's call list are cleared, the session audio route is
            // reset to -1 and the screen closes.
            if (CallManager.getCore().getCallsNb() == 0) {
                cleanUpCallState();
                UserSession.instance.audioRoute = -1;
                app.data.convert.CallManager.getInstance().clearCalls();
                finish();
            }
        }
    };

    /**
     * Clears the registry connections associated with this class and empties the app-level call
     * list.
     */
    private void cleanUpCallState() {
        MyConnectionService.connectionManager.clearConnections(CallOutgoingActivity.class);
        app.data.convert.CallManager.getInstance().clearCalls();
    }

    /**
     * Terminates the Linphone call and drops it from the app's call list. Then, for a matching
     * telecom connection, it removes the handlers, marks the connection disconnected with cause
     * CANCELED, destroys it and removes it from the registry, before resetting the route and
     * finishing.
     */
    private void terminateCall(String reason) {
        if (currentCall != null) {
            currentCall.terminate();
            app.data.convert.CallManager.getInstance().removeCall(currentCall);
        }

        CallConnection myConnection = MyConnectionService.findConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));
        if (myConnection != null) {
            myConnection.removeHandlers();
            myConnection.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
            myConnection.destroy();
            MyConnectionService.connectionManager.removeConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));
        }
        // -1 is written to the session audio route on each path that leaves this screen.
        UserSession.instance.audioRoute = -1;
        finish();
    }

    /**
     * The toast appears only when LinphoneActivity exists. Otherwise the message is dropped, and
     * any exception is printed rather than thrown.
     */
    private void showErrorToast(String message) {
        try {
            if (LinphoneActivity.isInstantiated()) {
                LinphoneActivity.instance().showToast(message, Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries four ways to reach the active call screen, in this order. First the connection that
     * matches this call, then any active connection, then LinphoneActivity, and last a direct
     * CallActivity intent. This screen closes in every case.
     */
    private void goToActiveCall() {
        if (currentCall != null && MyConnectionService.findConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly())) != null) {
            Logger.logDebugTagged("CallOutgoingActivity", "Going to active call screen through specific MyConnection instance");
            MyConnectionService.findConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly())).goToCallActivity(true);
        } else if (MyConnectionService.hasConnections()) {
            Logger.logDebugTagged("CallOutgoingActivity", "Going to active call screen through non-specific MyConnection instance");
            MyConnectionService.getActiveConnection().goToCallActivity(true);
        } else if (LinphoneActivity.isInstantiated()) {
            Logger.logDebugTagged("CallOutgoingActivity", "Going to active call screen through LinphoneActivity");
            LinphoneActivity.instance().goToCallScreen();
        } else {
            // Fallback - call activity directly
            Logger.logDebugTagged("CallOutgoingActivity", "Going to active call screen by calling CallActivity intent directly");
            Intent activeCallIntent = new Intent(this, CallActivity.class);
            // The direct intent carries the GoToCall extra and needs FLAG_ACTIVITY_NEW_TASK, since
            // this screen finishes right after starting it.
            activeCallIntent.putExtra("GoToCall", true);
            activeCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activeCallIntent);
        }
        finish();
    }

    /**
     * The speaker icon's visibility decides the state of all three route icons, which are always
     * shown or hidden together. The route button's selected state mirrors whether the row is
     * shown.
     */
    private void toggleRouteIconsVisibility() {
        if (speakerRouteIcon.getVisibility() == View.VISIBLE) {
            speakerRouteIcon.setVisibility(View.INVISIBLE);
            bluetoothRouteIcon.setVisibility(View.INVISIBLE);
            earpieceRouteIcon.setVisibility(View.INVISIBLE);
            audioRouteButton.setSelected(false);
        } else {
            speakerRouteIcon.setVisibility(View.VISIBLE);
            bluetoothRouteIcon.setVisibility(View.VISIBLE);
            earpieceRouteIcon.setVisibility(View.VISIBLE);
            audioRouteButton.setSelected(true);
        }
    }

    /**
     * Closes the popup, shows the Bluetooth icon on the route button and then clicks the hidden
     * Bluetooth icon, so the actual routing runs through onClick's route_bluetooth branch.
     */
    public void clickedBluetooth(View v) {
        if (audioOutputDialog != null)
            audioOutputDialog.dismiss();

        updateRouteButtonIcon(R.drawable.toggle_bluetooth);
        bluetoothRouteIcon.performClick();
    }

    /**
     * On a tablet without an earpiece this only closes the popup; no route change happens.
     */
    public void clickedHeadset(View v) {
        if (audioOutputDialog != null)
            audioOutputDialog.dismiss();

        if (hasEarpiece() || !isTablet()) {
            updateRouteButtonIcon(R.drawable.toggle_handset);
            earpieceRouteIcon.performClick();
        }
    }

    /**
     * Routes through onClick's route_speaker branch in the same way as clickedBluetooth.
     */
    public void clickedSpeaker(View v) {
        if (audioOutputDialog != null)
            audioOutputDialog.dismiss();

        updateRouteButtonIcon(R.drawable.toggle_speaker_bluetooth_avail);
        speakerRouteIcon.performClick();
    }

    /**
     * Uses reflection to read a stream's output device mask and the earpiece device bit from
     * AudioManager, then caches the result. Example: a mask of 0b0110 and a bit of 0b0010 give
     * 0b0010, which equals the bit, so true. Any Throwable from the lookup or the call caches
     * false.
     */
    public boolean hasEarpiece() {
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (earpieceAvailable != null) {
            return earpieceAvailable;
        }

        try {
            Method getDevicesMethod = AudioManager.class.getMethod("getDevicesForStream", int.class);
            Field earpiece = AudioManager.class.getField("DEVICE_OUT_EARPIECE");

            int earpieceVal = earpiece.getInt(null);
            int mask = (Integer) getDevicesMethod.invoke(am, AudioManager.STREAM_VOICE_CALL);

            if ((mask & earpieceVal) == earpieceVal) {
                earpieceAvailable = true;
            } else {
                earpieceAvailable = false;
            }
        } catch (Throwable t) {
            earpieceAvailable = false;
            return earpieceAvailable;
        }
        return earpieceAvailable;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // One flag drives three places: the button's selected look, the session's micEnabled and
        // the core microphone, which receive the inverse of micMuted.
        if (id == R.id.micro) {
            micMuted = !micMuted;
            muteButton.setSelected(micMuted);
            UserSession.instance.micEnabled = !micMuted;
            CallManager.getCore().enableMic(!micMuted);
        } else if (id == R.id.speaker) {
            // With telecom connections, speakerOn is not flipped here. shouldRouteToSpeaker then
            // reads the connection's current route instead.
            if (!MyConnectionService.hasConnections()) {
                speakerOn = !speakerOn;
                speakerButton.setSelected(speakerOn);
            }

            // Without connections this reads the flag just flipped above. A press while the
            // speaker is off makes speakerOn true, so audio goes to the speaker.
            if (shouldRouteToSpeaker()) { // Switch to the speaker
                if (MyConnectionService.hasConnections()) {
                    // The session route is written here even though applyAudioRoute writes it
                    // again. The value is therefore kept even when no matching connection is
                    // found.
                    UserSession.instance.audioRoute = CallAudioState.ROUTE_SPEAKER;
                    applyAudioRoute(CallAudioState.ROUTE_SPEAKER);
                } else {
                    CallManager.getInstance().routeAudioToSpeaker();
                }
            } else { // Switch back to the earpiece
                Logger.logDebug("Toggle mSpeaker off, routing back to earpiece");
                if (MyConnectionService.hasConnections()) {
                    UserSession.instance.audioRoute = CallAudioState.ROUTE_EARPIECE;
                    applyAudioRoute(CallAudioState.ROUTE_EARPIECE);
                } else {
                    CallManager.getInstance().routeAudioToEarpiece();
                }
            }
        } else if (id == R.id.outgoing_hang_up) {
            terminateCall("Cancelled");
        } else if (id == R.id.audio_route) {
            showAudioOutputPopup();
        } else if (id == R.id.route_bluetooth) {
            // With connections, the icons are updated later by audioRouteListener once the route
            // changes. Without them, the route and icons change only if a Bluetooth headset is
            // reported available.
            if (MyConnectionService.hasConnections()) {
                applyAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
            } else {
                if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    BluetoothManager.getInstance().routeAudioToBluetooth();
                    speakerOn = false;
                    bluetoothRouteIcon.setSelected(true);
                    speakerRouteIcon.setSelected(false);
                    earpieceRouteIcon.setSelected(false);
                }
            }

            // Each route choice also collapses or expands the icon row, flipping its current
            // visibility.
            toggleRouteIconsVisibility();
        } else if (id == R.id.route_earpiece) {
            if (MyConnectionService.hasConnections()) {
                applyAudioRoute(CallAudioState.ROUTE_EARPIECE);
            } else {
                CallManager.getInstance().routeAudioToEarpiece();
                speakerOn = false;
                bluetoothRouteIcon.setSelected(false);
                speakerRouteIcon.setSelected(false);
                earpieceRouteIcon.setSelected(true);
            }

            toggleRouteIconsVisibility();
        } else if (id == R.id.route_speaker) {
            if (MyConnectionService.hasConnections()) {
                applyAudioRoute(CallAudioState.ROUTE_SPEAKER);
            } else {
                CallManager.getInstance().routeAudioToSpeaker();
                speakerOn = true;
                bluetoothRouteIcon.setSelected(false);
                speakerRouteIcon.setSelected(true);
                earpieceRouteIcon.setSelected(false);
            }

            toggleRouteIconsVisibility();
        }
    }

    /**
     * Locks the screen to portrait when the resource flag asks for it and keeps the screen on
     * during the call. It binds every control to this listener and then picks the initial audio
     * route.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
        if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.call_outgoing);

        // Routes key events to this activity, where dispatchKeyEvent and onKeyDown treat most keys
        // as a cancel.
        takeKeyEvents(true);

        contactNameView = findViewById(R.id.contact_name);
        contactNumberView = findViewById(R.id.contact_number);
        incomingCallView = findViewById(R.id.incoming_call);

        micMuted = false;
        speakerOn = false;
        muteButton = findViewById(R.id.micro);
        muteButton.setOnClickListener(this);
        speakerButton = findViewById(R.id.speaker);
        speakerButton.setOnClickListener(this);

        speakerRouteIcon = findViewById(R.id.route_speaker);
        speakerRouteIcon.setOnClickListener(this);
        earpieceRouteIcon = findViewById(R.id.route_earpiece);
        earpieceRouteIcon.setOnClickListener(this);
        bluetoothRouteIcon = findViewById(R.id.route_bluetooth);
        bluetoothRouteIcon.setOnClickListener(this);
        audioRouteButton = findViewById(R.id.audio_route);
        audioRouteButton.setOnClickListener(this);

        FloatingActionButton outgoingHangUpButton = findViewById(R.id.outgoing_hang_up);
        outgoingHangUpButton.setOnClickListener(this);

        // Bluetooth is enabled for the call here, disabled in onPause and enabled again in onResume
        // if it was on at the pause.
        CallManager.getInstance().enableBluetoothForCall(true);
        // Parsed as (currentCall != null && hasConnections()) ? connection check :
        // BluetoothManager check. currentCall is assigned only in onResume, so on a new instance
        // this always takes the BluetoothManager branch.
        if (currentCall != null && MyConnectionService.hasConnections() ? MyConnectionService.findConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly())).hasBluetoothDevices() : BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            boolean hasOnlyUsbHeadset = BluetoothManager.getInstance().hasOnlyUsbHeadset();

            if (MyConnectionService.hasConnections()) {
                applyAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
            } else {
                // Without telecom connections, a setup that has only a USB headset is not routed
                // to Bluetooth. The route button is still shown below.
                if (!hasOnlyUsbHeadset) BluetoothManager.getInstance().routeAudioToBluetooth();
            }

            try {
                // When a headset is available, the multi-route button replaces the plain speaker
                // toggle. The else branch does the reverse.
                audioRouteButton.setVisibility(View.VISIBLE);
                speakerButton.setVisibility(View.GONE);
                Logger.logDebugTagged("CallOutgoingActivity", "Bluetooth device available, showing audio route button and hiding speaker button");

            } catch (NullPointerException npe) {
                Logger.logError("Bluetooth: Audio routes mMenu disabled on tablets for now (2)");
            }
        } else {
            try {
                audioRouteButton.setVisibility(View.GONE);
                speakerButton.setVisibility(View.VISIBLE);
                Logger.logDebugTagged("CallOutgoingActivity", "Bluetooth device NOT available, hiding audio route button and showing speaker button");

            } catch (NullPointerException ignored) {
                Logger.logError("Bluetooth: Audio routes mMenu disabled on tablets for now (3)");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Core core = CallManager.getCoreOrNull();
        if (core != null) {
            core.addListener(coreListener);
        }

        if (bluetoothOnAtPause) {
            CallManager.getInstance().enableBluetoothForCall(true);
        }

        currentInstance = this;

        // Scans the core's calls in order and stops at the first match. A call in any outgoing
        // state becomes currentCall and is added to the app's call list. A call already streaming
        // sends the user to the active call screen and skips the rest of onResume.
        currentCall = null;
        if (CallManager.getCoreOrNull() != null) {
            for (int i = 0; i < CallManager.getCore().getCallsNb(); i++) {
                Call call = CallManager.getCore().getCalls()[i];
                Call.State callState = call.getState();
                if (Call.State.OutgoingInit == callState || Call.State.OutgoingProgress == callState || Call.State.OutgoingRinging == callState || Call.State.OutgoingEarlyMedia == callState) {
                    Logger.logDebugTagged("CallOutgoingActivity", "Found call with address " + Contact.parseUserPart(call.getRemoteAddress().asStringUriOnly()));
                    currentCall = call;

                    app.data.convert.CallManager.getInstance().addCall(currentCall);
                    break;
                } else if (Call.State.StreamsRunning == callState) {
                    goToActiveCall();
                    return;
                }
            }
        }

        // With no outgoing call found, the screen closes. The listener added above stays
        // registered until onPause runs.
        if (currentCall == null) {
            Logger.logError("Couldn't find outgoing call");
            UserSession.instance.audioRoute = -1;
            finish();
            return;
        }

        try {
            Address remoteAddress = currentCall.getRemoteAddress();
            // The name comes from the contact lookup by the address's user part, with the
            // address's display name as the fallback. The number line always shows the user part.
            // Any exception here is printed and leaves the texts as they were.
            Contact contact = ContactLookup.findByNumber(Contact.parseUserPart(remoteAddress.asStringUriOnly()));
            if (contact != null) {
                contactNameView.setText(NumberFormatter.format(contact.getDisplayName()));
            } else {
                String name = AddressNames.getDisplayName(remoteAddress);
                contactNameView.setText(NumberFormatter.format(name));
            }
            contactNumberView.setText(NumberFormatter.format(Contact.parseUserPart(remoteAddress.asStringUriOnly())));

            Logger.logDebugTagged("CallOutgoingActivity onResume", "Call: " + (currentCall != null ? Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()) : "null"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the texts are set so the black tint, if used, applies to the filled views.
        updateColorsForBackground();


        // Without connections, icon selection is worked out here. Bluetooth is selected if it is
        // the active route. Otherwise the earpiece is selected on phones or devices with one and
        // the speaker on earpiece-less tablets, and a true speakerOn overrides both. With
        // connections the selection comes from audioRouteListener.
        if (!MyConnectionService.hasConnections()) {
            try {
                speakerRouteIcon.setSelected(false);

                if (BluetoothManager.getInstance().isUsingBluetoothAudioRoute()) {
                    speakerOn = false;
                    earpieceRouteIcon.setSelected(false);
                    bluetoothRouteIcon.setSelected(true);
                } else {
                    if (hasEarpiece() || !isTablet()) {
                        earpieceRouteIcon.setSelected(true);
                    } else {
                        speakerRouteIcon.setSelected(true);
                    }

                    bluetoothRouteIcon.setSelected(false);

                    if (speakerOn) {
                        speakerRouteIcon.setSelected(true);
                        earpieceRouteIcon.setSelected(false);
                        bluetoothRouteIcon.setSelected(false);
                    }
                }
            } catch (NullPointerException npe) {
                Logger.logError("Bluetooth: Audio routes mMenu disabled on tablets for now (4)");
            }
        }
    }

    @Override
    protected void onPause() {
        Core core = CallManager.getCoreOrNull();
        if (core != null) {
            core.removeListener(coreListener);
        }

        // This pairs with enabling Bluetooth in onCreate and onResume.
        bluetoothOnAtPause = BluetoothManager.getInstance().isUsingBluetoothAudioRoute();
        CallManager.getInstance().enableBluetoothForCall(false);

        currentInstance = null;

        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if (CallManager.isInstantiated() && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_POWER) {
            currentCall.terminate();
            app.data.convert.CallManager.getInstance().removeCall(currentCall);

            CallConnection myConnection = MyConnectionService.findConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));
            if (myConnection != null) {
                myConnection.disconnectAndDestroy();
                MyConnectionService.connectionManager.removeConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));
            }
            UserSession.instance.audioRoute = -1;
            finish();
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (CallManager.isInstantiated() && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_POWER) {
            currentCall.terminate();
            app.data.convert.CallManager.getInstance().removeCall(currentCall);

            CallConnection myConnection = MyConnectionService.findConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));
            if (myConnection != null) {
                myConnection.disconnectAndDestroy();

                MyConnectionService.connectionManager.removeConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));
            }
            UserSession.instance.audioRoute = -1;
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();

        requestRequiredPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int index = 0; index < permissions.length; index++) {
            Logger.logInfo("[Permission] " + permissions[index] + " is " + (grantResults[index] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.logDebugTagged("CallOutgoingActivity", "onWindowFocusChanged, hasFocus: " + hasFocus);
        LinphoneService.setWindowFocused(hasFocus);
    }

    /**
     * Returns null when no instance is created or resumed.
     */
    public static CallOutgoingActivity getInstance() {
        return currentInstance;
    }

    public static boolean isInstanceActive() {
        return currentInstance != null;
    }

    private void applyAudioRoute(int audioRoute) {
        // Does nothing when there is no tracked call or no matching connection. Otherwise it
        // registers audioRouteListener with the registry before asking for the route, so the
        // change is reported back to this activity.
        if (currentCall == null) return;

        CallConnection myConnection = MyConnectionService.findConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));

        if (myConnection != null) {
            MyConnectionService.connectionManager.updateRouteListener(audioRouteListener);

            UserSession.instance.audioRoute = audioRoute;

            myConnection.setAudioRoute(audioRoute);
        }
    }

    // True when the speaker button should switch the audio to the speaker
    private boolean shouldRouteToSpeaker() {
        // Without connections the local flag decides. With a connection, true only when the
        // current route is earpiece or wired headset. Speaker, Bluetooth or a missing audio state
        // give false, so the button switches back to the earpiece.
        if (!MyConnectionService.hasConnections()) {
            return speakerOn;
        }

        CallConnection myConnection = null;
        if (currentCall != null) {
            myConnection = MyConnectionService.findConnection(currentCall.getCallLog().getCallId(), Contact.parseUserPart(currentCall.getRemoteAddress().asStringUriOnly()));
        }

        if (myConnection != null) {
            if (myConnection.getCallAudioState() != null && (myConnection.getCallAudioState().getRoute() == CallAudioState.ROUTE_EARPIECE || myConnection.getCallAudioState().getRoute() == CallAudioState.ROUTE_WIRED_HEADSET)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports the route the connection actually reached and updates the session route, speakerOn,
     * the three route icons and the route button icon to match.
     */
    public final RouteListener audioRouteListener = new RouteListener() {
        @Override
        public void onRouteChanged(int audioRoute) {
            Logger.logDebugTagged("CallOutgoingActivity onCallAudioRouteChanged", "Audio route is now " + CallConnection.audioRouteName(audioRoute));
            UserSession.instance.audioRoute = audioRoute;

            switch (audioRoute) {
                case CallAudioState.ROUTE_BLUETOOTH:
                    speakerOn = false;
                    bluetoothRouteIcon.setSelected(true);
                    speakerRouteIcon.setSelected(false);
                    earpieceRouteIcon.setSelected(false);
                    updateRouteButtonIcon(R.drawable.toggle_bluetooth);
                    break;
                case CallAudioState.ROUTE_SPEAKER:
                    speakerOn = true;
                    bluetoothRouteIcon.setSelected(false);
                    speakerRouteIcon.setSelected(true);
                    earpieceRouteIcon.setSelected(false);
                    updateRouteButtonIcon(R.drawable.toggle_speaker_bluetooth_avail);
                    break;
                // Every route other than Bluetooth and speaker, such as earpiece or wired headset,
                // is shown as the handset.
                default:
                    speakerOn = false;
                    bluetoothRouteIcon.setSelected(false);
                    speakerRouteIcon.setSelected(false);
                    earpieceRouteIcon.setSelected(true);
                    updateRouteButtonIcon(R.drawable.toggle_handset);
                    break;
            }
        }
    };

    private void playBusyTone() {
        // Full volume on the DTMF stream.
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_CALLDROP_LITE);
    }

    /**
     * Computes darkness from weighted red, green and blue values and treats darkness below 0.5 as
     * light. Example: yellow (255,255,0) weighs 0.886, giving darkness 0.114, so light. Pure blue
     * (0,0,255) weighs 0.114, giving darkness 0.886, so dark.
     */
    public boolean isLightColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    /**
     * Tints the icon black on a light primary color and white otherwise, matching
     * updateColorsForBackground. The text color is set even when the drawable cannot be loaded.
     */
    private void updateRouteButtonIcon(int drawableResId) {
        if (audioRouteButton != null) {
            Drawable d = ContextCompat.getDrawable(this, drawableResId);
            int color = isLightColor(getColor(R.color.primary)) ? R.color.black : R.color.white;

            if (d != null) {
                d.setTint(ContextCompat.getColor(this, color));
                audioRouteButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            }
            audioRouteButton.setTextColor(ContextCompat.getColor(this, color));
        }
    }

    /**
     * Uses the layout with an earpiece option on phones and on devices that report an earpiece,
     * and the layout without one on earpiece-less tablets. The view is inflated without a parent
     * and placed in a new bottom sheet.
     */
    private void showAudioOutputPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        if (hasEarpiece() || !isTablet()) {
            view = inflater.inflate(R.layout.call_popup_audio_output, null);
        } else {
            view = inflater.inflate(R.layout.call_popup_audio_output_no_earpiece, null);
        }

        audioOutputDialog = new BottomSheetDialog(this);
        audioOutputDialog.setContentView(view);
        audioOutputDialog.show();
    }
}
