/*
 * Shows a full-height bottom-sheet form for creating a contact from a first and last name, three
 * phone numbers and a growing list of email fields. onCreateView builds the form and adds text
 * watchers that flag empty required names, set the static modified flag, and append a blank email
 * field whenever every existing one holds a valid address. Submitting from the toolbar menu checks
 * the names and emails, builds a ServerContact, adds it to the shared contact list, refreshes the
 * contact and call-history screens, passes it to ServerContact.updateContact as a "create", and
 * dismisses the sheet. While the view is attached, a window-focus listener reports focus changes
 * to LinphoneService.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.redcloud.mobile.R;

import java.util.ArrayList;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

import app.calls.ServerContact;
import app.callhistory.CallHistoryFragment;
import app.callhistory.ContactFragment;
import app.chat.participants.MainTabsFragment;
import app.data.convert.ContactComparator;
import logging.Logger;

/**
 * Bottom-sheet dialog fragment that holds the add-contact form; its view state is built once in
 * onCreateView and read back in submitContact.
 */
public class AddContactFragment extends BottomSheetDialogFragment {

    private TextInputLayout firstNameLayout, lastNameLayout;
    private TextInputEditText firstNameEditText, lastNameEditText, cellNumberEditText, workNumberEditText, homeNumberEditText;
    /**
     * Hint colour captured before any error styling, so the name watchers can restore it once a
     * field is filled again.
     */
    private int defaultHintColor;
    /**
     * Static, so it is shared by every instance; any edit after the watchers are attached sets it,
     * and only a successful submit clears it.
     */
    public static boolean modified = false;
    /**
     * Set from the "number" argument in onCreate and may become null if that argument is missing.
     */
    private String prefillNumber = "";
    private LinearLayout emailsLayout;
    private View rootView;

