/*
 * Shows the details of one call record: the caller's name, number, avatar and presence, the call's
 * duration, date and direction, and a column of action rows. onCreate reads the record from the
 * arguments. onCreateView looks up its contact by number when none is attached, builds the rows
 * and hides those that don't fit a known or unknown caller. Adding the number to an existing
 * contact runs from a searchable contacts sheet, to a number-type sheet, to chooseNumber, which
 * either fills an empty slot or asks first through a replace dialog. Both paths end in
 * updateContact, which saves the contact, updates the contacts screen lists and rebinds this
 * screen.
 */
package app.chat;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.redcloud.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.load.DataSource;

import app.auth.ContactLookup;
import app.auth.ImageLoader;
import app.auth.NumberFormatter;
import app.auth.PrefsHelper;
import app.api.ApiManager;
import app.calls.AccountInfo;
import app.calls.CallRecord;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.ServerContact;
import app.calls.UserSession;
import app.callhistory.CallHistoryFragment;
import app.callhistory.ContactFragment;
import app.contacts.ContactAdapter;
import app.data.convert.CoreListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import logging.Logger;

import org.linphone.LinphoneActivity;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

public class CallHistoryDetailsFragment extends Fragment {

    /**
     * Each instance of this fragment holds its own record, set in onCreate and read by its
     * listeners and helpers.
     */
    private CallRecord callRecord;
    /**
     * Opened in onCreate from the user preferences file; buildChatAddress reads the saved SMS
     * number index from it.
     */
    private SharedPreferences preferences;
    /**
     * Set by loadAvatar on each bind, so the load-failure callback draws into the view of the
     * latest bind.
     */
    private CircleImageView circleImage;
    /**
     * The three adapters are rebuilt by initAdapters every time the contacts sheet opens, so each
     * sheet shows the server contact lists as they were at that moment; the search box filters all
     * three together.
     */
    private ContactAdapter allAdapter;
    private ContactAdapter primaryAdapter;
    private ContactAdapter secondaryAdapter;
    /**
     * Kept so chooseNumber and the replace dialog can close the contacts sheet once a number is
     * saved; null until the sheet is first built.
     */
    private BottomSheetDialog contactsBottomSheet;
    /**
     * Dismissed at the start of chooseNumber so the type picker closes before any save or replace
     * prompt.
     */
    private BottomSheetDialog numberTypeBottomSheet;
    /**
     * Holds the latest replace-number dialog so its own button listeners can dismiss it.
     */
    private Dialog dialog;
    /**
     * Root of the inflated layout; the binding helpers look up their child views here, so they
     * need onCreateView to have run first.
     */
    private View detailsView;
    /**
     * Action rows kept after onCreateView so bindContactInfo can retitle and toggle them when a
     * contact is attached later; chatItemView stays null when chat is disabled.
     */
    private View callItemView;
    private View chatItemView;
    private View contactInfoView;
    private View addContactView;
    private View addExistingView;
    private boolean enabled = true;

    /**
     * Builds three lists: the combined one holds the primary server contacts followed by the
     * others, and the primary and secondary lists hold each static list alone. The copies mean
     * later additions to ServerContact's static lists don't reach these adapters until the next
     * build. All three share one listener, so tapping a contact in any tab opens the number-type
     * sheet for that contact.
     */
    private void initAdapters() {
        ArrayList<Contact>  data = new ArrayList<>(ServerContact.contacts);
        data.addAll(ServerContact.otherContacts);
        ArrayList<Contact> contacts = new ArrayList<>(ServerContact.contacts);
        ArrayList<Contact> otherContacts = new ArrayList<>(ServerContact.otherContacts);
        CoreListener listener = new CoreListener() {
            @Override
            public void onCoreUpdate(Contact contact) {
                showNumberTypeDialog(contact);
            }
        };
        allAdapter = new ContactAdapter(data, listener, null);
        primaryAdapter = new ContactAdapter(contacts, listener, null);
        secondaryAdapter = new ContactAdapter(otherContacts, listener, null);
    }

