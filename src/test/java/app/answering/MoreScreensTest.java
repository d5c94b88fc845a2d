package app.answering;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import com.redcloud.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.TestScreens;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
    }

    @Test
    public void answeringRulesAreListedAndTheInfoScreenEnablesOneOnTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 0);
        View rules = TestScreens.top(activity);
        StandInApp.until("Holidays", () -> TestScreens.showsText(rules, "Holidays"));
        assertTrue(TestScreens.showsText(rules, "Business Hours"));

        TestScreens.clickText(rules, "Holidays");
        ((Toolbar) TestScreens.top(activity).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_disable, 0);
        String enabled = "\"Holidays\"[^}]*\"enable\":\"yes\"";
        StandInApp.until("the server's answerrule", () -> TestScreens.serverHas("answerrule", "", enabled));
        assertTrue(TestScreens.serverHas("answerrule", "", enabled));
    }

    @Test
    public void myProfileIsSavedToTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 2);
        View profile = TestScreens.top(activity);
        ((EditText) profile.findViewById(R.id.user_profile_status_message_edit)).setText("Out to lunch");
        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_submit, 0);
        StandInApp.until("the server's subscriber", () -> TestScreens.serverHas("subscriber", "", "Out to lunch"));
        assertTrue(TestScreens.serverHas("subscriber", "", "Out to lunch"));
    }

    @Test
    public void greetingsAreListedAndOneIsSetActiveOnTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 1);
        ExpandableListView list = TestScreens.top(activity).findViewById(R.id.greetings_list_view);
        StandInApp.until("I am away this week", () -> TestScreens.showsText(list, "I am away this week"));
        assertTrue(TestScreens.showsText(list, "Hello, you have reached Alice Archer"));

        list.expandGroup(1);
        StandInApp.until("the greeting's actions", () -> list.findViewById(R.id.item_greeting_sub_select_text) != null);
        list.findViewById(R.id.item_greeting_sub_select_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInApp.until("the server's subscriber", () -> TestScreens.serverHas("subscriber", "", "\"vmail_greeting\":\"2\""));
        assertTrue(TestScreens.serverHas("subscriber", "", "\"vmail_greeting\":\"2\""));
    }
}
