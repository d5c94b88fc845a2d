/*
 * Tests the outgoing-call screen. Each dial places a call through CallManager, takes the activity
 * intent started on the application and builds CallOutgoingActivity from it. The tests cover the
 * mic, speaker and audio-route controls, hang-up, the failure toast, the telecom connection's
 * states, Bluetooth routing across pause and resume, and the hand-over to CallActivity once the
 * remote side answers. setUp starts the SIP service and creates a LinphoneActivity to stand under
 * the call. tearDown needs dial to have run, since it tears down the screen field without a check.
 */
package org.linphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.widget.TextView;

import com.redcloud.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Reason;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;

import app.data.convert.CallConnection;
import app.login.AssistantRequests;
import messaging.CallManager;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class CallOutgoingActivityTest {
    private ServiceController<LinphoneService> service;
    private Core core;
    private ActivityController<CallOutgoingActivity> screen;
    private ActivityController<LinphoneActivity> main;

    @Before
    public void setUp() {
        service = StandInApp.sipService();
        core = CallManager.getCore();
        // the main screen the call is placed from (as restored, without its tabs)
        main = Robolectric.buildActivity(LinphoneActivity.class).create(new Bundle());
    }

    @After
    public void tearDown() {
        core.terminateAllCalls();
        screen.pause().stop().destroy();
        service.destroy();
        main.destroy();
        AssistantRequests.clearSipConfig();
    }

    /** Dials as the dialer does; LinphoneService opens the outgoing screen. */
    private CallOutgoingActivity dial(String number) {
        // A screen from an earlier dial in the same test is destroyed first, so the screen field
        // always holds the newest one for tearDown.
        if (screen != null) screen.pause().stop().destroy();
        CallManager.getInstance().newOutgoingCall(number, number, true);
        // Placing the call is what starts the outgoing screen, and the assertion checks that this
        // started intent targets it.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallOutgoingActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(CallOutgoingActivity.class, opened).setup();
        return screen.get();
    }

    @Test
    public void showsTheCallTogglesMuteSpeakerAndRouteThenHandsOverOnConnect() {
        CallOutgoingActivity shown = dial("1002");
        assertEquals("1002", ((TextView) shown.findViewById(R.id.contact_number)).getText().toString());
        AudioManager audio = (AudioManager) shown.getSystemService(Context.AUDIO_SERVICE);

        shown.findViewById(R.id.micro).performClick();
        // The mic button mutes the Core's microphone, not only the button's look.
        assertFalse(core.micEnabled());
        shown.findViewById(R.id.speaker).performClick();
        // The speaker button turns on the system speakerphone.
        assertTrue(audio.isSpeakerphoneOn());

        shown.findViewById(R.id.audio_route).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // the sheet's rows: Bluetooth, earpiece, speaker
        android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
        // Row 1 is the earpiece. Choosing it closes the sheet and turns the speaker off.
        rows.getChildAt(1).performClick();
        assertFalse(sheet.isShowing());
        assertFalse(audio.isSpeakerphoneOn());

        core.getCalls()[0].answeredByRemote();
        shadowOf(Looper.getMainLooper()).idle();
        // The in-call intent is started from the main screen, not from the application, and
        // carries GoToCall.
        Intent inCall = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), inCall.getComponent().getClassName());
        assertTrue(inCall.getBooleanExtra("GoToCall", false));
        // The outgoing screen finishes once it has handed over to the in-call screen.
        assertTrue(shown.isFinishing());
    }

    @Test
    public void hangUpEndsTheCallAndAnErrorShowsItsReason() {
        CallOutgoingActivity shown = dial("1002");
        shown.findViewById(R.id.outgoing_hang_up).performClick();
        // Hanging up ends the only call, so none is left.
        assertEquals(0, core.getCallsNb());
        assertTrue(shown.isFinishing());

        shown = dial("1003");
        // A Busy end is shown as the error_user_busy toast, and the screen finishes.
        core.getCalls()[0].endedByRemote(Reason.Busy);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown.getString(R.string.error_user_busy), ShadowToast.getTextOfLatestToast());
        assertTrue(shown.isFinishing());
    }

    @Test
    public void aPlacedCallsTelecomConnectionDialsIsActiveOnTheCallScreenAndEndsOnHangUp() {
        shadowOf((TelecomManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELECOM_SERVICE))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        CallOutgoingActivity shown = dial("1002");
        Call call = core.getCalls()[0];
        String callId = call.getCallLog().getCallId();
        CallConnection cxn = MyConnectionService.findConnection(callId, "1002");
        // The connection is dialing while the call is still going out.
        assertEquals(Connection.STATE_DIALING, cxn.getState());

        call.answeredByRemote();
        shadowOf(Looper.getMainLooper()).idle();
        // The remote answer moves the connection to active.
        assertEquals(Connection.STATE_ACTIVE, cxn.getState());
        assertTrue(shown.isFinishing());
        // Here the in-call intent is taken from the application's queue, because this test's
        // assertions start from the placed call.
        Intent inCall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<CallActivity> callScreen = Robolectric.buildActivity(CallActivity.class, inCall).setup();
        callScreen.get().findViewById(R.id.outgoing_hang_up).performClick();
        assertEquals(Call.State.Released, call.getState());
        // Hanging up on the in-call screen releases the call and disconnects and removes its
        // connection.
        assertEquals(Connection.STATE_DISCONNECTED, cxn.getState());
        assertNull(MyConnectionService.findConnection(callId, "1002"));
        // The in-call screen built here is closed by hand, since tearDown only handles the
        // outgoing screen.
        callScreen.pause().stop().destroy();
    }

    @Test
    public void anotherCallsFailureLeavesTheTrackedCallGoingOut() {
        CallOutgoingActivity shown = dial("1002");
        Call tracked = core.getCalls()[0];
        Call.State going = tracked.getState();
        // a second call is placed while the first still goes out, and it is busy
        CallManager.getInstance().newOutgoingCall("1003", "1003", false);
        // The second call is index 1 of the Core's calls.
        core.getCalls()[1].endedByRemote(Reason.Busy);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen follows only the call it tracks: the other call's busy end leaves that state
        // and the screen unchanged.
        assertEquals(going, tracked.getState());
        assertFalse(shown.isFinishing());
    }

    @Test
    public void bluetoothTurnedOffByAPauseIsBackOnResumeButAChosenSpeakerStays() {
        // The permission, an enabled adapter and a connected headset make a dial route audio to
        // Bluetooth SCO.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        CallOutgoingActivity shown = dial("1002");
        AudioManager audio = (AudioManager) shown.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isBluetoothScoOn());
        // Pausing drops Bluetooth audio, and resuming must bring it back.
        screen.pause().resume();
        assertTrue(audio.isBluetoothScoOn());

        // the user picks the speaker in the route sheet (Bluetooth, earpiece, speaker)
        shown.findViewById(R.id.audio_route).performClick();
        android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
        // Row 2 is the speaker. A route the user chose is kept across pause and resume, with SCO
        // staying off.
        rows.getChildAt(2).performClick();
        screen.pause().resume();
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(audio.isBluetoothScoOn());
    }
}