    /**
     * Builds and shows a new contacts sheet on each call: a vertical layout with the toolbar
     * (search, tab spinner, close button, empty view) above a RecyclerView. It returns early when
     * there is no context, as when the fragment is detached. Callers go through
     * showContactsBottomSheet, which catches and logs any exception thrown while building.
     */
    private void createContactsBottomSheet() {
        if (getContext() == null) 
            return;
        LinearLayout layout = new LinearLayout(getContext());
        RecyclerView rvContacts = new RecyclerView(getContext());
        rvContacts.setLayoutManager(new LinearLayoutManager(getContext()));
        rvContacts.setHasFixedSize(true);
        initAdapters();
        contactsBottomSheet = new BottomSheetDialog(getContext());
        // Starts fully expanded and cannot be hidden by dragging; the close button in the toolbar
        // dismisses it.
        contactsBottomSheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        contactsBottomSheet.getBehavior().setHideable(false);
        contactsBottomSheet.getBehavior().setPeekHeight(0);
        contactsBottomSheet.getBehavior().setSkipCollapsed(false);
        View toolbarLayout = getLayoutInflater().inflate(R.layout.contacts_bottom_sheet_toolbar, null);
        Toolbar toolbar = toolbarLayout.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.search_menu);
        // Wires the search item's SearchView to the host activity's searchable configuration.
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.bottom_sheet_search);
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change sends the same query to all three adapters' filters, not just
                // to the one on screen.
                primaryAdapter.getFilter().filter(newText);
                allAdapter.getFilter().filter(newText);
                secondaryAdapter.getFilter().filter(newText);
                return true;
            }
        });
        toolbarLayout.findViewById(R.id.close_bottom_sheet).setOnClickListener(new View.OnClickListener() { 
             @Override
            public void onClick(View view) {
                contactsBottomSheet.dismiss();
            }
        });

        Spinner spinner = toolbarLayout.findViewById(R.id.bottom_sheet_nav_spinner);
        View emptyView = toolbarLayout.findViewById(R.id.contact_empty_view);
        // Without chat support the tab titles come from a resource array, and the last entry is
        // left out of the spinner. With chat support there is a single tab titled with the
        // my-contacts string. Example: a four-entry array yields three tabs, positions 0 to 2,
        // which matches the positions onItemSelected handles.
        String[] items = !UserSession.instance.chatSupported ? getResources().getStringArray(R.array.contact_array_without_phone) : new String[1];
        if (UserSession.instance.chatSupported) {
            items[0] = getResources().getString(R.string.my_contacts);
        }
        String[] shownItems = !UserSession.instance.chatSupported ? new String[items.length - 1] : new String[1];
        for (int i = 0; i < shownItems.length; i++) {
            shownItems[i] = items[i];
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), R.layout.bottom_sheet_spinner_toolbar, shownItems);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private void showEmpty() {
                emptyView.setVisibility(View.VISIBLE);
                rvContacts.setVisibility(View.GONE);
            }

            private void showAdapter(ContactAdapter contactAdapter) {
                rvContacts.setAdapter(contactAdapter);
                rvContacts.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!UserSession.instance.chatSupported) {
                    if (position == 0) {
                        if (allAdapter.getItemCount() > 0) {
                            showAdapter(allAdapter);
                        } else {
                            showEmpty();
                        }
                    } else if (position == 1) {
                        if (secondaryAdapter.getItemCount() > 0) {
                            showAdapter(secondaryAdapter);
                        } else {
                            showEmpty();
                        }
                    } else if (position == 2) {
                        if (primaryAdapter.getItemCount() > 0) {
                            showAdapter(primaryAdapter);
                        } else {
                            showEmpty();
                        }
                    }
                } else if (secondaryAdapter.getItemCount() > 0) {
                    showAdapter(secondaryAdapter);
                } else {
                    showEmpty();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // The primary adapter is set before the spinner's first selection callback, which then
        // replaces it with the adapter for the initially selected tab.
        rvContacts.setAdapter(primaryAdapter);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(toolbarLayout);
        layout.addView(rvContacts);
        contactsBottomSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.cancel();
            }
        });
        contactsBottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        contactsBottomSheet.setContentView(layout);
        // The window background is transparent, so the sheet's own layout supplies any visible
        // background.
        contactsBottomSheet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contactsBottomSheet.show();
    }

    /**
     * The contact is cast to ServerContact before the update is sent, so it must be one. Order
     * matters: replaceInContactLists must run while callRecord.contact still holds the old contact
     * so it can be found in the lists, and only then does bindContactInfo point the record at the
     * new one. The call history refresh is submitted to the activity's shared executor so it runs
     * off this thread; exceptions there and from the snackbar are printed rather than thrown.
     */
    private void updateContact(final Contact contact) {
        ServerContact.updateContact(getContext(), "update", (ServerContact) contact , "");
        replaceInContactLists(contact);
        bindContactInfo(contact);
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    CallHistoryFragment callHistoryFragment = CallHistoryFragment.instance;
                    if (callHistoryFragment != null) {
                        callHistoryFragment.onRefreshDone();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            ((LinphoneActivity) getActivity()).showMessage(getString(R.string.contact_updated), Snackbar.LENGTH_SHORT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Treats a number as full when the part before any '@' has at least 10 characters; null or
     * empty gives false. Example: "2125550100@x" has a user part of length 10, so true; "1234"
     * gives false.
     */
    private boolean isFullNumber(String number) {
        String userPart;
        if (number == null || number.equals("")) {
            return false;
        }
        if (number.contains("@")) {
            userPart = number.substring(0, number.indexOf("@"));
        } else {
            userPart = number;
        }
        return userPart.length() >= 10;
    }

    // Joins the sorted participant addresses and returns their hash.
    private String buildChatAddress(String peer) {
        ArrayList<String> parts = new ArrayList<>();
        AccountInfo accountInfo = null;
        // For a peer that isFullNumber rejects, the parts are the domain, the user's own id@domain
        // and peer@domain. For a full number they are the peer (with a leading 1 when it has
        // exactly ten characters), the selected SMS number if one exists, the user's id@domain and
        // the domain.
        if (!isFullNumber(peer)) {
            parts.add(UserSession.getDomain());
            parts.add(UserSession.getUserId() +"@" + UserSession.getDomain());
            parts.add(peer + "@" + UserSession.getDomain());
        } else {
            if(UserSession.instance.getAllSmsNumbers() != null && !UserSession.instance.getAllSmsNumbers().isEmpty()) {
                // The SMS number is picked by the index saved under "Saved SMS Number", defaulting
                // to 0, so the first number is used when none was chosen.
                accountInfo = UserSession.instance.getAllSmsNumbers().get(PrefsHelper.getIntSafe(preferences, "Saved SMS Number", 0));
            }
            // Example: "2125550100" becomes "12125550100", while an 11-character "12125550100" is
            // kept as is, so both forms give the same hash.
            if(peer.length() == 10) {
                parts.add("1" + peer);
            }
            else {
                parts.add(peer);
            }
            if (accountInfo != null) {
                parts.add(accountInfo.getNumber());
            }
            parts.add(String.valueOf(UserSession.getUserId() + "@" + UserSession.getDomain()));
            parts.add(UserSession.getDomain());
        }
        // Sorting makes the hash depend only on the set of parts, not on the order in which they
        // were added.
        Collections.sort(parts, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });


        // Parts are concatenated without separators, and any commas are stripped before hashing
        // with ApiManager.hashToHex.
        String joined = "";
        for (int i = 0; i < parts.size(); i++) {
            joined = joined + parts.get(i);
        }
        return  ApiManager.hashToHex(joined.replaceAll(",", ""));
    }


    /**
     * numberTypeId follows showNumberTypeDialog: 1 work, 2 mobile, 3 home; any value other than 2
     * or 3 goes to the work number. If the chosen slot is empty, the call's number is written
     * there, saved through updateContact, and the contacts sheet is closed. Otherwise
     * showReplaceNumberDialog asks before overwriting, and the sheets stay open until the user
     * accepts.
     */
    private void chooseNumber(int numberTypeId, final Contact contact) {

        // Closes the type picker first so it doesn't stay on top of the replace dialog or the
        // updated screen.
        if (numberTypeBottomSheet != null) {
            numberTypeBottomSheet.dismiss();
        }

        if (numberTypeId != 2) {
            if (numberTypeId != 3) {
                if (contact.getWorkNumber().equals("") || contact.getWorkNumber() == null) {
                    contact.setWorkNumber(callRecord.number);
                    updateContact(contact);
                    if (contactsBottomSheet != null) {
                        contactsBottomSheet.dismiss();
                        return;
                    }
                    return;
                }
                showReplaceNumberDialog(contact.getWorkNumber(), getResources().getString(R.string.work_number), callRecord.number, contact, numberTypeId);
            } else if (contact.getHomeNumber().equals("") || contact.getHomeNumber() == null) {
                contact.setHomeNumber(callRecord.number);
                updateContact(contact);
                if (contactsBottomSheet != null) {
                    contactsBottomSheet.dismiss();
                }
            } else {
                showReplaceNumberDialog(contact.getHomeNumber(), getResources().getString(R.string.home_number), callRecord.number, contact, numberTypeId);
            }
        } else if (contact.getCellPhone().equals("") || contact.getCellPhone() == null) {
            contact.setCellPhone(callRecord.number);
            updateContact(contact);
            if (contactsBottomSheet != null) {
                contactsBottomSheet.dismiss();
            }
        } else {
            showReplaceNumberDialog(contact.getCellPhone(), getResources().getString(R.string.cell_number), callRecord.number, contact, numberTypeId);
        }

    }

    /**
     * Fills the duration, date and direction label from the record, then picks the direction icon
     * and tint by call type: 0 received in blue, 1 made in green, 2 missed and 3 missed outgoing,
     * both in red. Any other type leaves the layout's default image.
     */
    private void bindCallDetails() {
        ((TextView) detailsView.findViewById(R.id.call_history_details_call_duration)).setText(callRecord.formatDuration());
        ((TextView) detailsView.findViewById(R.id.call_history_details_call_date)).setText(callRecord.getFormattedDate());
        ((TextView) detailsView.findViewById(R.id.call_history_details_call_type_text)).setText(callRecord.getCallTypeLabel(getContext()));
        ImageView imageView = detailsView.findViewById(R.id.call_history_details_call_type_image);
        int callType = callRecord.getCallType();
         if (callType == 0) {
            imageView.setImageResource(R.drawable.ic_call_received_black_24dp);
            imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue),
                    PorterDuff.Mode.SRC_ATOP);
        } else if (callType == 1) {
            imageView.setImageResource(R.drawable.ic_call_made_black_24dp);
            imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green),
                    PorterDuff.Mode.SRC_ATOP);
        } else if (callType == 2) {
            imageView.setImageResource(R.drawable.ic_call_missed_black_24dp);
            imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red),
                    PorterDuff.Mode.SRC_ATOP);
        }else if (callType == 3) {
            imageView.setImageResource(R.drawable.ic_call_missed_outgoing_black_24dp);
            imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red),
                    PorterDuff.Mode.SRC_ATOP);
        }

    }

    /**
     * Loads the avatar URL through ImageLoader only when the URL is non-empty and
     * ImageLoader.isGravitarEnabled allows it, and clears the initials so they don't show over the
     * image. If loading fails, the listener falls back to the grey circle with the initials
     * brought to the front. Without a URL, or when loading is disabled, the grey circle and
     * initials are shown straight away. Both listener methods return false, letting the image
     * library carry on with its normal handling.
     */
    private void loadAvatar(final View view, final Contact contact) {
        circleImage = view.findViewById(R.id.call_history_details_circle_image);
        if (!contact.getAvatarUrl().equals("") && ImageLoader.isGravitarEnabled(getContext())) {
            ImageLoader.load(new ImageLoader.ImageRequest(getContext())
                    .setUrl(contact.getAvatarUrl())
                    .setPlaceholderId(R.color.grey_icon_background)
                    .setDrawableListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            circleImage.setImageResource(R.color.grey_icon_background);
                            ((TextView) view.findViewById(R.id.call_history_details_image_initials)).setText(contact.getInitials());
                            view.findViewById(R.id.call_history_details_image_initials).bringToFront();
                            return false;
                        }
                    })
                    .setImageView(circleImage));
            ((TextView) view.findViewById(R.id.call_history_details_image_initials)).setText("");
        } else {
            circleImage.setImageResource(R.color.grey_icon_background);
            ((TextView) view.findViewById(R.id.call_history_details_image_initials)).setText(contact.getInitials());
        }
    }


    /**
     * A flagged contact shows both the chat availability icon and its left border circle;
     * otherwise both are hidden. Both are set on every call, so a rebind after an update clears an
     * earlier state.
     */
    private void updateAvailability(View view, Contact contact) {
        ImageView imageView = view.findViewById(R.id.call_history_chat_availability);
        CircleImageView circleImageView = view.findViewById(R.id.left_border_circle);
        if (contact.isFlagged()) {
            imageView.setVisibility(View.VISIBLE);
            circleImageView.setVisibility(View.VISIBLE);
            return;
        }
        imageView.setVisibility(View.GONE);
        circleImageView.setVisibility(View.GONE);
    }

    /**
     * Status 0 puts the online image on the border circle, 1 offline and 2 busy; any other status
     * hides the whole avatar layout. If the cast or any lookup throws, the avatar layout is hidden
     * as well.
     */
    private void updatePresence() {
        CircleImageView circleImageView;
        try {
            ServerContact serverContact = (ServerContact) callRecord.contact;
            circleImageView = detailsView.findViewById(R.id.border_circle);
            int status = serverContact.getStatus();
            if (status != 0) {
                if (status == 1) {
                    circleImageView.setImageResource(R.drawable.offline);
                } else if (status == 2) {
                    circleImageView.setImageResource(R.drawable.busy);
                } else {
                    detailsView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
                }
            } else {
                circleImageView.setImageResource(R.drawable.online);
            }
        } catch (Exception e) {
            e.printStackTrace();
            detailsView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a custom dialog asking whether to replace the contact's current number of the given
     * type with the call's number, both shown through NumberFormatter. Accepting writes the number
     * into the slot chosen by numberTypeId with the same mapping as chooseNumber (2 mobile, 3
     * home, anything else work), saves through updateContact, and closes this dialog and the
     * contacts sheet. Cancelling only closes this dialog. If building fails, the exception is
     * printed and no dialog appears.
     */
    private void showReplaceNumberDialog(String currentNumber, String numberType, final String number, final Contact contact, final int numberTypeId) {
        try {
            final String title = getString(R.string.replace) + " " + numberType.toLowerCase() + " " + getString(R.string.number) + "?";
            String message =
                    getString(R.string.contact_already_has) + " " +
                    numberType.toLowerCase() + " " +
                    getString(R.string.number) + ", " +
                    NumberFormatter.format(currentNumber) +
                    getString(R.string.replace_number_with) + " " +
                    NumberFormatter.format(number);

            dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.custom_alert_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            TextView acceptButton = dialog.findViewById(R.id.dialog_accept);
            acceptButton.setText(getString(R.string.replace));
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (numberTypeId != 2) {
                        if (numberTypeId != 3) {
                            contact.setWorkNumber(number);
                        } else {
                            contact.setHomeNumber(number);
                        }
                    } else {
                        contact.setCellPhone(number);
                    }
                    updateContact(contact);
                    dialog.dismiss();
                    if (contactsBottomSheet != null) {
                        contactsBottomSheet.dismiss();
                    }


                }
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the record at the given contact and its display name, so later taps on the call or
     * contact info rows use the new values. It retitles the call and chat rows with the name,
     * shows the chat row if it exists and the contact info row, and hides both add rows, since the
     * number now belongs to a contact. The header name, number, avatar and availability are
     * rebound inside a try, so a failure there still leaves the rows updated.
     */
    private void bindContactInfo(final Contact contact) {
        callRecord.displayName = contact.getDisplayName();
        callRecord.contact = contact;
        ((TextView) callItemView.findViewById(R.id.call_history_details_item_title)).setText(getString(R.string.call) + " " + contact.getDisplayName());
        if (chatItemView != null) {
            ((TextView) chatItemView.findViewById(R.id.call_history_details_item_title)).setText(getString(R.string.action_chat_with) + " " + contact.getDisplayName());
            chatItemView.setVisibility(View.VISIBLE);
        }
        final LinphoneActivity linphoneActivity = (LinphoneActivity) getActivity();
        // Unlike the listener set in onCreateView, this one first goes back from this screen and
        // then opens the contact details.
        contactInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_phone_contact", (callRecord.contact instanceof LocalContact));
                bundle.putSerializable("contact", (Serializable) callRecord.contact);
                bundle.putBoolean("FromCallHistory", true);
                getActivity().onBackPressed();
                linphoneActivity.showContactDetails(bundle);
            }
        });
        contactInfoView.setVisibility(View.VISIBLE);
        addContactView.setVisibility(View.GONE);
        addExistingView.setVisibility(View.GONE);
        if (detailsView != null) {
            try {
                ((TextView) detailsView.findViewById(R.id.call_history_details_name)).setText(callRecord.displayName);
                ((TextView) detailsView.findViewById(R.id.call_history_details_number)).setText(NumberFormatter.format(callRecord.number));
                detailsView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.VISIBLE);
                loadAvatar(detailsView, contact);
                updateAvailability(detailsView, contact);
            } catch(Exception e) {
                e.printStackTrace();
            }


        }
    }

    // Swaps the old contact for the updated one in every list of the contacts screen and refreshes that tab.
    private void replaceInContactLists(Contact contact) {
        // Each list is searched for the old contact still held in callRecord.contact. Nothing
        // happens when the contacts screen has no instance or the record had no contact. Each list
        // that held it gets the new contact at the same index, and a code is passed to
        // onContactsUpdatedExternally. For the phone and saved lists the code depends on chat
        // support. Example: with chat, a phone contact passes 1 and a saved one 2; without chat, 4
        // and 1.
        ContactFragment contactFragment = ContactFragment.getInstance();
        if (callRecord.contact != null && contactFragment != null) {
            if (contactFragment.serverContacts.contains(callRecord.contact)) {
                contactFragment.serverContacts.set(contactFragment.serverContacts.indexOf(callRecord.contact), contact);
                contactFragment.onContactsUpdatedExternally(2);
            }
            if (contactFragment.phoneContacts.contains(callRecord.contact)) {
                contactFragment.phoneContacts.set(contactFragment.phoneContacts.indexOf(callRecord.contact), contact);
                contactFragment.onContactsUpdatedExternally(UserSession.instance.chatSupported ? 1 : 4);
            }
            if (contactFragment.sharedContacts.contains(callRecord.contact)) {
                contactFragment.sharedContacts.set(contactFragment.sharedContacts.indexOf(callRecord.contact), contact);
                contactFragment.onContactsUpdatedExternally(3);
            }
            if (contactFragment.savedContacts.contains(callRecord.contact)) {
                contactFragment.savedContacts.set(contactFragment.savedContacts.indexOf(callRecord.contact), contact);
                contactFragment.onContactsUpdatedExternally(!UserSession.instance.chatSupported ? 1 : 2);
            }
            if (contactFragment.residentialContacts.contains(callRecord.contact)) {
                contactFragment.residentialContacts.set(contactFragment.residentialContacts.indexOf(callRecord.contact), contact);
                contactFragment.onContactsUpdatedExternally(0);
            }
            if (contactFragment.allContacts.contains(callRecord.contact)) {
                contactFragment.allContacts.set(contactFragment.allContacts.indexOf(callRecord.contact), contact);
                contactFragment.onContactsUpdatedExternally(0);
            }
        }
    }


    /**
     * Reached from any contacts-sheet adapter through the CoreListener set in initAdapters. Each
     * row in the inflated layout calls chooseNumber with its type id: work 1, mobile 2, home 3.
     * The sheet is stored in numberTypeBottomSheet so chooseNumber can dismiss it.
     */
    public void showNumberTypeDialog(final Contact contact) {

        final LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.number_type_dialog, null);
        dialogView.findViewById(R.id.work_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseNumber(1, contact);
            }
        });
        dialogView.findViewById(R.id.mobile_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseNumber(2, contact);
            }
        });
        dialogView.findViewById(R.id.home_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseNumber(3, contact);
            }
        });

        numberTypeBottomSheet = new BottomSheetDialog(getContext());
        numberTypeBottomSheet.setContentView(dialogView);
        numberTypeBottomSheet.show();
        numberTypeBottomSheet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Gravity.BOTTOM pins the sheet's window to the bottom edge.
        numberTypeBottomSheet.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Entry point for the add-to-existing row. Any exception while building the sheet is logged
     * under the fragment tag instead of propagating, and no sheet appears.
     */
    public void showContactsBottomSheet() {
        try {
            createContactsBottomSheet();
        } catch (Exception e) {
            Logger.log("CHDetailsFragment", "showContactsBottomSheetDialog: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        // Each instance reads its own record from its arguments.
        callRecord = (CallRecord) getArguments().getSerializable("call_history");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        detailsView = layoutInflater.inflate(R.layout.fragment_call_history_details, viewGroup, false);
        Contact contact = callRecord.contact;
        if (contact == null) {
            contact = ContactLookup.findByNumber(callRecord.number);
            callRecord.contact = contact;
        }
        // Without a contact the avatar is hidden. If the display name is absent or equals the
        // number, the formatted number becomes the name and the number line shows the unknown
        // string; otherwise the name and number are shown as recorded.
        if (callRecord.contact == null) {
            detailsView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
            if (callRecord.displayName == null || callRecord.number == null || callRecord.number.equals(callRecord.displayName)) {
                ((TextView) detailsView.findViewById(R.id.call_history_details_name)).setText(NumberFormatter.format(callRecord.number));
                ((TextView) detailsView.findViewById(R.id.call_history_details_number)).setText(getString(R.string.unknown));
            } else {
                ((TextView) detailsView.findViewById(R.id.call_history_details_name)).setText(callRecord.displayName);
                ((TextView) detailsView.findViewById(R.id.call_history_details_number)).setText(NumberFormatter.format(callRecord.number));
            }
        } else {
            detailsView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.VISIBLE);
            try {
                loadAvatar(detailsView, contact);
                updateAvailability(detailsView, contact);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Presence applies only to server contacts; for other contacts the availability and
            // border circles are hidden.
            if (callRecord.contact instanceof ServerContact) {
                updatePresence();
            } else {
                detailsView.findViewById(R.id.call_history_details_availability_circle).setVisibility(View.GONE);
                detailsView.findViewById(R.id.border_circle).setVisibility(View.GONE);
            }
            // A null or empty contact name falls back to the formatted number.
            String displayName = (callRecord.contact.getDisplayName() == null || callRecord.contact.getDisplayName().equals("")) ? NumberFormatter.format(callRecord.number) : callRecord.contact.getDisplayName();
            ((TextView) detailsView.findViewById(R.id.call_history_details_name)).setText(displayName);
            ((TextView) detailsView.findViewById(R.id.call_history_details_number)).setText(NumberFormatter.format(callRecord.number));
        }
        bindCallDetails();
        LinearLayout optionsLayout = detailsView.findViewById(R.id.OptionsLayout);
        Contact baseContact = callRecord.contact;
        View callRow = layoutInflater.inflate(R.layout.item_call_history_details, viewGroup, false);
        TextView textView = callRow.findViewById(R.id.call_history_details_item_title);
        ImageView imageView = callRow.findViewById(R.id.call_history_details_item_image);
        RelativeLayout relativeLayout = callRow.findViewById(R.id.call_history_details_item_layout);
        textView.setText(getString(R.string.call) + " " + NumberFormatter.format(callRecord.getNumber()));
        imageView.setImageResource(R.drawable.ic_baseline_call_gray);
        // The call row reads the record's number and name at tap time, so a later bindContactInfo
        // changes the name it passes.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinphoneActivity) getActivity()).startCall(callRecord.number, callRecord.displayName);
            }
        });
        callItemView = callRow;
        optionsLayout.addView(callRow);
        View addContactRow = layoutInflater.inflate(R.layout.item_call_history_details, viewGroup, false);
        TextView textView2 = addContactRow.findViewById(R.id.call_history_details_item_title);
        ImageView imageView2 = addContactRow.findViewById(R.id.call_history_details_item_image);
        RelativeLayout relativeLayout2 = addContactRow.findViewById(R.id.call_history_details_item_layout);
        textView2.setText(getString(R.string.add_as_new_contact));
        imageView2.setImageResource(R.drawable.ic_baseline_person_add_gray);
        relativeLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinphoneActivity) getActivity()).addContact(callRecord.number);
            }
        });
        addContactView = addContactRow;
        optionsLayout.addView(addContactRow);
        View addExistingRow = layoutInflater.inflate(R.layout.item_call_history_details, viewGroup, false);
        TextView textView3 = addExistingRow.findViewById(R.id.call_history_details_item_title);
        ImageView imageView3 = addExistingRow.findViewById(R.id.call_history_details_item_image);
        RelativeLayout relativeLayout3 = addExistingRow.findViewById(R.id.call_history_details_item_layout);
        textView3.setText(getString(R.string.add_to_existing_contact));
        imageView3.setImageResource(R.drawable.ic_baseline_person_gray);
        relativeLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactsBottomSheet();
            }
        });
        addExistingView = addExistingRow;
        optionsLayout.addView(addExistingRow);
        // A contact with a non-empty home number gets the call row titled with its name instead of
        // the number.
        if (baseContact != null && !baseContact.getHomeNumber().equals("")) {
            ((TextView) callItemView.findViewById(R.id.call_history_details_item_title)).setText(getString(R.string.call) + " " + baseContact.getDisplayName());
        }
        if (UserSession.isChatEnabled()) {
            String chatTitle = getString(R.string.action_chat_with) + " " + (baseContact != null ? baseContact.getDisplayName() : NumberFormatter.format(callRecord.number));
            View chatRow = layoutInflater.inflate(R.layout.item_call_history_details, viewGroup, false);
            TextView textView4 = chatRow.findViewById(R.id.call_history_details_item_title);
            ImageView imageView4 = chatRow.findViewById(R.id.call_history_details_item_image);
            RelativeLayout relativeLayout4 = chatRow.findViewById(R.id.call_history_details_item_layout);
            textView4.setText(chatTitle);
            imageView4.setImageResource(R.drawable.ic_baseline_chat_gray);
            // The conversation key comes from buildChatAddress, computed at tap time from the
            // record's number.
            relativeLayout4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LinphoneActivity) getActivity()).openConversation(callRecord.number, null, buildChatAddress(callRecord.number));
                }
            });
            chatItemView = chatRow;
            optionsLayout.addView(chatRow);
        }
        View contactInfoRow = layoutInflater.inflate(R.layout.item_call_history_details, viewGroup, false);
        TextView textView5 = contactInfoRow.findViewById(R.id.call_history_details_item_title);
        ImageView imageView5 = contactInfoRow.findViewById(R.id.call_history_details_item_image);
        RelativeLayout relativeLayout5 = contactInfoRow.findViewById(R.id.call_history_details_item_layout);
        textView5.setText(getString(R.string.view_contact_information));
        imageView5.setImageResource(R.drawable.ic_baseline_person_gray);
        final LinphoneActivity linphoneActivity = ((LinphoneActivity) getActivity());
        // This listener opens the details without going back first; bindContactInfo replaces it
        // for contacts attached later.
        relativeLayout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle2 = new Bundle();
                bundle2.putBoolean("is_phone_contact", callRecord.contact instanceof LocalContact);
                bundle2.putSerializable("contact", (Serializable) callRecord.contact);
                bundle2.putBoolean("FromCallHistory", true);
                linphoneActivity.showContactDetails(bundle2);
            }
        });
        contactInfoView = contactInfoRow;
        optionsLayout.addView(contactInfoRow);
        // Unknown callers hide the chat and contact info rows, which bindContactInfo shows again
        // once a contact is attached; known callers hide both add rows.
        if (callRecord.contact == null) {
            if (chatItemView != null) {
                chatItemView.setVisibility(View.GONE);
            }
            if (contactInfoView != null) {
                contactInfoView.setVisibility(View.GONE);
            }
        } else {
            addExistingView.setVisibility(View.GONE);
            addContactView.setVisibility(View.GONE);
        }
        // Hides the host's navigation for this screen; any failure is printed, and the view is
        // still returned.
        try {
            ((LinphoneActivity)getActivity()).setNavigationVisible(false);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return detailsView;
    }


    @Override
    public void onResume() {
        // Clears the action bar title and refreshes the toolbar each time the screen resumes; any
        // exception from the cast or the action bar is printed.
        super.onResume();
        try {
            ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle("");
            ((LinphoneActivity)getActivity()).refreshToolbar();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
}
