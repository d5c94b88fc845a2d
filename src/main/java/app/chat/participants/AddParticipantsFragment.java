/*
 * Runs a dialog for adding people to an existing conversation, in either SMS mode or SIP mode.
 * onCreate reads the session id and participant lists from the arguments, picks the mode from the
 * first participant, and builds a single candidate list from the static contact stores, leaving
 * out excluded entries. onCreateView shows that list in a filterable RecyclerView. Each pick,
 * whether it comes from the adapter through onCoreUpdate or from typed text on confirm, goes into
 * selectedContacts, appears as a chip, and triggers a rebuild of the list without it. Confirming
 * with an empty filter submits the picks: SIP mode sends a messagesession update on a background
 * executor, and SMS mode opens a group conversation under a hashed session id.
 */
package app.chat.participants;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.ContactAdapter2;

import app.api.ApiManager;

import app.auth.AuthManager;
import app.auth.ContactLookup;
import app.auth.IdHolder;
import app.auth.ImageLoader;
import app.auth.NumberFormatter;

import app.calls.AccountInfo;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.ServerContact;
import app.calls.UserSession;
import app.chat.ChatDetailsFragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.redcloud.mobile.R;

import logging.Logger;

import java.util.ArrayList;
import java.util.Comparator;

import org.linphone.LinphoneActivity;

import app.data.convert.ContactComparator;
import app.data.convert.CoreListener;

/**
 * Every ContactAdapter2 built in setupList gets this fragment as its listener, and onCoreUpdate is
 * where a chosen entry enters the selection.
 */
public class AddParticipantsFragment extends DialogFragment implements CoreListener {
    private ChipGroup chipGroup;
    private TextView filterCountText;
    private EditText filterInput;
    private RecyclerView usersRecycler;
    private ContactAdapter2 contactAdapter;
    private String sessionId;
    private RelativeLayout selectedUsersView;
    /**
     * Selections are kept in the order they were made and are shared by the chips, the list
     * rebuilds and the submit step. addSelected uses contains, which relies on equals, to keep
     * duplicates out.
     */
    private final ArrayList<Contact> selectedContacts = new ArrayList<>();
    /**
     * participants stays null until onCreate runs. alreadyInConvo starts as an empty list but is
     * replaced by the argument value, which may be null.
     */
    private ArrayList<String> participants, alreadyInConvo = new ArrayList<>();
    private ArrayList<Contact> smsContacts = new ArrayList<>(), sipContacts = new ArrayList<>();
    /**
     * Set once in onCreate and never changed afterwards, so each dialog works entirely in one
     * mode.
     */
    private boolean smsMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The code assumes arguments are present and reads the keys "id", "participants" and
        // "already in convo".
        sessionId = getArguments().getString("id");
        participants = getArguments().getStringArrayList("participants");
        alreadyInConvo = getArguments().getStringArrayList("already in convo");
        if (alreadyInConvo != null)
            Logger.log("Users already in convo", alreadyInConvo.toString());

        // detectSmsMode reads participants, so it has to run after participants is assigned above.
        smsMode = detectSmsMode();

        // Only the list for the current mode gets filled and the other stays empty. Both
        // collectors call isExcluded, which branches on smsMode, so smsMode must be set before
        // these lines.
        smsContacts = smsMode ? collectSmsContacts() : new ArrayList<>();
        sipContacts = smsMode ? new ArrayList<>() : collectSipContacts();

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    // A conversation is treated as SMS when its first participant is a plain phone number, not a SIP address
    private boolean detectSmsMode() {
        // With no participant left, it is not. An entry counts as a phone number only if it has no
        // "@" and is 10 or more characters long.
        return !participants.isEmpty() && !participants.get(0).contains("@") && participants.get(0).length() >= 10;
    }

    /**
     * In SIP mode, typed text is accepted only while the adapter reports at least one item. In SMS
     * mode, it must be at least 10 characters long, so a 7-character entry such as "5551234" is
     * rejected.
     */
    private boolean canAddNumber(String number) {
        return (!smsMode && contactAdapter.getItemCount() > 0) || (smsMode && number != null && number.length() >= 10);
    }

