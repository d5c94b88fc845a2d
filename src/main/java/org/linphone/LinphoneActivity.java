/*
 * Hosts the main UI in one container. MainTabsFragment is placed there once, and details screens
 * replace it on the back stack, so an empty back stack means the tabs are showing. A back-stack
 * listener redraws the toolbar after every change. The static instance lets services, fragments
 * and notifications call into the screen while it exists. Intents are sorted in handleIntent on
 * first creation and on every onNewIntent, and the network receiver is registered only while the
 * screen is resumed.
 */
package org.linphone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.lanralin.snapmobileandroid.utilities.services.NetworkChangeReceiver;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.redcloud.mobile.R;

import org.linphone.call.CallActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.answering.AboutFragment;
import app.answering.AddGreetingFragment;
import app.answering.AnsweringRuleFragment;
import app.answering.AnsweringRuleInfoFragment;
import app.answering.EditProfileFragment;
import app.answering.GreetingsFragment;
import app.callhistory.CallHistoryFragment;
import app.callhistory.ContactFragment;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.UserSession;
import app.chat.AddContactFragment;
import app.chat.CallHistoryDetailsFragment;
import app.chat.ChatDetailsFragment;
import app.chat.ContactDetailsBottomSheet;
import app.chat.ContactDetailsFragment;
import app.chat.EditContactFragment;
import app.chat.VoicemailDetailsFragment;
import app.chat.participants.DialerBottomSheetFragment;
import app.chat.participants.MainTabsFragment;
import app.data.convert.Conversation;
import logging.Logger;
import messaging.CallManager;

/**
 * The main screen, opened after sign-in: the toolbar with its navigation spinner, the tabs
 * (MainTabsFragment) and, in their place, the details screens they open. The bottom sheets
 * (contact forms, the "more" screens, the dialer) are shown over it. Other parts of the app reach
 * it through the static instance.
 */
public class LinphoneActivity extends AppCompatActivity implements ChatAndSMSFragment.OnListFragmentInteractionListener {
    private static final String TAG = "LinphoneActivity";
    /**
     * Request code for READ_CONTACTS; onRequestPermissionsResult matches on it.
     */
    private static final int CONTACTS_PERMISSION_REQUEST = 1;
    /**
     * The chat tab's page index in MainTabsFragment.viewPager.
     */
    private static final int CHAT_TAB = 2;

    /** The app's shared executor for network and list work off the main thread. */
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    /** The SIM's own number, or null when the device gives none. */
    public static String simPhoneNumber;
    /** A number handed in by another app's call or dial intent; the dialer takes it once. */
    public static String interceptedNumber;
    public static boolean incomingCallScreenShown;

    /**
     * The running screen, or null; instance(), getInstance and isInstantiated all read it.
     */
    private static LinphoneActivity instance;

    /** Set while a new chat sheet is showing; the options menu is hidden meanwhile. */
    public boolean newChatVisible;

    private Toolbar toolbar;
    private CustomSpinner navSpinner;
    private View dialerButton;
    /**
     * Read by onPrepareOptionsMenu; stays true until setSearchEnabled(false).
     */
    private boolean searchEnabled = true;
    /**
     * Set once the session-expired dialog is shown, so repeated scope errors show it only once for
     * this screen.
     */
    private boolean invalidScopeShown;
    /**
     * One receiver object for the screen's lifetime, so the instance unregistered in onPause is
     * the one registered in onResume.
     */
    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    public static boolean isInstantiated() {
        return instance != null;
    }

    public static LinphoneActivity instance() {
        // Throws rather than returning null, so code that may run without the screen must check
        // isInstantiated first.
        if (instance == null) {
            throw new RuntimeException("LinphoneActivity not instantiated yet");
        }
        return instance;
    }

    public static LinphoneActivity getInstance() {
        return instance();
    }

