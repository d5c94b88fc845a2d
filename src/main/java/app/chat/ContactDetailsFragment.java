/*
 * Shows one contact's phone numbers, emails, addresses, websites, company and edit or delete
 * entries as rows inflated from a shared item layout, and routes taps on those rows to the inner
 * ContactActions. onCreate reads the fragment arguments, loads either a local phone contact
 * (matched by display name) or a server contact, and publishes it to an activity-scoped
 * ContactViewModel. onCreateView builds every row and wires the activity's floating star button.
 * onViewCreated observes the view model, so a newly selected contact goes through setContact,
 * which refreshes the labels and rebuilds the number and email rows against the previous contact.
 * The flags iconShown, emailIconShown and addressIconShown let only the first row of each group
 * carry that group's drawable.
 */
package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.api.ApiManager;
import app.auth.NumberFormatter;
import app.auth.PrefsHelper;
import app.calls.AccountInfo;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.ServerContact;
import app.calls.UserSession;
import app.callhistory.CallHistoryFragment;
import app.data.convert.UiState;
import app.databinding.BaseRowBinding;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.redcloud.mobile.R;

import viewmodel.ContactViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import logging.Logger;

import org.linphone.LinphoneActivity;

public class ContactDetailsFragment extends Fragment {

    /**
     * Inner (non-static) class, so its methods can read the enclosing fragment's contact and fab
     * and can call getActivity(), getString() and startActivity(). It is bound to each row binding
     * through setActions.
     */
    public class ContactActions {

        /**
         * Listener for the dialog's cancel button. The view argument is ignored and the dialog is
         * only dismissed.
         */
        private static void dismissDialog(Dialog dialog, View v) {
            dialog.dismiss();
        }

        /**
         * The context is ignored. All state comes from the enclosing fragment.
         */
        public ContactActions(Context context) {
        }

        /**
         * Precondition: contact must be a ServerContact, because of the cast on the update call.
         * The delete row is only built for saved contacts, and those are loaded as ServerContact.
         * The removal, the "delete" update and the call-history reset run on
         * LinphoneActivity.executor, away from the main thread. Only the final snackbar and back
         * navigation are posted back to the UI thread.
         */
        private void deleteContact(final Dialog dialog, View v) {
            LinphoneActivity.executor.submit(new Runnable() {
                @Override
                public void run() {
                    // The contact is removed from all three shared server lists, so none of them
                    // keeps showing it.
                    ServerContact.otherContacts.remove(contact);
                    ServerContact.contacts.remove(contact);
                    ServerContact.sharedContacts.remove(contact);
                    ServerContact.updateContact(getContext(), "delete", ((ServerContact) contact), "notUpdating");

                    // The static instance is only set once that screen has existed, so the null
                    // check skips the reset otherwise.
                    CallHistoryFragment callHistoryFragment = CallHistoryFragment.instance;

                    if (callHistoryFragment != null) {
                        callHistoryFragment.resetCallHistory();
                    }
                    // The fragment may already be detached when the background task finishes. In
                    // that case no message is shown and no back navigation happens.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            finishAfterDelete();
                        });
                    }
                }

