package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.redcloud.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.TestScreens;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.linphone.core.Core;

import java.lang.reflect.Field;
import java.util.List;

import app.calls.LocalContact;
import app.calls.ServerContact;
import app.contacts.ContactAdapter2;
import messaging.CallManager;
import testsupport.StandInApp;

/**
 * The qualifier runs every test on a screen configuration 1200dp tall, so layouts are measured at
 * that height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ContactDetailsTest {

    /**
     * JUnit runs this after each test, including one that failed, so a main screen left open never
     * carries into the next test.
     */
    @After
    public void closeMainScreen() {
        TestScreens.closeMainScreen();
    }

    @Test
    public void aContactsPageShowsEachRowAndItsRowsAndStarAct() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        Robolectric.buildService(LinphoneService.class).create(); // the SIP service that the main screen starts
        View list = activity.findViewById(R.id.contact_data_view);
        StandInApp.until("Dana Diaz", () -> TestScreens.showsText(list, "Dana Diaz"));
        TestScreens.clickText(list, "Dana Diaz");
        // The details page is read from whatever screen is on top after the click, not from the
        // list view.
        View details = TestScreens.top(activity);
        assertTrue(StandInApp.texts(details).containsAll(List.of("dana@client.example", activity.getString(R.string.edit_contact),
                activity.getString(R.string.delete_contact))));

        // The tap picks the row showing this number and then its option labelled with the
        // localized call string; exactly one call must result.
        TestScreens.tap(details, "010-2030", activity.getString(R.string.call));
        Core core = CallManager.getCore();
        assertEquals(1, core.getCallsNb());
        assertEquals("5550102030", core.getCalls()[0].getRemoteAddress().getUsername());
        // Ending the call here leaves no call in progress for the chat step below or for the next
        // test.
        core.getCalls()[0].terminate();
        TestScreens.clickText(details, "dana@client.example");
        // Clicking the email row must start an activity whose URI carries the bare address as its
        // scheme-specific part, as a mailto URI does.
        assertEquals("dana@client.example", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());

        activity.findViewById(R.id.contact_details_fab).performClick();
        // The wait ends only once the server's record for contact_id c1 no longer contains fav, so
        // the button click must have removed the favourite mark on the server.
        StandInApp.until("the server's contact", () -> !TestScreens.serverHas("contact", "&contact_id=c1", "fav"));

        TestScreens.tap(details, "010-2030", activity.getString(R.string.title_chat));
        // The chat option must replace the main fragment container with a ChatDetailsFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ChatDetailsFragment);
    }

    @Test
    public void aContactAddedFromTheTabReachesTheServerAndTheList() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        RecyclerView list = activity.findViewById(R.id.contact_data_view);
        StandInApp.until("Dana Diaz", () -> TestScreens.showsText(list, "Dana Diaz"));
        shadowOf(activity).clickMenuItem(R.id.action_bar_add_contact);
        // Opening the form is asynchronous; waiting for its first-name field keeps the test from
        // writing into the list screen that is still on top.
        StandInApp.until("the contact form", () -> TestScreens.top(activity).findViewById(R.id.FirstNameEditText) != null);
        View form = TestScreens.top(activity);
        ((EditText) form.findViewById(R.id.FirstNameEditText)).setText("Aaron");
        ((EditText) form.findViewById(R.id.LastNameEditText)).setText("Abbott");
        ((EditText) form.findViewById(R.id.CellNumberEditText)).setText("15550107777");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_submit, 0);
        StandInApp.until("Aaron Abbott", () -> TestScreens.showsText(list, "Aaron Abbott"));
        assertTrue(TestScreens.showsText(list, "Aaron Abbott"));
        // The server's stored contacts, read back as text, must already hold the typed cell
        // number.
        assertTrue(StandInApp.read("contact", "").contains("15550107777"));

        // an edit right after the add (the app has no contact_id yet) leaves the other contacts as they were
        editLastName(activity, list, "Aaron Abbott", "Acker");
        activity.onBackPressed();
        // After the back press the tab is rebuilt, so the test waits until the list view can be
        // found again.
        StandInApp.until("the contacts tab", () -> activity.findViewById(R.id.contact_data_view) != null);

        // after a pull, the row edits the server's copy alone
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener; reading it
        // by reflection and calling onRefresh starts the same refetch a pull gesture would,
        // without simulating touches.
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(activity.findViewById(R.id.contact_data_parent_view))).onRefresh();
        // The list is looked up again because the tab was recreated after going back.
        RecyclerView tab = activity.findViewById(R.id.contact_data_view);
        // Each adapter entry is cast to ServerContact; an empty id marks an entry added locally
        // and not yet replaced by a copy from the server, so the wait ends once every entry came
        // from the refetch.
        StandInApp.until("the refetch", () -> ((ContactAdapter2) tab.getAdapter()).getCurrentList().stream().noneMatch(c -> "".equals(((ServerContact) c).getId())));
        // The other seeded contact must still be on the server after the edit made before the
        // pull.
        assertTrue(StandInApp.read("contact", "").contains("Diaz"));
        editLastName(activity, tab, "Aaron Abbott", "Adams");
        StandInApp.until("Adams", () -> StandInApp.read("contact", "").contains("Adams"));
        // The second edit must change only the added contact, leaving the other seeded contact on
        // the server.
        assertTrue(StandInApp.read("contact", "").contains("Diaz"));
    }

    @Test
    public void aMalformedEmailKeepsTheNewContactFormOpen() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        View list = activity.findViewById(R.id.contact_data_view);
        StandInApp.until("Dana Diaz", () -> TestScreens.showsText(list, "Dana Diaz"));
        shadowOf(activity).clickMenuItem(R.id.action_bar_add_contact);
        StandInApp.until("the contact form", () -> TestScreens.top(activity).findViewById(R.id.FirstNameEditText) != null);
        View form = TestScreens.top(activity);
        ((EditText) form.findViewById(R.id.FirstNameEditText)).setText("Aaron");
        ((EditText) form.findViewById(R.id.LastNameEditText)).setText("Abbott");
        ((EditText) form.findViewById(R.id.EmailEditText)).setText("aaron@");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_submit, 0);
        // Running the main looper's queued work lets any navigation triggered by the submit happen
        // before the form is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The same form view must still be on top, so the malformed email blocked the submit
        // instead of closing the form.
        assertSame(form, TestScreens.top(activity));
        assertFalse(TestScreens.showsText(list, "Aaron Abbott"));
    }

    /**
     * Opens the named row's page, chooses edit, replaces only the last name and submits from the
     * form's toolbar; it does not wait for anything, so each caller waits for the result itself.
     */
    private static void editLastName(LinphoneActivity activity, View list, String name, String lastName) {
        TestScreens.clickText(list, name);
        TestScreens.clickText(TestScreens.top(activity), activity.getString(R.string.edit_contact));
        ((EditText) TestScreens.top(activity).findViewById(R.id.LastNameEditText)).setText(lastName);
        ((Toolbar) TestScreens.top(activity).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_submit, 0);
    }

    @Test
    public void aContactEditedAndDeletedFromItsPageChangesOnTheServerAndTheList() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        View list = activity.findViewById(R.id.contact_data_view);
        StandInApp.until("Evan Ellis", () -> TestScreens.showsText(list, "Evan Ellis"));
        TestScreens.clickText(list, "Evan Ellis");
        TestScreens.clickText(TestScreens.top(activity), activity.getString(R.string.edit_contact));
        View form = TestScreens.top(activity);
        ((EditText) form.findViewById(R.id.LastNameEditText)).setText("Ellison");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_submit, 0);
        // The server must hold the new last name for contact c2 before the test goes back to the
        // list.
        StandInApp.until("the server's contact", () -> TestScreens.serverHas("contact", "&contact_id=c2", "Ellison"));
        activity.onBackPressed();
        // The list view is checked for null first because, right after the back press, the tab may
        // not be showing yet.
        StandInApp.until("Evan Ellison", () -> activity.findViewById(R.id.contact_data_view) != null
                && TestScreens.showsText(activity.findViewById(R.id.contact_data_view), "Evan Ellison"));
        View tab = activity.findViewById(R.id.contact_data_view);

        TestScreens.clickText(tab, "Evan Ellison");
        TestScreens.clickText(TestScreens.top(activity), activity.getString(R.string.delete_contact));
        // Deleting asks for confirmation; the accept button of the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accept).performClick();
        StandInApp.until("no Evan Ellison", () -> activity.findViewById(R.id.contact_data_view) != null
                && !TestScreens.showsText(activity.findViewById(R.id.contact_data_view), "Evan Ellison"));
        // Once the row is gone, the server's stored contacts must no longer mention c2.
        assertFalse(StandInApp.read("contact", "").contains("c2"));
    }

    @Test
    public void aPhoneContactsAddressAndWebsiteRowsOpenTheMapAndTheSite() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        Bundle bundle = new Bundle();
        // The flag and the serialized LocalContact in this bundle are what showContactDetails is
        // given to build a device contact's page.
        bundle.putBoolean("is_phone_contact", true);
        LocalContact gus = new LocalContact("Gus", "Grant", "", "15550113344", "", "", "", "", "", "", "1 Main St", "", "");
        gus.emails2.add("grant.example"); // the website column, as the contact database gives it back
        bundle.putSerializable("contact", gus);
        activity.showContactDetails(bundle);
        // The page is shown through a fragment transaction, so the looper is idled before the top
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();
        View details = TestScreens.top(activity);
        TestScreens.clickText(details, "1 Main St");
        // The address row must open a geo URI with zero coordinates and the address as its query.
        assertEquals("geo:0,0?q=1 Main St", shadowOf(activity).getNextStartedActivity().getDataString());
        TestScreens.clickText(details, "grant.example");
        assertEquals("http://grant.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aWebsiteStartingWithWwwOpensOverHttp() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_phone_contact", true);
        LocalContact gus = new LocalContact("Gus", "Grant", "", "15550113344", "", "", "", "", "", "", "", "", "");
        gus.emails2.add("www.grant.example");
        bundle.putSerializable("contact", gus);
        activity.showContactDetails(bundle);
        shadowOf(Looper.getMainLooper()).idle();
        TestScreens.clickText(TestScreens.top(activity), "www.grant.example");
        assertEquals("http://www.grant.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theContactSheetsRowsAct() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        Robolectric.buildService(LinphoneService.class).create();
        StandInApp.until("Dana Diaz", () -> TestScreens.showsText(activity.findViewById(R.id.contact_data_view), "Dana Diaz"));
        // The sheet gets the ServerContact from the static otherContacts list whose display name
        // matches; get() throws if no entry matches, which fails the test at this point.
        activity.showContactSheet(ServerContact.otherContacts.stream().filter(c -> c.getDisplayName().equals("Dana Diaz")).findFirst().get());
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = TestScreens.top(activity);
        TestScreens.tap(sheet, "010-2030", activity.getString(R.string.call));
        Core core = CallManager.getCore();
        assertEquals(1, core.getCallsNb());
        // The call is ended so no call remains in progress for later tests.
        core.getCalls()[0].terminate();
    }
}
