/*
 * Shows a full-screen dialog listing a group conversation's participants, built from raw addresses
 * or numbers passed as arguments and resolved to contacts. Picking an entry removes it from the
 * list at once and then changes the conversation. For a chat session, a background task sends a
 * session update with the remaining members plus the user. For an SMS group, the dialog closes and
 * the activity opens a group conversation over the remaining members, using a session id hashed
 * from the account's addresses. The add button only hands off to a callback set by the caller and
 * then closes.
 */
package app.chat.participants;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.linphone.LinphoneActivity;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.auth.ContactLookup;
import app.auth.IdHolder;
import app.calls.AccountInfo;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.UserSession;
import app.chat.ChatDetailsFragment;
import app.contacts.ParticipantAdapter;
import app.data.convert.ActionCallback;
import app.data.convert.EntryListener;
import logging.Logger;

/*
Fragment to view participants in a group message
 */
public class ViewParticipantsFragment extends DialogFragment implements EntryListener {

    /**
     * Optional; when unset, the add button only closes the dialog.
     */
    private ActionCallback addListener;

    // data
    private ArrayList<Contact> participants;
    /**
     * The session id from the arguments; when it is null or empty, removing a chat participant
     * sends nothing.
     */
    private String sessionId;
    private boolean smsGroup;
    private boolean readOnly;
    // UI
    private ParticipantAdapter participantsAdapter;

    // one line per participant, used for logging
    private String describeParticipants() {
        // Returns an empty string when there are no participants; null entries are skipped.
        String result = "";
        if (participants != null && !participants.isEmpty()) {
            for (Contact c : participants) {
                if (c != null) {
                    result += c.describe() + "\n";
                }
            }
        }
        return result;
    }

    /**
     * The format is decided by the first entry alone: if it contains "@", every entry is treated
     * as an address, and otherwise every entry is treated as a phone number.
     */
    private ArrayList<Contact> resolveParticipants(ArrayList<String> participants) {
        ArrayList<Contact> contacts = new ArrayList<>();
        if (participants != null && !participants.isEmpty()) {
            // addresses with a domain are looked up by the part before "@"
            if (participants.get(0).contains("@")) {
                for (int i = 0; i < participants.size(); i++) {
                    // The user, whom an update adds back itself, is no row; an address whose
                    // lookup finds no match is shown by its address.
                    if (participants.get(i).equals(UserSession.getUserAddress())) continue;
                    // The lookup key is the text before "@", so "1001@domain" is looked up as
                    // "1001".
                    Contact found = ContactLookup.findContact(participants.get(i).substring(0, (participants.get(i).indexOf("@"))));
                    contacts.add(found != null ? found : new LocalContact(null, null, participants.get(i), null, null, null, null, null, null, null, null, null, ""));
                }
            } else {
                for (int i = 0; i < participants.size(); i++) {
                    Logger.debug("Contact number", participants.get(i));
                    if (ContactLookup.findContact(participants.get(i)) != null) {  //check if it's a phone number first
                        Logger.debug("Contact found with country code", "true");
                        contacts.add(ContactLookup.findContact(participants.get(i)));
                    } else if (participants.get(i).length() >= 1 && ContactLookup.findContact(participants.get(i).substring(1)) != null) { //check if phone number minus first digit is found
                        Logger.debug("Contact found with no country code", "true");
                        contacts.add(ContactLookup.findContact(participants.get(i).substring(1)));
                    } else if (!isOwnAddress(participants.get(i))) {  // not one of the account's own addresses

                        Logger.debug("No phone contact found", "true");
                        Contact ext = new LocalContact(null, null, participants.get(i), null, null, null, null, null, null, null, null, null, "");
                        // Check the account list for the participant
                        boolean foundMatch = false;
                        for (AccountInfo c : UserSession.instance.getAllSmsNumbers()) {
                            if (c.getAddress().equals(participants.get(i))) {
                                foundMatch = true;
                            }
                        }
                        if (!foundMatch) {
                            contacts.add(ext);
                        }


                    }

                }
            }
        }
        return contacts;
    }

    public void setAddListener(ActionCallback l) {
        addListener = l;
    }

