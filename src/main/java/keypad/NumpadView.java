/*
 * A LinearLayout for the keypad. setAddressWidget hands the field to DialpadButton's static
 * setter, so every button types into the last field set, whichever keypad set it.
 */
package keypad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanralin.snapmobileandroid.utilities.uicomponents.DialpadButton;

import org.linphone.views.AddressText;

/** The dialer's keypad: the rows of DialpadButtons, which type into the number field given. */
public class NumpadView extends LinearLayout {
    public NumpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAddressWidget(AddressText address) {
        DialpadButton.setAddressWidget(address);
    }
}
