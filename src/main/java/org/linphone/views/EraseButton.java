/*
 * An erase key for the dialer's number field, which changes the field's text directly so that the
 * field's own watcher updates the dialer.
 */
package org.linphone.views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/** The dialer's erase key: a tap takes off the last character of the number, a long press all of it. */
public class EraseButton extends AppCompatImageView implements View.OnClickListener, View.OnLongClickListener {
    private AddressText address;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        Editable text = address == null ? null : address.getText();
        // An empty or missing field is left as is.
        if (text != null && text.length() > 0) {
            text.delete(text.length() - 1, text.length());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (address != null) {
            // clear also removes the contact name from the field's content description.
            address.clear();
        }
        // Returning true consumes the long press, so no click follows and erases another
        // character.
        return true;
    }
}
