/*
 * Shows one voicemail's details and wires its actions: call back, open a chat, save, forward to an
 * extension, open the caller's contact, and delete. onCreate reads the voicemail from the
 * arguments, looks up a matching contact by the caller's number and builds every click listener.
 * onCreateView fills the views from the voicemail and contact and attaches those listeners. Which
 * actions show depends on the current VoicemailFragment folder key and on UserSession flags.
 * During forwarding, the query and contactSelected fields are shared by the dialog's search box,
 * the contact adapter callback and the Forward button.
 */
package app.chat;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.ContactLookup;
import app.auth.ImageLoader;
import app.auth.NumberFormatter;
import app.auth.PrefsHelper;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.ServerContact;
import app.calls.UserSession;
import app.calls.VoicemailRecord;
import app.answering2.VoicemailHelper;
import app.callhistory.ContactFragment;
import app.callhistory.VoicemailFragment;
import app.contacts.ContactAdapter2;
import app.data.convert.CoreListener;
import text.Highlighter;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;
import com.redcloud.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;

import org.linphone.LinphoneActivity;

public class VoicemailDetailsFragment extends Fragment implements CoreListener {
    /**
     * Read from the arguments in onCreate; when null, the fragment backs out and onCreateView
     * returns the bare layout.
     */
    private VoicemailRecord voicemail;
    private AppCompatActivity activity;
    /**
     * All are built in onCreate and only attached in onCreateView, so they stay null if onCreate
     * returned early on a missing voicemail.
     */
    private View.OnClickListener callbackListener, smsListener, saveListener, forwardListener, contactListener, deleteListener;
    private SharedPreferences preferences;
    /**
     * Result of looking up the caller's number; null when no contact matches, which hides the
     * contact button and drives the initials fallbacks.
     */
    private Contact contact = null;
    private LayoutInflater inflater;
    /**
     * Assigned only when the forward dialog is built; onCoreUpdate and the dialog's listeners
     * depend on it existing.
     */
    private SearchView searchView;
    private ContactAdapter2 contactAdapter;
    /**
     * The extension a voicemail is forwarded to, set by typing, by submitting, or by picking a
     * contact.
     */
    private String query;
    /**
     * Gate for the Forward button: true only after a contact was picked, and reset by any later
     * edit of the search text.
     */
    private boolean contactSelected;

