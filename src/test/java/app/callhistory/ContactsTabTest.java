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

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
    }

    @Test
    public void theServersContactsAreListedAndTheSpinnerFiltersThem() throws Exception {
        TestScreens.signIn();
        LinphoneActivity activity = TestScreens.openMainScreen();
        View list = activity.findViewById(R.id.contact_data_view);
        TestScreens.await(() -> TestScreens.showsText(list, "Dana"));
        assertTrue(TestScreens.showsText(list, "Carol Chen"));

        ((CustomSpinner) activity.findViewById(R.id.nav_spinner)).setSelection(3);
        TestScreens.await(() -> !TestScreens.showsText(list, "Dana"));
        assertTrue(TestScreens.showsText(list, "Front"));
        assertFalse(TestScreens.showsText(list, "Carol Chen"));
    }
}
