/*
 * Tests the in-call screen. Each test places an outgoing call through CallManager, has the remote
 * side answer, and opens CallActivity with the GoToCall extra the way the outgoing screen does. It
 * then drives transfer, add-call and hang-up through the dialer bottom sheet and checks the
 * linphone Call states, the transfer target, the DTMF sequence and the telecom connections held by
 * MyConnectionService. setUp starts the SIP service through StandInApp and keeps its Core.
 * tearDown ends all calls, destroys the screen and then the service, clears the SIP config and
 * closes any main screen.
 */
package org.linphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.utilities.uicomponents.DialpadButton;
import com.redcloud.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.linphone.TestScreens;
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

import com.lanralin.snapmobileandroid.utilities.services.MyConnectionService;

import app.chat.participants.DialerBottomSheetFragment;
import app.data.convert.CallConnection;
import app.login.AssistantRequests;
import messaging.CallManager;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    /**
     * The service from StandInApp's sipService; every test relies on it to place calls.
     */
    private ServiceController<LinphoneService> service;
    /**
     * This field is set only by inCallWith, and tearDown uses it without a check, so every test
     * must open the screen through inCallWith.
     */
    private ActivityController<CallActivity> screen;
    private Core core;

    @Before
    public void setUp() {
        service = StandInApp.sipService();
        core = CallManager.getCore();
    }

    @After
    public void tearDown() {
        // Calls are terminated before the screen and service are torn down, so no call outlives
        // the test.
        core.terminateAllCalls();
        screen.pause().stop().destroy();
        service.destroy();
        AssistantRequests.clearSipConfig();
        TestScreens.closeMainScreen();
    }

    /** An answered call to the number, shown on the in-call screen as the outgoing screen opens it. */
    private CallActivity inCallWith(String number) {
        // The call is answered before the screen is built, so CallActivity opens on a connected
        // call.
        CallManager.getInstance().newOutgoingCall(number, number, true).answeredByRemote();
        screen = Robolectric.buildActivity(CallActivity.class, new Intent().putExtra("GoToCall", true)).setup();
        return screen.get();
    }

    /** Opens the transfer dialer, types the number and taps call: the transfer choice shows. */
    private Dialog transferTo(CallActivity shown, String number) {
        dialFrom(shown, R.id.transfer, number);
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the dialer with the in-call screen's control, types the number and taps call. */
    private void dialFrom(CallActivity shown, int control, String number) {
        // Idling lets the bottom sheet's fragment attach, so the shared DialerBottomSheetFragment
        // instance has a view.
        shown.findViewById(control).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialer = DialerBottomSheetFragment.getInstance().getView();
        for (char digit : number.toCharArray()) {
            // Each character becomes one key press, so "1003" presses 1, 0, 0 and 3. A digit with
            // no key gives null and fails the test.
            key(dialer.findViewById(R.id.numpad), String.valueOf(digit)).performClick();
        }
        dialer.findViewById(R.id.call).performClick();
    }

    /** Adds a call to the number from the in-call screen; the other side answers it. */
    private Call addedCallAnswered(CallActivity shown, String number) {
        dialFrom(shown, R.id.add_call, number);
        shadowOf(Looper.getMainLooper()).idle();
        // The newly placed call becomes the current one, while the call it was added to is held.
        Call added = core.getCurrentCall();
        added.answeredByRemote();
        return added;
    }

    private static DialpadButton key(View view, String digit) {
        // A DialpadButton is matched only by its large label and is not searched further, so only
        // its top-level digit counts.
        if (view instanceof DialpadButton) {
            TextView label = view.findViewById(R.id.dialpad_button_text_large);
            return digit.contentEquals(label.getText()) ? (DialpadButton) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DialpadButton found = key(((ViewGroup) view).getChildAt(i), digit);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void showsTheCallAndBlindTransferEndsIt() {
        CallActivity shown = inCallWith("1002");
        assertEquals("1002", ((TextView) shown.findViewById(R.id.contact_number)).getText().toString());
        // The call timer reads 00:00 right after the screen opens.
        assertEquals("00:00", ((TextView) shown.findViewById(R.id.incoming_call)).getText().toString());
        Call call = core.getCalls()[0];

        // The blind-transfer row of the transfer choice sends the call to the typed number.
        transferTo(shown, "1003").findViewById(R.id.call_transfer_popup_blind_transfer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The REFER target is exactly the digits typed in the dialer.
        assertEquals("1003", call.getReferTo());
        call.endedByRemote(Reason.None); // the transfer done, the other side leaves the call

        assertEquals(Call.State.Released, call.getState());
        // Typing the transfer target must not have sent any of its digits as tones on the call.
        assertEquals("", call.getDtmfSequence());
        // The static transfer flag must be cleared once the transferred call ends, or the next
        // transfer would start from a stale state.
        assertFalse(CallActivity.transferPending);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void aBlindTransferOfTheActiveCallKeepsTheHeldCall() throws Exception {
        // Allowing every call request lets the shadow TelecomManager create connections, which the
        // last assertion looks up.
        shadowOf((TelecomManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELECOM_SERVICE))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        // The main screen is opened under the call screen and the service gets a start command
        // before the call is placed.
        TestScreens.mainScreen(); // signed in, the main screen under the call screen
        service.startCommand(0, 2); // the main screen's start reaches the service that runs
        CallActivity shown = inCallWith("1002");
        Call held = core.getCalls()[0];
        // Adding 1003 holds the 1002 call, so the transfer applies to the active call.
        Call active = addedCallAnswered(shown, "1003");

        transferTo(shown, "1004").findViewById(R.id.call_transfer_popup_blind_transfer).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1004", active.getReferTo());
        assertEquals(Call.State.Released, active.getState());
        // Only the active call is transferred and released, and the held call stays paused.
        assertEquals(Call.State.Paused, held.getState());
        // Ending the transferred call must also remove its telecom connection.
        assertNull(MyConnectionService.findConnection(active.getCallLog().getCallId(), "1003"));
    }

    @Test
    public void aTransferWithNothingTypedOffersNoTransferAndKeepsTheCall() {
        CallActivity shown = inCallWith("1002");
        Call call = core.getCalls()[0];
        // With no number typed, the dialog has no blind-transfer row, and the call keeps
        // streaming.
        assertNull(transferTo(shown, "").findViewById(R.id.call_transfer_popup_blind_transfer));
        assertEquals(Call.State.StreamsRunning, call.getState());
    }

    @Test
    public void assistedTransferHoldsTheCallAndCallsTheTargetThenHangUpEndsThatCall() {
        CallActivity shown = inCallWith("1002");
        Call first = core.getCalls()[0];

        // The assisted-transfer row places a consultation call to the target instead of sending a
        // REFER.
        transferTo(shown, "1003").findViewById(R.id.call_transfer_popup_assisted_transfer).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The original call is held while the consultation call becomes current.
        assertEquals(Call.State.Paused, first.getState());
        Call consult = core.getCurrentCall();
        assertNotNull(consult);
        assertEquals("1003", consult.getRemoteAddress().getUsername());
        // The transfer flag stays off while consulting, as it is asserted false here.
        assertFalse(CallActivity.transferPending);
        // The screen switches to the consultation call's number.
        assertEquals("1003", ((TextView) shown.findViewById(R.id.contact_number)).getText().toString());

        shown.findViewById(R.id.outgoing_hang_up).performClick();
        assertEquals(Call.State.Released, consult.getState());
        // Hanging up ends only the consultation call, and the held call is the one left.
        assertEquals(1, core.getCallsNb());
    }

    @Test
    public void addCallHoldsTheCallAndPlacesAnotherWithoutSendingTheTypedDigitsAsTonesAndHangUpEndsBoth() {
        CallActivity shown = inCallWith("1002");
        Call first = core.getCalls()[0];

        dialFrom(shown, R.id.add_call, "1003");
        shadowOf(Looper.getMainLooper()).idle();

        // The digits typed for the new number must not reach the held call as tones.
        assertEquals("", first.getDtmfSequence());
        assertEquals(Call.State.Paused, first.getState());
        assertEquals("1003", core.getCurrentCall().getRemoteAddress().getUsername());
        assertEquals("1003", ((TextView) shown.findViewById(R.id.contact_number)).getText().toString());

        // hang up ends the call shown, then the one held; with no call left the screen closes
        shown.findViewById(R.id.outgoing_hang_up).performClick();
        // After the shown call ends, the screen falls back to the held 1002 call.
        assertEquals("1002", ((TextView) shown.findViewById(R.id.contact_number)).getText().toString());
        shown.findViewById(R.id.outgoing_hang_up).performClick();
        assertEquals(Call.State.Released, first.getState());
        // The second hang-up ends the last call, and the screen finishes.
        assertTrue(shown.isFinishing());
    }

    @Test
    public void twoPlacedCallsConnectionsFollowTheirCallsAndTheHeldOnesUnholdResumesItOnceTheOtherEnds() {
        shadowOf((TelecomManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELECOM_SERVICE))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        CallActivity shown = inCallWith("1002");
        Call first = core.getCalls()[0];
        Call second = addedCallAnswered(shown, "1003");
        assertEquals(Call.State.Paused, first.getState());
        // Connections are looked up by the call log's call id together with the remote number.
        CallConnection held = MyConnectionService.findConnection(first.getCallLog().getCallId(), "1002");
        assertEquals(Connection.STATE_HOLDING, held.getState());
        // The held call's connection is holding and the new call's connection is active.
        assertEquals(Connection.STATE_ACTIVE, MyConnectionService.findConnection(second.getCallLog().getCallId(), "1003").getState());

        second.endedByRemote(Reason.None);
        // The ended call's connection is removed, while the held call keeps its own connection
        // object.
        assertNull(MyConnectionService.findConnection(second.getCallLog().getCallId(), "1003"));
        assertSame(held, MyConnectionService.findConnection(first.getCallLog().getCallId(), "1002"));
        // Ending the other call does not resume the held one by itself.
        assertEquals(Call.State.Paused, first.getState());
        held.onUnhold(); // the system's part once the other call is gone
        // Unholding through the connection resumes the linphone call to StreamsRunning.
        assertEquals(Call.State.StreamsRunning, first.getState());
        shown.findViewById(R.id.outgoing_hang_up).performClick();
        assertEquals(Call.State.Released, first.getState());
        // Hanging up the resumed call removes its connection too.
        assertNull(MyConnectionService.findConnection(first.getCallLog().getCallId(), "1002"));
    }
}
