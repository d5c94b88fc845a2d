/*
 * Exercises MyFirebaseMessagingService's handling of call, cancel and token pushes together with
 * Telecom connections, the ringing notification, the incoming call screen and the SIP core. setUp
 * grants the microphone permission, lets the shadow TelecomManager accept every call request and
 * creates the push service. A typical test sends a push through callPush, which finds the
 * CallConnection the push registered and shows its UI. ring then opens the screen from the
 * notification's full-screen intent once the core has received the matching SIP call. tearDown
 * closes any open screen, ends all calls, destroys a started SIP service and clears the
 * connections, so a test that destroys screen or sip itself must set them to null.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import com.google.firebase.messaging.RemoteMessage;
import com.redcloud.mobile.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;
import org.linphone.call.CallIncomingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Reason;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowTelecomManager;

import app.auth.HashUtility;
import app.calls.UserSession;
import app.data.convert.CallConnection;
import messaging.CallManager;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * All system services and string resources in this class are taken from this application
     * context.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService push;
    private ServiceController<LinphoneService> sip;
    /**
     * ring and the main-screen tests set this field. tearDown closes it only when it is not null.
     */
    private ActivityController<CallIncomingActivity> screen;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // ALLOW_ALL makes the shadow TelecomManager accept incoming-call requests, so a call push
        // can create a connection.
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        // Only onCreate runs, and the instance is kept so tests can call onMessageReceived and
        // onNewToken on it directly.
        push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        CallManager.getCore().terminateAllCalls();
        if (sip != null) sip.destroy();
        // Resets the static focus state that the window-focus dispatches in the main-screen tests
        // may have changed.
        LinphoneService.setWindowFocused(false);
        // Clearing connections here stops findConnection in a later test from matching a
        // connection left over from this one.
        MyConnectionService.connectionManager.clearConnections(getClass());
    }

    private static RemoteMessage message(Map<String, String> data) {
        return new RemoteMessage.Builder("pbx@fcm.googleapis.com").setData(data).build();
    }

    /** A call push for the call id: Telecom builds the connection and shows its incoming call UI. */
    private CallConnection callPush(String callId, String number) {
        // The callername value sent here reappears in the missed-call notification text checked
        // later.
        push.onMessageReceived(message(Map.of("alert", "call", "callId", callId, "phonenumber", number, "callername", "Bob Stone")));
        // The result can be null when the push made no Telecom connection. In that case the UI
        // step is skipped and null is returned.
        CallConnection cxn = MyConnectionService.findConnection(callId, number);
        // A device's Telecom would call this itself; here it is called by hand. ring and action
        // read the ringing notification afterwards.
        if (cxn != null) cxn.onShowIncomingCallUi();
        return cxn;
    }

    /** The notification's full-screen intent opens the incoming screen once the SIP call has come in. */
    private CallIncomingActivity ring(String callId, String number) {
        // get(0) assumes only one notification is posted, which is why tests cancel all
        // notifications before a second call push.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent full = shadowOf(shown.fullScreenIntent).getSavedIntent();
        assertEquals(CallIncomingActivity.class.getName(), full.getComponent().getClassName());
        // The SIP service is created only here, since on a device the SIP INVITE arrives after the
        // push.
        sip = Robolectric.buildService(LinphoneService.class).create();
        // The SIP call uses the pushed callId, which ties it to the connection and notification of
        // the same call.
        CallManager.getCore().receiveCall("sip:" + number + "@acme.example", callId);
        screen = Robolectric.buildActivity(CallIncomingActivity.class, full).setup();
        // Running the main looper lets the screen's posted work run, so ringing and state changes
        // are in place before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    @Test
    public void aCallPushRingsThroughTelecomAndAnswerOpensTheInCallScreen() {
        CallConnection cxn = callPush("call-1", "1002");
        assertNotNull(cxn);
        // The connection is already ringing before any SIP call arrives.
        assertEquals(Connection.STATE_RINGING, cxn.getState());
        CallIncomingActivity incoming = ring("call-1", "1002");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        incoming.findViewById(R.id.answer_button).performClick();
        // Only one call exists in the core at this point, so index 0 is it.
        Call call = CallManager.getCore().getCalls()[0];
        assertEquals(Call.State.StreamsRunning, call.getState());
        // Answering changes the SIP call, the Telecom connection, the vibration and the screens
        // together.
        assertEquals(Connection.STATE_ACTIVE, cxn.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        Intent inCall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), inCall.getComponent().getClassName());
        assertTrue(incoming.isFinishing());
    }

    @Test
    public void declineEndsTheCallAndACancelPushStopsTheRingingLeavesOneMissedCallAndBarsTheCall() {
        CallConnection cxn = callPush("call-2", "1002");
        CallIncomingActivity incoming = ring("call-2", "1002");
        Call declined = CallManager.getCore().getCalls()[0];
        incoming.findViewById(R.id.decline_button).performClick();
        assertEquals(Call.State.Released, declined.getState());
        assertEquals(Connection.STATE_DISCONNECTED, cxn.getState());
        assertTrue(incoming.isFinishing());
        // The test closes the screen and SIP service itself and nulls the fields, so tearDown
        // doesn't destroy them twice and the next ring builds fresh ones.
        screen.pause().stop().destroy();
        screen = null;
        sip.destroy();
        sip = null;

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing notifications lets ring's get(0) find the new call, and lets the count below
        // see only the missed-call notification.
        notifications.cancelAll();
        cxn = callPush("call-3", "1003");
        incoming = ring("call-3", "1003");
        // A cancel push names the caller under "number" instead of "phonenumber", and sets
        // missed_call to "1".
        push.onMessageReceived(message(Map.of("alert", "cancel", "callId", "call-3", "number", "1003", "missed_call", "1")));
        assertTrue(incoming.isFinishing());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(Connection.STATE_DISCONNECTED, cxn.getState());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The missed-call notification's id is the caller number's String.hashCode, so a further
        // missed call from the same number reuses that id.
        Notification missed = shadowOf(notifications).getNotification("1003".hashCode());
        assertEquals(app.getString(R.string.missed_call), shadowOf(missed).getContentTitle().toString());
        assertEquals(app.getString(R.string.missed_call_from) + " Bob Stone", shadowOf(missed).getContentText().toString());
        // the caller's hang-up also ends the SIP call, and the screen closes on it: the missed call counts once
        CallManager.getCore().getCalls()[0].endedByRemote(Reason.None);
        screen.pause().stop().destroy();
        screen = null;
        // The notification's number is still 1 after the remote hang-up, so the second end of the
        // same call is not counted again.
        assertEquals(1, shadowOf(notifications).getNotification("1003".hashCode()).number);

        // the call's push arriving after its cancellation starts nothing
        ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
        // The count is compared before and after instead of checked as a fixed value, because the
        // shadow keeps the incoming calls registered earlier in the test.
        int calls = telecom.getAllIncomingCalls().size();
        push.onMessageReceived(message(Map.of("alert", "call", "callId", "call-3", "phonenumber", "1003")));
        assertEquals(calls, telecom.getAllIncomingCalls().size());
    }

    /** The ringing notification's action that goes to the class. */
    private Intent action(Class<?> target) {
        // Searches the first posted notification's actions for the one whose saved intent targets
        // the class, and fails the test if none does.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        for (Notification.Action action : shown.actions) {
            Intent intent = shadowOf(action.actionIntent).getSavedIntent();
            if (intent.getComponent().getClassName().equals(target.getName())) return intent;
        }
        throw new AssertionError("no action to " + target.getSimpleName());
    }

    @Test
    public void theRingingNotificationsRejectDeclinesTheCallAndItsAnswerTakesTheNextOne() {
        CallConnection rejected = callPush("call-5", "1002");
        sip = Robolectric.buildService(LinphoneService.class).create();
        Call first = CallManager.getCore().receiveCall("sip:1002@acme.example", "call-5");
        // The receiver is called directly with the action's saved intent, just as a tap on the
        // action would deliver it.
        new RejectCallReceiver().onReceive(app, action(RejectCallReceiver.class));
        assertEquals(Call.State.Released, first.getState());
        assertEquals(Connection.STATE_DISCONNECTED, rejected.getState());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        CallConnection answered = callPush("call-6", "1003");
        Call second = CallManager.getCore().receiveCall("sip:1003@acme.example", "call-6");
        // Starting CallActivity with the answer action's intent is enough to answer the ringing
        // SIP call.
        ActivityController<CallActivity> inCall = Robolectric.buildActivity(CallActivity.class, action(CallActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.State.StreamsRunning, second.getState());
        assertEquals(Connection.STATE_ACTIVE, answered.getState());
        // The in-call screen shows the number of the call it answered, not the earlier rejected
        // one.
        assertEquals("1003", ((android.widget.TextView) inCall.get().findViewById(R.id.contact_number)).getText().toString());
        inCall.pause().stop().destroy();
    }

    @Test
    public void onTheMainScreenTheSipCallItselfRingsOnTheIncomingScreenAndItsAnswerAnswersIt() throws Exception {
        LinphoneActivity main = StandInApp.signIn("1001@acme.example", "alice-1001");
        sip = StandInApp.startedService(LinphoneService.class);
        // the device gives the main screen's window the focus
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
        // With the main window focused, the call push registers no Telecom incoming call, so the
        // count stays the same.
        int calls = telecom.getAllIncomingCalls().size();
        push.onMessageReceived(message(Map.of("alert", "call", "callId", "call-4", "phonenumber", "1002")));
        assertEquals(calls, telecom.getAllIncomingCalls().size());

        CallManager.getCore().receiveCall("sip:1002@acme.example", "call-4");
        // The SIP call alone opens the incoming screen, and the launch is read from the
        // application's shadow.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallIncomingActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(CallIncomingActivity.class, opened).setup();
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        screen.get().findViewById(R.id.answer_button).performClick();
        assertEquals(Call.State.StreamsRunning, CallManager.getCore().getCalls()[0].getState());
    }

    @Test
    public void aCallPushedToTelecomInTheBackgroundRingsOnOneIncomingScreenWhoseAnswerAnswers() throws Exception {
        LinphoneActivity main = StandInApp.signIn("1001@acme.example", "alice-1001");
        sip = StandInApp.startedService(LinphoneService.class);
        // The push arrives while the main window is not focused, so it goes through Telecom,
        // unlike the test above.
        push.onMessageReceived(message(Map.of("alert", "call", "callId", "call-7", "phonenumber", "1002")));
        // the user brings the main screen to the front before Telecom shows the call and the INVITE arrives
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        // There is no null check, so a push that created no connection fails here.
        MyConnectionService.findConnection("call-7", "1002").onShowIncomingCallUi();
        // The incoming screen that onShowIncomingCallUi opened is read from the main activity's
        // shadow.
        screen = Robolectric.buildActivity(CallIncomingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(StandInApp.texts(screen.get()).contains("1002"));
        CallManager.getCore().receiveCall("sip:1002@acme.example", "call-7");
        // Drains every remaining launch. None may be a second incoming screen, so the later SIP
        // call reuses the screen already open.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(app, CallIncomingActivity.class), next.getComponent());
        }
        screen.get().findViewById(R.id.answer_button).performClick();
        assertEquals(Call.State.StreamsRunning, CallManager.getCore().getCalls()[0].getState());
    }

    @Test
    public void aNewPushTokenIsRegisteredWithThePbx() throws Exception {
        StandInApp.signIn("1001@acme.example", "alice-1001");
        push.onNewToken("token-1");
        // The device is built from the session's sipUsername, which sign-in set.
        String device = "&device=" + UserSession.instance.sipUsername + "@acme.example";
        StandInApp.until("the token on the PBX", () -> StandInApp.read("push", device).contains("token-1"));
        // The stored registration must also mention firebase as well as the token.
        assertTrue(StandInApp.read("push", device).contains("firebase"));
    }

    @Test
    public void aTokenIssuedBeforeSignInIsRegisteredOnceSignedIn() throws Exception {
        // The token arrives while the login screen is up, before there is any signed-in session to
        // register it under.
        var login = StandInApp.launch();
        push.onNewToken("token-0");
        StandInApp.behindLicence(login);
        StandInApp.signIn(login, "1001@acme.example", "alice-1001");
        // The device name is written out here, so this checks the exact device name the deferred
        // registration uses.
        StandInApp.until("the token on the PBX", () -> StandInApp.read("push", "&device=1001m@acme.example").contains("token-0"));
    }

    @Test
    public void eachOfTwoRingingNotificationsRejectsItsOwnCall() {
        CallConnection first = callPush("call-8", "1002");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each call's notification id comes from HashUtility.notificationId of its call id. The
        // first notification is captured before the second push arrives.
        Notification firstShown = shadowOf(notifications).getNotification(HashUtility.notificationId("call-8"));
        CallConnection second = callPush("call-9", "1003");
        // Only the first notification's reject action is fired.
        for (Notification.Action action : firstShown.actions) {
            Intent intent = shadowOf(action.actionIntent).getSavedIntent();
            if (intent.getComponent().getClassName().equals(RejectCallReceiver.class.getName())) new RejectCallReceiver().onReceive(app, intent);
        }
        assertEquals(Connection.STATE_DISCONNECTED, first.getState());
        // The second call keeps ringing and keeps its notification, so each reject is tied to its
        // own call.
        assertEquals(Connection.STATE_RINGING, second.getState());
        assertNotNull(shadowOf(notifications).getNotification(HashUtility.notificationId("call-9")));
    }

    @Test
    public void theKeyguardIsBackOnceTheIncomingScreenCloses() {
        callPush("call-10", "1002");
        ring("call-10", "1002");
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The shadow lock reports the keyguard state, and it is disabled while the incoming screen
        // is showing.
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard.newKeyguardLock("test"));
        assertFalse(lock.isEnabled());
        screen.get().findViewById(R.id.decline_button).performClick();
        screen.pause().stop().destroy();
        screen = null;
        // The keyguard is enabled again once the screen is destroyed after the decline.
        assertTrue(lock.isEnabled());
    }
}
