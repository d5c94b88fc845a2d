package app.callhistory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.redcloud.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.TestScreens;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.StandInApp;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import app.api.ApiManager;
import app.auth.IdHolder;
import app.calls.Contact;
import app.chat.participants.MainTabsFragment;
import app.contacts.ContactAdapter2;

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

    @Test
    public void searchAndSortChangeTheList() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        ContactAdapter2 adapter = (ContactAdapter2) ((RecyclerView) activity.findViewById(R.id.contact_data_view)).getAdapter();
        Supplier<List<String>> names = () -> adapter.getCurrentList().stream().map(Contact::getDisplayName).collect(Collectors.toList());
        StandInApp.until("Dana Diaz", () -> names.get().contains("Dana Diaz"));
        SearchView search = (SearchView) MainTabsFragment.optionsMenu.findItem(R.id.action_bar_search).getActionView();
        search.setQuery("Chen", false);
        StandInApp.until("Carol Chen alone", () -> names.get().equals(List.of("Carol Chen")));

        search.setQuery("", false);
        StandInApp.until("all five", () -> names.get().size() == 5);
        assertTrue(names.get().indexOf("Bob Baker") < names.get().indexOf("Front Desk"));
        shadowOf(activity).clickMenuItem(R.id.sort_first_name); // first names now descending
        StandInApp.until("Front Desk before Bob Baker", () -> names.get().indexOf("Front Desk") < names.get().indexOf("Bob Baker"));
    }

    @Test
    public void aNewQueryThatDoesNotExtendTheLastOneSearchesAllContacts() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        ContactAdapter2 adapter = (ContactAdapter2) ((RecyclerView) activity.findViewById(R.id.contact_data_view)).getAdapter();
        Supplier<List<String>> names = () -> adapter.getCurrentList().stream().map(Contact::getDisplayName).collect(Collectors.toList());
        StandInApp.until("Dana Diaz", () -> names.get().contains("Dana Diaz"));
        // the list can show the last fetch's contacts at once; the fetch that the tab sent as it opened
        // sets it again when it comes back, and that ends a search
        StandInApp.answered("contact", 0, () -> { });
        SearchView search = (SearchView) MainTabsFragment.optionsMenu.findItem(R.id.action_bar_search).getActionView();
        search.setQuery("Chen", false);
        StandInApp.until("Carol Chen alone", () -> names.get().equals(List.of("Carol Chen")));
        search.setQuery("Diaz", false);
        StandInApp.until("Dana Diaz alone", () -> names.get().equals(List.of("Dana Diaz")));
    }

    @Test
    public void aContactSavedWithoutAnEmailIsListedWithTheOthers() throws Exception {
        LinphoneActivity activity = TestScreens.mainScreen();
        ContactAdapter2 adapter = (ContactAdapter2) ((RecyclerView) activity.findViewById(R.id.contact_data_view)).getAdapter();
        Supplier<List<String>> names = () -> adapter.getCurrentList().stream().map(Contact::getDisplayName).collect(Collectors.toList());
        StandInApp.until("Dana Diaz", () -> names.get().contains("Dana Diaz"));
        // another client saves a contact that has no email field; the user pulls the list
        ApiManager.requestApi(ApiManager.baseUrl + "/ns-api/", "object=contact&action=create&format=json&user=1001&domain=acme.example"
                + "&first_name=Gail&last_name=Gray&cell_phone=15550109999", new IdHolder(-1), 5000, 5000, true, "test");
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(activity.findViewById(R.id.contact_data_parent_view))).onRefresh();
        StandInApp.until("Gail Gray", () -> names.get().contains("Gail Gray"));
        assertTrue(names.get().contains("Carol Chen"));
    }

    /** The phone's contacts provider: one contact with a mobile number and an e-mail address. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows;
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                rows = new MatrixCursor(new String[] {"_id", "display_name", "starred"});
                rows.addRow(new Object[] {"7", "Hana Hill", "0"});
            } else if (uri.equals(Phone.CONTENT_URI)) {
                rows = new MatrixCursor(new String[] {"data1", "data2", "data3"});
                rows.addRow(new Object[] {"+1 555-011-2233", Phone.TYPE_MOBILE, null});
            } else {
                rows = new MatrixCursor(new String[] {"data1"});
                rows.addRow(new Object[] {"hana@home.example"});
            }
            return rows;
        }

        @Override
        public boolean onCreate() { return true; }
        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void thePhonesContactsAreListedWhereReadingThemIsPermitted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        LinphoneActivity activity = TestScreens.mainScreen();
        View list = activity.findViewById(R.id.contact_data_view);
        StandInApp.until("Dana Diaz", () -> TestScreens.showsText(list, "Dana Diaz"));
        ((CustomSpinner) activity.findViewById(R.id.nav_spinner)).setSelection(4);
        StandInApp.until("Hana Hill", () -> TestScreens.showsText(list, "Hana Hill"));
        assertFalse(TestScreens.showsText(list, "Dana Diaz"));
    }
}
