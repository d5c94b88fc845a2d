/*
 * Shows one contact's details as a bottom sheet that opens expanded to the full screen height.
 * onCreate loads the contact from the fragment arguments. A phone contact is matched by display
 * name in LocalContact.contacts; any other contact is read as a server contact. onCreateView
 * builds one row per number, email, address, website, company, edit and delete entry. Each row
 * inflates the same item layout and is bound to its own UiState and to a shared ContactActions
 * listener, which places calls and opens chat, email, maps, websites, editing and deletion.
 * onResume reloads the contact when the static reloadRequested flag is set, then updates the
 * existing rows in place.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.redcloud.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;

import app.calls.AccountInfo;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.ServerContact;
import app.calls.UserSession;

import app.api.ApiManager;
import app.auth.NumberFormatter;
import app.auth.PrefsHelper;
import app.callhistory.CallHistoryFragment;
import app.data.convert.EventListener;
import app.data.convert.UiState;
import app.databinding.AbstractPresenceBinding;
import viewmodel.ContactViewModel;
import logging.Logger;
import messaging.CallManager;

/**
 * The sheet is its own EventListener. onEvent dismisses it, and the sheet passes itself to
 * ContactActions as that listener.
 */
public class ContactDetailsBottomSheet extends BottomSheetDialogFragment implements EventListener {


    /**
     * Holds the sheet that was last created or resumed. getInstance creates one lazily, and
     * onResume replaces it with the resuming sheet.
     */
    private static ContactDetailsBottomSheet instance;
    /**
     * Opened in onCreate. buildSessionId reads the saved SMS number index from it.
     */
    private SharedPreferences preferences;
    private ContactViewModel viewModel;

    /**
     * Each UiState backs one inflated row, and refreshLabels, updateNumbers and disableItem change
     * these states after binding instead of inflating new rows. Each field holds the latest state
     * of its kind, so with several emails, emailItem is the last one.
     */
    private UiState workNumberItem, cellNumberItem, homeNumberItem, emailItem, extensionItem,
            workAddressItem, homeAddressItem, websiteItem, companyItem, editItem, deleteItem;
    private Toolbar toolbar;
    private FloatingActionButton fab;
    private Contact contact;
    private View root;
    /**
     * Extension, phone and custom number rows go into numberlayout; email rows go into
     * emaillayout.
     */
    private LinearLayout numberlayout, emaillayout;
    /**
     * Each has-icon flag lets only the first row of its group carry the group icon. canEdit is
     * true only for contacts that are not phone contacts.
     */
    private boolean hasCallIconShown=false, hasEmailIconShown=false, hasAddressIconShown=false, canEdit;
    private ContactActions actions;
    /**
     * Holds the rows parsed from the display name, so they can all be hidden together when the
     * label changes.
     */
    private ArrayList<UiState> customItems = new ArrayList<>();
    /**
     * The parent passed to onCreateView, kept so that rows inflated later get its layout
     * parameters without being attached to it.
     */
    private ViewGroup container;
    /**
     * Checked and cleared in onResume. When true, the contact is loaded again from the arguments
     * before the old and new contacts are compared.
     */
    public static boolean reloadRequested;
    /**
     * Read from the "is_phone_contact" argument in onCreate. It decides how loadContact reads the
     * contact and sets canEdit.
     */
    private boolean isPhoneContact = false;


    /**
     * Adds one number row after the sheet is built, for a number that became non-empty: type 1 is
     * work, 2 is cell and 3 is home, and any other value adds nothing. Each case skips an empty
     * number and builds the row the same way the creation-time add methods do.
     */
    private void addPhoneNumber(int type) {
        AbstractPresenceBinding binding;
        switch (type){
            case 1:
                if (!"".equals(contact.getWorkNumber())) {
                    binding = DataBindingUtil.inflate(getLayoutInflater(),
                                    R.layout.item_contact_details_bottom_sheet, container, false);
                    binding.setListener(actions);
                    workNumberItem = new UiState();
                    // Every number row sets ringing. Outgoing is added only while UserSession
                    // reports that chat is enabled.
                    workNumberItem.setRinging(true);
                    if (UserSession.isChatEnabled()) {
                        workNumberItem.setOutgoing(true);
                    }
                    // The first number row in the sheet takes the call icon drawable, held in
                    // minValue, together with the video and audio flags. Later rows leave them
                    // unset.
                    if (!hasCallIconShown) {
                        hasCallIconShown = true;
                        workNumberItem.setVideo(true);
                        workNumberItem.setAudio(true);
                        workNumberItem.setMinValue(R.drawable.ic_call_white_36dp);
                    }
                    // The raw number goes through NumberFormatter for the title, and the subtitle
                    // names the number's kind.
                    workNumberItem.setTitle(NumberFormatter.format(contact.getWorkNumber()));
                    workNumberItem.setSubtitle(getResources().getString(R.string.work_number));
                    binding.setPresence(workNumberItem);
                    numberlayout.addView(binding.getRoot());
                }
                break;
            case 2:
                if(!"".equals(contact.getCellPhone())) {
                    binding = DataBindingUtil.inflate(getLayoutInflater(),
                            R.layout.item_contact_details_bottom_sheet, container, false);
                    cellNumberItem = new UiState();
                    binding.setListener(actions);
                    cellNumberItem.setRinging(true);
                    if (UserSession.isChatEnabled()) {
                        cellNumberItem.setOutgoing(true);
                    }
                    if (!hasCallIconShown) {
                        hasCallIconShown = true;
                        cellNumberItem.setVideo(true);
                        cellNumberItem.setAudio(true);
                        cellNumberItem.setMinValue(R.drawable.ic_call_white_36dp);
                    }
                    cellNumberItem.setTitle(NumberFormatter.format(contact.getCellPhone()));
                    cellNumberItem.setSubtitle(getResources().getString(R.string.cell_number));
                    binding.setPresence(cellNumberItem);
                    numberlayout.addView(binding.getRoot());
                }
                break;
            case 3:
                if (!"".equals(contact.getHomeNumber())) {
                    binding = DataBindingUtil.inflate(getLayoutInflater(),
                                    R.layout.item_contact_details_bottom_sheet, container, false);
                    homeNumberItem = new UiState();
                    binding.setListener(actions);
                    homeNumberItem.setRinging(true);
                    if (UserSession.isChatEnabled()) {
                        homeNumberItem.setOutgoing(true);
                    }
                    if (!hasCallIconShown) {
                        hasCallIconShown = true;
                        homeNumberItem.setVideo(true);
                        homeNumberItem.setAudio(true);
                        homeNumberItem.setMinValue(R.drawable.ic_call_white_36dp);
                    }
                    homeNumberItem.setTitle(NumberFormatter.format(contact.getHomeNumber()));
                    homeNumberItem.setSubtitle(getResources().getString(R.string.home_number));
                    binding.setPresence(homeNumberItem);
                    numberlayout.addView(binding.getRoot());
                }
                break;
        }
    }