    /**
     * Reports window focus to LinphoneService while the form is shown; it is added in onCreateView
     * and removed on pause, dismiss and destroy.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Logger.log("AddEContactFragment", "hasFocus: " + hasFocus);
            LinphoneService.setWindowFocused(hasFocus);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Arguments are optional, so without them the cell number field starts empty.
        if (getArguments() != null) {
            prefillNumber = getArguments().getString("number");
        }
        // Collapses the search action view in the tab host's options menu if that menu and item
        // exist, so the search field does not stay expanded behind the sheet.
        if (MainTabsFragment.optionsMenu != null && MainTabsFragment.optionsMenu.findItem(R.id.action_bar_search) != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(MainTabsFragment.optionsMenu.findItem(R.id.action_bar_search));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_add_edit_contact, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        firstNameEditText = rootView.findViewById(R.id.FirstNameEditText);
        lastNameEditText = rootView.findViewById(R.id.LastNameEditText);
        workNumberEditText = rootView.findViewById(R.id.WorkNumberEditText);
        cellNumberEditText = rootView.findViewById(R.id.CellNumberEditText);
        homeNumberEditText = rootView.findViewById(R.id.HomeNumberEditText);
        emailsLayout = rootView.findViewById(R.id.all_emails_layout);
        firstNameLayout = rootView.findViewById(R.id.first_name_input_layout);
        lastNameLayout = rootView.findViewById(R.id.last_name_input_layout);
        // Both names are marked required up front; isFormValid and the name watchers enforce this.
        firstNameLayout.setHelperText(getString(R.string.required));
        lastNameLayout.setHelperText(getString(R.string.required));
        defaultHintColor = firstNameLayout.getHintTextColor().getDefaultColor();
        // The prefill text is set before addTextWatchers runs, so it does not mark the form
        // modified.
        if (prefillNumber != null) {
            cellNumberEditText.setText(prefillNumber);
        }
        // The form starts with a single email field, whose item icon is visible; fields added
        // later through the email watcher have it hidden.
        emailsLayout.addView(createEmailField("", container, true));
        addTextWatchers();
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_add_contact));
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        toolbar.inflateMenu(R.menu.submit_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the submit item acts; returning false leaves the event unconsumed.
                if (item.getItemId() == R.id.action_bar_submit) {
                    submitContact();
                }
                return false;
            }
        });
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The sheet can only be resized and expanded once the dialog is showing and its container
        // exists, so this is done in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                expandBottomSheet((BottomSheetDialog) dialogInterface);
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The try keeps a failed removal, for example a null rootView or a dead observer, from
        // stopping the dismissal.
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Focus is reported as lost, because the listener is gone and will not report it any more.
        LinphoneService.setWindowFocused(false);
        super.onDismiss(dialog);
        // Pass the dismissal on to the hosting activity if it listens for it
        FragmentActivity activity = getActivity();
        // The dismissal is forwarded only when the host activity implements OnDismissListener;
        // other hosts are not told.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    /**
     * Called once, after the fields are looked up; each watcher sets the static modified flag on
     * every edit after that.
     */
    private void addTextWatchers() {
        firstNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A name made only of spaces counts as empty; the field shows an error and its
                // hint is coloured as an error until text is entered.
                if (firstNameEditText.getText().toString().trim().equals("")) {
                    firstNameLayout.setError(getString(R.string.required));
                    firstNameLayout.setDefaultHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.design_error)));
                } else {
                    firstNameLayout.setErrorEnabled(false);
                    firstNameLayout.setDefaultHintTextColor(ColorStateList.valueOf(defaultHintColor));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                modified = true;
            }
        });

        lastNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (lastNameEditText.getText().toString().trim().equals("")) {
                    lastNameLayout.setError(getString(R.string.required));
                    lastNameLayout.setDefaultHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.design_error)));
                } else {
                    lastNameLayout.setErrorEnabled(false);
                    lastNameLayout.setDefaultHintTextColor(ColorStateList.valueOf(defaultHintColor));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                modified = true;
            }
        });

        // The phone fields are not validated here and only set the modified flag.
        workNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                modified = true;
            }
        });

        cellNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                modified = true;
            }
        });

        homeNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                modified = true;
            }
        });
    }

    /**
     * The form is valid only when both trimmed names are non-empty; emails are checked separately
     * in submitContact.
     */
    private boolean isFormValid() {
        return !firstNameEditText.getText().toString().trim().equals("") &&
                !lastNameEditText.getText().toString().trim().equals("");
    }

    /**
     * Inflates one email row; remove controls whether its item icon is visible, and prefill text
     * is set only when it is non-null and non-empty.
     */
    private View createEmailField(String prefill, ViewGroup container, boolean remove) {
        // Inflate the email field from the XML
        View emailField = getLayoutInflater().inflate(R.layout.item_edit_contact, container, false);
        RelativeLayout itemIconLayout = emailField.findViewById(R.id.item_icon_layout);
        TextInputEditText emailEditText = emailField.findViewById(R.id.EmailEditText);
        itemIconLayout.setVisibility(remove ? View.VISIBLE : View.INVISIBLE);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A new blank field is appended only when every field holds a valid address. For
                // example, typing a valid address in the only field adds a second, empty field;
                // the next keystroke then fails validation on that empty field, so a single blank
                // row is added at a time.
                if (validateEmails()) {
                    Logger.log("AddEContactFragment", "onTextChanged: All email fields are valid");
                    emailsLayout.addView(createEmailField("", container, false));
                } else {
                    Logger.log("AddEContactFragment", "onTextChanged: Email field nor valid");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                modified = true;
            }
        });
        // A non-empty prefill is set after the watcher is attached, so it passes through the same
        // validation and modified flag as typed text.
        if (prefill != null) {
            if (!prefill.equals("")) {
                emailEditText.setText(prefill);
            }
        }
        return emailField;
    }

    /**
     * Runs from the toolbar submit item; it either adds the contact and dismisses the sheet, or
     * marks the fields that block saving.
     */
    public void submitContact() {
        if (isFormValid()) {
            // Empty email rows are skipped, but the first non-empty invalid one gets an error and
            // focus, and nothing is saved. The address is matched untrimmed, so surrounding spaces
            // make it fail.
            for (int i = 0; i < emailsLayout.getChildCount(); i++) {
                View emailField = emailsLayout.getChildAt(i);
                TextInputLayout emailLayout = emailField.findViewById(R.id.email_text_input_layout);
                TextInputEditText emailEditText = emailLayout.findViewById(R.id.EmailEditText);
                String emailInput = emailEditText.getText().toString();
                if (!emailInput.trim().isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(emailInput).matches()) {
                    emailLayout.setError(getString(R.string.invalid_email_add_contact));
                    focusField(emailEditText);
                    return;
                }
            }
            // The form counts as unmodified once it validates, before the contact is stored.
            modified = false;
            // For example, "Ada" and "Lovelace" give "Ada Lovelace", which is used below for the
            // details toolbar title.
            String displayName = firstNameEditText.getText().toString() + " " + lastNameEditText.getText().toString();
            boolean hasFirstEmail = false;
            // The primary email comes from the first row only; if that row is blank, the contact
            // gets an empty primary email.
            if (emailsLayout.getChildCount() > 0) {
                if (!((TextInputEditText) emailsLayout.getChildAt(0).findViewById(R.id.EmailEditText)).getText().toString().trim().equals("")) {
                    hasFirstEmail = true;
                }
            }
            ServerContact newServerContact = new ServerContact(
                    firstNameEditText.getText().toString(),
                    lastNameEditText.getText().toString(),
                    workNumberEditText.getText().toString(), //Work Number
                    cellNumberEditText.getText().toString(), //Mobile Number
                    homeNumberEditText.getText().toString(), //Home Number
                    "",
                    "",
                    hasFirstEmail ? ((TextInputEditText) emailsLayout.getChildAt(0).findViewById(R.id.EmailEditText)).getText().toString() : "",
                    "",
                    "",
                    false,
                    "",
                    ""
            );
            // The full email list is set only when the first row holds an address and more rows
            // exist; collectEmails skips blank rows.
            if (hasFirstEmail && emailsLayout.getChildCount() > 1) {
                newServerContact.setEmailList(collectEmails());
            }
            // The new contact goes into the shared static list, which is then sorted with
            // ContactComparator so that list screens see it in order.
            ServerContact.otherContacts.add(newServerContact);
            ServerContact.otherContacts.sort(new ContactComparator(1, true));
            // Each screen is refreshed only if its instance currently exists.
            if (ContactFragment.getInstance() != null) {
                ContactFragment.getInstance().onContactsFetched(true);
            }
            CallHistoryFragment callHistory = CallHistoryFragment.instance;
            if (callHistory != null) {
                callHistory.onContactUpdated(newServerContact);
            }
            // The contact is handed to ServerContact.updateContact with the "create" action after
            // the local list and screens are updated.
            ServerContact.updateContact(getContext(), "create", newServerContact, "notUpdating");
            // The keyboard is hidden before dismissing, while the focused view's window token is
            // still available.
            hideKeyboard();
            if (callHistory != null) {
                callHistory.resetCallHistory();
                callHistory.refreshContacts(true);
            }
            // Assumes the host is a LinphoneActivity; when a details view is showing, its title
            // and contact name are replaced with the new full name.
            if (((LinphoneActivity) getActivity()).isDetailsShown()) {
                ((LinphoneActivity) getActivity()).setToolbarTitle(displayName);
                ((LinphoneActivity) getActivity()).onContactNameChanged(firstNameEditText.getText().toString() + " " + lastNameEditText.getText().toString());
            }
            dismiss();
        } else {
            // Each empty name is marked separately, so both can show errors at once.
            if (firstNameEditText.getText().toString().trim().equals("")) {
                firstNameLayout.setError(getString(R.string.required));
                firstNameLayout.setDefaultHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.design_error)));
            }
            if (lastNameEditText.getText().toString().trim().equals("")) {
                lastNameLayout.setError(getString(R.string.required));
                lastNameLayout.setDefaultHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.design_error)));
            }
        }
    }

    /**
     * Returns the untrimmed text of every non-blank email row, in layout order.
     */
    private ArrayList<String> collectEmails() {
        ArrayList<String> allEmails = new ArrayList<>();
        for (int i = 0; i < emailsLayout.getChildCount(); i++) {
            View emailView = emailsLayout.getChildAt(i);
            TextInputEditText emailEditText = emailView.findViewById(R.id.EmailEditText);
            if(!emailEditText.getText().toString().trim().equals("")) {
                allEmails.add(emailEditText.getText().toString());
            }
        }
        return allEmails;
    }

    /**
     * Uses the default display's full pixel height and requires the fragment's context to be an
     * Activity.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    private void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void focusField(View editTextField) {
        // Request focus to the field
        if (editTextField.requestFocus()) {
            // Show the keyboard
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

    /**
     * Sets the sheet's container to the full screen height and expands it, so the whole form shows
     * instead of the peeked state; if the container is not found, nothing changes.
     */
    private void expandBottomSheet(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            android.view.ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            int windowHeight = getScreenHeight();
            if (layoutParams != null) {
                layoutParams.height = windowHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Returns true only when every email row holds a valid address. It stops at the first blank
     * row, clearing that row's error and returning false, or at the first invalid row, which gets
     * an error and focus.
     */
    private boolean validateEmails() {
        for (int i = 0; i < emailsLayout.getChildCount(); i++) {
            View emailField = emailsLayout.getChildAt(i);
            TextInputLayout emailLayout = emailField.findViewById(R.id.email_text_input_layout);
            TextInputEditText emailEditText = emailLayout.findViewById(R.id.EmailEditText);
            if (emailEditText.getText().toString().trim().isEmpty()) {
                emailLayout.setErrorEnabled(false);
                return false;
            } else {
                String emailInput = emailEditText.getText().toString();
                if (!Patterns.EMAIL_ADDRESS.matcher(emailInput).matches()) {
                    emailLayout.setError(getString(R.string.invalid_email_add_contact));
                    focusField(emailEditText);
                    return false;
                } else {
                    emailLayout.setErrorEnabled(false);
                }
            }
        }
        return true;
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
     * The focus listener is also removed on pause; onCreateView is the only place that adds it.
     */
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
