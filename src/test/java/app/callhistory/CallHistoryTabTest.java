package app.callhistory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.redcloud.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.TestScreens;
import org.robolectric.RobolectricTestRunner;

import app.calls.UserSession;
import app.chat.participants.MainTabsFragment;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTabTest {

    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
    }

    @Test
    public void theServersCallsAreListedAndTheSpinnerShowsOnlyMissedOnes() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        MainTabsFragment.viewPager.setCurrentItem(UserSession.isChatEnabled() ? 3 : 2);
        View list = activity.findViewById(R.id.call_history_data_view);
        StandInApp.until("Bob Baker", () -> TestScreens.showsText(list, "Bob Baker"));
        assertTrue(TestScreens.showsText(list, "Carol Chen"));

        ((CustomSpinner) activity.findViewById(R.id.nav_spinner)).setSelection(1);
        StandInApp.until("no Bob Baker", () -> !TestScreens.showsText(list, "Bob Baker"));
        assertTrue(TestScreens.showsText(list, "Dana Diaz"));
        assertFalse(TestScreens.showsText(list, "Carol Chen"));
    }
}
