/*
 * Drives a RecyclerView of voicemail records, with an optional trailing loading row and a search
 * filter, and builds the dialogs that call back, save, forward, show and delete a voicemail.
 * getItemViewType and onCreateViewHolder use isLoadingItem to tell the loading row from real
 * records. onBindViewHolder wires each row's buttons to LinphoneActivity, VoicemailHelper and the
 * VoicemailFragment instance. VoicemailFilter narrows voicemails, starting from allVoicemails or
 * from the current result, on a worker thread and swaps the result in on the UI thread. The
 * forward dialog shares query, contactSelected and searchView with onCoreUpdate, so a contact
 * picked in the dialog sets the extension the Forward button sends.
 */
package app.contacts;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneActivity;

import app.answering2.VoicemailHelper;
import app.calls.Contact;
import app.calls.VoicemailRecord;
import app.callhistory.ContactFragment;
import app.callhistory.VoicemailFragment;
import app.data.convert.CoreListener;
import app.data.convert.IndexedViewListener;
import app.databinding.AbstractPlayerBinding;
import logging.Logger;

/**
 * Adapter for the voicemail list. It doubles as the CoreListener for the forward dialog's contact
 * list and filters voicemails by caller name or number. Until a filter result replaces it,
 * voicemails is the same list object as allVoicemails, so changes through one show in the other.
 */
public class VoicemailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CoreListener, Filterable {

    /**
     * The list the RecyclerView shows: either the same object as allVoicemails or the latest
     * filter result. Positions in notifyItem calls and in onBindViewHolder index into it.
     */
    private ArrayList<VoicemailRecord> voicemails;
    /**
     * The unfiltered list that an empty query or a non-extending query filters from.
     * addLoadingView and removeVoicemail change it only while voicemails has not been replaced by
     * a filter result.
     */
    private List<VoicemailRecord> allVoicemails;
    /**
     * Created once by getFilter, so the same VoicemailFilter, with its lastQuery, serves every
     * search.
     */
    private Filter filter;
    final LayoutInflater inflater;
    private final IndexedViewListener listener;
    /**
     * Adapter of the forward dialog's contact list, rebuilt each time that dialog opens.
     */
    ContactAdapter2 contactAdapter;
    /**
     * Current search text of the forward dialog; once a contact is chosen it holds that contact's
     * extension, which the Forward button sends as the target.
     */
    String query;
    /**
     * Set true only when a contact is chosen, and cleared by a typed submit or a newly opened
     * dialog; the Forward button refuses to forward while it is false.
     */
    boolean contactSelected;
    /**
     * The forward dialog's search box, assigned each time that dialog opens; onCoreUpdate uses it,
     * so it can only be called after a forward dialog was shown.
     */
    SearchView searchView;
    final Activity activity;

    /**
     * Both fields take the caller's list object itself, so adapter and caller share it until
     * setData or a filter result replaces it.
     */
    public VoicemailAdapter(Activity activity, ArrayList<VoicemailRecord> voicemails, IndexedViewListener listener) {
        this.voicemails = voicemails;
        this.allVoicemails = voicemails;
        this.activity = activity;
        this.listener = listener;

        // Kept for inflating the forward dialog's layout.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        notifyDataSetChanged();
    }

    /**
     * Linear scan of the current voicemails field, not allVoicemails, matching on url with equals.
     */
    private boolean containsId(final String url) {
        for (VoicemailRecord voicemail: voicemails) {
            if (voicemail.url.equals(url)) {
                return true;
            }
        }

        return false;
    }

