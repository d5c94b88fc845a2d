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
 * Base of the contact detail row binding (item_contact_details): the mapped views, with the
 * presence dot in nameText and the two texts in detailText and actionIcon, and the variables that
 * PresenceRowBinding reads.
 */
public abstract class BaseRowBinding extends ViewDataBinding {

    public final ImageView presenceIconLeft;
    public final ImageView presenceIconRight;
    public final ImageView presenceIconTop;
    public final ImageView presenceIconBottom;
    public final LinearLayout videoIcon;
    public final CircleImageView avatarImage;
    public final RelativeLayout callRowLayout;
    public final CircleImageView statusAvatar;
    public final TextView actionIcon;
    public final TextView detailText;
    public final ImageView nameText;
    public final CircleImageView badgeImage;
    protected ContactActions mListener;
    protected UiState mPresence;

    protected BaseRowBinding(final Object obj, final View view, final int count, final ImageView presenceIconLeft,
                             final ImageView presenceIconRight, final ImageView presenceIconTop, final ImageView presenceIconBottom,
                             final LinearLayout videoIcon, final CircleImageView avatarImage, final RelativeLayout callRowLayout,
                             final CircleImageView statusAvatar, final TextView actionIcon, final TextView detailText,
                             final ImageView nameText, final CircleImageView badgeImage) {
        super(obj, view, count);
        this.presenceIconLeft = presenceIconLeft;
        this.presenceIconRight = presenceIconRight;
        this.presenceIconTop = presenceIconTop;
        this.presenceIconBottom = presenceIconBottom;
        this.videoIcon = videoIcon;
        this.avatarImage = avatarImage;
        this.callRowLayout = callRowLayout;
        this.statusAvatar = statusAvatar;
        this.actionIcon = actionIcon;
        this.detailText = detailText;
        this.nameText = nameText;
        this.badgeImage = badgeImage;
    }

    public abstract void setActions(final ContactActions listener);

    public abstract void setItem(final UiState presence);
}