    /**
     * Builds the cell number row while the sheet is first created. onCreateView calls it only for
     * a non-empty cell number, so unlike addPhoneNumber it does not check.
     */
    private void addCellNumber(LayoutInflater inflater) {
        AbstractPresenceBinding binding;
       // Inflated with attachToRoot false, so the row is added explicitly below and rows appear in
       // call order.
       binding = DataBindingUtil.inflate(inflater,
                        R.layout.item_contact_details_bottom_sheet, container, false);
        cellNumberItem = new UiState();
        binding.setListener(actions);
        cellNumberItem.setRinging(true);
        if (UserSession.isChatEnabled()) {
            cellNumberItem.setOutgoing(true);
        }
        if (!hasCallIconShown) {
            hasCallIconShown = true;
            cellNumberItem.setVideo(true);
            cellNumberItem.setAudio(true);
            cellNumberItem.setMinValue(R.drawable.ic_call_white_36dp);
        }
        cellNumberItem.setTitle(NumberFormatter.format(contact.getCellPhone()));
        cellNumberItem.setSubtitle(getResources().getString(R.string.cell_number));
        binding.setPresence(cellNumberItem);
        numberlayout.addView(binding.getRoot());
    }

    /**
     * Company row for phone contacts. The cast to LocalContact matches loadContact, which resolves
     * phone contacts through resolveContact, and onCreateView calls this only when canEdit is
     * false.
     */
    private void addCompanyItem(LayoutInflater inflater, LinearLayout layout) {
        // The extras divider becomes visible once an extras row exists.
        root.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
        AbstractPresenceBinding binding;
        companyItem = new UiState();
        binding = DataBindingUtil.inflate(inflater,
                        R.layout.item_contact_details_bottom_sheet, container, false);
        companyItem.setTitle(((LocalContact) contact).getCompanyName());
        // The company title is the subtitle when it is set; otherwise the generic company-name
        // label is used.
        if(!"".equals(((LocalContact) contact).getCompanyTitle())){
            companyItem.setSubtitle(((LocalContact)contact).getCompanyTitle());
        } else{
            companyItem.setSubtitle(getResources().getString(R.string.company_name));
        }

        binding.setPresence(companyItem) ;
        layout.addView(binding.getRoot());
    }

    /**
     * Parses numbers packed into the display name. Entries are split on ";" and each
     * "label:number" entry becomes a callable row. For "x;Office:5550001111;:5552223333", "x" is
     * skipped, the second entry gets label "Office", and the third has an empty label, so it gets
     * the default contact label.
     */
    private void addCustomNumbers(LayoutInflater inflater){
        ArrayList<String> entries = new ArrayList<>(Arrays.asList(contact.displayName.split(";")));
        String label;
        String number;
        AbstractPresenceBinding binding;
        UiState item;
        for(String s : entries ) {
            // An entry without ":", such as a plain name, has no number and is skipped.
            if(s.indexOf(":") < 0){
                continue;
            }
            // Only the first ":" splits label from number, so "a:b:c" gives label "a" and number
            // "b:c".
            label = s.substring(0, s.indexOf(":"));
            number = s.substring(s.indexOf(":") + 1);
            // An entry with nothing after ":" has no number and gets no row.
            if(number.equals("")){
                continue;
            }
            // The literal text "null" is treated as a missing label too.
            if(label.equals("") || label.equals("null")){
                label = getString(R.string.default_contact_label);
            }
            binding = DataBindingUtil.inflate(inflater,
                            R.layout.item_contact_details_bottom_sheet, container, false);
            item = new UiState();
            binding.setListener(actions);
            item.setRinging(true);
            if(UserSession.isChatEnabled()){
                item.setOutgoing(true);
            }

            if(!hasCallIconShown){
                hasCallIconShown = true;
                item.setVideo(true);
                item.setAudio(true);
                item.setMinValue(R.drawable.ic_call_white_36dp);
            }
            item.setTitle(NumberFormatter.format(number));
            item.setSubtitle(label);
            binding.setPresence(item);
            // Kept so that updateNumbers and contactChanged can hide all custom rows at once.
            customItems.add(item);
            numberlayout.addView(binding.getRoot());
        }
    }

