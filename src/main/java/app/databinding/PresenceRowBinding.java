/*
 * Binds a contact-presence row: it copies two texts, an icon resource, a status colour and
 * visibility flags from a UiState onto the base class's views and one extra LinearLayout, and
 * sends taps on three views to a ContactActions listener. setItem and setActions store a variable,
 * mark a bit in mDirtyFlags under the lock and request a rebind; executeBindings takes and clears
 * those bits, then rewrites views when 0x1 or 0x4 is set. Click ids 1, 2 and 3 reach handleClick
 * through ClickHandler instances, where mListener and mPresence are read at tap time.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import app.callback.ClickHandler;
import app.chat.ContactDetailsFragment.ContactActions;
import app.data.convert.UiState;

import com.redcloud.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class PresenceRowBinding extends BaseRowBinding implements ClickHandler.ClickCallback {

    /**
     * No included layouts, so the include table handed to mapBindings is null.
     */
    private static final SparseIntArray sIncludes = null;

    /**
     * Slot 9 of the mapped views, kept here rather than passed to the base; it carries the id 2
     * handler and shares the top icon's visibility.
     */
    private final LinearLayout mCallRow;
    /**
     * Id 2 handler on mCallRow; a tap dials the alias.
     */
    private final View.OnClickListener mCallClickListener;
    /**
     * Id 1 handler on statusAvatar, set through setOnClick with the item's clickable flag; a tap
     * runs the action-type dispatch.
     */
    private final View.OnClickListener mMessageClickListener;
    /**
     * Id 3 handler on avatarImage; a tap opens a chat with the alias.
     */
    private final View.OnClickListener mDetailClickListener;
    // 0x1: presence changed, 0x2: listener changed, 0x4: full rebind
    private long mDirtyFlags = -1L;

    /**
     * Maps 13 views from the inflated tree into an array indexed by layout id for the private
     * constructor.
     */
    public PresenceRowBinding(final DataBindingComponent component, final View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 13, null, sIncludes));
    }

    @Override
    public final void handleClick(final int action, final View view) {
        switch (action) {
            case 1:
                if (mPresence != null) {

                    // Action types 1 to 4 choose e-mail, address, website or edit.
                    // Any other value, including 0, asks to delete the contact.
                    final int actionType = mPresence.getActionType();
                    // Checked in each branch, so with no listener every action type does nothing.
                    final boolean hasListener = mListener != null;

                    if (actionType == 1) {
                        if (hasListener) mListener.sendEmail(mPresence.getAlias());
                    } else if (actionType == 2) {
                        if (hasListener) mListener.openMap(mPresence.getAlias());
                    } else if (actionType == 3) {
                        if (hasListener) mListener.openWebsite(mPresence.getAlias());
                    } else if (actionType == 4) {
                        if (hasListener) mListener.editContact();
                    } else {

                        if (hasListener) mListener.showDeleteDialog();
                    }
                }
                break;
            case 2:
                if ((mListener != null) && (mPresence != null)) {
                    // Passes the same alias string that the row shows in actionIcon.
                    mListener.dialNumber(mPresence.getAlias());
                }
                break;
            case 3:
                if ((mListener != null) && (mPresence != null)) {
                    mListener.openChat(mPresence.getAlias());
                }
                break;
        }
    }

    @Override
    protected void executeBindings() {
        // Snapshot and clear under the lock, so bits set by a setter during this pass trigger
        // their own later rebind; branch bits ORed into the local copy never reach the field.
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        // With a null item every flag stays false, so views turn invisible or gone, texts become
        // null and the badge resource is 0; state stays 0, so the colour still comes out green.
        UiState presence = mPresence;
        String alias = null;
        String subtitle = null;
        int resourceID = 0;
        boolean clickable = false;
        int state = 0;
        boolean isGreen = false;
        int callRowVisibility = 0;
        int presenceIconLeftVisibility = 0;
        int videoVisibility = 0;
        int presenceIconTopVisibility = 0;
        int badgeVisibility = 0;
        int statusAvatarVisibility = 0;
        int presenceIconBottomVisibility = 0;
        int presenceIconRightVisibility = 0;
        int nameVisibility = 0;
        // Runs when the item changed (1) or a full rebind was asked for (4); setActions alone (2)
        // skips it.
        if ((dirtyFlags & 5L) != 0L) {
            boolean avatarVisible = false;
            boolean leftVisible = false;
            boolean videoVisible = false;
            boolean topVisible = false;
            boolean badgeVisible = false;
            boolean statusVisible = false;
            boolean bottomVisible = false;
            boolean rightVisible = false;
            boolean nameVisible = false;
            if (presence != null) {
                alias = presence.getAlias();
                resourceID = presence.getIconResource();
                avatarVisible = presence.isAvatarVisible();
                clickable = presence.isClickable();
                subtitle = presence.getSubtitle();
                leftVisible = presence.isLeftIconVisible();
                state = presence.getPresenceState();
                videoVisible = presence.isVideoVisible();
                topVisible = presence.isTopIconVisible();
                badgeVisible = presence.isIconVisible();
                statusVisible = presence.isActionVisible();
                bottomVisible = presence.isBottomIconVisible();
                rightVisible = presence.isRightIconVisible();
                nameVisible = presence.isPresenceVisible();
            }

            if ((dirtyFlags & 5L) != 0L) {
                dirtyFlags |= avatarVisible ? 256L : 128L;
            }
            if ((dirtyFlags & 5L) != 0L) {
                dirtyFlags |= leftVisible ? 262144L : 131072L;
            }
            if ((dirtyFlags & 5L) != 0L) {
                dirtyFlags |= videoVisible ? 4096L : 2048L;
            }
            if ((dirtyFlags & 5L) != 0L) {
                dirtyFlags |= topVisible ? 67108864L : 33554432L;
            }
            if ((dirtyFlags & 5L) != 0L) {
                dirtyFlags |= badgeVisible ? 64L : 32L;
            }
            if ((dirtyFlags & 5L) != 0L) {
                dirtyFlags |= statusVisible ? 16777216L : 8388608L;
            }
            if ((dirtyFlags & 5L) != 0L) {
                dirtyFlags |= bottomVisible ? 16L : 8L;
            }
            if ((dirtyFlags & 5L) != 0L) {
                dirtyFlags |= rightVisible ? 16384L : 8192L;
            }
            if ((dirtyFlags & 5L) != 0L) {
                dirtyFlags |= nameVisible ? 1024L : 512L;
            }

            // The top icon, status avatar and bottom icon collapse; the others keep their space.
            callRowVisibility = avatarVisible ? View.VISIBLE : View.INVISIBLE;
            presenceIconLeftVisibility = leftVisible ? View.VISIBLE : View.INVISIBLE;
            // State 0 is the only green state.
            isGreen = state == 0;
            videoVisibility = videoVisible ? View.VISIBLE : View.INVISIBLE;
            presenceIconTopVisibility = topVisible ? View.VISIBLE : View.GONE;
            badgeVisibility = badgeVisible ? View.VISIBLE : View.INVISIBLE;
            statusAvatarVisibility = statusVisible ? View.VISIBLE : View.GONE;
            presenceIconBottomVisibility = bottomVisible ? View.VISIBLE : View.GONE;
            presenceIconRightVisibility = rightVisible ? View.VISIBLE : View.INVISIBLE;
            nameVisibility = nameVisible ? View.VISIBLE : View.INVISIBLE;

            if ((dirtyFlags & 5L) != 0L) {
                // 32768 marks not green and opens the black check below.
                dirtyFlags |= isGreen ? 65536L : 32768L;
            }
        }

        // presence color: green for state 0, black for state 1, red for state 2
        boolean isBlack = false;
        if ((dirtyFlags & 32768L) != 0L) {
            if (presence != null) {
                // Re-reads a state that the block above already loaded whenever this bit is set.
                state = presence.getPresenceState();
            }
            // State 1 means black; 2097152 marks neither green nor black and opens the red check.
            isBlack = state == 1;
            if ((dirtyFlags & 32768L) != 0L) {
                dirtyFlags |= isBlack ? 4194304L : 2097152L;
            }
        }
        int presenceColor = 0;
        if ((dirtyFlags & 2097152L) != 0L) {
            final boolean isRed = state == 2;
            if ((dirtyFlags & 2097152L) != 0L) {
                dirtyFlags |= isRed ? 1048576L : 524288L;
            }
            // Colours come from nameText's resources; any state other than 0, 1 or 2, for example
            // 5, leaves the literal 4 as the colour integer.
            presenceColor = isRed ? ViewDataBinding.getColorFromResource(nameText, R.color.presence_red) : 4;
        }
        // Steps run in order and later ones overwrite. Trace for state 2: not green sets 32768,
        // not black sets 2097152, isRed gives red, then this step and the green step change
        // nothing. For state 0 the else here resets to 0 and the green step sets green.
        if ((dirtyFlags & 32768L) != 0L) {
            if (isBlack) {
                presenceColor = ViewDataBinding.getColorFromResource(nameText, R.color.presence_black);
            }
        } else {
            presenceColor = 0;
        }
        // If the item did not change the colour ends as 0, but it is not applied, because the
        // writes below need the same bits.
        if ((dirtyFlags & 5L) != 0L) {
            if (isGreen) {
                presenceColor = ViewDataBinding.getColorFromResource(nameText, R.color.presence_green);
            }
        } else {
            presenceColor = 0;
        }

        // Every item-driven view is rewritten on each change, not only those whose value differs.
        if ((dirtyFlags & 5L) != 0L) {
            this.presenceIconLeft.setVisibility(presenceIconLeftVisibility);
            this.presenceIconRight.setVisibility(presenceIconRightVisibility);
            this.presenceIconTop.setVisibility(presenceIconTopVisibility);
            this.presenceIconBottom.setVisibility(presenceIconBottomVisibility);
            // avatarImage takes the bottom icon's visibility, so both collapse together.
            this.avatarImage.setVisibility(presenceIconBottomVisibility);
            this.callRowLayout.setVisibility(callRowVisibility);
            this.statusAvatar.setVisibility(statusAvatarVisibility);
            // setOnClick attaches the id 1 handler and sets clickable, so a non-clickable item
            // leaves statusAvatar ignoring taps.
            ViewBindingAdapter.setOnClick(this.statusAvatar, mMessageClickListener, clickable);
            // nameText receives the status colour as a solid ColorDrawable.
            ImageViewBindingAdapter.setImageDrawable(nameText, Converters.convertColorToDrawable(presenceColor));
            nameText.setVisibility(nameVisibility);
            // The subtitle goes to detailText and the alias to actionIcon.
            TextViewBindingAdapter.setText(this.detailText, subtitle);
            TextViewBindingAdapter.setText(this.actionIcon, alias);
            // badgeImage shows the item's icon resource; a resource of 0 leaves it with no image.
            this.badgeImage.setImageResource(resourceID);
            this.badgeImage.setVisibility(badgeVisibility);
            videoIcon.setVisibility(videoVisibility);
            // mCallRow shares the top icon's visibility and collapses with it.
            mCallRow.setVisibility(presenceIconTopVisibility);
        }
        // Click listeners are attached only on a full rebind, which invalidateAll sets at
        // construction. They do not need resetting because each handler reads mListener when
        // clicked.
        if ((dirtyFlags & 4L) != 0L) {
            this.avatarImage.setOnClickListener(mDetailClickListener);
            mCallRow.setOnClickListener(mCallClickListener);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any dirty bit remains; the check takes the same lock the setters use.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setActions(final ContactActions listener) {
        // Stored at once so taps see it immediately; no branch in executeBindings tests bit 2, so
        // the rebind this requests rewrites no view.
        mListener = listener;
        synchronized (this) {
            mDirtyFlags |= 2;
        }
        // Same id 4 that setVariable routes to this setter.
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void setItem(final UiState presence) {
        // Bit 1 lies in mask 5, so the next pass rewrites all item-driven views from this value.
        mPresence = presence;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }


    @Override
    public void invalidateAll() {
        // Overwrites pending bits with 4 alone; 4 also lies in mask 5, so one pass binds the item
        // views and attaches the avatarImage and mCallRow listeners.
        synchronized (this) {
            mDirtyFlags = 4;
        }
        requestRebind();
    }

    private PresenceRowBinding(final DataBindingComponent component, final View view, final Object[] objects) {
        // The base constructor's parameter list fixes this slot order; slot 11 is the LinearLayout
        // passed to the base, while slot 9 is kept here as mCallRow.
        super(component, view, 0, (ImageView) objects[7], (ImageView) objects[5], (ImageView) objects[10], (ImageView) objects[12], (LinearLayout) objects[11], (CircleImageView) objects[4], (RelativeLayout) objects[0], (CircleImageView) objects[6], (TextView) objects[8], (TextView) objects[3], (ImageView) objects[2], (CircleImageView) objects[1]);
        // Clears the tags that mapBindings used to locate each view.
        this.presenceIconLeft.setTag(null);
        this.presenceIconRight.setTag(null);
        this.presenceIconTop.setTag(null);
        this.presenceIconBottom.setTag(null);
        this.avatarImage.setTag(null);
        this.callRowLayout.setTag(null);
        this.statusAvatar.setTag(null);
        nameText.setTag(null);
        this.detailText.setTag(null);
        this.actionIcon.setTag(null);
        this.badgeImage.setTag(null);
        videoIcon.setTag(null);
        mCallRow = (LinearLayout) objects[9];
        mCallRow.setTag(null);
        // Tags the root view with this binding so the binding can be found from the view.
        super.setRootTag(view);
        // These ids are the case numbers handleClick switches on; swapping them changes which
        // action a view triggers.
        mCallClickListener = new ClickHandler(this, 2);
        mMessageClickListener = new ClickHandler(this, 1);
        mDetailClickListener = new ClickHandler(this, 3);
        // Comes after the listeners are created, because the first full pass attaches
        // mCallClickListener and mDetailClickListener.
        invalidateAll();
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Id 4 routes to setActions and id 6 to setItem; other ids return false so callers can
        // tell the variable is not used here. A value of the wrong type throws ClassCastException.
        if (variableId == 4) {
            setActions((ContactActions) variable);
        } else if (variableId == 6) {
            setItem((UiState) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }
}