    /** The application context, for code that runs without a screen of its own. */
    public static Context appContext() {
        // Throws like instance() when no screen exists.
        return instance().getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so code started from here can already reach instance().
        instance = this;
        setContentView(R.layout.main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        navSpinner = findViewById(R.id.nav_spinner);
        dialerButton = findViewById(R.id.dialer_button);
        dialerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialer();
            }
        });
        // The details button starts hidden, and refreshToolbar hides it again whenever the tabs
        // return.
        findViewById(R.id.contact_details_fab).setVisibility(View.GONE);
        // Runs on every push and pop, so the back arrow and dialer button follow what is showing
        // without each screen updating them.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshToolbar();
            }
        });

        // Read once per creation; it stays null without READ_PHONE_STATE.
        simPhoneNumber = readSimNumber();
        // Runs on every creation; starting a service that is already running does not make a
        // second one.
        startService(new Intent(this, LinphoneService.class));
        // A recreated screen keeps its fragments, and its intent has been handled already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new MainTabsFragment())
                    .commit();
            // Handled only on a fresh start; later intents arrive through onNewIntent.
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the receiver is registered only while the screen is resumed.
        registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring the registration after super.onResume.
        unregisterReceiver(networkReceiver);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus is reported to LinphoneService on every change, including when a dialog or the
        // notification shade takes it.
        LinphoneService.setWindowFocused(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first, so later getIntent calls see this intent rather than the one that
        // started the screen.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have replaced the field, so only this screen's own reference
        // is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private String readSimNumber() {
        try {
            // Without READ_PHONE_STATE the number is not read at all. A SecurityException from
            // getLine1Number likewise gives null.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String number = telephonyManager != null ? telephonyManager.getLine1Number() : null;
            // An empty number is turned into null, so callers only need to test for null.
            return number == null || number.isEmpty() ? null : number;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The screens other parts of the app ask for: a call or dial intent from another app, a chat
     * notification, or a contact's chat or edit form from the call screen.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The branches are tried in order and at most one runs, so a tel: URI wins over any extras
        // the intent also carries.
        Uri data = intent.getData();
        if (data != null && "tel".equals(data.getScheme())) {
            // For tel:555-0100 this gives 555-0100, kept in interceptedNumber for the dialer to
            // take.
            interceptedNumber = data.getSchemeSpecificPart();
            showDialer();
        } else if ("chat_tab".equals(intent.getStringExtra("starting_screen"))) {
            // The session id is kept even when the tab cannot be switched, as with chat disabled
            // or the pager not yet built.
            ChatAndSMSFragment.pendingConversationId = intent.getStringExtra("session_id");
            if (UserSession.isChatEnabled() && MainTabsFragment.viewPager != null) {
                MainTabsFragment.viewPager.setCurrentItem(CHAT_TAB);
            }
        } else if ("chat_bubble".equals(intent.getAction())) {
            String participants = intent.getStringExtra("notification_participants");
            openConversation(intent.getStringExtra("notification_from_num"),
                    participants != null ? new ArrayList<>(Arrays.asList(participants.split(","))) : null,
                    intent.getStringExtra("notification_session_id"));
        } else if (intent.getStringExtra("display_chat_from_call") != null) {
            openConversation(intent.getStringExtra("display_chat_from_call"), null, null);
        } else if ("edit_contact_from_call".equals(intent.getAction())) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("contact", intent.getSerializableExtra("contact"));
            // The phone-contact flag comes from the contact's runtime type, and a missing validity
            // extra counts as valid.
            bundle.putBoolean("is_phone_contact", intent.getSerializableExtra("contact") instanceof LocalContact);
            bundle.putBoolean("Is valid contact", intent.getBooleanExtra("Is valid contact", true));
            bundle.putString("number", intent.getStringExtra("contact_number"));
            showSheet(new EditContactFragment(), bundle);
        }
    }

    // The content area: the tabs, or a details screen in their place.

    private void showScreen(Fragment fragment, Bundle arguments) {
        // Replaces whatever is in the container and can be undone with back.
        // commitAllowingStateLoss lets it run after the state is saved, but the change is lost if
        // the screen is then recreated.
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private void showSheet(androidx.fragment.app.DialogFragment sheet, Bundle arguments) {
        sheet.setArguments(arguments);
        // The sheet's simple class name becomes its tag, so it can later be found with
        // findFragmentByTag.
        sheet.show(getSupportFragmentManager(), sheet.getClass().getSimpleName());
    }

    public void showContactDetails(Bundle bundle) {
        showScreen(new ContactDetailsFragment(), bundle);
    }

    /** A contact's details over the current screen, for example from a chat's avatar. */
    public void showContactSheet(Contact contact) {
        Bundle bundle = new Bundle();
        // The contact is cast to Serializable, so any Contact passed here must be serializable or
        // the cast throws.
        bundle.putSerializable("contact", (Serializable) contact);
        bundle.putBoolean("is_phone_contact", contact instanceof LocalContact);
        showSheet(new ContactDetailsBottomSheet(), bundle);
    }

    public void showEditContact(Contact contact) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact", (Serializable) contact);
        bundle.putBoolean("is_phone_contact", contact instanceof LocalContact);
        // The form is pre-filled with the contact's best phone.
        bundle.putString("number", contact.getBestPhone());
        showSheet(new EditContactFragment(), bundle);
    }

    /** The new-contact form, with the number filled in when one is given. */
    public void addContact(String number) {
        Bundle bundle = new Bundle();
        bundle.putString("number", number);
        showSheet(new AddContactFragment(), bundle);
    }

    public void showCallHistoryDetails(Bundle bundle) {
        showScreen(new CallHistoryDetailsFragment(), bundle);
    }

    public void showVoicemailDetails(Bundle bundle) {
        showScreen(new VoicemailDetailsFragment(), bundle);
    }

    public void showAnsweringRule(Bundle bundle) {
        showSheet(new AnsweringRuleInfoFragment(), bundle);
    }

    public void showAddGreeting() {
        showSheet(new AddGreetingFragment(), new Bundle());
    }

    /** True while a details screen stands in the tabs' place. */
    public boolean isDetailsShown() {
        // In this class only showScreen adds to the back stack; sheets shown with show() do not,
        // so they never count here.
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    /** The more tab: answering rules, greetings, the profile and about. */
    public void showMoreMenu() {
        String[] items = {getString(R.string.title_answering_rules), getString(R.string.title_greetings),
                getString(R.string.title_my_profile), getString(R.string.title_about)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_more)
                .setItems(items, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            showSheet(new AnsweringRuleFragment(), new Bundle());
                            break;
                        case 1:
                            showSheet(new GreetingsFragment(), new Bundle());
                            break;
                        case 2:
                            showSheet(new EditProfileFragment(), new Bundle());
                            break;
                        default:
                            showSheet(new AboutFragment(), new Bundle());
                            break;
                    }
                })
                .show();
    }

    public void showDialer() {
        // A new dialer is opened only when none is known or the known one is no longer attached,
        // so repeated taps do not stack dialers.
        if (DialerBottomSheetFragment.getInstance() == null || !DialerBottomSheetFragment.getInstance().isAdded()) {
            new DialerBottomSheetFragment().show(getSupportFragmentManager(), "DialerBottomSheetFragment");
        }
    }

    public void onDialerShown() {
        // Closes the keyboard of whatever view has focus; with nothing focused, nothing is hidden.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    // Chat

    /**
     * Opens a conversation with a number, or with a group when participants are given. The chat
     * screen takes them as the arguments "number", "participants" and "session_id".
     */
    public void openConversation(String number, ArrayList<String> participants, String sessionId) {
        Bundle bundle = new Bundle();
        bundle.putString("number", number);
        // A null participants list is stored as null and means a one-to-one chat; the session id
        // may also be null.
        bundle.putStringArrayList("participants", participants);
        bundle.putString("session_id", sessionId);
        showScreen(new ChatDetailsFragment(), bundle);
    }

    public void openGroupConversation(String number, ArrayList<Contact> participants, String sessionId) {
        ArrayList<String> numbers = new ArrayList<>();
        // Each participant counts by its best phone, in the order given.
        for (Contact participant : participants) {
            numbers.add(participant.getBestPhone());
        }
        openConversation(number, numbers, sessionId);
    }

    @Override
    public void onConversationSelected(Conversation conversation) {
        openConversation(conversation.getRemote(), conversation.getParticipants(), conversation.getSessionKey());
    }

    public void refreshCallLog() {
        if (CallHistoryFragment.instance != null) {
            CallHistoryFragment.instance.refreshList();
        }
    }

    public void refreshChatTabs() {
        MainTabsFragment.refreshBadges();
    }

    // Calls

    public void startCall(String number, String name) {
        Logger.debug(TAG, "startCall: " + number);
        // Needs CallManager.create to have run, since getInstance is used without a check.
        CallManager.getInstance().placeCall(number, name, false);
    }

    public boolean isInCall() {
        // Reads the core only if it already exists, so asking never creates one; any call, even
        // one on hold, counts.
        Core core = CallManager.getCoreIfExists();
        return core != null && core.getCallsNb() > 0;
    }

    public void hangUp() {
        Core core = CallManager.getCoreIfExists();
        if (core == null) {
            return;
        }
        // The current call is ended first. When none is current but calls remain, as when all are
        // paused, every call is ended.
        Call call = core.getCurrentCall();
        if (call != null) {
            call.terminate();
        } else if (core.getCallsNb() > 0) {
            core.terminateAllCalls();
        }
    }

    public void goToCallScreen() {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("GoToCall", true);
        startActivity(intent);
    }

    // Toolbar and tabs

    /** The action bar for what is showing: the back arrow on a details screen, none on the tabs. */
    public void refreshToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // The bar is shown every time, undoing any earlier hide.
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(isDetailsShown());
        // The dialer button appears only while the tabs are showing.
        dialerButton.setVisibility(isDetailsShown() ? View.GONE : View.VISIBLE);
        if (!isDetailsShown()) {
            findViewById(R.id.contact_details_fab).setVisibility(View.GONE);
        }
    }

    public void updateActionBar() {
        refreshToolbar();
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so search visibility is
        // worked out afresh.
        invalidateOptionsMenu();
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(title);
        }
    }

    /** Shows or hides the navigation spinner; the title shows in its place. */
    public void setNavigationVisible(boolean visible) {
        // The navigation spinner shows exactly when the title is hidden, so one of the two always
        // fills the toolbar.
        navSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(!visible);
        }
    }

    public void showNavigationSpinner() {
        setNavigationVisible(true);
    }

    public void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
        invalidateOptionsMenu();
    }

    /** The tabs are back in view: the toolbar returns to theirs. */
    public void onTabsResumed() {
        refreshToolbar();
        // The chat tab shows its title; the other tabs show their spinner.
        setNavigationVisible(!MainTabsFragment.chatTabActive);
        if (MainTabsFragment.chatTabActive && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(UserSession.getChatTitleResId());
        }
        MainTabsFragment.refreshBadges();
    }

    /** Tracks whether a new chat sheet is showing and refreshes the menu for it. */
    public void updateUi() {
        Fragment newChat = getSupportFragmentManager().findFragmentByTag("ChatAndSMSFragment");
        // Counts as visible only if a fragment with that tag exists and is resumed; one that is
        // added but paused counts as hidden.
        newChatVisible = newChat != null && newChat.isResumed();
        invalidateOptionsMenu();
    }

    /** After a contact is added or renamed, the lists show the new name. */
    public void onContactNameChanged(String name) {
        Logger.debug(TAG, "Contact saved: " + name);
        refreshCallLog();
        ContactFragment contactFragment = ContactFragment.getInstance();
        // Nothing happens for the contacts list when it has not been created.
        if (contactFragment != null) {
            contactFragment.requestRefresh();
        }
    }

    /** The user's own entry in the contact list shows the new profile. */
    public void onProfileUpdated() {
        if (ContactFragment.getInstance() != null) {
            ContactFragment.getInstance().requestRefresh();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem search = menu.findItem(R.id.action_bar_search);
        if (search != null) {
            // Search is hidden while a new chat sheet is up, whatever setSearchEnabled says.
            search.setVisible(searchEnabled && !newChatVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like back: it pops the details screen, and the back-stack listener
        // then fixes the toolbar.
        onBackPressed();
        return true;
    }

    // Messages

    /** A snackbar; duration is one of Snackbar's LENGTH_ values. */
    public void showMessage(String message, int duration) {
        // Anchored to the content container, which main always holds, so the snackbar has a parent
        // on every screen.
        Snackbar.make(findViewById(R.id.fragmentContainer), message, duration).show();
    }

    public void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    public void onNetworkChanged(boolean connected) {
        // Only a lost connection is announced; regaining it shows nothing.
        if (!connected) {
            showMessage(getString(R.string.no_internet_connection_error_message), Snackbar.LENGTH_LONG);
        }
    }

    /**
     * The server refused the account's token scope: the user is told, signed out, and sent back
     * to sign-in.
     */
    public void handleInvalidScope() {
        // Shown at most once per screen, and never while the screen is finishing, when a dialog
        // could not be attached.
        if (invalidScopeShown || isFinishing()) {
            return;
        }
        invalidScopeShown = true;
        // Not cancelable, so the only way out is OK, which signs the user out.
        new AlertDialog.Builder(this)
                .setMessage(R.string.session_expired)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    UserSession.instance.logout(getApplicationContext(), false);
                    Intent intent = new Intent(this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK starts sign-in in a fresh task, so back cannot
                    // return to the signed-out screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .show();
    }

    // Permissions and the about screen

    public void requestContactsPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since only one permission is requested. An empty
        // result, as after an interrupted request, is ignored.
        if (requestCode == CONTACTS_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && ContactFragment.getInstance() != null) {
            ContactFragment.getInstance().requestRefresh();
        }
    }

    public void sendFeedback() {
        Logger.sendFeedbackEmail(this, "");
    }

    public void openCorporateSite() {
        // The URL comes from the string resources and opens in whichever app handles ACTION_VIEW
        // for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.corporate_site_url))));
    }
}
