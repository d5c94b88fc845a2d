package app.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.redcloud.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.TestScreens;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ContactDetailsTest {

    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
    }

    @Test
    public void aContactsPageOpensFromTheListAndItsStarUnmarksTheFavouriteOnTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        View list = activity.findViewById(R.id.contact_data_view);
        StandInApp.until("Dana Diaz", () -> TestScreens.showsText(list, "Dana Diaz"));
        TestScreens.clickText(list, "Dana Diaz");
        View details = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        assertTrue(TestScreens.showsText(details, "010-4050"));

        activity.findViewById(R.id.contact_details_fab).performClick();
        StandInApp.until("the server's contact", () -> !TestScreens.serverHas("contact", "&contact_id=c1", "fav"));
        assertFalse(TestScreens.serverRead("contact", "&contact_id=c1").contains("fav"));
    }

    @Test
    public void aContactAddedFromTheTabReachesTheServerAndTheList() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        View list = activity.findViewById(R.id.contact_data_view);
        StandInApp.until("Dana Diaz", () -> TestScreens.showsText(list, "Dana Diaz"));
        shadowOf(activity).clickMenuItem(R.id.action_bar_add_contact);
        StandInApp.until("the contact form", () -> TestScreens.top(activity).findViewById(R.id.FirstNameEditText) != null);
        View form = TestScreens.top(activity);
        ((EditText) form.findViewById(R.id.FirstNameEditText)).setText("Aaron");
        ((EditText) form.findViewById(R.id.LastNameEditText)).setText("Abbott");
        ((EditText) form.findViewById(R.id.CellNumberEditText)).setText("15550107777");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_submit, 0);
        StandInApp.until("Aaron Abbott", () -> TestScreens.showsText(list, "Aaron Abbott"));
        assertTrue(TestScreens.showsText(list, "Aaron Abbott"));
        assertTrue(TestScreens.serverRead("contact", "").contains("15550107777"));
    }
}
