/*
 * Opens the signed-in main screen through TestScreens and drives it. Every tab, detail screen and
 * more-menu entry must build a fragment view, a lost network must show the no-internet message,
 * and About must show the version and start a share chooser and the corporate site. The main
 * looper is idled after each action because fragment transactions and broadcasts run as posted
 * tasks. The @After hook destroys the main screen so each test opens its own.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.redcloud.mobile.R;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.calls.CallRecord;
import app.calls.ForwardingRule;
import app.calls.ServerContact;
import app.calls.VoicemailRecord;
import app.chat.participants.MainTabsFragment;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs every task queued on the main looper, including pending fragment transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment manager lists fragments in the order they were added, so after idling the last
     * one is the screen shown. The assertion message is its class name, so a failure names the
     * fragment whose view was not built.
     */
    private static Fragment shown(LinphoneActivity activity) {
        idle();
        java.util.List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        Fragment top = fragments.get(fragments.size() - 1);
        assertNotNull(top.getClass().getSimpleName(), top.getView());
        return top;
    }

    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
    }

    @Test
    public void eachScreenOfTheMainScreenOpens() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        idle();
        // Pages 0 through 3 of the shared view pager are selected in turn, idling after each so
        // each page's fragment is created.
        for (int tab = 0; tab < 4; tab++) {
            MainTabsFragment.viewPager.setCurrentItem(tab);
            idle();
        }
        ServerContact contact = new ServerContact("Dana", "Diaz", "15550102030", "15550104050", "", "1",
                "", "dana@client.example", "1", "", false, "c1", "");
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact", contact);
        // Each show call below puts a new fragment on top, and shown checks that its view exists
        // before the next one is opened.
        activity.showContactDetails(bundle);
        shown(activity);
        activity.showContactSheet(contact);
        shown(activity);
        activity.showEditContact(contact);
        shown(activity);
        activity.addContact("15550109999");
        shown(activity);
        Bundle record = new Bundle();
        record.putSerializable("call_history", new CallRecord(125, "2026-12-13 10:00:00", 0, "1002", "Bob Baker", false));
        activity.showCallHistoryDetails(record);
        shown(activity);
        Bundle voicemail = new Bundle();
        voicemail.putSerializable("voicemail", new VoicemailRecord("Bob Baker", "2026-12-13 10:00:00", "12",
                "https://127.0.0.1/media/vm1.wav", "1002", "Call me", "1", false, "vmail/new"));
        activity.showVoicemailDetails(voicemail);
        shown(activity);
        Bundle rule = new Bundle();
        rule.putSerializable("answering_rule", new ForwardingRule("*", 0, true, true, false, false, true, true,
                false, false, false, new String[6], new String[7], false, activity));
        activity.showAnsweringRule(rule);
        shown(activity);
        activity.showAddGreeting();
        shown(activity);
        // Entries 0 through 3 of the more menu are opened in turn: rules, greetings, profile and
        // about.
        for (int item = 0; item < 4; item++) {
            TestScreens.openMoreItem(activity, item);
            shown(activity);
        }
    }

    @Test
    public void aLostNetworkIsShownOnTheMainScreen() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With no active network info, the broadcast that follows reports the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertTrue(TestScreens.showsText(activity.getWindow().getDecorView(), activity.getString(R.string.no_internet_connection_error_message)));
    }

    @Test
    public void aboutShowsTheVersionsAndItsRowsSendFeedbackAndOpenTheSite() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        // Entry 3 of the more menu is About.
        TestScreens.openMoreItem(activity, 3);
        View about = shown(activity).getView();
        // The version row reads the voice_version label followed by ": 1".
        assertTrue(TestScreens.showsText(about, activity.getString(R.string.voice_version) + ": 1"));
        about.findViewById(R.id.fragment_about_submit_layout).performClick();
        // The feedback row must start a chooser rather than a specific app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        about.findViewById(R.id.fragment_about_corp).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        // The corporate row must open an intent whose data is the corporate_site_url string.
        assertEquals(Uri.parse(activity.getString(R.string.corporate_site_url)), site.getData());
    }
}
