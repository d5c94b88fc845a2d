package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.lanralin.snapmobileandroid.fragments.MMSFullscreenView;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.redcloud.mobile.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.api.ApiManager;
import app.chat.participants.MainTabsFragment;
import app.chat.participants.ViewParticipantsFragment;
import app.contacts.MessageAdapter;
import app.data.convert.Conversation;
import testsupport.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    private LinphoneActivity main;

    @Before
    public void newProcess() throws Exception {
        // as in a new process: no chat tab or inbox of an earlier test, and a PBX stand-in with
        // none of its messages
        System.clearProperty("standin.pbx.port");
        Field tab = ChatAndSMSFragment.class.getDeclaredField("instance");
        tab.setAccessible(true);
        tab.set(null, null);
        ChatAndSMSFragment.resetState();
        Conversation.conversations.clear();
    }

    /**
     * Alice signed in, on the chat and SMS tab once it lists her sessions, newest first (the SMS
     * session with her contact Dana under Dana's name).
     */
    private RecyclerView chatTab() throws Exception {
        main = StandInApp.signIn("1001@acme.example", "alice-1001");
        // the tab fetches the sessions again as it opens
        StandInApp.answered("messagesession", 1, () -> MainTabsFragment.tabLayout.getTabAt(2).select());
        return chatTabRows();
    }

    private RecyclerView chatTabRows() throws Exception {
        return list(R.id.chat_and_sms_data_view, "|Launch team|Kick-off moved to Friday.|", "|Yes, I'll dial in.|",
                "Dana Diaz||",
                "|See you both at noon.|");
    }

    /** The list once its rows hold these texts. */
    private RecyclerView list(int id, String... rows) throws Exception {
        StandInApp.until(String.join(", ", rows), () -> {
            RecyclerView list = main.findViewById(id);
            if (list == null || list.getAdapter().getItemCount() != rows.length) return false;
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            for (int i = 0; i < rows.length; i++) {
                if (list.getChildAt(i) == null || !text(list.getChildAt(i)).contains(rows[i])) return false;
            }
            return true;
        });
        return main.findViewById(id);
    }

    static List<TextView> texts(View view) {
        List<TextView> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static String text(View view) {
        StringBuilder all = new StringBuilder();
        for (TextView t : texts(view)) all.append(t.getText()).append('|');
        return all.toString();
    }

    @Test
    public void theTabListsTheSessionsUnreadInBoldWithABadgeAndAPullRefetchesThem() throws Exception {
        RecyclerView list = chatTab();
        TextView title = texts(list.getChildAt(1)).get(0);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(1, MainTabsFragment.tabLayout.getTabAt(2).getBadge().getNumber());

        // read on another device, then pulled
        ApiManager.requestObjectWithRetry("messagesession", "update",
                "user=1001&domain=acme.example&session_id=a1b2c3d4e5f60718293a4b5c6d7e8f90&last_status=read", "test");
        SwipeRefreshLayout pull = main.findViewById(R.id.chat_and_sms_data_parent_view);
        pull.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        StandInApp.until("the refetch", () -> !pull.isRefreshing() && MainTabsFragment.tabLayout.getTabAt(2).getBadge() == null);
        list = chatTabRows();
        assertNull(texts(list.getChildAt(1)).get(0).getTypeface());
    }

    @Test
    public void aConversationShowsItsMessagesNewestLastAndItsPictureOpensFullScreen() throws Exception {
        chatTab().getChildAt(2).performClick();
        RecyclerView messages = list(R.id.chat_details_messages, "Your order has shipped.|", "");

        messages.getChildAt(1).findViewById(R.id.chat_picture_view).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(MMSFullscreenView.class.getName(), full.getComponent().getClassName());
        // the stand-in's picture, or the copy saved once it was downloaded
        assertTrue(full.getStringExtra("url"), full.getStringExtra("url").endsWith(".png"));
        assertTrue(full.getBooleanExtra("isPhoto", false));
    }

    @Test
    public void theAvatarOfASenderWhoIsNoContactTellsSoAndTheConversationStays() throws Exception {
        main = StandInApp.signIn("1003@acme.example", "carol-1003");
        MainTabsFragment.tabLayout.getTabAt(2).select();
        list(R.id.chat_and_sms_data_view, "Is this the front desk?").getChildAt(0).performClick();
        list(R.id.chat_details_messages, "Is this the front desk?").getChildAt(0).findViewById(R.id.chat_gravatar).performClick();
        StandInApp.until("the message", () -> StandInApp.texts(main).contains("Could not load the contact"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ContactDetailsBottomSheet"));
        conversation();
    }

    @Test
    public void olderMessagesArePagedInAtTheTop() throws Exception {
        RecyclerView tab = chatTab();
        for (int i = 0; i < 50; i++) {
            ApiManager.requestObjectWithRetry("message", "create", "session_id=a1b2c3d4e5f60718293a4b5c6d7e8f90&type=chat"
                    + "&destination=1002&text=n" + i, "test");
        }
        tab.getChildAt(1).performClick();
        StandInApp.until("the first page", () -> main.findViewById(R.id.chat_details_messages) != null
                && ((RecyclerView) main.findViewById(R.id.chat_details_messages)).getAdapter().getItemCount() == 50);
        RecyclerView messages = main.findViewById(R.id.chat_details_messages);
        messages.measure(0, 0);
        messages.layout(0, 0, 1000, 500);
        messages.scrollBy(0, -100000);
        MessageAdapter adapter = (MessageAdapter) messages.getAdapter();
        StandInApp.until("the older page", () -> adapter.getItemCount() == 52);
        assertEquals("Are we still on for the 4pm call?", adapter.getMessage(0).getText());
    }

    @Test
    public void aGroupsParticipantsAreShownOneIsRemovedOnTheServerAndThePickerAddsToTheListAsItStands() throws Exception {
        chatTab().getChildAt(0).performClick();
        list(R.id.chat_details_messages, "Kick-off moved to Friday.");
        RecyclerView people = participants();
        assertEquals("Bob Baker|1002||Remove|Carol Chen|1003||Remove|", text(people));
        people.getChildAt(1).findViewById(R.id.remove_participant).performClick();
        StandInApp.until("the group without Carol on the server", () -> StandInApp.read("messagesession", "")
                .contains("\"participants\":\"1002@acme.example,1001@acme.example\""));

        // the list as it stands: Carol, who was removed, can be added back, and Alice is sent once
        addFromPicker("Carol");
        StandInApp.until("the group with Carol again", () -> StandInApp.read("messagesession", "")
                .contains("\"participants\":\"1002@acme.example,1003@acme.example,1001@acme.example\""));
    }

    @Test
    public void afterARemovalTheReopenedListAndAMessageSentFollowTheGroupAsItStands() throws Exception {
        chatTab().getChildAt(0).performClick();
        list(R.id.chat_details_messages, "Kick-off moved to Friday.");
        participants().getChildAt(0).findViewById(R.id.remove_participant).performClick();
        StandInApp.until("the group without Bob on the server", () -> StandInApp.read("messagesession", "")
                .contains("\"participants\":\"1003@acme.example,1001@acme.example\""));
        shown().getView().findViewById(R.id.view_participants_cancel).performClick();
        StandInApp.until("the list closed", () -> shown() == null);

        assertEquals("Carol Chen|1003||Remove|", text(participants()));
        ((TextView) main.findViewById(R.id.chat_details_input)).setText("Carol only");
        main.findViewById(R.id.chat_details_send).performClick();
        StandInApp.until("the message to the group as it stands", () -> StandInApp.read("message", "&session_id="
                + ChatDetailsFragment.sessionKey).contains("\"destination\":\"1003@acme.example,1001@acme.example\""));
    }

    @Test
    public void addAfterEveryoneWasRemovedAddsTheOnePicked() throws Exception {
        chatTab().getChildAt(0).performClick();
        list(R.id.chat_details_messages, "Kick-off moved to Friday.");
        RecyclerView people = participants();
        people.getChildAt(0).findViewById(R.id.remove_participant).performClick();
        StandInApp.until("the group without Bob", () -> StandInApp.read("messagesession", "").contains("\"participants\":\"1003@"));
        people.measure(0, 0);
        people.layout(0, 0, 1000, 2000);
        people.getChildAt(0).findViewById(R.id.remove_participant).performClick();
        StandInApp.until("the group without Carol", () -> StandInApp.read("messagesession", "").contains("\"participants\":\",1001@"));

        addFromPicker("Bob");
        StandInApp.until("the group with Bob", () -> StandInApp.read("messagesession", "")
                .contains("\"participants\":\"1002@acme.example,1001@acme.example\""));
    }

    @Test
    public void aGroupMemberWhoIsNoContactIsListedByAddressAndStaysInTheGroupWhenAnotherIsRemoved() throws Exception {
        main = StandInApp.signIn("1001@acme.example", "alice-1001");
        ApiManager.requestObjectWithRetry("messagesession", "update", "user=1001&domain=acme.example&session_id=5e5510f0c0ffee00aa11bb22cc33dd44"
                + "&participants=1001@acme.example,1002@acme.example,1003@acme.example,1009@acme.example", "test");
        StandInApp.answered("messagesession", 1, () -> MainTabsFragment.tabLayout.getTabAt(2).select());
        // the refetch is read in the background; till then the row holds the group as the sign-in read it
        StandInApp.until("the refetch read", () -> !Conversation.isRefreshing());
        chatTabRows().getChildAt(0).performClick();
        list(R.id.chat_details_messages, "Kick-off moved to Friday.");
        RecyclerView people = participants();
        assertEquals("Bob Baker|1002||Remove|Carol Chen|1003||Remove|1009@acme.example|Remove|", text(people));
        people.getChildAt(1).findViewById(R.id.remove_participant).performClick();
        StandInApp.until("the group without Carol on the server", () -> StandInApp.read("messagesession", "")
                .contains("\"participants\":\"1002@acme.example,1009@acme.example,1001@acme.example\""));
    }

    @Test
    public void anSmsGroupsParticipantsAreShownRemovingOneOrAddingOneOpensThatGroup() throws Exception {
        chatTab().getChildAt(3).performClick();
        list(R.id.chat_details_messages, "See you both at noon.");
        RecyclerView people = participants();
        assertEquals("DD|Dana Diaz|(555) 010-2030|Remove|EE|Evan Ellis|1 555-010-6070|Remove|", text(people));
        people.getChildAt(1).findViewById(R.id.remove_participant).performClick();
        StandInApp.until("the smaller group", () -> conversation().getArguments().getStringArrayList("participants").size() == 1);
        String smaller = ChatDetailsFragment.sessionKey;

        assertEquals("DD|Dana Diaz|(555) 010-2030|Remove|", text(participants()));
        shown().getView().findViewById(R.id.view_participants_add).performClick();
        StandInApp.until("the picker", () -> main.getSupportFragmentManager().findFragmentByTag("AddParticipantsFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("AddParticipantsFragment").getView() != null);
        View picker = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AddParticipantsFragment")).getView();
        ((TextView) picker.findViewById(R.id.new_chat_filter)).setText("Evan");
        RecyclerView contacts = picker.findViewById(R.id.all_users_rv);
        StandInApp.until("the contact", () -> contacts.getAdapter().getItemCount() == 1);
        contacts.measure(0, 0);
        contacts.layout(0, 0, 1000, 2000);
        assertEquals("E|EE|Evan Ellis|1 555-010-6070|", text(contacts));
        contacts.getChildAt(0).performClick();
        picker.findViewById(R.id.add_participants_done).performClick();
        StandInApp.until("the group with Evan again", () -> conversation().getArguments().getStringArrayList("participants").size() == 2);
        assertTrue(!ChatDetailsFragment.sessionKey.equals(smaller));
    }

    @Test
    public void aNewChatToATypedNumberFromTheChosenSmsNumberOpensTheConversationWhoseFirstMessageGoesFromIt() throws Exception {
        View sheet = newChatSheet();
        assertTrue(text(sheet), text(sheet).contains("Sending SMS using 1 555-010-9001"));
        sheet.findViewById(R.id.layout_sms_box).performClick();
        RecyclerView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.number_list);
        numbers.measure(0, 0);
        numbers.layout(0, 0, 1000, 1000);
        numbers.getChildAt(1).performClick();
        assertTrue(text(sheet), text(sheet).contains("Sending SMS using 1 555-010-9003"));
        ((TextView) sheet.findViewById(R.id.new_chat_filter)).setText("15550104050");
        sheet.findViewById(R.id.continue_new_chat).performClick();
        assertEquals("15550104050", conversation().getArguments().getString("number"));

        // the first message goes from the chosen SMS number and shows in the list
        ((TextView) main.findViewById(R.id.chat_details_input)).setText("Hello there");
        main.findViewById(R.id.chat_details_send).performClick();
        list(R.id.chat_details_messages, "Hello there");
        assertTrue(StandInApp.read("messagesession", "&session_id=" + ChatDetailsFragment.sessionKey)
                .contains("\"remote\":\"15550104050\",\"smsani\":\"15550109003\""));
    }

    @Test
    public void aNewChatWithAPickedPhoneContactOpensTheConversationWithThem() throws Exception {
        View sheet = newChatSheet();
        ((TextView) sheet.findViewById(R.id.new_chat_filter)).setText("Evan");
        RecyclerView people = sheet.findViewById(R.id.all_users_rv);
        StandInApp.until("the contact", () -> people.getAdapter().getItemCount() == 1);
        people.measure(0, 0);
        people.layout(0, 0, 1000, 2000);
        assertEquals("E|EE|Evan Ellis|1 555-010-6070|", text(people));
        people.getChildAt(0).performClick();
        assertEquals("15550106070", conversation().getArguments().getString("number"));
    }

    @Test
    public void continueWithATypedNumberOnceTheExtensionIsRemovedOpensTheGroupOnce() throws Exception {
        View sheet = newChatSheet();
        // an extension first keeps the sheet open (a number first opens the chat at once); once it
        // is removed, the number leads as continue adds one more
        for (String number : new String[] {"1002", "15550104050"}) {
            ((TextView) sheet.findViewById(R.id.new_chat_filter)).setText(number);
            sheet.findViewById(R.id.new_chat_new_number_layout).performClick();
        }
        chip(sheet, "Bob Baker").performCloseIconClick();
        ((TextView) sheet.findViewById(R.id.new_chat_filter)).setText("15550106070");
        sheet.findViewById(R.id.continue_new_chat).performClick();
        conversation();
        // one conversation on the back stack, so Back leads to the tab and not to the same again
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void enterWithLettersTypedAddsNoRecipient() throws Exception {
        View sheet = newChatSheet();
        TextView filter = sheet.findViewById(R.id.new_chat_filter);
        filter.setText("Dana");
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ViewGroup chips = sheet.findViewById(R.id.chipGroup);
        StandInApp.until("the answer to Enter", () -> StandInApp.texts(main).contains(main.getString(R.string.invalid_number)) || chips.getChildCount() > 0);
        assertEquals(0, chips.getChildCount());
    }

    @Test
    public void aPickedExtensionContactIsListedAgainOnceItsChipIsRemoved() throws Exception {
        chatTab();
        // an extension that the user saves as a contact
        main.addContact("4321");
        StandInApp.until("the form", () -> main.getSupportFragmentManager().findFragmentByTag("AddContactFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("AddContactFragment").getView() != null);
        View form = main.getSupportFragmentManager().findFragmentByTag("AddContactFragment").getView();
        ((TextView) form.findViewById(R.id.FirstNameEditText)).setText("Gate");
        ((TextView) form.findViewById(R.id.LastNameEditText)).setText("Guard");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_submit, 0);
        View sheet = openNewChat();
        TextView filter = sheet.findViewById(R.id.new_chat_filter);
        filter.setText("Gate");
        RecyclerView people = sheet.findViewById(R.id.all_users_rv);
        StandInApp.until("the contact", () -> people.getAdapter().getItemCount() == 1);
        people.measure(0, 0);
        people.layout(0, 0, 1000, 2000);
        people.getChildAt(0).performClick();
        chip(sheet, "Gate Guard").performCloseIconClick();
        filter.setText("Gate");
        StandInApp.until("the contact again", () -> people.getAdapter().getItemCount() == 1);
    }

    private View newChatSheet() throws Exception {
        chatTab();
        return openNewChat();
    }

    private View openNewChat() {
        main.findViewById(R.id.fab_chat).performClick();
        StandInApp.until("the new chat sheet", () -> main.getSupportFragmentManager().findFragmentByTag("ChatAndSMSFragment") != null
                && ((NewChatFragment) main.getSupportFragmentManager().findFragmentByTag("ChatAndSMSFragment")).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("ChatAndSMSFragment").getView();
    }

    /** The recipient chip of this name on the new chat sheet, once shown. */
    private Chip chip(View sheet, String name) {
        ViewGroup chips = sheet.findViewById(R.id.chipGroup);
        Chip[] found = new Chip[1];
        StandInApp.until(name + "'s chip", () -> {
            for (int i = 0; i < chips.getChildCount(); i++) {
                if (((Chip) chips.getChildAt(i)).getText().toString().equals(name)) found[0] = (Chip) chips.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The conversation screen once it is shown. */
    private ChatDetailsFragment conversation() {
        StandInApp.until("the conversation", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                instanceof ChatDetailsFragment);
        return (ChatDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The open conversation's participant list, once shown. */
    private RecyclerView participants() {
        main.findViewById(R.id.chat_details_participants).performClick();
        StandInApp.until("the participant list", () -> shown() != null && shown().getView() != null);
        RecyclerView people = shown().getView().findViewById(R.id.participants_rv);
        people.measure(0, 0);
        people.layout(0, 0, 1000, 2000);
        return people;
    }

    /** Add on the open participant list, the one contact that the name filters picked, Done. */
    private void addFromPicker(String name) {
        shown().getView().findViewById(R.id.view_participants_add).performClick();
        StandInApp.until("the picker", () -> main.getSupportFragmentManager().findFragmentByTag("AddParticipantsFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("AddParticipantsFragment").getView() != null);
        View picker = main.getSupportFragmentManager().findFragmentByTag("AddParticipantsFragment").getView();
        ((TextView) picker.findViewById(R.id.new_chat_filter)).setText(name);
        RecyclerView contacts = picker.findViewById(R.id.all_users_rv);
        StandInApp.until("the contact", () -> contacts.getAdapter().getItemCount() == 1);
        contacts.measure(0, 0);
        contacts.layout(0, 0, 1000, 2000);
        contacts.getChildAt(0).performClick();
        picker.findViewById(R.id.add_participants_done).performClick();
    }

    private ViewParticipantsFragment shown() {
        return (ViewParticipantsFragment) main.getSupportFragmentManager().findFragmentByTag("ViewParticipantsFragment");
    }
}