    // A null or completely empty record stands in for the loading row.
    private boolean isLoadingItem(VoicemailRecord voicemail) {
        // Because && binds tighter than ||, a null record counts as the loading row, as does a
        // non-forwarded record whose url and recordTime are empty and whose other fields are all
        // null. A record with any of those set is a normal row.
        return (voicemail == null
                || !voicemail.forwarded
                && voicemail.url.equals("")
                && voicemail.fromNumber == null
                && voicemail.recordTime.equals("")
                && voicemail.fromName == null
                && voicemail.duration == null
                && voicemail.index == null
                && voicemail.transcription == null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Type 0 comes from getItemViewType for the loading row; any other type gets a data-bound
        // voicemail row.
        if (viewType == 0) {
            View view = LayoutInflater.from(activity).inflate(R.layout.loading_layout, parent, false);
            vh = new LoadingViewHolder(view);
        } else {
            AbstractPlayerBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.item_voicemail, parent, false);
            vh = new VoicemailViewHolder(binding);
        }

        return vh;
    }

    /**
     * Appends the loading row unless the last item already is one, so repeated calls add at most
     * one. The last item is read first, so the list must not be empty. Example: with 20 records
     * oldSize is 20 and the row is inserted at position 20.
     */
    public void addLoadingView() {
        if (!isLoadingItem(voicemails.get(voicemails.size() - 1))) {
            Logger.log("VoicemailAdapter", "adding loading view");
            int oldSize = voicemails.size();
            // An all-empty record; getItemViewType shows it as the loading row only as long as
            // isLoadingItem accepts it.
            VoicemailRecord voicemail = new VoicemailRecord(null, "", null, "", null, null, null, false, "");
            voicemails.add(voicemail);
            notifyItemInserted(oldSize);
        }
    }

    /**
     * Matches by equals and removes the first match; the position is read before removal so the
     * notify call names the slot the record held. An absent record changes nothing.
     */
    public void removeVoicemail(VoicemailRecord voicemail) {
        if (voicemails.contains(voicemail)) {
            int pos = voicemails.indexOf(voicemail);
            voicemails.remove(voicemail);
            notifyItemRemoved(pos);
        }
    }

    public void removeLoadingView() {
        // Only the last item is checked, since that is where addLoadingView puts the row; an empty
        // list or one ending in a real record is left alone.
        if (!voicemails.isEmpty() && isLoadingItem(voicemails.get(voicemails.size() - 1))) {
            Logger.log("VoicemailAdapter", "removing loading view");
            int oldSize = voicemails.size();
            voicemails.remove(oldSize - 1);
            notifyItemRemoved(oldSize - 1);
        }
    }

    /**
     * Replaces the shown list and the full list with one new list object, so later filtering
     * starts from the new data.
     */
    public void setData(ArrayList<VoicemailRecord> newItems) {
        Logger.log("VoicemailAdapter", "setData, size: " + newItems.size());

        // containsId searches the new list as it is built, so repeated urls in newItems are
        // skipped.
        voicemails = new ArrayList<>();

        for (VoicemailRecord v: newItems) {
            if (!containsId(v.url)) {
                voicemails.add(v);
            }
        }

        // From here both fields name the same new list again, so the filter's next pass from the
        // full list sees the new data.
        allVoicemails = voicemails;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if(filter == null){
            filter = new VoicemailFilter();
        }
        return filter;
    }

