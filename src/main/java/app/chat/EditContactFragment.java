/*
 * Shows a full-height bottom sheet that edits one contact's names, phone numbers and a growing
 * list of email rows. onCreate reads the contact and its flags from the arguments, onCreateView
 * builds the email rows and fills the fields, and the toolbar's submit item runs submitContact.
 * Submitting checks the email rows, copies the edits into a new ServerContact and sends it with
 * ServerContact.updateContact. It then swaps the copy into the ContactFragment lists, the static
 * ServerContact lists and the view model, refreshes call history and the activity title, and
 * dismisses. The static contactModified flag is set by the field watchers and cleared on submit,
 * and a window-focus listener passes focus changes to a static service setter until pause, dismiss
 * or destroy.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.redcloud.mobile.R;

import app.callhistory.CallHistoryFragment;
import app.callhistory.ContactFragment;
import app.calls.ServerContact;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.UserSession;
import app.chat.participants.MainTabsFragment;
import viewmodel.ContactViewModel;
import logging.Logger;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bottom sheet for editing a contact passed in arguments, either a LocalContact or a ServerContact.
 * On submit it writes the result to the server, to the shared ContactFragment lists and to the
 * view model.
 */
public class EditContactFragment extends BottomSheetDialogFragment {
    /**
     * Static, so it is shared by every instance and readable from outside; the text watchers here
     * set it to true and submitContact resets it to false once the email check passes.
     */
    public static boolean contactModified = false;
    private View rootView;
    /**
     * Deserialized from the "contact" argument in onCreate and null when that argument is absent;
     * in that case onCreateView builds no email rows and submit only updates the UI.
     */
    private Contact contact;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText workNumberEdit;
    private EditText cellNumberEdit;
    private EditText homeNumberEdit;
    /**
     * Holds the email rows, each inflated from item_edit_contact; once a contact is shown it
     * always has at least one row, and the last row's watcher can append another blank row.
     */
    private LinearLayout emailsLayout;
    private TextView extensionView;
    private ContactViewModel viewModel;
    /**
     * Read from the "Is valid contact" argument, default true; when false, replaceInContactLists
     * leaves the ContactFragment lists untouched.
     */
    private boolean validContact = true;

