/*
 * Declares the shared shape of a contact-presence binding: eleven final view fields filled by the
 * constructor, plus a ContactActions listener and a UiState that subclasses receive through the
 * two abstract setters. PresenceCardBinding is one such subclass; it fills these views from its
 * mapped layout and sends taps to the listener.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.chat.ContactDetailsBottomSheet.ContactActions;
import app.data.convert.UiState;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class AbstractPresenceBinding extends ViewDataBinding {

    public final ImageView presenceIconLeft;
    public final ImageView presenceIconRight;
    public final ImageView presenceIconTop;
    public final ImageView presenceIconBottom;
    public final CircleImageView avatarImage;
    public final RelativeLayout callRowLayout;
    public final CircleImageView statusAvatar;
    public final TextView nameText;
    public final TextView detailText;
    public final ImageView actionIcon;
    public final CircleImageView badgeImage;
    /**
     * Target for click actions; it stays null until a setter assigns it, so click code has to
     * check it before calling.
     */
    protected ContactActions mListener;
    /**
     * Single source for the text, icon, colour and visibility that subclasses push onto the views.
     */
    protected UiState mPresence;

    /**
     * Argument order decides which view lands in which field; a subclass must cast its mapped
     * views in exactly this order.
     */
    protected AbstractPresenceBinding(final Object obj, final View view, final int count, final ImageView presenceIconLeft, final ImageView presenceIconRight, final ImageView presenceIconTop, final ImageView presenceIconBottom, final CircleImageView avatarImage, final RelativeLayout callRowLayout, final CircleImageView statusAvatar, final TextView nameText, final TextView detailText, final ImageView actionIcon, final CircleImageView badgeImage) {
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
    }

    public abstract void setListener(final ContactActions listener);

    public abstract void setPresence(final UiState presence);
}
