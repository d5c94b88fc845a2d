/*
 * Drives the More menu's screens on a Robolectric main screen and checks both what they show and
 * what the server holds afterwards. Each test opens the main screen through TestScreens and picks
 * a More item by index: 0 answering rules, 1 greetings, 2 my profile, 3 about, as the title test
 * confirms. It waits for asynchronous loads with StandInApp.until, then asserts on views or on
 * server objects matched by regular expressions. Before each test, the static greeting list and
 * the greetings fragment's load state are reset; after each, the main screen closes and queued
 * work is cancelled.
 */
package app.answering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import android.view.Menu;
import android.view.View;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.redcloud.mobile.R;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.TestScreens;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.StandInApp;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import app.calls.Greeting;
import app.chat.participants.MainTabsFragment;
import app.contacts.GreetingAdapter;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    /** The greetings that a process fetched once are fetched again, as in a new process. */
    @Before
    public void newProcess() throws Exception {
        // Both values are static and would otherwise carry over from an earlier test in this
        // class.
        Greeting.greetings.clear();
        // currentState is not accessible from here, so it is set by reflection; set(null, ...)
        // works because the field is static.
        Field state = GreetingsFragment.class.getDeclaredField("currentState");
        state.setAccessible(true);
        state.set(null, MainTabsFragment.LoadState.START);
    }

    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
        // the session's background token refresh ends with its process
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork();
    }

    /**
     * Lists the rules, opens Holidays' screen and taps its enable toggle twice, checking the
     * server's object after each tap. It then goes back to the list and does the same for the
     * Default rule.
     */
    @Test
    public void answeringRulesAreListedAndTheInfoScreenEnablesAndDisablesOneOnTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 0);
        View rules = TestScreens.top(activity);
        StandInApp.until("the screen", () -> TestScreens.showsText(rules, "Holidays"));
        assertTrue(TestScreens.showsText(rules, "Business Hours"));

        TestScreens.clickText(rules, "Holidays");
        assertTrue(TestScreens.showsText(TestScreens.top(activity), "December 24, 2026 to December 26, 2026"));
        ((Toolbar) TestScreens.top(activity).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_disable, 0);
        // This matches the Holidays object, then any characters short of a closing brace, then
        // enable yes. The [^}]* keeps the match inside one rule's object, so another rule's enable
        // field cannot satisfy it.
        String enabled = "\"Holidays\"[^}]*\"enable\":\"yes\"";
        StandInApp.until("the screen", () -> TestScreens.serverHas("answerrule", "", enabled));
        assertTrue(TestScreens.serverHas("answerrule", "", enabled));

        // the same screen's second tap disables it again
        ((Toolbar) TestScreens.top(activity).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_disable, 0);
        // The same pattern with yes replaced by no: the second tap must turn the same rule's flag
        // back off.
        StandInApp.until("the screen", () -> TestScreens.serverHas("answerrule", "", enabled.replace("yes", "no")));
        assertTrue(TestScreens.serverHas("answerrule", "", enabled.replace("yes", "no")));
        assertTrue(TestScreens.showsText(TestScreens.top(activity), activity.getString(R.string.disabled)));

        // the default rule is sent as "*"
        ShadowDialog.getLatestDialog().onBackPressed();
        StandInApp.until("the rules", () -> TestScreens.showsText(TestScreens.top(activity), "Default"));
        TestScreens.clickText(TestScreens.top(activity), "Default");
        ((Toolbar) TestScreens.top(activity).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_disable, 0);
        // In the Java string, \\* becomes \* in the regex, a literal asterisk, so this matches a
        // rule whose time_frame is exactly * and whose enable is no within the same object.
        StandInApp.until("the server", () -> TestScreens.serverHas("answerrule", "", "\"time_frame\":\"\\*\"[^}]*\"enable\":\"no\""));
    }

    /**
     * Both taps fire before anything waits for the server, yet the screen must end on the disabled
     * label that the slower test reaches only after its second tap.
     */
    @Test
    public void aRuleTappedTwiceQuicklyShowsItsStateBack() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 0);
        View rules = TestScreens.top(activity);
        StandInApp.until("the screen", () -> TestScreens.showsText(rules, "Holidays"));
        TestScreens.clickText(rules, "Holidays");
        // The menu is fetched once, so both taps go to the same toolbar's action.
        Menu menu = ((Toolbar) TestScreens.top(activity).findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_bar_disable, 0);
        menu.performIdentifierAction(R.id.action_bar_disable, 0);
        assertTrue(TestScreens.showsText(TestScreens.top(activity), activity.getString(R.string.disabled)));
    }

    /**
     * Edits the status message and submits it through the toolbar; the server's subscriber object
     * must then contain the new text.
     */
    @Test
    public void myProfileIsSavedToTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 2);
        View profile = TestScreens.top(activity);
        ((EditText) profile.findViewById(R.id.user_profile_status_message_edit)).setText("Out to lunch");
        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_submit, 0);
        StandInApp.until("the screen", () -> TestScreens.serverHas("subscriber", "", "Out to lunch"));
        assertTrue(TestScreens.serverHas("subscriber", "", "Out to lunch"));
    }

    /**
     * Lists the greetings, expands group 1, selects it and confirms the dialog; the subscriber's
     * vmail_greeting must then read "2".
     */
    @Test
    public void greetingsAreListedAndOneIsSetActiveOnTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 1);
        ExpandableListView list = TestScreens.top(activity).findViewById(R.id.greetings_list_view);
        StandInApp.until("the screen", () -> TestScreens.showsText(list, "I am away this week"));
        assertTrue(TestScreens.showsText(list, "Hello, you have reached Alice Archer"));

        list.expandGroup(1);
        // The expanded group's child row does not exist right after expandGroup, so the test waits
        // for its view before clicking it.
        StandInApp.until("the screen", () -> list.findViewById(R.id.item_greeting_sub_select_text) != null);
        list.findViewById(R.id.item_greeting_sub_select_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInApp.until("the screen", () -> TestScreens.serverHas("subscriber", "", "\"vmail_greeting\":\"2\""));
        assertTrue(TestScreens.serverHas("subscriber", "", "\"vmail_greeting\":\"2\""));
    }

    @Test
    public void rulesShowTheirSchedulesAndADragReordersThemOnTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 0);
        RecyclerView rules = TestScreens.top(activity).findViewById(R.id.answeringRuleDynamicListView);
        StandInApp.until("the screen", () -> TestScreens.showsText(rules, "Holidays"));
        // The first row must be Business Hours, so Holidays sits at position 1 before the drag,
        // and the row also shows the days-and-times schedule text.
        assertTrue(TestScreens.showsText(rules.getChildAt(0), "Business Hours"));
        assertTrue(TestScreens.showsText(rules.getChildAt(0), activity.getString(R.string.answering_rules_days_and_times)));

        // the user drags the second rule over the first and lets go
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callback.get(rules.getItemDecorationAt(0));
        RecyclerView.ViewHolder held = rules.findViewHolderForAdapterPosition(1);
        // onMove puts position 1 over position 0, and clearView is the release that ends the drag.
        drag.onMove(rules, held, rules.findViewHolderForAdapterPosition(0));
        drag.clearView(rules, held);
        // After the drop, Holidays (formerly second) must have priority 0 and Business Hours
        // priority 1, each matched inside its own object by [^}]*.
        String reordered = "\"Holidays\"[^}]*\"priority\":\"0\"";
        StandInApp.until("the screen", () -> TestScreens.serverHas("answerrule", "", reordered));
        assertTrue(TestScreens.serverHas("answerrule", "", "\"Business Hours\"[^}]*\"priority\":\"1\""));
    }

    @Test
    public void aGreetingPlaysAndIsDeletedOnTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 1);
        ExpandableListView list = TestScreens.top(activity).findViewById(R.id.greetings_list_view);
        StandInApp.until("the screen", () -> TestScreens.showsText(list, "I am away this week"));
        list.expandGroup(1);
        StandInApp.until("the screen", () -> list.findViewById(R.id.greeting_play) != null);
        list.findViewById(R.id.greeting_play).performClick();
        // GreetingAdapter's player is a static field (read with get(null)) and is not accessible,
        // hence the reflection.
        Field player = GreetingAdapter.class.getDeclaredField("player");
        player.setAccessible(true);
        // The wait's supplier cannot throw checked exceptions, so a reflection failure counts as
        // not playing yet and the wait continues.
        StandInApp.until("the screen", () -> {
            try {
                return ((MediaPlayer) player.get(null)).isPlaying();
            } catch (ReflectiveOperationException e) {
                return false;
            }
        });
        assertTrue(((MediaPlayer) player.get(null)).isPlaying());

        list.findViewById(R.id.item_greeting_sub_delete_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's greeting audio listing must stop naming the greeting first, then the shown
        // list must drop it as well.
        StandInApp.until("the greeting gone from the server", () -> !StandInApp.read("audio", "&type=greeting").contains("I am away this week"));
        StandInApp.until("the greeting gone from the list", () -> !TestScreens.showsText(list, "I am away this week"));
    }

    @Test
    public void aGreetingWhoseAudioCannotBeLoadedStillOpens() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 1);
        ExpandableListView list = TestScreens.top(activity).findViewById(R.id.greetings_list_view);
        StandInApp.until("the screen", () -> TestScreens.showsText(list, "I am away this week"));
        // Registers an IOException for the second greeting's remote path, so loading its audio
        // fails; group 1 must still expand and show its delete action.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Greeting.greetings.get(1).getRemotePath()), new IOException("unreachable"));
        list.expandGroup(1);
        StandInApp.until("the screen", () -> list.findViewById(R.id.item_greeting_sub_delete_text) != null);
        assertTrue(list.findViewById(R.id.item_greeting_sub_delete_text).isShown());
    }

    /**
     * Records a new greeting, then makes its file unplayable before the next fab press; the sheet
     * must fall back to the tap-to-listen text rather than show itself playing.
     */
    @Test
    public void aRecordingThatCannotBePlayedIsNotShownPlaying() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 1);
        View greetings = TestScreens.top(activity);
        StandInApp.until("the screen", () -> TestScreens.showsText(greetings, "I am away this week"));
        ((Toolbar) greetings.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_add, 0);
        StandInApp.until("the screen", () -> TestScreens.top(activity).findViewById(R.id.greeting_name) != null);
        View sheet = TestScreens.top(activity);
        ((EditText) sheet.findViewById(R.id.greeting_name)).setText("Front desk hours");
        sheet.findViewById(R.id.greetings_fab).performClick();
        sheet.findViewById(R.id.greetings_recording_circle).performClick();
        File recording = new File(activity.getCacheDir(), "greeting.m4a");
        // The exception is added for the same cache file the recording sheet uses, after recording
        // ends, so only the later playback attempt hits it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(recording.getAbsolutePath()), new IOException("cannot play"));
        sheet.findViewById(R.id.greetings_fab).performClick();
        assertTrue(TestScreens.showsText(sheet, activity.getString(R.string.tap_to_listen)));
    }

    /**
     * Records a greeting named Front desk hours, saves it and checks that the name appears on the
     * screen and on the server, and that the server's copy of the audio matches the written bytes.
     */
    @Test
    public void aNewGreetingIsRecordedAndUploaded() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 1);
        View greetings = TestScreens.top(activity);
        StandInApp.until("the screen", () -> TestScreens.showsText(greetings, "I am away this week"));
        ((Toolbar) greetings.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_add, 0);
        StandInApp.until("the screen", () -> TestScreens.top(activity).findViewById(R.id.greeting_name) != null);
        View sheet = TestScreens.top(activity);
        ((EditText) sheet.findViewById(R.id.greeting_name)).setText("Front desk hours");
        sheet.findViewById(R.id.greetings_fab).performClick();
        assertTrue(TestScreens.showsText(sheet, activity.getString(R.string.recording)));
        // what the microphone recorded: the host has none, so the recording's file is written here
        byte[] recorded = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};
        // The bytes go into the cache file greeting.m4a before the circle is tapped to stop
        // recording, so the save uploads these exact bytes.
        Files.write(new File(activity.getCacheDir(), "greeting.m4a").toPath(), recorded);
        sheet.findViewById(R.id.greetings_recording_circle).performClick();
        sheet.findViewById(R.id.new_greeting_save_button).performClick();

        StandInApp.until("the screen", () -> TestScreens.showsText(greetings, "Front desk hours"));
        String uploaded = StandInApp.read("audio", "&type=greeting");
        assertTrue(uploaded.contains("Front desk hours"));
        // With (?s), .* spans newlines, and the greedy leading .* makes the group take the last
        // remotepath that contains greeting-1001-3; $1 leaves only that path. If nothing matches,
        // replaceAll returns the whole text and opening it as a URL fails.
        String path = uploaded.replaceAll("(?s).*\"remotepath\":\"([^\"]*greeting-1001-3[^\"]*)\".*", "$1");
        // The uploaded file is fetched back from its remote path and must match the written bytes
        // one for one.
        try (InputStream media = new URL(path).openStream()) {
            assertArrayEquals(recorded, media.readAllBytes());
        }
    }

    @Test
    public void aboutShowsTheVersionsAndItsRowsSendFeedbackAndOpenTheSite() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        TestScreens.openMoreItem(activity, 3);
        View about = TestScreens.top(activity);
        // The about screen shows the app version as "1.0" and the voice version as "1", each after
        // its label and a colon.
        assertTrue(TestScreens.showsText(about, activity.getString(R.string.version) + ": 1.0"));
        assertTrue(TestScreens.showsText(about, activity.getString(R.string.voice_version) + ": 1"));

        about.findViewById(R.id.fragment_about_submit_layout).performClick();
        // The feedback row starts a chooser that wraps a SEND intent in EXTRA_INTENT;
        // getNextStartedActivity returns that chooser.
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) feedback.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        about.findViewById(R.id.fragment_about_corp).performClick();
        // The corporate row starts a VIEW intent whose data is exactly the corporate_site_url
        // string.
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(activity.getString(R.string.corporate_site_url), site.getDataString());
    }

    @Test
    public void eachScreenOfTheTabsAndTheMoreMenuOpens() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        // Tab 1 is voicemail, and the second-to-last tab is the call history; the position is
        // computed from the tab count, which changes with the number of tabs.
        MainTabsFragment.viewPager.setCurrentItem(1);
        StandInApp.until("the screen", () -> activity.findViewById(R.id.voicemail_data_view).isShown());
        assertTrue(activity.findViewById(R.id.voicemail_data_view).isShown());
        MainTabsFragment.viewPager.setCurrentItem(MainTabsFragment.tabLayout.getTabCount() - 2);
        StandInApp.until("the screen", () -> activity.findViewById(R.id.call_history_data_view).isShown());
        assertTrue(activity.findViewById(R.id.call_history_data_view).isShown());

        int[] titles = {R.string.title_answering_rules, R.string.title_greetings, R.string.title_my_profile, R.string.title_about};
        // Opens each More item by index and checks its toolbar title, which fixes the index order
        // used by the other tests.
        for (int i = 0; i < titles.length; i++) {
            TestScreens.openMoreItem(activity, i);
            assertEquals(activity.getString(titles[i]), ((Toolbar) TestScreens.top(activity).findViewById(R.id.toolbar)).getTitle());
        }
        // showAddGreeting opens the new-greeting sheet directly, without going through the
        // greetings toolbar.
        activity.showAddGreeting();
        StandInApp.until("the screen", () -> TestScreens.top(activity).findViewById(R.id.greeting_name) != null);
        assertEquals(activity.getString(R.string.title_new_greeting), ((Toolbar) TestScreens.top(activity).findViewById(R.id.toolbar)).getTitle());
    }
}
