/*
 * Binds one inbox row from a Conversation. setConversation stores it and schedules a rebind.
 * executeBindings passes the conversation's getters, together with the eight tagged views, to
 * Conversation's static binders. The participants feed both avatar views along with the address
 * kind, and both indicator views along with the known-contact flag.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import app.data.convert.Conversation;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of an inbox row (item_chatandsms, views tagged binding_1 to binding_8): the presence
 * ring and group avatar, the chat indicators, the title, the last message (bold while unread),
 * its time and its direction.
 */
public class ItemChatandsmsBinding extends ItemBinding {

    public final CircleImageView presenceRing;
    public final ImageView groupAvatar;
    public final ImageView chatIndicator;
    public final CircleImageView chatIndicatorCircle;
    public final TextView titleText;
    public final TextView messageText;
    public final TextView timeText;
    public final ImageView directionIcon;
    private Conversation mConversation;

    public ItemChatandsmsBinding(DataBindingComponent component, View root) {
        // Nine entries: index 0 is not kept; 1 to 8 are the tagged views in binding order.
        this(component, root, mapBindings(component, root, 9, null, null));
    }

    private ItemChatandsmsBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root);
        presenceRing = (CircleImageView) views[1];
        groupAvatar = (ImageView) views[2];
        chatIndicator = (ImageView) views[3];
        chatIndicatorCircle = (CircleImageView) views[4];
        titleText = (TextView) views[5];
        messageText = (TextView) views[6];
        timeText = (TextView) views[7];
        directionIcon = (ImageView) views[8];
        for (Object view : views) ((View) view).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
        Conversation c = mConversation;
        // A null conversation leaves the row's previous content in place.
        if (c == null) return;
        Conversation.setAvatarColor(presenceRing, c.getParticipants(), c.getAddressKind());
        Conversation.setAvatarVisibility(groupAvatar, c.getParticipants(), c.getAddressKind());
        Conversation.setIndicatorVisibility(chatIndicator, c.getParticipants(), c.isContactKnown());
        Conversation.setCircleIndicatorVisibility(chatIndicatorCircle, c.getParticipants(), c.isContactKnown());
        // The title binder receives the participants, contact, remote, session name and last
        // status together.
        Conversation.bindTitle(titleText, c.getParticipants(), c.contact, c.getRemote(), c.getSessionName(), c.getLastStatus());
        // The last status is passed with the last message, since the text's weight depends on it.
        Conversation.bindStatusText(messageText, c.getLastMessage(), c.getLastStatus());
        Conversation.setRelativeTime(timeText, c.getLastTimestamp());
        // The flag is inverted before it reaches the binder, so a conversation whose isOwnAddress
        // is true passes false.
        Conversation.setCallDirectionIcon(directionIcon, !c.isOwnAddress());
    }
}
