/*
 * Shows conversations in a RecyclerView, one row per conversation, and reports taps to a fragment
 * listener. Rows are appended through addItem, which keeps a parallel list of session keys to drop
 * repeats, and clear empties both lists together. Binding picks an avatar per row. A one-to-one
 * conversation shows the contact's picture, its initials or a default image. A group conversation
 * shows how many distinct participants remain after quotes, the user's own id and the account's
 * SMS numbers are filtered out.
 */
package app.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.redcloud.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.calls.AccountInfo;
import app.calls.Contact;
import app.calls.UserSession;
import app.data.convert.Conversation;
import app.databinding.ItemChatandsmsBinding;
import logging.Logger;
import app.auth.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChatAndSmsAdapter extends RecyclerView.Adapter<ChatAndSmsAdapter.ChatAndSmsViewHolder>
{

    /**
     * The caller's list itself is stored, so clear and addItem change that same list object.
     */
    private final List<Conversation> conversations;
    private final ChatAndSMSFragment.OnListFragmentInteractionListener listener;

    public ChatAndSmsAdapter(List<Conversation> items, ChatAndSMSFragment.OnListFragmentInteractionListener listener)
    {
        conversations = items;
        this.listener = listener;
    }

    /**
     * Session keys already shown, kept in step with conversations so that addItem can reject a
     * conversation whose key is present.
     */
    private final List<String> sessionKeys = new ArrayList();

    /**
     * Returns true when any of the session's SMS numbers contains n as a substring, so a short n
     * such as "555" matches "+15551234". A null or empty number list gives false.
     */
    private static boolean isExcludedNumber(final String n)
    {
        boolean isExcluded = false;

        if (UserSession.instance.getAllSmsNumbers() != null && !UserSession.instance.getAllSmsNumbers().isEmpty())
        {
            for (final AccountInfo a : UserSession.instance.getAllSmsNumbers())
            {
                if (a.getNumber().contains(n) || a.getNumber().equals(n))
                {
                    isExcluded = true;
                    break;
                }
            }
        }

        return isExcluded;
    }

    private static ArrayList<String> removeDuplicates(final ArrayList<String> arrayList)
    {
        // Null or empty input returns null, so a caller that uses the result must pass a non-empty
        // list.
        if (arrayList != null && !arrayList.isEmpty())
        {
            Logger.info("Remove duplicates", arrayList.toString());
            final ArrayList<String> uniqueList = new ArrayList<>();

            for (String stringItem : arrayList)
            {
                // Quotes are stripped before comparing, so "\"bob\"" and "bob" count as the same
                // entry.
                stringItem = stringItem.replaceAll("\"", "");

                // Skip the user's own number and the account's SMS numbers
                if (!uniqueList.contains(stringItem) && !stringItem.contains(UserSession.getUserId()) && !isExcludedNumber(stringItem))
                {
                    // The first occurrence wins and order is kept, and an entry is also dropped if
                    // it merely contains the user's id. Example: ["a", "\"a\"", "b"] gives ["a",
                    // "b"] when neither is excluded.
                    uniqueList.add(stringItem);
                }
            }

            return uniqueList;
        }
        return null;
    }

    /**
     * Both lists must be emptied together; clearing only conversations would leave old keys
     * behind, and addItem would then reject those conversations.
     */
    public void clear()
    {
        conversations.clear();
        sessionKeys.clear();
        this.notifyDataSetChanged();
    }

    /**
     * A conversation whose session key was already added is skipped.
     */
    public void addItem(final Conversation item)
    {
        if (item != null)
        {
            if (!sessionKeys.contains(item.getSessionKey()))
            {
                sessionKeys.add(item.getSessionKey());
                conversations.add(item);
                // The new row is the last one, so its index is size - 1, e.g. position 3 when the
                // list now holds four items.
                this.notifyItemInserted(conversations.size() - 1);
            }
        }
    }

    /**
     * Picks the avatar from the participants and the contact, wires the row click and finally
     * pushes the conversation into the data-bound layout.
     */
    @Override
    public void onBindViewHolder(final ChatAndSmsViewHolder holder, final int position)
    {
        holder.chat = conversations.get(position);
        final Contact contact = holder.chat.contact;
        final Conversation conversation = holder.chat;

        Logger.info("Get participants is null", ((holder.chat.getParticipants() == null) + ""));

        // An empty participant list marks a one-to-one conversation; otherwise the row is treated
        // as a group.
        if (holder.chat.getParticipants().isEmpty())
        {
            Logger.info("ChatAndSMS Details", conversation.getDisplayName() + " " + conversation.getSessionId());

            // With no contact the default image is shown, with the conversation's own initials
            // drawn over it if there are any.
            if (contact == null)
            {
                Logger.info("Gravatar", "Unavailable");
                holder.avatarView.setImageResource(R.drawable.gravitar_default);

                // For an unknown contact, the initials come from the conversation.
                String initials = conversation.getInitials();

                // Empty initials hide the text view, so a recycled row does not keep a previous
                // row's initials.
                if (!"".equals(initials))
                {
                    holder.initialsView.setText(initials);
                    holder.initialsView.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.avatarView.setImageResource(R.drawable.gravitar_default);
                    holder.initialsView.setText("");
                    holder.initialsView.setVisibility(View.INVISIBLE);
                }

            }
            //If contact has no picture
            else if (contact.getAvatarUrl().equals(""))
            {
                // With no avatar URL, the initials sit on a gray circle and are raised above the
                // image so they are not covered.
                holder.initialsView.setText(contact.getInitials());
                holder.avatarView.setImageResource(R.drawable.gray_circle);
                holder.initialsView.setVisibility(View.VISIBLE);
                holder.initialsView.bringToFront();
            }
            else //set the contact image
            {
                final String initials = contact.getInitials();
                Context context = holder.avatarView.getContext();
                // When ImageLoader reports the setting off, the default picture is shown instead
                // of loading the URL.
                boolean gravitarEnabled = ImageLoader.isGravitarEnabled(context);
                if (gravitarEnabled)
                {
                    Logger.info("Gravitar", "true: " + contact.getAvatarUrl());

                    ImageLoader.load(new ImageLoader.ImageRequest(context)
                            .setUrl(contact.getAvatarUrl())
                            .setPlaceholderId(R.color.grey_icon_background)
                            .setDrawableListener(new RequestListener<Drawable>()
                            {
                                // Runs later, if the load fails: the initials are shown over a
                                // grey background so the row is not left empty.
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model,
                                                 Target<Drawable> target, boolean isFirstResource)
                                {
                                    holder.initialsView.setText(initials);
                                    holder.avatarView.setImageResource(R.color.grey_icon_background);
                                    holder.initialsView.setVisibility(View.VISIBLE);
                                    holder.initialsView.bringToFront();
                                    // Returning false lets Glide go on with its own failure
                                    // handling for the target.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                 DataSource dataSource, boolean isFirstResource)
                                {
                                    // Returning false leaves the loaded drawable to be set on the
                                    // image view as usual.
                                    return false;
                                }
                            }).setImageView(holder.avatarView));
                }
                else
                {
                    holder.avatarView.setImageResource(R.drawable.gravitar_default);
                }
                // Initials are hidden while the picture loads; the failure callback above shows
                // them again.
                holder.initialsView.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            // The list passed here is non-empty, so removeDuplicates returns a list and not null.
            // Its size is the count shown: three participants, one of them containing the user's
            // id, show "2".
            final ArrayList<String> nameList = removeDuplicates(holder.chat.getParticipants());
            final String sParticipants = nameList.size() + "";
            holder.initialsView.setText(sParticipants);
            holder.avatarView.setImageResource(R.drawable.gray_circle);
            holder.initialsView.setVisibility(View.VISIBLE);
            holder.initialsView.bringToFront();
        }

        // The listener reads holder.chat at tap time, so a recycled holder reports the
        // conversation it is bound to at that moment.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != listener)
                {
                    // Notify the listener that an item has been selected.
                    listener.onConversationSelected(holder.chat);
                }
            }
        });

        // bind calls executePendingBindings, so the layout shows this conversation right away
        // instead of on a later frame.
        holder.bind(conversation);
    }

    @Override
    public ChatAndSmsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        // attachToRoot is false because RecyclerView attaches the row itself.
        final ItemChatandsmsBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                R.layout.item_chatandsms, parent, false);
        return new ChatAndSmsViewHolder(binding);
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as zero rows.
        return conversations != null ? conversations.size() : 0;
    }

    /**
     * Holds the data binding plus references to the initials and avatar views, looked up once when
     * the holder is created.
     */
    public static class ChatAndSmsViewHolder extends RecyclerView.ViewHolder
    {

        private final View itemView;
        private final TextView initialsView;
        private final CircleImageView avatarView;
        private final ItemChatandsmsBinding binding;
        /**
         * The conversation last bound to this holder; the click listener reads it.
         */
        private Conversation chat;

        public void bind(Conversation conversation)
        {
            binding.setConversation(conversation);
            binding.executePendingBindings();
        }

        private ChatAndSmsViewHolder(ItemChatandsmsBinding binding)
        {
            super(binding.getRoot());
            this.itemView = binding.getRoot();
            this.binding = binding;

            initialsView = itemView.findViewById(R.id.contact_item_image_initials);
            avatarView = itemView.findViewById(R.id.contact_item_circle_image);

        }
    }
}
