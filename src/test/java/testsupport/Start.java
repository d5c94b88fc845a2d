package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.snapmobileandroid.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;

import app.chat.participants.MainTabsFragment;

/**
 * The start command (README): the app under Robolectric from its launcher intent with the
 * stand-in servers running. It prints what the screen shows: the login screen, the licence step
 * refused, and, behind the licence, the main screen's tabs after signing in as a data-file user.
 * Not a test (surefire's default run leaves it out); run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        LoginActivity login = StandInApp.launch();
        System.out.println("Login screen: " + StandInApp.texts(login));
        StandInApp.behindLicence(login);
        System.out.println("Licence step (refused by the licence server): " + StandInApp.texts(login));
        String user = System.getProperty("user", "1001@acme.example");
        String password = System.getProperty("password", "alice-1001");
        System.out.println("Behind the licence, signing in as " + user);
        LinphoneActivity main = StandInApp.signIn(login, user, password);
        TabLayout tabs = MainTabsFragment.tabLayout;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount() - 1; i++) { // the last tab opens the "more" menu
            MainTabsFragment.viewPager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            names.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        names.add("more");
        MainTabsFragment.viewPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Main screen tabs: " + names);
        System.out.println("Main screen: " + StandInApp.texts(main));
    }
}
