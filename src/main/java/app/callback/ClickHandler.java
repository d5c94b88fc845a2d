/*
 * Passes a view click to a shared callback, together with the fixed id given at construction, so
 * one callback can tell its listeners apart.
 */
package app.callback;

import android.view.View;

/**
 * A binding's click listener: tells its callback which of the binding's listeners (the id) got
 * the click.
 */
public class ClickHandler implements View.OnClickListener {

    public interface ClickCallback {
        void handleClick(int id, View view);
    }

    private final ClickCallback callback;
    private final int id;

    public ClickHandler(ClickCallback callback, int id) {
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        callback.handleClick(id, view);
    }
}
