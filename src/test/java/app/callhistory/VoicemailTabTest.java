/*
 * Robolectric tests drive the voicemail tab of the main screen through its list, folder spinner,
 * row buttons, inline player and details screen. They check both what the views show and what
 * StandInApp reports the server has received. Each test opens the main screen with TestScreens,
 * moves the tab pager to page 1 and waits for the list, then clicks views and waits with
 * StandInApp.until for each asynchronous result. VoicemailFragment.selectedTab is static and
 * outlives a test in this JVM, so it is reset before each test, and the main screen and queued
 * WorkManager work are torn down after each.
 */
package app.callhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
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

import java.lang.reflect.Field;

import app.chat.participants.MainTabsFragment;

@RunWith(RobolectricTestRunner.class)
public class VoicemailTabTest {

    /**
     * selectedTab is static, so without this a test would open on whatever folder an earlier test
     * left chosen; 0 is the folder the spinner shows at index 0, the one that lists Dana Diaz.
     */
    @Before
    public void listsAsInANewProcess() throws Exception {
        VoicemailFragment.selectedTab = 0;
    }

    /**
     * Runs after every test, passed or failed, so the next test starts without this one's main
     * screen or background work.
     */
    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
        // the session's background token refresh ends with its process
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork();
    }

    /**
     * Callers must have the main screen up first; Dana Diaz showing is taken as the sign that the
     * first folder has loaded, and the list found here is the one later waits poll.
     */
    private static ViewGroup voicemailsShown(LinphoneActivity activity) throws Exception {
        // the tab fetches its three folders again as it opens
        StandInApp.answered("audio", 3, () -> MainTabsFragment.viewPager.setCurrentItem(1));
        ViewGroup list = activity.findViewById(R.id.voicemail_data_view);
        StandInApp.until("the screen", () -> TestScreens.showsText(list, "Dana Diaz"));
        return list;
    }

    /** The row of the list that shows the text. */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestScreens.showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void newVoicemailsAreListedAndCountedAndSaveMovesOneToTheSavedFolderOnTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        ViewGroup list = voicemailsShown(activity);
        assertTrue(TestScreens.showsText(list, "Carol Chen"));
        assertFalse(TestScreens.showsText(list, "Evan Ellis"));
        // The badge appears asynchronously, so the test waits for it before getNumber is read,
        // which would otherwise throw on null.
        StandInApp.until("the screen", () -> MainTabsFragment.tabLayout.getTabAt(1).getBadge() != null);
        assertEquals(2, MainTabsFragment.tabLayout.getTabAt(1).getBadge().getNumber());

        row(list, "Dana Diaz").findViewById(R.id.voicemailSave).performClick();
        // Both conditions are needed: the row could leave the list before the save request is
        // recorded, or the reverse.
        StandInApp.until("Dana Diaz saved", () -> !TestScreens.showsText(list, "Dana Diaz")
                && TestScreens.serverHas("audio", "&type=vmail%2Fsave", "Dana Diaz"));
        assertEquals(1, MainTabsFragment.tabLayout.getTabAt(1).getBadge().getNumber());
    }

    @Test
    public void theSpinnerListsSavedAndTrashAndDeleteAndForwardReachTheServer() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        ViewGroup list = voicemailsShown(activity);
        CustomSpinner spinner = activity.findViewById(R.id.nav_spinner);
        spinner.setSelection(1);
        StandInApp.until("the screen", () -> TestScreens.showsText(list, "Evan Ellis"));
        spinner.setSelection(2);
        StandInApp.until("the screen", () -> TestScreens.showsText(list, "Unknown"));
        // Evan Ellis gone from index 2 shows the list was replaced, not added to.
        assertFalse(TestScreens.showsText(list, "Evan Ellis"));
        spinner.setSelection(0);
        StandInApp.until("the screen", () -> TestScreens.showsText(list, "Dana Diaz"));

        // Delete first asks for confirmation, and only the positive button of the newest dialog
        // sends the request.
        row(list, "Dana Diaz").findViewById(R.id.voicemailDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInApp.until("the screen", () -> TestScreens.serverHas("audio", "&type=trash", "Dana Diaz"));
        assertTrue(StandInApp.read("audio", "&type=trash").contains("Dana Diaz"));

        // The list is redrawn after Dana leaves it, so the test waits for Carol's row before
        // looking it up.
        StandInApp.until("the screen", () -> TestScreens.showsText(list, "Carol Chen"));
        row(list, "Carol Chen").findViewById(R.id.voicemailForward).performClick();
        AlertDialog forward = (AlertDialog) ShadowDialog.getLatestDialog();
        // The forward dialog fills its contact list asynchronously; Bob Baker must show before he
        // can be clicked.
        StandInApp.until("the screen", () -> TestScreens.showsText(forward.getWindow().getDecorView(), "Bob Baker"));
        TestScreens.clickText(forward.getWindow().getDecorView(), "Bob Baker");
        forward.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Bob's new-voicemail folder on the server, keyed by his user 1002; the forwarded
        // voicemail must appear there under Carol Chen.
        String bobs = "&user=1002&type=vmail%2Fnew";
        StandInApp.until("the screen", () -> TestScreens.serverHas("audio", bobs, "Carol Chen"));
        assertTrue(StandInApp.read("audio", bobs).contains("Carol Chen"));
    }

    @Test
    public void theFolderChosenIsKeptAfterEachDetailsScreenAndATabSwitch() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        voicemailsShown(activity);
        // Each pair is a spinner label and a caller only that folder lists; "Saved" maps to index
        // 1 and anything else to 2.
        for (String[] folder : new String[][] {{"Saved", "Evan Ellis"}, {"Deleted", "Unknown"}}) {
            CustomSpinner spinner = activity.findViewById(R.id.nav_spinner);
            spinner.setSelection(folder[0].equals("Saved") ? 1 : 2);
            // Looked up again each round because going back from the details screen may give a new
            // list view.
            ViewGroup list = activity.findViewById(R.id.voicemail_data_view);
            StandInApp.until(folder[0], () -> TestScreens.showsText(list, folder[1]) && !TestScreens.showsText(list, "Dana Diaz"));
            View row = row(list, folder[1]);
            row.performClick();
            // A click first expands the row; its info button is used only once the expanded layout
            // is visible.
            StandInApp.until("the row open", () -> row.findViewById(R.id.voicemailExpandedLayout).getVisibility() == View.VISIBLE);
            row.findViewById(R.id.voicemailInfo).performClick();
            // The details screen replaces the list, so the top screen no longer has
            // voicemail_data_view.
            StandInApp.until("the details", () -> TestScreens.top(activity).findViewById(R.id.voicemail_data_view) == null);
            activity.onBackPressed();
            ViewGroup shown = activity.findViewById(R.id.voicemail_data_view);
            StandInApp.until(folder[0] + " kept", () -> TestScreens.showsText(shown, folder[1]) && !TestScreens.showsText(shown, "Dana Diaz"));
            // The kept selection is checked against the label itself, so the spinner's items
            // compare equal to these strings.
            assertEquals(folder[0], ((CustomSpinner) activity.findViewById(R.id.nav_spinner)).getSelectedItem());
        }
        // Leaving for page 0 and coming back must keep Deleted, the folder the loop chose last.
        MainTabsFragment.viewPager.setCurrentItem(0);
        MainTabsFragment.viewPager.setCurrentItem(1);
        ViewGroup list = activity.findViewById(R.id.voicemail_data_view);
        StandInApp.until("Deleted kept", () -> TestScreens.showsText(list, "Unknown") && !TestScreens.showsText(list, "Dana Diaz"));
        assertEquals("Deleted", ((CustomSpinner) activity.findViewById(R.id.nav_spinner)).getSelectedItem());
    }

    @Test
    public void aVoicemailPlaysInlineAndItsDetailsShowIt() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        ViewGroup list = voicemailsShown(activity);
        View dana = row(list, "Dana Diaz");
        dana.performClick();
        StandInApp.until("the screen", () -> dana.findViewById(R.id.voicemailExpandedLayout).getVisibility() == View.VISIBLE);
        dana.findViewById(R.id.voicemailPlayButton).performClick();
        // mediaPlayer is private, so it is read by reflection, and from getInstance on every poll
        // since it stays null until playback starts.
        Field player = VoicemailFragment.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        StandInApp.until("the screen", () -> {
            try {
                return player.get(VoicemailFragment.getInstance()) != null && ((MediaPlayer) player.get(VoicemailFragment.getInstance())).isPlaying();
            } catch (ReflectiveOperationException e) {
                // A failed read counts as not playing, so the wait keeps polling instead of
                // throwing.
                return false;
            }
        });
        assertTrue(((MediaPlayer) player.get(VoicemailFragment.getInstance())).isPlaying());

        dana.findViewById(R.id.voicemailInfo).performClick();
        StandInApp.until("the screen", () -> TestScreens.showsText(TestScreens.top(activity), "Please call me back"));
        assertTrue(TestScreens.showsText(TestScreens.top(activity), "Dana Diaz"));
        // Saving from the details screen must send the same save request as the row's Save button
        // in the first test.
        TestScreens.top(activity).findViewById(R.id.voicemail_details_save_layout).performClick();
        StandInApp.until("the screen", () -> TestScreens.serverHas("audio", "&type=vmail%2Fsave", "Dana Diaz"));
        assertTrue(TestScreens.serverHas("audio", "&type=vmail%2Fsave", "Dana Diaz"));
    }

    @Test
    public void aShortLossOfAudioFocusPausesAVoicemailAndRegainingItPlaysItOn() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        ViewGroup list = voicemailsShown(activity);
        View dana = row(list, "Dana Diaz");
        dana.performClick();
        StandInApp.until("the row open", () -> dana.findViewById(R.id.voicemailExpandedLayout).getVisibility() == View.VISIBLE);
        dana.findViewById(R.id.voicemailPlayButton).performClick();
        Field player = VoicemailFragment.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        StandInApp.until("the voicemail playing", () -> playing(player));

        // The shadow AudioManager keeps the last focus request; its listener, registered when
        // playback began, is called directly to act out focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a notification sound
        // Checked at once without a wait, so the pause and the resume must both happen inside the
        // listener call.
        assertFalse(playing(player));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing(player));
    }

    /**
     * A null player and a failed reflective read both count as not playing.
     */
    private static boolean playing(Field player) {
        try {
            MediaPlayer shown = (MediaPlayer) player.get(VoicemailFragment.getInstance());
            return shown != null && shown.isPlaying();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
