package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.calls.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of a contact list row (item_contact): the section letter, presence, name, numbers and
 * greeting of one contact, drawn through Contact's view helpers.
 */
public class ItemContactBinding extends ViewDataBinding {

    public final TextView sectionText;
    public final CircleImageView presenceImage;
    public final TextView nameText;
    public final TextView phoneText;
    public final TextView greetingText;
    public final ImageView statusIcon;
    public final ImageView selectedIcon;
    private Contact mContact;
    private String mQuery;
    private int mPosition;
    private boolean mSelected;
    private boolean mShowDetails;
    private boolean mSelectable;
    private boolean mHighlighted;
    private int mSortMode;
    private boolean mDirty;

    public ItemContactBinding(final DataBindingComponent component, final View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 8, null, null));
    }

    private ItemContactBinding(final DataBindingComponent component, final View root, final Object[] views) {
        super(component, root, 0);
        sectionText = (TextView) views[1];
        presenceImage = (CircleImageView) views[2];
        nameText = (TextView) views[3];
        phoneText = (TextView) views[4];
        greetingText = (TextView) views[5];
        statusIcon = (ImageView) views[6];
        selectedIcon = (ImageView) views[7];
        for (Object view : views) {
            ((View) view).setTag(null);
        }
        setRootTag(root);
        invalidateAll();
    }

    public void setContact(final Contact contact) {
        mContact = contact;
        invalidateAll();
    }

    public void setQuery(final String query) {
        mQuery = query;
        invalidateAll();
    }

    public void setPosition(final int position) {
        mPosition = position;
        invalidateAll();
    }

    public void setSelected(final boolean selected) {
        mSelected = selected;
        invalidateAll();
    }

    public void setShowDetails(final boolean showDetails) {
        mShowDetails = showDetails;
        invalidateAll();
    }

    public void setSelectable(final boolean selectable) {
        mSelectable = selectable;
        invalidateAll();
    }

    public void setHighlighted(final boolean highlighted) {
        mHighlighted = highlighted;
        invalidateAll();
    }

    public void setSortMode(final int sortMode) {
        mSortMode = sortMode;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirty = false;
        }
        final Contact contact = mContact;
        if (contact == null) {
            return;
        }
        // The section letter shows on the first row of its letter, in the letter of the sort mode.
        Contact.setSubtitle(sectionText, contact, mHighlighted, mSortMode);
        Contact.setPresenceIcon(presenceImage, contact);
        nameText.setText(contact.getDisplayName());
        // With details shown, a contact without an extension still shows its best number.
        Contact.setPhoneSummary(phoneText, contact, mQuery, mShowDetails, false);
        Contact.setGreetingText(greetingText, contact);
        Contact.setStatusVisibility(statusIcon, contact);
        Contact.setVisibleIf(selectedIcon, mSelectable && mSelected);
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