    // Define a listener to detect when the window gains or loses focus
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Logger.debug("EditContactFragment", "hasFocus: " + hasFocus);
            // Every focus change is recorded through a static setter on the service; onDismiss
            // also forces it to false after removing this listener.
            LinphoneService.setWindowFocused(hasFocus);
        }
    };

    private void addEmailViews(ViewGroup parent, ArrayList<String> emails) {
        boolean isFirst = true;

        for (String email : emails) {
            if (!email.trim().equals("")) {
                View emailLayout = createEmailLayout(email, parent, isFirst, false);
                emailsLayout.addView(emailLayout);

                isFirst = false;
            }
        }

        View emailLayout = createEmailLayout("", parent, isFirst, true);
        emailsLayout.addView(emailLayout);
    }

    /**
     * Builds a one-line dump of the names and numbers for the debug log, turning each null value
     * into an empty string.
     */
    private String describeContact(Contact contact) {
        return "First Name: " + (contact.getFirstName() != null ? contact.getFirstName() : "") + " " +
               "Last Name: " + (contact.getLastName() != null ? contact.getLastName() : "") + " " +
               "Extension: " + (contact.getExtension() != null ? contact.getExtension() : "") + " " +
               "Work Number: " + (contact.getWorkNumber() != null ? contact.getWorkNumber() : "") + " " +
               "Cell Number: " + (contact.getCellPhone() != null ? contact.getCellPhone() : "") + " " +
                "Home Number: " + (contact.getHomeNumber() != null ? contact.getHomeNumber() : "");
    }

    /**
     * Inflates one email row without attaching it, and the caller adds it to emailsLayout.
     * INVISIBLE rather than GONE keeps the icon's space, so rows with and without the icon stay
     * aligned.
     */
    private View createEmailLayout(String email, ViewGroup parent, boolean isIconVisible, boolean isLast) {
        Logger.debug("EditContactFragment", "createEmailLayout: Email: " + email);

        View emailLayout = getLayoutInflater().inflate(R.layout.item_edit_contact, parent, false);
        RelativeLayout relativeLayout = emailLayout.findViewById(R.id.item_icon_layout);
        EditText editText = emailLayout.findViewById(R.id.EmailEditText);

        if (!isIconVisible) {
            relativeLayout.setVisibility(View.INVISIBLE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a row created as last grows the list: once every row holds a valid address,
                // a new blank row is appended. That blank row makes validateEmails fail, so
                // further typing adds nothing until it is filled as well.
                if (isLast) {
                    if (validateEmails()) {
                        Logger.debug("EditContactFragment", "onTextChanged: All email fields are valid");
                        emailsLayout.addView(createEmailLayout("", parent, false, true));
                    } else {
                        Logger.debug("EditContactFragment", "onTextChanged: Email field nor valid");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                contactModified = true;
            }
        });

        // Null or empty input leaves the new row blank.
        if (email != null && !email.equals("")) {
            editText.setText(email);
        }

        return emailLayout;
    }

    /**
     * Returns the text of each row in order, skipping rows that are blank after trimming; the kept
     * text is not trimmed.
     */
    private ArrayList<String> collectEmails() {
        ArrayList <String> emails = new ArrayList<String>();
        for (int i = 0; i <emailsLayout.getChildCount(); i++ ) {
            View emailLayout = emailsLayout.getChildAt(i);
            EditText editText = emailLayout.findViewById(R.id.EmailEditText);
            if (!editText.getText().toString().trim().equals("")) {
                emails.add(editText.getText().toString());
            }
        }
        return emails;
    }

    // This method returns the screen height in pixels
    private int getScreenHeight() {
        // Requires the fragment's context to be an Activity, because the display metrics are read
        // through its WindowManager.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    private void hideKeyboard() {
        // Does nothing when the activity has no focused view, since there is then no window token
        // to pass.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void focusAndShowKeyboard(@NonNull View view) {
        // The soft input mode is changed only when the view actually took focus.
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    // This method expands the bottom sheet to full screen
    private void expandBottomSheet(@NonNull BottomSheetDialog dialog) {
        // design_bottom_sheet is the Material container inside BottomSheetDialog; when it is not
        // found the sheet is left as it is.
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            int screenHeight = getScreenHeight();
            if (layoutParams != null) {
                // Sets the sheet to the full screen height before expanding, so the expanded state
                // fills the display instead of stopping at the content height.
                layoutParams.height = screenHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Replaces the original contact with updatedContact in each ContactFragment list that holds
     * it, found through contains and indexOf, and asks the fragment to refresh the index tied to
     * that list. Does nothing when validContact is false or no ContactFragment instance exists.
     */
    private void replaceInContactLists(@NonNull Contact updatedContact) {
        ContactFragment contactFragment = ContactFragment.getInstance();
        if (validContact && contactFragment != null) {
            if (contactFragment.serverContacts.contains(contact)) {
                contactFragment.serverContacts.set(contactFragment.serverContacts.indexOf(contact), updatedContact);
                // The server contacts list always refreshes index 2.
                contactFragment.onContactsUpdatedExternally(2);
            }

            if (contactFragment.phoneContacts.contains(contact)) {
                contactFragment.phoneContacts.set(contactFragment.phoneContacts.indexOf(contact), updatedContact);
                // The refresh index depends on UserSession.chatSupported. It swaps with the
                // saved-contacts index on the line further down.
                contactFragment.onContactsUpdatedExternally(UserSession.instance.chatSupported ? 1 : 4);
            }

            if (contactFragment.sharedContacts.contains(contact)) {
                contactFragment.sharedContacts.set(contactFragment.sharedContacts.indexOf(contact), updatedContact);
                contactFragment.onContactsUpdatedExternally(3);
            }

            if (contactFragment.savedContacts.contains(contact)) {
                contactFragment.savedContacts.set(contactFragment.savedContacts.indexOf(contact), updatedContact);
                // Example: with chatSupported true, phone contacts refresh 1 and saved contacts
                // refresh 2; with it false they refresh 4 and 1.
                contactFragment.onContactsUpdatedExternally(!UserSession.instance.chatSupported ? 1 : 2);
            }

            if (contactFragment.residentialContacts.contains(contact)) {
                contactFragment.residentialContacts.set(contactFragment.residentialContacts.indexOf(contact), updatedContact);
                // The residential list and the all-contacts list both refresh index 0, so a
                // contact found in both triggers that refresh twice.
                contactFragment.onContactsUpdatedExternally(0);
            }

            if (contactFragment.allContacts.contains(contact)) {
                contactFragment.allContacts.set(contactFragment.allContacts.indexOf(contact), updatedContact);
                contactFragment.onContactsUpdatedExternally(0);
            }
        }
    }

    private boolean validateEmails() {
        if (emailsLayout.getChildCount() > 0) {
            for (int i = 0; i < emailsLayout.getChildCount(); i++) {
                View emailLayout = emailsLayout.getChildAt(i);
                TextInputLayout layout = emailLayout.findViewById(R.id.email_text_input_layout);
                EditText emailEditText = layout.findViewById(R.id.EmailEditText);

                if (emailEditText.getText().toString().trim().isEmpty()) {
                    layout.setErrorEnabled(false);
                    return false;
                } else {
                    String emailAddress = emailEditText.getText().toString();
                    Boolean isEmailValid = Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();

                    if (!isEmailValid) {
                        // The first invalid row gets the error and the focus, and checking stops
                        // there.
                        layout.setError("Invalid Email address, ex: abc@example.com");
                        focusAndShowKeyboard(emailEditText);
                        return false;
                    } else {
                        layout.setErrorEnabled(false);
                    }
                }
            }

            return true;
        }

        return false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Set an OnShowListener to expand the bottom sheet when it is shown
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The sheet container can be found once the dialog is showing, so the expansion
                // runs from this listener.
                expandBottomSheet((BottomSheetDialog) dialogInterface);
            }
        });

        return dialog;
    }

    /**
     * Needs a non-null contact whose work, cell, home and extension values are non-null, plus at
     * least one email row, which onCreateView provides. An empty number leaves its field blank.
     */
    public void populateFields(@NonNull View view) {
        // Populate fields with contact details
        if (!contact.getWorkNumber().equals("")) {
            workNumberEdit.setText(contact.getWorkNumber());
        }

        if (!contact.getCellPhone().equals("")) {
            cellNumberEdit.setText(contact.getCellPhone());
        }

        if (!contact.getHomeNumber().equals("")) {
            homeNumberEdit.setText(contact.getHomeNumber());
        }

        // Populate first and last name
        firstNameEdit.setText(contact.getFirstName());
        lastNameEdit.setText(contact.getLastName());

        // Lock the name fields and the first email field
        if (!contact.getExtension().equals("")) {
            // With an extension present, the names and the first email row are disabled and
            // greyed, and the email field also loses its end icon.
            firstNameEdit.setEnabled(false);
            firstNameEdit.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_icon_background));
            lastNameEdit.setEnabled(false);
            lastNameEdit.setTextColor(getContext().getColor(R.color.grey_icon_background));

            TextInputLayout emailLayout = emailsLayout.getChildAt(0).findViewById(R.id.email_text_input_layout);
            emailLayout.setEnabled(false);
            emailLayout.setEndIconDrawable(null);
            EditText emailEditText = emailLayout.findViewById(R.id.EmailEditText);
            emailEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_icon_background));
        }

        // Same condition as the block above: it shows the read-only extension and hides the work
        // number's icon while keeping its space.
        if (!contact.getExtension().equals("")) {
            View textView = view.findViewById(R.id.ExtensionTextView);
            textView.setVisibility(View.VISIBLE);

            // Make the extension layout visible
            View extensionLayout = view.findViewById(R.id.add_edit_contact_extension_layout);
            extensionLayout.setVisibility(View.VISIBLE);

            // Make the Work Number layout invisible
            View itemMain = view.findViewById(R.id.work_number_icon_layout);
            itemMain.setVisibility(View.INVISIBLE);

            extensionView.setVisibility(View.VISIBLE);
            extensionView.setText(contact.getExtension());
            extensionView.setEnabled(false);
        }
    }

    /**
     * Clears the modified flag before saving. The name is read from the fields, so it also applies
     * when contact is null and only the UI updates run. A malformed email stops the submit and
     * marks its field.
     */
    public void submitContact() {
        // Only non-blank rows are checked here, unlike validateEmails, so the trailing blank row
        // does not block saving.
        for (int i = 0; i < emailsLayout.getChildCount(); i++) {
            TextInputLayout layout = emailsLayout.getChildAt(i).findViewById(R.id.email_text_input_layout);
            EditText emailEditText = layout.findViewById(R.id.EmailEditText);
            String emailAddress = emailEditText.getText().toString();
            if (!emailAddress.trim().isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                layout.setError("Invalid Email address, ex: abc@example.com");
                focusAndShowKeyboard(emailEditText);
                return;
            }
        }
        contactModified = false;
        String fullName = firstNameEdit.getText().toString() + " " + lastNameEdit.getText().toString();

        if (contact != null) {
            // Submits a ServerContact copy even when the source was a LocalContact.
            ServerContact updatedContact = new ServerContact(contact);
            // Logged before the field values are applied, so it shows the values copied from the
            // original.
            Logger.debug("Update contact fields", describeContact(updatedContact));

            updatedContact.setFirstName(firstNameEdit.getText().toString());
            updatedContact.setLastName(lastNameEdit.getText().toString());
            updatedContact.setHomeNumber(homeNumberEdit.getText().toString());
            updatedContact.setCellPhone(cellNumberEdit.getText().toString());
            updatedContact.setWorkNumber(workNumberEdit.getText().toString());

            // With no email rows, the email list copied from the original is kept.
            if (emailsLayout.getChildCount() > 0) {
                updatedContact.setEmailList(collectEmails());
            }

            // Makes sure "ext" is among the comma-separated groups, comparing trimmed entries,
            // then writes the list back joined with ", ". Example: groups "work" becomes [work,
            // ext] and is stored as "work, ext"; "work,ext" already has it and is stored as "work,
            // ext".
            List<String> groupsList = new ArrayList<>();
            groupsList.addAll(Arrays.asList(updatedContact.groups.split(",")));

            if (groupsList.size() == 0) {
                groupsList.add("ext");
            } else {
                boolean containsExt = false;
                for (int i = 0; i < groupsList.size(); i++) {
                    if (groupsList.get(i).trim().equals("ext")) {
                        containsExt = true;
                    }
                }

                if (!containsExt) {
                    groupsList.add("ext");
                }
            }

            if (!groupsList.isEmpty()) {
                // substring removes the brackets that List.toString puts around the entries.
                updatedContact.setGroups(groupsList.toString().substring(1, groupsList.toString().length() - 1));
            }

            // The local lists and the view model are updated right after this call, without
            // looking at any result from it.
            ServerContact.updateContact(getContext(), "update", updatedContact, "");
            replaceInContactLists(updatedContact);
            // Also swaps the original for the copy in the three static ServerContact lists,
            // matched the same way as in replaceInContactLists.
            for (ArrayList<Contact> list : Arrays.asList(ServerContact.contacts, ServerContact.sharedContacts, ServerContact.otherContacts))
                if (list.contains(contact)) list.set(list.indexOf(contact), updatedContact);

            viewModel.update(updatedContact);
        }

        hideKeyboard();
        // Call history, when its fragment exists, is reset and its contacts reloaded.
        CallHistoryFragment callHistoryFragment = CallHistoryFragment.instance;
        if (callHistoryFragment != null) {
            callHistoryFragment.resetCallHistory();
            callHistoryFragment.refreshContacts(true);
        }

        ((LinphoneActivity)getActivity()).setToolbarTitle(fullName);
        ((LinphoneActivity)getActivity()).onContactNameChanged(firstNameEdit.getText().toString() + " " + lastNameEdit.getText().toString());

        // Dismissing runs onDismiss, which removes the focus listener and clears the focus flag.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments is dereferenced here, so the fragment must be created with arguments.
        validContact = getArguments().getBoolean("Is valid contact", true);
        viewModel = new ViewModelProvider(requireActivity()).get(ContactViewModel.class);
        // is_phone_contact only picks the cast; the field holds the deserialized Contact, or null
        // when the argument is missing.
        contact = getArguments().getBoolean("is_phone_contact") ?
                (LocalContact) getArguments().getSerializable("contact") :
                (ServerContact) getArguments().getSerializable("contact");
        // Collapses the search action view in the shared options menu when that menu and its
        // search item exist.
        Menu menu = MainTabsFragment.optionsMenu;
        if (menu != null && menu.findItem(R.id.action_bar_search) != null) {
            MenuItemCompat.collapseActionView(MainTabsFragment.optionsMenu.findItem(R.id.action_bar_search));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the pause, dismiss and destroy callbacks remove the focus
        // listener through it.
        rootView = inflater.inflate(R.layout.fragment_add_edit_contact, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // The number argument is only logged.
        String phoneNumber = getArguments() != null ? getArguments().getString("number") : "";
        Logger.debug("Phone number from ChatSMSDetails", phoneNumber);
        firstNameEdit = rootView.findViewById(R.id.FirstNameEditText);
        lastNameEdit =  rootView.findViewById(R.id.LastNameEditText);
        workNumberEdit =  rootView.findViewById(R.id.WorkNumberEditText);
        cellNumberEdit = rootView.findViewById(R.id.CellNumberEditText);
        homeNumberEdit = rootView.findViewById(R.id.HomeNumberEditText);
        emailsLayout = rootView.findViewById(R.id.all_emails_layout);
        extensionView = rootView.findViewById(R.id.ExtensionSecondView);

        if (contact != null) {
            // Clearing the email layout if contact is not null
            // and email view is not null and email view has child views
            if (emailsLayout != null && emailsLayout.getChildCount() > 0) {
                emailsLayout.removeAllViews();
            }

            // Both branches leave at least one row, which populateFields relies on when it reads
            // row 0.
            if (contact.emails.size() > 0) {
                addEmailViews(container, contact.emails);
            } else {
                if (emailsLayout != null) {
                    View emailLayout = createEmailLayout("", container, true, true);
                    emailsLayout.addView(emailLayout);
                }
            }

            populateFields(rootView);
        }

        // The name and number watchers are attached after populateFields, so filling the fields
        // does not set contactModified; later edits do.
        firstNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                contactModified = true;
            }
        });

        lastNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                contactModified = true;
            }
        });

        workNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                contactModified = true;
            }
        });

        cellNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                contactModified = true;
            }
        });

        homeNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                contactModified = true;
            }
        });

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.edit_contact)); // Set the title
        toolbar.setNavigationIcon(R.drawable.baseline_close_24); // Set the close icon

        // Set the navigation click listener to handle the close icon click
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(); // dismiss the Add or Edit Contact Fragment
            }
        });

        // Inflate the menu
        toolbar.inflateMenu(R.menu.submit_menu);
        // Set a listener for submit menu item click
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Other items are ignored, and both paths return false.
                if (item.getItemId() == R.id.action_bar_submit) {
                   submitContact();
                }

                return false;
            }
        });

        // Registered each time the view is created; onPause, onDismiss and onDestroy remove it.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // Removal throws if rootView is null or its observer is no longer alive; the exception
            // is printed and ignored.
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared here because the listener has just been removed and can no longer report the
        // loss of focus.
        LinphoneService.setWindowFocused(false);

        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // Passes the dismissal on to the host activity when it implements OnDismissListener.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onPause() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
}
