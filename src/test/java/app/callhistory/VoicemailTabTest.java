package app.callhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.redcloud.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.TestScreens;
import org.robolectric.RobolectricTestRunner;

import app.chat.participants.MainTabsFragment;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class VoicemailTabTest {

    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
    }

    @Test
    public void newVoicemailsAreListedAndCountedAndSaveMovesOneToTheSavedFolderOnTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        MainTabsFragment.viewPager.setCurrentItem(1);
        ViewGroup list = activity.findViewById(R.id.voicemail_data_view);
        StandInApp.until("Dana Diaz", () -> TestScreens.showsText(list, "Dana Diaz"));
        assertTrue(TestScreens.showsText(list, "Carol Chen"));
        assertFalse(TestScreens.showsText(list, "Evan Ellis"));
        StandInApp.until("the voicemail badge", () -> MainTabsFragment.tabLayout.getTabAt(1).getBadge() != null);
        assertEquals(2, MainTabsFragment.tabLayout.getTabAt(1).getBadge().getNumber());

        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestScreens.showsText(list.getChildAt(i), "Dana Diaz")) list.getChildAt(i).findViewById(R.id.voicemailSave).performClick();
        }
        StandInApp.until("no Dana Diaz", () -> !TestScreens.showsText(list, "Dana Diaz"));
        assertTrue(TestScreens.serverRead("audio", "&type=vmail%2Fsave").contains("Dana Diaz"));
    }
}
