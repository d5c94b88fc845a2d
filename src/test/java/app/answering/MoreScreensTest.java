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

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
    }

    @Test
    public void answeringRulesAreListedAndTheInfoScreenEnablesOneOnTheServer() throws Exception {
        TestScreens.signIn();
        LinphoneActivity activity = TestScreens.openMainScreen();
        TestScreens.openMoreItem(activity, 0);
        View rules = TestScreens.top(activity);
        TestScreens.await(() -> TestScreens.showsText(rules, "Holidays"));
        assertTrue(TestScreens.showsText(rules, "Business Hours"));

        TestScreens.clickText(rules, "Holidays");
        ((Toolbar) TestScreens.top(activity).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_disable, 0);
        String enabled = "\"Holidays\"[^}]*\"enable\":\"yes\"";
        TestScreens.await(() -> TestScreens.serverHas("answerrule", "", enabled));
        assertTrue(TestScreens.serverHas("answerrule", "", enabled));
    }

    @Test
    public void myProfileIsSavedToTheServer() throws Exception {
        TestScreens.signIn();
        LinphoneActivity activity = TestScreens.openMainScreen();
        TestScreens.openMoreItem(activity, 2);
        View profile = TestScreens.top(activity);
        ((EditText) profile.findViewById(R.id.user_profile_status_message_edit)).setText("Out to lunch");
        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_submit, 0);
        TestScreens.await(() -> TestScreens.serverHas("subscriber", "", "Out to lunch"));
        assertTrue(TestScreens.serverHas("subscriber", "", "Out to lunch"));
    }

    @Test
    public void greetingsAreListedAndOneIsSetActiveOnTheServer() throws Exception {
        TestScreens.signIn();
        LinphoneActivity activity = TestScreens.openMainScreen();
        TestScreens.openMoreItem(activity, 1);
        ExpandableListView list = TestScreens.top(activity).findViewById(R.id.greetings_list_view);
        TestScreens.await(() -> TestScreens.showsText(list, "I am away this week"));
        assertTrue(TestScreens.showsText(list, "Hello, you have reached Alice Archer"));

        list.expandGroup(1);
        TestScreens.await(() -> list.findViewById(R.id.item_greeting_sub_select_text) != null);
        list.findViewById(R.id.item_greeting_sub_select_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestScreens.await(() -> TestScreens.serverHas("subscriber", "", "\"vmail_greeting\":\"2\""));
        assertTrue(TestScreens.serverHas("subscriber", "", "\"vmail_greeting\":\"2\""));
    }
}
