package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.data.convert.Conversation;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of an inbox row (item_chatandsms): title, last message, time, direction and presence of
 * one conversation, drawn through Conversation's view helpers.
 */
public class ItemChatandsmsBinding extends ViewDataBinding {

    public final CircleImageView presenceImage;
    public final TextView titleText;
    public final TextView messageText;
    public final TextView timeText;
    public final ImageView directionIcon;
    public final ImageView statusIcon;
    private Conversation mConversation;
    private boolean mDirty;

    public ItemChatandsmsBinding(final DataBindingComponent component, final View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 7, null, null));
    }

    private ItemChatandsmsBinding(final DataBindingComponent component, final View root, final Object[] views) {
        super(component, root, 0);
        presenceImage = (CircleImageView) views[1];
        titleText = (TextView) views[2];
        messageText = (TextView) views[3];
        timeText = (TextView) views[4];
        directionIcon = (ImageView) views[5];
        statusIcon = (ImageView) views[6];
        for (Object view : views) {
            ((View) view).setTag(null);
        }
        setRootTag(root);
        invalidateAll();
    }

    public void setConversation(final Conversation conversation) {
        mConversation = conversation;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirty = false;
        }
        final Conversation chat = mConversation;
        if (chat == null) {
            return;
        }
        Conversation.setAvatarColor(presenceImage, chat.getParticipants(), chat.getAddressKind());
        Conversation.bindTitle(titleText, chat.getParticipants(), chat.contact, chat.getRemote(), chat.getSessionName(), chat.getLastStatus());
        Conversation.bindStatusText(messageText, chat.getLastMessage(), chat.getLastStatus());
        Conversation.setRelativeTime(timeText, chat.getLastTimestamp());
        // The last message came in unless the user sent it.
        Conversation.setCallDirectionIcon(directionIcon, !chat.isOwnAddress());
        Conversation.setIndicatorVisibility(statusIcon, chat.getParticipants(), chat.isContactKnown());
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }
}
