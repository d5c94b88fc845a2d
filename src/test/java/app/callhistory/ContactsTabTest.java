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
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
    }

    @Test
    public void theServersContactsAreListedAndTheSpinnerFiltersThem() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        View list = activity.findViewById(R.id.contact_data_view);
        StandInApp.until("Dana", () -> TestScreens.showsText(list, "Dana"));
        assertTrue(TestScreens.showsText(list, "Carol Chen"));

        ((CustomSpinner) activity.findViewById(R.id.nav_spinner)).setSelection(3);
        StandInApp.until("no Dana", () -> !TestScreens.showsText(list, "Dana"));
        assertTrue(TestScreens.showsText(list, "Front"));
        assertFalse(TestScreens.showsText(list, "Carol Chen"));
    }
}
