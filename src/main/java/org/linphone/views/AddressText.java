/*
 * Holds the number the user typed or picked in the dialer and hands it out with the formatting
 * characters removed. After every change to the text, the watcher tells the attached dialer to
 * refresh its add-contact state and its suggestions, using the unformatted number. A contact's
 * name, when there is one, is stored in the content description. setNumber clears that
 * description, so a caller sets the name after the number.
 */
package org.linphone.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.chat.participants.DialerBottomSheetFragment;

/**
 * The dialer's number field. It holds the number as typed or chosen (spaces, dashes, dots and
 * parentheses allowed) and gives it back without them. Each change is told to the dialer, which
 * enables its add-contact button and narrows its suggestions. A contact's name, when the number
 * came from one, is its content description.
 */
public class AddressText extends AppCompatEditText {
    private DialerBottomSheetFragment dialer;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs for programmatic setText calls as well as typing, so setNumber, clear and the erase
        // key all refresh the dialer too.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Before a dialer is attached, changes still happen but nothing is notified.
                if (dialer != null) {
                    dialer.updateAddContactState();
                    dialer.filterSuggestions(getUnformattedNumber());
                }
            }
        });
    }

    public void setDialerBottomSheetFragment(DialerBottomSheetFragment dialer) {
        this.dialer = dialer;
    }

    public void setNumber(String number) {
        // Cleared first so that a name left over from an earlier contact does not stay attached to
        // a new number.
        setContentDescription(null);
        // A null number becomes an empty field rather than throwing.
        setText(number == null ? "" : number);
    }

    public void setDisplayedName(String name) {
        setContentDescription(name);
    }

    public String getUnformattedNumber() {
        // Removes whitespace, dashes, parentheses and dots: "(555) 123-4567" becomes "5551234567".
        return getText() == null ? "" : getText().toString().replaceAll("[\\s\\-().]", "");
    }

    public void clear() {
        setNumber("");
    }
}