    /**
     * Called by the ContactAdapter2 that receives this fragment as its listener when a contact is
     * chosen. setQuery fires onQueryTextChange, which clears contactSelected, so the flag must be
     * set after setQuery or the choice would be lost.
     */
    @Override
    public void onCoreUpdate(Contact contact) {
        query = contact.getExtension();
        searchView.setQuery(query, true);
        searchView.setVisibility(View.GONE);
        contactSelected = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        activity = (AppCompatActivity) getActivity();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        // Expects a serialized VoicemailRecord under the "voicemail" key; without one the fragment
        // pops itself instead of showing empty details.
        voicemail = (VoicemailRecord) getArguments().getSerializable("voicemail");
        if (voicemail == null) {
            getActivity().onBackPressed();
            return;
        }

        // Done once here, so the contact shown stays fixed for this fragment even if contacts
        // change later.
        contact = ContactLookup.findContact(voicemail.fromNumber);

        callbackListener = new View.OnClickListener() {
            public void onClick(View view) {
                ((LinphoneActivity) getActivity()).startCall(voicemail.fromNumber, voicemail.fromName);
            }
        };

        // The chat session id is derived from the caller's number and the saved SMS number
        // preference, which defaults to 0 when unset.
        smsListener = new View.OnClickListener() {
            public void onClick(View view) {
                ((LinphoneActivity) getActivity()).openConversation(voicemail.fromNumber, null,
                        Highlighter.getSmsSessionId(voicemail.fromNumber, PrefsHelper.getIntSafe(preferences, "Saved SMS Number", 0)));
            }
        };

        // Order: the server is told to update the voicemail in the current folder, the list
        // fragment (if it exists) saves it locally, then a message shows and the screen closes.
        saveListener = new View.OnClickListener() {
            public void onClick(View view) {
                VoicemailHelper.getInstance().updateDeleteVoicemail(getContext(), voicemail, "update", VoicemailFragment.getCurrentFolderKey());
                VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
                if (voicemailFragment != null) {
                    voicemailFragment.saveVoicemail(voicemail);
                }
                ((LinphoneActivity) getActivity()).showMessage(getString(R.string.saved_voicemail), Snackbar.LENGTH_LONG);
                getActivity().onBackPressed();
            }
        };

        // Builds a fresh dialog on each tap, first clearing any earlier selection and query so an
        // old pick cannot be forwarded.
        forwardListener = new View.OnClickListener() {
            public void onClick(View view) {
                contactSelected = false;
                query = "";

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle(R.string.forward_voicemail_title);

                View dialogView = inflater.inflate(R.layout.dialog_forward_voicemail, null);
                RecyclerView listView = dialogView.findViewById(R.id.contact_data_forward_voicemail);
                listView.setLayoutManager(new LinearLayoutManager(getContext()));
                listView.setHasFixedSize(true);

                // Collect the server contacts that have an extension
                ArrayList<Contact> contacts = new ArrayList<Contact>();

                ContactFragment contactsFragment = ContactFragment.getInstance();

                if (contactsFragment != null) {

                    // Only contacts whose extension is not the empty string are offered; a null
                    // extension still passes this check. If the contacts fragment doesn't exist,
                    // the list starts empty.
                    for (int i = 0; i < contactsFragment.serverContacts.size(); i++) {

                        if (!"".equals(contactsFragment.serverContacts.get(i).getExtension()))
                            contacts.add(contactsFragment.serverContacts.get(i));
                    }

                }

                // The fragment itself is passed as the adapter's listener, which routes picks into
                // onCoreUpdate.
                contactAdapter = new ContactAdapter2(contacts, VoicemailDetailsFragment.this, false);
                listView.setAdapter(contactAdapter);

                SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                searchView = dialogView.findViewById(R.id.forwardVoicemailSearch);
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(activity.getComponentName());
                searchView.setSearchableInfo(searchableInfo);

                try {
                    searchView.findViewById(R.id.lv);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Typing filters the list and replaces the query with the raw text, while also
                // dropping any earlier pick; submitting only stores the text.
                final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        contactAdapter.getFilter().filter(newText);
                        query = newText;
                        contactSelected = false;
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        VoicemailDetailsFragment.this.query = query;
                        return true;
                    }
                };

                searchView.setOnQueryTextListener(queryListener);

                // Tapping the collapsed search view expands it for input.
                searchView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        searchView.setIconified(false);
                    }
                });

                AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        view.setSelected(true);
                        query = contactAdapter.getContactAt(position).getExtension();
                        searchView.setQuery(query, true);
                        searchView.setVisibility(View.GONE);
                        contactSelected = true;
                    }
                };

                listView.setClickable(false);

                dialogBuilder.setView(dialogView);
                // Left empty because the real Forward handler is set on the button after show(),
                // which keeps the dialog open when no contact is selected.
                dialogBuilder.setPositiveButton(R.string.forward, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Cancel clears the adapter filter and refreshes the list fragment's state, if it
                // exists.
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        contactAdapter.getFilter().filter("");
                        VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
                        if (voicemailFragment != null) {
                            voicemailFragment.refreshStateUI();
                        }
                    }
                });

                final AlertDialog dialog = dialogBuilder.create();
                dialog.show();

                // getButton returns the positive button only after show(), so this must follow
                // dialog.show().
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a picked contact allows forwarding; typing in the search box alone
                        // leaves contactSelected false and shows an error instead.
                        if (contactSelected) {
                            if (VoicemailFragment.getCurrentFolderKey().equals("vmail/new")) {
                                VoicemailHelper.getInstance().forwardVoicemail(getContext(), voicemail, query, VoicemailFragment.getCurrentFolderKey());
                            } else if (VoicemailFragment.getCurrentFolderKey().equals("vmail/save")) {
                                VoicemailHelper.getInstance().forwardVoicemail(getContext(), voicemail, query, VoicemailFragment.getCurrentFolderKey());
                            } else {
                                VoicemailHelper.getInstance().forwardVoicemail(getContext(), voicemail, query, VoicemailFragment.getCurrentFolderKey());
                            }
                            ((LinphoneActivity) getActivity()).showMessage(getString(R.string.forwarded_voicemail), Snackbar.LENGTH_SHORT);
                            // After forwarding, the filter is cleared and the list fragment
                            // refreshed before the dialog is dismissed by hand, since this handler
                            // replaced the default dismissing one.
                            contactAdapter.getFilter().filter("");
                            VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
                            if (voicemailFragment != null) {
                                voicemailFragment.refreshStateUI();
                            }
                            dialog.dismiss();
                        } else {
                            ((LinphoneActivity) getActivity()).showMessage(getString(R.string.forward_voicemail_contact_error), Snackbar.LENGTH_SHORT);
                        }
                    }
                });
            }
        };

        // is_phone_contact is true only for a LocalContact. The contact is cast to Serializable,
        // so a Contact type that isn't Serializable would throw here.
        contactListener = new View.OnClickListener() {
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("FromCallHistory", false);
                bundle.putBoolean("is_phone_contact", contact instanceof LocalContact);
                bundle.putSerializable("contact", (Serializable) contact);
                ((LinphoneActivity) getActivity()).showContactDetails(bundle);
            }
        };

        // Deletion happens only after the user confirms in a yes/cancel dialog.
        deleteListener = new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.delete_voicemail_title);
                builder.setMessage(R.string.delete_voicemail_message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((LinphoneActivity) getActivity()).showMessage(getString(R.string.deleted_voicemail), Snackbar.LENGTH_SHORT);

                        VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
                        if (voicemailFragment != null) {
                            // Any folder other than "vmail/new" removes the voicemail from the
                            // saved adapter, so the trash folder also uses the saved list here.
                            if (VoicemailFragment.getCurrentFolderKey().equals("vmail/new")) {
                                voicemailFragment.newAdapter.removeVoicemail(voicemail);
                                voicemailFragment.newAdapter.notifyDataSetChanged();
                            } else {
                                voicemailFragment.savedAdapter.removeVoicemail(voicemail);
                                voicemailFragment.savedAdapter.notifyDataSetChanged();
                            }
                        }

                        // The server call runs after the local list is updated, then the list
                        // fragment moves the item to trash and the screen closes.
                        VoicemailHelper.getInstance().updateDeleteVoicemail(getContext(), voicemail, "delete", VoicemailFragment.getCurrentFolderKey());

                        if (voicemailFragment != null) {
                            voicemailFragment.trashVoicemail(voicemail);
                        }
                        ((LinphoneActivity) getActivity()).showMessage(getString(R.string.deleted_voicemail), Snackbar.LENGTH_LONG);
                        getActivity().onBackPressed();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voicemail_details, container, false);
        // Matches the early return in onCreate: with no voicemail nothing is filled and no
        // listeners are set.
        if (voicemail == null) {
            return view;
        }

        TextView initials = view.findViewById(R.id.voicemail_details_image_initials);
        TextView name = view.findViewById(R.id.voicemail_details_name);
        TextView number = view.findViewById(R.id.voicemail_details_number);
        TextView numberType = view.findViewById(R.id.voicemail_details_number_type);
        TextView separator = view.findViewById(R.id.dot_separator);

        TextView sendMessage = view.findViewById(R.id.send_message_text_view);
        TextView callback = view.findViewById(R.id.voicemail_details_callback_title);

        // For a name of two or more characters, the initials are the first letter plus the letter
        // after the first space, and the callback label uses the first word. Example: "Ann Lee"
        // gives "AL" and "Call Ann". "Ann " has nothing after its space, so it gives "A" and "Call
        // Ann ". A one-letter name sets neither initials nor callback label here.
        if (!"".equals(voicemail.fromName)) {
            if (voicemail.fromName.length() > 1) {
                String initialsText = "" + voicemail.fromName.charAt(0);

                if (voicemail.fromName.contains(" ") && voicemail.fromName.length() > (voicemail.fromName.indexOf(" ") + 1)) {
                    initialsText += voicemail.fromName.charAt((voicemail.fromName.indexOf(" ")) + 1);

                    callback.setText(getString(R.string.call) + " " + voicemail.fromName.substring(0, voicemail.fromName.indexOf(" ")));
                } else {
                    callback.setText(getString(R.string.call) + " " + voicemail.fromName);
                }

                initials.setVisibility(View.VISIBLE);
                initials.setText(initialsText);
            }

            name.setText(voicemail.fromName);
            number.setText(NumberFormatter.format(voicemail.fromNumber));

        } else {
            name.setText(NumberFormatter.format(voicemail.fromNumber));
            callback.setText(getString(R.string.call) + " " + NumberFormatter.format(voicemail.fromNumber));

        }

        // The caller's number is compared with work, cell, home and extension in that order, and
        // the first match names the number type. If none matches, the type stays empty but the dot
        // separator is still set.
        if (contact != null) {
            if (contact.getWorkNumber().equals(voicemail.fromNumber)) {
                numberType.setText(getResources().getString(R.string.work_number));
            } else if (contact.getCellPhone().contentEquals(voicemail.fromNumber)) {
                numberType.setText(R.string.cell_number);
            } else if (contact.getHomeNumber().contentEquals(voicemail.fromNumber)) {
                numberType.setText(R.string.home_number);
            } else if (contact.getExtension().contentEquals(voicemail.fromNumber)) {
                numberType.setText(R.string.extension);
            }

            separator.setText("·");
        } else {
            // Without a contact, the separator shows only when a formatted number was set, which
            // happens only when the voicemail has a name.
            if (!number.getText().toString().equals("")) {
                separator.setText("·");
            }
        }

        CircleImageView contactPicture = view.findViewById(R.id.voicemail_details_circle_image);

        // The avatar is loaded only when the contact has a non-empty URL and gravatar loading is
        // enabled; the initials are hidden until a load fails.
        if (contact != null && contact.getAvatarUrl() != null && !contact.getAvatarUrl().equals("") && ImageLoader.isGravitarEnabled(getContext())) {
            initials.setVisibility(View.GONE);
            final String tempInitials = contact.getInitials();
            ImageLoader.load(
                    new ImageLoader.ImageRequest(getContext())
                            .setUrl(contact.getAvatarUrl())
                            .setPlaceholderId(R.color.grey_icon_background)
                            .setDrawableListener(new RequestListener<Drawable>() {
                                // On failure the contact's initials are shown over the
                                // placeholder. Returning false lets Glide still update the target
                                // itself.
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    initials.setText(tempInitials);
                                    initials.setVisibility(View.VISIBLE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .setImageView(contactPicture)
            );
        } else if (contact != null && contact.getInitials() != null && !contact.getInitials().equals("")) {
            initials.setVisibility(View.VISIBLE);
            contactPicture.setImageResource(R.color.grey_icon_background);
            initials.setText(contact.getInitials());
        } else {

            // Reached when there is no contact, or the contact lacks both avatar and initials.
            // Unlike the earlier block, a one-letter name still gets an initial here; with no
            // name, the default image is shown.
            if (voicemail.fromName != null && !voicemail.fromName.equals("") && voicemail.fromName.length() > 0) {
                String initialsText = "" + voicemail.fromName.charAt(0);

                if (voicemail.fromName.contains(" ") && voicemail.fromName.length() > (voicemail.fromName.indexOf(" ") + 1)) {
                    initialsText += voicemail.fromName.charAt((voicemail.fromName.indexOf(" ")) + 1);
                }

                initials.setVisibility(View.VISIBLE);
                initials.setText(initialsText);

            } else {
                initials.setVisibility(View.GONE);
                contactPicture.setImageResource(R.drawable.gravitar_default);
            }

        }

        TextView date = view.findViewById(R.id.voicemail_details_date);
        TextView duration = view.findViewById(R.id.voicemail_details_duration);
        TextView transcription = view.findViewById(R.id.voicemail_details_transcription);

        transcription.setText(voicemail.getTranscription());
        date.setText(voicemail.getLocalTime());

        //parse received duration (time in seconds) to a more friendly time format
        if (voicemail.duration != null && !voicemail.duration.equals("")) {
            int seconds = Integer.parseInt(voicemail.duration);
            int modulo = seconds % 60;

            String secondsStr;

            // Pads single-digit seconds so 65 shows as "1:05" rather than "1:5".
            if (modulo < 10) {
                secondsStr = "0" + modulo;
            } else {
                secondsStr = Integer.toString(modulo);
            }

            int minutes = seconds / 60;
            duration.setText(minutes + ":" + secondsStr);
        } else {
            duration.setText("0:00");
        }

        if (VoicemailFragment.getCurrentFolderKey().equals("vmail/save")) {
            RelativeLayout saveButton = view.findViewById(R.id.voicemail_details_save_layout);
            saveButton.setVisibility(View.INVISIBLE);
        }

        RelativeLayout callbackButton = view.findViewById(R.id.voicemail_details_callback_layout);
        callbackButton.setOnClickListener(callbackListener);

        RelativeLayout smsButton = view.findViewById(R.id.voicemail_details_sms_layout);
        smsButton.setOnClickListener(smsListener);

        // The SMS action is hidden when chat is disabled for the session.
        if (!UserSession.isChatEnabled())
            smsButton.setVisibility(View.GONE);

        RelativeLayout saveButton = view.findViewById(R.id.voicemail_details_save_layout);
        saveButton.setOnClickListener(saveListener);

        // In the saved folder this sets GONE, replacing the INVISIBLE set above, so the save
        // action takes no space.
        if (VoicemailFragment.getCurrentFolderKey().equals("vmail/save"))
            saveButton.setVisibility(View.GONE);

        RelativeLayout forwardButton = view.findViewById(R.id.voicemail_details_forward_layout);
        forwardButton.setOnClickListener(forwardListener);

        // The forward action is hidden whenever chatSupported is true for the session instance.
        if (UserSession.instance.chatSupported)
            forwardButton.setVisibility(View.GONE);

        RelativeLayout contactButton = view.findViewById(R.id.voicemail_details_contact_layout);
        CircleImageView availabilityCircle = view.findViewById(R.id.voicemail_details_availability_circle);

        // The contact button and availability circle show only when a contact matched; otherwise
        // the circle's border is hidden as well.
        if (contact != null) {
            contactButton.setOnClickListener(contactListener);
            contactButton.setVisibility(View.VISIBLE);
            availabilityCircle.setImageResource(contact.getDefaultColor());
        } else {
            contactButton.setVisibility(View.GONE);
            availabilityCircle.setVisibility(View.GONE);
            view.findViewById(R.id.border_circle).setVisibility(View.GONE);
        }

        RelativeLayout deleteButton = view.findViewById(R.id.voicemail_details_delete_layout);
        deleteButton.setOnClickListener(deleteListener);

        // Delete is hidden while viewing the trash folder.
        if (VoicemailFragment.getCurrentFolderKey().equals("trash"))
            deleteButton.setVisibility(View.GONE);

        // A second lookup cast to ServerContact. If the match is another Contact type, the cast
        // throws, the exception is caught, and the send-message label keeps its default text.
        try {
            ServerContact contact = (ServerContact) ContactLookup.findContact(voicemail.fromNumber);
            if (contact != null && contact.getExtension() != null) {
                sendMessage.setText(getString(R.string.send_chat_message));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override

    public void onResume() {
        // The host activity's toolbar is refreshed, its navigation hidden and its title cleared
        // each time this screen returns to the foreground.
        super.onResume();
        ((LinphoneActivity) getActivity()).refreshToolbar();
        ((LinphoneActivity) getActivity()).setNavigationVisible(false);
        ((LinphoneActivity) getActivity()).setToolbarTitle("");
    }
}
