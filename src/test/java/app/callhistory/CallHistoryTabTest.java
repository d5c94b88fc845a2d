/*
 * Drives the call history tab on the Robolectric main screen against the server's call records. It
 * covers the list and the spinner's filters, including a filter kept across a details screen and a
 * tab switch, as well as pulling new calls and paging in more by scrolling. It also covers the
 * details screen's call-back, a nameless call shown by its number, and the missed-call badge.
 * serverCall creates calls on the server with a cdr2 create request; tests wait with
 * StandInApp.until and check either the shown text or the adapter's records through listed.
 */
package app.callhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.redcloud.mobile.R;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.robolectric.android.controller.ServiceController;
import org.linphone.TestScreens;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.StandInApp;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.linphone.call.CallIncomingActivity;
import org.linphone.core.Call;
import org.linphone.core.Reason;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import app.api.ApiManager;
import app.calls.CallRecord;
import app.calls.UserSession;
import app.chat.participants.MainTabsFragment;
import messaging.CallManager;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTabTest {

    @Before
    public void listsAsInANewProcess() throws Exception {
        // selectedTab is static and keeps the last filter; 0 is the unfiltered list that the first
        // test expects before it picks a filter.
        CallHistoryFragment.selectedTab = 0;
    }

    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
        // the session's background token refresh ends with its process
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork();
    }

    private static int historyTab() {
        // The history tab's index moves by one with chat: 3 when chat is enabled, 2 when it is
        // not.
        return UserSession.isChatEnabled() ? 3 : 2;
    }

    private static LinphoneActivity historyShown() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        MainTabsFragment.viewPager.setCurrentItem(historyTab());
        return activity;
    }

    @Test
    public void theServersCallsAreListedAndTheSpinnerShowsOnlyMissedOnesAlsoAfterADetailsScreen() throws Exception {
        LinphoneActivity activity = historyShown();
        View list = activity.findViewById(R.id.call_history_data_view);
        StandInApp.until("the screen", () -> TestScreens.showsText(list, "Bob Baker"));
        assertTrue(TestScreens.showsText(list, "Carol Chen"));

        ((CustomSpinner) activity.findViewById(R.id.nav_spinner)).setSelection(1);
        StandInApp.until("the screen", () -> !TestScreens.showsText(list, "Bob Baker"));
        assertTrue(TestScreens.showsText(list, "Dana Diaz"));
        assertFalse(TestScreens.showsText(list, "Carol Chen"));

        // a missed call's details, then back: the tabs are built again with the filter kept
        TestScreens.clickText(list, "Dana Diaz");
        activity.onBackPressed();
        View shown = activity.findViewById(R.id.call_history_data_view);
        StandInApp.until("the screen", () -> TestScreens.showsText(shown, "Dana Diaz"));
        assertFalse(TestScreens.showsText(shown, "Bob Baker"));
        assertEquals("Missed", ((CustomSpinner) activity.findViewById(R.id.nav_spinner)).getSelectedItem());

        // another filter, a call's details and back, then the Contacts tab and back: kept each time
        ((CustomSpinner) activity.findViewById(R.id.nav_spinner)).setSelection(2);
        StandInApp.until("the incoming calls", () -> !TestScreens.showsText(shown, "Carol Chen") && TestScreens.showsText(shown, "Bob Baker"));
        TestScreens.clickText(shown, "Bob Baker");
        activity.onBackPressed();
        View again = activity.findViewById(R.id.call_history_data_view);
        StandInApp.until("the incoming calls", () -> TestScreens.showsText(again, "Bob Baker") && !TestScreens.showsText(again, "Carol Chen"));
        assertEquals("Incoming", ((CustomSpinner) activity.findViewById(R.id.nav_spinner)).getSelectedItem());
        // Leaving for tab 0 and coming back must keep the Incoming filter and its list.
        MainTabsFragment.viewPager.setCurrentItem(0);
        MainTabsFragment.viewPager.setCurrentItem(historyTab());
        StandInApp.until("the incoming calls", () -> TestScreens.showsText(again, "Bob Baker") && !TestScreens.showsText(again, "Carol Chen"));
        assertEquals("Incoming", ((CustomSpinner) activity.findViewById(R.id.nav_spinner)).getSelectedItem());
    }

    /** A call of 1007 to the signed-in user, answered, minutes ago on the server. */
    private static void serverCall(String name, int minutesAgo) {
        // Gives the start as UTC now minus minutesAgo, formatted yyyy-MM-dd HH:mm:ss; for example,
        // 3 * 24 * 60 minutes is three days earlier. Spaces become + in the form-encoded query.
        String start = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(minutesAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The call goes from 1007 to 1001, lasts 30 seconds and is answered at its start; an empty
        // name leaves both name fields empty.
        ApiManager.requestObjectWithRetry("cdr2", "create", "domain=acme.example&orig_sub=1007&term_sub=1001&orig_from_uri=sip%3A1007%40acme.example"
                + "&orig_from_name=" + name.replace(' ', '+') + "&orig_to_user=1001&term_to_uri=sip%3A1001%40acme.example&duration=30&type=0"
                + "&number=1007&name=" + name.replace(' ', '+') + "&time_answer=" + start.replace(' ', '+') + "&time_start=" + start.replace(' ', '+'), "test");
    }

    private static boolean listed(String name) {
        // Reads the adapter's records rather than the screen, so rows scrolled out of view still
        // count; null entries are skipped.
        for (CallRecord r : CallHistoryFragment.instance.allAdapter.getCalls()) if (r != null && name.equals(r.displayName)) return true;
        return false;
    }

    @Test
    public void callsNewOnTheServerComeOnPullAndThePageAfterOnScrolling() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        MainTabsFragment.viewPager.setCurrentItem(historyTab());
        RecyclerView list = activity.findViewById(R.id.call_history_data_view);
        StandInApp.until("the server's calls", () -> listed("Bob Baker"));

        // twenty calls of three days ago reach the server: a pull fetches the newest twenty calls
        for (int i = 0; i < 20; i++) serverCall("Caller " + i, 3 * 24 * 60 + i);
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(activity.findViewById(R.id.call_history_data_parent_view))).onRefresh();
        StandInApp.until("the pulled calls", () -> listed("Caller 14"));
        // Caller 14 in and Caller 15 out means the page of twenty newest calls holds five other
        // calls newer than Caller 15.
        assertFalse(listed("Caller 15"));

        // Scrolling far past the end loads the next page: Callers 15 to 19 arrive while Bob Baker
        // and Caller 0 stay listed, so the page is appended rather than swapped.
        list.smoothScrollBy(0, 100000);
        StandInApp.until("the next page", () -> listed("Caller 19"));
        assertTrue(listed("Bob Baker") && listed("Caller 0"));
    }

    @Test
    public void aRecordsDetailsShowItAndCallBack() throws Exception {
        LinphoneActivity activity = historyShown();
        View list = activity.findViewById(R.id.call_history_data_view);
        StandInApp.until("the screen", () -> TestScreens.showsText(list, "Bob Baker"));
        TestScreens.clickText(list, "Bob Baker");
        View details = TestScreens.top(activity);
        assertTrue(TestScreens.showsText(details.findViewById(R.id.call_history_details_name), "Bob Baker"));

        // The SIP service is started so the details screen can place a call; the call button's
        // text is the call string followed by a space.
        ServiceController<LinphoneService> sip = StandInApp.sipService();
        TestScreens.clickText(details, activity.getString(R.string.call) + " ");
        assertEquals(1, CallManager.getCore().getCallsNb());
        // The call is ended and the service destroyed so neither outlasts this test.
        CallManager.getCore().terminateAllCalls();
        sip.destroy();
    }

    @Test
    public void aCallWithoutACallerNameShowsItsNumberOnItsDetails() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        // The call is created before the tab opens, so the tab's first fetch already includes it;
        // with no name, both the list and the details show the number 1007.
        serverCall("", 1);
        MainTabsFragment.viewPager.setCurrentItem(historyTab());
        View list = activity.findViewById(R.id.call_history_data_view);
        StandInApp.until("the call of 1007", () -> TestScreens.showsText(list, "1007"));
        TestScreens.clickText(list, "1007");
        assertTrue(TestScreens.showsText(TestScreens.top(activity).findViewById(R.id.call_history_details_name), "1007"));
    }

    @Test
    public void aCallMissedOnTheIncomingScreenBadgesTheTabUntilTheHistoryIsShown() throws Exception {
        TestScreens.mainScreen();
        // A call from 1002 rings, and the incoming screen is built with the same number and
        // callId; the remote then ends it with Reason.None before it is answered.
        Call ringing = CallManager.getCore().receiveCall("sip:1002@acme.example", "call-9");
        ActivityController<CallIncomingActivity> incoming = Robolectric.buildActivity(CallIncomingActivity.class,
                new Intent().putExtra("action", "ring").putExtra("number", "1002").putExtra("callId", "call-9")).setup();
        ringing.endedByRemote(Reason.None);
        incoming.pause().stop().destroy(); // the screen finishes itself once the call has ended
        StandInApp.until("the missed-call badge", () -> MainTabsFragment.tabLayout.getTabAt(historyTab()).getBadge() != null);
        // One missed call gives a badge of 1, and showing the history tab must remove the badge.
        assertEquals(1, MainTabsFragment.tabLayout.getTabAt(historyTab()).getBadge().getNumber());

        MainTabsFragment.viewPager.setCurrentItem(historyTab());
        StandInApp.until("no missed-call badge", () -> MainTabsFragment.tabLayout.getTabAt(historyTab()).getBadge() == null);
        assertNull(MainTabsFragment.tabLayout.getTabAt(historyTab()).getBadge());
    }
}
