/*
 * Presents a full-height bottom-sheet dialer where the user types or picks a number from a
 * filtered contact list, then places a call, hangs up, adds a contact or transfers an active call.
 * onCreateView wires the address field, call button, erase button and keypad to one shared
 * AddressText and builds the suggestion adapter. onResume and updateCallState then re-read the
 * call core, so the call button and the add-contact button switch between idle, in-call and
 * transfer roles. A static currentInstance, set when the view is created or resumed and cleared on
 * pause, lets other code reach the visible dialer through getInstance. A window-focus listener
 * reports focus to LinphoneService until the sheet is paused, dismissed or destroyed.
 */
package app.chat.participants;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanralin.snapmobileandroid.utilities.uicomponents.DialpadButton;
import com.redcloud.mobile.R;

import java.util.ArrayList;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.call.CallActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.views.AddressText;
import org.linphone.views.CallButton;
import org.linphone.views.EraseButton;

import app.auth.PrefsHelper;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.NamedIcon;
import app.calls.ServerContact;
import app.calls.UserSession;
import app.contacts.AutocompleteAdapter;
import app.contacts.ContactAdapter;
import app.data.convert.ContactComparator;
import app.data.convert.CoreListener;
import logging.Logger;
import messaging.CallManager;
import keypad.NumpadView;

public class DialerBottomSheetFragment extends BottomSheetDialogFragment {
    private View rootView;
    private AddressText addressText;
    private NumpadView dialpad;
    private CallButton callButton;
    private ImageButton callTypeButton;
    private RecyclerView suggestionList;
    private ContactAdapter suggestionAdapter;
    private View.OnClickListener addContactListener;
    private View.OnClickListener hangupListener;
    private View.OnClickListener transferListener;
    /**
     * Static, so the flag is shared by every instance and outlives the sheet. It is recopied from
     * CallActivity.transferPending in configureCallButton, dialContact and updateCallState, and is
     * cleared after a direct dial, a blind transfer or the close button.
     */
    private static boolean transferMode;
    /**
     * Created by showTransferPopup and dismissed by assistedTransfer and blindTransfer inside try
     * blocks; it stays null until the popup has been shown once.
     */
    private BottomSheetDialog transferDialog;
    private ImageView addContactButton;

    /**
     * Kept in a field because removeOnWindowFocusChangeListener needs the same object that was
     * added, and onPause, onDismiss and onDestroy all remove it.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Logger.debug("DialerBottomSheetFragment", "hasFocus: " + hasFocus);
            LinphoneService.setDialerFocused(hasFocus);
        }
    };

    /**
     * Only installs the transfer listener; outside transfer mode it leaves the button's current
     * listener alone, and updateCallState resets it later in onCreateView.
     */
    private void configureCallButton() {
        // Configure call button. Behavior changes if we're in transfer mode
        transferMode = CallActivity.transferPending;

        if (transferMode) {
            callButton.setExternalClickListener(transferListener);
        }
    }

    private static DialerBottomSheetFragment currentInstance = null;

