package app.callback;

import android.view.View;

/**
 * Click listener of the binding classes: it hands each click to the binding with the id the
 * binding gave this view, so one handleClick serves all of a row's clickable views.
 */
public final class ClickHandler implements View.OnClickListener {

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
