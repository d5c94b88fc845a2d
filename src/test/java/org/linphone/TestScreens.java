/*
 * Static helpers shared by the main-screen and call-screen tests. They sign in as 1001 through
 * StandInApp after logging out any session left by an earlier test, then open the main screen and
 * remember it so closeMainScreen can destroy it after the test. The other helpers find, click and
 * tap views by the text they show in a view tree, idling the main looper after each click so
 * posted work runs.
 */
package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import com.lanralin.snapmobileandroid.login.LoginActivity;

import app.calls.UserSession;
import testsupport.StandInApp;

/** Test support for the main screen's tabs and screens, signed in through testsupport.StandInApp. */
public final class TestScreens {

    /**
     * Holds the main screen last opened through mainScreen(LoginActivity), and is null once
     * closeMainScreen has run or when none was opened.
     */
    private static LinphoneActivity shown;

    /** Signs in as 1001@acme.example through the login form; returns the main screen. */
    public static LinphoneActivity mainScreen() throws Exception {
        return mainScreen(signedIn());
    }

    /** StandInApp's sign-in steps as 1001@acme.example, up to the complete session; the main screen is not open yet. */
    public static LoginActivity signedIn() throws Exception {
        // Robolectric's media player plays what it is told of: each recording lasts five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A session left by a test before is signed out as the app does it; a new PBX stand-in gives the data file's records.
        if (UserSession.instance != null) UserSession.instance.logout(RuntimeEnvironment.getApplication(), false);
        // The PBX port property is removed before the login screen is launched.
        System.clearProperty("standin.pbx.port");
        LoginActivity login = StandInApp.launch();
        StandInApp.behindLicence(login);
        StandInApp.typeLogin(login, "1001@acme.example", "alice-1001");
        StandInApp.sessionBehindLicence(login, null, null, false);
        return login;
    }

    /** The main screen that the signed-in login opens. */
    public static LinphoneActivity mainScreen(LoginActivity login) {
        // Storing the activity here is what lets closeMainScreen find it later.
        return shown = StandInApp.mainScreen(login);
    }

    /** Closes the main screen at the end of a test, as a user leaves it, so the next test opens a new one. */
    public static void closeMainScreen() {
        // Returning early lets the @After hook run even in tests that never opened a main screen,
        // or after it was already closed.
        if (shown == null) return;
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy are called in lifecycle order, and the field is cleared so a
        // second close does nothing.
        instrumentation.callActivityOnPause(shown);
        instrumentation.callActivityOnStop(shown);
        instrumentation.callActivityOnDestroy(shown);
        shown = null;
    }

    /** True when a visible view under root shows the text. */
    public static boolean showsText(View root, String text) {
        // Matching is by substring, so a view showing "Version: 1" counts for the text "Version".
        return StandInApp.texts(root).stream().anyMatch(shown -> shown.contains(text));
    }

    /** Clicks the row that shows the text: the nearest view holding it that takes clicks. */
    public static void clickText(View root, String text) {
        // find returns null when no view shows the text, and the loop then throws, failing the
        // test. Otherwise it climbs from the text's view to the first ancestor with a click
        // listener, such as the row holding a label.
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root that shows the text. */
    public static View find(View root, String text) {
        // The search is depth-first in child order, and the first TextView whose text contains the
        // string wins, so a shorter text may match an earlier, longer label.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** True once the server's read matches the pattern. */
    public static boolean serverHas(String object, String params, String pattern) {
        try {
            // The (?s) flag lets the dots span line breaks, so the pattern matches anywhere in a
            // multi-line read. Turning an AssertionError from read into false lets the call be
            // polled until the server has the data.
            return StandInApp.read(object, params).matches("(?s).*" + pattern + ".*");
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Picks an entry of the main screen's more menu: rules, greetings, profile, about. */
    public static void openMoreItem(LinphoneActivity activity, int item) {
        activity.showMoreMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is taken to be the more menu just shown.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt indexes the list's laid-out children, so the item index must be one of the
        // rows currently created.
        list.performItemClick(list.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the screen shown last. */
    public static View top(LinphoneActivity activity) {
        // Unlike MainScreenTest's shown, this neither idles nor checks the view, so it may return
        // null for a fragment whose view is not built yet.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getView();
    }

    /** Taps the icon with the description (a content description) in the row that shows the text. */
    public static void tap(View root, String rowText, String description) {
        View row = find(root, rowText);
        ArrayList<View> found = new ArrayList<>();
        // The search widens one parent at a time until that ancestor holds a view with the content
        // description. An icon that is a sibling of the row's text is found at their shared
        // parent.
        while (found.isEmpty()) {
            row = (View) row.getParent();
            row.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        View view = found.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