    /**
     * Selecting the same contact twice changes nothing. A new pick rebuilds the list without it,
     * then adds a chip with the contact's avatar or with the default image.
     */
    private void addSelected(final Contact contact) {
        if (selectedContacts.contains(contact)) {
            return;
        }

        selectedContacts.add(contact);
        // The list rebuilds from the list of the current mode, minus all current selections.
        ArrayList<Contact> allContacts = smsMode ? new ArrayList<>(smsContacts) : new ArrayList<>(sipContacts);

        allContacts.removeAll(selectedContacts);
        allContacts.remove(contact);

        // setupList replaces the adapter, so any filtering applied to the old list is dropped.
        setupList(allContacts);

        // The avatar is fetched only when the URL is non-empty and gravatar use is enabled. In
        // every other case, including a null contact, showChip falls back to the default picture.
        if (contact != null && contact.getAvatarUrl() != null
                && !contact.getAvatarUrl().equals("") && ImageLoader.isGravitarEnabled(getContext())) {
            ImageLoader.load(
                    new ImageLoader.ImageRequest(getContext())
                            .setUrl(contact.getAvatarUrl())
                            .setPlaceholderId(R.drawable.gravitar_default)
                            .setUseThumbnail(true)
                            .setDrawableListener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // A failed avatar load still produces a chip, just with the
                                    // default image. Returning false lets Glide carry on with its
                                    // usual failure handling.
                                    showChip(contact);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Returning false lets the drawable reach the target below,
                                    // and that target is what adds the chip.
                                    return false;
                                }
                            })
                            .setDrawableTarget(new CustomTarget<Drawable>() {
                                @Override
                                public void onLoadCleared(Drawable drawable) {

                                }

                                @Override
                                public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                                    addChip(drawable, contact);
                                }
                            })
            );
        } else
            showChip(contact);
    }

    /**
     * Each call builds a fresh adapter, filters it with "" so that every entry shows, and attaches
     * a TextWatcher to filterInput. The watcher reads the contactAdapter field on every keystroke,
     * so it always filters whichever adapter is current at that moment.
     */
    private void setupList(ArrayList<Contact> contacts) {
        contactAdapter = new ContactAdapter2(contacts, this, true);
        contactAdapter.getFilter().filter("");

        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                contactAdapter.getFilter().filter(s);
                // The label beside the filter echoes the text exactly as typed.
                filterCountText.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        usersRecycler.setHasFixedSize(true);
        usersRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        usersRecycler.setAdapter(contactAdapter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_participants, container, false);

        ImageButton cancelButton = v.findViewById(R.id.add_participants_cancel);
        ImageButton confirmButton = v.findViewById(R.id.add_participants_done);

        selectedUsersView = v.findViewById(R.id.selected_users_view);
        chipGroup = v.findViewById(R.id.chipGroup);

        filterInput = v.findViewById(R.id.new_chat_filter);
        filterCountText = v.findViewById(R.id.new_chat_filter_number);
        usersRecycler = v.findViewById(R.id.all_users_rv);

        // The adapter receives a copy, so the mode's own list is left unchanged.
        ArrayList<Contact> allContacts = new ArrayList<>();

        if (smsMode)
            allContacts.addAll(smsContacts);
        else
            allContacts.addAll(sipContacts);

        setupList(allContacts);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Confirm has three outcomes: non-blank text is added as a selection, an empty box with
        // picks submits them, and an empty box with no picks just closes the dialog.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                if (!filterInput.getText().toString().trim().equals("")) {
                    String filterString = filterInput.getText().toString().trim();
                    // The user's own numbers and text that canAddNumber rejects both clear the box
                    // and show an "invalid number" message. Any exception from Snackbar is
                    // printed, so the early return still happens.
                    if (isOwnNumber(filterString) || !canAddNumber(filterString)) {
                        filterInput.setText("");
                        try {
                            Snackbar.make(getView(), getString(R.string.invalid_number), Snackbar.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    // Typed text that matches a known contact selects that contact. Otherwise a
                    // LocalContact is built from the text, passing both the formatted and the raw
                    // form.
                    Contact contact = ContactLookup.lookup(filterString);

                    selectedUsersView.setVisibility(View.VISIBLE);

                    if (contact != null)
                        addSelected(contact);
                    else {
                        contact = new LocalContact(NumberFormatter.format(filterString), null, null, filterString, null, null, null, null, null, null, null, null, null);
                        addSelected(contact);
                    }

                    // Clearing the box here means the next tap on confirm, with an empty filter,
                    // submits the picks.
                    filterInput.setText("");
                } else if (!selectedContacts.isEmpty()) {
                    submitParticipants();
                } else
                    dismiss();

            }
        });

        return v;
    }

    /**
     * getActivity or getView can be null once the fragment is detached. The resulting exception is
     * caught and printed, so hiding the keyboard never stops the confirm action.
     */
    private void hideKeyboard() {
        InputMethodManager imm;
        try {
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitParticipants() {
        if (!selectedContacts.isEmpty()) {
            if (!smsMode)
                LinphoneActivity.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        String response, request;
                        // With no session id, nothing is sent, but the dialog is still dismissed
                        // below.
                        if (sessionId != null && !sessionId.equals("")) {
                            request = "object=messagesession&action=update&domain=" + UserSession.getDomain() + "&user=" + UserSession.getUserId()
                                    + "&session_id=" + sessionId + "&send_update_message=yes"
                                    + "&participants=" + buildParticipantList();
                            // This second call yields the same string as the one in the request.
                            // The first call already merged every selection into participants, so
                            // this call finds nothing new to add.
                            ChatDetailsFragment.participantsSent(buildParticipantList());

                            try {
                                // The request goes out with retry. A null response is not logged,
                                // and any exception is printed and ignored.
                                response = ApiManager.requestApiWithRetry(UserSession.instance.getApiBaseUrl(), request, new IdHolder(-1), AuthManager.buildUserAgent(getContext()));
                                if (response != null)
                                    Logger.log("Remove participant response", response);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            else
                ((LinphoneActivity) getActivity()).openGroupConversation(selectedContacts.get(0).getBestPhone(), buildSelectedContacts(), computeSessionId());

            // The dialog is dismissed straight away, without waiting for the background request to
            // finish.
            dismiss();
        }
    }

    public void removeSelected(Contact contact) {
        // One of the two lists is always empty for a given mode, so this is effectively a copy of
        // the current mode's list.
        ArrayList<Contact> allContacts = new ArrayList<>(sipContacts);
        allContacts.addAll(smsContacts);

        if (selectedContacts.contains(contact))
            selectedContacts.remove(contact);

        allContacts.removeAll(selectedContacts);

        // When the last selection is removed, the list is reset to the list of the current mode.
        if (selectedContacts.size() == 0) {
            selectedUsersView.setVisibility(View.GONE);
            ArrayList<Contact> resetList = smsMode ? new ArrayList<>(smsContacts) : new ArrayList<>(sipContacts);
            // The adapter is reused here, not rebuilt. It also receives whether the removed
            // contact was a short-number server contact.
            contactAdapter.setContacts(resetList, isGroupEntry(contact));
        } else
            setupList(allContacts);
    }

    /**
     * Image callbacks can arrive after the fragment has detached. In that case getContext is null
     * and no chip is created.
     */
    private void addChip(Drawable avatar, final Contact contact) {
        if (getContext() == null)
            return;

        Chip chip = new Chip(getContext());

        chip.setText(NumberFormatter.format(contact.getDisplayName()));
        chip.setChipBackgroundColorResource(R.color.light_grey_color);
        chip.setCloseIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        chip.setCloseIconVisible(true);
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chip view is removed first, then the selection is removed and the list
                // rebuilt.
                chipGroup.removeView(chip);
                removeSelected(contact);
            }
        });
        chip.setChipIcon(avatar);

        chipGroup.addView(chip);
    }

    /**
     * Merges the selections into participants and returns a comma-separated address list that ends
     * with the user's own address. For example, with domain d, user id u, participants ["1002@d"]
     * and selections "1001" and "2025550100", participants becomes ["1002@d", "1001@d",
     * "2025550100"] and the result is "1002@d,1001@d,2025550100,u@d".
     */
    private String buildParticipantList() {
        ArrayList<String> newParticipants = new ArrayList<>();
        for (int i = 0; i < selectedContacts.size(); i++) {
            String each = selectedContacts.get(i).getBestPhone();
            if (each.length() == 4)
                each = each + "@" + UserSession.getDomain();
            Logger.log("Add participants each number", each);
            newParticipants.add(each);
        }

        // Duplicates are skipped by exact string match. Because this step changes the participants
        // field, the merged list persists into later calls.
        for (String each : newParticipants) {
            if (!participants.contains(each))
                participants.add(each);
        }

        String participantsList = "";
        for (int i = 0; i < participants.size(); i++) {
            participantsList += participants.get(i);

            // Existing participants that are 4 characters long also get the domain appended at
            // this point.
            if (participants.get(i).length() == 4)
                participantsList += "@" + UserSession.getDomain();

            // A comma goes after every entry except the last. If participants is empty, the result
            // therefore begins with the comma added before the user's own address.
            if (i <= participants.size() - 2)
                participantsList += ",";
        }
        participantsList += "," + UserSession.getUserId() + "@" + UserSession.getDomain();

        Logger.log("Add participants result", participantsList);

        return participantsList;
    }

    /**
     * Candidates come from local contacts and other server contacts, plus shared server contacts
     * when chat is not supported. Entries with no number or an excluded number are dropped, and no
     * deduplication is done across the stores.
     */
    private ArrayList<Contact> collectSmsContacts() {
        ArrayList<Contact> smsContacts = new ArrayList<>();

        for (int i = 0; i < LocalContact.contacts.size(); i++) {
            Contact contact = LocalContact.contacts.get(i);
            if (contact != null && contact.getBestPhone() != null) {
                if (!contact.getBestPhone().equals("") && !isExcluded(contact)) {
                    smsContacts.add(contact);
                }
            }
        }

        for (int i = 0; i < ServerContact.otherContacts.size(); i++) {
            Contact contact = ServerContact.otherContacts.get(i);
            if (contact != null && contact.getBestPhone() != null) {
                if (!contact.getBestPhone().equals("") && !isExcluded(contact)) {
                    smsContacts.add(contact);
                }
            }
        }

        if (!UserSession.instance.chatSupported) {
            for (int i = 0; i < ServerContact.sharedContacts.size(); i++) {
                Contact contact = ServerContact.sharedContacts.get(i);
                if (contact != null && contact.getBestPhone() != null) {
                    if (!contact.getBestPhone().equals("") && !isExcluded(contact)) {
                        smsContacts.add(contact);
                    }
                }
            }
        }

        smsContacts.sort(new ContactComparator(1, true));

        return smsContacts;
    }

    /**
     * Joins the best phone of each selection with commas and no trailing comma. With no selections
     * it returns an empty string.
     */
    private String joinSelectedNumbers() {
        String selectedList = "";
        for (int i = 0; i < selectedContacts.size(); i++) {
            selectedList += selectedContacts.get(i).getBestPhone();

            if (i <= selectedContacts.size() - 2)
                selectedList += ",";
        }
        return selectedList;
    }

    /**
     * When chat is supported, no SIP candidates are offered at all. Otherwise the candidates are
     * the server contacts that have a non-empty number and are not excluded.
     */
    private ArrayList<Contact> collectSipContacts() {
        ArrayList<Contact> sipContacts = new ArrayList<>();
        if (UserSession.instance.chatSupported)
            return sipContacts;

        for (int i = 0; i < ServerContact.contacts.size(); i++) {
            Contact contact = ServerContact.contacts.get(i);
            if (contact != null && contact.getBestPhone() != null) {
                if (!contact.getBestPhone().equals("") && !isExcluded(contact)) {
                    sipContacts.add(contact);
                }
            }
        }

        sipContacts.sort(new ContactComparator(1, true));

        return sipContacts;
    }

    /**
     * Returns the selections followed by one entry for each existing participant, in participant
     * order.
     */
    private ArrayList<Contact> buildSelectedContacts() {
        ArrayList<Contact> selectedContactsWithParticipants = new ArrayList<>(selectedContacts);
        for (int i = 0; i < participants.size(); i++) {
            if (smsMode) {
                // A participant number is first looked up as it is, then with its first character
                // dropped. If neither lookup matches, a LocalContact is built that carries only
                // that number.
                if (ContactLookup.lookup(participants.get(i)) != null) {
                    selectedContactsWithParticipants.add(ContactLookup.lookup(participants.get(i)));
                } else if (ContactLookup.lookup(participants.get(i).substring(1)) != null) {
                    selectedContactsWithParticipants.add(ContactLookup.lookup(participants.get(i).substring(1)));
                } else {
                    selectedContactsWithParticipants.add(new LocalContact(null, null, participants.get(i), null, null, null, null, null, null, null, null, null, ""));
                }
            } else {
                // SIP participants longer or shorter than 4 characters are cut at the "@", so
                // "1002@d" is looked up as "1002". The lookup result is added even when it is
                // null.
                String eachParticipant = participants.get(i);
                if (eachParticipant.length() != 4)
                    eachParticipant = eachParticipant.substring(0, eachParticipant.indexOf("@"));
                selectedContactsWithParticipants.add(ContactLookup.lookup(eachParticipant));
            }
        }

        return selectedContactsWithParticipants;
    }

    /**
     * Matching is done by substring. Text counts as the user's own number if any SMS account
     * address contains it, so a fragment such as "555" matches an account whose address contains
     * "555".
     */
    private boolean isOwnNumber(String number) {
        if (UserSession.instance.getAllSmsNumbers() == null || UserSession.instance.getAllSmsNumbers().isEmpty())
            return false;

        for (AccountInfo info : UserSession.instance.getAllSmsNumbers())
            if (info.getAddress().contains(number))
                return true;

        return false;
    }

    // The session id is a hash of the sorted own and selected numbers, with all commas removed
    private String computeSessionId() {
        ArrayList<String> sessionIdNumbers = new ArrayList<>();

        // If the first selection is a server contact, the domain and the user's full address go
        // in. Otherwise the first SMS account address goes in, if there is one.
        if (selectedContacts.get(0) instanceof ServerContact) {
            sessionIdNumbers.add(UserSession.getDomain());
            sessionIdNumbers.add(UserSession.getUserId() + "@" + UserSession.getDomain());
        } else if (UserSession.instance.getAllSmsNumbers() != null && !UserSession.instance.getAllSmsNumbers().isEmpty()) {
            sessionIdNumbers.add(UserSession.instance.getAllSmsNumbers().get(0).getAddress());
        }

        // All selected numbers go in as one comma-joined element, so their order among themselves
        // is the selection order.
        sessionIdNumbers.add(joinSelectedNumbers());

        // Sorts in natural string order. For example, the own number "2025550199" and the
        // selection "2025550100,2025550111" sort to give "2025550100,20255501112025550199" once
        // concatenated and stripped of commas.
        sessionIdNumbers.sort(new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });

        String preSession = "";
        for (int i = 0; i < sessionIdNumbers.size(); i++)
            preSession += sessionIdNumbers.get(i);

        preSession = preSession.replaceAll(",", "");
        Logger.log("Session id before hash", preSession);

        return ApiManager.hashToHex(preSession);
    }

    // Leaves out contacts already in the conversation and the user's own numbers
    private boolean isExcluded(Contact contact) {
        // SMS mode applies three substring checks, logging each number as it goes. SIP mode drops
        // numbers that contain the user id, as well as contacts whose extension is already in the
        // conversation.
        if (smsMode) {
            Logger.log("Each SMS contact", contact.getBestPhone());
            return isInAlreadyList(contact) || matchesAlreadyNumber(contact) || matchesAccountProxy(contact);
        } else {
            return contact.getBestPhone().contains(UserSession.getUserId()) || alreadyInConvo.contains(contact.getExtension());
        }
    }

    /**
     * Together with matchesAlreadyNumber, this matches in both directions. For example, an
     * existing "+12025550100" contains "2025550100", so the contact is excluded.
     */
    private boolean isInAlreadyList(Contact contact) {
        for (String number : alreadyInConvo) {
            if (number.contains(contact.getBestPhone()))
                return true;
        }

        return false;
    }

    /**
     * A contact matches when its number and an SMS account address are equal or either one
     * contains the other.
     */
    private boolean matchesAccountProxy(Contact contact) {
        for (AccountInfo account : UserSession.instance.getAllSmsNumbers()) {
            if (account.getAddress().equals(contact.getBestPhone()) || account.getAddress().contains(contact.getBestPhone()) || contact.getBestPhone().contains(account.getAddress())) {
                return true;
            }
        }

        return false;
    }

    private boolean matchesAlreadyNumber(Contact contact) {
        for (String number : alreadyInConvo) {
            if (contact.getBestPhone().contains(number)) {
                return true;
            }
        }

        return false;
    }

    // Server contacts with a number shorter than 10 digits are internal extensions
    private boolean isGroupEntry(Contact contact) {
        return (contact instanceof ServerContact) && contact.getBestPhone() != null && !contact.getBestPhone().equals("") && contact.getBestPhone().length() < 10;
    }

    /**
     * Builds a chip with the default avatar resource. It is used when there is no usable avatar
     * URL or when loading one has failed.
     */
    private void showChip(final Contact contact) {
        ImageLoader.load(
                new ImageLoader.ImageRequest(getContext())
                        .setResourceId(R.drawable.gravitar_default)
                        .setUseThumbnail(true)
                        .setDrawableTarget(new CustomTarget<Drawable>() {
                            @Override
                            public void onLoadCleared(Drawable drawable) {

                            }

                            @Override
                            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                                addChip(drawable, contact);
                            }
                        })

        );
    }

    /**
     * Shows the selection area before the entry is added, so the first chip is visible straight
     * away.
     */
    @Override
    public void onCoreUpdate(Contact newEntry) {
        selectedUsersView.setVisibility(View.VISIBLE);
        // as in the new chat, the text that found the entry is cleared, so confirm submits it
        filterInput.setText("");
        addSelected(newEntry);
    }
}
