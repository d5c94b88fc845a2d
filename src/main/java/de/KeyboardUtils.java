/*
 * A static helper that closes the soft keyboard for an AppCompatActivity through
 * InputMethodManager.
 */
package de;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Soft keyboard helper.
 */
public class KeyboardUtils {

    /**
     * Closes the soft keyboard for the activity's focused view, or for its window when nothing has
     * focus. A null activity does nothing.
     */
    public static void hideKeyboard(AppCompatActivity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // The decor view still carries the window's token, so the keyboard closes even when no
            // view has focus.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0: the keyboard hides however it was shown, explicitly or implicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
