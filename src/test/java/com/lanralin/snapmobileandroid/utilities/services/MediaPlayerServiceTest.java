/*
 * Checks that a headset button press through MediaPlayerService's media session ends a call that
 * was answered. For a ringing call, the press stops the vibration, records the call in the
 * session's carrier list and starts the in-call screen, but leaves the call unanswered. setUp
 * starts the SIP service and takes the shared core. callStartingMediaService receives a call and
 * builds the media service from the start intent LinphoneService issued. tearDown ends all calls,
 * clears the carrier list and destroys both services.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import java.lang.reflect.Field;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.calls.UserSession;
import app.login.AssistantRequests;
import messaging.CallManager;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    private ServiceController<LinphoneService> sip;
    /**
     * This field is assigned only in callStartingMediaService, but tearDown destroys it
     * unconditionally, so every test has to call that helper first.
     */
    private ServiceController<MediaPlayerService> media;
    private Core core;

    @Before
    public void setUp() {
        sip = StandInApp.sipService();
        core = CallManager.getCore();
    }

    /** LinphoneService starts the media session's service once a call is up, not before. */
    private Call callStartingMediaService(String remote, String callId) {
        // Checking that nothing has started yet ensures the start found after receiveCall was
        // caused by this call, not by setUp.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Call call = core.receiveCall(remote, callId);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), started.getComponent().getClassName());
        // The service is built from the exact intent LinphoneService sent. Only onCreate runs; no
        // start command is delivered.
        media = Robolectric.buildService(MediaPlayerService.class, started).create();
        return call;
    }

    @After
    public void tearDown() {
        core.terminateAllCalls();
        UserSession.instance.carrierList.clear();
        media.destroy();
        sip.destroy();
        // This clears the SIP configuration, so the next test's sipService begins without this
        // one's settings.
        AssistantRequests.clearSipConfig();
    }

    /**
     * The system hands a headset press to the active media session's callback; Robolectric has no
     * session dispatch, so the press is handed to the callback the service set on its session.
     */
    private static void pressHeadsetButton() throws Exception {
        // mediaSession is read with get(null), which means it is a static field; no service
        // instance is needed to reach it.
        Field session = MediaPlayerService.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        MediaSession framework = (MediaSession) ((MediaSessionCompat) session.get(null)).getMediaSession();
        // These are private fields inside the framework and compat libraries. The framework
        // session's mCallback holds a wrapper, the wrapper's mCallback holds the compat framework
        // callback, and that callback's this$0 is the outer MediaSessionCompat.Callback. Any
        // change to those internals breaks this lookup.
        Object handler = field(framework, MediaSession.class, "mCallback");
        Object framed = field(handler, handler.getClass(), "mCallback");
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) field(framed, framed.getClass(), "this$0");
        // Only an ACTION_DOWN of KEYCODE_HEADSETHOOK is delivered; no ACTION_UP follows it.
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        // Running the main looper lets any work the callback posted finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField finds only fields declared on the given type itself, so the caller has to
     * pass the exact declaring class or a NoSuchFieldException is thrown.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void theButtonEndsACallInProgressAndSilencesARingingOne() throws Exception {
        Call answered = callStartingMediaService("sip:1002@acme.example", "call-1");
        answered.accept();
        pressHeadsetButton();
        // For a call in progress, the press releases the call entirely.
        assertEquals(Call.State.Released, answered.getState());

        // The main activity is created so the in-call screen launched by the second press shows up
        // on its shadow.
        ActivityController<LinphoneActivity> main = Robolectric.buildActivity(LinphoneActivity.class).create(new Bundle());
        Call ringing = core.receiveCall("sip:1003@acme.example", "call-2");
        ActivityController<CallIncomingActivity> incoming = Robolectric.buildActivity(CallIncomingActivity.class,
                new Intent().putExtra("action", "ring").putExtra("number", "1003").putExtra("callId", "call-2")).setup();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The incoming screen has to be vibrating before the press, or the check after the press
        // would prove nothing.
        assertTrue(shadowOf(vibrator).isVibrating());

        pressHeadsetButton();
        assertFalse(shadowOf(vibrator).isVibrating());
        // The ringing call is added to the carrier list and stays IncomingReceived, so the press
        // silences the call without answering it.
        assertTrue(UserSession.instance.carrierList.contains("call-2"));
        assertEquals(Call.State.IncomingReceived, ringing.getState());
        assertEquals(CallActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        incoming.pause().stop().destroy();
        main.destroy();
    }
}
