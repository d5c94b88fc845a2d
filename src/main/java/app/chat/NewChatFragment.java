/*
 * Presents a bottom sheet for picking the recipients of a new SMS or chat conversation, from
 * merged server, local and device contact lists or from a typed number, and then opens the
 * conversation on the host LinphoneActivity. Picks arrive through onCoreUpdate from the contact
 * adapter, or from the Enter key, the new-number row and the continue button. Each pick adds to
 * selectedContacts and, in normalized form, to selectedNumbers, and the two lists are kept side by
 * side. After each pick the list is rebuilt without the chosen contacts, and group-messaging
 * checks on the SIM decide whether to wait for more recipients or call continueToConversation. The
 * SIM index lives in the "Saved SMS Number" preference, is changed by onIntValue from the SIM
 * selector, and feeds buildSessionId, which hashes the sorted participants into the conversation
 * id.
 */
package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;

import com.redcloud.mobile.R;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import app.api.ApiManager;
import app.auth.ContactLookup;
import app.auth.ImageLoader;
import app.auth.NumberFormatter;
import app.auth.PrefsHelper;
import app.calls.AccountInfo;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.ServerContact;
import app.calls.UserSession;
import app.contacts.ChatNumberAdapter;
import app.contacts.ContactAdapter2;
import app.data.convert.CallIdHolder;
import app.data.convert.ContactComparator;
import app.data.convert.CoreListener;
import app.data.convert.IntListener;

import logging.Logger;

import java.util.ArrayList;
import java.util.Comparator;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

/**
 * ContactAdapter2 and ChatNumberAdapter are given this fragment as their listener. onCoreUpdate
 * handles a tapped contact, and onIntValue handles a chosen SIM index.
 */
public class NewChatFragment extends BottomSheetDialogFragment implements CoreListener, IntListener {
    private View rootView;
    private EditText filterEditText;
    private TextView filterNumberText;
    private RecyclerView contactsRecyclerView;
    private RelativeLayout selectedUsersView;
    private TextView sendSmsWithText;
    private RelativeLayout newNumberLayout;
    private RelativeLayout smsBoxLayout;
    /**
     * Recipients in the order they were picked. addFilterContact returns a new list, so this field
     * is reassigned as well as mutated in place.
     */
    private ArrayList<Contact> selectedContacts =new ArrayList<>();
    private ChipGroup chipGroup;
    private TextView sendSmsTitle;
    /**
     * Normalized numbers that run alongside selectedContacts. They feed buildSessionId and
     * openConversation, and removeContact removes entries from here by the normalized best phone.
     */
    private final ArrayList<String> selectedNumbers=new ArrayList<>();
    private SharedPreferences preferences;
    /**
     * True after a short-code server contact is tapped. It hides the new-number row and makes a
     * group conversation open with the first number instead of the second.
     */
    private boolean isServerContactSelected = false;
    private CardView searchBarCard;
    /**
     * Cached once in onCreate, or in onResume if still null. Both this list and serverContacts are
     * empty when the session has no SMS numbers.
     */
    private ArrayList<Contact> deviceContacts;
    private ArrayList<Contact> serverContacts;
    private BottomSheetDialog simSelectorDialog;
    private Snackbar simWarningSnackbar;
    private ContactAdapter2 contactAdapter;
    /**
     * Mirrors the "make default" checkbox in the SIM selector. Nothing else in this class reads
     * it.
     */
    private boolean makeDefaultSim = false;
    /**
     * Index into UserSession.instance.getAllSmsNumbers(). It starts from the saved preference and
     * is replaced by onIntValue, and isSelectedSimSupportsMms reads it.
     */
    private int simIndex = 0;
    /**
     * Joins the normalized numbers with commas. A comma follows index i while i <=
     * selectedContacts.size()-2, so two numbers with two contacts give "15551110000,15552220000".
     * buildSessionId strips the commas again before hashing.
     */
    private String joinSelectedNumbers(){
        StringBuilder number = new StringBuilder();
        for(int i = 0; i<selectedNumbers.size(); i++){
            String contactNumber = selectedNumbers.get(i);
            number.append(normalizeNumber(contactNumber));
            if(i<=selectedContacts.size()-2){
                number.append(",");
            }
        }
        return number.toString();
    }