    /** The participants as the list stands, by number; the user is not among them. */
    public ArrayList<String> getParticipantNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        for (Contact c : participants) numbers.add(c.getBestPhone());
        return numbers;
    }

    // Build a string to the proper api remove participant format
    private String buildParticipantsParam(Contact exclude) {
        // The copy keeps the participants field unchanged; remove drops only the first element
        // equal to exclude.
        ArrayList<Contact> copy = new ArrayList<>(participants);

        copy.remove(exclude);

        String paramVal = "";
        for (int i = 0; i < copy.size(); i++) {
            String phone = copy.get(i).getBestPhone();
            // Four-character numbers get the domain appended, so "1001" becomes "1001@" plus the
            // domain, while longer numbers are sent as they are.
            if (phone.length() == 4) {
                phone = phone + "@" + UserSession.getDomain();
            }
            paramVal += phone;
            if (i <= copy.size() - 2) {
                paramVal += ",";
            }
        }
        // The user's own address is always appended last, so the update names every remaining
        // member plus the user; with no other participants the value is a comma followed by the
        // user's address.
        paramVal += "," + UserSession.getUserId() + "@" + UserSession.getDomain();
        return paramVal;
    }

    /**
     * Joins the best phones in list order with commas and adds no domain; an empty list gives an
     * empty string.
     */
    private String joinParticipantAddresses() {
        String paramVal = "";
        for (int i = 0; i < participants.size(); i++) {
            String phone = participants.get(i).getBestPhone();
            paramVal += phone;
            if (i <= participants.size() - 2) {
                paramVal += ",";
            }
        }
        return paramVal;
    }

    private boolean isOwnAddress(String c) {
        for (AccountInfo account : UserSession.instance.getAllSmsNumbers()) {
            if (account.getAddress().contains(c)) {
                return true;
            }
        }
        return false;
    }

    private String computeSessionId() {
        // Three or four pieces: the domain, the user's address, the first SMS number's address
        // when the account has one, and the joined participants.
        ArrayList<String> pieces = new ArrayList<String>();
        pieces.add(UserSession.getDomain());
        pieces.add(UserSession.getUserId() + "@" + UserSession.getDomain());
        if (UserSession.instance.getAllSmsNumbers() != null && !UserSession.instance.getAllSmsNumbers().isEmpty()) {
            pieces.add(UserSession.instance.getAllSmsNumbers().get(0).getAddress());
        }
        pieces.add(joinParticipantAddresses());

        // Only these pieces are sorted, in String.compareTo order; the participants inside the
        // joined piece keep list order, so the same members in a different order give a different
        // hash.
        Collections.sort(pieces, new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        String hashable = "";
        for (int i = 0; i < pieces.size(); i++) {
            hashable += pieces.get(i);
        }
        // Commas are removed after concatenation, so the hash input has no separators at all.
        hashable = hashable.replaceAll(",", "");
        Logger.debug("Session id before hash", hashable);
        return ApiManager.hashToHex(hashable);
    }

    private void removeParticipant(final Contact c) {
        if (!smsGroup) {
            // The update is a network call, so it runs on the activity's executor rather than on
            // the UI thread.
            LinphoneActivity.executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (sessionId != null && !sessionId.equals("")) {
                        String params = "object=messagesession&action=update&domain=" + UserSession.getDomain() +
                                "&user=" + UserSession.getUserId() + "&session_id=" + sessionId + "&send_update_message=yes&" +
                                "participants=" + buildParticipantsParam(c);
                        // ChatDetailsFragment is told the new participant string before the
                        // request is made, whether or not the request later succeeds.
                        ChatDetailsFragment.participantsSent(buildParticipantsParam(c));

                        try {
                            // IdHolder(-1) and the user agent are passed as they stand; the
                            // response is only logged and any failure only printed.
                            String json = ApiManager.requestApiWithRetry(UserSession.instance.getApiBaseUrl(), params, new IdHolder(-1), AuthManager.buildUserAgent(getContext()));
                            if (json != null)
                                Logger.debug("Remove participant response", json);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // SMS groups are not updated on a server: the dialog closes and a group conversation
            // over the remaining members is opened instead, and nothing opens when none remain.
            dismiss();
            if (!participants.isEmpty()) {
                ((LinphoneActivity) getActivity()).openGroupConversation(participants.get(0).getBestPhone(), participants, computeSessionId());
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get participants from arguments, resolve to contacts
        participants = resolveParticipants(getArguments().getStringArrayList("participants"));
        sessionId = getArguments().getString("id");
        smsGroup = getArguments().getBoolean("SMS Group");
        readOnly = getArguments().getBoolean("is_read_only");
        if (participants != null) {

            Logger.debug("ViewParticipantsFragment", describeParticipants());

        }
        // A frameless, title-less black theme, so the dialog fills the screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.view_participants_dialog_layout, container, false);
        // get the views we use
        ImageButton cancelButton = v.findViewById(R.id.view_participants_cancel);
        ImageButton addButton = v.findViewById(R.id.view_participants_add);
        RecyclerView participantsView = v.findViewById(R.id.participants_rv);
        participantsAdapter = new ParticipantAdapter(this, smsGroup);
        participantsView.setLayoutManager(new LinearLayoutManager(getContext()));
        participantsView.setHasFixedSize(true);
        participantsView.setAdapter(participantsAdapter);
        // serve up data
        participantsAdapter.setParticipants(participants);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewParticipantsFragment.this.dismiss();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addListener != null)
                    addListener.onAction();
                ViewParticipantsFragment.this.dismiss();
            }
        });
        // The add button is hidden only when the SMS group is also read-only; INVISIBLE keeps its
        // space in the layout.
        if (smsGroup && readOnly) {
            addButton.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    // remove the selected contact from the display and from the session
    @Override
    public void onEntrySelected(Contact c) {
        // The entry leaves the list before removeParticipant runs, so the request or the new
        // conversation is built from the members that remain.
        participants.remove(c);
        participantsAdapter.setParticipants(participants);
        removeParticipant(c);
    }

}
