/*
 * Holds the generated DialpadButton styleable array as a constant in a class that cannot be
 * instantiated.
 */
package app.api;

import com.redcloud.mobile.R;

/** The styleable attribute sets that the app's custom views read. */
public final class AttrIds {
    public static final int[] DIALPAD_BUTTON = R.styleable.DialpadButton;

    private AttrIds() {
    }
}