    /**
     * Shown when the user picks phone calling but no SIM number is known. Both buttons only close
     * the dialog and leave the calling-type preference unchanged. setCancelable(false) means back
     * or an outside tap does not close it, so the user must press a button.
     */
    private void showNoSimDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.no_sim_title)
                .setMessage(R.string.no_sim_body)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }


    /**
     * Casts getContext() to Activity, so the fragment must be attached to an activity; returns the
     * display height in pixels, used as the sheet's height.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Looks up the sheet container inside the dialog by the design_bottom_sheet id. It stretches
     * the container to the full screen height, opens it fully, and makes it non-hideable so a
     * downward drag cannot hide it. If the container is not found, nothing changes.
     */
    private void expandBottomSheet(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

            int windowHeight = getScreenHeight();
            if (layoutParams != null) {
                layoutParams.height = windowHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setHideable(false);
        }
    }

    /**
     * Maps the stored "calltype.enable" value (default 0) to an icon: 0 gives the SIP dialer icon,
     * 1 the phone icon and 2 the generic call icon, while any other value leaves the icon as it
     * was. A null SIM number then overrides the choice with the generic icon. For example, a
     * stored 1 with no SIM number ends on ic_call_white.
     */
    private void updateCallButtonIcon() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int callTypeEnable = PrefsHelper.getIntSafe(prefs, "calltype.enable", 0);

        if (callButton != null) {
            switch (callTypeEnable) {
                case 0:
                    callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_dialer_sip_white_36dp));
                    break;
                case 1:
                    callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_phone_android_white_36dp));
                    break;
                case 2:
                    callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_white_36dp));
                    break;
            }

            if (LinphoneActivity.simPhoneNumber == null) {
                callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_white_36dp));
            }
        }
    }


    /**
     * Expansion runs from the show listener, so expandBottomSheet works on the dialog's sheet
     * container once the dialog is being displayed.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                expandBottomSheet((BottomSheetDialog) dialog);
            }
        });

        return dialog;
    }

    /**
     * Gathers the contact's extension, work, home and cell numbers in that order, skipping empty
     * strings; the extension and work number share the work icon. Two or more numbers open a
     * chooser, exactly one is used at once, and none does nothing. For example, a contact with an
     * extension and a cell phone gets a two-row chooser.
     */
    public void dialContact(Contact contact) {
        AppCompatActivity context = (AppCompatActivity) getActivity();
        if (context == null) return;
        // Refreshed here because a transfer may have started or ended since the view was built,
        // and the branches below depend on it.
        transferMode = CallActivity.transferPending;
        ArrayList<NamedIcon> numbers = new ArrayList<>();
        if (!"".equals(contact.getExtension())) {
            numbers.add(new NamedIcon(contact.getExtension(), ContextCompat.getDrawable(context, R.drawable.ic_work_black_24dp)));
        }
        if (!"".equals(contact.getWorkNumber())) {
            numbers.add(new NamedIcon(contact.getWorkNumber(), ContextCompat.getDrawable(context, R.drawable.ic_work_black_24dp)));
        }
        if (!"".equals(contact.getHomeNumber())) {
            numbers.add(new NamedIcon(contact.getHomeNumber(), ContextCompat.getDrawable(context, R.drawable.ic_home_black_24dp)));
        }
        if (!"".equals(contact.getCellPhone())) {
            numbers.add(new NamedIcon(contact.getCellPhone(), ContextCompat.getDrawable(context, R.drawable.ic_call_black_24dp)));
        }

        if (numbers.size() > 1) {
            final Dialog dialog = new Dialog(context);
            dialog.setTitle(R.string.autocomplete_dialog_title);
            dialog.setContentView(R.layout.dialog_call_autocomplete);
            ListView lv = dialog.findViewById(R.id.lv);
            lv.setAdapter(new AutocompleteAdapter(context, numbers));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String number = ((NamedIcon) parent.getItemAtPosition(position)).getLabel();
                    // In transfer mode the number is not dialed but placed in the address field,
                    // because blindTransfer reads its target from that field. Only the chooser
                    // closes; the dialer stays open under the transfer popup.
                    if (transferMode) {
                        addressText.setNumber(number);
                        showTransferPopup();
                        dialog.dismiss();
                    } else {
                        // A normal pick places the call, then closes the whole dialer sheet, not
                        // only the chooser.
                        dialNumber(number);
                        transferMode = false;
                        dismiss();
                    }
                }
            });
            dialog.setCancelable(true);
            dialog.show();
        } else if (numbers.size() == 1) {
            String number = numbers.get(0).getLabel();
            if (transferMode) {
                addressText.setNumber(number);
                showTransferPopup();
            } else {
                dialNumber(number);
                transferMode = false;
                dismiss();
            }
        }
    }

    /**
     * Keeps the field and the suggestion list in step: the list is filtered on the unformatted
     * form of whatever was just set.
     */
    public void setNumber(String number) {
        addressText.setNumber(number);
        filterSuggestions(addressText.getUnformattedNumber());
    }

    /**
     * Enabled when at least one call exists, since the button then acts as hang-up, or when the
     * field holds a number to add. For example, no call and an empty field leaves it disabled.
     */
    public void updateAddContactState() {
        addContactButton.setEnabled((CallManager.getCoreOrNull() != null && CallManager.getCore().getCallsNb() > 0) || !addressText.getUnformattedNumber().equals(""));
    }

    public void dialNumber(String number) {
        // Numbers listed in emergencyNumbers go to the system dialer through an ACTION_DIAL tel:
        // intent. All other numbers are placed through CallManager.
        if (UserSession.instance.emergencyNumbers.contains(number)) {
            // dial via phone
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL opens the system dialer with the number filled in; the user still has to
            // start the call there. getContext() must be non-null at this point.
            intent.setData(Uri.parse("tel:" + number));
            getContext().startActivity(intent);
        } else {
            // Routing the number through setNumber means the call uses the field's unformatted
            // form and refreshes the suggestions; the field is cleared only after newOutgoingCall
            // has read it.
            setNumber(number);
            Logger.debug("DialerBottomSheetFragment", "Number dialed: " + addressText.getUnformattedNumber());

            // place the call
            CallManager.getInstance().newOutgoingCall(
                    addressText.getUnformattedNumber(),
                    addressText.getUnformattedNumber(),
                    !CallActivity.isActive());

            // Now that it's been dialed, clear it
            addressText.clear();
        }
    }

    /**
     * Returns early until LinphoneActivity exists and a core is available. With calls, transfer
     * mode gives the transfer icon and listener, and otherwise the normal icon and default click;
     * the add-contact button becomes an enabled hang-up button either way. With no calls, the
     * button goes back to add-contact, is disabled, and is then re-enabled by
     * updateAddContactState if the field has a number.
     */
    public void updateCallState() {
        if (!LinphoneActivity.isInstantiated()) {
            return;
        }

        transferMode = CallActivity.transferPending;

        Core core = CallManager.getCoreOrNull();
        if (core == null) {
            return;
        }

        if (core.getCallsNb() > 0) {
            if (transferMode) {
                callButton.setImageResource(R.drawable.ic_ns_dialer_transfer);
                callButton.setExternalClickListener(transferListener);
            } else {
                updateCallButtonIcon();
                callButton.resetExternalClickListener();
            }
            addContactButton.setEnabled(true);
            addContactButton.setImageResource(R.drawable.ic_call_white_36dp);
            addContactButton.setOnClickListener(hangupListener);
        } else {
            callButton.resetExternalClickListener();
            updateCallButtonIcon();
            // Disabled first, then updateAddContactState at the end of this branch sets the final
            // state from the field's contents.
            addContactButton.setEnabled(false);
            addContactButton.setImageResource(R.drawable.contact_add);
            addContactButton.setOnClickListener(addContactListener);
            updateAddContactState();
        }
        // This is skipped during a call in transfer mode, so the transfer icon set above is kept.
        if (!transferMode || core.getCallsNb() == 0) {
            updateCallButtonIcon();
        }
    }

    /**
     * Opens a second bottom sheet over the dialer offering assisted or blind transfer, and keeps
     * it in transferDialog so either choice can close it. Any exception while showing it is logged
     * and swallowed, so the dialer stays usable. The transparent background and bottom gravity are
     * applied to the window after show().
     */
    public void showTransferPopup() {
        FragmentActivity ctx = getActivity();
        if (ctx == null) return;
        View layout = getActivity().getLayoutInflater().inflate(R.layout.call_transfer_popup, null);
        LinearLayout assistedTransferButton = layout.findViewById(R.id.call_transfer_popup_assisted_transfer);
        assistedTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                assistedTransfer();

            }
        });
        LinearLayout blindTransferButton = layout.findViewById(R.id.call_transfer_popup_blind_transfer);
        blindTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blindTransfer();
            }
        });

        try {
            transferDialog = new BottomSheetDialog(ctx);
            transferDialog.setContentView(layout);
            transferDialog.show();
            transferDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            transferDialog.getWindow().setGravity(Gravity.BOTTOM);
        } catch (Exception e) {
            Log.d("DialerBottomSheetFragment", "selectAssistedOrBlindTransfer: " + e.getMessage());
        }
    }

    /**
     * Uses the current call, or else the first call in the list, and returns if there is none. The
     * call is paused before the new outgoing call is started by the call button.
     */
    public void assistedTransfer() {
        Core core = CallManager.getCoreOrNull();
        if (core == null) return;
        Call call = core.getCurrentCall() != null ? core.getCurrentCall() : core.getCalls()[0];
        if (call == null) return;

        //first bring the call on hold
        app.data.convert.CallManager.getInstance().pause();
        call.pause();

        //set the changed call button
        callButton.resetExternalClickListener();
        callButton.performClick();

        try {
            transferDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared only after performClick, because the click reads the number from this field.
        addressText.clear();//empty number
        CallActivity activity = CallActivity.instance();
        if (activity != null) {
            activity.updateCallViews();
        }

        //close the dialer popup
        dismiss();
    }


    /**
     * Transfers the current call, or else the first call, to the trimmed number in the field, and
     * returns early with everything left open if no call is found. hangUp and the popup dismissal
     * share one try, so an exception in hangUp skips closing transferDialog. For example, a field
     * holding " 1234 " transfers to "1234".
     */
    public void blindTransfer() {
        Core core = CallManager.getCore();
        if (core != null) {
            Call currentCalledTransfer = (core.getCurrentCall() != null) ? core.getCurrentCall() : core.getCalls()[0];
            if (currentCalledTransfer == null) return;
            currentCalledTransfer.transfer(addressText.getUnformattedNumber().trim());
        }

        try {
            LinphoneActivity.instance().hangUp();
            transferDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        addressText.clear();//empty number
        //close the dialer popup
        transferMode = false;
        dismiss();
    }

    /**
     * The lint suppression covers MenuBuilder and MenuPopupHelper, used below to show icons in the
     * calling-type menu.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialer, container, false);

        // Setup bottom sheet
        RelativeLayout layout = rootView.findViewById(R.id.bottom_sheet_layout);
        // This behavior belongs to the inner layout of the inflated view; when that sheet reaches
        // STATE_HIDDEN the fragment dismisses itself.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(layout);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                Logger.debug("DialerBottomSheetFragment", "onStateChanged, newState: " + newState);

                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Dismiss once the sheet has been hidden
                    dismiss();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        addressText = rootView.findViewById(R.id.address);
        // The address field keeps a reference back to this fragment.
        addressText.setDialerBottomSheetFragment(this);

        EraseButton erase = rootView.findViewById(R.id.erase);
        erase.setAddressWidget(addressText);

        callButton = rootView.findViewById(R.id.call);
        callButton.setAddressWidget(addressText);
        updateCallButtonIcon();

        // Support custom keypad
        dialpad = rootView.findViewById(R.id.numpad);
        if (dialpad != null) {
            dialpad.setAddressWidget(addressText);
            // DialpadButton takes the address widget through a static setter, so every dialpad
            // button types into this instance's field; onResume sets it again after another
            // instance may have replaced it.
            DialpadButton.setAddressWidget(addressText);
        }

        ImageButton close = rootView.findViewById(R.id.close);
        suggestionList = rootView.findViewById(R.id.call_contact_suggestions);
        suggestionList.setLayoutManager(new LinearLayoutManager(getContext()));
        suggestionList.setHasFixedSize(true);

        // Built once per fragment lifetime, since onDestroy nulls it. Without chat support the
        // list holds server, shared and other contacts plus local contacts when loaded; with chat
        // support it holds local contacts when loaded and server contacts. The entries are sorted
        // before being handed to the adapter.
        if (suggestionAdapter == null) {
            ArrayList<Contact> entries = new ArrayList<>();
            if (!UserSession.instance.chatSupported) {
                entries.addAll(ServerContact.contacts);
                entries.addAll(ServerContact.sharedContacts);
                entries.addAll(ServerContact.otherContacts);
                if (LocalContact.contacts != null) {
                    entries.addAll(LocalContact.contacts);
                }
            } else {
                if (LocalContact.contacts != null) {
                    entries.addAll(LocalContact.contacts);
                }
                entries.addAll(ServerContact.contacts);
            }

            entries.sort(new ContactComparator(1,true));

            // Tapping a suggestion goes through dialContact, so multi-number contacts and transfer
            // mode are handled there.
            suggestionAdapter = new ContactAdapter(entries, new CoreListener() {
                @Override
                public void onCoreUpdate(Contact contact) {
                    dialContact(contact);
                }
            }, null);
        }

        suggestionAdapter.getFilter().filter("");
        suggestionList.setAdapter(suggestionAdapter);

        addContactButton = rootView.findViewById(R.id.add_contact);
        // Starts enabled when LinphoneActivity is absent, no core exists or there are no calls;
        // updateCallState below refines this.
        addContactButton.setEnabled((!LinphoneActivity.isInstantiated() ||
                CallManager.getCoreOrNull() == null || CallManager.getCore().getCallsNb() <= 0));
        // The three listeners are created before configureCallButton and updateCallState run,
        // because both attach them to buttons and would otherwise install null listeners.
        addContactListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinphoneActivity.instance().addContact(addressText.getUnformattedNumber());
            }
        };

        hangupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinphoneActivity.instance().hangUp();
            }
        };

        transferListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTransferPopup();
            }
        };

        configureCallButton();

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the static flag so a later dialer does not start in transfer mode after
                // the user closed this one.
                transferMode = false;
                dismiss();
            }
        });

        updateCallState();

        // Optional "SipUri" and "DisplayName" arguments prefill the field and filter the
        // suggestions; the display name is applied only when present.
        if (getArguments() != null) {
            String sipUri = getArguments().getString("SipUri");
            String displayName = getArguments().getString("DisplayName");
            addressText.setNumber(sipUri);
            filterSuggestions(addressText.getUnformattedNumber());
            if (displayName != null) addressText.setDisplayedName(displayName);
        }
        callTypeButton = rootView.findViewById(R.id.dialpad_select_calling_method);
        callTypeButton.setAlpha(0.54f);
        callTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PopupMenu only inflates and holds the menu; it is shown through
                // MenuPopupHelper below so setForceShowIcon can display the item icons.
                PopupMenu popup = new PopupMenu(getActivity(), callTypeButton);
                popup.getMenuInflater().inflate(R.menu.dialer_calling_type_menu, popup.getMenu());
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    popup.getMenu().getItem(i).getIcon().setAlpha(222);
                }
                popup.getMenu().findItem(R.id.call_type_app).setTitle(getResources().getString(R.string.call_with) + " Northwind");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Phone calling stores 1 only when the SIM number is non-null and
                        // non-empty; otherwise the no-SIM dialog appears and the stored value is
                        // unchanged. Ask-each-time stores 2, and any other item stores 0. For
                        // example, choosing phone with an empty SIM number leaves the old value
                        // and icon as they were.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        int id = item.getItemId();

                            if (id == R.id.call_type_phone) {
                                if (LinphoneActivity.simPhoneNumber != null && !LinphoneActivity.simPhoneNumber.equals("")) {
                                    prefs.edit().putInt("calltype.enable", 1).apply();
                                } else {
                                    showNoSimDialog();
                                }
                            } else if (id == R.id.call_type_ask) {
                                //ask when call
                                prefs.edit().putInt("calltype.enable", 2).apply();
                            } else {//call type app
                                prefs.edit().putInt("calltype.enable", 0).apply();
                            }

                        updateCallButtonIcon();
                        return true;
                    }
                });
                MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) popup.getMenu(), callTypeButton);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            }
        });
        // The calling-type button is hidden only when a core exists, a SIM number is known and a
        // call is in progress; in every other case it stays visible.
        Core core = CallManager.getCoreOrNull();
        if (core != null && LinphoneActivity.simPhoneNumber != null) {
            if (core.getCallsNb() == 0) {
                callTypeButton.setVisibility(View.VISIBLE);
            } else {
                callTypeButton.setVisibility(View.GONE);
            }
        } else {
            callTypeButton.setVisibility(View.VISIBLE);
        }
        currentInstance = this;

        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Nulled so the next view creation or resume rebuilds the suggestions from the current
        // contact lists.
        suggestionAdapter = null;
        try {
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

        // Set to false directly because the focus listener has just been removed and will not
        // report the loss of focus.
        LinphoneService.setDialerFocused(false);

        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        // After the normal dismissal, the host activity is told about it when it implements
        // OnDismissListener.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onPause() {
        // getInstance returns null while the dialer is not in the foreground; onResume sets the
        // instance again.
        currentInstance = null;
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        currentInstance = this;
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().onDialerShown();
        }

        // The keypad is shown in portrait and on tablets, and hidden only on a phone in landscape.
        boolean isOrientationLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (!isOrientationLandscape || getResources().getBoolean(R.bool.isTablet)) {
            dialpad.setVisibility(View.VISIBLE);
        } else {
            dialpad.setVisibility(View.GONE);
        }

        updateCallState();

        // An intercepted number is placed in the field and dialed at once only when no call is in
        // progress and the resource flag allows it. It is then nulled so it is handled once.
        if (LinphoneActivity.isInstantiated() && LinphoneActivity.interceptedNumber != null) {
            String number = LinphoneActivity.interceptedNumber;
            addressText.setNumber(number);
            filterSuggestions(addressText.getUnformattedNumber());
            if (!LinphoneActivity.instance().isInCall() /* not already on call */
                    && getResources().getBoolean(R.bool.automatically_start_intercepted_outgoing_gsm_call)) {
                dialNumber(number);
            }
            LinphoneActivity.interceptedNumber = null;
        }

        // Rebuilt only if onDestroy cleared it. Here the chat-supported case uses local contacts
        // plus the server's other contacts, and the adapter is attached immediately.
        if (suggestionAdapter == null) {
            ArrayList<Contact> entries;

            if (!UserSession.instance.chatSupported) {
                entries = new ArrayList<>(ServerContact.contacts);
                entries.addAll(ServerContact.sharedContacts);
                entries.addAll(ServerContact.otherContacts);
                entries.addAll(LocalContact.contacts);
            } else {
                entries = new ArrayList<>(LocalContact.contacts);
                entries.addAll(ServerContact.otherContacts);
            }

            entries.sort(new ContactComparator(1,true));

            suggestionAdapter = new ContactAdapter(entries, new CoreListener() {
                @Override
                public void onCoreUpdate(Contact contact) {
                    dialContact(contact);
                }
            }, null);
            suggestionList.setAdapter(suggestionAdapter);
        }

        // Refiltered with the field's current contents so the list matches any number set above.
        filterSuggestions(addressText.getUnformattedNumber());

        if (dialpad != null) {
            dialpad.setAddressWidget(addressText);
            DialpadButton.setAddressWidget(addressText);
        }
    }

    /**
     * Does nothing until the adapter exists, so it is safe to call from setNumber before
     * onCreateView has finished.
     */
    public void filterSuggestions(String filter) {
        if (suggestionAdapter == null) return;
        suggestionAdapter.getFilter().filter(filter);
    }

    /**
     * Synchronized so concurrent presence updates do not interleave their copy, edit and submit.
     * The list copy is shallow, so setStatus also changes the object held by the adapter's
     * previous list.
     */
    public synchronized void updatePresence(String extension, String status) {
        Logger.debug("DialerBottomSheetFragment", "Updating presence " + status + " for contact " + extension);

        // Works on a copy of the adapter's list so the adapter receives a new list object through
        // submitList rather than one it already holds. Only the first ServerContact whose
        // extension matches is updated; others with the same extension keep their old status.
        ArrayList<Contact> entries = new ArrayList<>(suggestionAdapter.getCurrentList());
        int index = 0;
        ServerContact serverContact = null;
        for (int i = 0; i < entries.size(); i++) {//Go through the items
            Contact contact = entries.get(i);
            if (contact instanceof ServerContact && contact.getExtension().equals(extension)) {//Find the item whose extension matches
                index = i;
                serverContact = (ServerContact) contact;
                break;//If so, stop the search.
            }
        }
        if (serverContact != null) {//If an item is found
            serverContact.setStatus(status);//Edit the matching contact
            entries.set(index, serverContact);//Modify the item in the list
            Logger.debug("DialerBottomSheetFragment", "Submitting presence update to dialer list");
            suggestionAdapter.submitList(entries);
            // A view holder exists only when that row is currently laid out, so only a visible row
            // is rebound; the bind runs on the UI thread. For example, status for extension "201"
            // at position 3 rebinds row 3 only if it is on screen.
            ContactAdapter.ContactViewHolder holder = (ContactAdapter.ContactViewHolder) suggestionList.findViewHolderForAdapterPosition(index);
            if (holder != null) {
                ServerContact finalServerContact = serverContact;
                LinphoneActivity.instance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.bind(finalServerContact);
                    }
                });
            }
        }
    }

    /**
     * Returns null before the first onCreateView and between onPause and the next onResume.
     */
    public static DialerBottomSheetFragment getInstance() {
        return currentInstance;
    }
}
