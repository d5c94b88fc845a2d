/*
 * Shows a list of Contact participants in a RecyclerView, each row with a name, a number, an
 * avatar or initials, and a remove button. setParticipants swaps in a new list and rebinds every
 * row. onBindViewHolder then lays the row out one of two ways. A ServerContact not found in
 * ServerContact's shared or other lists gets a status border and a remote or default avatar. Any
 * other contact gets initials, or a phone-only row when it has no name. The remove button hands
 * the contact bound to its row to the EntryListener given at construction, and it stays hidden
 * when the list is read-only or holds a single participant.
 */
package app.contacts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import app.calls.Contact;
import app.calls.ServerContact;
import app.data.convert.EntryListener;
import com.redcloud.mobile.R;
import logging.Logger;
import app.auth.ImageLoader;
import app.auth.NumberFormatter;

import java.util.ArrayList;

public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder> {

    /**
     * Passed to every view holder; its onEntrySelected receives the row's contact when that row's
     * remove button is clicked.
     */
    private final EntryListener callbacks;
    /**
     * Starts empty so getItemCount is 0 before the first setParticipants; afterwards it is the
     * caller's list itself, which may be null.
     */
    private ArrayList<Contact> participants = new ArrayList<>();
    /**
     * When true, the remove button is hidden at holder creation and is never made visible during
     * binding.
     */
    private final boolean readOnly;

    public ParticipantAdapter(EntryListener callbacks, boolean readOnly) {
        this.callbacks = callbacks;
        this.readOnly = readOnly;
    }

    /**
     * Tries the contact's own initials first, then its display name, then its best phone, and
     * returns "" if none fits; because the checks chain, a present one-letter name with no space
     * returns "" without looking at the phone.
     */
    private String contactInitials(Contact contact) {
        if (contact != null && contact.getInitials() != null && !contact.getInitials().equals("")) {
            return contact.getInitials();
        } else if (contact != null && contact.getDisplayName() != null && !contact.getDisplayName().equals("")) {
            // The space must not be the last character, so the one-letter substring after it stays
            // in bounds; "ann lee" has its space at 3, below 6, giving "A" + "L" = "AL", while
            // "ann " fails this test and falls to the two-letter branch, giving "an".
            if (contact.getDisplayName().contains(" ") && contact.getDisplayName().indexOf(" ") < contact.getDisplayName().length() - 1) {
                int spaceIndex = contact.getDisplayName().indexOf(" ");
                int endIndex = spaceIndex + 2;
                return contact.getDisplayName().substring(0, 1).toUpperCase() + contact.getDisplayName().substring(spaceIndex + 1, endIndex).toUpperCase();
            } else if (contact.getDisplayName().length() >= 2) {
                // Unlike the two-word case, this keeps the name's own case, so "bob" yields "bo".
                return contact.getDisplayName().substring(0, 2);
            }
        } else if (contact != null && contact.getBestPhone() != null && contact.getBestPhone().length() >= 2) {
            return contact.getBestPhone().substring(0, 2);
        }
        return "";
    }

    @Override
    public void onBindViewHolder(@NonNull final ParticipantViewHolder holder, int position) {

        // A null entry is allowed; such a row only gets its count and remove button state before
        // the early return below.
        final Contact contact = participants.get(position);
        // The count is refreshed on every bind, and removeButton visibility follows it.
        holder.participantCount = participants.size();

        // With one participant the button is hidden even when editable; with more it is shown only
        // when not read-only, so read-only rows keep the hidden state set in the holder
        // constructor.
        if (participants.size() == 1) {
            holder.removeButton.setVisibility(View.GONE);
        } else if (!readOnly) {
            holder.removeButton.setVisibility(View.VISIBLE);
        }

        if (contact == null) {
            return;
        }

        Logger.debug("View participants contact", contact.describe());

        if (contact.getDisplayName() != null) {
            Logger.debug("View participants contact", contact.getDisplayName());
        }

        holder.contact = contact;

        // An empty or null display name falls back to the formatted best phone; the local-contact
        // branch below may overwrite this text or hide the view.
        if (contact.getDisplayName() == null || contact.getDisplayName().equals("")) {
            holder.nameView.setText(NumberFormatter.format(contact.getBestPhone()));
        } else {
            holder.nameView.setText(NumberFormatter.format(contact.getDisplayName()));
        }
        // Made visible for every row here; the phone-only layout further down hides it again.
        holder.numberView.setVisibility(View.VISIBLE);

        // Protected contacts, meaning those in ServerContact's shared or other lists, take the
        // local layout even though they are ServerContact instances.
        if (contact instanceof ServerContact && !isProtected(contact)) {

            // Set availability border color using status and avatar

            holder.borderCircle.setVisibility(View.VISIBLE);
            // A recycled row gets back what a new row shows: name, icon and an empty number row.
            holder.availabilityIcon.setVisibility(View.VISIBLE);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.phoneNumberView.setVisibility(View.VISIBLE);
            holder.phoneNumberView.setText("");

            // Status 0, 1 and 2 fill the border with green, grey and red; any other value leaves
            // whatever drawable a recycled row already had.
            switch (((ServerContact) contact).getStatus()) {
                case 0:
                    holder.borderCircle.setImageDrawable(new ColorDrawable(Color.argb(255, 0x00, 0xAA, 0x00)));
                    break;
                case 1:
                    holder.borderCircle.setImageDrawable(new ColorDrawable(Color.argb(255, 0x99, 0x99, 0x99)));
                    break;
                case 2:
                    holder.borderCircle.setImageDrawable(new ColorDrawable(Color.argb(255, 0xAA, 0x00, 0x00)));
                    break;
            }

            holder.numberView.setText(NumberFormatter.format(contact.getBestPhone()));

            Context context = holder.avatar.getContext();
            // An empty URL selects the default avatar, and so does a URL with
            // ImageLoader.isGravitarEnabled off.
            if (!contact.getAvatarUrl().equals("")) {
                // Load remote avatar as provided

                if (ImageLoader.isGravitarEnabled(context)) {
                    // The grey placeholder shows while loading; on failure the listener paints the
                    // avatar grey and shows the initials instead.
                    ImageLoader.ImageRequest imageRequest = new ImageLoader.ImageRequest(context)
                            .setUrl(contact.getAvatarUrl())
                            .setPlaceholderId(R.color.grey_icon_background)
                            .setDrawableListener(
                                    new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            holder.avatar.setImageResource(R.color.grey_icon_background);
                                            holder.avatarInitialsView.setVisibility(View.VISIBLE);
                                            holder.avatarInitialsView.setText(contactInitials(contact));
                                            // Raises the initials view so it is drawn above the
                                            // grey avatar.
                                            holder.avatarInitialsView.bringToFront();
                                            // Returning false leaves Glide's own failure handling
                                            // of the target in place.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            // Returning false lets Glide set the loaded drawable
                                            // on the image view as usual.
                                            return false;
                                        }
                                    })
                            .setImageView(holder.avatar);

                    ImageLoader.load(imageRequest);
                    // Initials are hidden as soon as the load starts; only the failure callback
                    // above shows them again.
                    holder.avatarInitialsView.setVisibility(View.INVISIBLE);
                } else {
                    holder.avatar.setImageResource(R.drawable.gravitar_default);
                    holder.avatarInitialsView.setVisibility(View.INVISIBLE);
                }

            } else {
                // Load default avatar
                holder.avatar.setImageResource(R.drawable.gravitar_default);
                holder.avatarInitialsView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Trimming here means a name of only spaces gets the phone-only layout: name, initials
            // and number rows hidden, and the formatted phone shown in the separate phone view.
            if(contact.getDisplayName() == null || contact.getDisplayName().trim().equals("")){
                holder.nameView.setVisibility(View.GONE);
                holder.avatarInitialsView.setVisibility(View.GONE);
                holder.numberView.setVisibility(View.GONE);
                holder.avatar.setImageResource(R.drawable.gravitar_default);
                holder.phoneNumberView.setText(NumberFormatter.format(contact.getBestPhone()));
                holder.phoneNumberView.setVisibility(View.VISIBLE);

            }else{
                holder.phoneNumberView.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.VISIBLE);
                // Writes the raw display name, replacing the formatted text set above.
                holder.nameView.setText(contact.getDisplayName());
                holder.avatar.setImageResource(R.color.grey_icon_background);
                holder.avatarInitialsView.setVisibility(View.VISIBLE);
                holder.avatarInitialsView.setText(contactInitials(contact));
                holder.numberView.setText(NumberFormatter.format(contact.getBestPhone()));
            }


            // Hide border
            holder.borderCircle.setVisibility(View.GONE);

            // Hide availability icon
            holder.availabilityIcon.setVisibility(View.GONE);
        }

        // Checked last so read-only rows end with no remove button whatever branch ran.
        if (readOnly) {
            holder.removeButton.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_participants_item, parent, false);

        // The list size at creation lets the constructor hide the button before the first bind;
        // each bind recomputes it from the live list.
        return new ParticipantViewHolder(view, callbacks, participants.size(), readOnly);
    }

    /**
     * Keeps the given list rather than a copy. notifyDataSetChanged rebinds every row, so remove
     * button visibility follows the new size.
     */
    public void setParticipants(ArrayList<Contact> participants) {
        this.participants = participants;
        notifyDataSetChanged();
    }

    /**
     * Membership relies on Contact's equals through contains on the two static lists.
     */
    private boolean isProtected(Contact contact) {
        return ServerContact.sharedContacts.contains(contact) || ServerContact.otherContacts.contains(contact);
    }

    @Override
    public int getItemCount() {
        // Guards the case where setParticipants stored null.
        return participants == null ? 0 : participants.size();
    }

    public static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView numberView;
        ImageView availabilityIcon;
        CircleImageView avatar;
        ImageView borderCircle;
        TextView avatarInitialsView;
        ImageView removeButton;
        /**
         * Set on each bind of a non-null contact; the click listener reads it at click time, so a
         * recycled holder reports the contact it currently shows.
         */
        Contact contact;

        TextView phoneNumberView;

        /**
         * Seeds the constructor's initial remove button decision and is overwritten on every bind.
         */
        int participantCount;


        public ParticipantViewHolder(View itemView, final EntryListener callbacks, int participantCount, final boolean readOnly) {
            super(itemView);
            this.participantCount = participantCount;

            removeButton = itemView.findViewById(R.id.remove_participant);
            // Two or fewer rows at creation, or read-only, start the button hidden; binding can
            // later show it when not read-only.
            if (this.participantCount <= 1 || readOnly) {
                removeButton.setVisibility(View.GONE);
            }

            availabilityIcon = itemView.findViewById(R.id.contact_call_availability);
            avatar = itemView.findViewById(R.id.contact_item_circle_image);
            avatarInitialsView = itemView.findViewById(R.id.contact_item_image_initials);
            nameView = itemView.findViewById(R.id.contact_item_name);
            numberView = itemView.findViewById(R.id.contact_item_number);
            borderCircle = itemView.findViewById(R.id.border_circle);
            phoneNumberView = itemView.findViewById(R.id.contact_item_phone_number);

            // Registered once per holder, not per bind, since it reads the contact field when
            // clicked.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onEntrySelected(contact);
                }
            });
        }
    }

}