                // Runs on the UI thread. It shows the confirmation and pops this screen through
                // the activity's back handling.
                private void finishAfterDelete() {
                    ((LinphoneActivity) getActivity()).showMessage(getString(R.string.contact_deleted), Snackbar.LENGTH_LONG);
                    getActivity().onBackPressed();
                }
            });
            // This runs right after the task is submitted, so the button is hidden and the dialog
            // closed before the deletion has necessarily finished.
            fab.setVisibility(View.GONE);
            dialog.dismiss();
        }

        /**
         * Looks the button up again from the activity before hiding it, instead of relying on the
         * field set in onCreateView. The same number is passed as both arguments to startCall.
         */
        public void dialNumber(String number) {
            Logger.debug("ContactDetailsFragment", "showDialer: ");
            fab = getActivity().findViewById(R.id.contact_details_fab);
            fab.setVisibility(View.GONE);
            Logger.debug("ContactDetailsFragment", "Number dialed: " + number);
            ((LinphoneActivity) getActivity()).startCall(number, number);
        }

        /**
         * Hands the current contact object to the activity's edit screen after hiding the shared
         * star button.
         */
        public void editContact() {
            fab.setVisibility(View.GONE);
            Logger.debug("ContactDetailsFragment", "Editing Contact");
            ((LinphoneActivity) getActivity()).showEditContact(contact);
        }

        /**
         * The conversation id comes from createSessionId on the normalized number. The same
         * participants therefore produce the same id each time the chat is opened.
         */
        public void openChat(String number) {
            fab.setVisibility(View.GONE);
            ((LinphoneActivity) getActivity()).openConversation(number, null, createSessionId(NumberFormatter.normalizeNumber(number)));
        }

        /**
         * Builds a custom dialog. Accept runs deleteContact and cancel only dismisses, so nothing
         * is removed unless accept is tapped.
         */
        public void showDeleteDialog() {
            getParentFragment();
            Logger.info("ContactDetailsFragment", "Prompting to Delete Contact");
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.custom_alert_dialog);
            // A transparent window background leaves only the custom layout's own background
            // visible around the dialog content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView title = dialog.findViewById(R.id.dialog_title);
            title.setText(R.string.delete_contact);
            TextView message = dialog.findViewById(R.id.dialog_message);
            message.setText(R.string.delete_contact_message);

            TextView accept = dialog.findViewById(R.id.dialog_accept);
            accept.setText(R.string.delete);
            accept.setOnClickListener((u) -> deleteContact(dialog, u));

            TextView cancel = dialog.findViewById(R.id.dialog_cancel);
            cancel.setOnClickListener((u) -> dismissDialog(dialog, u));

            dialog.show();
        }

        /**
         * Builds a geo URI with 0,0 coordinates and the address as the search query. The address
         * is appended as-is. The package is pinned to the Google Maps app, and startActivity
         * throws ActivityNotFoundException when no installed app matches.
         */
        public void openMap(String address) {
            fab.setVisibility(View.GONE);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("geo:0,0?q=" + address));
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        }

        public void sendEmail(String email) {
            fab.setVisibility(View.GONE);
            // Uri.fromParts encodes the address, so characters such as spaces do not break the
            // mailto URI.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", email, null));
            startActivity(emailIntent);
        }

        /**
         * Opens a link with ACTION_VIEW after making sure it carries a scheme.
         */
        public void openWebsite(String link) {
            fab.setVisibility(View.GONE);
            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                if (link.startsWith("http://") || link.startsWith("https://")) {
                    link = "http://www." + link;
                } else {
                    link = "http://" + link;
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        }
    }


    /**
     * Selectors for addNumberRow. rebuildNumberRows calls them in the order extension, work, cell,
     * home, which sets the on-screen order of the number rows.
     */
    private static final int
            KIND_EXTENSION = 0,
            KIND_WORK = 1,
            KIND_CELL = 2,
            KIND_HOME = 3;

    /**
     * The contact currently shown. It is set by loadContact in onCreate and replaced by setContact
     * when the view model emits.
     */
    private Contact contact;
    /**
     * Row states kept as fields so later refreshes can change them, for example refreshLabels
     * updating the edit and delete subtitles. For rows built in a loop (emails, websites), the
     * field holds only the last row's state.
     */
    private UiState
            cellItem,
            companyItem,
            deleteItem,
            editItem,
            emailItem,
            extensionItem,
            homeAddressItem,
            homeItem,
            websiteItem,
            workAddressItem,
            workItem;
    /**
     * Created in onCreate after the contact is loaded. Every binding that receives actions gets
     * this same instance.
     */
    private ContactActions actions;
    /**
     * The button belongs to the activity layout, not to this fragment's view. It is looked up in
     * onCreateView and hidden again in onDestroy.
     */
    private FloatingActionButton fab;
    /**
     * The parent given to onCreateView. It is reused as the inflate parent with attachToRoot
     * false, so row layout params resolve against it without the row being attached to it.
     */
    private ViewGroup container;
    /**
     * States of the rows parsed from displayName. rebuildNumberRows either clears and re-parses
     * them or hides each one.
     */
    private ArrayList<UiState> customItems = new ArrayList<>();
    private LinearLayout emailLayout, numberLayout;
    private View rootView;
    private SharedPreferences prefs;
    /**
     * iconShown, emailIconShown and addressIconShown start false and flip after the first row of
     * their group. Only that row gets the group's drawable and the video and audio flags. isSaved
     * is true for server contacts and false for phone contacts.
     */
    private boolean
            iconShown = false,
            emailIconShown = false,
            addressIconShown = false,
            isSaved;
    /**
     * Read from the "is_phone_contact" argument in onCreate. It must be set before loadContact
     * runs.
     */
    private boolean isPhoneContact = false;
    private ContactViewModel viewModel;

    /**
     * Rebuild helper used by rebuildNumberRows. Each case checks its own number for the empty
     * string again and builds the same kind of row as the add*Row methods, using the fragment's
     * layout inflater.
     */
    private void addNumberRow(int kind) {
        BaseRowBinding rowBinding;
        switch(kind) {
            // Extension
            case KIND_EXTENSION:
                if (!"".equals(contact.getExtension())) {
                    rowBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_contact_details, container, false);
                    extensionItem = new UiState();
                    rowBinding.setActions(actions);
                    // Every number row is marked ringing. It is marked outgoing only when chat is
                    // enabled for the session.
                    extensionItem.setRinging(true);
                    if(UserSession.isChatEnabled())
                        extensionItem.setOutgoing(true);
                    // iconShown is reset in rebuildNumberRows before this runs, so the first
                    // number row of a rebuild gets the call drawable again.
                    if (!iconShown) {
                        iconShown = true;
                        extensionItem.setVideo(true);
                        extensionItem.setAudio(true);
                        extensionItem.setMinValue(R.drawable.ic_call_white_36dp);
                    }
                    extensionItem.setTitle(NumberFormatter.formatNumber(contact.getExtension()));
                    extensionItem.setSubtitle(getResources().getString(R.string.extension));
                    rowBinding.setItem(extensionItem);
                    numberLayout.addView(rowBinding.getRoot());
                }
                break;
            // Work number
            case KIND_WORK:
                if (!"".equals(contact.getWorkNumber())) {
                    rowBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_contact_details, container, false);
                    rowBinding.setActions(actions);
                    workItem = new UiState();
                    workItem.setRinging(true);
                    if(UserSession.isChatEnabled())
                        workItem.setOutgoing(true);
                    if (!iconShown) {
                        iconShown = true;
                        workItem.setVideo(true);
                        workItem.setAudio(true);
                        workItem.setMinValue(R.drawable.ic_call_white_36dp);
                    }
                    workItem.setTitle(NumberFormatter.formatNumber(contact.getWorkNumber()));
                    workItem.setSubtitle(getResources().getString(R.string.work_number));
                    rowBinding.setItem(workItem);
                    numberLayout.addView(rowBinding.getRoot());
                }
                break;
            // Cell phone
            case KIND_CELL:
                if (!"".equals(contact.getCellPhone())) {
                    rowBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_contact_details, container, false);
                    cellItem = new UiState();
                    rowBinding.setActions(actions);
                    cellItem.setRinging(true);
                    if(UserSession.isChatEnabled())
                        cellItem.setOutgoing(true);
                    if (!iconShown) {
                        iconShown = true;
                        cellItem.setVideo(true);
                        cellItem.setAudio(true);
                        cellItem.setMinValue(R.drawable.ic_call_white_36dp);
                    }
                    cellItem.setTitle(NumberFormatter.formatNumber(contact.getCellPhone()));
                    cellItem.setSubtitle(getResources().getString(R.string.cell_number));
                    rowBinding.setItem(cellItem);
                    numberLayout.addView(rowBinding.getRoot());
                    break;
                }
                break;
            // Home number
            case KIND_HOME:
                if (!"".equals(contact.getHomeNumber())) {
                    rowBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_contact_details, container, false);
                    homeItem = new UiState();
                    rowBinding.setActions(actions);
                    homeItem.setRinging(true);
                    if(UserSession.isChatEnabled())
                        homeItem.setOutgoing(true);
                    if (!iconShown) {
                        iconShown = true;
                        homeItem.setVideo(true);
                        homeItem.setAudio(true);
                        homeItem.setMinValue(R.drawable.ic_call_white_36dp);
                    }
                    homeItem.setTitle(NumberFormatter.formatNumber(contact.getHomeNumber()));
                    homeItem.setSubtitle(getResources().getString(R.string.home_number));
                    rowBinding.setItem(homeItem);
                    numberLayout.addView(rowBinding.getRoot());
                }
                break;
        }
    }

    /**
     * Same row as the KIND_CELL case, but it uses the inflater passed in and leaves the empty
     * check to its caller in onCreateView.
     */
    private void addCellRow(LayoutInflater inflater) {
        BaseRowBinding rowBinding =
                DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
        cellItem = new UiState();
        rowBinding.setActions(actions);
        cellItem.setRinging(true);
        if(UserSession.isChatEnabled())
            cellItem.setOutgoing(true);
        if (!iconShown) {
            iconShown = true;
            cellItem.setVideo(true);
            cellItem.setAudio(true);
            cellItem.setMinValue(R.drawable.ic_call_white_36dp);
        }
        cellItem.setTitle(NumberFormatter.formatNumber(contact.getCellPhone()));
        cellItem.setSubtitle(getResources().getString(R.string.cell_number));
        rowBinding.setItem(cellItem);
        numberLayout.addView(rowBinding.getRoot());
    }

    /**
     * Only called for phone contacts, so the LocalContact casts hold. The subtitle is the company
     * title when it is non-empty, otherwise the generic company label. No actions are set on this
     * binding.
     */
    private void addCompanyRow(LayoutInflater inflater, LinearLayout addressLayout) {
        rootView.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
        companyItem = new UiState();
        BaseRowBinding rowBinding =
                DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
        companyItem.setTitle(((LocalContact) contact).getCompanyName());
        if (!"".equals(((LocalContact) contact).getCompanyTitle()))
            companyItem.setSubtitle(((LocalContact) contact).getCompanyTitle());
        else
            companyItem.setSubtitle(getResources().getString(R.string.company_name));
        rowBinding.setItem(companyItem);
        addressLayout.addView(rowBinding.getRoot());
    }

    /**
     * Parses displayName as ";"-separated "label:number" segments. For example,
     * "Mobile:12345;Office:;:678" gives a "Mobile" row for 12345 and a row for 678 under the
     * default label. "Office:" is skipped because its number is empty. Only the first ":" splits a
     * segment, so the number may contain further colons.
     */
    private void addCustomRows(LayoutInflater inflater) {
        String name = contact.displayName;
        ArrayList<String> rows = new ArrayList<>(Arrays.asList(name.split(";")));
        for (String row : rows) {
            // Segments without ":" produce no row.
            if (!row.contains(":")) continue;
            final String label = row.substring(0, row.indexOf(":"));
            final String number = row.substring(row.indexOf(":") + 1);
            if (number.equals("")) continue;
            // An empty label, or the literal text "null", falls back to the default contact label.
            final String finalLabel = label.equals("") || label.equals("null") ? getString(R.string.default_contact_label) : label;
            BaseRowBinding customRowBinding =
                    DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
            UiState item = new UiState();
            customRowBinding.setActions(actions);
            item.setRinging(true);
            if(UserSession.isChatEnabled())
                item.setOutgoing(true);
            if (!iconShown) {
                iconShown = true;
                item.setVideo(true);
                item.setAudio(true);
                item.setMinValue(R.drawable.ic_call_white_36dp);
            }
            item.setTitle(NumberFormatter.formatNumber(number));
            item.setSubtitle(finalLabel);
            customRowBinding.setItem(item);
            // Each state is kept so a later contact change can hide these rows through
            // resetItemIcon.
            customItems.add(item);
            numberLayout.addView(customRowBinding.getRoot());
        }
    }

    /**
     * Shows the delete separator line and a row titled with the delete string, with the contact's
     * name as its subtitle. refreshLabels later updates that subtitle.
     */
    private void addDeleteRow(LayoutInflater inflater, LinearLayout deleteLayout) {
        deleteItem = new UiState();
        BaseRowBinding rowBinding =
                DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
        rowBinding.setActions(actions);
        deleteItem.setConnected(true);
        deleteItem.setProgress(5);
        rootView.findViewById(R.id.contact_details_delete_line).setVisibility(View.VISIBLE);
        deleteItem.setVideo(true);
        deleteItem.setAudio(true);
        deleteItem.setMinValue(R.drawable.baseline_delete_white_36);
        deleteItem.setTitle(getResources().getString(R.string.delete_contact));
        deleteItem.setSubtitle(contact.getDisplayName());
        rowBinding.setItem(deleteItem);
        deleteLayout.addView(rowBinding.getRoot());
    }

    /**
     * Makes the extras separator line visible. The row shows the edit title with the contact's
     * name as subtitle, and refreshLabels keeps that subtitle current.
     */
    private void addEditRow(LayoutInflater inflater, LinearLayout editLayout) {
        editItem = new UiState();
        BaseRowBinding rowBinding =
                DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
        rowBinding.setActions(actions);
        editItem.setConnected(true);
        editItem.setProgress(4);
        rootView.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
        editItem.setVideo(true);
        editItem.setAudio(true);
        editItem.setMinValue(R.drawable.baseline_edit_white_36);
        editItem.setTitle(getResources().getString(R.string.edit_contact));
        editItem.setSubtitle(contact.getDisplayName());
        rowBinding.setItem(editItem);
        editLayout.addView(rowBinding.getRoot());
    }

    /**
     * One row per email entry, with the email drawable only on the first. Each pass sets the
     * separator line's visibility, so the last entry decides it. For ["a@x", ""], the line ends up
     * INVISIBLE and the second row hidden.
     */
    private void addEmailRows(LayoutInflater inflater) {
        for (int counter = 0; counter < contact.emails.size(); counter++) {
            final BaseRowBinding rowBinding =
                    DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
            emailItem = new UiState();
            rowBinding.setActions(actions);
            emailItem.setProgress(1);
            emailItem.setConnected(true);
            rowBinding.setActions(actions);
            if (!emailIconShown) {
                emailIconShown = true;
                emailItem.setVideo(true);
                emailItem.setAudio(true);
                emailItem.setMinValue(R.drawable.baseline_email_white_36);
            }
            if (contact.emails.get(counter).equals("")) {
                emailItem.setVisible(false);
                rootView.findViewById(R.id.email_layout_line).setVisibility(View.INVISIBLE);
            } else {
                rootView.findViewById(R.id.email_layout_line).setVisibility(View.VISIBLE);
                emailItem.setTitle(contact.emails.get(counter));
                emailItem.setSubtitle(getResources().getString(R.string.email));
            }
            rowBinding.setItem(emailItem);
            emailLayout.addView(rowBinding.getRoot());
        }
    }

    /**
     * Besides the usual number-row setup, the extension row reflects sortPriority and the flagged
     * state.
     */
    private void addExtensionRow(LayoutInflater inflater) {
        BaseRowBinding rowBinding =
                DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
        rowBinding.setActions(actions);
        extensionItem = new UiState();
        extensionItem.setRinging(true);
        if(UserSession.isChatEnabled())
            extensionItem.setOutgoing(true);
        if (!iconShown) {
            iconShown = true;
            extensionItem.setVideo(true);
            extensionItem.setAudio(true);
            extensionItem.setMinValue(R.drawable.ic_call_white_36dp);
        }
        extensionItem.setTitle(NumberFormatter.formatNumber(contact.getExtension()));
        extensionItem.setSubtitle(getResources().getString(R.string.extension));
        // A negative sortPriority skips this block. Otherwise maxValue becomes 0 for priority 0, 2
        // for priority 2, and 1 for any other value. For example, priority 5 gives 1.
        if (contact.sortPriority >= 0) {
            int maxValue = 1;
            switch (contact.sortPriority) {
                case 0:
                    maxValue = 0;
                    break;
                case 2:
                    maxValue = 2;
                    break;
            }
            extensionItem.setMaxValue(maxValue);
            extensionItem.setRecording(true);
            extensionItem.setMuted(true);
        }
        // Flagged contacts additionally get the hold and speaker flags on this row.
        if (contact.isFlagged()) {
            extensionItem.setHold(true);
            extensionItem.setSpeaker(true);
        }
        rowBinding.setItem(extensionItem);
        numberLayout.addView(rowBinding.getRoot());
    }

    /**
     * Only called for phone contacts. The first address row, home or work, shows the address
     * separator line and the place drawable, because both share addressIconShown.
     */
    private void addHomeAddressRow(LayoutInflater inflater, LinearLayout addressLayout) {
        homeAddressItem = new UiState();
        BaseRowBinding rowBinding =
                DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
        rowBinding.setActions(actions);
        homeAddressItem.setProgress(2);
        if (!addressIconShown) {
            addressIconShown = true;
            rootView.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
            homeAddressItem.setVideo(true);
            homeAddressItem.setAudio(true);
            homeAddressItem.setMinValue(R.drawable.baseline_place_white_36);
        }
        homeAddressItem.setTitle(((LocalContact) contact).getHomeAddress());
        homeAddressItem.setSubtitle(getResources().getString(R.string.home_address));
        rowBinding.setItem(homeAddressItem);
        addressLayout.addView(rowBinding.getRoot());
    }

    private void addHomeRow(LayoutInflater inflater) {
        BaseRowBinding rowBinding =
                DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
        homeItem = new UiState();
        rowBinding.setActions(actions);
        homeItem.setRinging(true);
        if(UserSession.isChatEnabled())
            homeItem.setOutgoing(true);
        if (!iconShown) {
            iconShown = true;
            homeItem.setVideo(true);
            homeItem.setAudio(true);
            homeItem.setMinValue(R.drawable.ic_call_white_36dp);
        }
        homeItem.setTitle(NumberFormatter.formatNumber(contact.getHomeNumber()));
        homeItem.setSubtitle(getResources().getString(R.string.home_number));
        rowBinding.setItem(homeItem);
        numberLayout.addView(rowBinding.getRoot());
    }

    /**
     * Despite the parameter name, onCreateView passes the web layout here. Each entry of the
     * contact's emails2 list becomes a website row, and the web separator line is shown on every
     * pass.
     */
    private void addWebsiteRows(LayoutInflater inflater, LinearLayout addressLayout) {
        for (int counter = 0; counter < ((LocalContact) contact).emails2.size(); counter++) {
            rootView.findViewById(R.id.contact_details_web_line).setVisibility(View.VISIBLE);
            websiteItem = new UiState();
            BaseRowBinding rowBinding =
                    DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
            rowBinding.setActions(actions);
            websiteItem.setConnected(true);
            websiteItem.setProgress(3);
            websiteItem.setTitle(((LocalContact) contact).emails2.get(counter));
            websiteItem.setSubtitle(getResources().getString(R.string.any_website));
            rowBinding.setItem(websiteItem);
            addressLayout.addView(rowBinding.getRoot());
        }
    }

    /**
     * Shares addressIconShown with addHomeAddressRow. Whichever of the two runs first gets the
     * separator line and the drawable.
     */
    private void addWorkAddressRow(LayoutInflater inflater, LinearLayout addressLayout) {
        workAddressItem = new UiState();
        BaseRowBinding rowBinding =
                DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
        rowBinding.setActions(actions);
        workAddressItem.setConnected(true);
        workAddressItem.setProgress(2);
        if (!addressIconShown) {
            addressIconShown = true;
            rootView.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
            workAddressItem.setVideo(true);
            workAddressItem.setAudio(true);
            workAddressItem.setMinValue(R.drawable.baseline_place_white_36);
        }
        workAddressItem.setTitle(((LocalContact) contact).getWorkAddress());
        workAddressItem.setSubtitle(getResources().getString(R.string.work_address));
        rowBinding.setItem(workAddressItem);
        addressLayout.addView(rowBinding.getRoot());
    }

    /**
     * Same row as the KIND_WORK case, with the empty check left to onCreateView.
     */
    private void addWorkRow(LayoutInflater inflater) {
        BaseRowBinding rowBinding =
                DataBindingUtil.inflate(inflater, R.layout.item_contact_details, container, false);
        rowBinding.setActions(actions);
        workItem = new UiState();
        workItem.setRinging(true);
        if(UserSession.isChatEnabled())
            workItem.setOutgoing(true);
        if (!iconShown) {
            iconShown = true;
            workItem.setVideo(true);
            workItem.setAudio(true);
            workItem.setMinValue(R.drawable.ic_call_white_36dp);
        }
        workItem.setTitle(NumberFormatter.formatNumber(contact.getWorkNumber()));
        workItem.setSubtitle(getResources().getString(R.string.work_number));
        rowBinding.setItem(workItem);
        numberLayout.addView(rowBinding.getRoot());
    }

    /**
     * Returns the first entry of LocalContact.contacts whose display name equals the argument's,
     * otherwise the argument itself cast to LocalContact. If the loop throws, the stack trace is
     * printed and the same cast of the argument is tried outside the try.
     */
    private LocalContact resolveContact(Contact contactToCheck) {
        try {
            for(Contact checkedContact : LocalContact.contacts) {
                if(checkedContact.getDisplayName().equals(contactToCheck.getDisplayName()))
                    return ((LocalContact) checkedContact);
            }
            return ((LocalContact) contactToCheck);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ((LocalContact) contactToCheck);
    }

    /**
     * A number counts as long when the part before the first "@" has at least 10 characters. For
     * example, "5551234567@host" gives true, "1234" gives false, and null or an empty string gives
     * false.
     */
    private boolean isLongNumber(String number) {
        String userPart = "";
        if (number == null || number.equals(""))
            return false;
        if (number.contains("@"))
            userPart = number.substring(0, number.indexOf("@"));
        else
            userPart = number;
        if (userPart.length() >= 10)
            return true;
        return false;
    }

    /**
     * Observer callback from onViewCreated. The previous contact is kept before the swap so that
     * refreshContact can compare labels and email lists between the two.
     */
    private void setContact(Contact contact) {
        Contact oldContact = this.contact;
        this.contact = contact;
        refreshContact(oldContact);
    }

    // Joins the sorted participant parts and hashes them into a conversation id.
    private String createSessionId(String recipient) {
        // Short recipients give three parts: the domain, user@domain and recipient@domain. For
        // example, recipient "101", user "u" and domain "d" sort to "101@d", "d", "u@d" and join
        // to "101@ddu@d" before hashing. Sorting makes the id independent of the order in which
        // the parts were added.
        ArrayList<String> fragments = new ArrayList<>();
        AccountInfo ani = null;
        if (!isLongNumber(recipient)) {
            fragments.add(UserSession.getDomain());
            fragments.add(UserSession.getUserId() + "@" + UserSession.getDomain());
            fragments.add(recipient + "@" + UserSession.getDomain());
        } else {
            // The saved SMS number index comes from preferences and defaults to 0. It must lie
            // within the list returned by getAllSmsNumbers.
            if (UserSession.instance.getAllSmsNumbers() != null && !UserSession.instance.getAllSmsNumbers().isEmpty())
                ani = UserSession.instance.getAllSmsNumbers().get(PrefsHelper.getIntSafe(prefs, "Saved SMS Number", 0));
            // An exactly 10-character recipient gets a leading "1", so "5551234567" becomes
            // "15551234567". Longer values are kept as they are.
            fragments.add(recipient.length() == 10 ? "1" + recipient : recipient);
            if (ani != null)
                fragments.add(ani.getNumber());
            fragments.add(UserSession.getUserId() + "@" + UserSession.getDomain());
            fragments.add(UserSession.getDomain());
        }
        Collections.sort(fragments, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });
        String sessionBase = "";
        for (int counter = 0; counter < fragments.size(); counter++) {
            sessionBase = sessionBase + fragments.get(counter);
        }
        // Commas are stripped from the joined string before it is hashed to hex by ApiManager.
        sessionBase = sessionBase.replaceAll(",", "");
        Logger.debug("Session id before hash", sessionBase);
        return ApiManager.hashToHex(sessionBase);
    }

    /**
     * Phone contacts are resolved against the local contact list. All other contacts are read from
     * the "contact" argument as ServerContact. A missing contact shows an error snackbar and
     * navigates back.
     */
    private void loadContact() {
        isSaved = !isPhoneContact;
        contact = isPhoneContact ?
                (resolveContact(((Contact) this.getArguments().getSerializable("contact")))) :
                (ServerContact) this.getArguments().getSerializable("contact");
        if (contact == null) {
            if (getActivity() != null)
                ((LinphoneActivity) getActivity()).showMessage(getString(R.string.error_retrieving_contact), Snackbar.LENGTH_LONG);
            getActivity().onBackPressed();
        }
        // Publishing to the activity-scoped view model is what later reaches setContact through
        // the observer registered in onViewCreated.
        viewModel.selectContact(contact);
    }

    /**
     * The delete subtitle is only updated under the same condition that created the delete row: a
     * saved contact with sortPriority -1.
     */
    private void refreshLabels() {
        if (contact != null) {
            if (isSaved && contact.sortPriority == -1 && deleteItem != null && deleteItem != null)
                deleteItem.setSubtitle(contact.getDisplayName());
            if (editItem != null)
                editItem.setSubtitle(contact.getDisplayName());
        }
    }

    /**
     * Does nothing before onCreateView has found numberLayout. Otherwise it resets iconShown,
     * removes every number row and re-adds them in extension, work, cell, home order. Extension
     * rows are kept for server contacts only. The number getters must be non-null here, since
     * equals is called on them.
     */
    private void rebuildNumberRows(Contact oldContact) {
        if (numberLayout == null)
            return;
        iconShown = false;
        // This also removes the earlier custom rows. Only the equal-label branch below re-parses
        // and re-adds them.
        numberLayout.removeAllViews();
        if (this.contact instanceof ServerContact && !this.contact.getExtension().equals(""))
            addNumberRow(KIND_EXTENSION);
        if (!this.contact.getWorkNumber().equals(""))
            addNumberRow(KIND_WORK);
        if (!this.contact.getCellPhone().equals(""))
            addNumberRow(KIND_CELL);
        if (!this.contact.getHomeNumber().equals(""))
            addNumberRow(KIND_HOME);
        // Here oldContact is the previous contact and this.contact is the new one. Custom rows stay
        // only if both are LocalContacts with an equal label; otherwise each custom item is
        // hidden.
        if (oldContact instanceof LocalContact && this.contact instanceof LocalContact && ((LocalContact) oldContact).label
                .equals(((LocalContact) this.contact).label)) {
            // Cleared before re-parsing so the list holds only the states of rows that are
            // currently shown.
            customItems.clear();
            addCustomRows(getLayoutInflater());
            return;
        } else
            for (UiState item : customItems)
                resetItemIcon(item);
    }

    /**
     * Precondition: oldContact is non-null, since getEmails is called on it directly. A null email
     * list on either side is treated as empty.
     */
    private void rebuildEmailRows(Contact oldContact) {
        ArrayList<String> oldEmails = oldContact.getEmails() != null ? oldContact.getEmails() : new ArrayList<>();
        ArrayList<String> newEmails = this.contact.getEmails() != null ? this.contact.getEmails() : new ArrayList<>();
        // If the old list was empty, the separator line is shown. Otherwise, if the new list is
        // empty, the line is removed.
        if (oldEmails.size() == 0)
            rootView.findViewById(R.id.email_layout_line).setVisibility(View.VISIBLE);
        else if (newEmails.size() == 0)
            rootView.findViewById(R.id.email_layout_line).setVisibility(View.GONE);
        emailIconShown = false;
        // Emails are always rebuilt from scratch, and emailIconShown is reset first, so the first
        // rebuilt row gets the email drawable.
        emailLayout.removeAllViews();
        if (this.contact.emails.size() > 0)
            for (int counter = 0; counter < this.contact.emails.size(); counter++) {
                BaseRowBinding rowBinding =
                        DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_contact_details, container, false);
                emailItem = new UiState();
                rowBinding.setActions(actions);
                emailItem.setProgress(1);
                emailItem.setConnected(true);
                rowBinding.setActions(actions);
                if (!emailIconShown) {
                    emailIconShown = true;
                    emailItem.setVideo(true);
                    emailItem.setAudio(true);
                    emailItem.setMinValue(R.drawable.baseline_email_white_36);
                }
                // An entry that is blank after trimming keeps its row but hides it.
                if (this.contact != null && !this.contact.getEmails().get(counter).trim().equals("")) {
                    emailItem.setTitle(this.contact.getEmails().get(counter));
                    emailItem.setSubtitle(getResources().getString(R.string.email));
                } else
                    emailItem.setVisible(false);
                rowBinding.setItem(emailItem);
                emailLayout.addView(rowBinding.getRoot());
            }
        else {
            rootView.findViewById(R.id.contact_details_email_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.email_layout_line).setVisibility(View.GONE);
        }
    }

    /**
     * Labels are refreshed first, then number rows, then email rows. Each step reads the new
     * contact from the field.
     */
    private void refreshContact(Contact oldContact) {
        refreshLabels();
        rebuildNumberRows(oldContact);
        rebuildEmailRows(oldContact);
    }

    /**
     * Tolerates null and only sets the state to not visible. The row view stays in its layout.
     */
    private void resetItemIcon(UiState item) {
        if (item != null)
            item.setVisible(false);
    }

    /**
     * Order matters here. The view model and isPhoneContact must be ready before loadContact,
     * which uses both. The preferences are needed later by createSessionId. actions must exist
     * before onCreateView binds it to rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        viewModel = new ViewModelProvider(requireActivity()).get(ContactViewModel.class);
        prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        isPhoneContact = getArguments().getBoolean("is_phone_contact");
        loadContact();
        actions = new ContactActions(getContext());
    }

    /**
     * The container is stored so later rebuilds can inflate rows against the same parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        rootView = inflater.inflate(R.layout.fragment_contact_details, container, false);
        numberLayout = rootView.findViewById(R.id.contact_details_number_layout);
        emailLayout = rootView.findViewById(R.id.contact_details_email_layout);
        LinearLayout addressLayout = rootView.findViewById(R.id.contact_details_address_layout);
        LinearLayout webLayout = rootView.findViewById(R.id.contact_details_web_layout);
        LinearLayout contactDetailsLayout = rootView.findViewById(R.id.contact_details_extras_layout);
        LinearLayout deleteLayout = rootView.findViewById(R.id.contact_details_delete_layout);
        fab = getActivity().findViewById(R.id.contact_details_fab);
        // Only saved server contacts show the star button, and it is brought in front of the
        // activity's other views.
        if (isSaved) {
            fab.setVisibility(View.VISIBLE);
            fab.bringToFront();
        } else
            fab.setVisibility(View.GONE);

        // The icon mirrors the starred flag. Without a contact, the button stays hidden.
        if (contact != null)
            if (contact.starred)
                fab.setImageResource(R.drawable.ic_star_white_24dp);
            else
                fab.setImageResource(R.drawable.ic_star_border_white_24dp);
        else
            fab.setVisibility(View.GONE);
        // Toggles the star by editing the contact's comma-separated groups. Unstarring "ext,fav"
        // drops "fav", keeps "ext" and writes "ext". Starring "ext" appends "fav" and writes "ext,
        // fav", because ArrayList.toString joins with ", " and the brackets are cut off. The trim
        // in the comparisons handles that space on the next split.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean found = false;
                ArrayList<String> typeLabels = new ArrayList<>();
                typeLabels.addAll(Arrays.asList(contact.groups.split(",")));

                if (contact.starred) {
                    contact.starred = false;
                    fab.setImageResource(R.drawable.ic_star_border_white_24dp);
                    for (int counter1 = 0; counter1 < typeLabels.size(); counter1++)
                        if (typeLabels.get(counter1).trim().equals("fav"))
                            typeLabels.remove(counter1);
                    found = false;
                    for (int counter1 = 0; counter1 < typeLabels.size(); counter1++)
                        if (typeLabels.get(counter1).trim().equals("ext"))
                            found = true;
                    // When unstarring, "ext" is added if it is not already present, so the groups
                    // list is never empty after the toggle.
                    if (!found)
                        typeLabels.add("ext");
                    if (typeLabels.size() > 0)
                        contact.setGroups(typeLabels.toString().substring(1, typeLabels.toString().length() - 1));
                } else {
                    contact.starred = true;
                    fab.setImageResource(R.drawable.ic_star_white_24dp);
                    typeLabels.add("fav");
                    contact.setGroups(typeLabels.toString().substring(1, typeLabels.toString().length() - 1));
                }
                // Each toggle is sent as an "update" for the contact cast to ServerContact. The
                // button is only shown for saved contacts, and those are server contacts.
                ServerContact.updateContact(getContext(), "update", ((ServerContact) contact), "");
            }
        });

        // The calls below set the display order: extension, work, cell, home, custom, email, then
        // the phone-contact-only address, website and company rows, then edit and delete.
        if (contact != null) {
            if (!"".equals(contact.getExtension()))
                addExtensionRow(inflater);
            if (!"".equals(contact.getWorkNumber()))
                addWorkRow(inflater);
            if (!"".equals(contact.getCellPhone()))
                addCellRow(inflater);
            if (!"".equals(contact.getHomeNumber()))
                addHomeRow(inflater);
            // Custom rows are parsed from the ";"-separated "label:number" segments of
            // displayName.
            if (contact != null && !contact.displayName.isEmpty())
                addCustomRows(inflater);
            if (contact.emails != null && contact.emails.size() > 0)
                addEmailRows(inflater);
            // Address, website and company rows are only built for phone contacts, which are
            // loaded as LocalContact, so the casts hold.
            if (!isSaved) {
                if (!"".equals(((LocalContact) contact).getWorkAddress()))
                    addWorkAddressRow(inflater, addressLayout);
                if (!"".equals(((LocalContact) contact).getHomeAddress())) {
                    addHomeAddressRow(inflater, addressLayout);
                }
                if (((LocalContact) contact).emails2 != null && ((LocalContact) contact).emails2.size() > 0) {
                    addWebsiteRows(inflater, webLayout);
                }
                if (!"".equals(((LocalContact) contact).getCompanyName()))
                    addCompanyRow(inflater, contactDetailsLayout);
            }
            if (isSaved)
                addEditRow(inflater, contactDetailsLayout);
            // The delete row appears only for saved contacts whose sortPriority is -1.
            if (isSaved && contact.sortPriority == -1)
                addDeleteRow(inflater, deleteLayout);
        }
        return rootView;
    }

    /**
     * The button lives in the activity and outlasts this fragment, so it is hidden when the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fab != null)
            fab.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        Logger.debug("ContactDetailsFragment", "onResume: ");
        // The action bar setup is wrapped in try, so a failed cast, a missing action bar or a null
        // contact only prints a stack trace. The rest of onResume still runs.
        try {
            ((LinphoneActivity) getActivity()).getSupportActionBar().show();
            ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(NumberFormatter.formatNumber(contact.getDisplayName()));
            ((LinphoneActivity) getActivity()).setNavigationVisible(false);
            ((LinphoneActivity) getActivity()).refreshToolbar();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The activity's navigation spinner is hidden while this screen is visible.
        CustomSpinner spinner = getActivity().findViewById(R.id.nav_spinner);
        if (spinner != null)
            spinner.setVisibility(View.GONE);
        // Clearing both flags means the next rebuild gives the first number and email rows their
        // drawables again.
        emailIconShown = false;
        iconShown = false;
        // Shows the button again for saved contacts, since other actions hide it before leaving
        // this screen.
        if (isSaved) {
            fab.setVisibility(View.VISIBLE);
            fab.bringToFront();
        } else
            fab.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound to the view lifecycle, so setContact only runs while this fragment's view and row
        // layouts exist.
        viewModel.getContact().observe(getViewLifecycleOwner(), this::setContact);
    }
}