    /**
     * Delete row, which onCreateView adds only for editable contacts whose sortPriority is -1. It
     * shows the display name and reveals the delete divider.
     */
    private void addDeleteItem(LayoutInflater inflater, LinearLayout layout){
        deleteItem = new UiState();
        AbstractPresenceBinding binding;
        binding = DataBindingUtil.inflate(inflater,
                        R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setListener(actions);
        // Action rows set connected and a progress value instead of ringing. The values by row
        // kind are 1 for email, 2 for address, 3 for website, 4 for edit and 5 for delete.
        deleteItem.setConnected(true);
        deleteItem.setProgress(5);
        root.findViewById(R.id.contact_details_delete_line).setVisibility(View.VISIBLE);
        deleteItem.setVideo(true);
        deleteItem.setAudio(true);
        deleteItem.setMinValue(R.drawable.baseline_delete_white_36);
        deleteItem.setTitle(getResources().getString(R.string.delete_contact));
        deleteItem.setSubtitle(contact.getDisplayName());
        binding.setPresence(deleteItem);
        layout.addView(binding.getRoot());
    }

    /**
     * Edit row for editable contacts. Its subtitle is the display name, which refreshLabels keeps
     * current after a reload.
     */
    private void addEditItem(LayoutInflater inflater, LinearLayout layout) {
        editItem = new UiState();
        AbstractPresenceBinding binding;
        binding = DataBindingUtil.inflate(inflater,
                        R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setListener(actions);
        editItem.setConnected(true);
        editItem.setProgress(4);
        root.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
        editItem.setVideo(true);
        editItem.setAudio(true);
        editItem.setMinValue(R.drawable.baseline_edit_white_36);
        editItem.setTitle(getResources().getString(R.string.edit_contact));
        editItem.setSubtitle(contact.getDisplayName());
        binding.setPresence(editItem);
        layout.addView(binding.getRoot());
    }

    /**
     * Adds one row per entry in contact.emails, and only the first row carries the email icon. An
     * empty entry still gets a row, but the row is hidden and the email divider becomes invisible.
     * A later non-empty entry makes the divider visible again, so the last entry decides.
     */
    private void addEmailItems(LayoutInflater inflater){
        for(int i=0; i<contact.emails.size(); i++){
            AbstractPresenceBinding binding;
            binding = DataBindingUtil.inflate(inflater,
                            R.layout.item_contact_details_bottom_sheet, container, false);
            emailItem = new UiState();
            binding.setListener(actions);
            emailItem.setProgress(1);
            emailItem.setConnected(true);
            binding.setListener(actions);
            if(!hasEmailIconShown){
                hasEmailIconShown = true;
                emailItem.setVideo(true);
                emailItem.setAudio(true);
                emailItem.setMinValue(R.drawable.baseline_email_white_36);
            }
            if(contact.emails.get(i).equals("")){
                emailItem.setVisible(false);
                root.findViewById(R.id.email_layout_line).setVisibility(View.INVISIBLE);
            } else {
                root.findViewById(R.id.email_layout_line).setVisibility(View.VISIBLE);
                emailItem.setTitle(contact.emails.get(i));
                emailItem.setSubtitle(getResources().getString(R.string.email));
            }

            binding.setPresence(emailItem);
            emaillayout.addView(binding.getRoot());
        }
    }

    /**
     * Extension row, always callable, with extra state taken from sortPriority and from the
     * flagged mark.
     */
    private void addExtensionItem(LayoutInflater inflater){
        AbstractPresenceBinding binding;
        binding = DataBindingUtil.inflate(inflater,
                        R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setListener(actions);
        extensionItem = new UiState();
        extensionItem.setRinging(true);
        if(UserSession.isChatEnabled()){
            extensionItem.setOutgoing(true);
        }
        if(!hasCallIconShown){
            hasCallIconShown = true;
            extensionItem.setVideo(true);
            extensionItem.setAudio(true);
            extensionItem.setMinValue(R.drawable.ic_call_white_36dp);
        }
        extensionItem.setTitle(NumberFormatter.format(contact.getExtension()));
        extensionItem.setSubtitle(getResources().getString(R.string.extension));
        // A negative sortPriority adds no state. Otherwise 0 and 2 are kept as maxValue and any
        // other value becomes 1, so 5 yields 1; recording and muted are then both set.
        if (!(contact.sortPriority < 0)) {
            switch (contact.sortPriority){
                case 0:
                    extensionItem.setMaxValue(0);
                    break;
                case 2:
                    extensionItem.setMaxValue(2);
                    break;
                default:
                    extensionItem.setMaxValue(1);
                    break;
            }
            extensionItem.setRecording(true);
            extensionItem.setMuted(true);
        }
        // Flagged contacts also set hold and speaker on the same row.
        if(contact.isFlagged()){
            extensionItem.setHold(true);
            extensionItem.setSpeaker(true);
        }

        binding.setPresence(extensionItem);
        numberlayout.addView(binding.getRoot());
    }

    /**
     * Home address row for phone contacts. The first address row in the sheet reveals the address
     * divider and carries the place icon.
     */
    private void addHomeAddress(LayoutInflater inflater, LinearLayout layout){
       AbstractPresenceBinding binding;
       homeAddressItem = new UiState();
       binding = DataBindingUtil.inflate(inflater,
                        R.layout.item_contact_details_bottom_sheet, container, false);
       binding.setListener(actions);
       homeAddressItem.setProgress(2);
       if(!hasAddressIconShown){
           hasAddressIconShown = true;
           root.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
           homeAddressItem.setVideo(true);
           homeAddressItem.setAudio(true);
           homeAddressItem.setMinValue(R.drawable.baseline_place_white_36);
       }
       homeAddressItem.setTitle(((LocalContact)contact).getHomeAddress());
       homeAddressItem.setSubtitle(getResources().getString(R.string.home_address));

       binding.setPresence(homeAddressItem);
       layout.addView(binding.getRoot());
    }

    /**
     * Home number row built at creation time, only for a non-empty home number.
     */
    private void addHomeNumber(LayoutInflater inflater){
        AbstractPresenceBinding binding;
        binding = DataBindingUtil.inflate(inflater,
                        R.layout.item_contact_details_bottom_sheet, container, false);
        homeNumberItem = new UiState();
        binding.setListener(actions);
        homeNumberItem.setRinging(true);
        if(UserSession.isChatEnabled()) {
            homeNumberItem.setOutgoing(true);
        }
        if(!hasCallIconShown){
            hasCallIconShown = true;
            homeNumberItem.setVideo(true);
            homeNumberItem.setAudio(true);
            homeNumberItem.setMinValue(R.drawable.ic_call_white_36dp);
        }
        homeNumberItem.setTitle(NumberFormatter.format(contact.getHomeNumber()));
        homeNumberItem.setSubtitle(getResources().getString(R.string.home_number));
        binding.setPresence(homeNumberItem);
        numberlayout.addView(binding.getRoot());
    }

    /**
     * Adds one row per entry in the LocalContact emails2 list, shown under the website label with
     * progress 3. The web divider is made visible on each pass.
     */
    private void addWebsites(LayoutInflater inflater, LinearLayout layout){
        for(int i=0; i<((LocalContact)contact).emails2.size(); i++){
            AbstractPresenceBinding binding;
            root.findViewById(R.id.contact_details_web_line).setVisibility(View.VISIBLE);
            websiteItem = new UiState();
            binding = DataBindingUtil.inflate(inflater,
                            R.layout.item_contact_details_bottom_sheet, container, false);
            binding.setListener(actions);
            websiteItem.setConnected(true);
            websiteItem.setProgress(3);
            websiteItem.setTitle(((LocalContact)contact).emails2.get(i));
            websiteItem.setSubtitle(getResources().getString(R.string.any_website));

            binding.setPresence(websiteItem);
            layout.addView(binding.getRoot());
        }
    }

    /**
     * Work address row. When both addresses exist, onCreateView adds this one first, so it takes
     * the place icon and the divider.
     */
    private void addWorkAddress(LayoutInflater inflater, LinearLayout layout){
        AbstractPresenceBinding binding;
        workAddressItem = new UiState();
        binding = DataBindingUtil.inflate(inflater,
                        R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setListener(actions);
        workAddressItem.setConnected(true);
        workAddressItem.setProgress(2);
        if(!hasAddressIconShown){
            hasAddressIconShown = true;
            root.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
            workAddressItem.setVideo(true);
            workAddressItem.setAudio(true);
            workAddressItem.setMinValue(R.drawable.baseline_place_white_36);
        }
        workAddressItem.setTitle(((LocalContact)contact).getWorkAddress());
        workAddressItem.setSubtitle(getResources().getString(R.string.work_address));

        binding.setPresence(workAddressItem);
        layout.addView(binding.getRoot());
    }

    /**
     * Work number row built at creation time. It is added after the extension row, so on first
     * build it takes the call icon only when the contact has no extension.
     */
    private void addWorkNumber(LayoutInflater inflater){
        AbstractPresenceBinding binding;
        binding = DataBindingUtil.inflate(inflater,
                        R.layout.item_contact_details_bottom_sheet, container, false);
        binding.setListener(actions);
        workNumberItem = new UiState();
        workNumberItem.setRinging(true);
        if(UserSession.isChatEnabled()){
            workNumberItem.setOutgoing(true);
        }
        if(!hasCallIconShown){
            hasCallIconShown = true;
            workNumberItem.setVideo(true);
            workNumberItem.setAudio(true);
            workNumberItem.setMinValue(R.drawable.ic_call_white_36dp);
        }
        workNumberItem.setTitle(NumberFormatter.format(contact.getWorkNumber()));
        workNumberItem.setSubtitle(getResources().getString(R.string.work_number));
        binding.setPresence(workNumberItem);
        numberlayout.addView(binding.getRoot());
    }

    /**
     * Compares the contact before and after a reload. It returns false when either contact is
     * null. It returns true when the extension, any number, any same-position email or the display
     * name differs, comparing each field only where both sides are non-null. When the display
     * names match, it updates rows in place instead: it adds rows for cell or home numbers that
     * became non-empty, hides rows whose number became empty, and hides the custom rows unless
     * both contacts are LocalContact with equal labels. It then returns false, so refreshContact
     * does not run.
     */
    private boolean contactChanged(Contact oldContact, Contact newContact){
        if(oldContact == null) { return false; }
        if(newContact == null) {
            return false;
        }
        if(oldContact.getExtension() != null && newContact.getExtension() != null && !oldContact.getExtension().equals(newContact.getExtension())){
            return true;
        }
        if(oldContact.getWorkNumber() != null && newContact.getWorkNumber() != null && !oldContact.getWorkNumber().equals(newContact.getWorkNumber())){
            return true;
        }
        if(oldContact.getCellPhone()!= null && newContact.getCellPhone() != null && !oldContact.getCellPhone().equals(newContact.getCellPhone())){
            return true;
        }
        if(oldContact.getHomeNumber() != null && newContact.getHomeNumber() != null && !oldContact.getHomeNumber().equals(newContact.getHomeNumber())){
            return true;
        }
        // A different email count is reported before the per-position loop, so the loop indexes
        // both lists within range.
        if(oldContact.emails.size() != newContact.emails.size()){
            return true;
        }
        for(int i=0; i<newContact.getEmails().size(); i++){
            if(oldContact.getEmails().get(i) != null && newContact.getEmails().get(i) != null && !oldContact.getEmails().get(i).equals(newContact.getEmails().get(i))){
                return true;
            }
        }

        if(oldContact.getDisplayName() != null && newContact.getDisplayName() != null){
            if(!oldContact.getDisplayName().equals(newContact.getDisplayName())){
                return true;
            } else{
                if(oldContact.getCellPhone().equals("") && !newContact.getCellPhone().equals("")){
                    addPhoneNumber(2);
                }
                if(oldContact.getHomeNumber().equals("") && !newContact.getHomeNumber().equals("")){
                    addPhoneNumber(3);
                }
                if(!oldContact.getWorkNumber().equals("") && newContact.getWorkNumber().equals("")){
                    disableItem(workNumberItem);
                }
                if(!oldContact.getCellPhone().equals("") && newContact.getCellPhone().equals("")){
                    disableItem(cellNumberItem);
                }
                if(!oldContact.getHomeNumber().equals("") && newContact.getHomeNumber().equals("")){
                    disableItem(homeNumberItem);
                }
                if(!(oldContact instanceof LocalContact) || !(newContact instanceof LocalContact)
                        || !((LocalContact) oldContact).label.equals(((LocalContact) newContact).label)){
                    for(UiState state : customItems){
                        disableItem(state);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds the first entry in LocalContact.contacts with the same display name as the given
     * contact, so a reloaded phone contact reflects the list's current data. If the list changes
     * while it is being iterated, the search stops. In that case, as when nothing matches, the
     * given contact is returned cast to LocalContact.
     */
    private LocalContact resolveContact(Contact lookUpContact){
        try {
            for (Contact newContact : LocalContact.contacts) {
                if (newContact.getDisplayName().equals(lookUpContact.getDisplayName())){
                    return (LocalContact) newContact;
                }
            }
        } catch(ConcurrentModificationException e){
            e.printStackTrace();
        }
        return (LocalContact) lookUpContact;
    }

    /**
     * Hides the row bound to the state. A null state, meaning that row was never created, is
     * ignored.
     */
    private void disableItem(UiState uistate){
        if(uistate != null) {
            uistate.setVisible(false);
        }
    }

    /**
     * Creates a sheet on the first call; after that it returns whichever sheet onResume stored
     * last.
     */
    public static ContactDetailsBottomSheet getInstance(){
        if(instance == null){
            instance = new ContactDetailsBottomSheet();
        }
        return instance;
    }

    /**
     * Reached through ContactActions.startCall, so placing a call closes the sheet.
     */
    @Override
    public void onEvent() {
        dismiss();
    }

    /**
     * Returns the display height in pixels from the default display. The fragment's context must
     * be an Activity, or the cast throws.
     */
    private int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
    /**
     * Treats a string as a phone number when the part before any "@" has at least ten characters.
     * "5550001111@host" becomes "5550001111", which has length 10 and returns true; "201" returns
     * false, and so do null and "".
     */
    private boolean isValidPhone(String content){
        if(content == null || content.equals("")) {return false;}
        if(content.contains("@")){
            content = content.substring(0, content.indexOf("@"));
        }
        if(content.length() >= 10){
            return true;
        } else{
            return false;
        }
    }
    // Participant identifiers are sorted and concatenated, then hashed into the chat session id
    private String buildSessionId(String peer){
        String preSession = "";
        ArrayList<String> preArray = new ArrayList<>();
        // For a non-phone peer, the list holds the domain, the user's address and the peer's
        // address. With domain "d", user "u" and peer "201", the sorted order is "201@d", "d",
        // "u@d", joined as "201@ddu@d".
        if(!isValidPhone(peer)){
            preArray.add(UserSession.getDomain());
            preArray.add(UserSession.getUserId() + "@" + UserSession.getDomain());
            preArray.add(peer + "@" + UserSession.getDomain());
        } else {
            AccountInfo accountToGetRoutingTypeFrom = null;
            if(UserSession.instance.getAllSmsNumbers() != null && !UserSession.instance.getAllSmsNumbers().isEmpty()) {
                // The SMS account is picked by the index saved under "Saved SMS Number", 0 by
                // default. That index must lie within the list of SMS numbers.
                accountToGetRoutingTypeFrom = UserSession.instance.getAllSmsNumbers().get(PrefsHelper.getIntSafe(preferences, "Saved SMS Number", 0));
            }
            // A ten-digit number gets a leading "1", so "5550001111" becomes "15550001111"; other
            // lengths stay as given. The list then holds the peer, the SMS number if one was
            // found, the user's address and the domain.
            peer = peer.length() == 10 ? "1" + peer : peer;
            preArray.add(peer);
            if(accountToGetRoutingTypeFrom != null){
                preArray.add(accountToGetRoutingTypeFrom.getNumber());
            }
            preArray.add(UserSession.getUserId() + "@" + UserSession.getDomain());
            preArray.add(UserSession.getDomain());
        }
        // Natural string order makes the id depend only on the set of entries, not on the order
        // they were added.
        Collections.sort(preArray, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        for (int i = 0; i < preArray.size(); i++) {
            preSession += preArray.get(i);
        }

        // Commas are removed from the joined string before it is hashed to hex.
        preSession = preSession.replaceAll(",", "");
        Logger.debug("Session id before hash", preSession);
        return ApiManager.hashToHex(preSession);
    }

    /**
     * Reads the "contact" argument. A phone contact is replaced by the entry that resolveContact
     * finds and is not editable. Any other contact is cast to ServerContact and can be edited.
     */
    private void loadContact(){
        Contact contact;
        canEdit = !isPhoneContact;
        if(isPhoneContact){
            contact = (Contact)getArguments().getSerializable("contact");
            contact = resolveContact(contact);
        } else{
            contact = (ServerContact)getArguments().getSerializable("contact");
        }

        this.contact = contact;
        // A missing contact shows an error and closes the sheet. viewModel.setContact below still
        // runs, with null.
        if(contact==null){
            ((LinphoneActivity)getActivity()).showMessage(getString(R.string.error_retrieving_contact), Snackbar.LENGTH_LONG);
            setShowsDialog(false);
            dismiss();
        }
        viewModel.setContact(this.contact);
    }

    /**
     * Makes the sheet as tall as the screen, opens it expanded and turns off hiding. It relies on
     * the Material bottom sheet container id; if that view is absent, nothing changes.
     */
    private void expandSheet(BottomSheetDialog dialog){
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if(bottomSheet != null){
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            behavior.setHideable(false);
            int windowHeight = getScreenHeight();
            if(layoutParams != null){
                layoutParams.height = windowHeight;
            }
            // The layout params are set again so that the new height takes effect.
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The sheet container exists only once the dialog is shown, so expansion runs in the show
        // listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                expandSheet((BottomSheetDialog) dialog);
            }
        });
        return dialog;
    }
    /*  VIEW OVERRIDES*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The view model must exist before loadContact, which passes the contact to it.
        viewModel = new ViewModelProvider(this).get(ContactViewModel.class);
        preferences = this.getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        // Must be read before loadContact, which uses it to choose the contact type and canEdit.
        isPhoneContact = getArguments().getBoolean("is_phone_contact");
        loadContact();
        // Created here, before onCreateView binds it to every row.
        actions = new ContactActions(getContext(), this);
        viewModel.setContact(contact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that addPhoneNumber and updateEmails can inflate rows later with the same
        // parent.
        this.container = container;
        root = inflater.inflate(R.layout.fragment_contact_details_bottom_sheet, container, false);
        numberlayout = root.findViewById(R.id.contact_details_number_layout);
        emaillayout = root.findViewById(R.id.contact_details_email_layout);
        LinearLayout addressLayout = root.findViewById(R.id.contact_details_address_layout);
        LinearLayout webLayout = root.findViewById(R.id.contact_details_web_layout);
        LinearLayout extrasLayout = root.findViewById(R.id.contact_details_extras_layout);
        LinearLayout deleteLayout = root.findViewById(R.id.contact_details_delete_layout);
        // The star button lives in the activity layout, not in this sheet, so it may be null. Its
        // visibility is managed here, in onResume and in the ContactActions methods.
        fab = getActivity().findViewById(R.id.contact_details_fab);
        toolbar = root.findViewById(R.id.toolbar);

        // The button is shown only for editable contacts and is hidden again when there is no
        // contact. Its icon reflects whether the contact is starred.
        if(canEdit && fab != null) {
            fab.setVisibility(View.VISIBLE);
            fab.bringToFront();
        } else if(fab != null){
            fab.setVisibility(View.GONE);
        }
        if(contact != null && fab != null){
            if(contact.starred){
                fab.setImageResource(R.drawable.ic_star_white_24dp);
            } else {
                fab.setImageResource(R.drawable.ic_star_border_white_24dp);
            }
        } else if(fab != null){
            fab.setVisibility(View.GONE);
        }
        if(fab != null) {
            // Toggles the starred state by editing the comma-separated groups string, then sends
            // the contact as an update. The ServerContact cast matches loadContact, because the
            // button is visible only for editable contacts, and those are loaded as ServerContact.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> list = new ArrayList<>();
                    // Splitting on "," keeps surrounding spaces, which is why entries are compared
                    // after trim.
                    list.addAll(Arrays.asList(contact.groups.split(",")));
                    // Unstarring removes "fav" and makes sure "ext" is present. Groups "fav"
                    // become an empty list, then "ext" is added and stored as "ext".
                    if (contact.starred) {
                        boolean done = false;
                        contact.starred = false;
                        fab.setImageResource(R.drawable.ic_star_border_white_24dp);
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).trim().equals("fav")) {
                                list.remove(i);
                            }
                        }
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).trim().equals("ext")) {
                                done = true;
                            }
                        }
                        if (!done) {
                            list.add("ext");
                        }
                        if (list.size() > 0) {
                            // List toString gives "[a, b]", and dropping the brackets stores "a,
                            // b".
                            contact.setGroups(list.toString().substring(1, list.toString().length() - 1));
                        }
                    } else {
                        contact.starred = true;
                        fab.setImageResource(R.drawable.ic_star_white_24dp);
                        // Starring appends "fav": groups "ext" become "[ext, fav]", stored as
                        // "ext, fav".
                        list.add("fav");
                        contact.setGroups(list.toString().substring(1, list.toString().length() - 1));
                    }
                    ServerContact.updateContact(getContext(), "update", (ServerContact) contact, "");
                }
            });
        }
        // Number rows are added in a fixed order: extension, work, cell, home, then custom
        // numbers. The first number row present therefore carries the call icon, and emails follow
        // with their own icon flag.
        if(contact != null){
            if(!"".equals(contact.getExtension())){
                addExtensionItem(inflater);
            }
            if(!"".equals(contact.getWorkNumber())) {
                addWorkNumber(inflater);
            }
            if(!"".equals(contact.getCellPhone())) {
                addCellNumber(inflater);
            }
            if(!"".equals(contact.getHomeNumber())){
                addHomeNumber(inflater);
            }
            if(contact != null && !contact.displayName.isEmpty()) {
                addCustomNumbers(inflater);
            }
            if(contact.emails != null && contact.emails.size()>0){
                addEmailItems(inflater);
            }

            // Addresses, websites and company are shown only for phone contacts, which are
            // LocalContact instances.
            if(!canEdit) {
                if (!"".equals(((LocalContact) contact).getWorkAddress())) {
                    addWorkAddress(inflater, addressLayout);
                }
                if (!"".equals(((LocalContact) contact).getHomeAddress())) {
                    addHomeAddress(inflater, addressLayout);
                }
                if(((LocalContact)contact).emails2 != null && ((LocalContact) contact).emails2.size()>0){
                    addWebsites(inflater, webLayout);
                }
                if (!"".equals(((LocalContact) contact).getCompanyName())) {
                    addCompanyItem(inflater, extrasLayout);
                }
            }
            if(canEdit){
                addEditItem(inflater, extrasLayout);
            }
            // Delete is offered only for editable contacts with sortPriority -1.
            if(canEdit && contact.sortPriority == -1){
                addDeleteItem(inflater, deleteLayout);
            }
        }
        if(contact != null) {
            toolbar.setTitle(NumberFormatter.format(contact.getDisplayName()));
        }
        // Window focus changes of the sheet are forwarded to LinphoneService through
        // focusListener. onPause, onDismiss and onDestroy remove it.
        root.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        return root;
    }

    @Override
    public void onDestroy() {
        // root is null if onCreateView never ran, so the removal sits in a try block and failures
        // are only logged.
        try {
            root.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        // The star button belongs to the activity, so it is hidden when the sheet is destroyed.
        if(fab != null){
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        try {
            root.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The window is reported unfocused, since the listener no longer forwards changes after it
        // is removed.
        LinphoneService.setWindowFocused(false);
        super.onDismiss(dialogInterface);
        FragmentActivity activity = getActivity();
        // An activity that listens for dismissals is told as well, with the same dialog.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialogInterface);
        }
    }

    @Override
    public void onPause() {
        // The focus listener is removed while the sheet is paused. Failures, including a null
        // root, are only logged.
        try {
            root.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // This sheet becomes the one that getInstance returns.
        instance = this;
        Logger.debug("ContactDetailsFragment", "onResume: ");
        // The contact from before any reload is kept for the comparison below.
        Contact oldContact = contact;
        if(reloadRequested){
            loadContact();
        }
        reloadRequested = false;
        // refreshContact updates labels, numbers and emails only when contactChanged reports a
        // difference.
        if(contactChanged(oldContact, contact)){
            refreshContact(oldContact);
        }
        // Failures here, such as an activity that is not a LinphoneActivity or that has no action
        // bar, are logged and ignored. The title is the formatted display name.
        try{
            ((LinphoneActivity)getActivity()).getSupportActionBar().show();
            ((LinphoneActivity)getActivity()).getSupportActionBar().setTitle(NumberFormatter.format(contact.getDisplayName()));
            ((LinphoneActivity)getActivity()).setNavigationVisible(false);
        } catch(Exception e){
            e.printStackTrace();
        }
        // The activity's navigation spinner is hidden while the sheet is shown.
        Spinner spinner = getActivity().findViewById(R.id.nav_spinner);
        if(spinner != null){
            spinner.setVisibility(View.GONE);
        }
        // Clearing these flags lets the next email or number rows added by later updates carry
        // their group icon.
        hasEmailIconShown = false;
        hasCallIconShown = false;
        if(canEdit && fab != null) {
            fab.setVisibility(View.VISIBLE);
            fab.bringToFront();
        } else if(fab != null){
            fab.setVisibility(View.GONE);
        }
        super.onResume();
    }

  /*  CONTACTACTIONS*/

    public class ContactActions {
        /**
         * Receives onEvent after a call is placed; this sheet passes itself as the listener.
         */
        final EventListener listener;
        public ContactActions(Context context, EventListener listener) {
            this.listener = listener;
        }

        /**
         * Removes the contact from the three ServerContact lists and sends a delete request on
         * LinphoneActivity's executor, off the UI thread. The confirmation dialog is closed and
         * the star button hidden right away, before the task finishes.
         */
        private void deleteContact(Dialog dialog, View view){
            LinphoneActivity.executor.submit(new Runnable() {
                private void showDeleted(){
                    ((LinphoneActivity)getActivity()).showMessage(getString(R.string.contact_deleted), Snackbar.LENGTH_LONG);
                    getActivity().onBackPressed();
                }
                @Override
                public void run() {
                    ServerContact.otherContacts.remove(contact);
                    ServerContact.contacts.remove(contact);
                    ServerContact.sharedContacts.remove(contact);
                    ServerContact.updateContact(getContext(), "delete",(ServerContact) contact, "notUpdating");
                    // The call history is reset, when its fragment exists, so that it reflects the
                    // removal.
                    CallHistoryFragment fragment = CallHistoryFragment.instance;
                    if(fragment != null){
                        fragment.resetCallHistory();
                    }
                    // The snackbar and back navigation must run on the UI thread, and only while
                    // the fragment is still attached to an activity.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> showDeleted());
                    }
                }
            });
            fab.setVisibility(View.GONE);
            dialog.dismiss();
        }
        /**
         * Opens a map search for the destination through a geo URI with a query parameter, limited
         * to one maps app package. If no activity handles the intent, startActivity throws.
         */
        public void openMap(String destination){
            if(fab != null) fab.setVisibility(View.GONE);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse("geo:0,0?q=" + destination));
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        }
        /**
         * Outside LinphoneActivity, the main screen is launched with the peer as an extra and
         * CallActivity.openedMainScreen set. Inside it, the conversation opens directly with the
         * id from buildSessionId.
         */
        public void openChat(String peer){
            if(fab != null) fab.setVisibility(View.GONE);

            if(getActivity() == null || !(getActivity() instanceof LinphoneActivity)){
                CallActivity.openedMainScreen = true;
                Intent intent = new Intent(getContext(), LinphoneActivity.class);
                intent.putExtra("display_chat_from_call", peer);
                startActivity(intent);
            } else{
                ((LinphoneActivity)getActivity()).openConversation(peer, null, buildSessionId(peer));
            }
        }
        /**
         * Shows a custom confirmation dialog with a transparent window background. Accept runs
         * deleteContact, and cancel only closes the dialog.
         */
        public void promptDelete(){
            Logger.info("ContactDetailsFragment", "Prompting to Delete Contact");
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.custom_alert_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextView)dialog.findViewById(R.id.dialog_title)).setText(R.string.delete_contact);
            ((TextView)dialog.findViewById(R.id.dialog_message)).setText(R.string.delete_contact_message);
            ((TextView)dialog.findViewById(R.id.dialog_accept)).setText(R.string.delete);
            dialog.findViewById(R.id.dialog_accept).setOnClickListener((v) -> deleteContact(dialog, v));
            dialog.findViewById(R.id.dialog_cancel).setOnClickListener((v) -> dismissDialog(dialog, v));
            dialog.show();
        }
        /**
         * The listener is told after a call is placed; in this sheet that calls dismiss().
         */
        public void startCall(String number){
            CallManager.getInstance().placeCall(number, number, false);
            if (listener != null) {
                listener.onEvent();
            }
        }
        /**
         * Hands editing to LinphoneActivity under the "edit_contact_from_call" action. The intent
         * carries the serialized contact, its best phone number and a validity flag.
         */
        public void editContact(){
            if(fab != null) fab.setVisibility(View.GONE);
            Logger.debug("ContactDetailsFragment", "Editing Contact");
            CallActivity.openedMainScreen = true;
            Intent intent = new Intent(getContext(), LinphoneActivity.class);
            intent.setAction("edit_contact_from_call");
            intent.putExtra("contact", (Serializable) contact);
            intent.putExtra("contact_number", contact.getBestPhone());
            intent.putExtra("Is valid contact", true);
            startActivity(intent);
        }
        /**
         * Opens a compose screen through a mailto URI built from the address.
         */
        public void sendEmail(String email){
            if(fab != null) fab.setVisibility(View.GONE);
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",email, null));
            startActivity(emailIntent);
        }
        public void openWebsite(String website){
            if(fab != null) fab.setVisibility(View.GONE);
            if(!(website.startsWith("http://") || website.startsWith("https://"))){
                if(!(website.startsWith("http://") || website.startsWith("https://"))){
                    website = "http://" + website;
                }else{
                    website = "http://www." + website;
                }
            }
            Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
            startActivity(websiteIntent);
        }


        /**
         * Cancel handler for promptDelete; it only closes the dialog.
         */
        private static void dismissDialog(Dialog dialog, View view) {
            dialog.dismiss();
        }
    }

    /*  FOCUSLISTENER  */

    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener =
            new ViewTreeObserver.OnWindowFocusChangeListener() {
                // Forwards each focus change of the sheet's window to LinphoneService. onDismiss
                // reports false itself once the listener is removed.
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    Logger.debug("ContactDetailsFragment", "hasFocus: " + hasFocus);
                    LinphoneService.setWindowFocused(hasFocus);
                }
            };


    /**
     * After a reload, sets the edit and delete row subtitles to the current display name. The
     * delete row is updated only for editable contacts with sortPriority -1.
     */
    private void refreshLabels(){
        if(contact != null) {
            if (canEdit && contact.sortPriority == -1) {
                if (deleteItem != null && deleteItem != null) {
                    deleteItem.setSubtitle(contact.getDisplayName());
                }
            }
            if(editItem != null){
                editItem.setSubtitle(contact.getDisplayName());
            }
        }
    }
    /**
     * Rows are added or hidden only when the count of numbers, or which numbers are filled,
     * changed; the titles below are always refreshed.
     */
    private void updateNumbers(Contact oldContact){
        if(oldContact.countNumbers() != contact.countNumbers()
                || oldContact.getWorkNumber().equals("") != contact.getWorkNumber().equals("")
                || oldContact.getCellPhone().equals("") != contact.getCellPhone().equals("")
                || oldContact.getHomeNumber().equals("") != contact.getHomeNumber().equals("")){
            // Numbers that became filled get new rows through addPhoneNumber. Numbers that became
            // empty have their rows hidden, and the views stay in the layout.
            if(oldContact.getWorkNumber().equals("") && !contact.getWorkNumber().equals("")){
                addPhoneNumber(1);
            }
            if(oldContact.getCellPhone().equals("") && !contact.getCellPhone().equals("")){
                addPhoneNumber(2);
            }
            if(oldContact.getHomeNumber().equals("") && !contact.getHomeNumber().equals("")){
                addPhoneNumber(3);
            }
            if(!oldContact.getWorkNumber().equals("") && contact.getWorkNumber().equals("")){
                disableItem(workNumberItem);
            }
            if(!oldContact.getCellPhone().equals("") && contact.getCellPhone().equals("")){
                disableItem(cellNumberItem);
            }
            if(!oldContact.getHomeNumber().equals("") && contact.getHomeNumber().equals("")){
                disableItem(homeNumberItem);
            }
            // Custom rows are all hidden unless both contacts are LocalContact with equal labels;
            // they are not rebuilt here.
            if(!(oldContact instanceof LocalContact) || !(contact instanceof LocalContact)
                    || !((LocalContact) oldContact).label.equals(((LocalContact) contact).label)){
                for(UiState state : customItems){
                    disableItem(state);
                }
            }
        }
        // Each non-empty number needs its row state to exist, created either at build time or just
        // above by addPhoneNumber.
        if(!"".equals(contact.getWorkNumber())){
            workNumberItem.setTitle(NumberFormatter.format(contact.getWorkNumber()));
            workNumberItem.setSubtitle(getResources().getString(R.string.work_number));
        }
        if(!"".equals(contact.getCellPhone())){
            cellNumberItem.setTitle(NumberFormatter.format(contact.getCellPhone()));
            cellNumberItem.setSubtitle(getResources().getString(R.string.cell_number));
        }
        if(!"".equals(contact.getHomeNumber())){
            homeNumberItem.setTitle(NumberFormatter.format(contact.getHomeNumber()));
            homeNumberItem.setSubtitle(getResources().getString(R.string.home_number));
        }

    }
    /**
     * Rebuilds every email row from the reloaded contact. The layout is emptied, one row is
     * inflated per email, the first row gets the icon, and entries that are blank after trimming
     * are hidden.
     */
    private void updateEmails(Contact oldContact){
        ArrayList<String> oldEmails = oldContact.getEmails() != null ? oldContact.getEmails() : new ArrayList<>();
        ArrayList<String> newEmails = contact.getEmails() != null ? contact.getEmails() : new ArrayList<>();

        // The divider is shown when there were no emails before and hidden when none remain.
        if(oldEmails.size() == 0){
            root.findViewById(R.id.email_layout_line).setVisibility(View.VISIBLE);
        }else if (newEmails.size() == 0){
            root.findViewById(R.id.email_layout_line).setVisibility(View.GONE);
        }
        AbstractPresenceBinding binding;
        hasEmailIconShown = false;
        emaillayout.removeAllViews();
        if(contact.emails.size() > 0) {
            for (int i = 0; i < contact.emails.size(); i++) {
                binding = DataBindingUtil.inflate(getLayoutInflater(),
                                R.layout.item_contact_details_bottom_sheet, container, false);
                emailItem = new UiState();
                binding.setListener(actions);
                emailItem.setProgress(1);
                emailItem.setConnected(true);
                binding.setListener(actions);
                if (!hasEmailIconShown) {
                    hasEmailIconShown = true;
                    emailItem.setVideo(true);
                    emailItem.setAudio(true);
                    emailItem.setMinValue(R.drawable.baseline_email_white_36);
                }
                if (contact != null && !contact.getEmails().get(i).trim().equals("")) {
                    emailItem.setTitle(contact.getEmails().get(i));
                    emailItem.setSubtitle(getResources().getString(R.string.email));
                } else {
                    emailItem.setVisible(false);
                }
                binding.setPresence(emailItem);
                emaillayout.addView(binding.getRoot());
            }
        } else{
            // With no emails, the whole email section and its divider are hidden.
            root.findViewById(R.id.contact_details_email_layout).setVisibility(View.GONE);
            root.findViewById(R.id.email_layout_line).setVisibility(View.GONE);
        }
    }
    /**
     * Labels, numbers and emails are refreshed in that order, each reading the reloaded contact
     * field against the old contact.
     */
    private void refreshContact(Contact oldContact){
        refreshLabels();
        updateNumbers(oldContact);
        updateEmails(oldContact);
    }
}