    @Override
    public void onCoreUpdate(Contact contact) {
        // Takes the chosen contact's extension as the forward target, with the same steps as the
        // dialog's item listener.
        query = contact.getExtension();

        // Submitting runs onQueryTextSubmit, which filters the contact list to the extension and
        // sets contactSelected to false, so setting it true must stay after this call or Forward
        // would refuse the choice.
        searchView.setQuery(query, true);

        // Hidden once a contact is chosen, so further typing can't replace query.
        searchView.setVisibility(View.GONE);

        contactSelected = true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The loading row has no buttons or data to bind.
        if (holder instanceof LoadingViewHolder) return;

        final VoicemailViewHolder voicemailViewHolder = (VoicemailViewHolder) holder;
        // The button listeners below capture this record and position at bind time. A click acts
        // on the item that was bound, even if the list has changed since then.
        final VoicemailRecord voicemail = voicemails.get(position);

        voicemailViewHolder.callBackButton.setTag(position);
        voicemailViewHolder.callBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls back the number and name stored on the record captured at bind time.
                String phoneNumber = voicemail.fromNumber;
                String name = voicemail.fromName;

                ((LinphoneActivity) activity).startCall(phoneNumber, name);
            }
        });

        voicemailViewHolder.saveButton.setTag(position);
        voicemailViewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "update" action with the current folder key goes to VoicemailHelper, and the
                // fragment is told through saveVoicemail, only while a VoicemailFragment instance
                // exists; the confirmation message shows either way.
                VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();

                if (voicemailFragment != null) {
                    VoicemailHelper.getInstance().updateDeleteVoicemail(
                            activity,
                            voicemail,
                            "update",
                            VoicemailFragment.getCurrentFolderKey());

                    voicemailFragment.saveVoicemail(voicemail);
                }

                ((LinphoneActivity) activity).showMessage(activity.getString(R.string.saved_voicemail), Snackbar.LENGTH_SHORT);
            }
        });

        voicemailViewHolder.forwardButton.setTag(position);
        // Forwarding opens the contact-picker dialog that ForwardClickListener builds for this
        // record.
        voicemailViewHolder.forwardButton.setOnClickListener(new ForwardClickListener(this, voicemail));

        voicemailViewHolder.infoButton.setTag(position);
        voicemailViewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The record itself goes in the bundle under "voicemail", so VoicemailRecord has
                // to be Serializable.
                bundle.putSerializable("voicemail", voicemail);
                ((LinphoneActivity) activity).showVoicemailDetails(bundle);
            }
        });

        voicemailViewHolder.deleteButton.setTag(position);
        voicemailViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is deleted until the Yes button is pressed; Cancel closes the dialog
                // with no change.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.delete_voicemail_title);
                builder.setMessage(R.string.delete_voicemail_message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((LinphoneActivity) activity).showMessage(activity.getString(R.string.deleted_voicemail), Snackbar.LENGTH_SHORT);

                                VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();

                                // The helper receives the "delete" action with the folder key
                                // current at click time; afterwards the fragment, if one exists,
                                // is told through trashVoicemail.
                                if (voicemail != null) {
                                    VoicemailHelper.getInstance().updateDeleteVoicemail(
                                            activity,
                                            voicemail,
                                            "delete",
                                            VoicemailFragment.getCurrentFolderKey());
                                }

                                ((LinphoneActivity) activity).showMessage(activity.getString(R.string.deleted_voicemail), Snackbar.LENGTH_SHORT);

                                if (voicemailFragment != null) {
                                    voicemailFragment.trashVoicemail(voicemail);
                                }
                            }
                        });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();
            }
        });

        voicemailViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the buttons, the row click reads the position at click time, so it stays
                // right after inserts and removals; NO_POSITION means the holder has no current
                // position, and the click is ignored.
                int currentPosition = voicemailViewHolder.getAdapterPosition();
                if (listener != null && currentPosition != RecyclerView.NO_POSITION) {
                    listener.onItemClick(currentPosition, voicemailViewHolder.itemView);
                }
            }
        });

        // Save shows on tabs 0 and 2 and delete on every tab but 2. Both are set on each bind
        // because a recycled holder keeps the visibility of its previous row.
        if (VoicemailFragment.getSelectedTab() == 0 || VoicemailFragment.getSelectedTab() == 2) {
            voicemailViewHolder.saveButton.setVisibility(View.VISIBLE);
        } else {
            voicemailViewHolder.saveButton.setVisibility(View.GONE);
        }

        if (VoicemailFragment.getSelectedTab() != 2) {
            voicemailViewHolder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            voicemailViewHolder.deleteButton.setVisibility(View.GONE);
        }

        voicemailViewHolder.bind(voicemails.get(position));
    }

    public ArrayList<VoicemailRecord> getVoicemails() {
        return voicemails;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return voicemails != null ? voicemails.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for the loading row and 1 for a voicemail, the values onCreateViewHolder expects.
        return isLoadingItem(voicemails.get(position)) ? 0 : 1;
    }

    /**
     * Builds and shows the forward dialog for one record. It writes the outer adapter's query,
     * contactSelected, contactAdapter and searchView, which onCoreUpdate and the dialog's
     * listeners read.
     */
    class ForwardClickListener implements View.OnClickListener {
        final VoicemailAdapter adapter;
        final VoicemailRecord voicemail;

        ForwardClickListener(VoicemailAdapter adapter, VoicemailRecord voicemail) {
            this.adapter = adapter;
            this.voicemail = voicemail;
        }

        @Override
        public void onClick(View view) {
            // Resets the choice so a contact picked in an earlier dialog is not forwarded to.
            contactSelected = false;
            query = "";
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.forward_voicemail_title);

            View contactPickerLayout = inflater.inflate(R.layout.dialog_forward_voicemail, null);

            RecyclerView contactsRecycler = contactPickerLayout.findViewById(R.id.contact_data_forward_voicemail);

            contactsRecycler.setLayoutManager(new LinearLayoutManager(activity));
            contactsRecycler.setHasFixedSize(true);

            ArrayList<Contact> selectedContacts = new ArrayList<>();

            ContactFragment contactFragment = ContactFragment.getInstance();

            if (contactFragment != null ) {
                // Only server contacts whose extension is not empty can be picked, since the
                // extension is the forward target.
                for(int i = 0; i<contactFragment.serverContacts.size(); i++) {
                    if ("".equals(contactFragment.serverContacts.get(i).getExtension()))
                        continue;
                    selectedContacts.add(contactFragment.serverContacts.get(i));
                }
            }

            contactAdapter = new ContactAdapter2(selectedContacts, adapter, false);

            contactsRecycler.setAdapter(contactAdapter);

            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Typing only records the text; it does not mark a contact as chosen.
                    VoicemailAdapter.this.query = query;

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting filters the contact list and clears any choice, so typed text
                    // alone can't be forwarded to.
                    contactAdapter.getFilter().filter(query);

                    VoicemailAdapter.this.query = query;
                    contactSelected = false;

                    return true;
                }
            };

            searchView = contactPickerLayout.findViewById(R.id.forwardVoicemailSearch);

            // Search configuration comes from the hosting activity's component.
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(activity.getComponentName());
            searchView.setSearchableInfo(searchableInfo);

            try {
                searchView.findViewById(R.id.lv);
            } catch (Exception e) {
                e.printStackTrace();
            }

            searchView.setOnQueryTextListener(queryTextListener);

            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the collapsed box expands it for input.
                    searchView.setIconified(false);
                }
            });

            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    view.setSelected(true);

                    query = contactAdapter.getContactAt(position).getExtension();

                    // Same order as onCoreUpdate: the submit clears contactSelected, and the flag
                    // is set true after it.
                    searchView.setQuery(query, true);

                    searchView.setVisibility(View.GONE);

                    contactSelected = true;
                }
            };

            contactsRecycler.setClickable(false);

            builder.setView(contactPickerLayout);

            builder.setPositiveButton(R.string.forward, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing here because we override this button later to change the close behaviour.
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    contactAdapter.getFilter().filter("");

                    VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();

                    if (voicemailFragment != null) {
                        voicemailFragment.refreshStateUI();
                    }
                }
            });

            // getButton returns the positive button only after show(), so its listener is replaced
            // afterwards; the replacement does not dismiss on its own, which keeps the dialog open
            // when no contact is chosen.
            final AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwarding needs a chosen contact, and query then holds its extension. The
                    // helper call and UI refresh run only while a VoicemailFragment exists, but
                    // the success message and dismissal happen either way.
                    if (contactSelected) {
                        VoicemailFragment voicemailFragment = VoicemailFragment.getInstance();
                        if (voicemailFragment!= null) {
                            VoicemailHelper.getInstance().forwardVoicemail(
                                    activity,
                                    voicemail,
                                    query,
                                    VoicemailFragment.getCurrentFolderKey());
                            voicemailFragment.refreshStateUI();
                        }

                        ((LinphoneActivity) activity).showMessage(activity.getString(R.string.forwarded_voicemail), Snackbar.LENGTH_SHORT);
                        // Clears the contact filter before closing, as Cancel does.
                        contactAdapter.getFilter().filter("");
                        dialog.dismiss();
                    } else {
                        ((LinphoneActivity) activity).showMessage(activity.getString(R.string.forward_voicemail_contact_error), Snackbar.LENGTH_SHORT);
                    }


                }
            });
        }
    }

    private static class VoicemailViewHolder extends RecyclerView.ViewHolder {

        private final AbstractPlayerBinding binding;
        private final ImageView callBackButton;
        private final ImageView saveButton;
        private final ImageView forwardButton;
        private final ImageView infoButton;
        private final ImageView deleteButton;
        private final View rootView;

        /**
         * Child views are looked up once here so later binds don't search the view tree.
         */
        public VoicemailViewHolder(AbstractPlayerBinding binding) {
            super(binding.getRoot());

            rootView = binding.getRoot();
            this.binding = binding;
            callBackButton = rootView.findViewById(R.id.voicemailCallBack);
            saveButton = rootView.findViewById(R.id.voicemailSave);
            forwardButton = rootView.findViewById(R.id.voicemailForward);
            infoButton = rootView.findViewById(R.id.voicemailInfo);
            deleteButton = rootView.findViewById(R.id.voicemailDelete);
        }

        public void bind(VoicemailRecord voicemail) {
            // executePendingBindings applies the record at once, so a recycled row does not keep
            // showing its previous record until the next frame.
            binding.setPlayerState(voicemail);
            binding.executePendingBindings();
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }

    }

    private class VoicemailFilter extends Filter {
        /**
         * The previous constraint; a new one that starts with it can only match a subset, so it is
         * filtered from the current result.
         */
        private String lastQuery = "";
        /**
         * One results object is reused and refilled by each pass.
         */
        private final FilterResults results = new FilterResults();

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null or empty constraint resets to allVoicemails. Example: "AN" then "ANN" filters
            // the shown list, while "AN" then "B" filters allVoicemails again.
            if (constraint != null && constraint.length() != 0) {
                // A query that does not extend the previous one may match items already filtered out, so start from the full list.
                if (!constraint.toString().startsWith(lastQuery)) {
                    filterList(allVoicemails, constraint);
                }
                else {
                    filterList(voicemails, constraint);
                }
            } else {
                results.values = allVoicemails;
                results.count = allVoicemails.size();
                lastQuery = "";
            }

            // Stored for the next call's prefix test; a null constraint stores empty text, so any
            // next query counts as an extension of it.
            lastQuery = constraint != null ? constraint.toString() : "";

            return results;
        }

        public void filterList(List<VoicemailRecord> filterList, CharSequence constraint) {
            List<VoicemailRecord> filteredList = new ArrayList<>();
            boolean hasMatch = false;

            // A case-insensitive substring test on name or number. A loading row's null fields
            // give empty text, which no non-empty query is contained in, so filtering drops that
            // row.
            for (VoicemailRecord voicemail : filterList) {
                // A missing fromName or fromNumber is matched as empty text.
                String matchFromName = voicemail.fromName != null ? voicemail.fromName.toUpperCase() : "";
                String matchFromNumber = voicemail.fromNumber != null ? voicemail.fromNumber.toUpperCase() : "";
                String matchConstraint = constraint.toString().toUpperCase();

                if (matchFromName.contains(matchConstraint)
                      || matchFromNumber.contains(matchConstraint)) {
                    hasMatch = true;
                    filteredList.add(voicemail);
                }
            }

            if (!hasMatch) {
                filteredList.clear();
            }

            results.values = filteredList;
            results.count = filteredList.size();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. After a non-empty query voicemails becomes a new list apart
            // from allVoicemails; after an empty one both name the same list again.
            voicemails = (ArrayList<VoicemailRecord>) results.values;
            notifyDataSetChanged();
        }
    }
}
