/*
 * Holds a contact detail row's views as final fields and leaves the binding to a concrete
 * subclass. The fields are filled once, in constructor argument order. Two variables, mListener
 * and mPresence, are filled by the subclass through setActions and setItem.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.chat.ContactDetailsFragment.ContactActions;
import app.data.convert.UiState;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Base of the contact detail row binding (item_contact_details): the mapped views, in the order
 * PresenceRowBinding passes them (statusAvatar is the row root that takes the action tap, like
 * PresenceCardBinding's callRowLayout), and the variables that PresenceRowBinding reads.
 */
public abstract class BaseRowBinding extends ViewDataBinding {

    public final ImageView presenceIconLeft;
    public final ImageView presenceIconRight;
    public final ImageView presenceIconTop;
    public final ImageView presenceIconBottom;
    public final LinearLayout avatarImage;
    public final CircleImageView callRowLayout;
    public final RelativeLayout statusAvatar;
    public final CircleImageView nameText;
    public final TextView detailText;
    public final TextView actionIcon;
    public final ImageView badgeImage;
    public final CircleImageView videoIcon;
    /**
     * Protected so the subclass can store it in setActions and read it when binding.
     */
    protected ContactActions mListener;
    /**
     * The row's presence state, stored by the subclass's setItem.
     */
    protected UiState mPresence;

    /**
     * Each parameter is stored in the field of the same name, so callers must pass the views in
     * exactly this order. count goes straight to ViewDataBinding as the number of observed local
     * fields.
     */
    protected BaseRowBinding(final Object obj, final View view, final int count, final ImageView presenceIconLeft, final ImageView presenceIconRight, final ImageView presenceIconTop, final ImageView presenceIconBottom, final LinearLayout avatarImage, final CircleImageView callRowLayout, final RelativeLayout statusAvatar, final CircleImageView nameText, final TextView detailText, final TextView actionIcon, final ImageView badgeImage, final CircleImageView videoIcon) {
        super(obj, view, count);
        this.presenceIconLeft = presenceIconLeft;
        this.presenceIconRight = presenceIconRight;
        this.presenceIconTop = presenceIconTop;
        this.presenceIconBottom = presenceIconBottom;
        this.avatarImage = avatarImage;
        this.callRowLayout = callRowLayout;
        this.statusAvatar = statusAvatar;
        this.nameText = nameText;
        this.detailText = detailText;
        this.actionIcon = actionIcon;
        this.badgeImage = badgeImage;
        this.videoIcon = videoIcon;
    }

    /**
     * Abstract, so each subclass decides how a new value is stored and rebound.
     */
    public abstract void setActions(final ContactActions listener);

    public abstract void setItem(final UiState presence);
}
