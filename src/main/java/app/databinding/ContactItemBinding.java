/*
 * Binds one contact row from a Contact and seven row settings. Each setter stores its value and
 * calls invalidateAll. executeBindings reads all the fields when it runs, so settings made
 * together are seen together. Each view then goes with the values it needs to one of Contact's
 * static binders. Nothing is drawn until a contact is set.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import app.calls.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of a contact row (item_contact, views tagged binding_1 to binding_8): presence ring,
 * name and numbers with the search query in bold, the letter that starts a section, the starred
 * header on the first row, the chat icon, the check of a picked row and the status message.
 */
public class ContactItemBinding extends ItemBinding {

    public final CircleImageView presenceRing;
    public final TextView nameText;
    public final TextView phoneText;
    public final TextView sectionText;
    public final ImageView starredHeader;
    public final ImageView chatIcon;
    public final ImageView selectedCheck;
    public final TextView statusText;
    private Contact mContact;
    private String mQuery;
    private int mPosition;
    private boolean mSelected;
    private boolean mShowDetails;
    private boolean mSelectable;
    private boolean mHighlighted;
    private int mSortMode;

    public ContactItemBinding(DataBindingComponent component, View root) {
        // Nine entries: index 0 is not kept; 1 to 8 are the tagged views.
        this(component, root, mapBindings(component, root, 9, null, null));
    }

    private ContactItemBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root);
        presenceRing = (CircleImageView) views[1];
        nameText = (TextView) views[2];
        phoneText = (TextView) views[3];
        sectionText = (TextView) views[4];
        starredHeader = (ImageView) views[5];
        chatIcon = (ImageView) views[6];
        selectedCheck = (ImageView) views[7];
        statusText = (TextView) views[8];
        for (Object view : views) ((View) view).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Every setter rebinds the whole row, even when only one value changed.
     */
    public void setContact(Contact contact) { mContact = contact; invalidateAll(); }

    public void setQuery(String query) { mQuery = query; invalidateAll(); }

    /**
     * The position is used only for the starred header.
     */
    public void setPosition(int position) { mPosition = position; invalidateAll(); }

    public void setSelected(boolean selected) { mSelected = selected; invalidateAll(); }

    /**
     * Stored as given; it reaches setPhoneSummary inverted.
     */
    public void setShowDetails(boolean showDetails) { mShowDetails = showDetails; invalidateAll(); }

    public void setSelectable(boolean selectable) { mSelectable = selectable; invalidateAll(); }

    public void setHighlighted(boolean highlighted) { mHighlighted = highlighted; invalidateAll(); }

    public void setSortMode(int sortMode) { mSortMode = sortMode; invalidateAll(); }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
        Contact contact = mContact;
        // With no contact the views keep whatever they showed before.
        if (contact == null) return;
        Contact.setPresenceIcon(presenceRing, contact);
        Contact.setHighlightedText(nameText, contact.getDisplayName(), mQuery);
        Contact.setPhoneSummary(phoneText, contact, mQuery, mSelectable, !mShowDetails);
        // mHighlighted and mSortMode reach only the section text.
        Contact.setSubtitle(sectionText, contact, mHighlighted, mSortMode);
        // The position defaults to 0 when setPosition was never called.
        Contact.setVisibilityForIndex(starredHeader, contact.starred, mPosition);
        Contact.setStatusVisibility(chatIcon, contact);
        // The check appears only when the row is both selectable and selected; mSelected alone
        // shows nothing while mSelectable is false.
        Contact.setVisibleIf(selectedCheck, mSelectable && mSelected);
        Contact.setGreetingText(statusText, contact);
    }
}
