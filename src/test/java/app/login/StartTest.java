package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertTrue(StandInApp.texts(activity).contains(activity.getString(R.string.mlp_dialog_title)));
        StandInApp.behindLicence(activity);   // waits for the refusal to be shown first
        assertTrue(StandInApp.texts(activity).contains(activity.getString(R.string.log_in_to) + " Northwind Voice"));
    }

    @Test
    public void signingInWithPasswordOpensTheMainScreen() throws Exception {
        LinphoneActivity main = StandInApp.signIn("1001@acme.example", "alice-1001");
        assertEquals("1001", UserSession.getUserId());
        assertTrue(StandInApp.texts(main).contains("Dana Diaz"));
    }
}
