/*
 * Launches LoginActivity the way the launcher does, then declines the licence terms. It checks
 * that a login attempt after that creates no new session and brings the terms back. This relies on
 * UserSession.instance staying the same object when no login starts.
 */
package com.lanralin.snapmobileandroid.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.redcloud.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.calls.UserSession;
import app.login.LoginFragment;

/**
 * The start: the launcher shows the sign-in form behind the licence (MLP) terms.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void noLoginStartsBeforeTheLicenceTermsAreAccepted() {
        // The ACTION_MAIN intent makes this the launcher start; setup runs create, start and
        // resume.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        // Posted work is run so that the fragment and the terms dialog exist before they are
        // checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
        assertFalse(activity.isForbiddenLogin());
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // The negative button declines the terms.
        terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The current session object is kept, so that a new one created by a login would show as a
        // different instance.
        UserSession before = UserSession.instance;
        ((EditText) activity.findViewById(R.id.UserNameEditText)).setText("alice");
        EditText password = activity.findViewById(R.id.PasswordEditText);
        password.setText("secret");
        // onLoginClicked is called directly with the password field, as the form's login action
        // would do.
        activity.onLoginClicked(password);

        assertSame(before, UserSession.instance);
        // The most recent dialog is showing again, because the attempt brought the terms back
        // instead of logging in.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }
}
