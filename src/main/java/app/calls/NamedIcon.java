/*
 * Holds a text label and a Drawable, both fixed at construction and read back through two getters.
 */
package app.calls;

import android.graphics.drawable.Drawable;

public class NamedIcon {
    private final String label;
    private final Drawable icon;

    public NamedIcon(String label, Drawable icon) {
        this.label = label;
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
}
