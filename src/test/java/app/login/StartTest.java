/*
 * Start-up checks on the login screen: the licence refusal is shown, a password sign-in reaches
 * the main screen, and a wrong password keeps the user on the form. All three go through
 * StandInApp for launching, typing and waiting.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.redcloud.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;

import app.calls.UserSession;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theLicenceServerRefusesAndTheLoginScreenSaysSo() throws Exception {
        LoginActivity activity = StandInApp.launch();
        // The licence dialog's title is on screen right after launch, before any reply, and the
        // password reset area is hidden.
        assertTrue(StandInApp.texts(activity).contains(activity.getString(R.string.mlp_dialog_title)));
        assertFalse(activity.findViewById(R.id.password_reset_layout).isShown());
        StandInApp.behindLicence(activity);   // waits for the refusal to be shown first
        // After the refusal the form shows its sign-in title followed by the configured service
        // name.
        assertTrue(StandInApp.texts(activity).contains(activity.getString(R.string.log_in_to) + " Northwind Voice"));
    }

    @Test
    public void signingInWithPasswordOpensTheMainScreen() throws Exception {
        // signIn returns the main activity once it is open, so the tabs can be checked directly.
        LinphoneActivity main = StandInApp.signIn("1001@acme.example", "alice-1001");
        assertEquals("1001", UserSession.getUserId());
        assertTrue(main.findViewById(R.id.tabs).isShown());
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheFormSaysSo() throws Exception {
        LoginActivity activity = StandInApp.launch();
        StandInApp.behindLicence(activity);
        StandInApp.typeLogin(activity, "1001@acme.example", "not-alices");
        StandInApp.sessionBehindLicence(activity, null, null, false);
        // hasFailedTokenRefresh turns true once the token request has been refused, which marks
        // the point where the outcome is known.
        StandInApp.until("the refused token request", activity::hasFailedTokenRefresh);
        // This drains every intent the activity started and checks that none of them opened the
        // main screen.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(LinphoneActivity.class.getName(), started.getComponent().getClassName());
        }
        assertTrue(StandInApp.texts(activity).contains(activity.getString(R.string.log_in_to) + " Northwind Voice"));
    }
}
