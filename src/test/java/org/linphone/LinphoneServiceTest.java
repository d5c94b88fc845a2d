/*
 * Checks that the SIP registration LinphoneService sets up follows the user session. After
 * sign-in, the Core's default proxy config must carry the session's identity, server, expiry and
 * authentication key. A process woken by a call push must rebuild the same registration, and
 * logout must remove it. The second test checks that after a forced sign-out, a sign-in as another
 * user through the MFA step makes the service that is still running register the new user. Both
 * tests share static state, UserSession.instance and CallManager's Core, which is why sessions are
 * swapped and restored by hand.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.lanralin.snapmobileandroid.utilities.services.MyFirebaseMessagingService;
import com.redcloud.mobile.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import app.calls.UserSession;
import app.login.AssistantRequests;
import messaging.CallManager;
import standin.PbxServer;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class LinphoneServiceTest {

    /**
     * The second half rebuilds the registration the way a cold start by push does. It destroys the
     * service, clears the SIP config and puts an empty UserSession in place, so the push handler
     * and a new service's create are the only things left that can register.
     */
    @Test
    public void signInRegistersThePbxDeviceAsDoesAPushWokenProcessAndSignOutUnregistersIt() throws Exception {
        StandInApp.signIn("1001@acme.example", "alice-1001");
        ServiceController<LinphoneService> service = StandInApp.startedService(LinphoneService.class);

        Core core = CallManager.getCore();
        ProxyConfig config = core.getDefaultProxyConfig();
        // The identity is built from the session's SIP username and the domain of the sign-in
        // address, so a username starting "1001" gives "sip:1001…@acme.example".
        assertEquals("sip:" + UserSession.instance.sipUsername + "@acme.example", config.getIdentityAddress().asStringUriOnly());
        // Only the prefix of the SIP username is fixed by the sign-in address; the rest of it is
        // not pinned down here.
        assertTrue(UserSession.instance.sipUsername.startsWith("1001"));
        assertTrue(config.registerEnabled());
        // the licence's SRV record (no registration server in the UI config): UDP to its host and port
        assertEquals("sip:127.0.0.1:5060;transport=udp", config.getServerAddr());
        // The registration expiry is asserted exactly.
        assertEquals(30, config.getExpires());
        // The first auth info's password must be the session's authentication key, and the next
        // line requires that key to be non-empty.
        assertEquals(UserSession.instance.authenticationKey, core.getAuthInfoList()[0].getPassword());
        assertFalse(UserSession.instance.authenticationKey.isEmpty());

        // a call push that starts the process anew: the service it starts registers the same device
        String identity = config.getIdentityAddress().asStringUriOnly();
        // The identity captured above is the value the rebuilt registration must match once this
        // service and its config are gone.
        service.destroy();
        AssistantRequests.clearSipConfig();
        // The signed-in session is kept aside, both to compare its key with the rebuilt auth info
        // and to restore it for the logout below.
        UserSession signedIn = UserSession.instance;
        // An empty session means no signed-in data is left in memory for the push-started process
        // to use.
        UserSession.instance = new UserSession();
        // The push carries alert=call, a call id and the caller's number, and it is handed
        // straight to a created messaging service.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("pbx").setData(Map.of("alert", "call", "callId", "c1", "phonenumber", "1002")).build());
        // The service is only created, not started, and that create alone must produce the
        // registration asserted next.
        service = Robolectric.buildService(LinphoneService.class).create();
        assertEquals(identity, core.getDefaultProxyConfig().getIdentityAddress().asStringUriOnly());
        assertEquals(config.getServerAddr(), core.getDefaultProxyConfig().getServerAddr());
        // The rebuilt password equals the key of the session set aside, even though
        // UserSession.instance is still the empty one.
        assertEquals(signedIn.authenticationKey, core.getAuthInfoList()[0].getPassword());
        // The proxy config is read again after the restore because the new service's create may
        // have replaced the object read before.
        UserSession.instance = signedIn;
        config = core.getDefaultProxyConfig();

        // Logout must disable registration on the config held here, drop the default proxy config
        // and leave no auth info.
        UserSession.instance.logout(RuntimeEnvironment.getApplication(), false);
        assertFalse(config.registerEnabled());
        assertNull(core.getDefaultProxyConfig());
        assertEquals(0, core.getAuthInfoList().length);
        service.destroy();
    }

    /**
     * Drives the whole sign-out and sign-in flow through the real screens while one
     * LinphoneService keeps running, then checks which identity the service registers.
     */
    @Test
    public void afterASignOutASignInAsAnotherUserRegistersThatUsersDevice() throws Exception {
        LinphoneActivity main = StandInApp.signIn("1001@acme.example", "alice-1001");
        ServiceController<LinphoneService> service = StandInApp.startedService(LinphoneService.class);
        // the scope changed: OK on the main screen's notice signs out and opens the login screen, the service running on
        PbxServer.changeScope("1001@acme.example", "Read Only");
        main.onProfileUpdated(); // the contacts reload
        // until polls until the expired-session text appears among the main screen's texts.
        StandInApp.until("the expired session dialog", () -> StandInApp.texts(main).contains(main.getString(R.string.session_expired)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the main screen is destroyed as the system destroys a finished activity; 1002 signs in with the MFA code
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy are called in lifecycle order before the login screen is built.
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        system.callActivityOnDestroy(main);
        // The login screen is built from the intent the main screen started when the user
        // confirmed the dialog.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        StandInApp.behindLicence(login);
        StandInApp.typeLogin(login, "1002@acme.example", "bob-1002");
        StandInApp.sessionBehindLicence(login, null, null, false);
        // The MFA field exists only after the server has asked for a code, so the test waits for
        // it before typing.
        StandInApp.until("the MFA step", () -> login.findViewById(R.id.mfa_code) != null);
        EditText code = login.findViewById(R.id.mfa_code);
        code.setText("246810");
        // The GO editor action submits the typed code.
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
        StandInApp.storedSessionBehindLicence(login);
        StandInApp.mainScreen(login);
        // This delivers a start command with flags 0 and start id 2 to the service created at the
        // beginning of the test.
        service.startCommand(0, 2); // the main screen's start reaches the service that runs
        // The session now belongs to 1002, and the registered identity must follow it.
        assertTrue(UserSession.instance.sipUsername.startsWith("1002"));
        assertEquals("sip:" + UserSession.instance.sipUsername + "@acme.example",
                CallManager.getCore().getDefaultProxyConfig().getIdentityAddress().asStringUriOnly());
        service.destroy();
        AssistantRequests.clearSipConfig();
        // Putting 1001 back on the Basic User scope keeps tests that follow from signing in under
        // Read Only.
        PbxServer.changeScope("1001@acme.example", "Basic User");
    }
}