    /**
     * Substring match against each of the account's own SMS numbers, so a typed "1234567" matches
     * an account number "15551234567". With no SMS numbers it returns false.
     */
    private boolean isOwnNumber(String phoneNumber) {
        if (UserSession.instance.getAllSmsNumbers() == null || UserSession.instance.getAllSmsNumbers().isEmpty()) {
            return false;
        }
        for (AccountInfo account : UserSession.instance.getAllSmsNumbers()) {
            if (account.getNumber().contains(phoneNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing while detached. Otherwise it replaces contactAdapter with a new adapter over
     * contactList and clears its filter so every entry shows.
     */
    private void updateContactList(ArrayList<Contact> contactList){
        if(getActivity()!=null){
            contactAdapter = new ContactAdapter2(contactList, this, true);
            contactAdapter.getFilter().filter("");
            // Each call registers one more TextWatcher. Each watcher reads the contactAdapter
            // field, so every registered watcher filters the newest adapter.
            filterEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                    contactAdapter.getFilter().filter(s);
                    filterNumberText.setText(s);
                    // Hides the new-number row for empty text, for anything with a non-digit such
                    // as "55a", or when a server contact is already chosen. Digit-only text such
                    // as "555" shows it only when SMS numbers exist; otherwise the row keeps its
                    // current visibility.
                    if(s.length()==0 || !s.toString().matches("[0-9]+") || (isServerContactSelected && selectedContacts.size()>0)){
                        newNumberLayout.setVisibility(View.GONE);
                    }
                    else if (hasSimList()){
                        newNumberLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Re-attaches the new adapter so the list shows the rebuilt contacts.
            contactsRecyclerView.setHasFixedSize(true);
            contactsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            contactsRecyclerView.setAdapter(contactAdapter);
        }
    }

    /**
     * Returns false when there are no SMS numbers. Otherwise the saved index must pass isSimValid,
     * which checks MMS support and carrier support.
     */
    private boolean isSavedSimValid() {
        if (UserSession.instance.getAllSmsNumbers() == null || UserSession.instance.getAllSmsNumbers().isEmpty()) {
            return false;
        }
        return isSimValid(PrefsHelper.getIntSafe(preferences, "Saved SMS Number", 0));
    }

    /**
     * Reads simIndex instead of the preference. It returns false when there are no SMS numbers or
     * when the index is past the end of the list.
     */
    private boolean isSelectedSimSupportsMms() {
        if (UserSession.instance.getAllSmsNumbers() == null || UserSession.instance.getAllSmsNumbers().isEmpty()) {
            return false;
        }
        if (simIndex >= UserSession.instance.getAllSmsNumbers().size()) {
            return false;
        }

        return UserSession.instance.getAllSmsNumbers().get(simIndex).isMmsSupported();
    }

    /**
     * A short-code contact is a ServerContact whose non-empty best phone has fewer than 10
     * characters, such as "1234".
     */
    private boolean isShortCodeContact(Contact contact) {
        return contact instanceof ServerContact &&
                contact.getBestPhone() != null &&
                !contact.getBestPhone().equals("") &&
                contact.getBestPhone().length() < 10;
    }

    /**
     * Matches by exact best-phone string against ServerContact.sharedContacts, not by object
     * identity.
     */
    private boolean isServerContact(Contact contact) {
        for (Contact sharedContact : ServerContact.sharedContacts) {
            if (sharedContact.getBestPhone().equals(contact.getBestPhone())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used when there is no avatar URL or a URL load fails. The bundled default drawable becomes
     * the chip icon.
     */
    private void loadDefaultAvatar(Contact contact) {
        if (getContext() == null) return;

        ImageLoader.load(
                new ImageLoader.ImageRequest(getContext())
                        .setResourceId(R.drawable.gravitar_default)
                        .setUseThumbnail(true)
                        .setDrawableTarget(new CustomTarget<Drawable>() {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                // no-op
                            }

                            @Override
                            public void onResourceReady(Drawable defaultDrawable, Transition<? super Drawable> transition) {
                                addContactChip(defaultDrawable, contact);
                            }
                        })
        );
    }

    // Builds the conversation id by hashing the sorted list of participants.
    private String buildSessionId(boolean isOneOnOne) {
        // Both branches build a participant list, sort it, concatenate it, drop commas and hash
        // it, so the same people in any pick order give the same id.
        ArrayList<String> participants;
        if (!isOneOnOne) {
            StringBuilder id;
            participants = new ArrayList<>();

            // A first number shorter than 10 characters marks a short-code conversation. The
            // participants are then the domain, the user's own "id@domain", and all numbers joined
            // into one string.
            if (selectedNumbers.get(0) != null && !selectedNumbers.get(0).equals("") && selectedNumbers.get(0).length() < 10) {
                Logger.debug("NewChatFragment", "group convo, server contact");
                participants.add(UserSession.getDomain());
                participants.add(UserSession.getUserId() + "@" + UserSession.getDomain());
                participants.add(joinSelectedNumbers());
            } else {
                Logger.debug("NewChatFragment", "group convo, phone contact");
                // Phone group: the saved SIM's own number comes first, then each normalized
                // recipient number is added once. Without SMS numbers the list stays empty.
                if (UserSession.instance.getAllSmsNumbers() != null && !UserSession.instance.getAllSmsNumbers().isEmpty()) {
                    
                    participants.add(UserSession.instance.getAllSmsNumbers().get(PrefsHelper.getIntSafe(preferences, "Saved SMS Number", 0)).getNumber());
                    for(String number : selectedNumbers){
                        String normalized = normalizeNumber(number);
                        if (!participants.contains(normalized)) {
                            participants.add(normalized);
                        }
                    }
                }
            }
            // Plain lexicographic order. For example, "15552223333", "15551110000" and
            // "15550001111" sort to "15550001111", "15551110000", "15552223333".
            participants.sort(new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareTo(t1);
                }
            });
            id = new StringBuilder();
            for (int i = 0; i < participants.size(); i++) {
                id.append(participants.get(i));
            }
            // Removes the commas that joinSelectedNumbers placed between numbers, so only digits
            // and the domain parts reach the hash.
            id = new StringBuilder(id.toString().replaceAll(",", ""));
            Logger.log("Session id created");
            // The hex digest of the concatenated participants becomes the session id passed to
            // openConversation.
            return ApiManager.hashToHex(id.toString());
        }
        else{
            StringBuilder id;
            participants = new ArrayList<>();
            // One-on-one short code: the domain, the user's "id@domain" and the peer's
            // "number@domain".
            if (selectedNumbers.get(0) != null && !selectedNumbers.get(0).equals("") && selectedNumbers.get(0).length() < 10) {
                Logger.debug("NewChatFragment", "1v1 convo, server contact");
                participants.add(UserSession.getDomain());
                participants.add(UserSession.getUserId() + "@" + UserSession.getDomain());
                participants.add(selectedNumbers.get(0) + "@" + UserSession.getDomain());
            }
            else {
                // One-on-one by phone: the participants come from addPhoneConvoParticipants, which
                // uses the saved SIM.
                addPhoneConvoParticipants(participants, selectedNumbers.get(0));
            }
            participants.sort(new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareTo(t1);
                }
            });
            id = new StringBuilder();
            for (int i = 0; i < participants.size(); i++) {
                id.append(participants.get(i));
            }
            id = new StringBuilder(id.toString().replaceAll(",", ""));
            Logger.log("Session id created, 1v1 convo");
            return ApiManager.hashToHex(id.toString());
        }
    }
    /**
     * Null or empty input gives "". All non-digits are dropped, and exactly 10 digits get a
     * leading "1". For example, "(555) 123-4567" becomes "5551234567" and then "15551234567". "+1
     * 555 123 4567" stays "15551234567", and "1234" stays "1234".
     */
    private String normalizeNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.equals("") || phoneNumber.length() == 0) {
            return "";
        }
        String digitsOnly = phoneNumber.replaceAll("\\D", "");
        if (digitsOnly.length() == 10) {
            return "1" + digitsOnly;
        }
        return digitsOnly;
    }

    /**
     * Opens fully expanded and resizes for the keyboard. Cancelling goes through dismiss(), the same
     * path as the close button.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // With peek height 0, not hideable and not draggable, the sheet can only leave the
        // expanded state through a dismiss.
        dialog.getBehavior().setPeekHeight(0);
        dialog.setCancelable(true);
        dialog.getBehavior().setHideable(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        });
        dialog.getBehavior().setDraggable(false);
        return dialog;
    }
    /**
     * Called from a chip's close icon after that chip is removed. The number is removed in
     * normalized form, because that is how selectedNumbers stores it.
     */
    public void removeContact(Contact contact) {
        selectedContacts.remove(contact);
        selectedNumbers.remove(normalizeNumber(contact.getBestPhone()));
        // Once the last recipient is gone, the search bar and the full merged list return, and the
        // existing adapter gets the list through setContacts.
        if (selectedContacts.size() == 0) {
            selectedUsersView.setVisibility(View.GONE);
            searchBarCard.setVisibility(View.VISIBLE);
            sendSmsTitle.setText(R.string.send_sms);

            ArrayList<Contact> contacts;
            if (!UserSession.instance.chatSupported) {
                contacts = new ArrayList<>(listWithoutOwnNumber(ServerContact.contacts));
                contacts.addAll(serverContacts);
            } else {
                contacts = new ArrayList<>();
            }
            if (hasSimList()) {
                contacts.addAll(LocalContact.contacts);
            }
            contacts.addAll(deviceContacts);
            contacts.sort(new ContactComparator(1, true));
            contactAdapter.setContacts(contacts, true);
        }
        else{
            sendSmsTitle.setText(R.string.add_to_sms_group);
            // The first remaining recipient decides what can still be added. For a short code the
            // choice falls in order to this user's server list, the shared server contacts, or the
            // device contacts. Otherwise only LocalContact.contacts are offered.
            Contact referenceContact = selectedContacts.get(0);
            ArrayList<Contact> updatedList = new ArrayList<>();
            if (isShortCodeContact(referenceContact)) {
                if (!UserSession.instance.chatSupported && ServerContact.contacts.contains(referenceContact)) {
                    updatedList.addAll(listWithoutOwnNumber(ServerContact.contacts));
                } else if (!UserSession.instance.chatSupported && isServerContact(referenceContact)) {
                    updatedList.addAll(serverContacts);
                } else {
                    updatedList.addAll(deviceContacts);
                }
            }
            else {
                updatedList.addAll(LocalContact.contacts);
    }
            // Already-chosen recipients are dropped through Contact equality before sorting and
            // rebinding.
            updatedList.removeAll(selectedContacts);
            updatedList.sort(new ContactComparator(1, true));
            updateContactList(updatedList);
        }
    }

    /**
     * Compares raw best-phone strings, not normalized ones, so "5551234567" does not match a
     * contact stored as "15551234567".
     */
    private boolean isAlreadySelected(String num){
        for(Contact contact1 : selectedContacts){
            if(contact1.getBestPhone().equals(num)){
                return true;
            }
        }
        return false;
    }

    /**
     * Works on a copy, so the shared list is untouched. Only the last entry whose best phone
     * contains the user id is removed; if entries 2 and 5 match, only entry 5 goes.
     */
    private ArrayList<Contact> listWithoutOwnNumber(ArrayList<Contact> list){
        ArrayList<Contact> contactList = new ArrayList<>(list);
        int index = -1;
        for(int i =0; i<contactList.size(); i++){
            if(contactList.get(i).getBestPhone().contains(UserSession.getUserId())){
                index=i;
            }
        }
        if(index!=-1){
            contactList.remove(index);
        }
        return contactList;
    }

    /**
     * Needs digits only. With SMS numbers any length passes. Without them the number must be
     * shorter than 10 digits and the list must have items, so "12345" can pass but "5551234567"
     * cannot. contactAdapter must already exist.
     */
    private boolean isValidNumber(String number) {
        if (!number.matches("[0-9]+")) return false;
        if (hasSimList()) return true;
        return number.length() < 10 && contactAdapter.getItemCount() > 0;
    }



    /**
     * Reachable only from the SIM box when there are several SMS numbers. The chosen item comes
     * back through onIntValue, which dismisses simSelectorDialog.
     */
    private void showSimSelector(){
        View simSelectorLayout = getActivity().getLayoutInflater().inflate(R.layout.sms_selector_layout, null);
        ArrayList<CallIdHolder> numberList = buildSimItems();

        ChatNumberAdapter chatNumberAdapter = new ChatNumberAdapter(this, numberList);

        RecyclerView simListRecyclerView = simSelectorLayout.findViewById(R.id.number_list);
        simListRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        simListRecyclerView.setHasFixedSize(true);
        simListRecyclerView.setAdapter(chatNumberAdapter);

        CheckBox makeDefaultCheckBox = simSelectorLayout.findViewById(R.id.make_default_checkbox);
        makeDefaultCheckBox.setChecked(makeDefaultSim);

        // The checkbox only records its state in makeDefaultSim, and the listener sets the same
        // checked value back on the box.
        makeDefaultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                makeDefaultSim = isChecked;
                makeDefaultCheckBox.setChecked(isChecked);
            }
        });

        simSelectorDialog = new BottomSheetDialog(getContext());
        simSelectorDialog.setContentView(simSelectorLayout);
        simSelectorDialog.show();
    }

    /**
     * Attached to the dialog window's decor view and anchored to smsBoxLayout, so it shows inside
     * the sheet above the SIM box. It does nothing once the dialog or its window is gone.
     */
    private void showSnackbar(String msg) {
        if (getDialog() == null || getDialog().getWindow() == null) return;
        Logger.debug("NewChatFrag", "Showing snackbar with message: " + msg);
        Snackbar.make(getDialog().getWindow().getDecorView(), msg, Snackbar.LENGTH_LONG)
                .setAnchorView(smsBoxLayout).show();
    }

    /**
     * true shows an indefinite warning and keeps a reference to it. false dismisses the stored
     * warning, if any, and clears the reference.
     */
    private void showGroupMmsWarning(boolean isSimMmsUnsupported) {
        if (getDialog() == null || getDialog().getWindow() == null) return;
        if (isSimMmsUnsupported) {
            simWarningSnackbar = Snackbar.make(getDialog().getWindow().getDecorView(), getString(R.string.number_does_not_support_group_mms), Snackbar.LENGTH_INDEFINITE)
                    .setAnchorView(smsBoxLayout);
            simWarningSnackbar.show();
        }
        else {
            if (simWarningSnackbar != null) {
                simWarningSnackbar.dismiss();
                simWarningSnackbar = null;
            }
        }
    }

    /**
     * Falls back to SMS number 0 when the saved index is out of range, and leaves out the SIM
     * number when there are none. A 10-character selectedPhone gets a leading "1". Order does not
     * matter because buildSessionId sorts afterwards.
     */
    private void addPhoneConvoParticipants(ArrayList<String> participantList, String selectedPhone) {
        Logger.debug("NewChatFragment", "1v1 convo, phone number");
        int savedSimIndex = PrefsHelper.getIntSafe(preferences, "Saved SMS Number", 0);
        AccountInfo selectedSim;
        if (UserSession.instance.getAllSmsNumbers() != null && !UserSession.instance.getAllSmsNumbers().isEmpty()) {
            if (savedSimIndex >= 0 && savedSimIndex < UserSession.instance.getAllSmsNumbers().size()) {
                selectedSim = UserSession.instance.getAllSmsNumbers().get(savedSimIndex);
            } else {
                selectedSim = UserSession.instance.getAllSmsNumbers().get(0);
            }
        } else {
            selectedSim = null;
        }
        String phoneNumber = selectedPhone.length() == 10 ? "1" + selectedPhone : selectedPhone;
        participantList.add(phoneNumber);
        if (selectedSim != null) {
            participantList.add(selectedSim.getNumber());
        }
        participantList.add(UserSession.getUserId() + "@" + UserSession.getDomain());
        participantList.add(UserSession.getDomain());
    }

    /**
     * Called after selectedContacts has gained an entry. get(0) below throws on an empty list.
     * Returns true when it went on to the conversation.
     */
    private boolean refreshSelection() {
        // Clearing the text fires the TextWatchers, which hides the new-number row and resets the
        // filter.
        filterEditText.setText("");
        selectedUsersView.setVisibility(View.VISIBLE);
        if (selectedContacts.size() > 0) {
            sendSmsTitle.setText(R.string.add_to_sms_group);
        } else {
            sendSmsTitle.setText(R.string.send_sms);
        }

        ArrayList<Contact> updatedList;
        // Rebuilds the full merged list, leaving out everyone already chosen, so more recipients
        // can be added.
        if (!UserSession.instance.chatSupported) {
            updatedList = listWithoutOwnNumber(ServerContact.contacts);
            updatedList.addAll(serverContacts);
        } else {
            updatedList = new ArrayList<>();
        }
        if (hasSimList()) {
            updatedList.addAll(LocalContact.contacts);
        }
        updatedList.addAll(deviceContacts);
        updatedList.removeAll(selectedContacts);
        updatedList.sort(new ContactComparator(1, true));
        updateContactList(updatedList);

        Contact referenceContact = selectedContacts.get(0);
        // Stays for more recipients only when group chat is enabled, the API is 41 or higher, the
        // first recipient is a short code or the selected SIM supports MMS, and the saved SIM is
        // valid or the recipient is a short code. Example: a first pick of "15551234567" on a SIM
        // without MMS goes straight to the conversation.
        boolean notTrying1v1 = UserSession.instance.groupChatEnabled
                && (referenceContact == null || referenceContact.getBestPhone().length() < 10 || isSelectedSimSupportsMms())
                && UserSession.isApiVersionFortyOnePlus();
        boolean notSavedSmsNumber = isSavedSimValid() || referenceContact == null || referenceContact.getBestPhone().length() < 10;

        if (notTrying1v1 && notSavedSmsNumber) return false;

        continueToConversation();
        return true;
    }

    /**
     * The chip appears only when a drawable arrives, so it is added after this returns. An empty
     * URL or a disabled avatar setting goes straight to the default avatar.
     */
    private void loadAvatar(Contact contact) {
        if (getContext() == null) return;
        if (contact.getAvatarUrl() == null || contact.getAvatarUrl().equals("") || !ImageLoader.isGravitarEnabled(getContext())) {
            loadDefaultAvatar(contact);
            return;
        }

        ImageLoader.load(
                new ImageLoader.ImageRequest(getContext())
                        .setUrl(contact.getAvatarUrl())
                        .setPlaceholderId(R.drawable.gravitar_default)
                        .setUseThumbnail(true)
                        .setDrawableListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                loadDefaultAvatar(contact);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .setDrawableTarget(new CustomTarget<Drawable>() {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                // no-op
                            }

                            @Override
                            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                                // A successful load delivers the drawable here, and it becomes the
                                // chip icon.
                                addContactChip(drawable, contact);
                            }
                        })
        );
    }



    /**
     * Skipped while detached. The close icon removes the chip from chipGroup first, then calls
     * removeContact to update both selection lists and the contact list.
     */
    private void addContactChip(Drawable drawable, Contact contact) {
        if (getContext() == null) return;
        Chip chip = new Chip(getContext());
        chip.setText(NumberFormatter.format(contact.getDisplayName()));
        chip.setChipBackgroundColorResource(R.color.light_grey_color);
        chip.setCloseIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        chip.setCloseIconVisible(true);
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chipGroup.removeView(chip);
                removeContact(contact);
            }
        });
        chip.setChipIcon(drawable);
        chipGroup.addView(chip);
    }
    /**
     * Takes ServerContact.otherContacts that have a non-empty best phone. It returns an empty list
     * when the session has no SMS numbers.
     */
    private ArrayList<Contact> getDeviceContacts() {
        ArrayList<Contact> contactList = new ArrayList<>();
        if(!hasSimList()){
            return contactList;
        }
        for (int i = 0; i < ServerContact.otherContacts.size(); i++) {
            Contact contact = ServerContact.otherContacts.get(i);
            if (!(contact.getBestPhone() == null || contact.getBestPhone().equals(""))) {
                contactList.add(contact);
            }
        }
        return contactList;
    }

    /**
     * Same filter over ServerContact.sharedContacts, also empty without SMS numbers.
     */
    private ArrayList<Contact> getServerContacts() {
        ArrayList<Contact> contactList = new ArrayList<>();
        if (!hasSimList()) {
            return contactList;
        }
        for (int i = 0; i < ServerContact.sharedContacts.size(); i++) {
            Contact contact = ServerContact.sharedContacts.get(i);
            if (!(contact.getBestPhone() == null || contact.getBestPhone().equals(""))) {
                contactList.add(contact);
            }
        }
        return contactList;
    }

    /**
     * With no SMS numbers it returns true, since there is nothing to check. An index out of range
     * gives false. Otherwise the number must support MMS and be on a supported MMS carrier.
     */
    private boolean isSimValid(int index) {
        ArrayList<AccountInfo> accounts = UserSession.instance.getAllSmsNumbers();
        if (accounts == null || UserSession.instance.getAllSmsNumbers().isEmpty()) {
            return true;
        } else {
            if (index < 0 || index >= UserSession.instance.getAllSmsNumbers().size()) {
                return false;
            }
            AccountInfo smsNumberAcc = UserSession.instance.getAllSmsNumbers().get(index);
            return smsNumberAcc.isMmsSupported() && UserSession.instance.isSupportedMmsCarrier(smsNumberAcc);
        }
    }

    /**
     * Clamps the saved index to 0 when it is out of range. It is called only where the SMS-number
     * list is known to be non-empty.
     */
    private String getSelectedSimLabel() {
        int index = PrefsHelper.getIntSafe(preferences, "Saved SMS Number", 0);
        if (index < 0 || index >= UserSession.instance.getAllSmsNumbers().size()) {
            index = 0;
        }
        AccountInfo defaultSim = UserSession.instance.getAllSmsNumbers().get(index);
        return NumberFormatter.format(defaultSim.getNumber());
    }

    /**
     * One CallIdHolder per SMS number, in the same order as getAllSmsNumbers(), which is the list
     * onIntValue indexes.
     */
    private ArrayList<CallIdHolder> buildSimItems(){
        ArrayList<CallIdHolder> callIdList = new ArrayList<>();
        if(UserSession.instance.getAllSmsNumbers()==null || UserSession.instance.getAllSmsNumbers().isEmpty()){
            return callIdList;
        }
        for(int i =0; i<UserSession.instance.getAllSmsNumbers().size();i++){
            callIdList.add(new CallIdHolder(UserSession.instance.getAllSmsNumbers().get(i).getNumber()));
        }
        return callIdList;
    }

    /**
     * Returns a copy of selectedContacts, possibly with one more entry, for the caller to assign.
     * A known contact for the number is added if it is not yet chosen. Otherwise a LocalContact is
     * built from the number and added unless a chosen contact's raw best phone equals it.
     */
    private ArrayList<Contact> addFilterContact(String filterNumber, boolean updateSelection){
        ArrayList<Contact> newSelection = new ArrayList<>(selectedContacts);
        if(filterNumber==null || filterNumber.length()==0){
            return newSelection;
        }
        if(ContactLookup.findByNumber(filterNumber)!=null && !selectedContacts.contains(ContactLookup.findByNumber(filterNumber))){
            newSelection.add(ContactLookup.findByNumber(filterNumber));
        }
        else {
            LocalContact contact = new LocalContact(filterNumber, null, null,
                    filterNumber, null, null, null, null,
                    null, null, null, null, "");
            if(!isAlreadySelected(filterNumber)){
                newSelection.add(contact);
            }
        }
        // With updateSelection the avatar chip is loaded for the last entry of the returned list.
        if(updateSelection){
            loadAvatar(newSelection.get(newSelection.size()-1));
        }
        return newSelection;
    }

    /**
     * Called after a SIM change. It empties both selection lists and shows the full merged list
     * again through the existing adapter.
     */
    private void resetSelection() {
        selectedContacts.clear();
        selectedNumbers.clear();

        selectedUsersView.setVisibility(View.GONE);
        searchBarCard.setVisibility(View.VISIBLE);
        sendSmsTitle.setText(R.string.send_sms);

        ArrayList<Contact> contacts;
        if (!UserSession.instance.chatSupported) {
            contacts = new ArrayList<>(listWithoutOwnNumber(ServerContact.contacts));
            contacts.addAll(serverContacts);
        } else {
            contacts = new ArrayList<>();
        }
        if (hasSimList()) {
            contacts.addAll(LocalContact.contacts);
        }
        contacts.addAll(deviceContacts);
        contacts.sort(new ContactComparator(1, true));
        contactAdapter.setContacts(contacts, true);
    }

    @Override
    public void onCoreUpdate(final Contact contact) {
        selectedUsersView.setVisibility(View.VISIBLE);
        filterEditText.setText("");
        Logger.debug("Contact clicked", contact.getBestPhone());

        if (!selectedContacts.contains(contact)) {
            selectedContacts.add(contact);
        }
        if (!selectedNumbers.contains(contact.getBestPhone())) {
            selectedNumbers.add(normalizeNumber(contact.getBestPhone()));
        }

        // For a short-code contact, only this user's server list is offered when chat is
        // unsupported and the contact is in it; otherwise the device contacts are offered.
        if (isShortCodeContact(contact)) {
            ArrayList<Contact> updatedList;
            if (!UserSession.instance.chatSupported && ServerContact.contacts.contains(contact)) {
                updatedList = listWithoutOwnNumber(ServerContact.contacts);
            } else {
                updatedList = new ArrayList<>(deviceContacts);
            }
            updatedList.remove(contact);
            updatedList.removeAll(selectedContacts);
            updatedList.sort(new ContactComparator(1, true));
            updateContactList(updatedList);
            isServerContactSelected = true;
            // Same rule as in refreshSelection: it continues right away unless group chat, API 41
            // or higher, and MMS or saved-SIM support all allow a group.
            boolean notTrying1v1 = UserSession.instance.groupChatEnabled
                    && (contact.getBestPhone().length() < 10 || isSelectedSimSupportsMms())
                    && UserSession.isApiVersionFortyOnePlus();
            boolean notSavedSmsNumber = isSavedSimValid() || contact.getBestPhone().length() < 10;

            if (!(notTrying1v1 && notSavedSmsNumber)) continueToConversation();
        } else {
            // For a phone contact, the list offers local and device contacts, plus shared server
            // contacts when chat is unsupported.
            ArrayList<Contact> updatedList = new ArrayList<>(LocalContact.contacts);
            updatedList.addAll(deviceContacts);
            if (!UserSession.instance.chatSupported) {
                updatedList.addAll(serverContacts);
            }
            updatedList.remove(contact);
            updatedList.removeAll(selectedContacts);
            updatedList.sort(new ContactComparator(1, true));
            updateContactList(updatedList);
            isServerContactSelected = false;
            // It continues right away when the selected SIM lacks MMS, group chat is off, the API
            // is below 41, or the saved SIM fails isSimValid. For example, with all checks passing
            // it stays open for more recipients.
            boolean notSavedSmsNumber = !isSelectedSimSupportsMms() || !UserSession.instance.groupChatEnabled || !UserSession.isApiVersionFortyOnePlus() || !isSavedSimValid();

            if (notSavedSmsNumber) continueToConversation();
        }
        // Runs even after continueToConversation has dismissed the sheet, and loadAvatar returns
        // early once the fragment is detached.
        loadAvatar(contact);
    }

    private boolean hasSimList() {
        return UserSession.instance.getAllSmsNumbers() != null && !UserSession.instance.getAllSmsNumbers().isEmpty();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before simIndex is read. The contact lists are cached
        // here once per fragment.
        preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        simIndex = PrefsHelper.getIntSafe(preferences, "Saved SMS Number", 0);
        deviceContacts = getDeviceContacts();
        serverContacts = getServerContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views, wires the Enter key, continue, close and new-number actions, sets up
        // the SIM box, fills the list, and may show the MMS warning.
        rootView = inflater.inflate(R.layout.fragment_new_chat, container, false);
        filterEditText = rootView.findViewById(R.id.new_chat_filter);
        filterNumberText = rootView.findViewById(R.id.new_chat_filter_number);
        sendSmsWithText = rootView.findViewById(R.id.send_sms_with);
        newNumberLayout = rootView.findViewById(R.id.new_chat_new_number_layout);
        sendSmsTitle = rootView.findViewById(R.id.send_sms_title);
        chipGroup = rootView.findViewById(R.id.chipGroup);
        ImageView cancelButton = rootView.findViewById(R.id.close_new_chat);
        ImageView continueToChatButton = rootView.findViewById(R.id.continue_new_chat);
        searchBarCard = rootView.findViewById(R.id.new_chat_searchbar);
        ImageView downArrow = rootView.findViewById(R.id.chat_message_list_down_arrow);

        // Enter adds the typed number as a recipient once it passes the same checks as the
        // new-number row. Returning false leaves the key event to the default handling.
        filterEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key events are not filtered by action, so both key down and key up reach this
                // code. The first clears the field, so the second finds it empty and does nothing.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(!filterEditText.getText().toString().equals("")){
                        String filterNumber = filterEditText.getText().toString().trim();
                        if (!isValidNumber(filterNumber) || isOwnNumber(filterNumber)) {
                            filterEditText.setText("");
                            showSnackbar(isOwnNumber(filterNumber) ? getString(R.string.cannot_add_own_number) : getString(R.string.invalid_number));
                            return false;
                        }
                        // The typed number becomes a recipient with an avatar chip.
                        // refreshSelection then decides whether to stay or to open the
                        // conversation.
                        selectedContacts = addFilterContact(filterNumber, true);
                        if(!selectedNumbers.contains(normalizeNumber(filterNumber))){
                            selectedNumbers.add(normalizeNumber(filterNumber));
                        }
                        refreshSelection();
                        filterEditText.setText("");
                    }
                    return false;
                }
                return false;
            }
        });


        continueToChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug("NewChatFrag", "onClick: Continue to convo");

                // If the typed text passes the checks and recipients already exist, the number is
                // added and refreshSelection may open the conversation itself. If no recipients
                // exist, the text stays in the field, and continueToConversation treats it as a
                // one-on-one. Example: typing "5551234567" with nothing chosen opens that
                // conversation.
                String filterNumber = filterEditText.getText().toString().trim();
                if (!filterNumber.equals("")) {
                    if (isValidNumber(filterNumber) && !isOwnNumber(filterNumber)) {
                        if (selectedContacts.size() > 0 && !filterNumber.equals("")) {
                            String number = filterEditText.getText().toString().trim();
                            selectedContacts = addFilterContact(number, false);
                            if (!selectedNumbers.contains(normalizeNumber(number))) {
                                selectedNumbers.add(normalizeNumber(number));
                            }
                            if (refreshSelection()) return;
                            filterEditText.setText("");
                        }
                        // dismiss runs before continueToConversation, which still reads the field
                        // and the selection lists.
                        dismiss();
                        continueToConversation();
                    } else {
                        filterEditText.setText("");
                        showSnackbar(isOwnNumber(filterNumber) ? getString(R.string.cannot_add_own_number) : getString(R.string.invalid_number));
                    }
                }
                else{
                    // With an empty field and no recipients, continueToConversation just dismisses
                    // again.
                    dismiss();
                    continueToConversation();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        newNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same checks as the Enter key. A failed number is cleared and explained
                // in a snackbar.
                String number = filterEditText.getText().toString().trim();
                if (isValidNumber(number) && !isOwnNumber(number)) {
                    selectedContacts = addFilterContact(number, true);
                    if (!selectedNumbers.contains(normalizeNumber(number))) {
                        selectedNumbers.add(normalizeNumber(number));
                    }
                    refreshSelection();
                    filterEditText.setText("");
                    return;
                }
                filterEditText.setText("");
                showSnackbar(isOwnNumber(number) ? getString(R.string.cannot_add_own_number) : getString(R.string.invalid_number));
            }
        });


        contactsRecyclerView = rootView.findViewById(R.id.all_users_rv);
        selectedUsersView = rootView.findViewById(R.id.selected_users_view);
        smsBoxLayout = rootView.findViewById(R.id.layout_sms_box);
        chipGroup = rootView.findViewById(R.id.chipGroup);
        // With no SMS numbers the SIM box is hidden. With one number it shows as a fixed label.
        // With several it opens the SIM selector and shows the arrow.
        if (UserSession.instance.getAllSmsNumbers() == null || UserSession.instance.getAllSmsNumbers().isEmpty()) {
            smsBoxLayout.setVisibility(View.GONE);
        } else {
            if (UserSession.instance.getAllSmsNumbers().size() == 1) {
                sendSmsWithText.setText(getString(R.string.sending_sms_using) + " " + getSelectedSimLabel());
                smsBoxLayout.setClickable(false);
                downArrow.setVisibility(View.INVISIBLE);
            } else {
                sendSmsWithText.setText(getString(R.string.sending_sms_using) + " " + getSelectedSimLabel());
                smsBoxLayout.setClickable(true);
                smsBoxLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSimSelector();
                    }
                });
                downArrow.setVisibility(View.VISIBLE);
            }

        }

        // The initial list: when chat is unsupported, this user's server contacts without their
        // own number plus shared contacts; then local contacts when SMS numbers exist; then device
        // contacts.
        ArrayList<Contact> contacts;
        if (!UserSession.instance.chatSupported) {
            contacts = new ArrayList<>(listWithoutOwnNumber(ServerContact.contacts));
            contacts.addAll(serverContacts);
        } else {
            contacts = new ArrayList<>();
        }
        if (hasSimList()) {
            contacts.addAll(LocalContact.contacts);
        }
        contacts.addAll(deviceContacts);
        contacts.sort(new ContactComparator(1, true));
        updateContactList(contacts);


        // Passes window focus changes to LinphoneService. onPause, onDestroy and onDismiss each
        // remove the listener again.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);

        // Warns as soon as the sheet opens if the saved SIM fails the MMS or carrier check.
        int savedSimIndex = PrefsHelper.getIntSafe(preferences, "Saved SMS Number", 0);
        if (!isSimValid(savedSimIndex)) {
            showGroupMmsWarning(true);
        }

        return rootView;
    }

    public void continueToConversation(){
        // Nothing chosen and nothing typed closes the sheet without opening anything.
        if(selectedContacts.size()==0 && filterEditText.getText().toString().trim().equals("")){
            dismiss();
            return;
        }
        Logger.debug("NewChatFrag","Is server contact"+isServerContactSelected);
        // Typed text is checked first. If no recipients exist, it opens a one-on-one with the raw
        // typed number. If recipients exist, it is added like any other pick and refreshSelection
        // decides what happens next.
        if (!filterEditText.getText().toString().trim().equals("")){
            String filterNumber = filterEditText.getText().toString().trim();
            Logger.debug("NewChatFrag", "continueToConversation: Number from filterText: " + filterNumber);
            if(!isValidNumber(filterNumber) || isOwnNumber(filterNumber)){
                filterEditText.setText("");
                showSnackbar(isOwnNumber(filterNumber) ? getString(R.string.cannot_add_own_number) : getString(R.string.invalid_number));
            }
            else{
                if(selectedContacts!=null && selectedContacts.size()==0){
                    selectedContacts = addFilterContact(filterNumber, false);
                    if(!selectedNumbers.contains(normalizeNumber(filterNumber))){
                        selectedNumbers.add(normalizeNumber(filterNumber));
                    }
                    dismiss();
                    ((LinphoneActivity)getActivity()).openConversation(filterNumber, null, buildSessionId(true));
                }
                else {
                    selectedContacts = addFilterContact(filterNumber, true);
                    if(!selectedNumbers.contains(normalizeNumber(filterNumber))){
                        selectedNumbers.add(normalizeNumber(filterNumber));
                    }
                    refreshSelection();
                }
            }
        }
        else if(selectedContacts.size()==1){
            Logger.debug("Continue to convo", selectedContacts.get(0).getDisplayName());
            dismiss();
            ((LinphoneActivity)getActivity()).openConversation(selectedNumbers.get(0), null, buildSessionId(true));
        }
        else{
            // Only selectedContacts is sorted; selectedNumbers keeps pick order. A server group
            // opens with the first number, and a phone group opens with the second.
            selectedContacts.sort(new ContactComparator(5, true));
            if (isServerContactSelected){
                dismiss();
                ((LinphoneActivity)getActivity()).openConversation(selectedNumbers.get(0), selectedNumbers, buildSessionId(false));
            }
            else{
                dismiss();
                ((LinphoneActivity)getActivity()).openConversation(selectedNumbers.get(1), selectedNumbers, buildSessionId(false));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean contactsInitialized = false;
        if(contactAdapter==null){
            if(serverContacts==null){
                serverContacts = getServerContacts();
            }
            if(deviceContacts==null){
                deviceContacts = getDeviceContacts();
            }
            contactsInitialized = true;
            ArrayList<Contact> currentList;
            if (!UserSession.instance.chatSupported) {
                currentList = new ArrayList<>(ServerContact.contacts);
                currentList.addAll(serverContacts);
            } else {
                currentList = new ArrayList<>();
            }
            if (hasSimList()) {
                currentList.addAll(LocalContact.contacts);
            }
            currentList.addAll(deviceContacts);
            currentList.sort(new ContactComparator(1, true));
            contactAdapter = new ContactAdapter2(currentList,this, true);
        }
        if(contactsInitialized){
            contactsRecyclerView.setHasFixedSize(true);
            contactsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            contactsRecyclerView.setAdapter(contactAdapter);
        }
        Logger.debug("NewChatFragment", "onResume");
        ((LinphoneActivity)getActivity()).newChatVisible = true;
        ((LinphoneActivity)getActivity()).invalidateOptionsMenu();
        // Reapplies keyboard resizing, the same mode set in onCreateDialog.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Asks the activity to refresh its UI once the sheet's view exists.
        super.onViewCreated(view, savedInstanceState);
        ((LinphoneActivity)getActivity()).updateUi();
    }

    @Override
    public void onPause() {
        // Removal is wrapped because rootView may be null, or its observer may no longer be alive.
        // Failures are only printed.
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
        ((LinphoneActivity) getActivity()).updateUi();
    }

    @Override
    public void onDestroy() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Creates the fragment with no arguments; all state is read from UserSession and preferences.
     */
    public static NewChatFragment newInstance() {
        return new NewChatFragment();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinphoneService.setWindowFocused(false);

        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
    /**
     * A field initializer, so it already exists when onCreateView registers it and when the
     * lifecycle methods remove it.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Logger.debug("NewChatFrag", "hasFocus: " + hasFocus);
            LinphoneService.setWindowFocused(hasFocus);
        }
    };

    @Override
    public void onIntValue(int value) {
        simIndex = value;
        preferences.edit().putInt("Saved SMS Number", value).apply();
        String selectedSimMessage = getString(R.string.sending_sms_using) + " " + NumberFormatter.format(UserSession.instance.getAllSmsNumbers().get(value).getNumber());
        sendSmsWithText.setText(selectedSimMessage);
        simSelectorDialog.dismiss();
        // Only MMS support is checked here, not the carrier check used by isSimValid.
        showGroupMmsWarning(!UserSession.instance.getAllSmsNumbers().get(value).isMmsSupported());
        // Clears all recipients, so later session ids and group checks use only the newly chosen
        // SIM.
        resetSelection();
    }
}
