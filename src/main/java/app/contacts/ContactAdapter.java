/*
 * Shows contacts in a RecyclerView through a ListAdapter, which diffs each submitted list against
 * the displayed one, and filters them by name or phone number. The full list given at construction
 * stays in items, while filter results are submitted as the displayed list. The refresh callback
 * runs after each submitted list is committed. Each bind passes the last query, the position and
 * fixed flags to the data binding. It then loads an avatar or falls back to initials and sets a
 * click handler that hands the contact to the CoreListener.
 */
package app.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.ImageLoader;
import app.auth.NumberFormatter;
import app.calls.Contact;
import app.data.convert.CoreListener;
import app.databinding.ContactItemBinding;

import com.redcloud.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactAdapter extends ListAdapter<Contact, ContactAdapter.ContactViewHolder> implements Filterable {
    /**
     * Created on the first getFilter call; until then, binds pass an empty query.
     */
    private Filter filter;
    private final CoreListener listener;
    /**
     * Unfiltered contacts, searched again whenever a query does not extend the last one.
     */
    private final List<Contact> items;
    private final Runnable refreshCallback;

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        final ContactItemBinding binding;
        private final CircleImageView avatarView;
        private final TextView initialsView;

        public ContactViewHolder(final ContactItemBinding binding) {
            super(binding.getRoot());
            this.rootView = binding.getRoot();
            this.avatarView = rootView.findViewById(R.id.contact_item_circle_image);
            this.initialsView = rootView.findViewById(R.id.contact_item_image_initials);
            this.binding = binding;
        }

        public void bind(final Contact contact) {
            this.binding.setContact(contact);
            this.binding.executePendingBindings();
        }
    }

    public ContactAdapter(ArrayList<Contact> contacts, CoreListener listener, Runnable refreshCallback) {
        // Item identity and content comparison come from ContactAdapter2.diffCallback.
        super(ContactAdapter2.diffCallback);
        this.listener = listener;
        this.items = contacts;
        this.refreshCallback = refreshCallback;
        // The first list is submitted at once, so rows appear and the callback runs once that list
        // is committed.
        submitList(contacts, refreshCallback);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        final Contact item = getItem(position);
        Context context = holder.avatarView.getContext();
        ContactItemBinding binding = holder.binding;
        // The binding receives the last filter query, or an empty one before any filter exists.
        binding.setQuery(this.filter != null ? ((ContactFilter) this.filter).getLastQuery() : "");
        binding.setPosition(position);
        binding.setSelected(false);
        binding.setShowDetails(true);
        // A remote avatar loads only when the URL is non-empty and ImageLoader.isGravitarEnabled
        // returns true. Initials are set first so they are ready if the load fails.
        if (!item.getAvatarUrl().equals("") && ImageLoader.isGravitarEnabled(context)) {
            final String initials = item.getInitials();
            holder.initialsView.setText(initials);
            ImageLoader.load(new ImageLoader.ImageRequest(context).setUrl(item.getAvatarUrl())
                    .setPlaceholderId(R.color.grey_icon_background)
                    .setDrawableListener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            holder.avatarView.setImageResource(R.color.grey_icon_background);
                            holder.initialsView.setVisibility(View.VISIBLE);
                            holder.initialsView.setText(initials);
                            holder.initialsView.bringToFront();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            // On success the initials are hidden but keep their space. Returning
                            // false lets Glide put the image on the view.
                            holder.initialsView.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .setImageView(holder.avatarView));
        } else {
            // Clearing any earlier Glide request on this recycled view keeps a late load from
            // replacing the grey fallback.
            com.bumptech.glide.Glide.with(holder.avatarView).clear(holder.avatarView);
            holder.avatarView.setImageResource(R.color.grey_icon_background);
            holder.initialsView.setVisibility(View.VISIBLE);
            holder.initialsView.setText(item.getInitials());
        }
        // A new listener on every bind captures this row's contact. With a null CoreListener, taps
        // do nothing.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCoreUpdate(item);
                }
            }
        });
        holder.bind(item);
    }

    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new ContactFilter();
        }
        return this.filter;
    }

    /**
     * Counts the rows currently displayed, so it reflects the filtered list.
     */
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ContactViewHolder(DataBindingUtil.inflate(LayoutInflater.from(viewGroup.getContext()), R.layout.item_contact, viewGroup, false));
    }

    private class ContactFilter extends Filter {
        private final Filter.FilterResults results;
        private String lastQuery;

        private ContactFilter() {
            this.lastQuery = "";
            this.results = new Filter.FilterResults();
        }

        /**
         * Upper-cases the three name fields in the default locale and normalizes the four phone
         * fields. A contact is kept if the upper-cased query occurs in any of them; query 'jo'
         * matches first name 'John'. The query itself is not normalized, so a typed number matches
         * only as it appears in normalized form.
         */
        public void filterContacts(List<Contact> allContacts, CharSequence filterText) {
            List<Contact> filteredList = new ArrayList<>();
            Locale locale = Locale.getDefault();
            for (Contact contact : allContacts) {
                String firstName = contact.getFirstName().toUpperCase(locale);
                String lastName = contact.getLastName().toUpperCase(locale);
                String displayName = contact.getDisplayName().toUpperCase(locale);
                String extension = NumberFormatter.normalize(contact.getExtension());
                String workNumber = NumberFormatter.normalize(contact.getWorkNumber());
                String homeNumber = NumberFormatter.normalize(contact.getHomeNumber());
                String cellPhone = NumberFormatter.normalize(contact.getCellPhone());
                String upperText = filterText.toString().toUpperCase(locale);
                if (firstName.contains(upperText) || lastName.contains(upperText)) {
                    filteredList.add(contact);
                } else if (displayName.contains(upperText)) {
                    filteredList.add(contact);
                } else if (extension.contains(upperText) || workNumber.contains(upperText) || homeNumber.contains(upperText) || cellPhone.contains(upperText)) {
                    filteredList.add(contact);
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
        }

        // A query that does not extend the last one searches all items again, otherwise only the shown ones.
        @Override
        protected Filter.FilterResults performFiltering(CharSequence s) {
            if (s == null || s.length() == 0) {
                // These two lines set the current list, but filterContacts then runs on items with
                // an empty query, which every string contains, so the result becomes the full
                // list.
                results.values = getCurrentList();
                results.count = getCurrentList().size();
                lastQuery = "";
                filterContacts(items, "");
            } else if (!s.toString().startsWith(lastQuery)) {
                filterContacts(items, s);
            } else {
                // Query extends the last one: any match must already be shown, so only
                // the current list is searched.
                filterContacts(getCurrentList(), s);
            }
            // Saved for the next startsWith check and for binds. 'jo' then 'joh' narrows the
            // displayed list, while 'joh' then 'ja' restarts from items.
            lastQuery = s != null ? s.toString() : "";
            return results;
        }

        public String getLastQuery() {
            return this.lastQuery;
        }

        @Override
        protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
            // Submitting starts a diff against the displayed list, and the refresh callback runs
            // once the new list is committed.
            submitList((List) filterResults.values, refreshCallback);
        }
    }
}
