package app.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.redcloud.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.TestScreens;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {

    @Test
    public void aContactsPageOpensFromTheListAndItsStarUnmarksTheFavouriteOnTheServer() throws Exception {
        TestScreens.signIn();
        LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
        View list = activity.findViewById(R.id.contact_data_view);
        TestScreens.await(() -> TestScreens.showsText(list, "Dana Diaz"));
        TestScreens.clickText(list, "Dana Diaz");
        View details = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        assertTrue(TestScreens.showsText(details, "010-4050"));

        activity.findViewById(R.id.contact_details_fab).performClick();
        TestScreens.await(() -> false);
        assertFalse(TestScreens.serverRead("contact", "&contact_id=c1").contains("fav"));
    }
}
