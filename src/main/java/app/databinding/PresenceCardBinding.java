/*
 * Binds a contact-presence card: it copies two texts, an icon, a status colour and nine visibility
 * flags from a UiState onto eleven views, and routes taps on three of them to a ContactActions
 * listener. The setters store a variable, set a bit in mDirtyFlags under the object lock and call
 * requestRebind; executeBindings later takes and clears those bits and updates only the views they
 * ask for. Each tap goes through a ClickHandler carrying an id, which calls handleClick, where
 * mListener and mPresence are read at tap time. The constructor ends with invalidateAll so the
 * first pass binds everything and attaches the fixed listeners.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import app.callback.ClickHandler;
import app.chat.ContactDetailsBottomSheet.ContactActions;
import app.data.convert.UiState;

import com.redcloud.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class PresenceCardBinding extends AbstractPresenceBinding implements ClickHandler.ClickCallback {

    /**
     * Null because the layout includes no other binding layouts; mapBindings receives it as the
     * include table.
     */
    private static final SparseIntArray sIncludes = null;

    /**
     * Id 1 handler, attached to callRowLayout together with the presence's clickable flag; a tap
     * runs the action-type dispatch in handleClick.
     */
    private final View.OnClickListener mCallClickListener;
    /**
     * Id 3 handler on presenceIconBottom; a tap opens a chat with the presence alias.
     */
    private final View.OnClickListener mMessageClickListener;
    /**
     * Id 2 handler on presenceIconTop; a tap starts a call to the presence alias.
     */
    private final View.OnClickListener mDetailClickListener;
    // 0x1: presence changed, 0x2: listener changed, 0x4: full rebind
    private long mDirtyFlags = -1L;

    /**
     * mapBindings walks the inflated tree and returns an array of 11 views indexed by the ids the
     * layout assigned; the private constructor casts each slot to its field.
     */
    public PresenceCardBinding(final DataBindingComponent component, final View view) {
        this(component, view, ViewDataBinding.mapBindings(component, view, 11, null, PresenceCardBinding.sIncludes));
    }

    /**
     * Called by each ClickHandler with its id. Nothing happens without a presence, ids 2 and 3
     * also need a listener, and ids outside 1 to 3 are ignored.
     */
    @Override
    public final void handleClick(final int action, final View view) {
        switch (action) {
            case 1:
                if (mPresence != null) {
                    // Read at tap time, so a tap follows the UiState last given to setPresence
                    // even if no rebind has run since.
                    final int actionType = mPresence.getActionType();
                    final boolean hasListener = mListener != null;
                    // Types 1 to 4 choose e-mail, address, website or edit. Any
                    // other type asks to delete the contact, and only if a listener is set.
                    if (actionType == 1) {
                        if (hasListener) {
                            mListener.sendEmail(mPresence.getAlias());
                        }
                    } else if (actionType == 2) {
                        if (hasListener) {
                            mListener.openMap(mPresence.getAlias());
                        }
                    } else if (actionType == 3) {
                        if (hasListener) {
                            mListener.openWebsite(mPresence.getAlias());
                        }
                    } else if (actionType == 4) {
                        if (hasListener) {
                            mListener.editContact();
                        }
                    } else if (hasListener) {
                        mListener.promptDelete();
                    }
                }
                break;
            case 2:
                if (mListener != null && mPresence != null) {
                    mListener.startCall(mPresence.getAlias());
                    break;
                }
                break;
            case 3:
                if (mListener != null && mPresence != null) {
                    mListener.openChat(mPresence.getAlias());
                    break;
                }
                break;
        }
    }

    @Override
    protected void executeBindings() {
        // The local copy shadows the field: it is taken and the field cleared under the lock, so a
        // setter running during this pass sets a fresh bit and gets its own rebind. Branch bits
        // ORed in below change only this copy.
        long mDirtyFlags;
        synchronized (this) {
            mDirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        // With a null presence every flag stays false, so the views turn invisible or gone, texts
        // become null and the icon resource is 0; state stays 0, so the status colour still comes
        // out green.
        final UiState presence = this.mPresence;
        String alias = null;
        String subtitle = null;
        int iconResource = 0;
        boolean clickable = false;
        int state = 0;
        boolean isGreen = false;
        int avatarVisibility = 0;
        int presenceIconLeftVisibility = 0;
        int badgeVisibility = 0;
        int presenceIconTopVisibility = 0;
        int actionIconVisibility = 0;
        int callRowVisibility = 0;
        int presenceIconBottomVisibility = 0;
        int presenceIconRightVisibility = 0;
        int statusVisibility = 0;
        // 0x5 covers a presence change (0x1) and a full rebind (0x4); the listener bit 0x2 alone
        // skips this block.
        if ((mDirtyFlags & 0x5L) != 0x0L) {
            boolean avatarVisible = false;
            boolean leftVisible = false;
            boolean videoVisible = false;
            boolean topVisible = false;
            boolean iconVisible = false;
            boolean actionVisible = false;
            boolean bottomVisible = false;
            boolean rightVisible = false;
            boolean presenceVisible = false;
            if (presence != null) {
                alias = presence.getAlias();
                iconResource = presence.getIconResource();
                avatarVisible = presence.isAvatarVisible();
                clickable = presence.isClickable();
                subtitle = presence.getSubtitle();
                leftVisible = presence.isLeftIconVisible();
                state = presence.getPresenceState();
                videoVisible = presence.isVideoVisible();
                topVisible = presence.isTopIconVisible();
                iconVisible = presence.isIconVisible();
                actionVisible = presence.isActionVisible();
                bottomVisible = presence.isBottomIconVisible();
                rightVisible = presence.isRightIconVisible();
                presenceVisible = presence.isPresenceVisible();
            }
            if ((mDirtyFlags & 0x5L) != 0x0L) {
                // These bits record which branch was taken in the local copy; only the colour bits
                // set at the end of this block and below steer later steps.
                mDirtyFlags |= avatarVisible ? 64L : 32L;
            }
            if ((mDirtyFlags & 0x5L) != 0x0L) {
                mDirtyFlags |= leftVisible ? 1048576L : 524288L;
            }
            if ((mDirtyFlags & 0x5L) != 0x0L) {
                mDirtyFlags |= videoVisible ? 16384L : 8192L;
            }
            if ((mDirtyFlags & 0x5L) != 0x0L) {
                mDirtyFlags |= topVisible ? 4096L : 2048L;
            }
            if ((mDirtyFlags & 0x5L) != 0x0L) {
                mDirtyFlags |= iconVisible ? 16L : 8L;
            }
            if ((mDirtyFlags & 0x5L) != 0x0L) {
                mDirtyFlags |= actionVisible ? 67108864L : 33554432L;
            }
            if ((mDirtyFlags & 0x5L) != 0x0L) {
                mDirtyFlags |= bottomVisible ? 256L : 128L;
            }
            if ((mDirtyFlags & 0x5L) != 0x0L) {
                mDirtyFlags |= rightVisible ? 65536L : 32768L;
            }
            if ((mDirtyFlags & 0x5L) != 0x0L) {
                mDirtyFlags |= presenceVisible ? 1024L : 512L;
            }
            // Only the call row collapses; the other views keep their layout space.
            avatarVisibility = avatarVisible ? View.VISIBLE : View.INVISIBLE;
            presenceIconLeftVisibility = leftVisible ? View.VISIBLE : View.INVISIBLE;
            // State 0 is the only green state; isGreen feeds both the 0x20000 bit and the final
            // colour step.
            isGreen = state == 0;
            badgeVisibility = videoVisible ? View.VISIBLE : View.INVISIBLE;
            presenceIconTopVisibility = topVisible ? View.VISIBLE : View.INVISIBLE;
            actionIconVisibility = iconVisible ? View.VISIBLE : View.INVISIBLE;
            callRowVisibility = actionVisible ? View.VISIBLE : View.GONE;
            presenceIconBottomVisibility = bottomVisible ? View.VISIBLE : View.INVISIBLE;
            presenceIconRightVisibility = rightVisible ? View.VISIBLE : View.INVISIBLE;
            statusVisibility = presenceVisible ? View.VISIBLE : View.INVISIBLE;
            if ((mDirtyFlags & 0x5L) != 0x0L) {
                // 0x20000 marks not green and opens the black check; 0x40000 marks green.
                mDirtyFlags |= isGreen ? 0x40000L : 0x20000L;
            }
        }

        // presence color: green for state 0, black for state 1, red for state 2
        boolean isBlack = false;
        if ((mDirtyFlags & 0x20000L) != 0x0L) {
            if (presence != null) {
                // Re-reads a state that the block above already loaded whenever this bit is set.
                state = presence.getPresenceState();
            }
            // State 1 means black; 0x800000 marks neither green nor black and opens the red check.
            isBlack = state == 1;
            if ((mDirtyFlags & 0x20000L) != 0x0L) {
                mDirtyFlags |= isBlack ? 0x1000000L : 0x800000L;
            }
        }
        int presenceColor = 0;
        if ((mDirtyFlags & 0x800000L) != 0x0L) {
            final boolean isRed = state == 2;
            if ((mDirtyFlags & 0x800000L) != 0x0L) {
                mDirtyFlags |= isRed ? 4194304L : 2097152L;
            }
            // The colour is read from statusAvatar's resources; any other state, for example 3,
            // leaves the literal 4 as the colour integer, passed on unchanged.
            presenceColor = isRed ? ViewDataBinding.getColorFromResource(this.statusAvatar, R.color.presence_red) : 4;
        }
        // Later steps overwrite earlier ones. Trace for state 1: not green sets 0x20000, isBlack
        // sets 0x1000000, the red block is skipped so presenceColor stays 0, this step sets black
        // and the green step leaves it. For state 0 the else here resets to 0 and the next step
        // sets green.
        if ((mDirtyFlags & 0x20000L) != 0x0L) {
            if (isBlack) {
                presenceColor = ViewDataBinding.getColorFromResource(this.statusAvatar, R.color.presence_black);
            }
        }
        else {
            presenceColor = 0;
        }
        // When the presence did not change the colour ends as 0, but it is then not applied,
        // because the view writes below need the same 0x5 bits.
        if ((mDirtyFlags & 0x5L) != 0x0L) {
            if (isGreen) {
                presenceColor = ViewDataBinding.getColorFromResource(this.statusAvatar, R.color.presence_green);
            }
        }
        else {
            presenceColor = 0;
        }
        // All presence-driven views are written together, so every presence change rewrites each
        // of them, not just those whose value differs.
        if ((mDirtyFlags & 0x5L) != 0x0L) {
            this.presenceIconLeft.setVisibility(presenceIconLeftVisibility);
            this.presenceIconRight.setVisibility(presenceIconRightVisibility);
            this.presenceIconTop.setVisibility(presenceIconTopVisibility);
            this.presenceIconBottom.setVisibility(presenceIconBottomVisibility);
            this.avatarImage.setVisibility(avatarVisibility);
            this.callRowLayout.setVisibility(callRowVisibility);
            // setOnClick attaches the id 1 handler and sets clickable from the presence, so a
            // non-clickable presence leaves callRowLayout ignoring taps while the handler stays
            // attached.
            ViewBindingAdapter.setOnClick(this.callRowLayout, this.mCallClickListener, clickable);
            // The status colour is wrapped in a solid ColorDrawable for statusAvatar.
            ImageViewBindingAdapter.setImageDrawable(this.statusAvatar, Converters.convertColorToDrawable(presenceColor));
            this.statusAvatar.setVisibility(statusVisibility);
            // The subtitle goes to nameText and the alias to detailText.
            TextViewBindingAdapter.setText(this.nameText, subtitle);
            TextViewBindingAdapter.setText(this.detailText, alias);
            this.actionIcon.setImageResource(iconResource);
            this.actionIcon.setVisibility(actionIconVisibility);
            this.badgeImage.setVisibility(badgeVisibility);
        }
        // Bit 0x4 comes from invalidateAll, which the constructor calls; these listeners need no
        // rebind when the listener changes, since handleClick reads mListener at tap time.
        if ((mDirtyFlags & 0x4L) != 0x0L) {
            this.presenceIconTop.setOnClickListener(this.mDetailClickListener);
            this.presenceIconBottom.setOnClickListener(this.mMessageClickListener);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any dirty bit remains, meaning a setter or invalidateAll has run since
        // executeBindings last cleared the field.
        synchronized (this) {
            if (mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void setListener(final ContactActions listener) {
        // Stored before the lock, so a tap handled after this line already sees the new listener.
        // No branch in executeBindings tests bit 0x2, so the rebind this schedules rewrites no
        // view.
        this.mListener = listener;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        // 4 is the same variable id that setVariable maps to the listener; notifyPropertyChanged
        // tells observers of this binding that it changed.
        this.notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void setPresence(final UiState presence) {
        // Sets bit 0x1, which lies in the 0x5 mask, so the next pass rewrites every presence view
        // from this value.
        this.mPresence = presence;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        this.notifyPropertyChanged(6);
        super.requestRebind();
    }


    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        this.requestRebind();
    }

    /**
     * Slots map to views by layout index, for example slot 0 is callRowLayout and slot 7
     * presenceIconLeft; the casts must follow the parameter order of the base constructor.
     */
    private PresenceCardBinding(final DataBindingComponent component, final View view, final Object[] array) {
        super(component, view, 0, (ImageView) array[7], (ImageView) array[5], (ImageView) array[9], (ImageView) array[10], (CircleImageView) array[4], (RelativeLayout) array[0], (CircleImageView) array[6], (TextView) array[8], (TextView) array[3], (ImageView) array[2], (CircleImageView) array[1]);
        // Clears the tags that mapBindings read to find each view.
        this.presenceIconLeft.setTag(null);
        this.presenceIconRight.setTag(null);
        this.presenceIconTop.setTag(null);
        this.presenceIconBottom.setTag(null);
        this.avatarImage.setTag(null);
        this.callRowLayout.setTag(null);
        this.statusAvatar.setTag(null);
        this.nameText.setTag(null);
        this.detailText.setTag(null);
        this.actionIcon.setTag(null);
        this.badgeImage.setTag(null);
        // Tags the root view with this binding so the binding can be looked up from the view.
        super.setRootTag(view);
        // These ids are the case numbers handleClick switches on; swapping them changes which
        // action a view triggers.
        this.mCallClickListener = new ClickHandler(this, 1);
        this.mMessageClickListener = new ClickHandler(this, 3);
        this.mDetailClickListener = new ClickHandler(this, 2);
        // Comes last because the first full pass attaches the listeners created just above.
        this.invalidateAll();
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Untyped entry for generic binding code: id 4 is the listener, id 6 the presence, and any
        // other id returns false. A value of the wrong type throws ClassCastException at the cast.
        if (variableId == 4) {
            setListener((ContactActions) variable);
        } else if (variableId == 6) {
            setPresence((UiState) variable);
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
